/*
 * Describes a queue being created or deleted and carries that queue's QueueInfo. The constructor
 * is private, so instances come only from the two factory methods, and each method fixes the event
 * type.
 */
package com.dorsadex.spa.core.execution.control.event.bep;

public class TdsEvent {
    public enum TdsEventType {
        QUEUE_CREATED, QUEUE_DELETE
    }

    private final TdsEventType type;
    private final QueueInfo queueInfo;

    private TdsEvent(TdsEventType type, QueueInfo queueInfo) {
        this.type = type;
        this.queueInfo = queueInfo;
    }

    public static TdsEvent createQueueCreatedEvent(QueueInfo queue) {
        return new TdsEvent(TdsEventType.QUEUE_CREATED, queue);
    }

    public static TdsEvent createDeleteQueueEvent(QueueInfo queue) {
        return new TdsEvent(TdsEventType.QUEUE_DELETE, queue);
    }

    public TdsEventType getType() {
        return type;
    }

    public QueueInfo getQueueInfo() {
        return queueInfo;
    }
}
