/*
 * Instrumentation hook that rewrites a loaded class only when OtelAnnotationAdapter reports an
 * annotated method, and returns null in every other case so the JVM keeps the original bytes. The
 * bytes are parsed into a tree and replayed through the adapter into a writer, and the result is
 * saved and returned.
 */
package com.valbevan.fusionreactor.agent.transformer.otel;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * This {@link ITransformer} looks for methods with the io.opentelemetry.extension.annotations.WithSpan Annotation.
 * If found, it adds code to record spans.
 */
public class OtelAnnotationTransformer implements ITransformer {

    @Override
    public boolean isActive() {
        // Boolean.getBoolean is false unless the system property equals "true", ignoring case, so
        // this transformer is off unless that property is set.
        return PointCutUtil.TRACE_ENABLED && Boolean.getBoolean("fr.observability.trace.otelannotations.enabled");
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            if (className == null) {
                return null;
            }
            // A null return tells the instrumentation framework to leave the class unchanged.
            if (TransformerUtils.isExcludedClassloader(loader)) {
                return null;
            }

            final ClassReader cr = new CachingClassReader(classfileBuffer);
            ClassNode cn = new ClassNode();
            cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);
            // The low 16 bits of ASM's version field are the class file major version; versions at
            // or above the threshold get full frame computation.
            boolean classVersionNeedsComputeFrames = (cn.version & 0xFFFF) != Opcodes.V1_1 && (cn.version & 0xFFFF) >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;

            // Frames are recomputed when needed because the injected try/catch blocks and jumps
            // change the control flow, and the writer is given the loader so it can resolve types
            // while doing that.
            final ClassWriter cw = new ClassLoaderAwareClassWriter(TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);

            OtelAnnotationAdapter otelAnnotationAdapter = new OtelAnnotationAdapter(cw, className);
            try {
                // Any failure while rewriting drops the change, and the class loads as it was.
                cn.accept(otelAnnotationAdapter);
            } catch (Throwable t) {
                PointCutUtil.debugLogException(t);
                return null;
            }

            // Classes without the annotations return null so their bytes are not replaced.
            if (!otelAnnotationAdapter.isAdapted()) {
                return null;
            }

            TransformerUtils.saveClass(null, className, cw.toByteArray());

            return cw.toByteArray();
        } catch (Throwable t) {
            PointCutUtil.debugLogException(t);
        }

        return null;
    }
}
