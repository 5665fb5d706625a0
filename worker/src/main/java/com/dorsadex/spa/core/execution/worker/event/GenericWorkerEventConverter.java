package com.dorsadex.spa.core.execution.worker.event;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;

/**
 * Creates worker event from generic worker event types
 */
public interface GenericWorkerEventConverter<T, R> {

    /**
     * Tells whether this converter handles the given generic event type.
     */
    boolean isApplicable(GenericWorkerEventType eventType);

    WorkerEvent<R> convert(TaskInput<T> taskInput, String eventMessage);
}
