package com.valbevan.fusionreactor.agent.classloader;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines the listed agent classes (wrappers such as {@code FRProducerCallback}) itself, from the
 * agent's class files, so that they link against the library types that the parent (the library's
 * loader) sees. {@code java.*} names, which only the bootstrap loader may define, and every other
 * name go to the parent.
 */
public class TracingClassesClassLoader extends ClassLoader {

	private final Set<String> classNames;

	public TracingClassesClassLoader(ClassLoader parent, List<String> binaryNames) {
		super(parent);
		this.classNames = new HashSet<String>(binaryNames);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!classNames.contains(name) || name.startsWith("java.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				clazz = defineAgentClass(name);
			}
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}
	}

	private Class<?> defineAgentClass(String name) throws ClassNotFoundException {
		try (InputStream in = TracingClassesClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			byte[] bytes = in.readAllBytes();
			return defineClass(name, bytes, 0, bytes.length, TracingClassesClassLoader.class.getProtectionDomain());
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Throwable t) {
			throw new ClassNotFoundException(name, t);
		}
	}
}
