/*
 * Hooks the constructors of HttpAsyncClientExchangeHandler implementations under configured
 * package prefixes and, as each handler is built, copies state from its request producer onto the
 * BasicFuture that will complete the call. The future receives the HTTP context, the producer's
 * transaction and its parent span, and the producer gets a link back to the future. The
 * BasicFuture pointcut later reads these: getResponse uses the stored context and its error advice
 * uses the stored transaction, so they must be set here before the future completes. Without them,
 * getResponse falls back to the result and the error advice does nothing.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.HttpContext;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.FutureWrapper;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer;
import java.util.List;
import java.util.Set;

public class HttpAsyncClientExchangeHandlerPointcut extends AbstractPointCut {
    /**
     * The prefixes come from the fr.pointcut.httpclientasync.packages property, defaulting to
     * org/apache/http/, and are matched against slash-form class names.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclientasync.packages", "org/apache/http/");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The prefix test limits which classes are examined; the interface test then confirms the
        // handler type.
        return className != null && PointCutUtil.startsWith(PACKAGES, className) && PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/protocol/HttpAsyncClientExchangeHandler", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Every constructor of a matching class is instrumented; start picks out the argument
        // layouts it understands.
        return "<init>".equals(name);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        // Nothing is overridden, so the adapter's own behaviour decides when start runs.
        return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this) {

        };
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // Two argument layouts are handled. One has a single producer at index 1, the
                    // context at 3 and the future at 4. The other has a producer list at 2, the
                    // context at 4 and the future at 5, and only the list's first producer is used.
                    // An empty list throws and is logged by the catch below.
                    if (methodArguments.length < 5) {
                        // Fewer than five arguments fits neither layout.
                        return;
                    }

                    Object theRequestProducer = methodArguments[1];
                    Object theFuture = methodArguments[4];
                    Object theContext = methodArguments[3];

                    if (!(theRequestProducer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        if (methodArguments.length < 6) {
                            return;
                        }
                        Object theRequestProducerList = methodArguments[2];
                        theFuture = methodArguments[5];
                        theContext = methodArguments[4];
                        if (theRequestProducerList instanceof List) {
                            theRequestProducer = ((List<Object>) theRequestProducerList).get(0);
                        }
                    }

                    // Checked again because the list's first element may still not be a producer.
                    if (!(theRequestProducer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        return;
                    }
                    if (theFuture instanceof FutureWrapper.IFRFutureWrapper) {
                        // A wrapped future is replaced by the BasicFuture inside it, which is the
                        // class the BasicFuture pointcut instruments.
                        theFuture = ((FutureWrapper.IFRFutureWrapper) theFuture).$fr$getFuture();
                    }
                    if (!(theFuture instanceof BasicFuture.IFRBasicFuture)) {
                        return;
                    }

                    BasicFuture.IFRBasicFuture basicFuture = (BasicFuture.IFRBasicFuture) theFuture;

                    // The context is stored only when it has the mixin type. Otherwise
                    // $fr$endTransaction falls back to its result argument for the response.
                    if (theContext instanceof HttpContext.IFRHttpContext) {

                        basicFuture.$fr$setHttpContext(theContext);

                    }

                    HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer requestProducer = (HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) theRequestProducer;

                    // The producer also keeps the future, linking the two both ways.
                    requestProducer.$fr$setFuture(basicFuture);

                    ITransaction transaction = requestProducer.$fr$getTransaction();
                    // Without a producer transaction, the future keeps any transaction it already
                    // had and no JSON is wrapped below.
                    if (transaction != null) {

                        basicFuture.$fr$setTransaction(transaction);

                    }
                    // Copied even when the producer's parent span is null.
                    basicFuture.$fr$setParentSpan(requestProducer.$fr$getParentSpan());
                    // A single request's JSON body is wrapped before the handler starts, which may send it before execute returns.
                    Object request = requestProducer.$fr$getRequest();
                    // The identity test holds only in the single-producer layout: in the list
                    // layout, index 1 failed the producer check, so it cannot be the list's
                    // producer.
                    if (transaction != null && theRequestProducer == methodArguments[1] && request instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
                        AHttpClientTrackingUtil.wrapJson((HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) request, (BaseTransaction) transaction.unwrap(), true);
                    }

                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
