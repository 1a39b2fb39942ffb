package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective reads of library objects, which pointcuts name by string so that they need none of
 * the library's types. Fields and methods are looked up on the object's class and then on its
 * superclasses, private ones included. Nothing throws: a missing member, a null target or any
 * failure gives null.
 */
public class Reflection {

	/** Calls the method; types null means no parameters. */
	public static Object callMethod(String name, Object[] args, Object target, Class<?>[] types) {
		try {
			Method method = findMethod(target.getClass(), name, types == null ? new Class<?>[0] : types);
			return method == null ? null : method.invoke(target, args);
		} catch (Throwable t) {
			return null;
		}
	}

	public static Object castCallMethod(String name, Object[] args, Object target, Class<?>[] types) {
		return callMethod(name, args, target, types);
	}

	public static Object callDeclaredMethod(String name, Object[] args, Object target, Class<?>[] types) {
		return callMethod(name, args, target, types);
	}

	public static Object castCallDeclaredMethod(String name, Object[] args, Object target, Class<?>[] types) {
		return callMethod(name, args, target, types);
	}

	public static Object getFieldValue(String name, Object target) {
		try {
			Field field = findField(target.getClass(), name);
			return field == null ? null : field.get(target);
		} catch (Throwable t) {
			return null;
		}
	}

	public static Object castGetField(String name, Object target) {
		return getFieldValue(name, target);
	}

	public static Object getDeclaredFieldValue(String name, Object target) {
		return getFieldValue(name, target);
	}

	public static Object getSuperDeclaredFieldValue(String name, Object target) {
		return getFieldValue(name, target);
	}

	public static Object castGetDeclaredFieldRecursive(String name, Object target) {
		return getFieldValue(name, target);
	}

	/** Follows a path of field names, e.g. {@code "_connector/cluster/clusterType"}. */
	public static Object castGetDeclaredFieldRecursiveByPath(String path, Object target) {
		Object value = target;
		for (String name : path.split("/")) {
			if (value == null) {
				return null;
			}
			value = getFieldValue(name, value);
		}
		return value;
	}

	public static void setDeclaredField(String name, Object target, Object value) {
		try {
			Field field = findField(target.getClass(), name);
			if (field != null) {
				field.set(target, value);
			}
		} catch (Throwable ignored) {
			// the field stays as it was
		}
	}

	private static Field findField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (Throwable ignored) {
				// not declared here, or not accessible: try the superclass
			}
		}
		return null;
	}

	private static Method findMethod(Class<?> clazz, String name, Class<?>[] types) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method;
			} catch (Throwable ignored) {
				// not declared here, or not accessible: try the superclass
			}
		}
		try {
			// a public method declared by an interface (a default method) or reachable only publicly
			return clazz.getMethod(name, types);
		} catch (Throwable t) {
			return null;
		}
	}
}
