package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.util.function.Consumer;

/**
 * Opens the channels over which a server of the platform sends tasks to workers and hears their results and events.
 */
public interface TaskExecutionService {

    <T> TaskChannel<T> openTaskChannel(TaskChannelConfiguration configuration);

    <T> BridgeChannel<T> openBridgeChannel(BridgeChannelConfiguration configuration);

    /**
     * @deprecated use {@link #openResultChannel(ResultChannelConfiguration)}
     */
    @Deprecated
    <R> QueueChannel openResultChannel(String resultChannelId, Consumer<TaskResult<R>> listener);

    <R> QueueChannel openResultChannel(ResultChannelConfiguration<R> configuration);

    <E> EventChannel<E> openEventChannel(String eventChannelId);
}
