package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.logging.utils.mdc.MDCVariables;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.spa.core.execution.worker.registry.WorkerExecutorRegistry;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Raw TaskResult and TaskExecutor types are used below.
 */
@SuppressWarnings("unchecked")
@Service
@Profile("execution-worker")
public class TaskProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TaskProcessor.class);

    @Autowired
    private WorkerExecutorRegistry workerExecutorRegistry;

    @Autowired
    private WorkerStateService workerStateService;

    @Autowired
    private ActiveTaskHandlerService activeTaskHandlerService;


    /**
     * The thread id and task UUID are registered with the worker state before the executor is
     * looked up. This happens even when the lookup then fails.
     */
    public TaskResult processTask(TaskInput taskInput) {

        Long threadId = Thread.currentThread().getId();
        String taskUuid = taskInput.getTaskUuid();
        beforeTaskProcess(threadId, taskUuid);

        logger.info("Incoming Task - Type: {}, Id: {}", taskInput.getTaskType(), taskUuid);

        return executeTask(taskInput);
    }


    /**
     * Builds a failed result for a message that could not be processed
     *
     * @param msg message to log
     * @param e   exception
     * @return failed task result
     */
    public TaskResult<Object> processFailure(String msg, Throwable e) {
        // Unlike the failures built in executeTask, this result carries no task input.
        return TaskResult.failed(TaskError.from(msg, e));
    }


    /**
     * Marks required states before processing task
     */
    protected void beforeTaskProcess(Long threadId, String taskUuid) {
        workerStateService.registryTask(threadId, taskUuid);
    }


    /**
     * Executes the task with the executor registered for its task type
     *
     * @param taskInput the task input
     * @return the task result
     */
    private TaskResult executeTask(TaskInput taskInput) {
        TaskExecutor executor;
        try {
            // An IllegalArgumentException from the registry means no executor exists for the type.
            // It becomes a failed result instead of propagating.
            executor = this.workerExecutorRegistry.getExecutorByTaskType(taskInput.getTaskType());
        } catch (IllegalArgumentException e) {
            logger.error("Can't find worker for task type {}", taskInput.getTaskType());
            return TaskResult.failed(taskInput, TaskError.from("Can't find worker for task type " + taskInput.getTaskType(), e));
        }

        // Prepare executor class name for current thread to print in logs
        try (MDCVariables mdcVars = MDCVariables.noPrefix().put("bep_executor_class", executor.getClass().getName())) {

            logger.info("Routing task to {} executor", executor.getClass().getName());
            // Any Exception from the executor becomes a failed result. Errors still propagate.
            try {
                return activeTaskHandlerService.processAndTrackTask(executor, taskInput);
            } catch (Exception e) {
                logger.error("Error in task executor", e);
                return TaskResult.failed(taskInput, TaskError.from("Error in task executor", e));
            }
        }
    }
}
