package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.InvocationHandler;

/**
 * The advice of one intercepted call. Woven code sees it as an {@link InvocationHandler} and calls
 * {@code invoke("finish" | "error", null, Object[10])} at each exit.
 */
public interface IAdvice extends InvocationHandler {
    void start(Object[] args);

    void finish(Object[] args);

    void error(Object[] args);
}
