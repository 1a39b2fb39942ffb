/*
 * Checks that a JMS message whose every method throws JMSException yields no extracted trace
 * context. The next span must then have no remote parent, and no context may be left current.
 */
package com.valbevan.fusionreactor.agent.tracing;

import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.fusionreactor.tracingclasses.jms.FRJmsJavaxMessage;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadableSpan;
import org.junit.Test;

import javax.jms.JMSException;
import javax.jms.Message;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class JmsCarrierTest {

    @Test
    public void aMessageWhosePropertiesCannotBeReadCarriesNoContext() {
        // A dynamic proxy whose handler throws for every call, standing for a closed message.
        Message unreadable = (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[]{Message.class},
                (proxy, method, args) -> {
                    throw new JMSException("closed");
                });
        new TraceInjectorImpl().extractMessagingContext(new FRJmsJavaxMessage(unreadable, null));
        TracingTransaction receive = new TracingTransaction("JMS", "ConsumerReceive", true, true);
        Span span = (Span) new TraceAPIWrapperImpl().startSpan(receive, null, false, null);
        receive.close();

        assertFalse("no remote parent", ((ReadableSpan) span).getParentSpanContext().isValid());
        // The current context must be root again after the receive closes, so nothing is left on
        // the thread.
        assertEquals(Context.root(), Context.current());
    }
}
