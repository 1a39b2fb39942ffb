package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Super types of a class, read from the class resources of its loader: no class is loaded while a class is
 * being transformed.
 */
class ClassHierarchy {
    static final String OBJECT = "java/lang/Object";

    private ClassHierarchy() {
    }

    /** Every superclass and (super-)interface of the class, by internal name; an unreadable type ends its branch. */
    static Set<String> supertypes(ClassReader cr, ClassLoader loader) {
        Set<String> seen = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        enqueue(todo, cr);
        while (!todo.isEmpty()) {
            String name = todo.poll();
            if (seen.add(name) && !OBJECT.equals(name)) {
                ClassReader supertype = read(name, loader);
                if (supertype != null) {
                    enqueue(todo, supertype);
                }
            }
        }
        return seen;
    }

    /** The nearest class both extend; java/lang/Object for interfaces and for types that cannot be read. */
    static String commonSuperClass(String type1, String type2, ClassLoader loader) {
        List<String> chain1 = superClasses(type1, loader);
        List<String> chain2 = superClasses(type2, loader);
        for (String name : chain2) {
            if (chain1.contains(name)) {
                return name;
            }
        }
        return OBJECT;
    }

    /** The type and its superclasses up to java/lang/Object; empty for an interface or an unreadable type. */
    private static List<String> superClasses(String name, ClassLoader loader) {
        List<String> chain = new ArrayList<>();
        while (name != null && !OBJECT.equals(name)) {
            ClassReader cr = read(name, loader);
            if (cr == null || (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return Collections.emptyList();
            }
            chain.add(name);
            name = cr.getSuperName();
        }
        return chain;
    }

    private static void enqueue(Deque<String> todo, ClassReader cr) {
        if (cr.getSuperName() != null) {
            todo.add(cr.getSuperName());
        }
        Collections.addAll(todo, cr.getInterfaces());
    }

    /** The class bytes as the loader (null: the bootstrap loader, through the system loader) finds them, or null. */
    static ClassReader read(String name, ClassLoader loader) {
        String resource = name + ".class";
        try (InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource)) {
            return in == null ? null : new ClassReader(in);
        } catch (Exception e) {
            return null;
        }
    }
}
