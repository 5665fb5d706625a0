package com.dorsadex.spa.jnative.worker.core.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Task data: named values (JSON text in {@link JsonTaskInputData}) and the step configuration.
 */
public class TaskInputData {
    /**
     * Both maps start empty; the getters return the live maps, so callers fill them in place.
     */
    protected Map<String, String> data = new HashMap<>();
    protected Map<String, String> configuration = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
