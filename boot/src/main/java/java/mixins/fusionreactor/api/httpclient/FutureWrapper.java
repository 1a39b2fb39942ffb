package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/** The async client's FutureWrapper (4.1+): the future it wraps. */
@ClassMatcher(value = {"org/apache/http/impl/nio/client/FutureWrapper"},
        interfaceType = FutureWrapper.IFRFutureWrapper.class)
public abstract class FutureWrapper {
    public interface IFRFutureWrapper {
        /** The wrapped Future, or null. */
        Object $fr$getFuture();
    }

    @MixinMethod
    public Object $fr$getFuture() {
        return MixinReflection.field(this, "future");
    }
}
