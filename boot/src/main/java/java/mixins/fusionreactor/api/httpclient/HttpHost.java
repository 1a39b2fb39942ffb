package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/** Added as it is to org.apache.http.HttpHost, which already has the method; its toString() is the URI. */
@ClassMatcher(value = {"org/apache/http/HttpHost"},
        interfaceType = HttpHost.class)
public interface HttpHost {
    String getHostName();
}
