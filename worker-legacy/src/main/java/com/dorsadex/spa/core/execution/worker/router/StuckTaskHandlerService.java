/*
 * Runs each task on a pool thread so the caller can wait with an optional per-task time limit,
 * while a second pool periodically logs and publishes an event for tasks running past an alarm
 * threshold. The task's future sits in a shared map keyed by task UUID for the duration of the
 * call, which is how the monitor finds it. A separate set records which tasks are actually
 * executing on a thread. When the limit passes, the future is cancelled, and if the thread still
 * counts as running after a short wait, the worker is taken out of service.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"execution-worker"})
public class StuckTaskHandlerService {

    private static final Logger logger = LoggerFactory.getLogger(StuckTaskHandlerService.class);

    @Autowired
    private WorkerEventService workerEventService;

    @Autowired
    private TaskInputService taskInputService;

    @Autowired
    private WorkerStateService workerStateService;

    @Autowired
    private ShutdownService shutdownService;

    // Present only when a heartbeat bean exists; initiateWorkerShutdown uses it to choose the
    // cluster path.
    @Autowired(required = false)
    private Optional<HeartbeatService> heartbeatService;

    @Value("${execution.task.processing.alarm.threshold.seconds:3600}")
    private Integer executionAlarmThresholdSeconds;

    @Value("${execution.task.processing.time.check-interval.seconds:5}")
    private Integer executionTimeCheckIntervalSeconds;

    // The same count sizes both pools, so with the default of 1 a second task waits in the queue
    // until the first finishes, and its monitor waits likewise.
    @Value("${execution.task.queue.input.num-threads:1}")
    private Integer numThreads;

    @Value("${execution.task.cancellation.timeout.millis:500}")
    private long taskCancellationTimeoutMillis;

    private ExecutorService monitoringExecutors;

    private ExecutorService taskProcessingExecutors;

    // Holds futures only while their processTaskWithStuckControl call is in progress; the finally
    // block removes each entry.
    private final Map<String, Future<TaskResult>> results = new ConcurrentHashMap<>();

    // Filled from inside the task thread itself, so it reflects real execution rather than
    // submission; a task cancelled before it started never appears here.
    private final Set<String> runningTasks = ConcurrentHashMap.newKeySet();

    @PostConstruct
    public void init() {
        monitoringExecutors = Executors.newFixedThreadPool(numThreads);
        taskProcessingExecutors = Executors.newFixedThreadPool(numThreads);
    }

    @PreDestroy
    public void tearDown() {
        monitoringExecutors.shutdownNow();
        taskProcessingExecutors.shutdownNow();
    }

    public TaskResult processTaskWithStuckControl(TaskExecutor executor, TaskInput taskInput) throws Exception {
        Object processingLimit = taskInput.getMetadata().get("_taskProcessingTimeLimit");
        String taskUuid = taskInput.getTaskUuid();
        try {
            long taskExecutionStartTime = System.currentTimeMillis();
            logger.debug("Starting dedicated task '{}' execution thread, start time '{}'", taskUuid, taskExecutionStartTime);
            // Exceptions thrown by execute reach the caller through get as an ExecutionException,
            // which is not caught below.
            Future<TaskResult> taskResultFuture = taskProcessingExecutors.submit(() -> {
                runningTasks.add(taskUuid);
                try {
                    return executor.execute(taskInput);
                } finally {
                    runningTasks.remove(taskUuid);
                }
            });
            results.put(taskUuid, taskResultFuture);
            // Periodically reports tasks that run longer than the alarm threshold
            monitoringExecutors.submit(() -> {
                monitorTaskExecutionTime(taskExecutionStartTime, taskInput);
            });
            if (processingLimit != null) {
                // The metadata value must be an Integer; any other type makes this cast throw
                // ClassCastException, which leaves the method after the finally cleanup.
                int limitSeconds = (int) processingLimit;
                logger.debug("Task '{}' execution time limit was configured to '{}s'", taskUuid, limitSeconds);
                // With a limit of 30 the caller waits at most 30 s from this call, so time spent
                // queued behind other tasks counts against the limit.
                return taskResultFuture.get(limitSeconds, TimeUnit.SECONDS);
            } else {
                return taskResultFuture.get();
            }
        } catch (TimeoutException e) {
            logger.error("Task processing time limit exceeded, cancel task processing");
            // cancel returns false when the future has already completed, so the real result, or
            // its exception, is returned instead of a failure.
            if (!results.get(taskUuid).cancel(true)) {
                return results.get(taskUuid).get(); // the task ended before it could be cancelled
            }
            // a cancelled task whose thread ignores the interruption is still running after the wait
            TimeUnit.MILLISECONDS.sleep(taskCancellationTimeoutMillis);
            // With the default of 500 ms, a thread that ignores the interrupt is still in
            // runningTasks here, because only the task's own finally block removes it.
            if (runningTasks.contains(taskUuid)) {
                logger.error("Could not stop task execution thread, worker shutdown will be initiated!");
                initiateWorkerShutdown();
            }
            return TaskResult.failed(taskInput, TaskError.from("Task was exceed it's configured processing time limit and" +
                    " was canceled"));
        } finally {
            // Once removed, a monitor that starts late finds no future and returns at once.
            results.remove(taskUuid);
        }
    }


    private void monitorTaskExecutionTime(long taskExecutionStartTime, TaskInput taskInput) {
        try {
            Future<TaskResult> taskResultFuture = results.get(taskInput.getTaskUuid());
            if (taskResultFuture != null) {
                // With the defaults of 3600 s and 5 s, nothing is reported for the first hour,
                // then a warning and event follow about every 5 s until the future completes.
                while (!taskResultFuture.isDone()) {
                    long currentProcessingTime = System.currentTimeMillis() - taskExecutionStartTime;
                    if (currentProcessingTime > TimeUnit.SECONDS.toMillis(executionAlarmThresholdSeconds)) {
                        String message = String.format("Task '%s' processing time %sms is too long!",
                                taskInput.getTaskUuid(),
                                currentProcessingTime);
                        logger.warn(message);
                        workerEventService.sendGenericEvent(taskInput, message,
                                GenericWorkerEventType.COMMON);
                    }
                    TimeUnit.SECONDS.sleep(executionTimeCheckIntervalSeconds);
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Monitoring thread was interrupted", e);
            // Restores the interrupt flag so the pool thread still sees it after shutdownNow.
            Thread.currentThread().interrupt();
        }
    }

    private void initiateWorkerShutdown() {
        // The cluster branch keeps the process alive: it records the emergency stop, stops
        // consuming the input queue and starts the heartbeat. Otherwise a full shutdown is
        // requested.
        if (ApplicationUtils.isCluster() && heartbeatService.isPresent()) {
            workerStateService.applyTaskProcessingTimeLimitExceededEmergencyStop();
            taskInputService.stopListenWorkerQueue();
            heartbeatService.get().start();
        } else {
            shutdownService.requestShutdown();
        }
    }
}
