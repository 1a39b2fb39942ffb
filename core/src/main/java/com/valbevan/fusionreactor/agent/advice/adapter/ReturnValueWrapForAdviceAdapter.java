package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Like the parent, but on an object return the advice gets, in slot 9, the value
 * {@link #wrapReturnValue} wraps; the method still returns the original value. The replacement
 * class, method and descriptor are not used: the subclass emits its own call.
 */
public abstract class ReturnValueWrapForAdviceAdapter extends AgentAroundAdviceAdapter {

	public ReturnValueWrapForAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut,
			String replacementClassLocation, String replacementMethodName, String replacementMethodDescriptor) {
		super(cn, api, mv, className, access, name, desc, pointCut);
	}

	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ARETURN) {
			super.onMethodExit(opcode);
			return;
		}
		// [value] -> [value] with the wrapped value in returnValueIndex; the parent then reports
		// the wrapped value pushed on top, which is popped again to return the original.
		wrapReturnValue();
		loadLocal(returnValueIndex);
		super.onMethodExit(opcode);
		pop();
	}

	/**
	 * With the returned value on top of the stack, stores its wrapped form in returnValueIndex
	 * and leaves the stack as it was.
	 */
	protected abstract void wrapReturnValue();
}
