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

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageProducerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageConsumerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.jms.JmsMessageListenerPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyRequestDispatcherDispatchMethodPointcut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.RequestMappingHandlerAdapter"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.frameworks.spring.DispatcherServletRender"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelPointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitChannelConsumePointCut"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.rabbitmq.RabbitCommandPointCut"); }

    static { TRANSFORMERS.add("com.valbevan.fusionreactor.agent.transformer.otel.OtelAnnotationTransformer"); }

    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.coldfusion.monitor.RequestMonitorEventProcessorPointCut"); }

    // Kafka: producer sends, consumer polls (their records through the mixins), the Streams hand-off
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaProducerPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.kafka.streams.SourceNodeRecordDeserializerPointCut");
    }

    // MongoDB: 2.x collection calls and cursor batches; 3.x collection calls, read and write operations
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.DBCollectionImpl");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version2.QueryResultIterator");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.MongoCollectionImpl");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.ReadOperation");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.WriteOperation");
    }

    // HttpClient: Apache HttpClient 4 execute, Commons HttpClient 3 executeMethod
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpClientExecutePointcut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpClient3ExecuteMethodPointcut");
    }

    // Cassandra: CQL calls of the DataStax driver 3 session
    static { POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.client.Cassandra"); }

    // Apache HttpAsyncClient 4: single requests and pipelined batches, ended by their future
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientExecutePointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientExchangeHandlerPointcut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.httpclient.HttpAsyncClientBasicFuturePointcut");
    }

    // Lucee: cfthread (the tag registers, the child thread takes over and runs) and cfhttp (the tag, its executor)
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeThreadTagPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeChildThreadImplConstructorPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeChildThreadImplPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeHTTPEndTagPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.lucee.LuceeExecutor4PointCut");
    }

    // OkHttp 3.x-4.x: calls executed, and enqueued calls on the dispatcher thread
    static {
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.okhttp.OkHttpCallPointCut");
        POINTCUTS.add("com.valbevan.fusionreactor.agent.pointcuts.okhttp.OkHttpAsyncResponsePointCut");
    }
}
