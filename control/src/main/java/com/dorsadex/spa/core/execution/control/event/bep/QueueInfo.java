/*
 * Immutable pair of a queue name and its argument map; the map reference is stored and returned
 * exactly as given, so the caller and every reader share one map.
 */
package com.dorsadex.spa.core.execution.control.event.bep;

import java.util.Map;

public class QueueInfo {
    private final String queueName;
    private final Map<String, Object> queueArguments;

    public QueueInfo(String queueName, Map<String, Object> queueArguments) {
        this.queueName = queueName;
        this.queueArguments = queueArguments;
    }

    public String getQueueName() {
        return queueName;
    }

    public Map<String, Object> getQueueArguments() {
        return queueArguments;
    }
}
