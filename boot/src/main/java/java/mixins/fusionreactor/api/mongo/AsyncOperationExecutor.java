/*
 * Attaches a transaction to the completion callbacks passed to MongoDB async operation executors,
 * so each callback carries the transaction it was issued under. Each of the three intercepting
 * methods checks the shared MongoMixinUtils.mongoMixinPropagationDisabled flag and tags the
 * callback only when it implements SingleResultCallback.FRSingleResultCallback. In a finally
 * block, each then calls its $fr$-prefixed counterpart with the same arguments. The Mapping
 * entries give each nested Proxy$ name a driver type per method, so one name can mean different
 * types: Proxy$1 is ByteBuf in sendMessageAsync but ReadPreference in the read overload of
 * execute.
 */
package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.util.List;

@ClassMatcher(implementz = {"com/mongodb/operation/AsyncOperationExecutor"},
        packageRestraint = "com/mongodb",
        interfaceType = AsyncOperationExecutor.FRCallBackHandler.class)
public class AsyncOperationExecutor {
    // Empty marker interface, named as the interfaceType of the class matcher above.
    public interface FRCallBackHandler {

    }

    // Transaction choice: a transaction already on the callback is kept and written back as is.
    // Otherwise the thread's current transaction from the transaction factory is attached. If
    // neither exists, the callback is left untouched. Because the delegation sits in finally, the
    // buffers are still sent when tagging throws, and that exception propagates after the send.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$1", newName = "org/bson/ByteBuf"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$2", newName = "com/mongodb/async/SingleResultCallback")})
    public void sendMessageAsync(final List<Proxy$1> byteBuffers, final int lastRequestId, final Proxy$2<Void> callback) {
        try {
            // A disabled flag or a callback of any other type goes straight to the delegated call.
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                final ITransaction tx = ((SingleResultCallback.FRSingleResultCallback)callback).$fr$getTxn();
                if (tx != null) {
                    ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
                } else {
                    // Only reached when the callback holds no transaction yet; a null current
                    // transaction leaves it unset.
                    final ITransaction txn = Management.getTransactionFactory().currentTransaction();
                    if (txn != null) {
                        ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(txn);
                    }
                }
            }
        } finally {
            $fr$sendMessageAsync(byteBuffers, lastRequestId, callback);
        }

    }

    // Receives the unchanged buffers, request id and callback once tagging has finished or failed.
    public void $fr$sendMessageAsync(final List<Proxy$1> byteBuffers, final int lastRequestId, final Proxy$2<Void> callback) {

    }


    // Write-path overload with the same tagging rules; here Proxy$3 maps to AsyncWriteOperation.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$2", newName = "com/mongodb/async/SingleResultCallback"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$3", newName = "com/mongodb/operation/AsyncWriteOperation")})
    <T> void execute(final Proxy$3<T> operation, final Proxy$2<T> callback) {
        try {
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                final ITransaction tx = ((SingleResultCallback.FRSingleResultCallback)callback).$fr$getTxn();
                if (tx != null) {
                    ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
                } else {
                    final ITransaction txn = Management.getTransactionFactory().currentTransaction();
                    if (txn != null) {
                        ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(txn);
                    }
                }
            }
        } finally {
            $fr$execute(operation, callback);
        }
    }

    <T> void $fr$execute(final Proxy$3<T> operation, final Proxy$2<T> callback) {

    }

    // Read-path overload: Proxy$3 maps to AsyncReadOperation, and the read preference is passed
    // through unchanged.
    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$1", newName = "com/mongodb/ReadPreference"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$2", newName = "com/mongodb/async/SingleResultCallback"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/mongo/AsyncOperationExecutor$Proxy$3", newName = "com/mongodb/operation/AsyncReadOperation")})
    <T> void execute(final Proxy$3<T> operation, final Proxy$1 readPreference, final Proxy$2<T> callback) {
        try {
            if (!MongoMixinUtils.mongoMixinPropagationDisabled && callback instanceof SingleResultCallback.FRSingleResultCallback) {
                final ITransaction tx = ((SingleResultCallback.FRSingleResultCallback)callback).$fr$getTxn();
                if (tx != null) {
                    ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(tx);
                } else {
                    final ITransaction txn = Management.getTransactionFactory().currentTransaction();
                    if (txn != null) {
                        ((SingleResultCallback.FRSingleResultCallback)callback).$fr$setTxn(txn);
                    }
                }
            }
        } finally {
            $fr$execute(operation, readPreference, callback);
        }
    }

    <T> void $fr$execute(final Proxy$3<T> operation, final Proxy$1 readPreference, final Proxy$2<T> callback) {

    }

    // Proxy$1, Proxy$2 and Proxy$3 have no members; the Mapping entries on each method assign them
    // their driver types.
    private class Proxy$1 {

    }

    private class Proxy$3<T> {

    }

    private class Proxy$2<T> {

    }
}
