package com.dorsadex.spa.core.execution.amqp.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public final class RmqPublisherUtil {

    private RmqPublisherUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(RmqPublisherUtil.class);

    /**
     * Sends a message into a queue and waits until confirmation is received or timeout happens.
     * Rethrows the failure when no confirmation arrives in time.
     *
     * @param rabbitTemplate       Rabbit MQ template.
     * @param queueName            Queue name.
     * @param message              AMQP message.
     * @param confirmationTimeoutMs confirmation timeout.
     */
    public static void sendAndWaitForConfirm(RabbitTemplate rabbitTemplate, String queueName, Message message, long confirmationTimeoutMs) {
        try {
            // The send and the confirm wait run on the same channel inside invoke, because
            // publisher confirms are tracked per channel. waitForConfirmsOrDie throws on a nack or
            // when the timeout elapses.
            rabbitTemplate.invoke(t -> {
                t.send(queueName, message);
                t.waitForConfirmsOrDie(confirmationTimeoutMs);
                return true;
            });
        } catch (Exception e) {
            logger.error("No delivery confirmation for sending message into queue: {} for {} ms", queueName, confirmationTimeoutMs);
            throw e;
        }
    }
}
