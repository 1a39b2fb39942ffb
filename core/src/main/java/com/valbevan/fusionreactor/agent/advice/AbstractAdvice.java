package com.valbevan.fusionreactor.agent.advice;

import java.lang.reflect.Method;

/**
 * Base of every advice: constructing it starts it, and {@link #invoke} dispatches the exit calls of
 * woven code, letting no throwable out.
 */
public abstract class AbstractAdvice implements IAdvice {

    protected AbstractAdvice(Object[] args) {
        start(args);
    }

    @Override
    public void start(Object[] args) {
    }

    @Override
    public void finish(Object[] args) {
    }

    @Override
    public void error(Object[] args) {
    }

    @Override
    public Object invoke(Object verb, Method method, Object[] args) {
        try {
            if ("finish".equals(verb)) {
                finish(args);
            } else if ("error".equals(verb)) {
                error(args);
            }
        } catch (Throwable ignored) {
            // exit code of woven methods has no handler of its own
        }
        return null;
    }
}
