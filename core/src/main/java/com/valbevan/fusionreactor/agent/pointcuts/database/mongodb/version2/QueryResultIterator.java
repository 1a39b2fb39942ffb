/*
 * Instruments getMore on the 2.x driver class com/mongodb/QueryResultIterator, recording each
 * further batch fetch as a "QueryBatch" sub-transaction. When read-operation propagation is on,
 * start takes the parent trace context from the iterator's own parent transaction, then opens the
 * transaction and describes it with host, port and batch size read reflectively from the iterator.
 * finish appends the current batch size and the closed flag. The pointcut is active only under the
 * advanced Mongo pointcuts setting.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class QueryResultIterator extends TransactionPointCut {
    @Override
    public boolean classMatches(String internalClassName, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/mongodb/QueryResultIterator".equals(internalClassName);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName, int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        // Every getMore overload matches, since the descriptor is not checked.
        return "getMore".equals(methodName);
    }

    @Override
    public TracingAdvice getAdvice(Object[] args) {
        // A fresh anonymous advice is created for each intercepted call.
        return new TracingAdvice(args) {
            @Override
            public void start(Object[] args) {
                Long masterTransactionId = null;
                BaseTransaction masterTransaction = null;
                Object parentTraceCtx = null;
                try {
                    // The parent is found from the iterator itself rather than from
                    // MongoUtils.getActiveTransactionId(). A missing parent or any exception leaves the context null.
                    if (MongoUtils.isReadOperationTracePropagationEnabled()) {
                        masterTransactionId = MongoUtils.getParentTransactionId(PointCutUtil.getTarget(args));
                        masterTransaction = MongoUtils.getParentTransaction(masterTransactionId);
                        parentTraceCtx = masterTransaction.getInternalProperty("trace_context");
                    }
                } catch (Throwable th) {
                }
                // Unlike the collection advice, the transaction is started before
                // MongoUtils.isOn() is checked.
                super.start(args, parentTraceCtx);
                try {
                    if (!MongoUtils.isOn()) {
                        return;
                    }
                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) {
                        return;
                    }
                    Object target = PointCutUtil.getTarget(args);
                    String _host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_host", target);
                    Number _port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_host/_port", target);
                    Number _batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_batchSize", target);
                    // Example: host "db1", port 27017 and batch size 100 give "Host: db1:27017,
                    // BatchSize: 100". A null port or batch size throws here, which is caught and
                    // logged, leaving the description and properties unset.
                    transaction.setDescription(String.format("Host: %s:%d, BatchSize: %d", _host, Integer.valueOf(_port.intValue()), Integer.valueOf(_batchSize.intValue())));
                    transaction.setProperty("host", _host);
                    transaction.setProperty("port", _port);
                    transaction.setProperty("batchSize", _batchSize);
                    // With propagation off, the link is resolved from the iterator; otherwise it
                    // uses the parent looked up above, which may be null if that lookup failed.
                    if (!MongoUtils.isReadOperationTracePropagationEnabled()) {
                        MongoUtils.linkToRealTxn(target, transaction);
                    } else {
                        MongoUtils.linkToRealTxnDirectly(masterTransactionId, transaction, masterTransaction);
                    }
                } catch (Throwable e) {
                    PointCutUtil.debugLogException(e);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "QueryBatch";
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
                    Object target = PointCutUtil.getTarget(args);
                    // The iterator's _curSize is reported as "fetched". Example: 100 and not
                    // closed append ", Fetched: 100, Closed: false".
                    Number numFetched = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("_curSize", target);
                    Boolean closed = (Boolean) Reflection.castGetDeclaredFieldRecursiveByPath("closed", target);
                    transaction.setProperty("fetched", numFetched);
                    transaction.setProperty("closed", closed);
                    // Both properties are already set before this line, so a null count that makes
                    // the format fail still leaves them recorded.
                    transaction.setDescription(transaction.getDescription() + String.format(", Fetched: %d, Closed: %b", Integer.valueOf(numFetched.intValue()), closed));
                } catch (Throwable e) {
                    PointCutUtil.debugLogException(e);
                } finally {
                    // The base finish always runs, even when tracing is off or an exception was
                    // logged.
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return false;
            }
        };
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
