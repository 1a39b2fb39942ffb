/*
 * Rewrites a method so that it asks the agent for an advice object on entry and reports each exit
 * to it. onMethodEnter emits a guarded call that passes an eight-element Object array describing
 * the call, and keeps the returned InvocationHandler in a local. onMethodExit, which AdviceAdapter
 * runs before each return or throw, invokes that handler with "finish" or "error" and a
 * ten-element array. visitMaxs appends a catch-all handler so that throwables from callees are
 * reported as well. That local is the state the entry, exit and handler code share, and while it
 * is null no report is made.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public abstract class AgentAroundAdviceAdapter extends AdviceAdapter {

	int adviceIndex;
	/**
	 * Local slot for the returned object or thrown throwable; a fresh slot is allocated at each
	 * ARETURN or ATHROW exit.
	 */
	protected int returnValueIndex;
	int throwableIndex;

	protected String name;
	protected String desc;
	protected IPointCut pointCut;
	protected int access;

	Label tryLabel = new Label();
	Label endTryLabel = new Label();
	Label catchTypeLabel = new Label();
	Label catchHandler = new Label();
	/**
	 * Marks the end of the entry code; the catch-all added in visitMaxs starts here, so the entry
	 * code itself is outside it.
	 */
	Label tryCatchFinished = new Label();
	protected String className;
	protected ClassNode classNode;

	public AgentAroundAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut) {
		super(api, mv, access, name, desc);
		this.classNode = cn;
		this.className = className;
		this.access = access;
		this.name = name;
		this.desc = desc;
		this.pointCut = pointCut;
	}

	/**
	 * Inserts the following in the bytecode, any Throwable being caught and printed:
	 * <p>
	 * InvocationHandler advice = (InvocationHandler) getFusionReactorAgent().invoke(null, null,
	 * new Object[] { pointCutName, this, name, desc, args, properties, targetClass, access });
	 */
	@Override
	protected void onMethodEnter() {
		// Null is stored before the guarded call so that, if getting the advice fails, every exit
		// finds null and skips its report.
		adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
		mv.visitInsn(Opcodes.ACONST_NULL);
		storeLocal(adviceIndex);
		mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
		mv.visitLabel(tryLabel);
		// the agent is fetched from the agent bean and asked for the advice
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;");
		mv.visitInsn(Opcodes.ACONST_NULL);
		mv.visitInsn(Opcodes.ACONST_NULL);
		// The entries match what TransactionAdvice reads: 0 point cut name, 1 target or null for
		// static methods, 2 method name, 3 descriptor, 4 boxed arguments, 5 properties, 6 class, 7
		// access flags; getFlavor falls back to index 6 when index 1 is null.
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
			loadThis();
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
		loadArgArray();
		arrayStore(objectType);
		dup();
		push(5);
		loadArray(getProperties(), this);
		arrayStore(objectType);
		dup();
		push(6);
		// LDC of a class constant needs class file version 49 or later, so older classes get the
		// class through Class.forName on its name.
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
		// Proxy and Method are passed as null; a result that is not an InvocationHandler fails the
		// cast, is caught below and leaves the local null.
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
	 * On every method exit a call is made to {@code advice.invoke} with "finish", or "error" when a
	 * throwable is thrown, passing the returned value or the thrown throwable
	 *
	 * @param opcode type of method exit.
	 */
	@Override
	protected void onMethodExit(int opcode) {

		// The result or throwable on top of the stack is duplicated and stored, leaving the
		// original for the return or throw instruction; primitive and void exits put null at index
		// 9 instead.
		if (opcode == Opcodes.ATHROW || opcode == Opcodes.ARETURN) {
			dup();
			checkCast(Type.getType("Ljava/lang/Object;"));
			returnValueIndex = newLocal(Type.getType("Ljava/lang/Object;"));
			storeLocal(returnValueIndex);
		}
		// skip the notification when no advice was created
		loadLocal(adviceIndex);
		Label labelEndIf = new Label();
		mv.visitJumpInsn(Opcodes.IFNULL, labelEndIf);

		loadLocal(adviceIndex);
		// The string goes in the proxy argument of invoke, with a null Method.
		if (opcode == Opcodes.ATHROW) {
			mv.visitLdcInsn("error");
		} else {
			mv.visitLdcInsn("finish");
		}
		mv.visitInsn(Opcodes.ACONST_NULL);
		// Same layout as at entry, except that index 0 holds the point cut's class name, plus 8
		// the exit opcode and 9 the result or throwable; TransactionAdvice.error records index 9
		// as the trapped throwable only when index 8 is ATHROW.
		push(10);
		Type objectType = Type.getObjectType("java/lang/Object");
		newArray(objectType);
		dup();
		push(0);
		mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
		arrayStore(objectType);
		dup();
		push(1);
		if ((access & Opcodes.ACC_STATIC) != 0) {
			mv.visitInsn(Opcodes.ACONST_NULL);
		} else {
			loadThis();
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
		loadArgArray();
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
		dup();
		push(8);
		push(opcode);
		valueOf(Type.INT_TYPE);
		arrayStore(objectType);
		dup();
		push(9);
		if (opcode == Opcodes.ATHROW || opcode == Opcodes.ARETURN) {
			loadLocal(returnValueIndex);
		} else {
			mv.visitInsn(Opcodes.ACONST_NULL);
		}
		arrayStore(objectType);
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
		pop();
		if (opcode == Opcodes.ATHROW) {
			// reported once: the catch-all added in visitMaxs then finds no advice
			mv.visitInsn(Opcodes.ACONST_NULL);
			storeLocal(adviceIndex);
		}
		mv.visitLabel(labelEndIf);
	}

	protected Object[] getProperties() {
		return pointCut.getProperties();
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// A catch-all over the body after the entry code, registered last so the method's own
		// handlers are searched first: a throwable raised by a callee is reported as "error" too,
		// then rethrown.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(tryCatchFinished, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The handler is entered with the throwable on the stack, which onMethodExit duplicates
		// and stores, leaving the original for the rethrow.
		onMethodExit(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Emits code that leaves an Object array of the given constants on the stack; a null or empty
	 * array emits a null reference instead. For {"a", 5} it pushes 2, creates the array, stores
	 * "a" at 0 and the LDC-loaded int, boxed to Integer, at 1. Every non-null element must be a
	 * constant that LDC can load.
	 */
	public static void loadArray(Object[] props, AdviceAdapter adviceAdapter) {

		if (props == null) {
			adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			return;
		}

		if (props.length == 0) {
			adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			return;
		}

		adviceAdapter.push(props.length);

		Type objectType = Type.getObjectType("java/lang/Object");
		adviceAdapter.newArray(objectType);

		for (int i = 0; i < props.length; i++) {
			adviceAdapter.dup();
			adviceAdapter.push(i);

			if (props[i] == null) {
				adviceAdapter.visitInsn(Opcodes.ACONST_NULL);
			} else {
				adviceAdapter.visitLdcInsn(props[i]);
			}
			// LDC loads a number as a primitive, which is boxed before the store
			adviceAdapter.box(props[i] instanceof Integer ? Type.INT_TYPE : props[i] instanceof Long ? Type.LONG_TYPE
					: props[i] instanceof Float ? Type.FLOAT_TYPE : props[i] instanceof Double ? Type.DOUBLE_TYPE : objectType);
			adviceAdapter.arrayStore(objectType);
		}
	}
}
