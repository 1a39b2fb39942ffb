package com.valbevan.fusionreactor.agent.utils;

import java.management.fusionreactor.Management;

/**
 * Class names in the forms woven code needs.
 */
public class ClassUtil {

	/**
	 * The class whose static {@code getFusionReactorAgent()} woven entry code calls. It is on the
	 * bootstrap path, so every instrumented class resolves it.
	 */
	public static Class<?> getFusionReactorAgentBeanClass() {
		return Management.class;
	}

	/** {@code a.b.C} -> {@code a/b/C}. */
	public static String getInternalName(Class<?> clazz) {
		return clazz.getName().replace('.', '/');
	}

	/** {@code a/b/C} -> {@code a.b.C}. */
	public static String getExternalName(String internalName) {
		return internalName.replace('/', '.');
	}
}
