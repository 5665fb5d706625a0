/*
 * Pairs a task's input data with its execution context. Both references are fixed at construction,
 * and either may be null because the constructor does not check them.
 */
package com.dorsadex.spa.jnative.worker.core.api;

public class TaskInputWithContext {
    private final TaskInputData taskData;
    private final TaskInputContext context;

    public TaskInputWithContext(TaskInputData taskData, TaskInputContext context) {
        this.taskData = taskData;
        this.context = context;
    }

    public TaskInputData getTaskData() {
        return taskData;
    }

    public TaskInputContext getContext() {
        return context;
    }
}
