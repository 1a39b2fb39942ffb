/*
 * Each class the JVM offers passes through a chain of filters and then gets rewritten. transform
 * skips the agent's own package, skips re-entrant calls on the same thread and skips excluded
 * loaders. weave parses the bytes once, keeps the pointcuts whose class test holds, and replays
 * the class through a ClassNode into a ClassLoaderAwareClassWriter, so frame supertypes are
 * resolved from the target loader. The new bytes go to TransformerUtils.saveClass and the log only
 * when at least one method adapter was installed.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * Weaves the pointcuts into the classes they match: for each class, the pointcuts whose
 * classMatches holds; for each of its methods with code, the adapter of each of those pointcuts
 * whose matches holds. Returns null (the original bytes) when nothing matched or anything failed.
 */
public class PointCutTransformer implements ClassFileTransformer {

	/** The agent's own classes (and its relocated ASM) are never woven. */
	private static final String AGENT_PACKAGE = "com/valbevan/fusionreactor/";

	/** Set while this thread transforms: classes loaded meanwhile (ASM, agent classes) are left alone. */
	private static final ThreadLocal<Boolean> TRANSFORMING = new ThreadLocal<Boolean>();

	/**
	 * Held as given and iterated on every transform; the constructor makes no copy.
	 */
	private final Collection<IPointCut> pointCuts;

	public PointCutTransformer(Collection<IPointCut> pointCuts) {
		this.pointCuts = pointCuts;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (className == null || className.startsWith(AGENT_PACKAGE) || TRANSFORMING.get() != null || TransformerUtils.isExcludedClassloader(loader)) {
			return null;
		}
		// Set before weaving and removed in the finally block, so an exception cannot leave this
		// thread skipping every later class.
		TRANSFORMING.set(Boolean.TRUE);
		try {
			return weave(loader, className, classBeingRedefined, classfileBuffer);
		} catch (Throwable t) {
			PointCutUtil.debugLogException("Could not instrument " + className, t);
			return null;
		} finally {
			TRANSFORMING.remove();
		}
	}

	private byte[] weave(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, byte[] classfileBuffer) {
		final ClassReader cr = new CachingClassReader(classfileBuffer);
		final List<IPointCut> matched = new ArrayList<IPointCut>();
		for (IPointCut pointCut : pointCuts) {
			try {
				if (pointCut.classMatches(className, cr, classBeingRedefined, loader)) {
					matched.add(pointCut);
				}
			} catch (Throwable t) {
				// One pointcut's failing class test is logged and skipped; the remaining pointcuts
				// are still tested.
				PointCutUtil.debugLogException(pointCut.getPointCutName() + " failed on " + className, t);
			}
		}
		if (matched.isEmpty()) {
			return null;
		}

		final ClassNode cn = new ClassNode();
		// Existing frames are dropped on reading; the writer recomputes them only when
		// computeFrames holds.
		cr.accept(cn, ClassReader.SKIP_FRAMES);
		// The low 16 bits of ClassNode.version hold the major version, so the minor version in the
		// upper bits is ignored.
		boolean computeFrames = TransformerUtils.COMPUTE_FRAMES || (cn.version & 0xFFFF) >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;
		ClassWriter cw = new ClassLoaderAwareClassWriter(computeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);
		final List<String> woven = new ArrayList<String>();
		cn.accept(new ClassVisitor(Opcodes.ASM9, cw) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Abstract and native methods have no code, so they are copied unchanged.
				if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
					return mv;
				}
				// A null exceptions array becomes an empty one, so matches never receives null.
				String[] declared = exceptions == null ? new String[0] : exceptions;
				for (IPointCut pointCut : matched) {
					if (pointCut.matches(loader, cr, classBeingRedefined, className, access, name, desc, signature, declared)) {
						Object adapter = pointCut.getAdapter(cn, mv, className, access, name, desc);
						if (adapter instanceof MethodVisitor) {
							// Adapters chain: each matching pointcut wraps the visitor built so
							// far. The last matching pointcut therefore sees the instructions
							// first, and a non-MethodVisitor adapter is ignored.
							mv = (MethodVisitor) adapter;
							woven.add(name + desc + " by " + pointCut.getPointCutName());
						}
					}
				}
				return mv;
			}
		});
		// The class matched but no method did, so the original bytes are kept and the writer is
		// never run.
		if (woven.isEmpty()) {
			return null;
		}
		byte[] bytes = cw.toByteArray();
		TransformerUtils.saveClass(null, className, bytes);
		FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINE, "Instrumented " + className + ": " + woven);
		return bytes;
	}
}
