package com.valbevan.fusionreactor.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Every pointcut class of the agent, and every {@code ITransformer}, by class name. Each part that
 * brings a pointcut into the build lists it here.
 */
public class PointCutRegistry {

    public static final List<String> POINTCUTS = new ArrayList<>();

    public static final List<String> TRANSFORMERS = new ArrayList<>();

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jetty.JettyHandlerPointCut"); }

    static { TRANSFORMERS.add("com.valbevan.fusionreactor.agent.transformer.otel.OtelAnnotationTransformer"); }

    // MongoDB: 2.x collection calls and cursor batches; 3.x collection calls, read and write operations
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.DBCollectionImpl");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.QueryResultIterator");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoCollectionImpl");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.ReadOperation");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.WriteOperation");
    }
}
