package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.File;
import java.nio.file.Files;

/**
 * Settings and checks every transformer shares.
 */
public class TransformerUtils {

	/** Recompute stack map frames for every class ({@code -Dfr.transformer.computeframes=true}). */
	public static boolean COMPUTE_FRAMES = Boolean.getBoolean("fr.transformer.computeframes");

	/**
	 * Classes of this version (Java 7) and later must carry stack map frames, so they are always
	 * recomputed; older ones get max stack and locals only.
	 */
	public static int COMPUTE_ON_CLASS_VERSION = Opcodes.V1_7;

	/** Folder that transformed classes are written to, for inspection ({@code -Dfr.transformer.save.dir}). */
	private static final String SAVE_DIR = System.getProperty("fr.transformer.save.dir");

	/**
	 * Loaders whose classes are never transformed: the bootstrap loader (the JDK and the agent's boot
	 * jar), the agent's own tracing-class loaders and the JDK's reflection loaders.
	 */
	public static boolean isExcludedClassloader(ClassLoader loader) {
		return loader == null || loader instanceof TracingClassesClassLoader || loader.getClass().getName().endsWith("DelegatingClassLoader");
	}

	/**
	 * Writes the bytes to {@code <folder>/<className>.class}: folder, or when null the folder
	 * {@code -Dfr.transformer.save.dir} names; nothing is written when neither is set.
	 */
	public static void saveClass(File folder, String className, byte[] bytes) {
		try {
			if (folder == null && SAVE_DIR != null) {
				folder = new File(SAVE_DIR);
			}
			if (folder != null) {
				File file = new File(folder, className + ".class");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), bytes);
			}
		} catch (Throwable t) {
			PointCutUtil.debugLogException("Could not save " + className, t);
		}
	}
}
