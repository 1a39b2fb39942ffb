/*
 * Records calls to execute on Apache async HTTP client classes as transactions. The class must sit
 * under a configured package prefix and implement HttpAsyncClient or HttpPipeliningClient. start
 * tells the overloads apart by argument type. With a request producer first, it only sets the
 * AsyncHelper.CREATE_ASYNC_TRANSACTION flag. With a producer list second, it starts a pipeline
 * transaction and stores it and its span on the first producer. finish reads the transaction
 * stored on a single request's producer, fills in cookies, headers and URI parts, and then
 * releases that producer's future. It ends the transaction itself only when execute returned no
 * Future.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpHost;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.mixins.fusionreactor.api.httpclient.async.AsyncHelper;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class HttpAsyncClientExecutePointCut extends TransactionPointCut {

    /**
     * Slash-separated class name prefixes: the fr.pointcut.httpclientasync.packages setting when
     * given, else the async client implementation package.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclientasync.packages", "org/apache/http/impl/nio/client");

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader classLoader) {
        // The null and prefix checks short-circuit before the interface checks, which need the
        // class reader and loader. Matching either interface is enough.
        return className != null && PointCutUtil.startsWith(PACKAGES, className) && //
               (PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/client/HttpAsyncClient", classLoader) //
                || PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/client/HttpPipeliningClient", classLoader));
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        // Every method named execute matches, whatever its descriptor, so all overloads reach the
        // same advice.
        return "execute".equals(name);
    }

    @Override
    public TracingAdvice getAdvice(final Object[] originalArgs) {
        // A new advice is made for each intercepted call. start and finish share its transaction
        // through getTransaction.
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
                    Object firstArgument = PointCutUtil.getMethodArgument(args, 0);
                    if (firstArgument instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) {
                        // No transaction is started on this path. finish later reads the
                        // transaction from the producer, so it must already be stored there when
                        // execute returns.
                        AsyncHelper.CREATE_ASYNC_TRANSACTION.set(true);
                    } else {
                        // In the pipelining overload the second argument is the producer list and
                        // the first is the target host.
                        Object producers = PointCutUtil.getMethodArgument(args, 1);
                        if (producers instanceof List) {
                            // Only the first producer carries the transaction and parent span. An
                            // empty list throws here and is caught below, so no transaction is
                            // started. One that has a transaction already is the outer overload's.
                            // The transaction is not made active nor its span current: the future
                            // closes it, on the thread that completes it.
                            Object firstProducer = ((List<?>) producers).get(0);
                            if (firstProducer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer && null == ((HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) firstProducer).$fr$getTransaction()) {
                                final Object rtn = super.start(args, null, false, false, null);
                                final BaseTransaction transaction = this.getTransaction();
                                // Null means super.start made no transaction; the producers are
                                // then left without one.
                                if (null != transaction) {
                                    // The copy is used only for its size, so three producers give
                                    // the description "Requests: 3".
                                    final List<HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer> mergedList = new ArrayList<HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer>((List<HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer>) producers);
                                    HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer requestProducer = (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) firstProducer;
                                    // Stored in wrapped form; finish gets the BaseTransaction back
                                    // through unwrap.
                                    requestProducer.$fr$setTransaction(Management.getTransactionFactory().wrapTransaction(transaction));
                                    requestProducer.$fr$setParentSpan(rtn);
                                    Object hostArgument = PointCutUtil.getMethodArgument(args, 0);
                                    // When the first argument is not a host, data source and pivot
                                    // stay unset, but the other properties are still written.
                                    if (hostArgument instanceof HttpHost) {
                                        final HttpHost httpHost = (HttpHost) hostArgument;
                                        final String host = httpHost.getHostName();
                                        transaction.setInternalProperty("__txn_data_source", host);
                                        transaction.setInternalProperty("__txn_pivot", host);
                                    }
                                    transaction.setInternalProperty("__txn_ds_type", "external");
                                    transaction.setSubFlavour("Pipeline");
                                    transaction.setDescription("Requests: " + mergedList.size());
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged at debug level and swallowed, so the client call goes
                    // on untraced rather than failing.
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    final Object firstArgument = PointCutUtil.getMethodArgument(args, 0);
                    // Only the single-request form is recorded here. Pipelined and other forms
                    // return early. A pipelined transaction is closed in the finally block only
                    // when execute throws; returning its future, it is left to that future.
                    if (!(firstArgument instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        return;
                    }
                    final HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer requestProducer = (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) firstArgument;
                    // The early returns below still run the finally block, so the future is
                    // released and the transaction may be ended.
                    final Object o = requestProducer.$fr$getRequest();
                    if (!(o instanceof HttpRequest.IFRHttpRequest)) {
                        return;
                    }
                    ITransaction it = requestProducer.$fr$getTransaction();
                    if (null == it) {
                        return;
                    }
                    // A transaction that does not unwrap to a BaseTransaction throws here; the
                    // error is caught and nothing more is recorded.
                    BaseTransaction transaction = (BaseTransaction) it.unwrap();

                    // cookies held by the client
                    List<Object> cookies = null;
                    // The target is the client instance. If it is neither mixin, a null cookie
                    // list is passed on.
                    Object target = PointCutUtil.getTarget(args);
                    if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
                        cookies = ((InternalHttpClient.IFRInternalHttpClient) target).$fr$getCookies();
                    } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
                        cookies = ((AbstractHttpClient.IFRAbstractHttpClient) target).$fr$getCookiesOld();
                    }
                    AHttpClientTrackingUtil.setTransactionCookies(transaction, cookies);

                    HttpRequest.IFRHttpRequest httpRequest = (HttpRequest.IFRHttpRequest) o;
                    if (httpRequest instanceof HttpMessage.IFRHttpMessage) {
                        final Object[] headers = ((HttpMessage.IFRHttpMessage) httpRequest).$fr$getAllHeaders();
                        AHttpClientTrackingUtil.setTransactionRequestHeaders(transaction, headers);
                    }
                    // A malformed request URI throws here, so nothing after it is recorded for
                    // this request.
                    final URI uri = URI.create(httpRequest.$fr$getUri());
                    URI httpHostUri = null;
                    // A relative request URI such as "/items?id=1" has no host. Host, scheme,
                    // authority and port then come from the producer's target, parsed from its
                    // string form, while path and query always come from the request URI.
                    if (uri.getHost() == null) {
                        final Object httpHost = requestProducer.$fr$getTarget();
                        if (null != httpHost) {
                            httpHostUri = URI.create(httpHost.toString());
                        } else {
                            // last resort
                            httpHostUri = uri;
                        }
                    } else {
                        httpHostUri = uri;
                    }
                    // The arguments mix two sources: the location parts come from httpHostUri, and
                    // the query and path from uri.
                    AHttpClientTrackingUtil.deconstructURI(httpHostUri.getHost(), httpHostUri.getScheme(), uri.getQuery(), httpHostUri.getAuthority(), uri.getPath(), httpHostUri.getPort(), httpRequest.$fr$getMethod(), transaction);
                    // the JSON body was wrapped by HttpAsyncClientExchangeHandlerPointcut: here the request may be sent already
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    // A returned Future ends the transaction when it completes. When execute
                    // throws, or returns anything else, the transaction ends here.
                    if (!(PointCutUtil.getReturnedValue(args) instanceof Future)) {
                        super.finish(args);
                    }
                    // The request part is recorded: the future may now end a single request's
                    // transaction, even when the exchange ended before execute returned.
                    final Object producer = PointCutUtil.getMethodArgument(args, 0);
                    // The release runs after every early return above, as long as the first
                    // argument is a producer.
                    if (producer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) {
                        ((HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) producer).$fr$releaseFuture();
                    }
                }
            }
        };
    }

}
