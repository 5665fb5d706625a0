/*
 * Task executors for the worker tests, each registered under a test task type. All except Fail
 * answer through the completed helper, with COMPLETED status and the input's metadata. Sleep, Spin
 * and Big cast the task data to Number, so data of any other type raises a ClassCastException
 * inside the executor.
 */
package com.dorsadex.spa.core.execution.worker.executors;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.worker.event.WorkerEventService;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Executors of the worker tests, found by the worker's scan like an app's own executors.
 */
public final class TestExecutors {

    /**
     * Holds the nested executor classes only and is never instantiated.
     */
    private TestExecutors() {
    }

    static TaskResult<Object> completed(TaskInput<Object> input, Object data) {
        return new TaskResult.Builder<>().metadata(input.getMetadata()).status(TaskStatus.COMPLETED).data(data).build();
    }

    @WorkerExecutor(taskType = "test.echo")
    public static class Echo implements TaskExecutor<Object, Object> {
        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            // Data "hello" yields "echo:hello", the value WorkerTest expects.
            return completed(input, "echo:" + input.getData());
        }
    }

    @WorkerExecutor(taskType = "test.fail")
    public static class Fail implements TaskExecutor<Object, Object> {
        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            // Thrown on every call, so tests can see the worker's failure answer.
            throw new IllegalStateException("executor failed");
        }
    }

    /** Sleeps for the number of seconds in its data. */
    @WorkerExecutor(taskType = "test.sleep")
    public static class Sleep implements TaskExecutor<Object, Object> {
        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            try {
                TimeUnit.SECONDS.sleep(((Number) input.getData()).longValue());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared, and still completes,
                // with "interrupted" as data instead of "slept".
                Thread.currentThread().interrupt();
                return completed(input, "interrupted");
            }
            return completed(input, "slept");
        }
    }

    /** Keeps busy for the number of seconds in its data, deaf to interruption. */
    @WorkerExecutor(taskType = "test.spin")
    public static class Spin implements TaskExecutor<Object, Object> {
        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            // Data 2 sets the deadline 2000 ms ahead.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(((Number) input.getData()).longValue());
            while (System.currentTimeMillis() < end) {
                // The busy loop checks only the clock, so an interrupt does not end it early.
                Thread.onSpinWait();
            }
            return completed(input, "spun");
        }
    }

    /** Answers with a string of the length in its data. */
    @WorkerExecutor(taskType = "test.big")
    public static class Big implements TaskExecutor<Object, Object> {
        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            // Data 5 yields "xxxxx"; intValue truncates a fractional number.
            return completed(input, "x".repeat(((Number) input.getData()).intValue()));
        }
    }

    @WorkerExecutor(taskType = "test.event")
    public static class Event implements TaskExecutor<Object, Object> {
        @Autowired
        private WorkerEventService workerEventService;

        @Override
        public TaskResult<Object> execute(TaskInput<Object> input) {
            // The event, holding the task metadata and "progress of" followed by the data, is sent
            // before the result is returned.
            workerEventService.sendEvent(input, new WorkerEvent<>(input.getMetadata(), "progress of " + input.getData()));
            return completed(input, "evented");
        }
    }
}
