/*
 * Records the correlation ids of messages the broker handed back as returned, so a publisher can
 * check afterwards whether its message came back. Ids stay in the shared concurrent set until
 * remove is called.
 */
package com.dorsadex.spa.core.execution.client.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CorrelationData;

public class ReturnedMessagesService {

    private static final Logger logger = LoggerFactory.getLogger(ReturnedMessagesService.class);

    private Set<String> returnedMessages = ConcurrentHashMap.newKeySet();

    public void onMessageReturned(Message message, int replyCode, String replyText, String routingKey) {
        logger.warn("Message returned: reply code={}, reply text={}, queue={}", replyCode, replyText, routingKey);
        // Keyed by the message's correlation id property. isReturned matches only if the publisher
        // set that property to its CorrelationData id. Repeated returns collapse into one entry.
        returnedMessages.add(message.getMessageProperties().getCorrelationId());
    }

    public boolean isReturned(CorrelationData correlationData){
        return returnedMessages.contains(correlationData.getId());
    }

    public void remove(CorrelationData correlationData) {
        // Without this call, returned ids accumulate.
        returnedMessages.remove(correlationData.getId());
    }
}
