/*
 * Instruments the single class BasicFuture and gives five agent-added methods one of three advice
 * kinds, chosen by method name. Response wrapping and the transaction end both find the response
 * through getResponse, which prefers the HTTP context stored on the future by the exchange-handler
 * pointcut over the method's own result. Only $fr$endTransaction closes the transaction, in a
 * finally block, after the status, protocol, headers and any thrown result are recorded and the
 * error flag is decided. $fr$completed, $fr$failed and $fr$cancel get advice that acts only when
 * the method exits by throwing.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.HttpContext;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;

/**
 * Pointcut for the $fr$ methods added to BasicFuture by the agent, used to finish async HttpClient transactions.
 * $fr$wrapResponse wraps the response entity for JSON tracking before the future hands the response on;
 * $fr$endTransaction records the response details and closes the transaction; on the other methods a thrown
 * exception is recorded on the transaction.
 */
public class HttpAsyncClientBasicFuturePointcut extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Class names arrive in slash form and must equal this one exactly, so a subclass under
        // another name is not matched.
        return "org/apache/http/concurrent/BasicFuture".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // The three names not handled by name in getAdvice fall through to the error-only advice
        // at the end.
        return "$fr$completed".equals(name) || "$fr$failed".equals(name) || "$fr$cancel".equals(name) || "$fr$endTransaction".equals(name) || "$fr$wrapResponse".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(final Object[] args) {
        final String methodName = PointCutUtil.getMethodName(args);
        if (methodName.equals("$fr$wrapResponse")) {
            return new AbstractAdvice(args) {
                public void start(final Object[] args) {
                    try {
                        Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                        // Argument 0 is the future's result and argument 1 the wrapped
                        // transaction; passing false tracks the body as JSON output.
                        HttpResponse.IFRHttpResponse httpResponse = getResponse((BasicFuture.IFRBasicFuture) PointCutUtil.getTarget(args), methodArguments[0]);
                        if (httpResponse != null) {
                            AHttpClientTrackingUtil.wrapJson(httpResponse, (BaseTransaction) ((ITransaction) methodArguments[1]).unwrap(), false);
                        }
                    } catch (Throwable t) {
                        PointCutUtil.debugLogException(t);
                    }
                }
            };
        }
        if (methodName.equals("$fr$endTransaction")) {
            return new AbstractAdvice(args) {
                public void start(final Object[] args) {
                    try {

                        Object target = PointCutUtil.getTarget(args);
                        if(!(target instanceof BasicFuture.IFRBasicFuture)) return;
                        BasicFuture.IFRBasicFuture future = (BasicFuture.IFRBasicFuture) target;
                        BaseTransaction transaction = null;

                        try {
                            Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                            if(methodArguments.length == 2) {
                                Object result = methodArguments[0];
                                ITransaction wrappedTransaction = (ITransaction) methodArguments[1];
                                if(wrappedTransaction == null) {
                                    // The finally block still runs, but with transaction still
                                    // null nothing is closed.
                                    return;
                                }
                                transaction = (BaseTransaction) wrappedTransaction.unwrap();

                                HttpResponse.IFRHttpResponse httpResponse = getResponse(future, result);

                                if(httpResponse != null) {
                                    Integer statusCode = httpResponse.$fr$getStatusCode();
                                    // The status is read back from the property below rather than
                                    // passed on, so when no response was found setInError gets
                                    // whatever StatusCode the transaction already holds.
                                    transaction.setPropertyUnsafe("StatusCode", statusCode);
                                    transaction.setInternalProperty("Response/Protocol", httpResponse.$fr$getProtocolVersion());
                                    Object[] responseHeaders = httpResponse.$fr$getAllHeaders();
                                    AHttpClientTrackingUtil.setTransactionResponseHeaders(transaction, responseHeaders);
                                }
                                if (result instanceof Throwable) {
                                    // Recorded before setInError so that its exception-exclusion
                                    // rules can match this throwable.
                                    wrappedTransaction.setTrappedThrowable((Throwable) result);
                                }

                            }
                            // With default settings a 503 falls in the 500-599 inclusion range
                            // and, unless excluded, flags the transaction as an error, while a 404
                            // leaves the flag as it was.
                            AHttpClientTrackingUtil.setInError(transaction, (Integer) transaction.getPropertyUnsafe("StatusCode"));
                        } finally {
                            if(transaction != null) {
                                // Closing here ends the transaction even when header or error
                                // tracking throws.
                                transaction.close();
                            }
                        }
                    } catch (Throwable t) {
                        PointCutUtil.debugLogException(t);
                    }
                }
            };

        }
        return new AbstractAdvice(args) {

            public void error(final Object[] args) {

                try {

                    Object target = PointCutUtil.getTarget(args);
                    if(target == null) return;
                    BasicFuture.IFRBasicFuture future = (BasicFuture.IFRBasicFuture) target;
                    ITransaction transaction = future.$fr$getTransaction();
                    if(transaction == null ) return;
                    // args[8] holds the exit opcode and args[9] the thrown object; a normal return
                    // records nothing.
                    Integer opCode = (Integer) args[8];
                    if(opCode == Opcodes.ATHROW) {
                        Throwable t = (Throwable) args[9];
                        // The throwable is attached to the transaction the future holds; a future
                        // without one has already returned above.
                        transaction.setTrappedThrowable(t);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }

            }
        };
    }

    private static HttpResponse.IFRHttpResponse getResponse(BasicFuture.IFRBasicFuture future, Object result) {
        HttpResponse.IFRHttpResponse httpResponse = null;
        // first port of call is to get this from the context
        HttpContext.IFRHttpContext httpContext = (HttpContext.IFRHttpContext) future.$fr$getHttpContext();
        // When a context is stored, its response is used even if null; the result argument is used
        // only when there is no context, and a result of any other type gives null.
        if(httpContext != null) {
            httpResponse = httpContext.$fr$getResponse();
        } else {
            // if it is not found then it may be passed in
            if(result instanceof HttpResponse.IFRHttpResponse) {
                httpResponse = (HttpResponse.IFRHttpResponse) result;
            }
        }
        return httpResponse;
    }
}
