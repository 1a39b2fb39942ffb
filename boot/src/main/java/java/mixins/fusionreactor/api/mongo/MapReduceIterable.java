/*
 * Carries a transaction on the driver's map-reduce, aggregate and distinct iterables and passes it
 * to the iterable their execute step returns. The transaction lives in a mixed-in field reached
 * through FRMapReduceIterable's getter and setter. execute copies it to the result only when that
 * result implements MongoIterable.FRMongoIterable. From there, MongoIterable's own methods move it
 * onto callbacks.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = {"com/mongodb/async/client/MapReduceIterableImpl",
        "com/mongodb/async/client/AggregateIterableImpl",
        "com/mongodb/async/client/DistinctIterableImpl"},
        interfaceType = MapReduceIterable.FRMapReduceIterable.class)
public class MapReduceIterable<TResult> {
    public interface FRMapReduceIterable {
        void $fr$setTransaction(ITransaction transaction);
        ITransaction $fr$getTransaction();

    }

    // Stays null until a caller uses $fr$setTransaction; execute only reads it.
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


    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/MapReduceIterable$Proxy$1", newName = "com/mongodb/async/client/MongoIterable")})
    MapReduceIterable<TResult>.Proxy$1<TResult> execute() {
        // Obtained before the try, so an exception from $fr$execute reaches the caller, while any
        // failure during tagging is caught and the result is still returned.
        final MapReduceIterable<TResult>.Proxy$1<TResult> result = $fr$execute();
        try {
            if (!MongoMixinUtils.mongoMixinPropagationDisabled) {
                final ITransaction tx = $fr$getTransaction();
                // With no transaction, or with a result of another type, the result is returned
                // unchanged.
                if (tx != null && result instanceof MongoIterable.FRMongoIterable) {
                    ((MongoIterable.FRMongoIterable) result).$fr$setTransaction(tx);
                }
            }

            return result;
        } catch (Throwable t) {
            return result;
        }
    }
    MapReduceIterable<TResult>.Proxy$1<TResult> $fr$execute() {
        return null;
    }

    private class Proxy$1<TResult> {

    }

}
