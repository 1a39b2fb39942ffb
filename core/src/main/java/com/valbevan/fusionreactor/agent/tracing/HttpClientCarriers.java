/*
 * Adapts outgoing Apache HttpClient 4 requests and Commons HttpClient 3 methods to the Carrier
 * interface, so that trace headers can be read from them and written into them. Both adapters cast
 * to the woven mixin interfaces and list header names through the shared names helper. Any header
 * object that is not a NameValuePair is skipped.
 */
package com.valbevan.fusionreactor.agent.tracing;

import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.ArrayList;
import java.util.List;

/**
 * The outgoing requests of Apache HttpClient 4 and Commons HttpClient 3, as the woven mixins show them:
 * the trace headers are set with the library's own setter, replacing any there.
 */
final class HttpClientCarriers {

    private HttpClientCarriers() {
    }

    /** Any HttpCore 4 request. */
    static class HttpClient4Request implements Carriers.Carrier {
        @Override
        public boolean accepts(Object carrier) {
            // Both interfaces are required: the request interface marks the object as a request,
            // and the message interface supplies the header calls that the other methods cast to.
            return carrier instanceof HttpRequest.IFRHttpRequest && carrier instanceof HttpMessage.IFRHttpMessage;
        }

        @Override
        public Iterable<String> keys(Object carrier) {
            return names(((HttpMessage.IFRHttpMessage) carrier).$fr$getAllHeaders());
        }

        @Override
        public String get(Object carrier, String key) {
            // Only the first header of that name is read; value turns an absent or
            // non-NameValuePair header into null.
            return value(((HttpMessage.IFRHttpMessage) carrier).$fr$getFirstHeader(key));
        }

        @Override
        public void set(Object carrier, String key, String value) {
            ((HttpMessage.IFRHttpMessage) carrier).setHeader(key, value);
        }
    }

    /** Any Commons HttpClient 3 method. */
    static class HttpClient3Method implements Carriers.Carrier {
        @Override
        public boolean accepts(Object carrier) {
            return carrier instanceof HttpMethod.IFRHttpMethod;
        }

        @Override
        public Iterable<String> keys(Object carrier) {
            return names(((HttpMethod.IFRHttpMethod) carrier).$fr$getRequestHeaders());
        }

        @Override
        public String get(Object carrier, String key) {
            Object[] headers = ((HttpMethod.IFRHttpMethod) carrier).$fr$getRequestHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    // Scans every header, comparing names case-insensitively, and returns the
                    // first match's value. With headers {Accept, TraceParent}, the key
                    // "traceparent" returns the second header's value.
                    if (header instanceof NameValuePair && key.equalsIgnoreCase(((NameValuePair) header).getName())) {
                        return ((NameValuePair) header).getValue();
                    }
                }
            }
            return null;
        }

        @Override
        public void set(Object carrier, String key, String value) {
            ((HttpMethod.IFRHttpMethod) carrier).setRequestHeader(key, value);
        }
    }

    /**
     * Keeps header order and duplicate names. A null array gives an empty list, so keys never
     * returns null.
     */
    private static List<String> names(Object[] headers) {
        List<String> names = new ArrayList<>();
        if (headers != null) {
            for (Object header : headers) {
                if (header instanceof NameValuePair) {
                    names.add(((NameValuePair) header).getName());
                }
            }
        }
        return names;
    }

    /**
     * A null header fails the instanceof test, so it yields null rather than a
     * NullPointerException.
     */
    private static String value(Object header) {
        return header instanceof NameValuePair ? ((NameValuePair) header).getValue() : null;
    }
}
