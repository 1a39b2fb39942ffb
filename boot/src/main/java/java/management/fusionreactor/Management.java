package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The bridge between boot-loaded code (mixins, woven bytecode) and the agent, which registers its
 * implementations here at start. Each getter returns null until then.
 */
public final class Management {
    private static volatile ITransactionFactory transactionFactory;
    private static volatile ITraceAPIWrapper tracesAPIWrapper;
    private static volatile ITraceInjector traceInjector;
    private static volatile InvocationHandler agent;

    private static final InvocationHandler NO_AGENT = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return null;
        }
    };

    private Management() {
    }

    public static ITransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public static ITraceAPIWrapper getTracesAPIWrapper() {
        return tracesAPIWrapper;
    }

    public static ITraceInjector getTraceInjector() {
        return traceInjector;
    }

    public static void register(ITransactionFactory factory, ITraceAPIWrapper wrapper, ITraceInjector injector) {
        transactionFactory = factory;
        tracesAPIWrapper = wrapper;
        traceInjector = injector;
    }

    public static void setFusionReactorAgent(InvocationHandler handler) {
        agent = handler;
    }

    /**
     * The agent bean that woven entry code calls: {@code invoke(null, null, Object[8])} answers the started
     * advice of the named pointcut, or null. Never null itself.
     */
    public static InvocationHandler getFusionReactorAgent() {
        InvocationHandler handler = agent;
        return handler == null ? NO_AGENT : handler;
    }

    /** Called by woven {@code @WithSpan} code at method entry. */
    public static ITransaction startSpan(String className, String methodName, String methodDesc, String spanName, String spanKind) {
        try {
            return (ITransaction) getFusionReactorAgent().invoke("startSpan", null,
                    new Object[]{className, methodName, methodDesc, spanName, spanKind});
        } catch (Throwable t) {
            return null;
        }
    }

    /** The current span, or null. */
    public static ITrackedSpan getCurrentSpan() {
        try {
            return (ITrackedSpan) getFusionReactorAgent().invoke("getCurrentSpan", null, null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Called by woven {@code @WithSpan} code at each exit; accepts null and never throws. */
    public static void endSpan(ITransaction transaction) {
        try {
            if (transaction != null) {
                transaction.close();
            }
        } catch (Throwable ignored) {
        }
    }
}
