/*
 * Echoes a task's data back upper-cased, keeping the incoming metadata and always reporting the
 * task as completed.
 */
package com.dorsadex.spa.examples.worker;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

/**
 * Example executor of the task type 'echo': answers with the task's data, upper-cased.
 */
@WorkerExecutor(taskType = "echo")
public class EchoExecutor implements TaskExecutor<Object, String> {

    @Override
    public TaskResult<String> execute(TaskInput<Object> taskInput) {
        // String.valueOf turns null data into "null", so a task without data yields "NULL"; data
        // "hi" yields "HI", using the default locale's case rules.
        return new TaskResult.Builder<String>()
                .metadata(taskInput.getMetadata())
                .status(TaskStatus.COMPLETED)
                .data(String.valueOf(taskInput.getData()).toUpperCase())
                .build();
    }
}
