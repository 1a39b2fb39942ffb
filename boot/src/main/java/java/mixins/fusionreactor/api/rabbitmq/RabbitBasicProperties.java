package java.mixins.fusionreactor.api.rabbitmq;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Woven into the client's message properties (AMQP.BasicProperties), which then implement
 * {@link FRRabbitBasicProperties}: its one method is the class's own public getter.
 */
@ClassMatcher(value = {"com/rabbitmq/client/AMQP$BasicProperties"},
        interfaceType = RabbitBasicProperties.FRRabbitBasicProperties.class)
public class RabbitBasicProperties {
    public interface FRRabbitBasicProperties {
        /** 1 (transient), 2 (persistent), or null when not set. */
        Integer getDeliveryMode();
    }
}
