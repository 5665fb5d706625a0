package com.dorsadex.spa.core.execution.api.converter;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;

import java.util.Map;

/**
 * Reads a worker event from a message body.
 */
public interface MessageEventConverter<T> {

    /**
     * The metadata map carries the message headers that arrive beside the body.
     */
    WorkerEvent<T> convert(byte[] body, Map<String, Object> metadata);
}
