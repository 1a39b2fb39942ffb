package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.List;

/**
 * Like the parent, but the arguments slot (4) of the entry array is built by
 * {@link #loadAndAppendSwappedArgs}: the method's arguments plus a wrapped copy appended for the
 * advice. The method's own arguments are not changed, and the exit array holds them unwrapped.
 * The replacement method name and descriptor are not used: the subclass emits its own call.
 */
public abstract class ArgumentWrapperForAdviceAdapter extends AgentAroundAdviceAdapter {

	protected String replacementClassLocation;
	protected List<Integer> argsToPassToWrapMethod;
	private boolean enteringMethod;

	public ArgumentWrapperForAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut,
			String replacementClassLocation, String replacementMethodName, String replacementMethodDescriptor, List<Integer> argsToPassToWrapMethod) {
		super(cn, api, mv, className, access, name, desc, pointCut);
		this.replacementClassLocation = replacementClassLocation;
		this.argsToPassToWrapMethod = argsToPassToWrapMethod;
	}

	@Override
	protected void onMethodEnter() {
		enteringMethod = true;
		super.onMethodEnter();
		enteringMethod = false;
	}

	/**
	 * The parent's entry code loads slot 4 with this call.
	 */
	@Override
	public void loadArgArray() {
		if (enteringMethod) {
			loadAndAppendSwappedArgs(Type.getObjectType("java/lang/Object"));
		} else {
			super.loadArgArray();
		}
	}

	/**
	 * Pushes an array of arrayType holding the arguments and, after them, the wrapped value.
	 */
	protected abstract void loadAndAppendSwappedArgs(Type arrayType);
}
