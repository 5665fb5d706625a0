package com.dorsadex.spa.core.execution.api.converter;

import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.util.Map;

/**
 * Converts a task result to a message body and back, in the format named by the '_format' header.
 */
public interface MessageResultConverter<T> {

    String getFormat();

    byte[] convert(TaskResult<T> result);

    /**
     * Used only when the message's '_format' header names this converter's format.
     */
    TaskResult<T> convert(byte[] body, Map<String, Object> metadata);
}
