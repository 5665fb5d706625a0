/*
 * Immutable holder of the settings for opening a bridge channel: its id, the queue channel for
 * results and the event channel. Equality and hash use all three values, so two configurations
 * built from equal parts are interchangeable as map keys.
 */
package com.dorsadex.spa.core.execution.api.client;

import java.util.Objects;

public class BridgeChannelConfiguration {

    private final String bridgeChannelId;
    private final QueueChannel resultChannel;
    private final EventChannel<?> eventChannel;

    public BridgeChannelConfiguration(String bridgeChannelId, QueueChannel resultChannel, EventChannel<?> eventChannel) {
        this.bridgeChannelId = bridgeChannelId;
        this.resultChannel = resultChannel;
        this.eventChannel = eventChannel;
    }

    public String getBridgeChannelId() {
        return bridgeChannelId;
    }

    public QueueChannel getResultChannel() {
        return resultChannel;
    }

    public EventChannel<?> getEventChannel() {
        return eventChannel;
    }

    /**
     * Channels are compared with their own equals, so equality here depends on how the channel
     * implementations define it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BridgeChannelConfiguration that = (BridgeChannelConfiguration) o;
        return Objects.equals(bridgeChannelId, that.bridgeChannelId)
                && Objects.equals(resultChannel, that.resultChannel)
                && Objects.equals(eventChannel, that.eventChannel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bridgeChannelId, resultChannel, eventChannel);
    }
}
