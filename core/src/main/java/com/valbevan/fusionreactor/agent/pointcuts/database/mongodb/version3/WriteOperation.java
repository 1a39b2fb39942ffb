/*
 * Instruments the execute methods of MongoDB driver write operations as transactions, choosing
 * classes and methods the same way as the read pointcut but against the WriteOperation interfaces.
 * On entry the advice starts the transaction without any parent trace context. It then reads the
 * namespace, ordered flag, write concern, validation bypass flag and number of write requests by
 * reflection into properties and a comma-separated description. On exit it prefixes any stored
 * host and port and appends a summary of the returned value before the base class finishes the
 * transaction. For one bulk write result class that summary is a per-category count breakdown; any
 * other result is rendered as length-limited text.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.List;

public class WriteOperation extends TransactionPointCut {

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        // Internal slash-form names outside com/mongodb are rejected before any interface check is
        // made.
        if (!className.startsWith("com/mongodb")) // shortcut to ignore most classes...
            return false;

        // Each package family is checked only against the WriteOperation interface from that same
        // package.
        if (className.startsWith("com/mongodb/internal/operation/"))
            return PointCutUtil.implementsInterface(classReader, "com/mongodb/internal/operation/WriteOperation", loader);
        if (className.startsWith("com/mongodb/operation"))
            return PointCutUtil.implementsInterface(classReader, "com/mongodb/operation/WriteOperation", loader);
        return false;
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
                           int access, String name, String desc, String signature, String[] exceptions) {
        // Every overload named execute is matched, whatever its descriptor or access flags.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // Unlike reads, the base start is called with no parent trace context.
                super.start(args);

                try {

                    if (!MongoUtils.isOn()) return;

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    // The target is used as it is, with no unwrapping of operation or wrapped
                    // fields before its fields are read.
                    Object target = PointCutUtil.getTarget(args);
                    // Only the fullName path is tried; there is no fallback to database and
                    // collection names here.
                    Object nameSpace = Reflection.castGetDeclaredFieldRecursiveByPath("namespace/fullName", target);
                    StringBuilder description = new StringBuilder();

                    if (nameSpace != null) {
                        transaction.setProperty("nameSpace", nameSpace);
                        description.append(nameSpace).append(",");
                    }
                    Object ordered = Reflection.castGetDeclaredFieldRecursiveByPath("ordered", target);
                    if (ordered != null) {
                        transaction.setProperty("ordered", ordered);
                        description.append(" Ordered: ").append(ordered).append(",");
                    }
                    Object writeConcern = Reflection.castGetDeclaredFieldRecursiveByPath("writeConcern", target);
                    if (writeConcern != null) {
                        // A write concern with a known name is described by that name and also
                        // saved as writeConcernName; otherwise its string form is used, and the
                        // raw object is stored as a property either way.
                        String knownName = MongoUtils.getWriteConcernName(writeConcern, "version3");
                        if (knownName != null) {
                            description.append(" WriteConcern: ").append(knownName).append(",");
                            transaction.setPropertyUnsafe("writeConcernName", knownName);
                        } else {
                            description.append(" WriteConcern: ").append(writeConcern).append(",");
                        }
                        transaction.setProperty("writeConcern", writeConcern);
                    }
                    Object byPass = Reflection.castGetDeclaredFieldRecursiveByPath("bypassDocumentValidation", target);
                    if (byPass != null) {
                        transaction.setProperty("byPass", byPass);
                        description.append(" ByPassValidation: ").append(byPass).append(",");
                    }
                    // Only the request count is recorded, e.g. three queued requests add "Size:
                    // 3".
                    List writeRequests = (List) Reflection.castGetDeclaredFieldRecursiveByPath("writeRequests", target);
                    if (writeRequests != null) {
                        transaction.setProperty("size", writeRequests.size());
                        description.append(" Size: ").append(writeRequests.size()).append(",");
                    }

                    // The trailing comma is cut and the leading space trimmed, e.g. "shop.orders,
                    // Ordered: true, Size: 3," becomes "shop.orders, Ordered: true, Size: 3".
                    transaction.setDescription(description.substring(0, description.length() - 1).trim());
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "WriteOperation";
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // Early returns here still run the finally block, so the base finish is not
                    // skipped.
                    if (!MongoUtils.isOn()) return;

                    BaseTransaction transaction = getTransaction();
                    if (transaction == null) return;

                    // Host and port are only read back from transaction properties, never probed
                    // on the result, and are prefixed as "Host: db1:27017" followed by the
                    // description.
                    Object address = transaction.getPropertyUnsafe("host");
                    Object port = transaction.getPropertyUnsafe("port");
                    if (address != null) {
                        if (port != null) {
                            transaction.setPropertyUnsafe("port", port);
                            transaction.setDescription("Host: " + address + (":" + port) + " " + transaction.getDescription());
                        } else {
                            transaction.setDescription("Host: " + address + " " + transaction.getDescription());
                        }
                        transaction.setPropertyUnsafe("host", address);
                    }

                    Object returnedValue = PointCutUtil.getReturnedValue(args);
                    // A null result is noted and finishing continues through the finally block.
                    if (returnedValue == null) {
                        transaction.setDescription(transaction.getDescription() + " Result: null");
                        return;
                    }
                    // Only this exact driver class name gets the per-count breakdown; any other
                    // result class falls to the generic text form below.
                    if (returnedValue.getClass().getName().equals("com.mongodb.bulk.BulkWriteResult$1")) {
                        // Each count is fetched by calling the named method reflectively and added
                        // only when non-null, e.g. "Inserted: 2, Acknowledged: true".
                        Number insertedCount = (Number) Reflection.castCallDeclaredMethod("getInsertedCount", null, returnedValue, null);
                        StringBuilder builder = new StringBuilder();
                        if (insertedCount != null) {
                            transaction.setProperty("insertedCount", insertedCount);
                            builder.append(" Inserted: ").append(insertedCount).append(",");
                        }
                        Number matchedCount = (Number) Reflection.castCallDeclaredMethod("getMatchedCount", null, returnedValue, null);
                        if (matchedCount != null) {
                            transaction.setProperty("matchedCount", matchedCount);
                            builder.append(" Matched: ").append(matchedCount).append(",");
                        }
                        Number removedCount = (Number) Reflection.castCallDeclaredMethod("getDeletedCount", null, returnedValue, null);
                        if (removedCount != null) {
                            transaction.setProperty("removedCount", removedCount);
                            builder.append(" Removed: ").append(removedCount).append(",");
                        }
                        Number modifiedCount = (Number) Reflection.castCallDeclaredMethod("getModifiedCount", null, returnedValue, null);
                        if (modifiedCount != null) {
                            transaction.setProperty("modifiedCount", modifiedCount);
                            builder.append(" Modified: ").append(modifiedCount).append(",");
                        }
                        // Upserts are reported as the size of the returned list, not its contents.
                        List upserts = (List) Reflection.castCallDeclaredMethod("getUpserts", null, returnedValue, null);
                        if (upserts != null) {
                            transaction.setProperty("upserts", upserts.size());
                            builder.append(" Upserts: ").append(upserts.size()).append(",");
                        }
                        Boolean wasAcknowledged = (Boolean) Reflection.castCallDeclaredMethod("wasAcknowledged", null, returnedValue, null);
                        if (wasAcknowledged != null) {
                            transaction.setProperty("wasAcknowledged", wasAcknowledged);
                            builder.append(" Acknowledged: ").append(wasAcknowledged).append(",");
                        }
                        // The counts follow the existing description after one space, with their
                        // final comma removed.
                        transaction.setDescription(transaction.getDescription() + " " + builder.substring(0, builder.length() - 1).trim());
                    } else {
                        // Any other result is rendered through the shared argument formatter,
                        // capped at the configured text limit.
                        String s = MongoUtils.methodArgsToString(null, new Object[]{returnedValue}, MongoDBConfig.getTextLimit());
                        transaction.setDescription(transaction.getDescription() + " Result: " + s);
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                } finally {
                    super.finish(args);
                }
            }

            // Both this flag and the next are fixed to false for every write operation, whatever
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
        // The whole pointcut shares the advanced MongoDB pointcut setting with the read pointcut.
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
