package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A writer that finds the common super class of two types (for computed frames) from the class
 * files the given loader sees, instead of loading classes through the agent's own loader, which
 * neither sees the application's classes nor may load a class that is being transformed.
 */
public class ClassLoaderAwareClassWriter extends ClassWriter {

	private final ClassLoader loader;

	public ClassLoaderAwareClassWriter(int flags, ClassLoader loader) {
		super(flags);
		this.loader = loader;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		List<String> supers1 = superClasses(type1);
		List<String> supers2 = superClasses(type2);
		if (supers1 == null || supers2 == null) {
			// an interface, or a class that cannot be read
			return "java/lang/Object";
		}
		for (String type : supers1) {
			if (supers2.contains(type)) {
				return type;
			}
		}
		return "java/lang/Object";
	}

	/** type and its superclasses, nearest first; null for an interface or an unreadable class. */
	private List<String> superClasses(String type) {
		List<String> supers = new ArrayList<String>();
		for (String name = type; name != null && !name.equals("java/lang/Object"); ) {
			ClassReader reader = CachingClassReader.read(name, loader);
			if (reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				return null;
			}
			supers.add(name);
			name = reader.getSuperName();
		}
		return supers;
	}
}
