package com.dorsadex.spa.core.execution.worker.executor.api;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

/**
 * Executes tasks
 *
 * @param <T> input payload type
 * @param <R> result payload type
 */
public interface TaskExecutor<T, R> {

    /**
     * Runs one task and returns its result. Input and result payload types may differ.
     */
    TaskResult<R> execute(TaskInput<T> taskInput);
}
