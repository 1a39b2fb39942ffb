package java.mixins.fusionreactor.api.rabbitmq;

import java.io.IOException;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.InetAddress;
import java.util.Map;

/**
 * Woven into the client's channels (ChannelN, RecoveryAwareChannelN, AutorecoveringChannel): the channel
 * advices read the broker's host and port through the channel's connection, and a publish carries the trace
 * context of its span in the message headers.
 */
@ClassMatcher(implementz = {"com/rabbitmq/client/Channel"},
        packageRestraint = "com/rabbitmq/client/",
        interfaceType = RabbitChannel.FRRabbitChannel.class)
public class RabbitChannel {
    public interface FRRabbitChannel {
        /** The broker's address (text), or null. */
        Object $fr$getHost();

        /** The broker's port (Integer), or null. */
        Object $fr$getPort();
    }

    @MixinMethod
    public Object $fr$getHost() {
        final Object address = RabbitMixinUtils.call(
                RabbitMixinUtils.call(this, "com.rabbitmq.client.Channel", "getConnection"),
                "com.rabbitmq.client.Connection", "getAddress");
        return address instanceof InetAddress ? ((InetAddress) address).getHostAddress() : null;
    }

    @MixinMethod
    public Object $fr$getPort() {
        return RabbitMixinUtils.call(
                RabbitMixinUtils.call(this, "com.rabbitmq.client.Channel", "getConnection"),
                "com.rabbitmq.client.Connection", "getPort");
    }

    // The publish that the other overloads call. Its advice has started the PRODUCER span on entry, so the
    // current context is that span's: it goes into a copy of the properties, whose headers the consumer reads.
    @MethodReplacer(mappings = {
            @Mapping(oldName = "java/mixins/fusionreactor/api/rabbitmq/RabbitChannel$Proxy$1", newName = "com/rabbitmq/client/AMQP$BasicProperties"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/rabbitmq/RabbitChannel$Proxy$2", newName = "com/rabbitmq/client/AMQP$BasicProperties$Builder")})
    public void basicPublish(final String exchange, final String routingKey, final boolean mandatory, final boolean immediate,
                             final Proxy$1 props, final byte[] body) throws IOException {
        Proxy$1 sent = props;
        try {
            final Map<String, Object> headers = RabbitMixinUtils.headersWithContext(props == null ? null : props.getHeaders());
            if (headers != null) {
                sent = (props == null ? new Proxy$2() : props.builder()).headers(headers).build();
            }
        } catch (Throwable ignored) {
            // The message goes as it is.
        }
        $fr$basicPublish(exchange, routingKey, mandatory, immediate, sent, body);
    }

    public void $fr$basicPublish(final String exchange, final String routingKey, final boolean mandatory, final boolean immediate,
                                 final Proxy$1 props, final byte[] body) throws IOException {
    }

    // Stand for AMQP.BasicProperties and its Builder in basicPublish (see the mappings); the members are
    // theirs, with the same descriptors once mapped.
    static class Proxy$1 {
        Map<String, Object> getHeaders() {
            return null;
        }

        Proxy$2 builder() {
            return null;
        }
    }

    static class Proxy$2 {
        Proxy$2 headers(final Map<String, Object> headers) {
            return this;
        }

        Proxy$1 build() {
            return null;
        }
    }
}
