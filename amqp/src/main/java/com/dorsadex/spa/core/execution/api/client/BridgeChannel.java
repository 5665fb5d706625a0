package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.task.TaskInput;

public interface BridgeChannel<T> {

    /**
     * @return true when the broker acknowledged the task
     */
    boolean sendTask(TaskInput<T> taskInput, String channelId);

    /**
     * The outcome goes to confirmCallback instead of being returned.
     */
    void sendTaskAsync(TaskInput<T> taskInput, String channelId, ConfirmCallback<T> confirmCallback);
}
