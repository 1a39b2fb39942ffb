/*
 * Records execute calls on Apache HttpClient classes as transactions. The class must sit under a
 * configured prefix and implement org/apache/http/client/HttpClient. start finds the request
 * argument and takes a parent context from any HTTP context argument. It starts the transaction
 * under that context when one is found, then injects the trace context and records cookies,
 * request headers, URI parts and a wrapped JSON request body. finish links this transaction to one
 * attached to the context, then records status, protocol, response headers and a wrapped JSON
 * response body. It always ends the transaction in its finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Adds tracing and additional support for Apache <code>http.client</code> library.
 */
public class HttpClientExecutePointcut extends TransactionPointCut {
	
    /**
     * Slash-separated class name prefixes: the fr.pointcut.httpclient.packages setting when given,
     * else the broad "org/apache/http/" prefix, which the interface check then narrows.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclient.packages", "org/apache/http/");

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader classLoader) {
    	// The null and prefix checks run before the interface check, which needs the class reader
    	// and loader.
    	return className != null && PointCutUtil.startsWith(PACKAGES, className) && //
               PointCutUtil.implementsInterface(classReader, "org/apache/http/client/HttpClient", classLoader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        // Every execute overload matches, including ones whose arguments hold no request; start
        // filters those out.
        return "execute".equals(name);
    }

    @Override
    public TracingAdvice getAdvice(final Object[] originalArgs) {
        return new TracingAdvice(originalArgs) {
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
                    HttpRequest.IFRHttpRequest httpRequest = null;
                    final Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    for (Object o : methodArguments) {
                        if (o instanceof HttpRequest.IFRHttpRequest) {
                            httpRequest = (HttpRequest.IFRHttpRequest) o;
                            break;
                        }
                    }
                    // No transaction is started here, so finish finds none and only calls
                    // super.finish.
                    if (null == httpRequest) {
                        // Not a valid http request!
                        return;
                    }

                    Object httpCtxParentCtx = null;
                    final Object[] contextCandidates = (Object[]) PointCutUtil.getMethodArguments(args);
                    // There is no break, so the last context argument decides. A later context
                    // with no parent context resets the value to null.
                    for (Object o : contextCandidates) {
                        if (o instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
                            final BasicHTTPContextMixin.$fr$IBasicHTTPContext bc = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) o;
                            httpCtxParentCtx = bc.$fr$getParentContext();
                        }
                    }
                    // With a parent context, the transaction is started under it; otherwise under
                    // the default.
                    if (null != httpCtxParentCtx) {
                        super.start(args, httpCtxParentCtx);
                    } else {
                        super.start(args);
                    }

                    final BaseTransaction transaction = this.getTransaction();
                    // The request was found but no transaction was made, so nothing is injected or
                    // recorded.
                    if (null == transaction) {
                        return;
                    }

                    try {
                        // A failure to inject is swallowed so cookies, headers and the URI are
                        // still recorded.
                        Management.getTraceInjector().injectCurrentContext(httpRequest);
                    } catch (Throwable ignore) {
                        // nothing we can do
                    }
                    
                    // cookies held by the client
                    List<Object> cookies = null;
                    Object target = PointCutUtil.getTarget(args);
                    // The target is the client instance. If it is neither mixin, a null cookie
                    // list is passed on.
                    if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
                        cookies = ((InternalHttpClient.IFRInternalHttpClient) target).$fr$getCookies();
                    } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
                        cookies = ((AbstractHttpClient.IFRAbstractHttpClient) target).$fr$getCookiesOld();
                    }
                    AHttpClientTrackingUtil.setTransactionCookies(transaction, cookies);

                    if (httpRequest instanceof HttpMessage.IFRHttpMessage) {
                        final Object[] headers = ((HttpMessage.IFRHttpMessage) httpRequest).$fr$getAllHeaders();
                        AHttpClientTrackingUtil.setTransactionRequestHeaders(transaction, headers);
                    }

                    // A malformed request URI throws here; it is caught below, and the JSON
                    // wrapping is skipped too.
                    final URI uri = URI.create(httpRequest.$fr$getUri());
                    // This overload takes the whole URI, not its separate parts as the async
                    // pointcut passes them.
                    AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, httpRequest.$fr$getMethod(), transaction);

                    if (httpRequest instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
                        final HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) httpRequest;
                        // true marks the request side; finish passes false for the response.
                        AHttpClientTrackingUtil.wrapJson(entityRequest, transaction, true);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {

                    final BaseTransaction transaction = this.getTransaction();
                    if (null == transaction) return;

                    final Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // Only the first context argument is checked. The loop breaks whether or not
                    // it holds a transaction.
                    for (Object o : methodArguments) {
                        if (o instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
                            final BasicHTTPContextMixin.$fr$IBasicHTTPContext bc = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) o;
                            final ITransaction ctxTransaction =  bc.$fr$getTransaction();
                            // only the Lucee http tag puts a transaction on the context
                            if (ctxTransaction == null) break;
                            // The deepest active child of the context's transaction is linked to
                            // this transaction's id.
                            final ITransaction it = ctxTransaction.getDeepestActiveChild();
                            it.link(transaction.getTransactionId());
                            break;
                        }
                    }

                    Object rtn = PointCutUtil.getReturnedValue(args);
                    // Null when execute threw, and not a response when a response handler overload
                    // returns its own result; either way only the status and later steps are
                    // skipped.
                    if (!(rtn instanceof HttpResponse.IFRHttpResponse)) {
                        return;
                    }
                    HttpResponse.IFRHttpResponse httpResponse = (HttpResponse.IFRHttpResponse) rtn;
                    Integer status = httpResponse.$fr$getStatusCode();
					// The status is stored as a property, and setInError then judges the
					// transaction from that same value.
					transaction.setProperty("StatusCode", status);
                    AHttpClientTrackingUtil.setInError(transaction, status);

                    String version = httpResponse.$fr$getProtocolVersion();
                    transaction.setInternalProperty("Response/Protocol", version);

                    final Object[] responseHeaders = httpResponse.$fr$getAllHeaders();
                    AHttpClientTrackingUtil.setTransactionResponseHeaders(transaction, responseHeaders);

                    // The response entity is wrapped for JSON tracking instead of read here, since
                    // the caller has not consumed it yet.
                    AHttpClientTrackingUtil.wrapJson(httpResponse, transaction, false);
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
