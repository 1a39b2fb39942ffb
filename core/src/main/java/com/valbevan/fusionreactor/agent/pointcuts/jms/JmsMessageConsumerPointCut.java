/*
 * Traces JMS MessageConsumer receive and receiveNoWait calls in selected packages. The woven
 * bytecode passes each returned message through JmsCommon.wrapArg. The advice records start times,
 * and on finish or error builds a closed synthetic JMS transaction, but only when the returned
 * value is a decorated message. That transaction is named after the destination and carries its
 * attributes. Trace context is extracted from the message before a span is started for it.
 * Matching a method also creates the shared constructor cache that wrapArg relies on.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ReturnValueWrapForAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.logging.Level;

public class JmsMessageConsumerPointCut extends AbstractPointCut {

    /**
     * With javax names this is "()Ljavax/jms/Message;" for receive(); the next one,
     * "(J)Ljavax/jms/Message;", is receive(long).
     */
    private static final String RECEIVE_DESC_1 = "()L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    private static final String RECEIVE_DESC_2 = "(J)L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    private static final String RECEIVE_NO_WAIT_DESC = "()L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    private static final String TXN_SUB_FLAVOUR = "ConsumerReceive";

    @Override
    public boolean isActive() {
        return JavaUtils.isAtLeastJava8();
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Needs a non-null name, an allowed package prefix, and MessageConsumer among the
        // implemented interfaces.
        return className != null && JmsCommon.matchesPackages(className) && PointCutUtil.implementsInterface(classReader, JmsCommon.MESSAGE_CONSUMER_CLASS_NAME, loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        boolean matches = (name.equals("receiveNoWait") && desc.equals(RECEIVE_NO_WAIT_DESC) && Modifier.isPublic(access)) ||
                (name.equals("receive") && (desc.equals(RECEIVE_DESC_1) || desc.equals(RECEIVE_DESC_2)) && Modifier.isPublic(access));


        // The shared cache is created the first time any method matches, before woven code can
        // call wrapArg.
        if (matches && JmsCommon.messageDecoratorConstructors == null) {
            JmsCommon.messageDecoratorConstructors = AccessExpirationMap.create();
        }
        return matches;
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            // Stored as boxed values; if start fails they stay null and are passed to end as they
            // are.
            private Long startTimeEpochMillis;
            private Long startNanos;


            @Override
            public void start(Object[] args) {
                try {
                    startTimeEpochMillis = System.currentTimeMillis();
                    startNanos = System.nanoTime();
                } catch (Throwable t) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing JMS Consumer Receive.", t);
                }
            }

            @Override
            public void finish(Object[] args) {
                // A normal return and a thrown exception both go to end; only error passes the
                // throwable along.
                JmsMessageConsumerPointCut.end(args, startTimeEpochMillis,startNanos, null);
            }

            @Override
            public void error(Object[] args) {
                JmsMessageConsumerPointCut.end(args, startTimeEpochMillis, startNanos, PointCutUtil.getThrowable(args));
            }
        };
    }

    private static void end(Object[] args, Long startTimeEpochMillis, Long startNanos, Throwable t) {

        ITransaction consumerReceiveTransaction = null;

        try {
            Object returnedMessage = PointCutUtil.getReturnedValue(args);
            // Returns nothing to trace when wrapping did not happen, for example a null result
            // from receiveNoWait or a message from the bootstrap loader.
            if (!(returnedMessage instanceof IFRJmsMessage)) {
                return;
            }

            ITransactionFactory transactionFactory = Management.getTransactionFactory();
            if (transactionFactory == null) {
                return;
            }

            // The transaction spans from the times captured in start to now, e.g. started at 1000
            // ms and ended at 1040 ms gives a 40 ms receive.
            consumerReceiveTransaction = transactionFactory.createSyntheticTracingTransaction("JMS", TXN_SUB_FLAVOUR, true, startTimeEpochMillis, System.currentTimeMillis(),startNanos, System.nanoTime());
            consumerReceiveTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");

            IFRJmsMessage messageMixin = (IFRJmsMessage) returnedMessage;
            // The description reads "JMS - ConsumerReceive - " followed by the destination kind
            // and name.
            consumerReceiveTransaction.setDescription("JMS - " + TXN_SUB_FLAVOUR + " - " + messageMixin.getDestinationKind() + " - " + messageMixin.getDestinationName());
            consumerReceiveTransaction.setProperty("destinationName", messageMixin.getDestinationName());
            consumerReceiveTransaction.setProperty("destinationKind", messageMixin.getDestinationKind());
            consumerReceiveTransaction.setProperty("isTemporaryDestination", messageMixin.isTemporaryDestination());

            if (JmsCommon.SET_EXTRA_ATTRIBUTES) {
                consumerReceiveTransaction.setProperty("conversationId", messageMixin.getConversationId());
                consumerReceiveTransaction.setProperty("messageId", messageMixin.getMessageId());
            }

            ITraceInjector traceInjector = Management.getTraceInjector();
            if (traceInjector != null) {
                // Trace context is extracted from the message before the span below is started.
                traceInjector.extractMessagingContext(messageMixin);
            }

            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
            if (tracesAPIWrapper != null) {
                tracesAPIWrapper.startSpan(consumerReceiveTransaction, null, true, null);
            }


        } catch (Throwable e) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, "Error processing JMS receive.", e);
        } finally {
            // The transaction is closed even when building it failed partway. Any throwable from
            // the receive is attached before closing, and the synthetic timings are kept.
            if (consumerReceiveTransaction != null) {
                if (t != null) {
                    consumerReceiveTransaction.setTrappedThrowable(t);
                }
                consumerReceiveTransaction.closeAndRespectSyntheticTimings();
            }
        }
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String owner, final int access, final String name, final String desc) {
        return new ReturnValueWrapForAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, owner, access, name, desc, this, null, null, null) {
            @Override
            protected void wrapReturnValue() {
                // Stack trace: [ret] becomes [ret, ret]; the null destination and sub-flavour are
                // pushed; wrapArg consumes three values and pushes the wrapped message; storeLocal
                // then leaves [ret] on the stack and the wrapped message in the new local.
                this.dup();
                this.checkCast(Type.getType("Ljava/lang/Object;"));
                this.returnValueIndex = this.newLocal(Type.getType("Ljava/lang/Object;"));
                this.mv.visitInsn(ACONST_NULL);
                this.mv.visitLdcInsn(TXN_SUB_FLAVOUR);
                this.mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/pointcuts/jms/JmsCommon", "wrapArg", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
                this.storeLocal(this.returnValueIndex);
            }
        };
    }

}
