package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Only the entry call of the parent: the advice is obtained (and so started) and no exit is
 * reported. On a constructor the entry call runs after the super constructor call.
 */
public abstract class OnMethodEnterAdviceAdapter extends AgentAroundAdviceAdapter {

	public OnMethodEnterAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut) {
		super(cn, api, mv, className, access, name, desc, pointCut);
	}

	@Override
	protected void onMethodExit(int opcode) {
	}
}
