/*
 * Routes an incoming task to the executor registered for its type and returns the result, turning
 * failures into a failed TaskResult instead of throwing. processTask registers the current thread
 * with AppStateService. executeTask then looks up the executor and passes it to
 * ActiveTaskHandlerService, which runs and tracks it. processFailure builds a failed result for a
 * message that could not become a task, copying the message headers into the result's metadata.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.logging.utils.mdc.MDCVariables;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.spa.core.execution.worker.logging.WorkerLoggingVars;
import com.dorsadex.spa.core.execution.worker.registry.WorkerExecutorRegistry;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
public class TaskProcessor {
    private static final Logger logger = LoggerFactory.getLogger(TaskProcessor.class);

    @Autowired
    private WorkerExecutorRegistry workerExecutorRegistry;

    @Autowired
    private AppStateService appStateService;

    @Autowired
    private ActiveTaskHandlerService activeTaskHandlerService;

    public TaskResult processTask(TaskInput taskInput) {
        // This is the calling thread's id, not that of the pool thread that will later run the
        // executor.
        Long threadId = Thread.currentThread().getId();
        String taskUuid = taskInput.getTaskUuid();

        beforeTaskProcess(threadId, taskUuid);

        logger.info("Incoming Task - Type: {}, Id: {}", taskInput.getTaskType(), taskUuid);

        return executeTask(taskInput);
    }

    public TaskResult<Object> processFailure(Message inputMessage, String msg, Throwable e) {
        Map<String, Object> headers = inputMessage.getMessageProperties().getHeaders();

        // This failed result is built without a TaskInput, so the copied headers are the only
        // message context it carries.
        TaskResult<Object> failedResult = TaskResult.failed(TaskError.from(msg, e));
        failedResult.getMetadata().putAll(headers);

        return failedResult;
    }

    /**
     * Protected so that subclasses can extend the registration done before each task.
     */
    protected void beforeTaskProcess(Long threadId, String taskUuid) {
        appStateService.registryTask(threadId, taskUuid);
    }

    private TaskResult executeTask(TaskInput taskInput) {
        TaskExecutor executor;
        try {
            executor = workerExecutorRegistry.getExecutorByTaskType(taskInput.getTaskType());
        } catch (IllegalArgumentException e) {
            logger.error("Can't find worker for task type {}", taskInput.getTaskType());
            return TaskResult.failed(taskInput, TaskError.from("Can't find worker for task type " + taskInput.getTaskType(), e));
        }

        // The executor class is put in the MDC for the routing block; ActiveTaskHandlerService
        // copies the MDC into the execution thread, so executor logs carry it too.
        try (MDCVariables mdcVars = MDCVariables.noPrefix()
                .put(WorkerLoggingVars.PARAM_EXECUTOR_CLASS, executor.getClass().getName())) {
            logger.info("Routing task to {} executor", executor.getClass().getName());
            try {
                return activeTaskHandlerService.processAndTrackTask(executor, taskInput);
            } catch (Exception e) {
                logger.error("Error in task executor", e);
                return TaskResult.failed(taskInput, TaskError.from("Error in task executor", e));
            }
        }
    }
}
