/*
 * Carries a worker's event data along with a copy of the task metadata it refers to; the copy can
 * be extended afterwards through addTaskMetadata.
 */
package com.dorsadex.spa.core.execution.api.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Event that a worker sends about a task to the task's event queue.
 *
 * @param <T> data type
 */
public class WorkerEvent<T> implements Serializable {

    private Map<String, Object> taskMetadata = new HashMap<>();
    private T data;

    private WorkerEvent() {
        // for deserialization
    }

    /**
     * Copies the given entries into its own map, so later changes to the caller's map don't reach
     * the event; a null map throws NullPointerException.
     */
    public WorkerEvent(Map<String, Object> taskMetadata, T data) {
        this.taskMetadata.putAll(taskMetadata);
        this.data = data;
    }

    public Map<String, Object> getTaskMetadata() {
        return taskMetadata;
    }

    public void addTaskMetadata(String key, Object value) {
        getTaskMetadata().put(key, value);
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("data", data).append("taskMetadata", taskMetadata).toString();
    }
}
