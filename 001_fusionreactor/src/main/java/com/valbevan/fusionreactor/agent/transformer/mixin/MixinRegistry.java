package com.valbevan.fusionreactor.agent.transformer.mixin;

import java.util.ArrayList;
import java.util.List;

/**
 * Every mixin class (the {@code @ClassMatcher} classes of the boot jar), by class name. Each part that
 * brings mixins lists them here.
 */
public class MixinRegistry {

    public static final List<String> MIXINS = new ArrayList<>();

    // MongoDB async driver 3.0-3.5: the transaction of a call travels with its callbacks.
    static {
        MIXINS.add("java.mixins.fusionreactor.api.mongo.SingleResultCallback");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncOperationExecutor");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncReadOperation");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.AsyncWriteOperation");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.MongoIterable");
        MIXINS.add("java.mixins.fusionreactor.api.mongo.MapReduceIterable");
    }

    // DataStax Cassandra driver 3: cluster, keyspace, query string, queried host and warnings of a call.
    static {
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.SessionManager");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.DefaultPreparedStatement");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.BoundStatement");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.ResultSet");
    }
}
