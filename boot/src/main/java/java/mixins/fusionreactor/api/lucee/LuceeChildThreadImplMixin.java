/*
 * Gives each Lucee child thread five slots of its own: parent transaction, propagated trace
 * context, transaction description, sub-flavour and a property map. Each slot has a plain getter
 * and setter on IFRLuceeChildThreadImpl, and the values are set and read by agent code elsewhere.
 * Nothing here checks, copies or defaults a value, so a getter answers null until its setter runs.
 * $fr$clearVariables empties all five at once.
 */
package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;

/**
 * Woven into the thread Lucee starts for each cfthread. Its constructor takes over what the cfthread tag left
 * on the page (see {@link LuceePageMixin}), and run reads it once to open the thread's transaction.
 */
@ClassMatcher(value = {"lucee/runtime/thread/ChildThreadImpl"},
        interfaceType = LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl.class)
public abstract class LuceeChildThreadImplMixin {
    // Agent code reaches the woven fields only through this interface, and each getter here reads
    // the same field that its paired setter writes.
    public interface IFRLuceeChildThreadImpl {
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

        /** Sets every value above back to null. */
        void $fr$clearVariables();
    }

    // Transient: the thread is Serializable, and none of this is to travel with one.
    @FieldMixin
    private transient ITransaction $fr$parentTxn;

    // Holds any object at all, since nothing in this class checks its type.
    @FieldMixin
    private transient Object $fr$propagatedContext;

    @FieldMixin
    private transient String $fr$txnDescription;

    @FieldMixin
    private transient String $fr$txnSubFlavour;

    @FieldMixin
    private transient Map<String, Object> $fr$txnProperties;

    @MixinMethod
    public ITransaction $fr$getParentTxn() {
        return $fr$parentTxn;
    }

    @MixinMethod
    public void $fr$setParentTxn(final ITransaction parentTxn) {
        this.$fr$parentTxn = parentTxn;
    }

    @MixinMethod
    public Object $fr$getPropagatedContext() {
        return $fr$propagatedContext;
    }

    @MixinMethod
    public void $fr$setPropagatedContext(final Object propagatedContext) {
        this.$fr$propagatedContext = propagatedContext;
    }

    @MixinMethod
    public String $fr$getTxnDescription() {
        return $fr$txnDescription;
    }

    @MixinMethod
    public void $fr$setTxnDescription(final String txnDescription) {
        this.$fr$txnDescription = txnDescription;
    }

    @MixinMethod
    public String $fr$getTxnSubFlavour() {
        return $fr$txnSubFlavour;
    }

    @MixinMethod
    public void $fr$setTxnSubFlavour(final String txnSubFlavour) {
        this.$fr$txnSubFlavour = txnSubFlavour;
    }

    @MixinMethod
    public Map<String, Object> $fr$getTxnProperties() {
        return $fr$txnProperties;
    }

    // Keeps the caller's map itself rather than a copy, so later changes to that map show through
    // $fr$getTxnProperties.
    @MixinMethod
    public void $fr$setTxnProperties(final Map<String, Object> txnProperties) {
        this.$fr$txnProperties = txnProperties;
    }

    // After this runs, the thread holds no reference to the parent transaction, the context or the
    // map, and each getter answers null until it is set again.
    @MixinMethod
    public void $fr$clearVariables() {
        this.$fr$parentTxn = null;
        this.$fr$propagatedContext = null;
        this.$fr$txnDescription = null;
        this.$fr$txnSubFlavour = null;
        this.$fr$txnProperties = null;
    }
}
