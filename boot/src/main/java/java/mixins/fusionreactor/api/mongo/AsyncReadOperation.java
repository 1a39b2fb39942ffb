/*
 * Attaches a transaction to the callback of the driver's CountOperation when it runs
 * asynchronously. executeAsync reuses a transaction already on the callback or falls back to the
 * thread's current one. It then always hands the binding and callback to $fr$executeAsync.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

@ClassMatcher(value = {"com/mongodb/operation/CountOperation"},
        packageRestraint = "com/mongodb",
        interfaceType = AsyncReadOperation.FRAsyncReadOperation.class)
public class AsyncReadOperation<T> {
    // Empty marker interface given as interfaceType for the matched class.
    public interface FRAsyncReadOperation {

    }

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncReadOperation$Proxy$1", newName = "com/mongodb/binding/AsyncReadBinding"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncReadOperation$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    void executeAsync(final Proxy$1 binding, final Proxy$2<T> callback) {
        try {
            // Skipped when propagation is globally disabled or when the callback does not
            // implement FRSingleResultCallback.
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                final ITransaction tx = ((SingleResultCallback.FRSingleResultCallback)callback).$fr$getTxn();
                if (tx != null) {
                    ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
                } else {
                    // Fallback used only when the callback has no transaction; a null result
                    // leaves the callback untagged.
                    final ITransaction txn = Management.getTransactionFactory().currentTransaction();
                    if (txn != null) {
                        ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(txn);
                    }
                }
            }
        } finally {
            // Runs in finally, so the count still executes when tagging throws.
            $fr$executeAsync(binding, callback);
        }
    }

    void $fr$executeAsync(final Proxy$1 binding, final Proxy$2<T> callback) {

    }

    private class Proxy$1 {

    }

    private class Proxy$2<T> {

    }
}
