package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.task.TaskInput;

public interface TaskChannel<T> {

    /**
     * @return true when the broker acknowledged the task
     */
    boolean sendTask(TaskInput<T> taskInput);

    /**
     * The outcome goes to confirmCallback instead of being returned.
     */
    void sendTaskAsync(TaskInput<T> taskInput, ConfirmCallback<T> confirmCallback);

    void deleteTaskQueue();
}
