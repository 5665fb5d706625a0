/*
 * Checks heap use after the latest GC on a fixed delay against a soft and a hard percentage
 * threshold. Each threshold has a counter of consecutive qualifying checks that resets the first
 * time usage falls below it. Only a GC newer than the last one seen is evaluated, so the counters
 * count GC cycles rather than timer ticks. Once the hard counter reaches its limit, the worker is
 * shut down at once. The soft counter is acted on only when the public processSoftMemoryLeak is
 * called while the worker is not busy. Then the tracker either stops queue intake and starts the
 * heartbeat, or shuts down when no heartbeat service exists.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system;

import com.dorsadex.spa.core.execution.worker.configuration.MemoryUsageTrackerProperties;
import com.dorsadex.spa.core.execution.worker.control.HeartbeatService;
import com.dorsadex.spa.core.execution.worker.control.ShutdownService;
import com.dorsadex.spa.core.execution.worker.router.TaskInputService;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
public class MemoryUsageTracker {

    private static final Logger logger = LoggerFactory.getLogger(MemoryUsageTracker.class);

    private final TaskInputService taskInputService;
    private final ResourceUsageMetricsService usageMetricsService;
    /**
     * Empty when no HeartbeatService bean exists; this decides which soft-limit branch runs.
     */
    private final Optional<HeartbeatService> heartbeatService;
    private final WorkerStateService workerStateService;
    private final ShutdownService shutdownService;

    /**
     * Read once at construction; when it is set, the scheduled check returns immediately and the
     * counters never change.
     */
    private final boolean disabled;

    private final LimitHolder hardHeapLimit;
    private final LimitHolder softHeapLimit;

    /**
     * End time of the last GC already evaluated; it stops the same GC from being counted twice
     * across timer ticks.
     */
    private long lastGcEndTime;

    @Autowired
    public MemoryUsageTracker(MemoryUsageTrackerProperties properties, TaskInputService taskInputService,
                              ResourceUsageMetricsService usageMetricsService,
                              @Autowired(required = false) Optional<HeartbeatService> heartbeatService,
                              WorkerStateService workerStateService, ShutdownService shutdownService) {
        ManagementFactory.getRuntimeMXBean();
        this.disabled = properties.isTrackingDisabled();
        // Each holder takes a usage threshold in percent and a number of consecutive GCs at or
        // above it that count as exceeded.
        this.softHeapLimit = new LimitHolder("soft heap memory", properties.getSoftHeapMemoryThreshold(), properties.getSoftHeapThresholdExceedLimit());
        this.hardHeapLimit = new LimitHolder("hard heap memory", properties.getHardHeapMemoryThreshold(), properties.getHardHeapThresholdExceedLimit());
        this.taskInputService = taskInputService;
        this.usageMetricsService = usageMetricsService;
        this.heartbeatService = heartbeatService;
        this.workerStateService = workerStateService;
        this.shutdownService = shutdownService;
    }

    @Scheduled(fixedDelayString = MemoryUsageTrackerProperties.MEMORY_HEAP_THRESHOLD_FIXED_DELAY,
               initialDelayString = MemoryUsageTrackerProperties.MEMORY_HEAP_THRESHOLD_INITIAL_DELAY)
    public void checkMemoryUsage() {
        if (disabled) {
            return;
        }
        ResourceUsageMetrics metrics = usageMetricsService.getResourceUsageMetrics();
        // Counters are updated only here, so between GCs the counters and limit checks stay
        // unchanged.
        if (metrics.getGcEndTime() > lastGcEndTime) {
            logger.trace("Resource Usage metrics: {}", metrics);
            lastGcEndTime = metrics.getGcEndTime();
            checkHeapLimits(metrics);
            // For example, with a hard limit of 3, the third consecutive GC at or above the hard
            // threshold triggers shutdown.
            if (hardHeapLimit.isLimitExceed()){
                logger.error("Hard memory limit exceed. Stop worker by force. "
                        + "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                        getWorkerAliveDuration(), hardHeapLimit.isLimitExceed(), hardHeapLimit.counter());
                shutdownService.closeContextAndStopWorker();
            }
        }
    }

    public void processSoftMemoryLeak() {
        // Both conditions must hold: the soft counter has reached its limit and no task is
        // running.
        if (softHeapLimit.isLimitExceed() && !workerStateService.isWorkerBusy()) {
            // Continues only when the worker state accepts the soft-threshold transition and
            // returns true.
            if (workerStateService.applySoftMemoryThresholdExceed()) {
                if (heartbeatService.isPresent()) {
                    logger.warn("Soft memory limit exceed. Stop listen worker queue. "
                            + "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                            getWorkerAliveDuration(), softHeapLimit.isLimitExceed(), softHeapLimit.counter());
                    // Queue listening stops before the heartbeat starts.
                    taskInputService.stopListenWorkerQueue();
                    heartbeatService.get().start();
                } else {
                    logger.warn("Soft memory limit exceed. Stop worker by force. "
                            + "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                            getWorkerAliveDuration(), softHeapLimit.isLimitExceed(), softHeapLimit.counter());
                    shutdownService.closeContextAndStopWorker();
                }
            }
        }
    }

    /**
     * Both holders are fed the same percentage and move independently; a value between the two
     * thresholds only advances the soft counter.
     */
    private void checkHeapLimits(ResourceUsageMetrics metrics) {
        double currentHeapMemoryUsage = getCurrentHeapMemoryUsagePercent(metrics);
        softHeapLimit.checkLimit(currentHeapMemoryUsage);
        hardHeapLimit.checkLimit(currentHeapMemoryUsage);
    }

    /**
     * Percentage of heap memory used after the last GC. When the heap total is unknown,
     * the allocated memory without metaspace and child processes is used as the total.
     */
    private double getCurrentHeapMemoryUsagePercent(ResourceUsageMetrics metrics) {
        // For example, 700 MB used after GC of a 1000 MB heap gives 70.0.
        if (metrics.getMemoryHeapTotal() != 0) {
            return (double) metrics.getMemoryUsedAfterGC() / metrics.getMemoryHeapTotal() * 100d;
        }
        // When the metaspace total is 0, the used metaspace stands in for it. For example, a 2048
        // MB total with 128 MB metaspace and 256 MB used by child processes leaves 1664. Then 832
        // MB after GC gives 50.0.
        long metaSize = metrics.getMemoryMetaspaceTotal() == 0 ? metrics.getMemoryMetaspaceUsedTotal() :
                metrics.getMemoryMetaspaceTotal();
        long memoryTotal = metrics.getMemoryTotal() - metaSize - metrics.getMemoryUsedChildProcesses();
        // Double division: a zero memoryTotal gives Infinity, which counts as over any threshold,
        // or NaN when usage is also 0, which resets the counters.
        return (double) metrics.getMemoryUsedAfterGC() / memoryTotal * 100d;
    }

    private Duration getWorkerAliveDuration() {
        // Measures from JVM start, which can differ from the start time held in the worker state.
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        return Duration.ofMillis(System.currentTimeMillis() - startTime);
    }

    /**
     * Counts consecutive threshold hits for one limit. The count is an AtomicInteger, so counter()
     * can be read from a thread other than the scheduler.
     */
    private static class LimitHolder {
        private final String name;
        private final double threshold;
        private final int limit;
        private final AtomicInteger counter = new AtomicInteger();

        private LimitHolder(String name, double threshold, int limit) {
            this.name = name;
            this.threshold = threshold;
            this.limit = limit;
        }

        private boolean checkLimit(double currentValue){
            // Inclusive: with a threshold of 80, a value of exactly 80.0 counts as a hit.
            if (currentValue >= threshold) {
                // The increment is a log argument, so it runs whatever the debug level is, because
                // arguments are evaluated before the call.
                logger.debug("Increase {} counter to {}, memory percent after gc: {}",
                        name, counter.incrementAndGet(), currentValue);
                return true;
            } else {
                logger.debug("Reset {} counter, memory percent after gc: {}", name, currentValue);
                counter.set(0);
                return false;
            }
        }

        private boolean isLimitExceed() {
            // A limit of 0 reports exceeded even before any check; a limit of 3 does so from the
            // third consecutive hit.
            return counter.get() >= limit;
        }

        private int counter() {
            return counter.get();
        }
    }

}
