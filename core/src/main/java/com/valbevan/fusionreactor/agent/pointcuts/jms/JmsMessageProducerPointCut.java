/*
 * Traces public send methods of message-producer classes on Java 8 and later and injects the
 * current trace context into each outgoing message. getAdapter picks one of two rewrites by
 * descriptor. send(Message, ...) first fetches the producer's destination into a local, while
 * send(Destination, Message, ...) already carries it. Both rewrites append wrapArg(message,
 * destination, "ProducerSend") as an extra last element of the argument array. The advice's start
 * reads that element and, only for an IFRJmsMessage, starts a ProducerSend trace, injects context
 * and records destination details.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.ArgumentWrapperForAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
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
import java.util.Arrays;

public class JmsMessageProducerPointCut extends AbstractPointCut {

    /**
     * SEND_DESC_1 covers send(Message, ...) and SEND_DESC_2 covers send(Destination, Message,
     * ...). Both are prefixes, so trailing parameters and any return type still match.
     */
    private static final String SEND_DESC_1 = "(L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    private static final String SEND_DESC_2 = "(L" + JmsCommon.DESTINATION_CLASS_NAME + ";L" + JmsCommon.MESSAGE_CLASS_NAME + ";";
    /**
     * Descriptor of the no-argument getDestination call emitted in onMethodEnter.
     */
    private static final String GET_DESTINATION_DESCRIPTOR = "()L" + JmsCommon.DESTINATION_CLASS_NAME + ";";
    private static final String TXN_SUB_FLAVOUR = "ProducerSend";

    @Override
    public boolean isActive() {
        return JavaUtils.isAtLeastJava8();
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        return className != null && JmsCommon.matchesPackages(className)
                        && PointCutUtil.implementsInterface(classReader, JmsCommon.MESSAGE_PRODUCER_CLASS_NAME, loader);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access,
                    final String name, final String desc, final String signature, final String[] exceptions) {

        boolean matches = name.equals("send") && Modifier.isPublic(access) &&
                        (desc.startsWith(SEND_DESC_1) || desc.startsWith(SEND_DESC_2));

        // Same lazy, create-if-absent setup of JmsCommon's shared map as in the listener point
        // cut, run only on a match.
        if (matches && JmsCommon.messageDecoratorConstructors == null) {
            JmsCommon.messageDecoratorConstructors = AccessExpirationMap.create();
        }

        return matches;
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new TracingAdvice(args) {
            @Override
            public void start(final Object[] args) {
                // The handler below covers the whole body, super.start included, so a failure
                // while tracing leaves the application's send call unaffected.
                try {
                    Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
                    Object wrappedMessage = methodArgs[methodArgs.length - 1];
                    // If the last slot is not an IFRJmsMessage, nothing is traced. For example,
                    // when no wrap arguments were appended, the slot is still null.
                    if (!(wrappedMessage instanceof IFRJmsMessage)) {
                        return;
                    }

                    super.start(args, TXN_SUB_FLAVOUR, null, true, true, null);
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    transaction.setSubFlavour(TXN_SUB_FLAVOUR);
                    IFRJmsMessage messageMixin = (IFRJmsMessage) wrappedMessage;
                    ITraceInjector traceInjector = Management.getTraceInjector();
                    if (traceInjector != null) {
                        // The producer side injects the current context into the outgoing message,
                        // the counterpart of the listener's extraction.
                        traceInjector.injectCurrentContext(messageMixin);
                    }
                    // With destination kind K and name N this gives "JMS - ProducerSend - K - N".
                    transaction.setDescription("JMS" + " - " + TXN_SUB_FLAVOUR + " - " + messageMixin.getDestinationKind() + " - " + messageMixin
                                    .getDestinationName());
                    transaction.setPropertyUnsafe("destinationName", messageMixin.getDestinationName());
                    transaction.setPropertyUnsafe("destinationKind", messageMixin.getDestinationKind());
                    transaction.setPropertyUnsafe("isTemporaryDestination", messageMixin.isTemporaryDestination());
                    // Conversation and message ids are recorded only when
                    // JmsCommon.SET_EXTRA_ATTRIBUTES is true.
                    if (JmsCommon.SET_EXTRA_ATTRIBUTES) {
                        transaction.setPropertyUnsafe("conversationId", messageMixin.getConversationId());
                        transaction.setPropertyUnsafe("messageId", messageMixin.getMessageId());
                    }


                } catch (Throwable e) {
                    //Some sort of flavor of exception that we don't want to bubble up
                    return;
                }
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "JMS";
            }
        };
    }

    @Override
    public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name,
                    final String desc) {

        // The rewrite depends only on the descriptor prefix. Anything not starting with
        // SEND_DESC_1 got through matches via SEND_DESC_2 and is handled as the Destination-first
        // form.
        if (desc.startsWith(SEND_DESC_1)) {
            // if starting with send_1 then we can just wrap the first arg
            return new ArgumentWrapperForAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this,
                            "com/valbevan/fusionreactor/agent/pointcuts/jms/JmsCommon", null, null, null) {

                /** The destination index. */
                private int destinationIndex;

                @Override
                protected void onMethodEnter() {
                    // Emits the equivalent of try { dest = this.getDestination(); } catch
                    // (Throwable t) { dest = null; }, so the local holds a value on both paths
                    // before the inherited entry code runs.
                    Label tryStart = new Label();
                    Label tryEnd = new Label();
                    Label catchStart = new Label();
                    Label catchHandle = new Label();
                    Label end = new Label();
                    destinationIndex = newLocal(Type.getType("Ljava/lang/Object;"));
                    // The handler covers only the getDestination call between tryStart and tryEnd.
                    mv.visitTryCatchBlock(tryStart, tryEnd, catchStart, "java/lang/Throwable");
                    mv.visitLabel(tryStart);

                    loadThis();
                    mv.visitMethodInsn(INVOKEINTERFACE, JmsCommon.MESSAGE_PRODUCER_CLASS_NAME, "getDestination", GET_DESTINATION_DESCRIPTOR, true);
                    storeLocal(destinationIndex);

                    mv.visitLabel(tryEnd);
                    // On success this jump skips the handler.
                    mv.visitJumpInsn(GOTO, end);

                    mv.visitLabel(catchStart);

                    // The handler begins with the caught exception on the stack. It is discarded
                    // and null is stored in its place.
                    pop();
                    mv.visitInsn(ACONST_NULL);
                    storeLocal(destinationIndex);

                    mv.visitLabel(catchHandle);

                    mv.visitLabel(end);

                    super.onMethodEnter();
                }

                @Override
                protected void loadAndAppendSwappedArgs(final Type arrayType) {
                    Type[] argumentTypes = getArgumentTypes();
                    // For send(Message m), n is 1, giving [m, wrapArg(m, dest, "ProducerSend")],
                    // with dest taken from the local set in onMethodEnter.
                    push(argumentTypes.length + 1);
                    newArray(arrayType);

                    for (int i = 0; i < argumentTypes.length; i++) {
                        dup();
                        push(i);
                        loadArg(i);
                        // box turns primitive parameters such as int or long into wrapper objects
                        // so they fit the Object array.
                        box(argumentTypes[i]);
                        arrayStore(arrayType);
                    }

                    dup();
                    push(argumentTypes.length);
                    loadArg(0);
                    loadLocal(destinationIndex);
                    mv.visitLdcInsn(TXN_SUB_FLAVOUR);
                    mv.visitMethodInsn(INVOKESTATIC, replacementClassLocation, "wrapArg",
                                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
                    arrayStore(arrayType);

                }
            };
        } else {
            // if not starting with send_1 we want to swap the args around and wrap the message
            return new ArgumentWrapperForAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this, null, null, null,
                            Arrays.asList(1, 0)) {
                @Override
                protected void loadAndAppendSwappedArgs(final Type arrayType) {
                    // For send(Destination d, Message m, ...) with n parameters, slot n receives
                    // wrapArg(m, d, "ProducerSend"). The indices 1 then 0 load the message before
                    // the destination, the same order as for send(Message). Five parameters give a
                    // six-element array.
                    Type[] argumentTypes = getArgumentTypes();
                    push(argumentTypes.length + 1);
                    newArray(arrayType);

                    for (int i = 0; i < argumentTypes.length; i++) {
                        dup();
                        push(i);
                        loadArg(i);
                        box(argumentTypes[i]);
                        arrayStore(arrayType);
                    }

                    // When the index list is null or empty, slot n stays null and the advice skips
                    // tracing. A non-empty list must load exactly two values to fit wrapArg's two
                    // Object parameters.
                    if (argsToPassToWrapMethod != null && !argsToPassToWrapMethod.isEmpty()) {
                        dup();
                        push(argumentTypes.length);
                        for (Integer argIndex : argsToPassToWrapMethod) {
                            loadArg(argIndex);
                        }
                        mv.visitLdcInsn(TXN_SUB_FLAVOUR);
                        mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/pointcuts/jms/JmsCommon", "wrapArg",
                                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
                        arrayStore(arrayType);
                    }
                }
            };
        }

    }
}
