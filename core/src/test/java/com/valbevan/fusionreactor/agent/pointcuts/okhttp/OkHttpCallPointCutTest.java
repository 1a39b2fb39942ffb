/*
 * Checks that OkHttpCallPointCut marks an enqueue call as async even when no traces API is
 * installed, using a dynamic proxy in place of the instrumented call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.okhttp.OkHttpCall;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OkHttpCallPointCutTest {

    @Test
    public void withTracingOffAnEnqueuedCallIsStillFlaggedAsync() {
        assertNull(Management.getTracesAPIWrapper());
        final Map<String, Object> set = new HashMap<>();
        Object call = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OkHttpCall.IFRCall.class}, (proxy, method, args) -> {
            // Records each call by method name with its first argument, so the test can read what
            // the pointcut set.
            set.put(method.getName(), args == null ? null : args[0]);
            return null;
        });

        new OkHttpCallPointCut().getAdvice(new Object[]{"okhttp", call, "enqueue", "(Lokhttp3/Callback;)V", new Object[1], null, call.getClass(), 1});

        assertEquals(Boolean.TRUE, set.get("$fr$setIsAsync"));
    }
}
