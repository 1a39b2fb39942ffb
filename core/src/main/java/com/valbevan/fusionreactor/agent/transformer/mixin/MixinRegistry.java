package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.agent.pointcuts.kafka.KafkaBundleActivator;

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

    // ColdFusion: its in-memory monitoring service, read by the server monitor probe
    static {
        MIXINS.add("java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin");
    }

    // Kafka clients 0.11-3.6: producer, its record and future, consumer, its metadata, records and each record;
    // off with fr.mixin.kafka
    static {
        if (KafkaBundleActivator.KAFKA_MIXIN_ENABLED) {
            MIXINS.add("java.mixins.fusionreactor.api.kafka.KafkaProducer");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.KafkaFuture");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.ProducerRecord");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.KafkaConsumer");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.KafkaConsumerMetadata");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.KafkaMetadata");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.ConsumerRecords");
            MIXINS.add("java.mixins.fusionreactor.api.kafka.ConsumerRecord");
        }
    }

    // HttpClient: what the HttpClient 4 and Commons HttpClient 3 pointcuts read
    static {
        // Apache HttpClient 4 / HttpCore 4
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpMessage");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpRequest");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpResponse");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpEntity");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.HttpHost");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.InternalHttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.AbstractHttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin");
        // Commons HttpClient 3
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.HttpClient");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.HttpMethod");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.old.URI");
        // both
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.shared.NameValuePair");
    }

    // DataStax Cassandra driver 3: cluster, keyspace, query string, queried host and warnings of a call.
    static {
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.SessionManager");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.DefaultPreparedStatement");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.BoundStatement");
        MIXINS.add("java.mixins.fusionreactor.api.cassandra.client.ResultSet");
    }

    // Apache HttpAsyncClient 4: a call's transaction goes from its request producer to the future that ends it
    static {
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.BasicFuture");
        MIXINS.add("java.mixins.fusionreactor.api.httpclient.FutureWrapper");
        MIXINS.add("java.mixins.fusionreactor.api.apache.http.HttpContext");
    }

    // Lucee 5.4: cfthread hands the page's transaction and trace context to its thread; cfhttp its own to HttpClient
    static {
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceePageMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeChildThreadImplMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeThreadTagMixin");
        MIXINS.add("java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin");
    }

    // OkHttp 3.x-4.x: the call carries an enqueued call's transaction and context; its request and response are read
    static {
        MIXINS.add("java.mixins.fusionreactor.api.okhttp.OkHttpCall");
        MIXINS.add("java.mixins.fusionreactor.api.okhttp.OkHttpRequest");
        MIXINS.add("java.mixins.fusionreactor.api.okhttp.OkHttpResponse");
    }

    // RabbitMQ amqp-client 3.x-5.x: what the channel and command pointcuts read, and the trace
    // context in the headers of a published message.
    static {
        MIXINS.add("java.mixins.fusionreactor.api.rabbitmq.RabbitChannel");
        MIXINS.add("java.mixins.fusionreactor.api.rabbitmq.RabbitCommand");
        MIXINS.add("java.mixins.fusionreactor.api.rabbitmq.RabbitGetResponse");
        MIXINS.add("java.mixins.fusionreactor.api.rabbitmq.RabbitBasicProperties");
    }
}
