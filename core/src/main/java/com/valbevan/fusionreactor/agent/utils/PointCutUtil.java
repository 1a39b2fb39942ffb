package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * What pointcuts share: readers of the advice arrays, class and method matching, and logging.
 * <p>
 * Entry array (8 slots): pointcut name, this or null, method name, descriptor, Object[] arguments,
 * properties, target class, access. The exit array adds the exit opcode (8) and the returned
 * value or thrown throwable (9).
 */
public class PointCutUtil {

	/** Tracing is on unless {@code -Dfr.observability.trace.enabled=false}. */
	public static boolean TRACE_ENABLED = !"false".equalsIgnoreCase(System.getProperty("fr.observability.trace.enabled"));

	private static final String LOG = "pointcuts";

	public static Object getTarget(Object[] args) {
		return args[1];
	}

	public static String getMethodName(Object[] args) {
		return (String) args[2];
	}

	public static String getMethodDescription(Object[] args) {
		return (String) args[3];
	}

	/** The Object[] of the method's arguments. */
	public static Object getMethodArguments(Object[] args) {
		return args[4];
	}

	public static Object getMethodArgument(Object[] args, int index) {
		return ((Object[]) args[4])[index];
	}

	public static Object[] getPointCutProperties(Object[] args) {
		return (Object[]) args[5];
	}

	public static Class<?> getTargetClass(Object[] args) {
		return (Class<?>) args[6];
	}

	/** The returned value of an exit array, or null when the method threw. */
	public static Object getReturnedValue(Object[] args) {
		return isThrow(args) ? null : args[9];
	}

	/** The throwable of an exit array, or null when the method returned. */
	public static Throwable getThrowable(Object[] args) {
		return isThrow(args) ? (Throwable) args[9] : null;
	}

	private static boolean isThrow(Object[] args) {
		return Integer.valueOf(Opcodes.ATHROW).equals(args[8]);
	}

	/**
	 * Whether the class implements the interface (internal name), directly or through its
	 * superclasses and super-interfaces, read as class files from the loader's resources without
	 * loading them.
	 */
	public static boolean implementsInterface(ClassReader classReader, String interfaceName, ClassLoader loader) {
		return implementsInterface(classReader, interfaceName, loader, new HashSet<String>());
	}

	private static boolean implementsInterface(ClassReader classReader, String interfaceName, ClassLoader loader, Set<String> seen) {
		if (classReader == null || !seen.add(classReader.getClassName())) {
			return false;
		}
		for (String iface : classReader.getInterfaces()) {
			if (iface.equals(interfaceName) || implementsInterface(CachingClassReader.read(iface, loader), interfaceName, loader, seen)) {
				return true;
			}
		}
		String superName = classReader.getSuperName();
		return superName != null && !superName.equals("java/lang/Object")
				&& implementsInterface(CachingClassReader.read(superName, loader), interfaceName, loader, seen);
	}

	/**
	 * The comma-separated values of the system property, or of defaultValue when it is unset.
	 */
	public static Set<String> makeDefaultSetOrFromProperty(String systemProperty, String defaultValue) {
		String value = System.getProperty(systemProperty, defaultValue);
		Set<String> set = new LinkedHashSet<String>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				set.add(item.trim());
			}
		}
		return Collections.unmodifiableSet(set);
	}

	/** Whether name starts with one of the prefixes. */
	public static boolean startsWith(Set<String> prefixes, String name) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static int getArgumentCount(String desc) {
		return Type.getArgumentTypes(desc).length;
	}

	/** getX() or isX() returning a value. */
	public static boolean methodIsGetter(String name, String desc) {
		return ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2))
				&& getArgumentCount(desc) == 0 && Type.getReturnType(desc).getSort() != Type.VOID;
	}

	/** setX(value) returning void. */
	public static boolean methodIsSetter(String name, String desc) {
		return name.startsWith("set") && name.length() > 3 && getArgumentCount(desc) == 1 && Type.getReturnType(desc).getSort() == Type.VOID;
	}

	/** Whether one of the declared exceptions is one of the candidates (internal names). */
	public static boolean methodCanThrow(String[] candidates, String[] declared) {
		for (String exception : declared) {
			for (String candidate : candidates) {
				if (candidate.equals(exception)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void debugLogException(Throwable t) {
		debugLogException("Pointcut error", t);
	}

	public static void debugLogException(String message, Throwable t) {
		FusionLoggerServiceHook.getLogger().log(LOG, Level.FINE, message, t);
	}

	public static void logException(String message, Throwable t) {
		FusionLoggerServiceHook.getLogger().log(LOG, Level.WARNING, message, t);
	}
}
