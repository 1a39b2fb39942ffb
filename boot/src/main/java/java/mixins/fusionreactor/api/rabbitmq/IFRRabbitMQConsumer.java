package java.mixins.fusionreactor.api.rabbitmq;

/**
 * The agent's tracing consumer (tracingclasses.rabbitmq.FRRabbitMQConsumer), which basicConsume is handed in
 * place of the application's consumer; the consume advice tells it the queue it consumes from.
 */
public interface IFRRabbitMQConsumer {
    void setQueue(String queue);
}
