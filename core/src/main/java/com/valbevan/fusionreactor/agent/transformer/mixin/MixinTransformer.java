package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

/**
 * Weaves the mixins into the library classes they match, as those classes load. Registered before the pointcut
 * transformer, because some pointcuts match the {@code $fr$} methods that weaving makes. It is not
 * retransformation-capable: what it weaves stays as the base of any later retransformation.
 */
public class MixinTransformer implements ClassFileTransformer {
    static final String LOG = "reactor";

    private final List<Mixin> mixins = new ArrayList<>();
    /** Set while this thread transforms: reading class resources may load classes, which are left alone. */
    private final ThreadLocal<Boolean> transforming = new ThreadLocal<>();

    /**
     * @param mixinClassNames the mixin classes (binary names), see {@link MixinRegistry}
     * @param bootJar         the boot jar, read when the system loader does not show the mixin bytes (a jar
     *                        appended to the bootstrap search path at run time has no resources); may be null
     */
    public MixinTransformer(List<String> mixinClassNames, URL bootJar) {
        Map<String, byte[]> bytes = readMixins(mixinClassNames, bootJar);
        for (String className : mixinClassNames) {
            byte[] b = bytes.get(resource(className));
            Mixin mixin = b == null ? null : Mixin.read(b);
            if (mixin == null) {
                FusionLoggerServiceHook.getLogger().log(LOG, Level.WARNING, "Mixin " + className + " not found or not a @ClassMatcher class");
            } else {
                mixins.add(mixin);
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {
        if (className == null || transforming.get() != null) {
            return null;
        }
        transforming.set(Boolean.TRUE);
        try {
            return weave(loader, className, classfileBuffer);
        } catch (Throwable t) {
            // The class then loads as it is.
            FusionLoggerServiceHook.getLogger().log(LOG, Level.WARNING, "Mixins not woven into " + className, t);
            return null;
        } finally {
            transforming.remove();
        }
    }

    /** The class with every matching mixin woven in, or null when none matches. */
    byte[] weave(ClassLoader loader, String className, byte[] classfileBuffer) {
        ClassReader cr = null;
        List<Mixin> matched = new ArrayList<>();
        for (Mixin mixin : mixins) {
            if (!mixin.mayMatch(className)) {
                continue;
            }
            if (cr == null) {
                cr = new CachingClassReader(classfileBuffer);
                if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    return null;
                }
            }
            if (mixin.matches(className, cr, loader)) {
                matched.add(mixin);
            }
        }
        if (matched.isEmpty()) {
            return null;
        }
        ClassNode cn = new ClassNode();
        cr.accept(cn, ClassReader.SKIP_FRAMES);
        List<String> woven = new ArrayList<>();
        for (Mixin mixin : matched) {
            if (mixin.weave(cn)) {
                woven.add(mixin.name);
            }
        }
        if (woven.isEmpty()) {
            return null;
        }
        // Classes of Java 6 and later get their frames computed; older ones have none.
        ClassWriter cw = new ClassLoaderAwareClassWriter((cn.version & 0xFFFF) >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);
        cn.accept(cw);
        FusionLoggerServiceHook.getLogger().log(LOG, Level.FINE, "Mixins " + woven + " woven into " + className);
        return cw.toByteArray();
    }

    private static String resource(String className) {
        return className.replace('.', '/') + ".class";
    }

    private static Map<String, byte[]> readMixins(List<String> mixinClassNames, URL bootJar) {
        Map<String, byte[]> bytes = new HashMap<>();
        try {
            for (String className : mixinClassNames) {
                try (InputStream in = ClassLoader.getSystemResourceAsStream(resource(className))) {
                    if (in != null) {
                        bytes.put(resource(className), in.readAllBytes());
                    }
                }
            }
            if (bytes.size() < mixinClassNames.size() && bootJar != null) {
                try (JarInputStream jar = new JarInputStream(bootJar.openStream())) {
                    for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                        if (!bytes.containsKey(entry.getName()) && mixinClassNames.contains(entry.getName().replace(".class", "").replace('/', '.'))) {
                            bytes.put(entry.getName(), jar.readAllBytes());
                        }
                    }
                }
            }
        } catch (Exception e) {
            FusionLoggerServiceHook.getLogger().log(LOG, Level.WARNING, "Mixins could not be read", e);
        }
        return bytes;
    }
}
