/*
 * Attaches a transaction to the callback given to any driver class implementing
 * AsyncWriteOperation. executeAsync keeps a transaction already on the callback, or else attaches
 * the thread's current one. It then always passes the binding and callback on to $fr$executeAsync.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

@ClassMatcher(implementz = {"com/mongodb/operation/AsyncWriteOperation"},
        packageRestraint = "com/mongodb",
        interfaceType = AsyncWriteOperation.FRAsyncWriteOperation.class)
public class AsyncWriteOperation<T> {
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncWriteOperation$Proxy$1", newName = "com/mongodb/binding/AsyncWriteBinding"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncWriteOperation$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    void executeAsync(final Proxy$1 binding, final Proxy$2<T> callback) {
        try {
            // Propagation can be switched off globally; callbacks not implementing
            // FRSingleResultCallback are never touched.
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                final ITransaction tx = ((SingleResultCallback.FRSingleResultCallback)callback).$fr$getTxn();
                if (tx != null) {
                    ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
                } else {
                    // Only consulted when the callback has none; null means no transaction is
                    // attached.
                    final ITransaction txn = Management.getTransactionFactory().currentTransaction();
                    if (txn != null) {
                        ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(txn);
                    }
                }
            }
        } finally {
            // In finally, so the write still runs when tagging throws, and any tagging exception
            // then propagates.
            $fr$executeAsync(binding, callback);
        }
    }

    void $fr$executeAsync(final Proxy$1 binding, final Proxy$2<T> callback) {

    }

    private class Proxy$1 {

    }

    private class Proxy$2<T> {

    }

    // Empty marker interface, referenced as interfaceType by the class matcher.
    public interface FRAsyncWriteOperation {

    }

}
