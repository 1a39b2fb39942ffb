/*
 * Exercises the mixin transformer with one mixin class, GreeterMixin, whose annotations pick
 * targets and describe the weaving. A target must implement Named, possibly only through a
 * superclass and super-interface, must sit under PACKAGE and must not be listed as excluded. A
 * matched class gains the mixin's field and method, the Counted interface, and a replacer around
 * greet. Bytes are read from the compiled test classes and transformed under a chosen internal
 * name; when woven, they are defined in a fresh loader so the woven copy is used, not the one
 * already loaded. A null result means the class is left alone.
 */
package com.valbevan.fusionreactor.agent.transformer.mixin;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MixinTransformerTest {
    private static final String PACKAGE = "com/valbevan/fusionreactor/agent/transformer/mixin/";

    /**
     * The mixin is named by class name; the second argument is passed as null.
     */
    private final MixinTransformer transformer = new MixinTransformer(Collections.singletonList(GreeterMixin.class.getName()), null);

    @Test
    public void weavesIntoAClassThatImplementsTheInterfaceThroughItsSuperclass() throws Exception {
        // The name is passed in internal form with $ for the nested class, and the input bytes are
        // the compiled Greeter.
        Class<?> woven = new FreshLoader().define(transformer.transform(getClass().getClassLoader(), PACKAGE + "MixinTransformerTest$Greeter",
                null, null, bytes(Greeter.class)));
        Object greeter = woven.getDeclaredConstructor().newInstance();

        // The replacer runs with the target's (public) access and calls the original, kept as $fr$greet.
        assertEquals("[hello world]", woven.getMethod("greet", StringBuilder.class).invoke(greeter, new StringBuilder()));
        assertEquals("hello world", woven.getMethod("$fr$greet", StringBuilder.class).invoke(greeter, new StringBuilder()));
        // One, not two: the greet call above goes through the replacer, which counts, while the
        // direct $fr$greet call bypasses it. The cast works because Counted is resolved through
        // the parent loader, so it is the same class the test sees.
        assertEquals(1, ((GreeterMixin.Counted) greeter).$fr$getCalls());
        assertTrue(Modifier.isPrivate(woven.getDeclaredField("$fr$calls").getModifiers()));
        // A replacer of a method the target lacks adds nothing.
        for (java.lang.reflect.Method method : woven.getDeclaredMethods()) {
            assertTrue(method.getName(), !method.getName().endsWith("absent"));
        }
    }

    @Test
    public void leavesExcludedClassesAndOtherPackagesAlone() throws Exception {
        // Excluded implements Named through Greeter and lies in PACKAGE, so only clazzExcludes
        // keeps it out.
        assertNull(transformer.transform(getClass().getClassLoader(), PACKAGE + "MixinTransformerTest$Excluded", null, null, bytes(Excluded.class)));
        // The same Greeter bytes under a name outside PACKAGE fail the package restraint.
        assertNull(transformer.transform(getClass().getClassLoader(), "org/example/Greeter", null, null, bytes(Greeter.class)));
    }

    private static byte[] bytes(Class<?> c) throws Exception {
        // Resources are looked up beside the class, so the name is the binary name after the last
        // dot, e.g. MixinTransformerTest$Greeter.class.
        try (InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    private static class FreshLoader extends ClassLoader {
        FreshLoader() {
            super(MixinTransformerTest.class.getClassLoader());
        }

        Class<?> define(byte[] b) {
            // A null name lets defineClass take the class name from the bytes.
            return defineClass(null, b, 0, b.length);
        }
    }

    public interface Named {
        String name();
    }

    public interface Greeting extends Named {
    }

    public abstract static class Base implements Greeting {
    }

    /**
     * Implements Named only via Base and Greeting, which is what the first test relies on.
     */
    public static class Greeter extends Base {
        public String name() {
            return "world";
        }

        public String greet(StringBuilder out) {
            return out.append("hello ").append(name()).toString();
        }
    }

    public static class Excluded extends Greeter {
    }

    /**
     * implementz and the excludes use internal names; interfaceType is expected on matched
     * classes, as the cast in the first test shows.
     */
    @ClassMatcher(implementz = {PACKAGE + "MixinTransformerTest$Named"}, packageRestraint = PACKAGE,
            clazzExcludes = {PACKAGE + "MixinTransformerTest$Excluded"}, interfaceType = GreeterMixin.Counted.class)
    public static class GreeterMixin {
        public interface Counted {
            int $fr$getCalls();
        }

        @FieldMixin
        private int $fr$calls;

        @MixinMethod
        public int $fr$getCalls() {
            return $fr$calls;
        }

        // The mapping renames Proxy$1 to StringBuilder in the replacer, so greet(Proxy$1) matches
        // the target's greet(StringBuilder).
        @MethodReplacer(mappings = {@Mapping(oldName = PACKAGE + "MixinTransformerTest$GreeterMixin$Proxy$1", newName = "java/lang/StringBuilder")})
        String greet(Proxy$1 out) {
            $fr$calls++;
            return "[".concat($fr$greet(out)).concat("]");
        }

        // Only its name and signature count: in the woven class the call in greet must reach the
        // target's original body, as the expected "[hello world]" shows this body is not what
        // runs.
        String $fr$greet(Proxy$1 out) {
            return null;
        }

        // Greeter has no absent method, so this replacer and its $fr$absent partner must add
        // nothing.
        @MethodReplacer
        void absent() {
            $fr$absent();
        }

        void $fr$absent() {
        }

        private static class Proxy$1 {
        }
    }
}
