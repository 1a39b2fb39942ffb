package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;

/**
 * Woven into Lucee's Page, the base class of every compiled CFML page. When a cfthread tag registers its
 * thread on the page, the agent leaves here, for the registering thread, the transaction, trace context,
 * description, sub-flavour and properties that the new child thread takes over.
 */
@ClassMatcher(value = {"lucee/runtime/Page"},
        interfaceType = LuceePageMixin.IFRLuceePage.class)
public abstract class LuceePageMixin {
    public interface IFRLuceePage {
        ITransaction $fr$getParentTxn();

        void $fr$setParentTxn(ITransaction parentTxn);

        Object $fr$getPropagatedContext();

        void $fr$setPropagatedContext(Object propagatedContext);

        String $fr$getTxnDescription();

        void $fr$setTxnDescription(String txnDescription);

        String $fr$getTxnSubFlavour();

        void $fr$setTxnSubFlavour(String txnSubFlavour);

        Map<String, Object> $fr$getTxnProperties();

        void $fr$setTxnProperties(Map<String, Object> txnProperties);

        /** Sets every value above back to null (for this thread). */
        void $fr$clearVariables();
    }

    // Transient: pages are Serializable, and none of this is to travel with one. Every request of a .cfm runs on
    // the same Page, and a cfthread tag and its thread's constructor run on the request's thread: the values are
    // held per thread (parent transaction, propagated context, description, sub-flavour, properties).
    @FieldMixin
    private transient ThreadLocal<Object[]> $fr$values;

    /** The page's per-thread values, made on first use. */
    @MixinMethod
    private synchronized ThreadLocal<Object[]> $fr$holder() {
        if ($fr$values == null) {
            $fr$values = new ThreadLocal<Object[]>();
        }
        return $fr$values;
    }

    /** This thread's values. */
    @MixinMethod
    private Object[] $fr$values() {
        Object[] values = $fr$holder().get();
        if (values == null) {
            values = new Object[5];
            $fr$holder().set(values);
        }
        return values;
    }

    @MixinMethod
    public ITransaction $fr$getParentTxn() {
        return (ITransaction) $fr$values()[0];
    }

    @MixinMethod
    public void $fr$setParentTxn(final ITransaction parentTxn) {
        $fr$values()[0] = parentTxn;
    }

    @MixinMethod
    public Object $fr$getPropagatedContext() {
        return $fr$values()[1];
    }

    @MixinMethod
    public void $fr$setPropagatedContext(final Object propagatedContext) {
        $fr$values()[1] = propagatedContext;
    }

    @MixinMethod
    public String $fr$getTxnDescription() {
        return (String) $fr$values()[2];
    }

    @MixinMethod
    public void $fr$setTxnDescription(final String txnDescription) {
        $fr$values()[2] = txnDescription;
    }

    @MixinMethod
    public String $fr$getTxnSubFlavour() {
        return (String) $fr$values()[3];
    }

    @MixinMethod
    public void $fr$setTxnSubFlavour(final String txnSubFlavour) {
        $fr$values()[3] = txnSubFlavour;
    }

    @SuppressWarnings("unchecked")
    @MixinMethod
    public Map<String, Object> $fr$getTxnProperties() {
        return (Map<String, Object>) $fr$values()[4];
    }

    @MixinMethod
    public void $fr$setTxnProperties(final Map<String, Object> txnProperties) {
        $fr$values()[4] = txnProperties;
    }

    @MixinMethod
    public void $fr$clearVariables() {
        $fr$holder().remove();
    }
}
