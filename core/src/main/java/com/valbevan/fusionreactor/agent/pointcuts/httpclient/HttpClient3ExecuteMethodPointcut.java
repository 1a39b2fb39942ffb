/*
 * Records each call to executeMethod on the commons-httpclient 3 HttpClient class as a
 * transaction. start begins the transaction and finds the first HttpMethod argument. It injects
 * the current trace context into that method, then records the URI parts, the client's cookies,
 * the request headers and, for entity-enclosing methods, the JSON request body. finish reads the
 * same HttpMethod after the call and records its status code, error state, response headers and
 * JSON response body. finish ends the transaction in its finally block, even when recording fails.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod;
import java.mixins.fusionreactor.api.httpclient.old.HttpClient;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.httpclient.old.URI;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.util.Arrays;

public class HttpClient3ExecuteMethodPointcut extends TransactionPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader classLoader) {
        // Only this exact class name matches; subclasses under other names are not woven.
        return "org/apache/commons/httpclient/HttpClient".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        // All overloads of executeMethod match; the HttpMethod is found by type, not by position.
        return "executeMethod".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(final Object[] originalArgs) {
        return new TransactionAdvice(originalArgs) {
            @Override
            public String getFlavor(final Object[] args) {
                return "HttpClient";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public void start(final Object[] args) {
                try {
                    // super.start must run first: it creates the transaction that getTransaction
                    // returns. If none is made, nothing is recorded.
                    super.start(args);

                    final BaseTransaction transaction = this.getTransaction();
                    if (null == transaction) return;

                    HttpMethod.IFRHttpMethod httpMethod = null;
                    final Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // The first HttpMethod argument is used. Other arguments, such as host
                    // configuration or state, are skipped.
                    for (final Object o : methodArguments) {
                        if (o instanceof HttpMethod.IFRHttpMethod) {
                            httpMethod = (HttpMethod.IFRHttpMethod) o;
                            break;
                        }
                    }
                    if (null == httpMethod) {
                        return;
                    }

                    try {
                        // A failure to inject is swallowed so the URI, cookies and headers are
                        // still recorded.
                        Management.getTraceInjector().injectCurrentContext(httpMethod);
                    } catch (Throwable ignore) {
                        // nothing we can do
                    }
                    final Object uri = httpMethod.$fr$getURI();
                    // If the URI is not the mixin type, no URI parts are recorded, but the later
                    // steps still run.
                    if (uri instanceof URI) {
                        final URI requestUri = (URI) uri;
                        AHttpClientTrackingUtil.deconstructURI(requestUri.getHost(), requestUri.getScheme(), requestUri.getQuery(), requestUri.getAuthority(), requestUri.getPath(), requestUri.getPort(), httpMethod.getName(), transaction);
                    }

                    final Object target = PointCutUtil.getTarget(args);

                    // Without the client mixin, the return also skips the request headers and the
                    // JSON body, not only the cookies.
                    if (!(target instanceof HttpClient.IFRHttpClient)) {
                        return;
                    }

                    final HttpClient.IFRHttpClient httpClient = (HttpClient.IFRHttpClient) target;
                    Object[] cookies = httpClient.$fr$getCookies();
                    AHttpClientTrackingUtil.setTransactionCookies(transaction, Arrays.asList(cookies));
                    AHttpClientTrackingUtil.setTransactionRequestHeaders(transaction, httpMethod.$fr$getRequestHeaders());

                    if (httpMethod instanceof EntityEnclosingMethod.IFREntityEnclosingMethod) {
                        final EntityEnclosingMethod.IFREntityEnclosingMethod entityMethod = (EntityEnclosingMethod.IFREntityEnclosingMethod) httpMethod;
                        // The body and its content type are passed on together, so JSON tracking
                        // can go by the declared type.
                        JsonDataTrackerUtils.trackJsonInput(entityMethod.$fr$getContent(), entityMethod.$fr$getContentType(), transaction);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // Returning here still runs the finally block, so super.finish is called even
                    // when no transaction exists.
                    final BaseTransaction transaction = this.getTransaction();
                    if (null == transaction) return;

                    HttpMethod.IFRHttpMethod httpMethod = null;
                    final Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    for (Object o : methodArguments) {
                        if (o instanceof HttpMethod.IFRHttpMethod) {
                            httpMethod = (HttpMethod.IFRHttpMethod) o;
                            break;
                        }
                    }
                    // The method is looked up again by the same rule as in start, so both phases
                    // use the same argument.
                    if (null == httpMethod) {
                        return;
                    }

                    int status = httpMethod.getStatusCode();
                    // The status is stored as a property, and setInError then judges the
                    // transaction from that same value.
                    transaction.setProperty("StatusCode", status);

                    AHttpClientTrackingUtil.setInError(transaction, status);

                    final Object[] responseHeaders = httpMethod.$fr$getResponseHeaders();
                    AHttpClientTrackingUtil.setTransactionResponseHeaders(transaction, responseHeaders);

                    // The body is read from the method after the call has run, together with the
                    // headers it returned.
                    final byte[] content = httpMethod.getResponseBody();
                    String contentType = null;
                    // Only a header named "Content-Type" (any case) is used. The first match wins,
                    // and without one a null content type is passed on.
                    for (final Object responseHeader : responseHeaders) {
                        if (responseHeader instanceof NameValuePair) {
                            final NameValuePair nvp = (NameValuePair) responseHeader;
                            final String name = nvp.getName();
                            if ("Content-Type".equalsIgnoreCase(name)) {
                                contentType = nvp.getValue();
                                break;
                            }
                        }
                    }
                    JsonDataTrackerUtils.trackJsonOutput(content, contentType, transaction);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // Runs on every path, so the transaction ends even after an early return or a
                    // caught failure.
                    super.finish(args);
                }
            }
        };
    }
}
