/*
 * Supplies a pointcut's defaults, so subclasses only decide which classes and methods match:
 * active, no advice, no properties, and the concrete class's name as pointcut name. Each matched
 * method is woven by an anonymous around adapter on ASM9 that is handed this pointcut.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.AgentAroundAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Base of every pointcut: active, no advice and no properties unless overridden, and matched methods
 * woven with the around adapter.
 */
public abstract class AbstractPointCut implements IPointCut {

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public abstract boolean classMatches(String internalName, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader);

	@Override
	public abstract boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name,
			String desc, String signature, String[] exceptions);

	@Override
	public IAdvice getAdvice(Object[] args) {
		// Null is the documented answer for no advice on this call.
		return null;
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor mv, String className, int access, String name, String desc) {
		// The empty braces make an anonymous subclass. Passing this ties the woven method to this
		// pointcut.
		return new AgentAroundAdviceAdapter(cn, Opcodes.ASM9, mv, className, access, name, desc, this) {
		};
	}

	@Override
	public String getPointCutName() {
		// The name comes from the runtime class, so each concrete subclass gets its own name
		// rather than AbstractPointCut's.
		return getClass().getName();
	}

	@Override
	public Object[] getProperties() {
		return null;
	}
}
