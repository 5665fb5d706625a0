/*
 * Completes each test.java task with output data of one row, built from the processor named in the
 * task's context and the 'name' value of its task data.
 */
package com.dorsadex.spa.core.execution.worker.executors;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputWithContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputRow;

/**
 * A Java task executor: answers with one row holding the task's processor and its 'name' value.
 */
@WorkerExecutor(taskType = "test.java")
public class JavaExecutor implements TaskExecutor<TaskInputWithContext, TaskOutputData> {

    @Override
    public TaskResult<TaskOutputData> execute(TaskInput<TaskInputWithContext> input) {
        // With a 'name' of "world", the greeting column reads "hello world"; the processor column
        // is copied from the input context as it is.
        TaskOutputRow row = new TaskOutputRow()
                .put("processor", input.getData().getContext().getProcessor())
                .put("greeting", "hello " + input.getData().getTaskData().getData().get("name"));
        // The input's metadata is carried into the result so the result stays tied to its task.
        return new TaskResult.Builder<TaskOutputData>().metadata(input.getMetadata())
                .status(TaskStatus.COMPLETED).data(new TaskOutputData().addRow(row)).build();
    }
}
