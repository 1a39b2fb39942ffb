package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.Reflection;

/**
 * What the MongoDB pointcuts share: their switches, the transaction a driver call or driver object
 * was issued by (the "real" transaction a driver-level transaction is linked to), the names of
 * write concerns and the text of call arguments.
 */
public class MongoUtils {

    /** The field through which a driver object carries the id of the transaction that issued it. */
    private static final String TRANSACTION_ID_FIELD = "$fusionreactorTransactionId";

    /** The write concern constants of each driver line, in the order a name is chosen when several are equal. */
    private static final String[] VERSION2_WRITE_CONCERNS = {"ACKNOWLEDGED", "UNACKNOWLEDGED", "ERRORS_IGNORED", "FSYNCED",
            "JOURNALED", "REPLICA_ACKNOWLEDGED", "MAJORITY", "NONE", "NORMAL", "SAFE", "FSYNC_SAFE", "JOURNAL_SAFE", "REPLICAS_SAFE"};
    private static final String[] VERSION3_WRITE_CONCERNS = {"ACKNOWLEDGED", "W1", "W2", "W3", "UNACKNOWLEDGED", "FSYNCED",
            "JOURNALED", "REPLICA_ACKNOWLEDGED", "MAJORITY", "NORMAL", "SAFE", "FSYNC_SAFE", "JOURNAL_SAFE", "REPLICAS_SAFE"};

    private MongoUtils() {
    }

    /** Whether the driver-level transactions get their MongoDB detail (configuration "mongo.advanced.transactions.enabled"). */
    public static boolean isOn() {
        return MongoDBConfig.advancedMongoTransactionsActive();
    }

    /**
     * Whether read operations start their span in the trace context of the transaction that issued
     * them. Off unless {@code -Dfr.observability.trace.mongodb.readpropagation.enabled=true}.
     */
    public static boolean isReadOperationTracePropagationEnabled() {
        return Boolean.getBoolean("fr.observability.trace.mongodb.readpropagation.enabled");
    }

    /** The id of the thread's active transaction, the one a driver call now starting is issued by; null if there is none. */
    public static Long getActiveTransactionId() {
        ITransit transit = AgentImplementationHook.getTransit();
        BaseTransaction active = transit == null ? null : transit.getActiveTransaction();
        return active == null ? null : active.getTransactionId();
    }

    /** The transaction of that id among the thread's active transaction and its ancestors, or null. */
    public static BaseTransaction getParentTransaction(Long transactionId) {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transactionId == null || transit == null) {
            return null;
        }
        for (BaseTransaction txn = transit.getActiveTransaction(); txn != null; txn = txn.getParent()) {
            if (txn.getTransactionId() == transactionId) {
                return txn;
            }
        }
        return null;
    }

    /** The id of the transaction that issued the driver object, or null when it carries none. */
    public static Long getParentTransactionId(Object target) {
        Object id = target == null ? null : Reflection.getFieldValue(TRANSACTION_ID_FIELD, target);
        return id instanceof Long ? (Long) id : null;
    }

    /** Links the transaction to the one that issued the driver object, if the object names one. */
    public static void linkToRealTxn(Object target, BaseTransaction transaction) {
        linkToRealTxnDirectly(getParentTransactionId(target), transaction);
    }

    /**
     * Links the transaction to the real transaction of that id. Nothing is linked for a null id,
     * nor to the transaction itself or to one it is already nested in.
     */
    public static void linkToRealTxnDirectly(Long realTransactionId, BaseTransaction transaction) {
        if (realTransactionId == null || transaction == null) {
            return;
        }
        for (BaseTransaction txn = transaction; txn != null; txn = txn.getParent()) {
            if (txn.getTransactionId() == realTransactionId) {
                return;
            }
        }
        transaction.addLink(realTransactionId);
    }

    /** As {@link #linkToRealTxnDirectly(Long, BaseTransaction)}, preferring the id of the real transaction when it is known. */
    public static void linkToRealTxnDirectly(Long realTransactionId, BaseTransaction transaction, BaseTransaction realTransaction) {
        linkToRealTxnDirectly(realTransaction != null ? Long.valueOf(realTransaction.getTransactionId()) : realTransactionId, transaction);
    }

    /**
     * The name of the driver's write concern constant equal to the write concern, or null when none
     * is. version is "version2" (com.mongodb.WriteConcern of the 2.x driver) or "version3".
     */
    public static String getWriteConcernName(Object writeConcern, String version) {
        if (writeConcern == null) {
            return null;
        }
        for (String name : "version2".equals(version) ? VERSION2_WRITE_CONCERNS : VERSION3_WRITE_CONCERNS) {
            if (writeConcern.equals(Reflection.getFieldValue(name, writeConcern))) {
                return name;
            }
        }
        return null;
    }

    /**
     * The arguments of a call on target as text, separated by ", " and cut to limit characters,
     * e.g. {@code "Document{{name=one}}, InsertOneOptions{bypassDocumentValidation=null}"}.
     */
    public static String methodArgsToString(Object target, Object[] args, int limit) {
        if (args == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < args.length && text.length() < limit; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(args[i]);
        }
        return text.length() > limit ? text.substring(0, limit) : text.toString();
    }
}
