package java.mixins.fusionreactor.api.rabbitmq;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/** Woven into the client's GetResponse (what basicGet returns): the exchange the message was published to. */
@ClassMatcher(value = {"com/rabbitmq/client/GetResponse"},
        interfaceType = RabbitGetResponse.FRRabbitGetResponse.class)
public class RabbitGetResponse {
    public interface FRRabbitGetResponse {
        /** The exchange of the message's envelope ("" for the default exchange), or null. */
        String $fr$getExchange();
    }

    @MixinMethod
    public String $fr$getExchange() {
        return (String) RabbitMixinUtils.call(
                RabbitMixinUtils.call(this, "com.rabbitmq.client.GetResponse", "getEnvelope"),
                "com.rabbitmq.client.Envelope", "getExchange");
    }
}
