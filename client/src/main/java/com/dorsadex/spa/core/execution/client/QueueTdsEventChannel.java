/*
 * Sends queue-created events as JSON messages to a system event queue, which is declared once in
 * the constructor, using the shared asynchronous sender. The delivery outcome is only logged: any
 * confirm status other than ACK produces a warning, and nothing is retried or reported to the
 * caller.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.control.event.bep.QueueInfo;
import com.dorsadex.spa.core.execution.control.event.bep.TdsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;

/**
 * A channel for sending events to TDS
 */
public class QueueTdsEventChannel {
    private static final Logger logger = LoggerFactory.getLogger(QueueTdsEventChannel.class);

    private AmqpAdmin amqpAdmin;
    private RabbitAsyncSender rabbitAsyncSender;
    private String queueName;

    public QueueTdsEventChannel(AmqpAdmin amqpAdmin,
                                RabbitAsyncSender rabbitAsyncSender) {
        this.amqpAdmin = amqpAdmin;
        this.rabbitAsyncSender = rabbitAsyncSender;

        // The queue name is resolved once here and reused for every later event.
        this.queueName = createQueue();
    }

    public void sendQueueCreatedEvent(QueueInfo queueInfo) {
        TdsEvent tdsEvent = TdsEvent.createQueueCreatedEvent(queueInfo);
        // Returns without waiting for the confirmation; the status is handled later in onConfirm.
        rabbitAsyncSender.sendAsync(queueName, createTdsMessage(tdsEvent),
                status -> onConfirm(TdsEvent.TdsEventType.QUEUE_CREATED, status));
    }

    void onConfirm(TdsEvent.TdsEventType eventType, ExtendedConfirmCallback.Status status) {
        // NACK, TIMEOUT and RETURN are all treated alike and only logged.
        if (!ExtendedConfirmCallback.Status.ACK.equals(status)) {
            logger.warn("Failed to send TDS Event: {}. Status: {}", eventType, status);
        }
    }

    private Message createTdsMessage(TdsEvent tdsEvent) {
        byte[] body = MessageUtils.serialize(tdsEvent);
        // The message properties are derived from the already serialized body, which is why
        // serialization happens first.
        return new Message(body, MessageUtils.createJsonMessageProperties(body));
    }

    private String createQueue() {
        return QueueUtils.createSystemQueue(amqpAdmin, "event", "tds");
    }
}
