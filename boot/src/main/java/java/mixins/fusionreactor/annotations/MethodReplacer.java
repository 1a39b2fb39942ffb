package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of a mixin that takes the place of the woven class's method of the same name and descriptor
 * (after the {@link #mappings()}); the original is kept as {@code $fr$<name>}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodReplacer {
    Mapping[] mappings() default {};
}
