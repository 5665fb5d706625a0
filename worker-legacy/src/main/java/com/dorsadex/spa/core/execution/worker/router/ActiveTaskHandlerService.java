/*
 * Runs each task on a dedicated pool thread while the calling thread waits for the result,
 * optionally bounded by a per-task limit in seconds taken from the task metadata. A second pool
 * runs one monitoring loop per task. That loop sends repeated too-long warnings and cancels the
 * task when TaskStatusService says it should be interrupted. The shared results map is how the
 * monitor finds the task's Future. runningTasks shows whether the task thread is still inside
 * execute, even after its Future was cancelled. If a timed-out task's thread does not stop, the
 * worker is taken out of service.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.control.HeartbeatService;
import com.dorsadex.spa.core.execution.worker.control.ShutdownService;
import com.dorsadex.spa.core.execution.worker.event.GenericWorkerEventType;
import com.dorsadex.spa.core.execution.worker.event.WorkerEventService;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;
import com.dorsadex.spa.core.execution.worker.utils.ApplicationUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Monitors the limit on the task execution time.
 */
@Service
@Profile("execution-worker")
public class ActiveTaskHandlerService {
    private static final Logger logger = LoggerFactory.getLogger(ActiveTaskHandlerService.class);

    @Autowired
    private WorkerEventService workerEventService;
    @Autowired
    private TaskInputService taskInputService;
    @Autowired
    private WorkerStateService workerStateService;
    @Autowired
    private ShutdownService shutdownService;
    @Autowired(required = false)
    private Optional<HeartbeatService> heartbeatService;
    @Autowired
    private TaskStatusService taskStatusService;
    @Autowired
    private ExecutionTaskProperties executionTaskProperties;

    /**
     * Both pools get the configured execution thread count, the same property TaskInputService
     * uses for its consumer count.
     */
    private ExecutorService monitoringExecutors;
    private ExecutorService taskProcessingExecutors;

    private final Map<String, Future<TaskResult>> results = new ConcurrentHashMap<>();
    /**
     * The task thread itself adds and removes its UUID, so the UUID stays here while execute is
     * still running, even after cancel.
     */
    private final Set<String> runningTasks = ConcurrentHashMap.newKeySet();

    @PostConstruct
    public void init() {
        monitoringExecutors = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());
        taskProcessingExecutors = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());
    }

    @PreDestroy
    public void tearDown() {
        monitoringExecutors.shutdownNow();
        taskProcessingExecutors.shutdownNow();
    }

    public TaskResult processAndTrackTask(TaskExecutor executor, TaskInput taskInput) throws Exception {
        // When present, the limit is in seconds and must be an Integer; any other type fails the
        // cast below with ClassCastException.
        Object processingLimit = taskInput.getMetadata().get("_taskProcessingTimeLimit");
        String taskUuid = taskInput.getTaskUuid();

        try {
            long taskExecutionStartTime = System.currentTimeMillis();
            logger.debug("Starting dedicated task '{}' execution thread, start time '{}'", taskUuid, taskExecutionStartTime);
            Future<TaskResult> taskResultFuture = taskProcessingExecutors.submit(() -> {
                runningTasks.add(taskUuid);
                try {
                    return executor.execute(taskInput);
                } finally {
                    runningTasks.remove(taskUuid);
                }
            });
            // Registered before the monitor is submitted so the monitor finds the Future; without
            // an entry the monitor would return at once.
            results.put(taskUuid, taskResultFuture);

            taskStatusService.addProcessingTask(taskUuid);
            monitoringExecutors.submit(() -> monitorTaskExecutionTime(taskExecutionStartTime, taskInput));

            if (processingLimit != null) {
                int limitSeconds = (Integer) processingLimit;
                logger.debug("Task '{}' execution time limit was configured to '{}s'", taskUuid, limitSeconds);
                // An exception thrown by the task reaches the caller wrapped in
                // ExecutionException.
                return taskResultFuture.get(limitSeconds, TimeUnit.SECONDS);
            } else {
                return taskResultFuture.get();
            }
        } catch (TimeoutException e) {
            logger.error("Task processing time limit exceeded, cancel task processing");
            // cancel returns false when the Future is already done. If it is not cancelled either,
            // the task finished just after the timeout, so its real result is returned.
            if (!results.get(taskUuid).cancel(true) && !results.get(taskUuid).isCancelled()) {
                return results.get(taskUuid).get(); // the task ended before it could be cancelled
            }
            // a cancelled task whose thread ignores the interruption is still running after the wait
            TimeUnit.MILLISECONDS.sleep(executionTaskProperties.getTaskCancellationTimeoutMillis());
            if (runningTasks.contains(taskUuid)) {
                logger.error("Could not stop task execution thread, worker shutdown will be initiated!");
                initiateWorkerShutdown();
            }

            return TaskResult.failed(taskInput, TaskError.from("Task was exceed it's configured processing time limit and was canceled"));
        } catch (CancellationException e) {
            // Reached when the monitor cancelled the Future. If the interrupt condition still
            // holds, wait for the task to be reported complete before returning.
            if (taskStatusService.isInterruptTaskExecution(taskInput)) {
                taskStatusService.awaitCompleteInterruptedTask(taskUuid);
            }

            return TaskResult.interrupted(taskInput);
        } finally {
            // Runs on every path, including normal returns, so the UUID does not stay in either
            // map.
            results.remove(taskUuid);
            taskStatusService.removeCompletedTask(taskUuid);
        }
    }


    /**
     * Periodically check current task execution time. If it's too long, trigger worker warning event.
     */
    private void monitorTaskExecutionTime(long taskExecutionStartTime, TaskInput<?> taskInput) {
        try {
            Future<TaskResult> taskResultFuture = results.get(taskInput.getTaskUuid());
            if (taskResultFuture != null) {
                // Starting at 0 makes the first warning fire as soon as the alarm threshold is
                // crossed.
                long lastTimeMessage = 0;
                while (!taskResultFuture.isDone()) {
                    long currentProcessingTime = System.currentTimeMillis() - taskExecutionStartTime;
                    // Example: with a 60 s threshold, a 10 s check interval and a 300 s alert
                    // interval, the first warning goes out at about 60 to 70 s and the next one
                    // about 300 s later.
                    if (currentProcessingTime > TimeUnit.SECONDS.toMillis(executionTaskProperties.getExecutionAlarmThresholdSeconds())) {
                        lastTimeMessage = triggerMessageIfNecessary(lastTimeMessage, currentProcessingTime, taskInput);
                    }
                    if (taskStatusService.isInterruptTaskExecution(taskInput)) {
                        // A cancelled Future counts as done, so the loop ends on its next check.
                        taskResultFuture.cancel(true);
                    }
                    TimeUnit.SECONDS.sleep(executionTaskProperties.getExecutionTimeCheckIntervalSeconds());
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Monitoring thread was interrupted", e);
            // Restores the interrupt flag, which tearDown's shutdownNow can trigger, and ends
            // monitoring.
            Thread.currentThread().interrupt();
        }
    }

    private long triggerMessageIfNecessary(long lastTimeMessage, long currentProcessingTime, TaskInput<?> taskInput) {
        if ((System.currentTimeMillis() - lastTimeMessage) > TimeUnit.SECONDS.toMillis(executionTaskProperties.getExecutionTimeAlertIntervalSeconds())) {
            lastTimeMessage = System.currentTimeMillis();

            String message = String.format("Task '%s' processing time %sms is too long!", taskInput.getTaskUuid(), currentProcessingTime);
            logger.warn(message);

            workerEventService.sendGenericEvent(taskInput, message, GenericWorkerEventType.COMMON);
        }
        return lastTimeMessage;
    }

    private void initiateWorkerShutdown() {
        // In cluster mode with a heartbeat bean, the process stays up: the state records an
        // emergency stop, queue consumption is paused and the heartbeat starts. Otherwise a
        // shutdown is requested.
        if (ApplicationUtils.isCluster() && heartbeatService.isPresent()) {
            workerStateService.applyTaskProcessingTimeLimitExceededEmergencyStop();
            taskInputService.stopListenWorkerQueue();
            heartbeatService.get().start();
        } else {
            shutdownService.requestShutdown();
        }
    }
}
