/*
 * Runs each task on a pooled thread and waits for its result, with an optional per-task time
 * limit. A second pool watches each task, sending slow-task alerts and cancelling tasks flagged
 * for interruption. processAndTrackTask registers the task with TaskStatusService, then stores its
 * Future in results and its thread in threads, both keyed by task UUID, so the monitor and the
 * timeout path can reach them. On timeout it cancels the task and starts a worker shutdown if the
 * thread still looks RUNNABLE after a grace period. On cancellation it may wait for the
 * interrupted task to finish, and its finally block clears all per-task state.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.logging.utils.mdc.MDCVariables;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.event.GenericWorkerEventType;
import com.dorsadex.spa.core.execution.worker.event.WorkerEventService;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
public class ActiveTaskHandlerService {
    private static final Logger logger = LoggerFactory.getLogger(ActiveTaskHandlerService.class);

    @Autowired
    private WorkerEventService workerEventService;

    @Autowired
    private TaskInputService taskInputService;

    @Autowired
    private AppStateService appStateService;

    @Autowired
    private ShutdownService shutdownService;

    /**
     * Empty when no HeartbeatService bean exists, in which case initiateWorkerShutdown always
     * takes the plain shutdown path.
     */
    @Autowired(required = false)
    private Optional<HeartbeatService> heartbeatService;

    @Autowired
    private TaskStatusService taskStatusService;

    @Autowired
    private ExecutionTaskProperties executionTaskProperties;

    private ExecutorService monitoringExecutors;
    private ExecutorService taskProcessingExecutors;
    private final Map<String, Future<TaskResult>> results = new ConcurrentHashMap<>();
    private final Map<String, Thread> threads = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // Both pools get the same size, so each task that runs at once can have its own monitor
        // thread; any extra tasks or monitors queue.
        monitoringExecutors = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());
        taskProcessingExecutors = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());
    }

    @PreDestroy
    public void tearDown() {
        // shutdownNow interrupts both running executors and monitor loops when the context closes.
        monitoringExecutors.shutdownNow();
        taskProcessingExecutors.shutdownNow();
    }

    public TaskResult processAndTrackTask(TaskExecutor executor, TaskInput taskInput) throws Exception {
        // If present, the value must be an Integer number of seconds, because it is cast at the
        // timed wait below.
        Object processingLimit = taskInput.getMetadata().get("_taskProcessingTimeLimit");
        String taskUuid = taskInput.getTaskUuid();

        try {
            long taskExecutionStartTime = System.currentTimeMillis();
            logger.debug("Starting dedicated task '{}' execution thread, start time '{}'", taskUuid, taskExecutionStartTime);

            // MDC is thread-local, so the caller's context is copied here and reapplied inside the
            // pool thread; an absent context becomes an empty map.
            Map<String, String> mdcContextMap = Optional.ofNullable(MDC.getCopyOfContextMap()).orElse(new HashMap<>());

            // Registered before submitting, so the notifyTaskComplete call in the task's finally
            // block always finds an entry.
            taskStatusService.addProcessingTask(taskUuid);
            Future<TaskResult> taskResultFuture = taskProcessingExecutors.submit(() -> {
                // Recorded so the timeout path can check whether this thread is still running the
                // task after cancellation.
                threads.put(taskUuid, Thread.currentThread());
                try (MDCVariables mdcVars = MDCVariables.noPrefix().putAll(mdcContextMap)) {
                    return executor.execute(taskInput);
                } finally {
                    threads.remove(taskUuid);
                    // Sets the completion flag that awaitCompleteInterruptedTask polls, whether
                    // the executor returned or threw.
                    taskStatusService.notifyTaskComplete(taskUuid);
                }
            });
            // Stored before the monitor is submitted, because monitorTaskExecutionTime returns at
            // once when it finds no Future for the task.
            results.put(taskUuid, taskResultFuture);

            monitoringExecutors.submit(() -> monitorTaskExecutionTime(taskExecutionStartTime, taskInput));

            if (processingLimit != null) {
                int limitSeconds = (Integer) processingLimit;
                logger.debug("Task '{}' execution time limit was configured to '{}s'", taskUuid, limitSeconds);
                // For example, a limit of 30 waits at most 30 seconds, then jumps to the
                // TimeoutException handler.
                return taskResultFuture.get(limitSeconds, TimeUnit.SECONDS);
            } else {
                return taskResultFuture.get();
            }
        } catch (TimeoutException e) {
            logger.error("Task processing time limit exceeded, cancel task processing");
            // cancel returns false only when the Future has already finished. If it was not
            // cancelled either, the task completed in the race window and its real result is
            // returned; an executor failure then surfaces as ExecutionException from get.
            if (!results.get(taskUuid).cancel(true) && !results.get(taskUuid).isCancelled()) {
                return results.get(taskUuid).get(); // the task ended before it could be cancelled
            }
            // The thread is read before the grace sleep so that, afterwards, identity shows
            // whether this same task is still occupying it.
            Thread taskThread = threads.get(taskUuid);
            // Gives the interrupted executor the configured cancellation timeout to react to the
            // interrupt before its thread is inspected.
            TimeUnit.MILLISECONDS.sleep(executionTaskProperties.getTaskCancellationTimeoutMillis());
            // the task's thread leaves the map when the task ends, and may run other tasks after it
            if (taskThread != null && threads.get(taskUuid) == taskThread && taskThread.getState().equals(Thread.State.RUNNABLE)) {
                logger.error("Could not stop task execution thread, worker shutdown will be initiated!");
                initiateWorkerShutdown();
            }

            // Returned even when a shutdown was just initiated, so the caller still gets a failed
            // result for the message.
            return TaskResult.failed(taskInput, TaskError.from("Task was exceed it's configured processing time limit and was canceled"));
        } catch (CancellationException e){
            if (taskStatusService.isInterruptTaskExecution(taskInput)){
                // Blocks until the task body finishes or the interrupt timeout passes; the
                // completion entry must still exist, so this runs before the finally block removes
                // it.
                taskStatusService.awaitCompleteInterruptedTask(taskUuid);
            }
            return TaskResult.interrupted(taskInput);
        } finally {
            // Runs on every exit path, including exceptions from get, so no per-task entries
            // outlive the call.
            results.remove(taskUuid);
            threads.remove(taskUuid);
            taskStatusService.removeCompletedTask(taskUuid);
        }
    }

    /**
     * Polls until the task's Future is done, alerting once the threshold is passed and cancelling
     * the task when interruption is requested. Detection lags by up to one check interval; for
     * example, with a 5-second interval a flag raised just after a check is acted on about 5
     * seconds later.
     */
    private void monitorTaskExecutionTime(long taskExecutionStartTime, TaskInput<?> taskInput) {
        try {
            Future<TaskResult> taskResultFuture = results.get(taskInput.getTaskUuid());

            if (taskResultFuture != null) {
                // Zero makes the first alert fire as soon as the threshold is crossed, because the
                // current time minus zero exceeds any alert interval.
                long lastTimeMessage = 0;
                while (!taskResultFuture.isDone()) {
                    long currentProcessingTime = System.currentTimeMillis() - taskExecutionStartTime;

                    // For example, with a 60-second threshold, alerts start only once the task has
                    // run longer than 60000 ms.
                    if (currentProcessingTime > TimeUnit.SECONDS.toMillis(executionTaskProperties.getExecutionAlarmThresholdSeconds())) {
                        lastTimeMessage = triggerMessageIfNecessary(lastTimeMessage, currentProcessingTime, taskInput);
                    }

                    if (taskStatusService.isInterruptTaskExecution(taskInput)){
                        taskResultFuture.cancel(true);
                    }

                    TimeUnit.SECONDS.sleep(executionTaskProperties.getExecutionTimeCheckIntervalSeconds());
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Monitoring thread was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throttles alerts. With a 300-second alert interval, a task crossing a 60-second threshold
     * alerts at about 60 s, then at about 360 s, and so on. Returns the new or unchanged timestamp
     * for the caller's loop to carry.
     */
    private long triggerMessageIfNecessary(long lastTimeMessage, long currentProcessingTime, TaskInput<?> taskInput) {
        if (System.currentTimeMillis() - lastTimeMessage > TimeUnit.SECONDS.toMillis(executionTaskProperties.getExecutionTimeAlertIntervalSeconds())) {
            lastTimeMessage = System.currentTimeMillis();
            String message = String.format("Task '%s' processing time %sms is too long!", taskInput.getTaskUuid(), currentProcessingTime);
            logger.warn(message);
            workerEventService.sendGenericEvent(taskInput, message, GenericWorkerEventType.COMMON);
        }

        return lastTimeMessage;
    }

    /**
     * In a cluster with a heartbeat bean, the worker marks an emergency stop, stops taking queue
     * messages and starts the heartbeat instead of exiting; otherwise it requests a normal
     * shutdown.
     */
    private void initiateWorkerShutdown() {
        if (ApplicationUtils.isCluster() && heartbeatService.isPresent()) {
            appStateService.applyTaskProcessingTimeLimitExceededEmergencyStop();
            taskInputService.stopListenWorkerQueue();
            heartbeatService.get().start();
        } else {
            shutdownService.requestShutdown();
        }
    }
}
