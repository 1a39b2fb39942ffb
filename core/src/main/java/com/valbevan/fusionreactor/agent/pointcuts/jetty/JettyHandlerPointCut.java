/*
 * Instruments Jetty's HandlerWrapper so that every call to a method named handle runs inside a
 * tracing transaction of flavour JettyHandler. start pulls the request from the advised arguments
 * and returns early for URIs that match the configured j2ee path and suffix. Otherwise it extracts
 * incoming trace context when no JettyHandler transaction is already active, starts the SERVER
 * span, and copies request details onto the transaction through reflective getter calls. finish
 * reads status, content type, bytes written and encoding from the response, and always closes the
 * transaction through super.finish. The static helpers parse query strings and apply the j2ee path
 * rule.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jetty;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.management.fusionreactor.Management;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JettyHandlerPointCut extends AbstractPointCut {

    public JettyHandlerPointCut() {
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Compares the internal slash-separated class name, so exactly one Jetty class is woven.
        return "org/eclipse/jetty/server/handler/HandlerWrapper".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every method called handle on that class matches, whatever its descriptor, access or
        // overloads.
        return name.equals("handle");
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TracingAdvice(args) {
            @Override
            public String getFlavor(Object[] args) {
                return "JettyHandler";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                // Returning false keeps a nested handle on the same thread from opening a second
                // JettyHandler transaction inside the first.
                return false;
            }


            @Override
            public void start(final Object[] args) {
                try {


                    // The request is the advised argument at index 2. Everything about it is read
                    // reflectively, so any servlet request type works without compile-time
                    // linkage.
                    Object request = PointCutUtil.getMethodArgument(args, 2);
                    IConfiguration configuration = ConfigurationHook.getInstance();
                    // Both settings default to the empty string, so the path check below never
                    // sees null.
                    String j2eePath = configuration.getStringValueOrDefault("j2ee.path", "");
                    String j2eeSuffix = configuration.getStringValueOrDefault("j2ee.command_suffix", "");

                    Object requestUri = Reflection.callDeclaredMethod("getRequestURI", null, request, null);
                    // A null URI becomes the string "null" here, which only matches if the
                    // configured path is a prefix of it.
                    if (isFusionReactorRequest(String.valueOf(requestUri), j2eePath, j2eeSuffix)) {
                        return;
                    }

                    // Trace context is extracted before the transaction is started, and only by the
                    // handle that starts it: a nested handle (a ContextHandler's, a wrapper's
                    // super.handle) would make it current over the request's span and leave it
                    // pending for a later request. Any failure is ignored and tracking continues without it.
                    try {
                        if (wouldNotBeARecursiveTransaction(AgentImplementationHook.getTransit().getActiveTransaction(), getFlavor(args))) {
                            Management.getTraceInjector().extract(request);
                        }
                    } catch (Throwable t) {
                        // not important if we cant extract
                    }

                    // the request's span, a child of the extracted context, which route getters
                    // (Spring) rename after the matched route
                    super.start(args, null, true, true, "SERVER");

                    // super.start may decline to create a transaction, for example for a recursive
                    // call, so every later step needs this null guard.
                    BaseTransaction txn = getTransaction();
                    if (txn == null) {
                        return;
                    }

                    Object target = PointCutUtil.getTarget(args);
                    // The wrapped handler is found by walking the field path "_handler" on the
                    // HandlerWrapper instance. Its runtime class name becomes the transaction
                    // name.
                    Object handler = Reflection.castGetDeclaredFieldRecursiveByPath("_handler", target);
                    if (handler != null) {
                        txn.setTransactionName(new TransactionName(handler.getClass().getName(), TransactionName.Source.FILTERNAME));
                    }


                    Object contextPath = Reflection.callDeclaredMethod("getContextPath", null, request, null);


                    txn.setInternalProperty("__txn_data_source", "Web");
                    // The pivot takes whatever name the transaction has at this point: the handler
                    // class name if one was set above, otherwise the name super.start gave it.
                    txn.setInternalProperty("__txn_pivot", txn.getTransactionName().getName());
                    txn.setInternalProperty("__txn_ds_type", "web");

                    Object requestURL = Reflection.callDeclaredMethod("getRequestURL", null, request, null);
                    if (requestURL != null) {
                        txn.setDescription(String.valueOf(requestURL));
                        txn.setPropertyUnsafe("UrlOrScriptName", removeQuery(String.valueOf(requestURL)));
                    }


                    if (contextPath != null) {
                        txn.setPropertyUnsafe("Request/ContextPath", contextPath);
                    }

                    Object protocol = Reflection.callDeclaredMethod("getProtocol", null, request, null);
                    if (protocol != null) {
                        txn.setPropertyUnsafe("Request/Protocol", protocol);
                    }

                    Object remoteAddress = Reflection.callDeclaredMethod("getRemoteAddr", null, request, null);
                    if (remoteAddress != null) {
                        txn.setPropertyUnsafe("ClientAddress", remoteAddress);
                    }

                    Object method = Reflection.callDeclaredMethod("getMethod", null, request, null);
                    if (method != null) {
                        // The HTTP method, e.g. "GET", becomes both the sub-flavour and a
                        // property.
                        txn.setSubFlavour(String.valueOf(method));
                        txn.setPropertyUnsafe("Request/Method", String.valueOf(method));
                    }


                    // Scheme, secure flag and query properties are recorded only when a request
                    // URI was returned.
                    if (requestUri != null) {
                        txn.setPropertyUnsafe("Request/RequestURI", requestUri);

                        Object scheme = Reflection.callDeclaredMethod("getScheme", null, request, null);
                        if (scheme != null) {
                            txn.setPropertyUnsafe("Request/Scheme", scheme);
                        }
                        // Any scheme ending in "s" counts as secure: "https" gives true and "http"
                        // false. A null scheme becomes "null" and also gives false.
                        if (String.valueOf(scheme).endsWith("s")) {
                            txn.setPropertyUnsafe("Request/Secure", true);
                        } else {
                            txn.setPropertyUnsafe("Request/Secure", false);
                        }

                        Object query = Reflection.callDeclaredMethod("getQueryString", null, request, null);
                        if (query != null) {
                            txn.setPropertyUnsafe("QueryString", query);
                            txn.setPropertyUnsafe("Request/QueryString", query);
                            // The raw query is stored as is, and a parsed copy is stored as a map
                            // of names to arrays of values.
                            Map<String, String[]> parameters = convertToMap(String.valueOf(query));
                            txn.setPropertyUnsafe("Request/ParameterMap", parameters);
                        }

                    }


                    Enumeration headerEnum = (Enumeration) Reflection.callDeclaredMethod("getHeaderNames", null, request, null);
                    if (headerEnum != null) {
                        // Header names are copied out first because the enumeration can be walked
                        // only once, while the list is both stored and iterated.
                        Vector<String> keys = new Vector<String>();
                        while (headerEnum.hasMoreElements()) {
                            keys.add((String) headerEnum.nextElement());
                        }

                        txn.setPropertyUnsafe("Request/HeaderNames", keys);
                        for (String key : keys) {
                            Object value = Reflection.callDeclaredMethod("getHeader", new Object[]{key}, request, new Class[]{String.class});
                            // The Cookie header, matched in any case, goes only to
                            // Request/Cookies, so cookies never appear under Request/Header/.
                            if (key.equalsIgnoreCase("cookie")) {
                                txn.setPropertyUnsafe("Request/Cookies", value);
                            } else {
                                txn.setPropertyUnsafe("Request/Header/" + key, value);
                                extractSpecial(key, txn, String.valueOf(value));
                            }
                        }
                    }

                } catch (Throwable t) {
                    // Any failure while collecting details is only debug-logged; the transaction,
                    // if started, stays open for finish.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(final Object[] args) {
                try {
                    // The null check returns inside try, so the finally block still runs
                    // super.finish even when no transaction exists.
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // The response is the advised argument at index 3, and its fields are read
                    // reflectively.
                    Object response = PointCutUtil.getMethodArgument(args, 3);

                    // Check status
                    Integer status = (Integer) Reflection.castGetDeclaredFieldRecursive("_status", response);
                    if (status != null) {
                        transaction.setPropertyUnsafe("StatusCode", status);

                        List<BaseTransaction> children = transaction.getChildren("WebRequest");
                        // The status-code metric, e.g.
                        // "/transit/global/WebTransactions/statuscode/404", is added only when
                        // this transaction has no WebRequest children.
                        if (children.isEmpty()) {
                            transaction.addCustomMetricSeries("/transit/global/WebTransactions/statuscode/" + status);
                        }
                    }

                    Object contentType = Reflection.callDeclaredMethod("getContentType", null, response, null);

                    if (contentType != null) {
                        transaction.setPropertyUnsafe("Response/ContentType", contentType);
                    }

                    // The byte count is read from the response's "_out" object through its
                    // "_written" field and recorded as the content length.
                    Object httpOutput = Reflection.castGetDeclaredFieldRecursive("_out", response);
                    if (httpOutput != null) {
                        Long written = (Long) Reflection.castGetDeclaredFieldRecursive("_written", httpOutput);
                        if (written != null) {
                            transaction.setPropertyUnsafe("Response/ContentLength", written);
                        }
                    }


                    Object enc = Reflection.callDeclaredMethod("getCharacterEncoding", null, response, null);
                    if (enc != null) {
                        transaction.setPropertyUnsafe("Response/CharacterEncoding", enc);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Runs on every path, including exceptions and the early return, so the
                    // transaction started in start is always finished.
                    super.finish(args);
                }
            }
        };
    }

    /**
     * Cuts at the first '?': "/p?a=1?b" gives "/p". Strings without '?' come back unchanged.
     */
    public static String removeQuery(String fullUri) {
        if (fullUri.contains("?")) {
            return fullUri.substring(0, fullUri.indexOf('?'));
        }
        return fullUri;
    }

    /**
     * Splits the query on '&' and then at the first '='. For example, "a=1&a=2&b&c=" gives a=[1,2], b=[],
     * c=[""]. Repeated keys collect their values in order.
     */
    static Map<String, String[]> convertToMap(String query) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        // Null or empty input returns an immutable empty map, so callers must not modify the
        // result.
        if (query == null || query.isEmpty()) {
            return Collections.emptyMap();
        }
        String[] split = query.split("&");
        for (String s : split) {
            String key;
            String value;
            if(s.contains("=")){
                // The limit of 2 splits at the first '=' only, so "a=b=c" gives key "a" with value
                // "b=c". Values are not URL-decoded.
                String[] keyAndValue = s.split("=", 2);
                key = keyAndValue[0];
                value = keyAndValue.length > 1 ? keyAndValue[1] : "";
            }else {
                key = s;
                value = null;
            }

            List<String> strings;
            // A key with no '=' still gets an entry with an empty list, which becomes a
            // zero-length array.
            if (params.get(key) == null) {
                strings = new ArrayList<String>();
                params.put(key, strings);
            } else {
                strings = params.get(key);
            }
            if (value != null) {
                strings.add(value);
            }
        }

        return convertToArrays(params);
    }

    /**
     * Copies each list into a new array; the result is a HashMap, so key order is not kept.
     */
    private static Map<String, String[]> convertToArrays(Map<String, List<String>> params) {
        Map<String, String[]> stringHashMap = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            List<String> strings = entry.getValue();
            stringHashMap.put(entry.getKey(), strings.toArray(new String[strings.size()]));
        }
        return stringHashMap;
    }


    static void extractSpecial(String key, BaseTransaction transaction, String value) {
        // Matches the header name ignoring case, so "content-type" also sets Request/ContentType.
        if (key.equalsIgnoreCase("Content-type")) {
            transaction.setPropertyUnsafe("Request/ContentType", value);
        }
    }

    private boolean isFusionReactorRequest(String uri, String j2eePath, String j2eeSuffix) {
        if (uri == null || uri.equals("")) {
            return false;
        }
        // A trailing slash is trimmed so the checks can add their own: "/fr/" becomes "/fr".
        if (j2eePath.endsWith("/")) {
            j2eePath = j2eePath.substring(0, j2eePath.length() - 1);
        }
        // Any suffix other than the two keywords is made to start with a dot. For example "cfm"
        // becomes ".cfm", and an empty suffix becomes ".".
        if (!j2eeSuffix.startsWith(".") && !j2eeSuffix.equals("StartsWith") && !j2eeSuffix.equals("Complete")) {
            j2eeSuffix = "." + j2eeSuffix;
        }

        // In StartsWith mode any URI beginning with the path matches, e.g. "/fr" matches "/fr/x"
        // and "/frabc".
        if (j2eeSuffix.equals("StartsWith") && uri.startsWith(j2eePath)) {
            return true;
        }
        // In Complete mode only URIs below the path match: "/fr/x" matches, "/frx" does not.
        if (j2eeSuffix.equals("Complete") && uri.startsWith(j2eePath + "/")) {
            return true;
        }
        // Otherwise the URI must begin with path, suffix and a slash: with "/fr" and ".cfm",
        // "/fr.cfm/x" matches and "/fr.cfm" does not.
        if (uri.startsWith(j2eePath + j2eeSuffix + "/")) {
            return true;
        } else {
            return false;
        }
    }
}
