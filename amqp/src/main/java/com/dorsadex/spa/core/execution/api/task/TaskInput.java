/*
 * Task id, type and name are stored as metadata entries rather than fields, so the getters read
 * them back from the same map that addMetadata writes.
 */
package com.dorsadex.spa.core.execution.api.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Task sent to a worker: its data and the metadata that travels in the message headers.
 *
 * @param <T> data type
 */
public class TaskInput<T> implements Serializable {

    private Map<String, Object> metadata = new HashMap<>();
    private T data;

    private TaskInput() {
        // for deserialization
    }

    /**
     * Null arguments are stored as null values under their keys rather than left out.
     */
    public TaskInput(String taskUuid, String taskType, String taskName, T data) {
        this.data = data;
        metadata.put("_taskUuid", taskUuid);
        metadata.put("_taskType", taskType);
        metadata.put("_taskName", taskName);
    }

    public String getTaskUuid() {
        return (String) metadata.get("_taskUuid");
    }

    public String getTaskType() {
        return (String) metadata.get("_taskType");
    }

    /**
     * The constructor never sets this key; it stays null unless a caller adds '_bpInstanceUuid'
     * through addMetadata.
     */
    public String getBusinessProcessUuid() {
        return (String) metadata.get("_bpInstanceUuid");
    }

    public T getData() {
        return data;
    }

    /**
     * Returns the live map, so changes through it alter this input.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void addMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("metadata", metadata).append("data", data).toString();
    }
}
