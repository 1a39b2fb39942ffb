package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.InputStream;

/**
 * The reader of a class being transformed; {@link #read} reads another class (a superclass or an
 * interface) from a loader's resources, without loading it.
 */
public class CachingClassReader extends ClassReader {

	public CachingClassReader(byte[] classFile) {
		super(classFile);
	}

	/**
	 * The class file of internalName as the loader (null: the bootstrap loader) sees it, or null
	 * when it cannot be read.
	 */
	public static ClassReader read(String internalName, ClassLoader loader) {
		String resource = internalName + ".class";
		try (InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
			return in == null ? null : new CachingClassReader(in.readAllBytes());
		} catch (Throwable t) {
			return null;
		}
	}
}
