/*
 * Instruments public onMessage methods of message-listener classes on Java 8 and later so each
 * received message is traced as a JMS transaction. classMatches and matches select the code to
 * rewrite. getAdapter rewrites method entry so the argument array handed to the advice gains an
 * extra last element: the first argument run through JmsCommon.wrapArg. The advice's start reads
 * that element. For an IFRJmsMessage it extracts the incoming trace context, starts a transaction
 * and records destination details; otherwise it only renames an already active JMS listener
 * transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ArgumentWrapperForAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Modifier;
import java.management.fusionreactor.ITraceInjector;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;

public class JmsMessageListenerPointCut extends AbstractPointCut {
    /**
     * Only a prefix with no closing parenthesis, so startsWith accepts any onMessage whose first
     * parameter is the message type, whatever follows.
     */
    private static final String ON_MESSAGE_DESC;
    /**
     * Set on listener transactions, compared in start to recognise an active listener transaction,
     * and passed to wrapArg by the adapter.
     */
    private static final String TXN_SUB_FLAVOUR = "ListenerReceive";

    static {
        ON_MESSAGE_DESC = "(L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    }

    @Override
    public boolean isActive() {
        return JavaUtils.isAtLeastJava8();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        return className != null && JmsCommon.matchesPackages(className)
                        && PointCutUtil.implementsInterface(classReader, JmsCommon.MESSAGE_LISTENER_CLASS_NAME, loader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access,
                    final String name, final String desc, final String signature, final String[] exceptions) {
        boolean matches = name.equals("onMessage") && desc.startsWith(ON_MESSAGE_DESC) && Modifier.isPublic(access);

        // JmsCommon's shared decorator-constructor map is created lazily on the first matched
        // method, and only if absent; the producer point cut does the same.
        if (matches && JmsCommon.messageDecoratorConstructors == null) {
            JmsCommon.messageDecoratorConstructors = AccessExpirationMap.create();
        }

        return matches;
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(final Object[] args) {
                // The adapter builds this array with one slot more than the method has parameters,
                // so the last element is wrapArg's result, not an original argument.
                Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                Object wrappedMessage = methodArgs[methodArgs.length - 1];
                // When wrapArg gave no IFRJmsMessage, no transaction is started. If the thread's
                // active transaction is a JMS ListenerReceive one, it is renamed after this
                // listener class instead.
                if (!(wrappedMessage instanceof IFRJmsMessage)) {
                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit != null) {
                        BaseTransaction activeTransaction = transit.getActiveTransaction();
                        if (activeTransaction != null && activeTransaction.getFlavor().equals(getFlavor(args)) && activeTransaction.getSubFlavour()
                                        .equals(TXN_SUB_FLAVOUR)) {

                            activeTransaction
                                            .setTransactionName(new TransactionName(JmsMessageListenerPointCut.getTransactionName(args),
                                                            TransactionName.Source.API));
                        }
                    }

                    return;
                }

                IFRJmsMessage messageMixin = (IFRJmsMessage) wrappedMessage;
                // The incoming message's context is extracted before super.start creates the
                // transaction; without an injector this step is skipped.
                ITraceInjector traceInjector = Management.getTraceInjector();
                if (traceInjector != null) {
                    traceInjector.extractMessagingContext(messageMixin);
                }

                super.start(args);
                BaseTransaction transaction = getTransaction();
                // If super.start produced no transaction there is nothing to decorate.
                if (transaction == null) {
                    return;
                }

                transaction.setSubFlavour(TXN_SUB_FLAVOUR);
                // With destination kind K and name N this gives "JMS - ListenerReceive - K - N".
                this.transaction.setDescription("JMS" + " - " + TXN_SUB_FLAVOUR + " - " + messageMixin.getDestinationKind() + " - " + messageMixin
                                .getDestinationName());
                this.transaction.setTransactionName(new TransactionName(JmsMessageListenerPointCut.getTransactionName(args),
                                TransactionName.Source.API));
                this.transaction.setPropertyUnsafe("destinationName", messageMixin.getDestinationName());
                this.transaction.setPropertyUnsafe("destinationKind", messageMixin.getDestinationKind());
                this.transaction.setPropertyUnsafe("isTemporaryDestination", messageMixin.isTemporaryDestination());
                // Conversation and message ids are recorded only when
                // JmsCommon.SET_EXTRA_ATTRIBUTES is true.
                if (JmsCommon.SET_EXTRA_ATTRIBUTES) {
                    this.transaction.setPropertyUnsafe("conversationId", messageMixin.getConversationId());
                    this.transaction.setPropertyUnsafe("messageId", messageMixin.getMessageId());
                }
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "JMS";
            }
        };
    }

    /**
     * Names the transaction after the instrumented class: target class Foo gives
     * "Foo.onMessage()", and no target class gives "onMessage()".
     */
    private static String getTransactionName(final Object[] args) {
        Class<?> targetClass = PointCutUtil.getTargetClass(args);
        if (targetClass != null) {
            return targetClass.getName() + ".onMessage()";
        } else {
            return "onMessage()";
        }
    }

    @Override
    public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name,
                    final String desc) {

        // wrap the message (first argument) without a destination
        return new ArgumentWrapperForAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, null, null, null, null) {
            @Override
            protected void loadAndAppendSwappedArgs(final Type arrayType) {
                // Emits bytecode for an Object array of length n+1. Slots 0 to n-1 hold the boxed
                // original arguments, and slot n holds wrapArg(arg0, null, "ListenerReceive"). For
                // onMessage(Message m) the array is [m, wrapArg(m, null, "ListenerReceive")].
                Type[] argumentTypes = getArgumentTypes();
                push(argumentTypes.length + 1);
                newArray(arrayType);

                for (int i = 0; i < argumentTypes.length; i++) {
                    // Each array store consumes the array reference, so it is duplicated first to
                    // keep it on the stack for the next slot.
                    dup();
                    push(i);
                    loadArg(i);
                    box(argumentTypes[i]);
                    arrayStore(arrayType);
                }

                dup();
                push(argumentTypes.length);
                loadArg(0);
                // wrapArg's three arguments are pushed in descriptor order: message, null
                // destination, sub-flavour.
                mv.visitInsn(ACONST_NULL);
                mv.visitLdcInsn(TXN_SUB_FLAVOUR);
                mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/pointcuts/jms/JmsCommon", "wrapArg",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
                arrayStore(arrayType);

            }
        };

    }
}
