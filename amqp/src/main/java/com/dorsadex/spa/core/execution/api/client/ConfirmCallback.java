package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.task.TaskInput;

/**
 * Receives the outcome of an asynchronous send.
 */
public interface ConfirmCallback<T> {

    /**
     * @param success true when the broker acknowledged the task
     */
    void onConfirm(TaskInput<T> taskInput, boolean success);
}
