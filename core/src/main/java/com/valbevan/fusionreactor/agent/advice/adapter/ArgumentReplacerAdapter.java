/*
 * Extends the entry and exit reporting so that, before the advice is fetched, one chosen argument
 * is passed with the target through a static replacement method and the result is written back
 * into the parameter. The method body and the advice both see the swapped value. Throws are not
 * reported where they occur: one catch-all over the body reports "error", while normal returns are
 * reported as in the parent.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public abstract class ArgumentReplacerAdapter extends AgentAroundAdviceAdapter {

	private int targetIndex;
	private final int replacementArgIndex;
	private final String replacementClassLocation;
	private final String replacementMethodName;
	private final String replacementMethodDescriptor;
	private Label startFinally = new Label();

	/**
	 * By default the replacement is a static swapArg(Object target, Object arg) returning Object,
	 * on the class whose internal name is the point cut name with dots turned into slashes.
	 */
	public ArgumentReplacerAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut, int replacementArgIndex) {
		super(cn, api, mv, className, access, name, desc, pointCut);
		this.replacementArgIndex = replacementArgIndex;
		this.replacementClassLocation = pointCut.getPointCutName().replace(".", "/");
		this.replacementMethodName = "swapArg";
		this.replacementMethodDescriptor = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
	}

	public ArgumentReplacerAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut,
			int replacementArgIndex, String replacementClassLocation, String replacementMethodName, String replacementMethodDescriptor) {
		super(cn, api, mv, className, access, name, desc, pointCut);
		this.replacementArgIndex = replacementArgIndex;
		this.replacementClassLocation = replacementClassLocation;
		this.replacementMethodName = replacementMethodName;
		this.replacementMethodDescriptor = replacementMethodDescriptor;
	}

	/**
	 * For a method that is not a constructor, AdviceAdapter.visitCode has already emitted the
	 * entry code, so the catch-all region that starts here covers the body but not the swap and
	 * advice fetch.
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * Inserts the following in the bytecode, any Throwable being caught and printed:
	 * <p>
	 * InvocationHandler advice = (InvocationHandler) getFusionReactorAgent().invoke(null, null,
	 * new Object[] { pointCutName, this, name, desc, args, properties, targetClass, access });
	 * <p>
	 * The argument at the replacement index is swapped before it is passed to the advice.
	 */
	@Override
	protected void onMethodEnter() {
		adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
		mv.visitInsn(Opcodes.ACONST_NULL);
		storeLocal(adviceIndex);
		mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
		mv.visitLabel(tryLabel);
		// the agent is fetched from the agent bean and asked for the advice
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;");
		mv.visitInsn(Opcodes.ACONST_NULL);
		mv.visitInsn(Opcodes.ACONST_NULL);
		push(8);
		Type objectType = Type.getObjectType("java/lang/Object");
		newArray(objectType);
		dup();
		push(0);
		mv.visitLdcInsn(pointCut.getPointCutName());
		arrayStore(objectType);
		dup();
		push(1);
		if ((access & Opcodes.ACC_STATIC) != 0) {
			mv.visitInsn(Opcodes.ACONST_NULL);
		} else {
			targetIndex = newLocal(Type.getType("Ljava/lang/Object;"));
			loadThis();
			dup();
			storeLocal(targetIndex);
		}
		arrayStore(objectType);
		dup();
		push(2);
		mv.visitLdcInsn(name);
		arrayStore(objectType);
		dup();
		push(3);
		mv.visitLdcInsn(desc);
		arrayStore(objectType);
		dup();
		push(4);
		// the arguments are loaded with the replacement argument swapped in
		loadAndReplaceArgs();
		arrayStore(objectType);
		dup();
		push(5);
		loadArray(getProperties(), this);
		arrayStore(objectType);
		dup();
		push(6);
		if ((classNode.version & 0xFFFF) == Opcodes.V1_1 || (classNode.version & 0xFFFF) < Opcodes.V1_5) {
			mv.visitLdcInsn(ClassUtil.getExternalName(className));
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
		} else {
			mv.visitLdcInsn(Type.getObjectType(className));
		}
		arrayStore(objectType);
		dup();
		push(7);
		push(access);
		valueOf(Type.INT_TYPE);
		arrayStore(objectType);
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
		mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
		mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);
		mv.visitLabel(endTryLabel);
		mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
		mv.visitLabel(catchTypeLabel);
		throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
		storeLocal(throwableIndex);
		mv.visitLabel(catchHandler);
		loadLocal(throwableIndex);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");
		mv.visitLabel(tryCatchFinished);
	}

	/**
	 * Builds the boxed argument array for slot 4. Only the argument at replacementArgIndex is
	 * swapped; an index outside 0 to count minus 1 matches none, so nothing is replaced. For
	 * (String a, int b) with index 0, b is loaded and boxed, while a goes with the target to the
	 * replacement method.
	 */
	public void loadAndReplaceArgs() {
		Type[] argsArray = Type.getArgumentTypes(desc);
		push(argsArray.length);
		newArray(Type.getObjectType("java/lang/Object"));
		for (int i = 0; i < argsArray.length; i++) {
			dup();
			push(i);
			if (i != replacementArgIndex) {
				loadArg(i);
				box(argsArray[i]);
			} else {
				// a static method has no target: null is passed in its place, as in the advice array
				if ((access & Opcodes.ACC_STATIC) != 0) {
					mv.visitInsn(Opcodes.ACONST_NULL);
				} else {
					loadLocal(targetIndex);
				}
				loadArg(i);
				// This runs inside the entry try block: if the replacement throws, the parameter
				// keeps its value, the stack trace is printed and the advice stays null, so no
				// exit is reported.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, replacementClassLocation, replacementMethodName, replacementMethodDescriptor);
				// One copy of the result replaces the parameter for the method body, and the other
				// goes into the array.
				dup();
				storeArg(replacementArgIndex);
			}
			arrayStore(Type.getObjectType("java/lang/Object"));
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throw sites emit nothing, so a throwable raised directly in the body is reported only by
		// the catch-all from visitMaxs.
		if (opcode != Opcodes.ATHROW) {
			super.onMethodExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The parent's exit code is called directly because the override above ignores ATHROW. The
		// parent's visitMaxs then adds its own catch-all, which dispatches to that override and so
		// only rethrows, keeping each throwable reported once.
		super.onMethodExit(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}
}
