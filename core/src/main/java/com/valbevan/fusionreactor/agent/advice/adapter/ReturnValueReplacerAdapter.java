/*
 * Lets a static method on the point cut's class replace an instrumented method's reference return
 * value before the exit is reported, so the caller and the advice both get the replacement. Normal
 * exits go through methodExit, and throws are reported only by the catch-all added in visitMaxs.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public abstract class ReturnValueReplacerAdapter extends AgentAroundAdviceAdapter {

	private final String replacementClassLocation;
	private final String replacementMethodName;
	private final String replacementMethodDescriptor;
	private Label startFinally = new Label();

	public ReturnValueReplacerAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut, String replacingMethodName, String replacingMethodDescriptor) {
		super(cn, api, mv, className, access, name, desc, pointCut);
		this.replacementMethodName = replacingMethodName;
		this.replacementMethodDescriptor = replacingMethodDescriptor;
		this.replacementClassLocation = pointCut.getPointCutName().replace(".", "/");
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * Throw exits are skipped here, they are handled by the finally block added in {@link #visitMaxs(int, int)}
	 *
	 * @param opcode type of method exit.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode == Opcodes.ATHROW) {
			return;
		}
		methodExit(opcode);
	}

	protected void methodExit(int opcode) {
		// we only want to apply if we are going to return an object here
		if (opcode == Opcodes.ARETURN) {
			// The returned value is already on the stack and this is pushed after it, so the
			// replacement method receives (value, this) and its result is what ARETURN returns.
			loadThis();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, replacementClassLocation, replacementMethodName, replacementMethodDescriptor);
		}

		super.onMethodExit(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// No replacement is made on the throw path; the parent's catch-all added next only
		// rethrows, since onMethodExit ignores ATHROW.
		methodExit(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}
}
