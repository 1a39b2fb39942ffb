package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerRangeRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerValueRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Static helpers shared by the HttpClient pointcuts to record URL, headers, cookies, error state
 * and JSON bodies on a transaction.
 */
public abstract class AHttpClientTrackingUtil {
    /**
     * Both count limits read the same system property, fr.httpclient.header.count, so one setting
     * caps request and response headers alike.
     */
    private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.httpclient.header" + ".length", 128);
    private static final int HEADER_REQUEST_COUNT_LIMIT = Integer.getInteger("fr.httpclient.header" + ".count", 15);
    private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.httpclient.header" + ".count", 15);
    private static final String STATUS_CODE_INCLUSIONS = "request.statuscode.inclusions";
    private static final String STATUS_CODE_EXCLUSIONS = "request.statuscode.exclusions";
    private static final String EXCEPTION_EXCLUSIONS = "transaction.exception.exclusions";
    private static final String UNWRAP_EXCEPTIONS = "transaction.unwrap.exceptions";
    static final String HTTP_CLIENT_FLAVOUR = "HttpClient";

    /**
     * Sets additional properties on the transaction that are seen in the request inspector such as URL, schema,
     * host etc. The host and schema may be null, so the url is rebuilt from whatever parts are present.
     *
     * @param host        the underlying host. This could be null
     * @param scheme      the scheme. This could be null
     * @param uri         the uri
     * @param method      the http method
     * @param transaction the transaction
     */
    public static void deconstructURI(String host, String scheme, URI uri, String method, BaseTransaction transaction) {
        deconstructURI(host, scheme, uri.getQuery(), uri.getAuthority(), uri.getPath(), uri.getPort(), method, transaction);
    }

    /**
     * Same as above, taking the already separated parts of the URI.
     */
    public static void deconstructURI(String host, String scheme, String query, String authority, String path, int port, String method, BaseTransaction transaction) {
        StringBuilder desc = new StringBuilder();
        if (scheme != null && !scheme.isEmpty()) {
            desc.append(scheme);
            desc.append("://");
        }

        if (host != null && !host.isEmpty()) {
            desc.append(host);
            if(port != -1 && port != 80) {
                desc.append(":").append(port);
            }
        } else if (authority != null && !authority.isEmpty()) {
            desc.append(authority);
        }
        desc.append(path);
        transaction.setInternalProperty("path", path);
        transaction.setPropertyUnsafe("Url", desc.toString());
        transaction.setInternalProperty("__txn_data_source", host);
        transaction.setInternalProperty("__txn_ds_type", "external");
        // With no explicit port, a null scheme counts as 80, http as 80 and https as 443; any
        // other scheme leaves the port property unset.
        if(port != -1) {
            transaction.setInternalProperty("__txn_ds_port", port);
        } else {
            if(scheme == null) {
                transaction.setInternalProperty("__txn_ds_port", 80);
            } else {
                switch (scheme) {
                    case "http":
                        transaction.setInternalProperty("__txn_ds_port", 80);
                        break;
                    case "https":
                        transaction.setInternalProperty("__txn_ds_port", 443);
                        break;
                }
            }
        }

        if (method != null && !method.isEmpty()) {
            transaction.setSubFlavour(method.toUpperCase());
            transaction.setPropertyUnsafe("method", method);
        }
        // query string present
        if (query != null && !query.isEmpty()) {
            transaction.setPropertyUnsafe("QueryString", query);
            String secure = secure(query);
            transaction.setInternalProperty("__txn_pivot", desc.toString() + secure);
        } else {
            // no query string
            transaction.setInternalProperty("__txn_pivot", desc.toString());
        }
        // The description is the URL without the query string, cut to the configured limit.
        transaction.setDescription(truncateDescription(desc.toString()));
    }

    /**
     * Track HTTP Request headers
     *
     * @param transaction transaction in which to set the request headers
     * @param headers     headers on the request
     */
    static void setTransactionRequestHeaders(BaseTransaction transaction, Object[] headers) throws Exception {

        if (headers == null || headers.length == 0) {
            return;
        }

        int headersLength;
        int headerCount;
        String value;
        Object header;
        Vector<String> headerNames = new Vector<>();
        for (headersLength = headers.length, headerCount = 0; headerCount < headersLength; headerCount++) {
            // The limit is checked before the header is read, so at most
            // HEADER_REQUEST_COUNT_LIMIT entries are looked at. With 20 headers and a limit of 15,
            // the first 15 are handled and UntrackedHeaders is 5. Entries that are not
            // NameValuePair still use up slots.
            if (headerCount >= HEADER_REQUEST_COUNT_LIMIT) {
                transaction.setInternalProperty("Request/Header" + "/UntrackedHeaders",
                        headers.length - HEADER_REQUEST_COUNT_LIMIT);
                break;
            }
            header = headers[headerCount];

            if (header instanceof NameValuePair) {
                NameValuePair nameValuePair = (NameValuePair) header;
                String name = nameValuePair.getName();
                value = nameValuePair.getValue();
                if (value != null) {
                    // Long values are cut to the limit plus "...", so a 200-char value becomes 128
                    // chars followed by "...".
                    if (value.length() > HEADER_VALUE_LIMIT) {
                        value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                    }
                }
                headerNames.add(name);
                transaction.setProperty("Request/Header/" + name, value);
            }
        }
        transaction.setProperty("Request/HeaderNames/", headerNames);
    }

    /**
     * Track HTTP Response Headers.
     *
     * @param transaction   The transaction to associate the response headers with
     * @param headers The response headers as an array of name value pairs
     */
    static void setTransactionResponseHeaders(BaseTransaction transaction, Object[] headers) throws Exception {
        if (headers == null || headers.length == 0) {
            return;
        }
        Vector<String> headerNames = new Vector<>();

        int headersLength;
        int headerCount;
        Object header;
        String name;
        String value;

        for (headersLength = headers.length, headerCount = 0; headerCount < headersLength; headerCount++) {
            header = headers[headerCount];
            // The same counting rule as for request headers applies: slots are counted by array
            // position, not by headers recorded.
            if (headerCount >= HEADER_RESPONSE_COUNT_LIMIT) {
                transaction.setInternalProperty("Response/Header/UntrackedHeaders",
                        headers.length - HEADER_RESPONSE_COUNT_LIMIT);
                break;
            }
            if (header instanceof NameValuePair) {
                name = ((NameValuePair) header).getName();
                value = ((NameValuePair) header).getValue();

                if (name != null && !name.equals("Set-Cookie") && value != null) {

                    if (value.length() > HEADER_VALUE_LIMIT) {
                        value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
                    }
                }
                headerNames.add(name);
                transaction.setProperty("Response/Header/" + name, value);
            }
        }
        transaction.setProperty("Response/HeaderNames/", headerNames);
    }

    /**
     * Builds a cookie string from a list of name value pairs.
     *
     * @param transaction The transaction to associate the cookie header with.
     * @param cookies     The list of cookies.
     */
    static void setTransactionCookies(BaseTransaction transaction, List<Object> cookies) throws Exception {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        StringBuilder cookieString = new StringBuilder();
        for (Object cookie : cookies) {
            if (cookie instanceof NameValuePair) {
                String name = ((NameValuePair) cookie).getName();
                String value = ((NameValuePair) cookie).getValue();
                // Produces "name=value;" for each pair, with a trailing ';' after the last one.
                // Entries that are not NameValuePair are skipped.
                cookieString.append(name).append("=").append(value).append(";");
            }
        }
        transaction.setProperty("Request/Cookies", cookieString.toString());
    }

    /**
     * Truncates the description to the value set in the agent configuration (defaults to 1024 characters if the agent
     * configuration is not available).
     *
     * @param description The description that needs to be truncated.
     * @return The description.
     */
    static String truncateDescription(String description) {
        int defaultLength = 1024;
        FRAPI instance = FRAPI.getInstance();
        int descriptionCharLimit;
        if (instance != null) {
            descriptionCharLimit = instance.getRunningConfiguration().getIntValue("transit.description_char_limit", defaultLength);
        } else {
            descriptionCharLimit = defaultLength;
        }
        // The cut keeps limit - 1 chars and then adds "...", so with the default 1024 the result
        // is 1023 chars plus "..." (1026 in all).
        if (description.length() > descriptionCharLimit) {
            return description.substring(0, descriptionCharLimit - 1) + "...";
        }
        return description;
    }

    /**
     * Removes all the query string variables and adds a key value set to the string to keep the users values private.
     *
     * @param query The query string.
     * @return The query string with the keys set but the values removed.
     */
    static String secure(String query) {
        // Each entry with '=' keeps its key and gets "=?" in place of its value, so "id=7&sort=a"
        // becomes "?id=?&sort=?". An entry without '=' is kept as is.
        String[] split = query.split("&");
        StringBuilder builder = new StringBuilder("?");

        for (String str : split) {
            if (builder.length() > 1) {
                builder.append('&');
            }
            if (str.contains("=")) {
                String[] splits = str.split("=");
                String parameterName = splits[0];
                builder.append(parameterName).append("=?");
            } else {
                builder.append(str);
            }
        }

        return builder.toString();
    }

    /**
     * Determines if a request should be flagged as an error.
     *
     * @param transaction The transaction to check.
     * @param statusCode  The status code returned by the service that was called.
     */
    public static void setInError(BaseTransaction transaction, Integer statusCode) {
        // An excluded exception always wins and clears the error flag. Only when there is none is
        // the status code compared with the inclusion and exclusion lists.
        IConfiguration config = ConfigurationHook.getInstance();

        boolean hasExcludedException = false;
        String[] exceptionExclusions = config.getStringValueOrDefault(EXCEPTION_EXCLUSIONS, "").split(",");

        String[] unwrapExceptions = config.getStringValueOrDefault(UNWRAP_EXCEPTIONS, "").split(",");
        Set<String> unwrappedClassCauses = new HashSet<>();

        Throwable trappedThrowable = transaction.getTrappedThrowable();

        String throwableClass = "";
        if (trappedThrowable != null) {
            throwableClass = transaction.getTrappedThrowable().getClass().getName();

            // An unwrap entry matches by exact class name, or by prefix when it ends with '*'. A
            // lone "*" has an empty prefix, so it matches any class. On a match, the class names
            // of the whole cause chain become eligible for exclusion.
            for (String unwrap : unwrapExceptions) {
                // a lone wildcard unwraps every exception
                if (unwrap.equals("*")) {
                    unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                }
                if (unwrap.endsWith("*")) {
                    String substring = unwrap.substring(0, unwrap.length() - 1);
                    if (throwableClass.startsWith(substring)) {
                        unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                    }
                } else if (unwrap.equals(throwableClass)) {
                    unwrappedClassCauses = getThrowableCauses(trappedThrowable);
                }
            }
        }

        // Each exclusion entry is checked against the thrown class first and then against any
        // unwrapped cause names. It uses the same exact-name or trailing-'*' prefix rule.
        for (String exceptionExclusion : exceptionExclusions) {
            // no entry, not even a lone wildcard, matches the empty class name used when nothing
            // was thrown
            if (exceptionExclusion.isEmpty() || trappedThrowable == null) {
                continue;
            }
            // a lone wildcard excludes every exception
            if (exceptionExclusion.equals("*")) {
                hasExcludedException = true;
            }
            if (exceptionExclusion.endsWith("*")) {
                String substring = exceptionExclusion.substring(0, exceptionExclusion.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    hasExcludedException = true;
                    break;
                }
                for (String cause : unwrappedClassCauses) {
                    if (cause.startsWith(substring)) {
                        hasExcludedException = true;
                        break;
                    }
                }
            } else if (exceptionExclusion.equals(throwableClass)) {
                hasExcludedException = true;
                break;
            } else {
                for (String cause : unwrappedClassCauses) {
                    if (exceptionExclusion.equals(cause)) {
                        hasExcludedException = true;
                        break;
                    }
                }
            }
        }

        // Found exception in exclusion list - set isError false so that transaction is non-erroneous
        if (hasExcludedException) {
            // The flag is set to false explicitly, so it overrides an error flag set earlier on
            // the transaction.
            transaction.setFlaggedAsError(false);
        } else if (statusCode != null) { // check if we have a status code
            // check the default inclusions.
            String statusCodeInclusions = config.getStringValueOrDefault(STATUS_CODE_INCLUSIONS, "500-599");
            // passesSet needs any one inclusion rule to pass, and an empty rule set passes any code.
            // So an empty inclusion setting flags every status that is not excluded.
            Set<IRule<Integer>> inclusionRules = splitStatusCodes(statusCodeInclusions);
            if (passesSet(inclusionRules, statusCode)) {
                String statusCodeExclusions = ConfigurationHook.getInstance()
                        .getStringValueOrDefault(STATUS_CODE_EXCLUSIONS, "");
                Set<IRule<Integer>> statusCodeRules = splitStatusCodes(statusCodeExclusions);
                // Any one matching exclusion rule leaves the flag untouched. A code outside the
                // inclusions is never flagged here.
                for (IRule<Integer> statusCodeRule : statusCodeRules) {
                    if (statusCodeRule.passes(statusCode)) {
                        return;
                    }
                }
                // if we get here this request was not excluded
                transaction.setFlaggedAsError(true);
            }
        }
    }

    /**
     * Given an instance of a Throwable, loops over the entire causal chain of the Throwable and returns the
     * fully qualified class names of all the cause throwables to get to the root cause
     *
     * @param e throwable to pull causes from
     * @return a set of fully qualified class names (such as java.lang.RuntimeException)
     */
    private static Set<String> getThrowableCauses(Throwable e) {
        Set<String> result = new HashSet<>();
        Throwable cause;
        Throwable currentThrowable = e;
        // The loop stops at a null cause or a cause that points to itself. The starting
        // throwable's own class is not added, only its causes.
        while ((cause = currentThrowable.getCause()) != null && currentThrowable != cause) {
            currentThrowable = cause;
            result.add(cause.getClass().getName());
        }
        return result;
    }

    /**
     * Splits a comma separated list of string into a set of rules to be applied to status codes
     * i.e. "300,400-500,600" - > set( val == 300, val >= 400 && val <= 500, val == 600)
     *
     * @param statusCodes the list of expressions to parse into rules
     * @return a set of rules to check
     */
    private static Set<IRule<Integer>> splitStatusCodes(String statusCodes) {
        Set<IRule<Integer>> set = new HashSet<>();
        // An empty setting gives no rules.
        if (statusCodes.isEmpty()) return set;

        String[] split = statusCodes.split(",");
        for (String str : split) {
            // check ranges
            if (str.contains("-")) {
                // "400-500" becomes a range rule. Entries that fail to parse are dropped without
                // notice: "400-" (no second part), "-1" (empty first part) and entries with spaces
                // such as " 404".
                String[] parts = str.split("-");
                try {
                    int low = Integer.parseInt(parts[0]);
                    int high = Integer.parseInt(parts[1]);
                    set.add(new IntegerRangeRule(low, high, true));
                } catch (Exception e) {
                    // invalid parts, ignore
                }
            } else if (!str.isEmpty()) {
                try {
                    int code = Integer.parseInt(str);
                    set.add(new IntegerValueRule(code));
                } catch (Exception e) {
                    // invalid status code, ignore
                }
            }
        }

        return set;
    }

    /**
     * Checks if an integer passes any of the rules in a set
     *
     * @param set the set of rules to be applied
     * @param val the value to check
     * @param <T> the type of the value to check
     * @return if the value passes any of the rules
     */
    private static <T> boolean passesSet(Set<IRule<T>> set, T val) {
        // An empty set returns true.
        for (IRule<T> rule : set) {
            if (rule.passes(val)) return true;
        }
        return set.isEmpty();
    }

    /**
     * Wraps the content of the entity held by an Apache http client request or response in a stream that buffers
     * the data passing through so it can be tracked as JSON.
     *
     * @param requestMixin  The request or response holding the entity.
     * @param transaction     The transaction currently tracking the useful info from the call.
     * @param isRequest       true to track the data as JSON input, false to track it as JSON output
     */
    static void wrapJson(HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest requestMixin, BaseTransaction transaction, boolean isRequest) {
        // Every failure is caught and logged, so tracking never breaks the instrumented request or
        // response.
        try {

            Object entity = requestMixin.$fr$getEntity();
            if (!(entity instanceof HttpEntity.IFRHttpEntity)) {
                return;
            }
            HttpEntity.IFRHttpEntity entityMixin = (HttpEntity.IFRHttpEntity) requestMixin.$fr$getEntity();
            String contentType = entityMixin.$fr$getContentType();
            // When the entity has no content type, the request's first Content-Type header is used
            // instead.
            if (contentType == null) {
                Object header = requestMixin.$fr$getFirstHeader("Content-Type");
                if (header instanceof NameValuePair) {
                    contentType = ((NameValuePair) header).getValue();
                }
            }

            if (!JsonDataTrackerUtils.isCorrectType(contentType)) {
                return;
            }

            // The entity's content is replaced by the recording stream. The transaction is wrapped
            // as an ITransaction for the mixin call.
            InputStreamWrapper wrappedInputStream = new InputStreamWrapper(entityMixin.getContent(), entityMixin.getContentLength(), contentType, transaction, isRequest);
            ITransaction wrappedTxn = Management.getTransactionFactory().wrapTransaction(transaction);
            entityMixin.$fr$wrapContent(wrappedInputStream, contentType, wrappedTxn, isRequest);
        } catch (Throwable t) {
            PointCutUtil.debugLogException("failed to track JSON data", t);
        }
    }

    /**
     * Simple wrapper for an input stream that records the data in a buffer and tracks it to jsonreactor tracking
     * once it gets an end of stream or the declared length has been read (httpcore-nio stops reading there).
     */
    private static class InputStreamWrapper extends InputStream {
        private final InputStream original;
        private final long length;
        private final String contentType;
        private final BaseTransaction transaction;
        private final boolean isRequest;
        private final ByteArrayOutputStream buffer;
        private boolean tracked = false;


        InputStreamWrapper(InputStream inputStream, long length, String contentType, BaseTransaction transaction, boolean isRequest) {
            this.original = inputStream;
            this.length = length;
            this.contentType = contentType;
            this.transaction = transaction;
            this.isRequest = isRequest;
            this.buffer = new ByteArrayOutputStream();
        }

        /**
         * read is the count returned by the underlying read, or -1 at end of stream. Buffer write
         * errors are suppressed so that reads still succeed.
         */
        private void write(byte[] b, int off, int len, int read) {
            if (read != -1) {
                try {
                    buffer.write(b, off, len);
                } catch (Throwable e) {
                    // suppress
                }
            }
            if (read == -1 || (length >= 0 && buffer.size() >= length)) {
                if (!tracked) {
                    if (isRequest) {
                        JsonDataTrackerUtils.trackJsonInput(buffer.toByteArray(), contentType, transaction);
                    } else {
                        JsonDataTrackerUtils.trackJsonOutput(buffer.toByteArray(), contentType, transaction);
                    }
                    tracked = true;
                }
            }
        }

        @Override
        public int read() throws IOException {
            int read = original.read();
            // At end of stream the value -1 is cast into the array but not buffered, because write
            // only tracks in that case.
            write(new byte[]{(byte) read}, 0, 1, read);
            return read;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = original.read(b);
            // len is the bytes actually read, so only the filled part of the array is buffered.
            write(b, 0, read, read);
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = original.read(b, off, len);
            write(b, off, read, read);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes bypass the buffer and are missing from the tracked JSON.
            return original.skip(n);
        }

        @Override
        public int available() throws IOException {
            return original.available();
        }

        @Override
        public void close() throws IOException {
            original.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            original.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            original.reset();
        }

        @Override
        public boolean markSupported() {
            return original.markSupported();
        }
    }

}
