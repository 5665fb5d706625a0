/*
 * Converts generic worker events into events of tasks. It applies only to the COMMON event type,
 * and each converted event carries the task input's metadata with the event message string as its
 * data.
 */
package com.dorsadex.spa.core.execution.worker.executors;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.worker.event.GenericWorkerEventConverter;
import com.dorsadex.spa.core.execution.worker.event.GenericWorkerEventType;

import org.springframework.stereotype.Component;

/**
 * The worker app's converter of generic worker events (long-task alerts) into events of its tasks.
 */
@Component
public class AlertEventConverter implements GenericWorkerEventConverter<Object, String> {

    @Override
    public boolean isApplicable(GenericWorkerEventType eventType) {
        return eventType == GenericWorkerEventType.COMMON;
    }

    @Override
    public WorkerEvent<String> convert(TaskInput<Object> taskInput, String eventMessage) {
        // Reusing the input's metadata ties the event to its task, for example through its
        // correlation id.
        return new WorkerEvent<>(taskInput.getMetadata(), eventMessage);
    }
}
