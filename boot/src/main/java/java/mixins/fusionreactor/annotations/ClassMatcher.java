package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mixin: it is woven into each library class whose internal name is in {@link #value()} or that
 * implements one of {@link #implementz()}, starts with {@link #packageRestraint()} and is not in
 * {@link #clazzExcludes()}. The woven class then implements {@link #interfaceType()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassMatcher {
    String[] value() default {};

    String[] implementz() default {};

    String[] clazzExcludes() default {};

    String packageRestraint() default "";

    Class<?> interfaceType();
}
