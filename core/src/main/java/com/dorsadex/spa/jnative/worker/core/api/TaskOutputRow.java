package com.dorsadex.spa.jnative.worker.core.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of task output: named values in insertion order.
 */
public class TaskOutputRow implements Serializable {
    protected final Map<String, String> data = new LinkedHashMap<>();

    /**
     * Returns this so puts can chain; a repeated key keeps its first position but takes the new
     * value.
     */
    public TaskOutputRow put(String key, String value) {
        data.put(key, value);
        return this;
    }

    public Map<String, String> getData() {
        return data;
    }
}
