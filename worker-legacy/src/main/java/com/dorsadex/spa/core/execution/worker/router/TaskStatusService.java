/*
 * Decides from the BP instance status whether a task should be skipped or interrupted, and keeps a
 * completion flag for each running task. Both decisions come down to isBpInstanceNotActive, each
 * gated by its own configuration switch. ActiveTaskHandlerService registers a task with
 * addProcessingTask and removes it with removeCompletedTask. notifyTaskComplete sets the flag that
 * awaitCompleteInterruptedTask polls. If the flag is not set in time, the worker is shut down.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusService;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.control.ShutdownService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Monitors the task status from BP instance status.
 */
@Component
public class TaskStatusService {

    private static final Logger logger = LoggerFactory.getLogger(TaskStatusService.class);

    @Lazy
    @Autowired
    private BpInstanceStatusService bpInstanceStatusService;
    @Autowired
    private ExecutionTaskProperties executionTaskProperties;
    @Autowired
    private ShutdownService shutdownService;

    /**
     * Maps a task UUID to its completion flag: false on registration, true after
     * notifyTaskComplete.
     */
    private final Map<String, AtomicBoolean> processingTasks = new ConcurrentHashMap<>();


    /**
     * This public variant logs why a task is skipped.
     */
    public boolean isSkipTaskExecution(TaskInput<?> taskInput) {
        return isSkipTaskExecution(taskInput, true);
    }

    /**
     * Monitors the condition of the task being executed. If it returns true, the task will be interrupted.
     *
     * @return isInterruptTaskExecution boolean value
     */
    public boolean isInterruptTaskExecution(TaskInput<?> taskInput) {
        // Nothing is logged here because the monitor calls this on every check interval. A failed
        // status lookup counts as not interrupted instead of propagating.
        try {
            return executionTaskProperties.isMonitorInterruptedTaskEnabled() &&
                    isSkipTaskExecution(taskInput, false);
        } catch (Exception ex) {
            logger.error("Error during checking task status for task: {}", taskInput.getTaskUuid(), ex);
            return false;
        }
    }

    /**
     * Waits for the interrupted task to complete; stops the worker if it doesn't complete within the timeout.
     */
    public void awaitCompleteInterruptedTask(String taskUuid) {
        // Example: a 60 s timeout with a 10 s check interval allows about six polls before the
        // final check.
        long exitTime = System.currentTimeMillis() +
                TimeUnit.SECONDS.toMillis(executionTaskProperties.getExecutionMonitorInterruptTaskTimeoutSeconds());
        try {
            while (System.currentTimeMillis() < exitTime) {

                if (isInterruptedTaskCompleted(taskUuid)) {
                    break;
                }

                TimeUnit.SECONDS.sleep(executionTaskProperties.getExecutionTimeCheckIntervalSeconds());
            }

            // Checked once more after the loop, so a completion during the last sleep still avoids
            // the shutdown.
            if (!isInterruptedTaskCompleted(taskUuid)) {
                logger.warn("Worker will be killed, because interrupted task {} has not been processed " +
                                "for suitable timeout: {}", taskUuid,
                        executionTaskProperties.getExecutionMonitorInterruptTaskTimeoutSeconds());
                shutdownService.closeContextAndStopWorker();
            }
        } catch (InterruptedException e) {
            logger.warn("monitorInterruptedTask thread was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    public void addProcessingTask(String taskUuid) {
        // Replaces any earlier flag for the same UUID with a fresh false.
        processingTasks.put(taskUuid, new AtomicBoolean(false));
    }

    public void notifyTaskComplete(String taskUuid) {
        if (processingTasks.containsKey(taskUuid)) {
            processingTasks.get(taskUuid).set(true);
        } else {
            logger.warn("Task with uuid {} isn't existed in processingTasks collection.", taskUuid);
        }
    }

    public void removeCompletedTask(String taskUuid) {
        if (processingTasks.containsKey(taskUuid)) {
            processingTasks.remove(taskUuid);
        } else {
            logger.warn("Task with uuid {} isn't existed in processingTasks collection.", taskUuid);
        }
    }

    /**
     * The UUID must be registered, which is the case between addProcessingTask and
     * removeCompletedTask.
     */
    private boolean isInterruptedTaskCompleted(String taskUuid) {
        return processingTasks.get(taskUuid).get();
    }

    private boolean isSkipTaskExecution(TaskInput<?> taskInput, boolean isLogRequired) {
        return executionTaskProperties.isCheckBpStatusEnabled() &&
                (isBpInstanceNotActive(taskInput, isLogRequired));
    }

    /**
     * Checks whether the task's BP instance has a status other than 'ACTIVE'.
     */
    private boolean isBpInstanceNotActive(TaskInput<?> taskInput, boolean isLogRequired) {
        // A task with no BP instance UUID in its metadata is never treated as inactive. A null
        // status from the lookup counts as not ACTIVE.
        String bpUuid = (String) taskInput.getMetadata().get("_bpInstanceUuid");
        if (bpUuid != null) {
            BpInstanceStatus status = bpInstanceStatusService.getBpInstanceStatus(bpUuid);
            if (status != BpInstanceStatus.ACTIVE) {
                if (isLogRequired) {
                    logger.warn("Skip processing task {} because BP {} has status {}",
                            taskInput.getTaskUuid(), bpUuid, status);
                }
                return true;
            }
        }
        return false;
    }
}
