/*
 * Instruments the 2.x MongoDB driver class com/mongodb/DBCollectionImpl by matching its read and
 * write methods by name and recording each call as a traced sub-transaction. For each call,
 * getAdvice returns a ReadWriteOperationAdvice, or a MongoDBCollection that pairs it with the
 * version-3 MongoDBAdvice when a non-MongoDB master transaction is active and the method name and
 * exact descriptor appear in MONGO_COLLECTION_CALLS. ReadWriteOperationAdvice.start builds a
 * comma-separated description from the target's namespace and selected arguments. Its finish then
 * adds host, cursor or write-result details, read by reflection from the returned value. The
 * pointcut is active only when MongoDBConfig reports advanced Mongo pointcuts as enabled.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoDBAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBCollectionImpl extends TransactionPointCut {
    /**
     * Method names treated as reads: they get the "ReadOperation" flavor and are the only calls
     * that may inherit a parent trace context in start; every other matched name is treated as a
     * write.
     */
    public static final Set<String> READ_OPERATIONS = new HashSet(Arrays.asList(
            "find",
            "aggregate",
            "parallelScan"
    ));
    /**
     * Used only by matches, so every overload with one of these names is woven, whatever its
     * descriptor.
     */
    private static final Set<String> WRITE_OPERATIONS = new HashSet(Arrays.asList(
            "executeBulkWriteOperation",
            "insertImpl",
            "remove",
            "updateImpl",
            "findAndModifyImpl",
            "drop",
            "createIndex",
            "dropIndex",
            "insertWithCommandProtocol",
            "writeWithCommandProtocol",
            "updateWithCommandProtocol",
            "removeWithCommandProtocol"
    ));

    // method name -> descriptors of the collection API calls that get the combined MongoDB advice
    private static final Map<String, Set<String>> MONGO_COLLECTION_CALLS = new HashMap();

    static {
        // Each key maps to exactly one JVM descriptor. A call gets the combined advice only when
        // both the name and this exact descriptor match, so other overloads of the same method
        // fall back to ReadWriteOperationAdvice.
        MONGO_COLLECTION_CALLS.put(
                "aggregate",
                new HashSet(Arrays.asList(
                        "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;"
                ))
        );
        MONGO_COLLECTION_CALLS.put(
                "createIndex",
                new HashSet(Arrays.asList(
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBEncoder;)V"
                ))
        );
        MONGO_COLLECTION_CALLS.put(
                "drop",
                new HashSet(Arrays.asList("()V"))
        );
        MONGO_COLLECTION_CALLS.put(
                "parallelScan",
                new HashSet(Arrays.asList(
                        "(Lcom/mongodb/ParallelScanOptions;)Ljava/util/List;"
                ))
        );
        MONGO_COLLECTION_CALLS.put(
                "remove",
                new HashSet(Arrays.asList(
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;"
                ))
        );
    }

    @Override
    public boolean classMatches(String internalClassName, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
        // Compares the slash-separated internal name exactly, so subclasses and other driver
        // classes are not matched.
        return "com/mongodb/DBCollectionImpl".equals(internalClassName);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName, int access, String methodName, String methodDescription, String signature, String[] exceptions) {
        // Selection is by name alone; the descriptor is ignored here and only consulted later in
        // getAdvice.
        return READ_OPERATIONS.contains(methodName) || WRITE_OPERATIONS.contains(methodName);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        // Declared outside the condition because it is assigned inside the combined test on the if
        // statement below.
        Set<String> collectionApiCalls;
        try {
            String name = PointCutUtil.getMethodName(args);
            String methodDesc = PointCutUtil.getMethodDescription(args);
            ITransit transit = AgentImplementationHook.getTransit();
            // The plain read/write advice is the fallback for every case that cannot use the
            // combined advice: no transit, no active master transaction, a MongoDB master, or a
            // name and descriptor pair that is not listed.
            if (transit == null) {
                return new ReadWriteOperationAdvice(args);
            }
            BaseTransaction activeTransaction = transit.getActiveMasterTransaction();
            if (activeTransaction == null) {
                return new ReadWriteOperationAdvice(args);
            }
            String flavor = activeTransaction.getFlavor();
            // When the master transaction is itself a MongoDB transaction, the combined advice is
            // not used.
            if (flavor.equals("MongoDB")) {
                return new ReadWriteOperationAdvice(args);
            }
            // Example: "remove" with descriptor (DBObject, WriteConcern, DBEncoder) returning
            // WriteResult yields MongoDBCollection, while "find" is not a key and yields
            // ReadWriteOperationAdvice.
            if (!MONGO_COLLECTION_CALLS.containsKey(name) || (collectionApiCalls = MONGO_COLLECTION_CALLS.get(name)) == null || !collectionApiCalls.contains(methodDesc)) {
                return new ReadWriteOperationAdvice(args);
            }
            return new MongoDBCollection(args);
        } catch (Throwable e) {
            // Any exception while choosing is logged at debug level, and no advice object is
            // returned.
            PointCutUtil.debugLogException(e);
            return null;
        }
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }

    /**
     * Static nested advice, so it holds no reference to the pointcut instance and can also be
     * created directly by MongoDBCollection.
     */
    private static class ReadWriteOperationAdvice extends TracingAdvice {
        ReadWriteOperationAdvice(Object[] args) {
            super(args);
        }

        @Override
        public void start(Object[] args) {
            try {
                // When Mongo tracing is off, start returns before super.start, so no transaction
                // is opened for this call.
                if (!MongoUtils.isOn()) {
                    return;
                }
                Long masterTransactionId = null;
                BaseTransaction masterTransaction = null;
                Object parentTraceCtx = null;
                String name = PointCutUtil.getMethodName(args);
                try {
                    // Only reads, and only with propagation enabled, look up the parent. Any
                    // failure is swallowed, for example a missing parent making
                    // getInternalProperty fail, and leaves parentTraceCtx null.
                    // masterTransactionId may already be set at that point.
                    if (DBCollectionImpl.READ_OPERATIONS.contains(name) && MongoUtils.isReadOperationTracePropagationEnabled()) {
                        masterTransactionId = MongoUtils.getActiveTransactionId();
                        masterTransaction = MongoUtils.getParentTransaction(masterTransactionId);
                        parentTraceCtx = masterTransaction.getInternalProperty("trace_context");
                    }
                } catch (Throwable e) {
                }
                // A null context starts the transaction without an explicit parent trace context.
                super.start(args, parentTraceCtx);
                BaseTransaction transaction = getTransaction();
                if (transaction == null) {
                    return;
                }
                Object target = PointCutUtil.getTarget(args);
                String _namespace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace", target);
                StringBuilder sb = new StringBuilder();
                if (_namespace != null) {
                    sb.append(_namespace).append(",");
                    transaction.setPropertyUnsafe("namespace", _namespace);
                }
                if (name.equals("find")) {
                    // For find, argument 6 is taken as the read preference, whose name is read
                    // reflectively via getName, and argument 2 is taken as the skip count.
                    Object readPref = PointCutUtil.getMethodArgument(args, 6);
                    String readPrefName = (String) Reflection.castCallDeclaredMethod("getName", null, readPref, (Class<?>[]) null);
                    if (readPrefName != null) {
                        sb.append(" ReadPreference: ").append(readPrefName).append(",");
                        transaction.setPropertyUnsafe("readPref", readPrefName);
                    }
                    Number skipAmount = (Number) PointCutUtil.getMethodArgument(args, 2);
                    if (skipAmount != null) {
                        sb.append(" Skip: ").append(skipAmount).append(",");
                        transaction.setPropertyUnsafe("skip", skipAmount);
                    }
                }
                if (name.equals("createIndex")) {
                    // Argument 1 is cast to a Map of index options. The name and unique flag go
                    // only into the description, not into properties, and a missing unique entry
                    // is shown as false.
                    Map<String, Object> options = (Map) PointCutUtil.getMethodArgument(args, 1);
                    String indexName = (String) options.get("name");
                    Boolean indexUnique = (Boolean) options.get("unique");
                    if (indexName != null) {
                        sb.append(" IndexName: ").append(indexName).append(",");
                    }
                    if (indexUnique != null) {
                        sb.append(" Unique: ").append(indexUnique).append(",");
                    } else {
                        sb.append(" Unique: ").append(Boolean.FALSE).append(",");
                    }
                }
                if (name.equals("aggregate")) {
                    Object readPref = PointCutUtil.getMethodArgument(args, 2);
                    String readPrefName = (String) Reflection.castCallDeclaredMethod("getName", null, readPref, (Class<?>[]) null);
                    if (readPrefName != null) {
                        sb.append(" ReadPreference: ").append(readPrefName).append(",");
                        transaction.setPropertyUnsafe("readPref", readPrefName);
                    }
                }
                if (name.equals("insertImpl")) {
                    Object writeConcern = PointCutUtil.getMethodArgument(args, 1);
                    if (writeConcern != null) {
                        // When no known name is found, the description falls back to the write
                        // concern's toString. The raw write concern object is stored as a property
                        // in both cases.
                        String knownWriteConcernName = MongoUtils.getWriteConcernName(writeConcern, "version2");
                        transaction.setPropertyUnsafe("writeConcern", writeConcern);
                        if (knownWriteConcernName != null) {
                            transaction.setPropertyUnsafe("writeConcernKnownName", knownWriteConcernName);
                            sb.append(" WriteConcern: ").append(knownWriteConcernName).append(",");
                        } else {
                            sb.append(" WriteConcern: ").append(writeConcern).append(",");
                        }
                    }
                }
                transaction.setDescription(sb.substring(0, sb.length() - 1).trim());
                // When propagation is off, masterTransactionId is always null here, because it is
                // only looked up when propagation is on.
                if (!MongoUtils.isReadOperationTracePropagationEnabled()) {
                    MongoUtils.linkToRealTxnDirectly(masterTransactionId, transaction);
                } else {
                    MongoUtils.linkToRealTxnDirectly(masterTransactionId, transaction, masterTransaction);
                }
            } catch (Throwable e) {
                PointCutUtil.debugLogException(e);
            }
        }

        @Override
        public String getFlavor(Object[] args) {
            try {
                String name = PointCutUtil.getMethodName(args);
                // Any name outside READ_OPERATIONS is a write, and a write is also the result if
                // the name cannot be read.
                return !DBCollectionImpl.READ_OPERATIONS.contains(name) ? "WriteOperation" : "ReadOperation";
            } catch (Throwable e) {
                PointCutUtil.debugLogException(e);
                return "WriteOperation";
            }
        }

        @Override
        public void finish(Object[] args) {
            try {
                if (!MongoUtils.isOn()) {
                    return;
                }
                BaseTransaction transaction = getTransaction();
                if (transaction == null) {
                    return;
                }
                // finish dispatches on the returned value: null, a WriteResult or a BasicDBObject
                // (compared by class name), or anything else, which is treated as a cursor or a
                // list of cursors.
                Object result = PointCutUtil.getReturnedValue(args);
                if (result == null) {
                    transaction.setDescription(transaction.getDescription() + "; " + "Returned no results.");
                } else if (result.getClass().getName().equals("com.mongodb.WriteResult")) {
                    // serverUsed is read through the result's getField method. Example:
                    // "localhost:27017" prefixes "Host: localhost:27017, " to the description,
                    // stores port "27017" as a string, and sets mongo_host "localhost" and
                    // mongo_port "27017" on the master transaction.
                    String serverUsed = (String) Reflection.castCallDeclaredMethod("getField", new Object[]{"serverUsed"}, result, new Class[]{String.class});
                    if (serverUsed != null) {
                        transaction.setDescription("Host: " + serverUsed + ", " + transaction.getDescription());
                        if (serverUsed.contains(":")) {
                            String port = serverUsed.split(":")[1];
                            if (port != null) {
                                transaction.setPropertyUnsafe("port", port);
                                BaseTransaction masterTransaction = transaction.getMasterTransaction();
                                if (masterTransaction != null) {
                                    masterTransaction.setPropertyUnsafe("mongo_host", serverUsed.split(":")[0]);
                                    masterTransaction.setPropertyUnsafe("mongo_port", port);
                                }
                            }
                        } else {
                            // Without a colon, the whole string is recorded as the host and no
                            // port is set.
                            BaseTransaction masterTransaction = transaction.getMasterTransaction();
                            if (masterTransaction != null) {
                                masterTransaction.setPropertyUnsafe("mongo_host", serverUsed);
                            }
                        }
                    }
                } else if (result.getClass().getName().equals("com.mongodb.BasicDBObject")) {
                    // Unlike the other branches, this one replaces the description built in start
                    // rather than extending it. Host and port come from whatever properties were
                    // set earlier on this transaction.
                    String value = MongoUtils.methodArgsToString(null, new Object[]{result}, MongoDBConfig.getTextLimit());
                    Object hostFromProperties = transaction.getPropertyUnsafe("host");
                    Object portFromProperties = transaction.getPropertyUnsafe("port");
                    StringBuilder sb = new StringBuilder();
                    if (hostFromProperties != null) {
                        sb.append("Host: ").append(hostFromProperties);
                        if (portFromProperties != null) {
                            sb.append(":").append(portFromProperties);
                        }
                        sb.append(" ");
                        BaseTransaction masterTransaction = transaction.getMasterTransaction();
                        if (masterTransaction != null) {
                            masterTransaction.setPropertyUnsafe("mongo_host", hostFromProperties);
                            // mongo_port is written even when no port property exists, in which
                            // case it is set to null.
                            masterTransaction.setPropertyUnsafe("mongo_port", portFromProperties);
                        }
                    }
                    sb.append(value);
                    transaction.setDescription(sb.toString());
                } else {
                    StringBuilder descriptionBuilder = new StringBuilder();
                    // Each list element is treated as a cursor and wrapped in brackets. For
                    // example, two cursors give "[Host: h:27017 Limit: 5],[Host: h:27017],",
                    // trailing comma included. The "results" property is a list of maps here and a
                    // single map otherwise.
                    if (result instanceof List) {
                        List<Object> results = (List) result;
                        ArrayList<Map<String, Object>> resultsMap = new ArrayList<>();
                        for (Object cursor : results) {
                            descriptionBuilder.append('[');
                            Map<String, Object> resultSet = appendCursor(cursor, descriptionBuilder);
                            resultsMap.add(resultSet);
                            descriptionBuilder.append("],");
                        }
                        transaction.setPropertyUnsafe("results", resultsMap);
                    } else {
                        Map<String, Object> resultSet = appendCursor(result, descriptionBuilder);
                        transaction.setPropertyUnsafe("results", resultSet);
                    }
                    transaction.setDescription(transaction.getDescription() + ", " + descriptionBuilder.toString());
                }
            } catch (Throwable e) {
                PointCutUtil.debugLogException(e);
            } finally {
                // The base finish runs on every path, including when tracing is off, no
                // transaction exists, or an exception was logged.
                super.finish(args);
            }
        }

        /**
         * Reads cursor fields by reflective path. Each field that is present is appended
         * space-separated to the builder and stored in the map under a lower-case key; absent
         * fields are skipped, so the map may be empty. _n is kept as a plain object without a
         * numeric cast.
         */
        private Map<String, Object> appendCursor(Object result, StringBuilder descriptionBuilder) {
            String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_host", result);
            Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_port", result);
            Map<String, Object> resultSet = new HashMap<>();
            if (host != null) {
                if (port != null) {
                    resultSet.put("port", port);
                    descriptionBuilder.append("Host: ").append(host).append(":").append(port);
                } else {
                    descriptionBuilder.append("Host: ").append(host);
                }
                resultSet.put("host", host);
            }
            Number limit = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_limit", result);
            if (limit != null) {
                descriptionBuilder.append(" Limit: ").append(limit);
                resultSet.put("limit", limit);
            }
            Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_batchSize", result);
            if (batchSize != null) {
                descriptionBuilder.append(" BatchSize: ").append(batchSize);
                resultSet.put("batchsize", batchSize);
            }
            Number numFetched = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_numFetched", result);
            if (numFetched != null) {
                descriptionBuilder.append(" Fetched: ").append(numFetched);
                resultSet.put("fetched", numFetched);
            }
            Object affected = Reflection.castGetDeclaredFieldRecursiveByPath("_n", result);
            if (affected != null) {
                descriptionBuilder.append(" Affected: ").append(affected);
                resultSet.put("affected", affected);
            }
            return resultSet;
        }

        @Override
        public boolean canBeARecursiveSubTransaction() {
            return false;
        }

        @Override
        public boolean isTrackedTransaction(Object[] args) {
            return false;
        }
    }

    /**
     * Inner advice that only holds two delegates: start constructs a MongoDBAdvice and a
     * ReadWriteOperationAdvice from the same args, and finish forwards to them.
     */
    private class MongoDBCollection extends TransactionAdvice {
        private MongoDBAdvice mongoDBAdvice;
        private ReadWriteOperationAdvice readWriteOperationAdvice;

        MongoDBCollection(Object[] args) {
            super(args);
        }

        @Override
        public void start(Object[] args) {
            if (!MongoUtils.isOn()) {
                return;
            }
            this.mongoDBAdvice = new MongoDBAdvice(args);
            this.readWriteOperationAdvice = new ReadWriteOperationAdvice(args);
        }

        @Override
        public void finish(Object[] args) {
            if (!MongoUtils.isOn()) {
                return;
            }
            // The read/write advice finishes before the MongoDB advice; both delegates must have
            // been created by start, which happens only when tracing was on.
            this.readWriteOperationAdvice.finish(args);
            this.mongoDBAdvice.finish(args);
        }
    }
}
