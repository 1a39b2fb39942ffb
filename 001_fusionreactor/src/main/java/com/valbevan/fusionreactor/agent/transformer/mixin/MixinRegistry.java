package com.valbevan.fusionreactor.agent.transformer.mixin;

import java.util.ArrayList;
import java.util.List;

/**
 * Every mixin class (the {@code @ClassMatcher} classes of the boot jar), by class name. Each part that
 * brings mixins lists them here.
 */
public class MixinRegistry {

    public static final List<String> MIXINS = new ArrayList<>();

    static {
        // Apache HttpClient 4 / HttpCore 4
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpMessage");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpRequest");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpResponse");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpEntity");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpHost");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.InternalHttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.AbstractHttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin");
        // Commons HttpClient 3
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.HttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.HttpMethod");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.URI");
        // both
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.shared.NameValuePair");
    }
}
