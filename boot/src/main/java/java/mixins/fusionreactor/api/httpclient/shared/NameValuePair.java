package java.mixins.fusionreactor.api.httpclient.shared;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Added as it is to the classes that already have both methods: HttpCore 4 name-value pairs and headers,
 * HttpClient 4 cookies (BasicClientCookie is no NameValuePair) and Commons HttpClient 3 NameValuePair,
 * which its Header and Cookie extend.
 */
@ClassMatcher(value = {"org/apache/commons/httpclient/NameValuePair"},
        implementz = {"org/apache/http/NameValuePair", "org/apache/http/cookie/Cookie"},
        packageRestraint = "org/apache/",
        interfaceType = NameValuePair.class)
public interface NameValuePair {
    String getName();

    String getValue();
}
