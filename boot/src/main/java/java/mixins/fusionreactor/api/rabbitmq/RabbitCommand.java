package java.mixins.fusionreactor.api.rabbitmq;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the client's commands (AMQCommand): the protocol method a command carries, for the command
 * pointcut. A command under construction has no method yet.
 */
@ClassMatcher(implementz = {"com/rabbitmq/client/Command"},
        packageRestraint = "com/rabbitmq/client/",
        interfaceType = RabbitCommand.FRRabbitCommand.class)
public class RabbitCommand {
    public interface FRRabbitCommand {
        /** The command's method (a com.rabbitmq.client.Method), or null while it has none. */
        Object $fr$getMethod();

        /** The method's protocol name, such as "queue.declare", or null. */
        Object $fr$getProtocolMethodName();
    }

    @MixinMethod
    public Object $fr$getMethod() {
        return RabbitMixinUtils.call(this, "com.rabbitmq.client.Command", "getMethod");
    }

    @MixinMethod
    public Object $fr$getProtocolMethodName() {
        return RabbitMixinUtils.call($fr$getMethod(), "com.rabbitmq.client.Method", "protocolMethodName");
    }
}
