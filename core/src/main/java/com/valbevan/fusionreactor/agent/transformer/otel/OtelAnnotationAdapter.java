/*
 * Rewrites a class's bytecode so that methods annotated with OpenTelemetry's WithSpan start a span
 * through the agent bean on entry and end it on every exit, and so that parameters annotated with
 * SpanAttribute are copied onto the current span. The outer visitor wraps each method in an advice
 * adapter. Annotations are collected as the method header is visited, before any code, and
 * onMethodEnter then emits the instrumentation. The first adapter that finds either annotation
 * flags the outer visitor, which the transformer reads after the whole class has been visited.
 */
package com.valbevan.fusionreactor.agent.transformer.otel;

import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.AnnotationNode;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link ClassVisitor} looks for methods with the io.opentelemetry.extension.annotations.WithSpan Annotation
 * or parameters with the io.opentelemetry.extension.annotations.SpanAttribute Annotation. If found, it adds code to record spans.
 */
public class OtelAnnotationAdapter extends ClassVisitor {


    /**
     * Internal class name, passed into every method adapter and pushed as the first startSpan
     * argument.
     */
    private final String className;
    /**
     * Set once any method carries either annotation and never cleared, so one adapted method marks
     * the whole class.
     */
    private boolean classAdapted = false;

    public OtelAnnotationAdapter(ClassVisitor cv, String className) {
        super(Opcodes.ASM9, cv);
        this.className = className;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
        // Every method gets an advice adapter; a method with neither annotation passes through
        // unchanged, because onMethodEnter, onMethodExit and visitMaxs then emit nothing.
        return new OtelAnnotationAdviceAdapter(super.visitMethod(access, name, descriptor, signature, exceptions), this, className, access, name, descriptor);
    }

    /**
     * Indicates if this class has been adapted
     * @return true if any method of the class was adapted
     */
    public boolean isAdapted(){
        return classAdapted;
    }

    public void setAdapted(){
        classAdapted = true;
    }

    private static class OtelAnnotationAdviceAdapter extends AdviceAdapter {
        private boolean hasOtelWithSpanAnnotation = false;
        /**
         * Cleared after the first setAdapterStatus call, so the outer flag is set once per method
         * however many annotations are found.
         */
        private OtelAnnotationAdapter adapter;
        private final String className;
        private final String methodName;
        private final String methodDescriptor;
        private String spanName;
        private String spanKind;
        private AnnotationNode withSpanAnnotation;
        /**
         * Keyed by the parameter index reported by visitParameterAnnotation; it stays null when no
         * parameter has SpanAttribute, and that null is what skips the attribute block.
         */
        private Map<Integer, AnnotationNode> argAnnotations;
        /**
         * Filled in declaration order, so each key matches the parameter index; for example, the
         * second visitParameter call stores key 1.
         */
        private final Map<Integer, String> parameterNames = new HashMap<>();
        Label tryLabel;
        Label endTryLabel;
        Label catchTypeLabel;
        Label catchHandler;
        Label tryCatchFinished;
        private final Label bodyStart = new Label();
        /**
         * Local slot holding the ITransaction returned by startSpan, read back by every
         * onMethodExit.
         */
        private int txnIndex;

        public OtelAnnotationAdviceAdapter(MethodVisitor methodVisitor, OtelAnnotationAdapter adapter, String className, int methodAccess, String methodName, String methodDescriptor) {
            super(ASM9, methodVisitor, methodAccess, methodName, methodDescriptor);
            this.adapter = adapter;
            this.className = className;
            this.methodName = methodName;
            this.methodDescriptor = methodDescriptor;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (desc.equals("Lio/opentelemetry/extension/annotations/WithSpan;")) {
                hasOtelWithSpanAnnotation = true;
                setAdapterStatus();
                // The node is returned instead of calling super, so this annotation's members are
                // captured here for onMethodEnter rather than forwarded down the chain.
                AnnotationNode annotationNode = new AnnotationNode(ASM9, desc);
                this.withSpanAnnotation = annotationNode;
                return annotationNode;
            }
            return super.visitAnnotation(desc, visible);
        }

        @Override
        public void visitParameter(String name, int access) {
            parameterNames.put(parameterNames.size(), name);
            super.visitParameter(name, access);
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            if (descriptor.equals("Lio/opentelemetry/extension/annotations/SpanAttribute;")) {
                if (argAnnotations == null) {
                    argAnnotations = new HashMap<>();
                }
                AnnotationNode annotationNode = new AnnotationNode(ASM9, descriptor);
                argAnnotations.put(parameter, annotationNode);
                setAdapterStatus();
                return annotationNode;
            }
            return super.visitParameterAnnotation(parameter, descriptor, visible);
        }

        @Override
        public void onMethodEnter() {
            if (hasOtelWithSpanAnnotation) {
                createTryCatchLabels();

                //Initialise the transaction local to null
                txnIndex = newLocal(Type.getType("Ljava/management/fusionreactor/ITransaction;"));
                // Null is stored before the try so the slot is assigned even when startSpan throws
                // and the body runs on.
                mv.visitInsn(ACONST_NULL);
                storeLocal(txnIndex);

                mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
                mv.visitLabel(tryLabel);

                //start span with className, methodName, methodDescriptor, name, and kind parameters
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDescriptor);
                // ASM lists annotation members as alternating name and value entries. The "value"
                // member gives the span name, and any other member is read as the kind, whose enum
                // value ASM holds as a two-element array of type descriptor and constant name,
                // hence index 1.
                if (withSpanAnnotation.values != null) {
                    for (int i = 0; i < withSpanAnnotation.values.size(); i += 2) {
                        if (withSpanAnnotation.values.get(i).equals("value")) {
                            spanName = (String) withSpanAnnotation.values.get(i + 1);
                        } else {
                            spanKind = ((String[]) withSpanAnnotation.values.get(i + 1))[1];
                        }
                    }
                }
                // An absent member is passed to startSpan as null.
                if (spanName == null) {
                    mv.visitInsn(ACONST_NULL);
                } else {
                    mv.visitLdcInsn(spanName);
                }
                if (spanKind == null) {
                    mv.visitInsn(ACONST_NULL);
                } else {
                    mv.visitLdcInsn(spanKind);
                }
                mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "startSpan", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/management/fusionreactor/ITransaction;");
                mv.visitVarInsn(ASTORE, txnIndex);

                mv.visitLabel(endTryLabel);
                mv.visitJumpInsn(GOTO, tryCatchFinished);

                // A failure while starting the span is printed and swallowed, leaving the
                // transaction local null so the original body still runs.
                mv.visitLabel(catchTypeLabel);

                int throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
                storeLocal(throwableIndex);
                mv.visitLabel(catchHandler);
                loadLocal(throwableIndex);

                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");

                mv.visitLabel(tryCatchFinished);
            }
            // Emitted after the span-start block, so in a method with both annotations the
            // attributes are set after startSpan has been called.
            if (argAnnotations != null) {
                createTryCatchLabels();
                mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");

                mv.visitLabel(tryLabel);

                Label endIfNullSpanLabel = new Label();
                mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getCurrentSpan", "()Ljava/management/fusionreactor/ITrackedSpan;");

                // Stack trace: getCurrentSpan leaves [span] and dup gives [span, span]. IFNULL
                // consumes one copy, so both the null jump and the fall-through reach
                // endIfNullSpanLabel holding one span reference, which pop removes.
                dup();

                mv.visitJumpInsn(IFNULL, endIfNullSpanLabel);

                Type[] argumentTypes = Type.getArgumentTypes(methodDescriptor);

                // For a SpanAttribute with an explicit name, values holds the pair "value" and the
                // name, so index 1 is the name.
                for (Map.Entry<Integer, AnnotationNode> entry : argAnnotations.entrySet()) {
                    // A @SpanAttribute written without a value takes the parameter's name when the
                    // class keeps it (MethodParameters), else it is skipped.
                    Object attributeName = entry.getValue().values != null ? entry.getValue().values.get(1) : parameterNames.get(entry.getKey());
                    if (attributeName == null) {
                        continue;
                    }
                    // Each setSpanAttribute call consumes a span reference, so the span is
                    // duplicated first to keep one copy for the next parameter and for the final
                    // pop.
                    dup();
                    mv.visitLdcInsn(attributeName);
                    Integer index = entry.getKey();
                    loadArg(index);
                    // Primitive arguments are boxed to fit the Object parameter; for example, an
                    // int becomes an Integer. loadArg counts parameters without the receiver,
                    // which matches the annotation's parameter index.
                    box(argumentTypes[index]);
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/management/fusionreactor/ITrackedSpan", "setSpanAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V");
                }
                mv.visitLabel(endIfNullSpanLabel);
                pop();

                mv.visitLabel(endTryLabel);
                mv.visitJumpInsn(GOTO, tryCatchFinished);

                mv.visitLabel(catchTypeLabel);

                int throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
                storeLocal(throwableIndex);
                mv.visitLabel(catchHandler);
                loadLocal(throwableIndex);

                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");

                mv.visitLabel(tryCatchFinished);
            }
            if (hasOtelWithSpanAnnotation) {
                // Marks where the original body begins, so the catch-all registered in visitMaxs
                // covers only the body and not the injected span-start code.
                mv.visitLabel(bodyStart);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (hasOtelWithSpanAnnotation) {
                // A catch-all over the body, registered last: a throwable raised by a callee ends
                // the span too (AdviceAdapter reaches onMethodExit only at RETURN and ATHROW), then
                // is rethrown. endSpan closes a transaction once, so an explicit throw ends it once.
                Label handler = new Label();
                mv.visitTryCatchBlock(bodyStart, handler, handler, null);
                mv.visitLabel(handler);
                // On entry to the handler the stack holds only the thrown object, and the end-span
                // code leaves it untouched, so the following ATHROW rethrows it.
                onMethodExit(ATHROW);
                mv.visitInsn(ATHROW);
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        @Override
        public void onMethodExit(int opCode) {
            if (hasOtelWithSpanAnnotation) {
                // end span
                loadLocal(txnIndex);
                mv.visitMethodInsn(INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "endSpan", "(Ljava/management/fusionreactor/ITransaction;)V");
            }
        }

        private void setAdapterStatus(){
            if (adapter != null){
                adapter.setAdapted();
                //this adapter no longer needs to keep a reference to this
                adapter = null;
            }
        }

        private void createTryCatchLabels(){
            // Fresh labels are created for each block because the WithSpan and SpanAttribute
            // blocks in one method each need their own try range, and a label can be placed only
            // once.
            tryLabel = new Label();
            endTryLabel = new Label();
            catchTypeLabel = new Label();
            catchHandler = new Label();
            tryCatchFinished = new Label();
        }
    }
}
