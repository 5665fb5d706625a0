/*
 * Tracks broker publish confirms one message at a time. Before publishing, a caller gets a random
 * correlation id from createConfirmationFuture, which also registers a pending future for it.
 * onAck completes that future when the confirm arrives. waitForConfirm blocks on the future, and
 * removeConfirmationFuture drops the entry once the caller is done. The concurrent map is shared
 * between the confirm callback and the waiting caller.
 */
package com.dorsadex.spa.core.execution.client.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.util.concurrent.SettableListenableFuture;

public class RabbitConfirmationService {

    private Map<String, SettableListenableFuture<Boolean>> awaitingConfirmations = new ConcurrentHashMap<>();
    private static final int WAIT_CONFIRM_TIMEOUT = 10;

    public void onAck(CorrelationData correlationData, boolean ack) {
        // Confirms for ids never registered here, or already removed, find no future and are
        // ignored.
        SettableListenableFuture<Boolean> future = awaitingConfirmations.get(correlationData.getId());
        if (future != null) {
            future.set(ack);
        }
    }

    public CorrelationData createConfirmationFuture() {
        String correlationUuid = UUID.randomUUID().toString();
        CorrelationData correlationData = new CorrelationData(correlationUuid);
        awaitingConfirmations.put(correlationData.getId(), new SettableListenableFuture<>());
        return correlationData;
    }

    public boolean waitForConfirm(CorrelationData correlationData) throws InterruptedException, ExecutionException, TimeoutException {
        SettableListenableFuture<Boolean> confirmFuture = awaitingConfirmations.get(correlationData.getId());
        // An unknown id returns false at once. Otherwise get throws TimeoutException if no confirm
        // arrives within 10 seconds, and a nack returns false.
        return confirmFuture != null && confirmFuture.get(WAIT_CONFIRM_TIMEOUT, TimeUnit.SECONDS);
    }

    public void removeConfirmationFuture(CorrelationData correlationData) {
        // Entries stay until this is called, so each created future needs a matching removal.
        awaitingConfirmations.remove(correlationData.getId());
    }
}
