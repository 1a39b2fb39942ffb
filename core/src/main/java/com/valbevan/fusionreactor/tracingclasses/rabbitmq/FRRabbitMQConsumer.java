package com.valbevan.fusionreactor.tracingclasses.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.rabbitmq.IFRRabbitMQConsumer;
import java.mixins.fusionreactor.api.rabbitmq.RabbitMixinUtils;
import java.util.Date;

/**
 * Lifecycle callbacks pass straight through. Only handleDelivery is traced, with one transaction
 * per delivered message.
 */
public class FRRabbitMQConsumer implements Consumer, IFRRabbitMQConsumer {
	private String queue;
	private final Consumer delegate;

	public FRRabbitMQConsumer(Object delegate) {
		this.delegate = (Consumer) delegate;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	@Override
	public void handleConsumeOk(String consumerTag) {
		delegate.handleConsumeOk(consumerTag);
	}

	@Override
	public void handleCancelOk(String consumerTag) {
		delegate.handleCancelOk(consumerTag);
	}

	@Override
	public void handleCancel(String consumerTag) throws IOException {
		delegate.handleCancel(consumerTag);
	}

	@Override
	public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
		delegate.handleShutdownSignal(consumerTag, sig);
	}

	@Override
	public void handleRecoverOk(String consumerTag) {
		delegate.handleRecoverOk(consumerTag);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		// -1 means the message had no timestamp. A timestamp ahead of the local clock gives 0: now
		// 5,000 and timestamp 5,400 give 0.
		long queueTime = -1;
		// Guard against messages without a timestamp.
		// It also covers possible clock skew.
		if (properties != null) {
			final Date timestamp = properties.getTimestamp();
			if (timestamp != null) {
				queueTime = Math.max(0, System.currentTimeMillis() - timestamp.getTime());
			}
		}

		final ITransactionFactory transactionFactory = Management.getTransactionFactory();

		// Without a factory, the delivery runs untraced.
		if (transactionFactory == null) {
			delegate.handleDelivery(consumerTag, envelope, properties, body);
			return;
		}

		ITransaction transaction = null;
		try {
			// Create a new transaction for this delivery.
			transaction = transactionFactory.createTracingTransaction("RabbitMQ", "handleDelivery",
					true,
					true);
		} catch (Throwable t) {}

		// If we were unable to create the transaction then run the delegate without annotating a transaction.
		if (transaction == null) {
			delegate.handleDelivery(consumerTag, envelope, properties, body);
			return;
		}

		try {
			// Label the transaction with the queue it was delivered from
			transaction.setDescription("handleDelivery " + this.queue);

			final ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
			if (tracesAPIWrapper != null) {
				if (properties != null) {
					// Header context is extracted before startSpan so the consumer span can pick
					// it up.
					Management.getTraceInjector().extractMessagingContext(properties.getHeaders());
				}

				tracesAPIWrapper.startSpan(transaction, null, true, "CONSUMER");
			}

			// Add useful properties only, so don't set a null value
			if (envelope != null) {
				transaction.setProperty("exchange", normalizeExchangeName(envelope.getExchange()));
				final String routingKey = envelope.getRoutingKey();
				if (routingKey != null) {
					transaction.setProperty("routing-key", routingKey);
				}
			}

			// Record the payload size in bytes.
			// Again, add useful properties only, so don't set a null value
			if (body != null) {
				transaction.setProperty("payload-size-bytes", (long) body.length);
			}

			if (this.queue != null) {
				transaction.setProperty("queue", this.queue);
			}

			// Add the Q time for this one message
			if (queueTime != -1){
				transaction.setProperty("queue-time", queueTime);
			}

			transaction.setProperty("command", "basic.deliver");

			// --- Headers are tracked and added to the transaction via mixin utils
			if (properties != null) {
				RabbitMixinUtils.setHeaders(transaction, properties.getHeaders());
			}
		} catch (Throwable t) {}

		try {
			delegate.handleDelivery(consumerTag, envelope, properties, body);
		} catch (Throwable trapped) {
			if (transaction != null) {
				transaction.setTrappedThrowable(trapped);
			}
			// Rethrown unchanged. Precise rethrow allows a Throwable here because only IOException
			// or unchecked throwables can reach this point.
			throw trapped;
		} finally {
			transaction.close();
		}
	}

	private static String normalizeExchangeName(final String exchange) {
		// An empty name is the AMQP default exchange, so it is given a readable label.
		return (exchange == null || exchange.isEmpty()) ? "<default>" : exchange;
	}
}
