package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Added as it is to org.apache.commons.httpclient.URI (and so to HttpURL, HttpsURL), which already has
 * every method. The library declares URIException on some; a caller catches Throwable.
 */
@ClassMatcher(value = {"org/apache/commons/httpclient/URI"},
        interfaceType = URI.class)
public interface URI {
    String getHost();

    String getScheme();

    String getQuery();

    String getAuthority();

    String getPath();

    int getPort();
}
