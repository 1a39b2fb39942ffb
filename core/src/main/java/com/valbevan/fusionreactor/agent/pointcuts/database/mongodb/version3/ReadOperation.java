/*
 * Instruments the execute methods of MongoDB driver read operations as transactions. classMatches
 * limits weaving to classes under com/mongodb/internal/operation/ or com/mongodb/operation that
 * implement the ReadOperation interface of that same package, and matches picks every method named
 * execute. On entry the advice can pick up the active parent transaction's trace context and start
 * the transaction with it. It then reads the operation's namespace, skip, limit, batch size and
 * read concern by reflection into properties and a description, and links the transaction to its
 * parent. On exit it prefixes the server host and port and appends the result count before the
 * base class finishes the transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ReadOperation extends TransactionPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // Class names arrive in internal slash form, so this prefix test rejects everything
        // outside the driver before any interface check is made.
        if (!className.startsWith("com/mongodb")) // shortcut to ignore most classes...
            return false;

        // Each package family is checked only against the ReadOperation interface from that same
        // package.
        if (className.startsWith("com/mongodb/internal/operation/"))
            return PointCutUtil.implementsInterface(classReader, "com/mongodb/internal/operation/ReadOperation", loader);
        if (className.startsWith("com/mongodb/operation"))
            return PointCutUtil.implementsInterface(classReader, "com/mongodb/operation/ReadOperation", loader);

        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Only the method name is compared, so every overload of execute in a matched class is
        // instrumented, whatever its descriptor or access flags.
        return "execute".equals(name);
    }

    @Override
    public TracingAdvice getAdvice(Object[] args) {
        return new TracingAdvice(args) {

            @Override
            public void start(Object[] args) {
                // These three locals are filled only when trace propagation is enabled and stay
                // null otherwise; they are reused further down to link the transaction to its
                // parent.
                Long stackParentTxnId = null;
                BaseTransaction parentTxn = null;
                Object traceContext = null;

                // Any failure while looking up the parent is swallowed, so the operation is still
                // traced, just without a parent trace context.
                try {
                    if (MongoUtils.isReadOperationTracePropagationEnabled()) {
                        stackParentTxnId = MongoUtils.getActiveTransactionId();
                        parentTxn = MongoUtils.getParentTransaction(stackParentTxnId);
                        traceContext = parentTxn.getInternalProperty("trace_context");
                    }
                } catch (Throwable e) {
                    // continue without a parent trace context
                }

                // The parent context is gathered first because the base start takes it as an
                // argument.
                super.start(args, traceContext);

                try {
                    if (!MongoUtils.isOn()) return;

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    Object target = getTarget(args);
                    // Paths are slash-separated chains of declared fields, so namespace/fullName
                    // reads the fullName field of the operation's namespace field; each result is
                    // null-checked below because a field may be absent.
                    String nameSpace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", target);
                    Number batchSize = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("batchSize", target);
                    Number limit = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("limit", target);
                    Number skip = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("skip", target);
                    Object readConcern = Reflection.castGetDeclaredFieldRecursiveByPath("readConcern", target);

                    StringBuilder description = new StringBuilder();
                    // When no fullName is found, the namespace is rebuilt from its parts, e.g.
                    // databaseName shop and collectionName orders give shop.orders.
                    if (nameSpace == null) {
                        // Different API version...
                        String dbName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/databaseName", target);
                        if (dbName != null) {
                            String collection = (String) Reflection.castGetDeclaredFieldRecursiveByPath("namespace/collectionName", target);
                            nameSpace = dbName + "." + collection;
                        }
                    }

                    // Every piece appended below ends with a comma; read concern is only stored as
                    // a property and never enters the description.
                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(",");
                    }
                    if (skip != null) {
                        transaction.setProperty("skip", skip);
                        description.append(" Skip: ").append(skip).append(",");
                    }
                    if (limit != null) {
                        transaction.setProperty("limit", limit);
                        description.append(" Limit: ").append(limit).append(",");
                    }
                    if (batchSize != null) {
                        transaction.setProperty("batchSize", batchSize);
                        description.append(" Batch Size: ").append(batchSize).append(",");
                    }
                    if (readConcern != null) {
                        transaction.setProperty("readConcern", readConcern);
                    }

                    // The trailing comma is cut and the leading space trimmed, e.g. "shop.orders,
                    // Limit: 10," becomes "shop.orders, Limit: 10"; when nothing was found the
                    // description is left unset.
                    if (description.length() > 0) {
                        transaction.setDescription(description.substring(0, description.length() - 1).trim());
                    }

                    // The propagation flag is read again here; when it is enabled the parent
                    // transaction found above is passed along too, and when it is disabled
                    // stackParentTxnId is still null.
                    if (!MongoUtils.isReadOperationTracePropagationEnabled()) {
                        MongoUtils.linkToRealTxnDirectly(stackParentTxnId, transaction);
                    } else {
                        MongoUtils.linkToRealTxnDirectly(stackParentTxnId, transaction, parentTxn);
                    }
                } catch (Throwable t) {
                    // Instrumentation errors are only debug-logged, so they do not propagate into
                    // the driver's execute call.
                    PointCutUtil.debugLogException(t);
                }
            }

            // Prefers the object in the target's operation field, then the one in its wrapped
            // field, and falls back to the target itself, so the field reads in start run against
            // the inner operation.
            private Object getTarget(Object[] args) {
                Object target = PointCutUtil.getTarget(args);
                Object wrapped = Reflection.getFieldValue("wrapped", target);
                Object wrappedOperation = Reflection.getFieldValue("operation", target);
                if (wrappedOperation != null) {
                    return wrappedOperation;
                }

                if (wrapped != null) {
                    return wrapped;
                }
                return target;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "ReadOperation";
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // These early returns still reach the finally block, so the base finish always
                    // runs.
                    if (!MongoUtils.isOn()) return;

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    Object returnedValue = PointCutUtil.getReturnedValue(args);
                    // For a numeric result no fields are probed; host and port already stored as
                    // properties are used, e.g. "Host: db1:27017 shop.orders, Result: 5".
                    if (returnedValue instanceof Number) {
                        Object host = transaction.getPropertyUnsafe("host");
                        Object port = transaction.getPropertyUnsafe("port");
                        if (host != null) {
                            if (port != null)
                                transaction.setDescription("Host: " + host + (":" + port) + " " + transaction.getDescription() + ", Result: " + returnedValue);
                            else
                                transaction.setDescription("Host: " + host + " " + transaction.getDescription() + ", Result: " + returnedValue);
                        } else {
                            transaction.setDescription(transaction.getDescription() + ", Result: " + returnedValue);
                        }
                    } else {
                        // Try the known field paths of the returned cursor to find host and port
                        String host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/host", returnedValue);
                        // Host and port are looked up independently across the three paths, so
                        // each may come from a different path; the first non-null one wins.
                        if (host == null) {
                            host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("serverAddress/host", returnedValue);
                            if (host == null) {
                                host = (String) Reflection.castGetDeclaredFieldRecursiveByPath("serverCursor/address/host", returnedValue);
                            }
                        }
                        Number port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("connectionSource/server/serverAddress/port", returnedValue);

                        if (port == null) {
                            port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("serverAddress/port", returnedValue);
                            if (port == null) {
                                port = (Number) Reflection.castGetDeclaredFieldRecursiveByPath("serverCursor/address/port", returnedValue);
                            }
                        }

                        // Host and port are saved as properties and prefixed to the description,
                        // e.g. "Host: db1:27017, shop.orders, Limit: 10".
                        if (host != null) {
                            transaction.setPropertyUnsafe("host", host);
                            if (port != null) {
                                transaction.setPropertyUnsafe("port", port);
                                transaction.setDescription("Host: " + host + (":" + port) + ", " + transaction.getDescription());
                            } else {
                                transaction.setDescription("Host: " + host + ", " + transaction.getDescription());
                            }
                        }
                        // A missing count field is reported as zero results, both in the
                        // description and in the results aggregate.
                        Integer count = (Integer) Reflection.castGetDeclaredFieldRecursiveByPath("count", returnedValue);

                        if (count != null) {
                            transaction.setDescription(transaction.getDescription() + ", Results: " + count);
                            transaction.addAggregate("results", count.intValue());
                        } else {
                            transaction.setDescription(transaction.getDescription() + ", Results: 0");
                            transaction.addAggregate("results", 0L);
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args); // finish the transaction after all the MongoDB tracking is completed.
                }
            }

            // Both this flag and the next are fixed to false for every read operation, whatever
            // the arguments.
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
        // The whole pointcut is switched on or off by the advanced MongoDB pointcut setting.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
