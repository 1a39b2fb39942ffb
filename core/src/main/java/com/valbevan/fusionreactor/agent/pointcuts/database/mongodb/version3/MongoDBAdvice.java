/*
 * Times instrumented MongoDB driver calls as MongoDB-flavoured transactions and records where each
 * call went. start runs from the constructor. It creates a transaction unless one of the same
 * flavour is already active. It then saves and replaces the thread's mongo mixin parent
 * transaction and trace context, and tags the call's last argument with the transaction id. It
 * reads database, collection and host from the driver objects through reflective field paths,
 * which differ by driver layout, with getFromCluster, getFromAsyncCluster and trimLast building
 * host strings. finish restores the saved mixin state, tags returned results and may record a
 * stack trace; errors in both bodies are caught and debug-logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MongoTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.DBCollectionImpl;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;

import java.lang.ref.WeakReference;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.mongo.MapReduceIterable;
import java.mixins.fusionreactor.api.mongo.MongoIterable;
import java.mixins.fusionreactor.api.mongo.MongoMixinUtils;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Advice for MongoDB collection methods; the two fields below carry state from start to finish, so
 * one instance covers exactly one call.
 */
public class MongoDBAdvice extends TransactionAdvice {

    // The thread's mongo parent transaction and trace context before start set this call's; finish puts them back.
    // No initializers: start runs in the constructor, before they would run.
    private ITransaction previousParent;
    private Object previousContext;

    public MongoDBAdvice( Object[] args ) {
        super( args );
    }


    /**
     * Fills the transaction for one driver call; any Throwable from the reflective lookups ends
     * processing at the catch, leaving whatever properties were already set.
     */
    @Override public void start( Object[] args ) {
        try {
            String flavor = getFlavor( args );
            final String methodName = PointCutUtil.getMethodName( args );
            ITransit transit = AgentImplementationHook.getTransit();
            if(transit == null){
                return;
            }
            BaseTransaction parentTransaction = transit.getActiveTransaction();
            // Only a missing or non-MongoDB active transaction causes a new MongoTransaction to be
            // created here; otherwise whatever getTransaction already holds is used, and null ends
            // start below.
            if ( parentTransaction == null || !parentTransaction.getFlavor().equals( flavor ) ) {
                setTransaction( new MongoTransaction() );
            }
            BaseTransaction transaction = getTransaction();
            if ( transaction == null ) {
                return;
            }


            //Stuff added for Distributed Tracing Mixin support

            previousParent = MongoMixinUtils.getParentTransaction();
            previousContext = MongoMixinUtils.getTraceContext();
            // With mixin propagation on, the current trace context and a wrapped handle to this
            // transaction are published for the mixins; this happens only if the traces API says
            // the context should propagate.
            if ( !MongoMixinUtils.mongoMixinPropagationDisabled ) {
                final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();

                if ( tracesAPIWrapper != null ) {
                    final Object currentContext = tracesAPIWrapper.getCurrentContext();

                    if ( tracesAPIWrapper.shouldPropagateContext( currentContext ) ) {
                        MongoMixinUtils.setTraceContext( currentContext );
                        MongoMixinUtils
                            .setParentTransaction( Management.getTransactionFactory().wrapTransaction( transaction ) );
                    }
                }
            } else if ( MongoUtils.isReadOperationTracePropagationEnabled() &&
                        DBCollectionImpl.READ_OPERATIONS.contains( methodName ) ) {
                // With mixin propagation off, a context is still kept for read operations alone,
                // on the transaction itself under "trace_context" rather than in the mixin state.
                final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
                if ( tracesAPIWrapper != null ) {
                    final Object currentContext = tracesAPIWrapper.getCurrentContext();
                    if ( tracesAPIWrapper.shouldPropagateContext( currentContext ) ) {
                        transaction.setInternalProperty( "trace_context", currentContext );
                    }
                }
            }

            Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments( args );
            // The last method argument, when present and non-null, is tagged with the transaction
            // id so code that later sees that object can link back to this call; a call with no
            // arguments is skipped.
            if ( methodArguments.length >= 1 ) {
                Object lastArg = PointCutUtil.getMethodArgument( args, methodArguments.length - 1 );
                if ( lastArg != null ) {
                    Reflection
                        .setDeclaredField( "$fusionreactorTransactionId", lastArg,
                                           transaction.getTransactionId() );
                }
            }


            Object collectionImpl = PointCutUtil.getTarget( args );
            Object database, collectionName;
            Object address;
            // Driver objects whose simple class name is MongoCollectionImpl read names from their
            // namespace; every other target is resolved by the first configured pointcut property.
            if( collectionImpl.getClass().getSimpleName().equals( "MongoCollectionImpl" ) ) {
                database = Reflection.castGetDeclaredFieldRecursiveByPath( "namespace/databaseName", collectionImpl );
                collectionName = Reflection.castGetDeclaredFieldRecursiveByPath( "namespace/collectionName", collectionImpl );
                address = getFromCluster( collectionImpl, transaction );
            } else {
                Object[] pointCutProperties = PointCutUtil.getPointCutProperties( args );
                // A pointcut with no properties is treated as the "_name" layout; an empty array
                // instead yields "Unknown" for database, collection and host.
                if ( pointCutProperties == null ) {
                    pointCutProperties = new Object[] { "_name" };
                }
                if ( pointCutProperties.length == 0 ) {
                    address = collectionName = database = "Unknown";
                } else {
                    if ( pointCutProperties[0].equals( "_name" ) ) {
                        // "_name" layout: collection -> _db -> _mongo chain of superclass fields;
                        // the host comes from _addr when set, otherwise from the connector's
                        // cluster.
                        collectionName = Reflection.getSuperDeclaredFieldValue( "_name", collectionImpl );
                        Object dbImpl = Reflection.getSuperDeclaredFieldValue( "_db", collectionImpl );
                        database = Reflection.getSuperDeclaredFieldValue( "_name", dbImpl );


                        Object mongoImpl = Reflection.getSuperDeclaredFieldValue( "_mongo", dbImpl );
                        Object addressList = Reflection.getSuperDeclaredFieldValue( "_addr", mongoImpl );

                        if ( addressList != null ) {
                            address = Reflection.getFieldValue( "_host", addressList );
                        } else {
                            // The cluster type is stored even when null; a null type means a
                            // single server whose host is read through getAddress().getHost().
                            Object clusterType =
                                Reflection.castGetDeclaredFieldRecursiveByPath( "_connector/cluster/clusterType/name",
                                                                                mongoImpl );
                            transaction.setInternalProperty( "clusterType", clusterType );
                            if ( clusterType != null ) {
                                Map addressToServerTupleMap = (Map) Reflection
                                    .castGetDeclaredFieldRecursiveByPath( "_connector/cluster/addressToServerTupleMap",
                                                                          mongoImpl );

                                // Every known cluster address is appended with a comma after each
                                // one, e.g. keys a:27017 and b:27017 give "a:27017,b:27017,".
                                Set addresses = addressToServerTupleMap.keySet();
                                StringBuilder clusterHostBuilder = new StringBuilder();
                                for ( Object o : addresses ) {
                                    clusterHostBuilder.append( o ).append( "," );
                                }
                                address = clusterHostBuilder.toString();
                                transaction.setProperty( "clusterHost", address );
                            } else {
                                Object serverAddress = Reflection.callMethod( "getAddress", null, mongoImpl, null );
                                address = Reflection.callMethod( "getHost", null, serverAddress, null );
                            }
                        }
                    } else if ( pointCutProperties[0].equals( "name" ) ) {
                        // "name" layout: collection name, then its database field's name, with the
                        // host resolved through the executor's cluster.
                        collectionName = Reflection.castGetDeclaredFieldRecursive( "name", collectionImpl );
                        Object databaseImpl = Reflection.castGetDeclaredFieldRecursive( "database", collectionImpl );
                        database = Reflection.castGetDeclaredFieldRecursive( "name", databaseImpl );
                        address = getFromCluster( collectionImpl, transaction );
                    } else {
                        address = collectionName = database = "Unknown";
                    }
                }
            }

            // Stored for every path, so "Unknown" placeholders or nulls from reflection end up
            // here too.
            transaction.setInternalProperty( "__txn_db", database );
            transaction.setInternalProperty( "__txn_coll_name", collectionName );
            transaction.setInternalProperty( "__txn_host", address );

            int textLimit = MongoDBConfig.getTextLimit();
            Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments( args );
            String desc = MongoUtils.methodArgsToString( collectionImpl, methodArgs, textLimit );
            // For database "shop" and collection "orders" the description reads "shop.orders: "
            // followed by the argument text cut to the configured text limit.
            transaction.setDescription( database + "." + collectionName + ": " + desc );
            transaction.setProperty( "collection", collectionName );
            transaction.setSubFlavour( methodName );

            // The mongo client is held only weakly, so keeping the transaction does not keep the
            // client reachable.
            if ( MongoDBConfig.isQueryPlanActive() ) {
                Object mongoImpl = Reflection
                    .castGetDeclaredFieldRecursiveByPath( "executor/this$0", collectionImpl );
                if ( mongoImpl != null ) {
                    transaction
                        .setInternalProperty( "__mongo", new WeakReference<>( mongoImpl ) );
                }
            }
        } catch ( Throwable t ) {
            // Exceptions never leave start; the driver call proceeds whether or not the
            // transaction was fully filled.
            PointCutUtil.debugLogException( "Error processing MongoDB call.", t );
        }
    }

    /**
     * Returns the host string for MongoCollectionImpl targets and records the cluster type, the
     * cluster host list or the port on the transaction as side effects.
     */
    private String getFromCluster( Object collectionImpl, BaseTransaction transaction )
        throws BaseTransaction.PathException {
        // Matched by full class name, so only the async driver's collection class takes the async
        // paths.
        if ( collectionImpl.getClass().getName().equals( "com.mongodb.async.client.MongoCollectionImpl" ) ) {
            return getFromAsyncCluster( collectionImpl, transaction );
        } else {
            Object cluster = Reflection
                .castGetDeclaredFieldRecursiveByPath( "executor/this$0/cluster",
                                                      collectionImpl );

            final String clusterType = (String) Reflection
                .castGetDeclaredFieldRecursiveByPath( "clusterType/name",
                                                      cluster );
            transaction.setInternalProperty( "clusterType", clusterType );
            // A non-null cluster type gives the comma-joined address list without its final comma,
            // and no port is recorded.
            if ( clusterType != null ) {
                Map addressToServerTupleMap = (Map) Reflection
                    .castGetDeclaredFieldRecursiveByPath( "addressToServerTupleMap", cluster );

                final Set addresses = addressToServerTupleMap.keySet();
                StringBuilder clusterHostBuilder = new StringBuilder();
                for ( Object o : addresses ) {
                    clusterHostBuilder.append( o ).append( "," );
                }
                String address = trimLast( clusterHostBuilder, ',' );
                transaction.setProperty( "clusterHost", address );
                return address;
            } else {
                // The server address is tried first; when its host is null, both host and port
                // come from the server id's address instead.
                String address = (String) Reflection
                    .castGetDeclaredFieldRecursiveByPath( "server/serverAddress/host", cluster );
                Number port;
                if ( address == null ) {
                    address = (String) Reflection
                        .castGetDeclaredFieldRecursiveByPath( "server/serverId/address/host", cluster );
                    port =
                        (Number) Reflection.castGetDeclaredFieldRecursiveByPath( "server/serverId/address/port",
                                                                                 cluster );
                } else {
                    port =
                        (Number) Reflection.castGetDeclaredFieldRecursiveByPath( "server/serverAddress/port", cluster );
                }

                // A port of -1 or null is not recorded, and in every case only the host, without
                // port, is returned.
                if ( port != null && port.longValue() != -1 ) {
                    transaction.setInternalProperty( "__txn_port", port );

                }
                return address;
            }
        }
    }

    /**
     * Async driver variant: a non-null address map gives the joined list, otherwise one server's
     * host with its port appended.
     */
    private String getFromAsyncCluster( Object collectionImpl, BaseTransaction transaction ) {
        Object cluster = Reflection.castGetDeclaredFieldRecursiveByPath( "executor/val$cluster",collectionImpl );
        final String clusterType = (String) Reflection.castGetDeclaredFieldRecursiveByPath( "description/type/name", cluster );
        transaction.setInternalProperty( "clusterType", clusterType );

        Map addressToServerTupleMap = (Map) Reflection.castGetDeclaredFieldRecursiveByPath( "addressToServerTupleMap", cluster );

        if ( addressToServerTupleMap != null ) {
            final Set addresses = addressToServerTupleMap.keySet();
            StringBuilder clusterHostBuilder = new StringBuilder();
            for ( Object o : addresses ) {
                clusterHostBuilder.append( o ).append( "," );
            }
            String address = trimLast( clusterHostBuilder, ',' );
            // Stored with setPropertyUnsafe, unlike the synchronous path, which uses setProperty
            // for the same key.
            transaction.setPropertyUnsafe( "clusterHost", address );
            return address;
        } else {
            Object serverAddress = Reflection
                .castGetDeclaredFieldRecursiveByPath("server/serverId/address", cluster);
            // The server id's address is preferred; the plain server address is the fallback.
            if (serverAddress == null) {
                serverAddress = Reflection
                    .castGetDeclaredFieldRecursiveByPath("server/serverAddress", cluster);
            }
            String host = (String) Reflection
                .castGetDeclaredFieldRecursiveByPath( "host", serverAddress );
            Number port = (Number) Reflection
                .castGetDeclaredFieldRecursiveByPath( "port", serverAddress );

            // A port of -1 returns the host alone and records no port.
            if(port != null && port.longValue() == -1){
                return String.valueOf(host);
            }

            transaction.setInternalProperty( "__txn_port", port );
            // For host db1 and port 27017 this returns "db1:27017" and records 27017 as the port.
            return String.valueOf(host) + ":" + String.valueOf( port );
        }
    }

    /**
     * Drops one trailing charToTest, e.g. "a:27017,b:27017," becomes "a:27017,b:27017"; an empty
     * builder makes charAt(-1) throw, which reaches start's catch.
     */
    private String trimLast( StringBuilder clusterHostBuilder, char charToTest ) {
        if ( clusterHostBuilder.charAt( clusterHostBuilder.length() - 1 ) == charToTest ) {
            clusterHostBuilder.setLength( clusterHostBuilder.length() - 1 );
        }
        return clusterHostBuilder.toString();
    }


    /**
     * Ends the call; super.finish runs in the finally block even when no transaction exists or the
     * body throws.
     */
    @Override public void finish( Object[] args ) {
        try {
            BaseTransaction transaction = getTransaction();

            if ( transaction == null ) {
                return;
            }
            // Restores the mixin state saved in start so a nested call cannot leave its own parent
            // transaction or context on the thread.
            MongoMixinUtils.clearParentTransaction();
            MongoMixinUtils.setParentTransaction( previousParent );
            MongoMixinUtils.clearTraceContext();
            MongoMixinUtils.setTraceContext( previousContext );

            // A mongo_host property on the master transaction overrides the host resolved in
            // start.
            BaseTransaction masterTransaction = transaction.getMasterTransaction();

            if ( masterTransaction != null ) {
                Object mongoHost = masterTransaction.getProperty( "mongo_host" );
                if ( mongoHost != null ) {
                    transaction.setInternalProperty( "__txn_host", mongoHost );
                }
            }


            /**
             * retain REF to the transaction in the results - either in the list if we return a list.
             * or on the object if we get one back.
             */
            if ( !MongoMixinUtils.mongoMixinPropagationDisabled ) {
                // Returned results are tagged only when mixin propagation is on, so later work on
                // them can be tied to this transaction.
                Object returnedValue = PointCutUtil.getReturnedValue( args );
                if ( returnedValue != null ) {
                    // Each list element gets the transaction id, while the two mixin iterable
                    // types receive a wrapped transaction instead.
                    if ( returnedValue instanceof List ) {
                        List list = (List) returnedValue;
                        for ( Object o : list ) {
                            Reflection.setDeclaredField( "$fusionreactorTransactionId", o,
                                                         transaction.getTransactionId() );
                        }
                    } else if ( returnedValue instanceof MongoIterable.FRMongoIterable ) {
                        MongoIterable.FRMongoIterable mongoIterable =
                            (MongoIterable.FRMongoIterable) returnedValue;
                        mongoIterable.$fr$setTransaction(
                            Management.getTransactionFactory().wrapTransaction( transaction ) );
                    } else if ( returnedValue instanceof MapReduceIterable.FRMapReduceIterable ) {
                        MapReduceIterable.FRMapReduceIterable mapReduceIterable =
                            (MapReduceIterable.FRMapReduceIterable) returnedValue;
                        mapReduceIterable.$fr$setTransaction(
                            Management.getTransactionFactory().wrapTransaction( transaction ) );
                    } else {
                        // Any other result object gets the id field set directly.
                        Reflection.setDeclaredField( "$fusionreactorTransactionId",
                                                     returnedValue,
                                                     transaction.getTransactionId() );
                    }
                }
            }

            // A stack trace is recorded only when enabled and the call lasted at least the
            // configured limit, filtered by the configured pattern list.
            if ( MongoDBConfig.isStackTraceActive() &&
                 transaction.getDuration() >= MongoDBConfig.getStackRecorderLimit() ) {
                transaction.recordStackTrace( MongoDBConfig.getStackTracePatternList() );
            }
        } catch ( Throwable t ) {
            // Errors are only debug-logged so the driver's own result is unaffected.
            PointCutUtil.debugLogException( t );
        } finally {
            super.finish( args );
        }
    }

    /**
     * Always false, so these transactions are never treated as recursive sub-transactions.
     */
    @Override public boolean canBeARecursiveSubTransaction() {
        return false;
    }

    /**
     * Constant regardless of args; start compares the active transaction's flavour against it to
     * decide whether to create a new transaction.
     */
    @Override public String getFlavor( Object[] args ) {
        return "MongoDB";
    }
}
