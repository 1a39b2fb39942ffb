package java.mixins.fusionreactor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Renames a mixin's placeholder type ({@code Proxy$N}) to the library type it stands for, in one method. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Mapping {
    String oldName();

    String newName();
}
