package com.valbevan.fusionreactor.agent.tracing;

import java.mixins.fusionreactor.api.okhttp.OkHttpRequest;
import java.util.List;

/**
 * The headers of an outgoing OkHttp request, through the {@link OkHttpRequest} mixin; a header set replaces
 * any of that name.
 */
class OkHttpRequestCarrier implements Carriers.Carrier {
    @Override
    public boolean accepts(Object carrier) {
        return carrier instanceof OkHttpRequest.IFRRequest;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return ((OkHttpRequest.IFRRequest) carrier).$fr$headerNames();
    }

    @Override
    public String get(Object carrier, String key) {
        List<String> values = ((OkHttpRequest.IFRRequest) carrier).$fr$headerValues(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void set(Object carrier, String key, String value) {
        ((OkHttpRequest.IFRRequest) carrier).$fr$setHeader(key, value);
    }
}
