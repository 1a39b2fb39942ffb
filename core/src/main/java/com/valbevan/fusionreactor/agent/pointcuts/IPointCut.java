package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * A pointcut: which classes and methods to instrument, the adapter that weaves a matched method,
 * and the advice each call of it gets. The pointcut transformer asks {@link #classMatches} once per
 * class and {@link #matches} once per method; the agent handler answers woven entry code with
 * {@link #getAdvice}.
 */
public interface IPointCut {

	boolean isActive();

	/**
	 * @param internalName the class's internal name, e.g. {@code org/eclipse/jetty/server/Server}
	 */
	boolean classMatches(String internalName, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader);

	/**
	 * @param exceptions the method's declared exceptions (internal names), never null
	 */
	boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
			String signature, String[] exceptions);

	/**
	 * The started advice of one call, or null for none. args is the entry array of the woven code.
	 */
	IAdvice getAdvice(Object[] args);

	/**
	 * The {@link MethodVisitor} that weaves the matched method, wrapping mv.
	 */
	Object getAdapter(ClassNode cn, MethodVisitor mv, String className, int access, String name, String desc);

	/**
	 * The pointcut's class name: the key of the agent handler's lookup, and the owner of the static
	 * swapArg and wrapArg methods that woven code calls.
	 */
	String getPointCutName();

	/**
	 * Constants (Strings) passed in slot 5 of the advice arrays, or null.
	 */
	Object[] getProperties();
}
