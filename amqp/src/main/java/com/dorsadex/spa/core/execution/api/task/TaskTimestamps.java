/*
 * Read-only view over task metadata that looks up each timestamp key on every call.
 */
package com.dorsadex.spa.core.execution.api.task;

import java.util.Map;

/**
 * The 'timestamp.*' metadata of a task, in epoch milliseconds (0 when absent).
 */
public class TaskTimestamps {

    private final Map<String, Object> metadata;

    /**
     * Keeps the given map itself, so entries added later are seen; a null map fails on the first
     * getter.
     */
    public TaskTimestamps(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public long getTimestampTransitionStart() {
        return get("timestamp.transitionStart");
    }

    public long getTimestampTransferEnd() {
        return get("timestamp.transferEnd");
    }

    public long getTimestampSubmitted() {
        return get("timestamp.submitted");
    }

    public long getTimestampRoutedToWorker() {
        return get("timestamp.routedToWorker");
    }

    public long getTimestampReceivedByWorker() {
        return get("timestamp.receivedByWorker");
    }

    public long getTimestampProcessedByWorker() {
        return get("timestamp.processedByWorker");
    }

    public long getTimestampResultReceived() {
        return get("timestamp.resultReceived");
    }

    public long getTimestampResultProcessed() {
        return get("timestamp.resultProcessed");
    }

    /**
     * Accepts any Number and truncates with longValue; a missing key or a non-numeric value such
     * as the String "1700" yields 0L.
     */
    private long get(String key) {
        Object value = metadata.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
