package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.Attribute;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.TypePath;
import com.valbevan.fusionreactor.ext.asm.commons.MethodRemapper;
import com.valbevan.fusionreactor.ext.asm.commons.Remapper;
import com.valbevan.fusionreactor.ext.asm.commons.SimpleRemapper;
import com.valbevan.fusionreactor.ext.asm.tree.AbstractInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.AnnotationNode;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.ext.asm.tree.FieldNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodInsnNode;
import com.valbevan.fusionreactor.ext.asm.tree.MethodNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One mixin class (a {@code @ClassMatcher} class of the boot jar), read from its bytes: which classes it
 * matches, and what it adds to or replaces in them.
 */
class Mixin {
    private static final String ANNOTATIONS = "Ljava/mixins/fusionreactor/annotations/";
    static final String CLASS_MATCHER = ANNOTATIONS + "ClassMatcher;";
    static final String FIELD_MIXIN = ANNOTATIONS + "FieldMixin;";
    static final String MIXIN_METHOD = ANNOTATIONS + "MixinMethod;";
    static final String METHOD_REPLACER = ANNOTATIONS + "MethodReplacer;";
    /** Prefix of the name an original method keeps once a replacer takes its place. */
    static final String ORIGINAL_PREFIX = "$fr$";

    final String name;
    final Set<String> classes = new HashSet<>();
    final Set<String> implementz = new HashSet<>();
    final Set<String> excludes = new HashSet<>();
    String packageRestraint = "";
    String interfaceType;
    private final ClassNode mixin = new ClassNode();

    private Mixin(byte[] bytes) {
        new ClassReader(bytes).accept(mixin, ClassReader.SKIP_FRAMES);
        name = mixin.name;
    }

    /** The mixin the bytes define, or null when the class has no {@code @ClassMatcher}. */
    static Mixin read(byte[] bytes) {
        Mixin m = new Mixin(bytes);
        AnnotationNode matcher = annotation(m.mixin.visibleAnnotations, CLASS_MATCHER);
        if (matcher == null) {
            return null;
        }
        Map<String, Object> values = values(matcher);
        m.classes.addAll(strings(values.get("value")));
        m.implementz.addAll(strings(values.get("implementz")));
        m.excludes.addAll(strings(values.get("clazzExcludes")));
        if (values.get("packageRestraint") != null) {
            m.packageRestraint = (String) values.get("packageRestraint");
        }
        m.interfaceType = ((Type) values.get("interfaceType")).getInternalName();
        return m;
    }

    /** Whether the class may match by its name alone; then {@link #matches} tells, given its super types. */
    boolean mayMatch(String className) {
        return className.startsWith(packageRestraint) && !excludes.contains(className)
                && (classes.contains(className) || !implementz.isEmpty());
    }

    /** Whether the class is named, or implements one of the interfaces through its superclasses and super-interfaces. */
    boolean matches(String className, ClassReader cr, ClassLoader loader) {
        if (classes.contains(className)) {
            return true;
        }
        for (String iface : implementz) {
            if (PointCutUtil.implementsInterface(cr, iface, loader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the class implement the mixin's interface, adds its fields and methods and puts each replacer in the
     * place of the class's method of that name and mapped descriptor, which stays as {@code $fr$<name>}.
     * Returns false when the class is already woven.
     */
    boolean weave(ClassNode target) {
        if (target.interfaces.contains(interfaceType)) {
            return false;
        }
        target.interfaces.add(interfaceType);
        Remapper toTarget = new SimpleRemapper(name, target.name);
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, FIELD_MIXIN) != null && !hasField(target, field.name)) {
                target.fields.add(new FieldNode(field.access, field.name, field.desc, field.signature, null));
            }
        }
        for (MethodNode method : mixin.methods) {
            if (annotation(method.visibleAnnotations, MIXIN_METHOD) != null) {
                String desc = toTarget.mapMethodDesc(method.desc);
                if (method(target, method.name, desc) == null) {
                    target.methods.add(copy(method, method.access, method.name, desc, toTarget.mapSignature(method.signature, false),
                            method.exceptions, toTarget));
                }
            }
        }
        for (MethodNode method : mixin.methods) {
            AnnotationNode replacer = annotation(method.visibleAnnotations, METHOD_REPLACER);
            if (replacer != null) {
                replace(target, method, replacer);
            }
        }
        return true;
    }

    private void replace(ClassNode target, MethodNode method, AnnotationNode replacer) {
        Map<String, String> names = new HashMap<>();
        Object mappings = values(replacer).get("mappings");
        if (mappings != null) {
            for (Object mapping : (List<?>) mappings) {
                Map<String, Object> pair = values((AnnotationNode) mapping);
                names.put((String) pair.get("oldName"), (String) pair.get("newName"));
            }
        }
        names.put(name, target.name);
        Remapper remapper = new SimpleRemapper(names);
        String desc = remapper.mapMethodDesc(method.desc);
        String renamed = ORIGINAL_PREFIX + method.name;
        MethodNode original = method(target, method.name, desc);
        // Methods the class lacks (or cannot give a body) are skipped, as are those already replaced.
        if (original == null || (original.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || (original.access & Opcodes.ACC_STATIC) != (method.access & Opcodes.ACC_STATIC)
                || method(target, renamed, desc) != null) {
            return;
        }
        original.name = renamed;
        MethodNode replacement = copy(method, original.access, method.name, desc, original.signature, original.exceptions, remapper);
        boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
        for (AbstractInsnNode insn : replacement.instructions) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                if (call.owner.equals(target.name) && call.name.equals(renamed) && call.desc.equals(desc)) {
                    // The original is called as it is, never through a subclass's override (which may itself
                    // be a woven copy that comes back here through super).
                    call.setOpcode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL);
                    call.itf = false;
                }
            }
        }
        target.methods.add(replacement);
    }

    /** The mixin method's body under a new header, with its type names remapped and no frames, locals or annotations. */
    private static MethodNode copy(MethodNode source, int access, String name, String desc, String signature, List<String> exceptions,
                                   Remapper remapper) {
        MethodNode copy = new MethodNode(Opcodes.ASM9, access, name, desc, signature,
                exceptions == null ? null : exceptions.toArray(new String[0]));
        source.accept(new MethodRemapper(new BodyOnly(copy), remapper));
        return copy;
    }

    /** Passes on the code only: frames are computed again for the woven class. */
    private static class BodyOnly extends MethodVisitor {
        BodyOnly(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitParameter(String name, int access) {
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault() {
            return null;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return null;
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
            return null;
        }

        @Override
        public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            return null;
        }

        @Override
        public void visitAttribute(Attribute attribute) {
        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        }

        @Override
        public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
            return null;
        }

        @Override
        public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
            return null;
        }

        @Override
        public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index,
                                                              String descriptor, boolean visible) {
            return null;
        }
    }

    private static boolean hasField(ClassNode cn, String fieldName) {
        for (FieldNode field : cn.fields) {
            if (field.name.equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    private static MethodNode method(ClassNode cn, String methodName, String desc) {
        for (MethodNode method : cn.methods) {
            if (method.name.equals(methodName) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /** An annotation's elements by name (ASM keeps them as a name, value, name, value... list). */
    private static Map<String, Object> values(AnnotationNode annotation) {
        Map<String, Object> values = new HashMap<>();
        if (annotation.values != null) {
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value == null ? Collections.<String>emptyList() : (List<String>) value;
    }
}
