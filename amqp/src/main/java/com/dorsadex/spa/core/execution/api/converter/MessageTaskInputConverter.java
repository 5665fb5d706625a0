package com.dorsadex.spa.core.execution.api.converter;

import com.dorsadex.spa.core.execution.api.task.TaskInput;

import java.util.Map;

/**
 * Converts a task input to a message body and back, in the format named by the '_format' header.
 */
public interface MessageTaskInputConverter<T> {

    /**
     * Written to the '_format' header; reading picks the converter whose format matches it.
     */
    String getFormat();

    byte[] convert(TaskInput<T> taskInput);

    TaskInput convert(byte[] body, Map<String, Object> metadata);
}
