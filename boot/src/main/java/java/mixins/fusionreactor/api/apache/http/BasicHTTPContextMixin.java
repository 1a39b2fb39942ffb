package java.mixins.fusionreactor.api.apache.http;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets a BasicHttpContext carry the transaction and trace context of the code that made it (the Lucee
 * http tag sets them). The class has a field of its own named parentContext, hence the names here.
 */
@ClassMatcher(value = {"org/apache/http/protocol/BasicHttpContext"},
        interfaceType = BasicHTTPContextMixin.$fr$IBasicHTTPContext.class)
public abstract class BasicHTTPContextMixin {
    public interface $fr$IBasicHTTPContext {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        /** The trace context stored here; not the context's parent HttpContext. */
        Object $fr$getParentContext();

        void $fr$setParentContext(Object parentContext);
    }

    // Both null until set on this instance.
    @FieldMixin
    private ITransaction $fr$transaction;

    @FieldMixin
    private Object $fr$parentTraceContext;

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction $fr$transaction) {
        this.$fr$transaction = $fr$transaction;
    }

    @MixinMethod
    public Object $fr$getParentContext() {
        return $fr$parentTraceContext;
    }

    @MixinMethod
    public void $fr$setParentContext(final Object parentContext) {
        this.$fr$parentTraceContext = parentContext;
    }
}
