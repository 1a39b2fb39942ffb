/*
 * Keeps a transaction on MongoDB async iterables and moves it along two paths. The execute
 * overloads copy it onto the MongoIterable they produce, so iterables derived from this one
 * inherit it. batchCursor, into, forEach and first copy it onto their SingleResultCallback before
 * delegating to their $fr$ counterparts. The transaction lives in a mixed-in field exposed through
 * FRMongoIterable, and every tagging step is skipped when
 * MongoMixinUtils.mongoMixinPropagationDisabled is set.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Collection;

/**
 * The three excluded classes are exactly those listed in MapReduceIterable's matcher, so they are
 * not matched here as well.
 */
@ClassMatcher(clazzExcludes = {"com/mongodb/async/client/MapReduceIterableImpl",
        "com/mongodb/async/client/AggregateIterableImpl",
        "com/mongodb/async/client/DistinctIterableImpl"},
        implementz = {"com/mongodb/async/client/MongoIterable"},
        packageRestraint = "com/mongodb/",
        interfaceType = MongoIterable.FRMongoIterable.class)
public abstract class MongoIterable<TResult> {
    public interface FRMongoIterable {
        void $fr$setTransaction(ITransaction transaction);
        ITransaction $fr$getTransaction();

    }

    // Read by every intercepting method below and written only through $fr$setTransaction, for
    // example by an execute step of a parent iterable.
    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction $fr$transaction) {
        this.$fr$transaction = $fr$transaction;
    }

    // Find variant: Proxy$2 maps to FindOperation, and Proxy$1 maps to the returned MongoIterable.
    // Example: if this iterable holds transaction T and the find yields an iterable implementing
    // FRMongoIterable, that iterable is returned with T set; a null T leaves it untouched.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$1", newName = "com/mongodb/async/client/MongoIterable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/operation/FindOperation")})
    private Proxy$1<TResult> execute(final Proxy$2<TResult> operation) {
        // Called outside the try, so its exceptions reach the caller; only tagging failures are
        // caught below.
        final MongoIterable<TResult>.Proxy$1<TResult> result = $fr$execute(operation);
        try {
            if (!MongoMixinUtils.mongoMixinPropagationDisabled) {
                final ITransaction tx = $fr$getTransaction();
                if (tx != null && result instanceof MongoIterable.FRMongoIterable) {
                    ((MongoIterable.FRMongoIterable)result).$fr$setTransaction(tx);
                }
            }

            return result;
        } catch (Throwable t) {
            // Tagging errors are swallowed so the caller still receives the result.
            return result;
        }
    }
    private Proxy$1<TResult> $fr$execute(final Proxy$2<TResult> operation) {
        return null;
    }

    // ListIndexes variant with the proxy roles swapped: Proxy$1 maps to ListIndexesOperation and
    // Proxy$2 to the returned MongoIterable.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/async/client/MongoIterable"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$1", newName = "com/mongodb/operation/ListIndexesOperation")})
    private Proxy$2<TResult> execute(final Proxy$1<TResult> operation) {
        final MongoIterable<TResult>.Proxy$2<TResult> result = $fr$execute(operation);
        try {
            if (!MongoMixinUtils.mongoMixinPropagationDisabled) {
                final ITransaction tx = $fr$getTransaction();
                if (tx != null && result instanceof MongoIterable.FRMongoIterable) {
                    ((MongoIterable.FRMongoIterable)result).$fr$setTransaction(tx);
                }
            }

            return result;
        } catch (Throwable t) {
            return result;
        }
    }
    private Proxy$2<TResult> $fr$execute(final Proxy$1<TResult> operation) {
        return null;
    }

    // The iterable's own transaction, not the thread's current one, is written to the callback,
    // and only when it is non-null.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$1", newName = "com/mongodb/async/AsyncBatchCursor"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    void batchCursor(final Proxy$2<Proxy$1<TResult>> callback) {
        try {
            // Read before the flag check; with no transaction set, the callback is passed on as
            // is.
            final ITransaction tx = $fr$getTransaction();
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && tx != null  && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
            }
        } finally {
            // The cursor request goes ahead even if tagging throws.
            $fr$batchCursor(callback);
        }
    }

    void $fr$batchCursor(final Proxy$2<Proxy$1<TResult>> callback) {

    }

    // Same callback tagging as batchCursor; the target collection is passed through untouched.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    <A extends Collection<? super TResult>> void into(final A target, final Proxy$2<A> callback) {
        try {
            final ITransaction tx = $fr$getTransaction();
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && tx != null  && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
            }
        } finally {
            $fr$into(target, callback);
        }
    }

    <A extends Collection<? super TResult>> void $fr$into(final A target, final Proxy$2<A> callback) {

    }

    // Same callback tagging; block maps to Block and is forwarded unchanged.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$1", newName = "com/mongodb/Block"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    void forEach(final Proxy$1<? super TResult> block, final Proxy$2<Void> callback) {
        try {
            final ITransaction tx = $fr$getTransaction();
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && tx != null  && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
            }
        } finally {
            $fr$forEach(block, callback);
        }
    }

    void $fr$forEach(final Proxy$1<? super TResult> block, final Proxy$2<Void> callback) {

    }

    // Same callback tagging for fetching a single result.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MongoIterable$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    void first(final Proxy$2<TResult> callback) {
        try {
            final ITransaction tx = $fr$getTransaction();
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && tx != null  && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
            }
        } finally {
            $fr$first(callback);
        }
    }

    void $fr$first(final Proxy$2<TResult> callback) {

    }

    // Proxy$1 and Proxy$2 have no members; each method's Mapping entries give them their driver
    // types.
    private class Proxy$1<TResult> {

    }

    private class Proxy$2<T> {

    }
}
