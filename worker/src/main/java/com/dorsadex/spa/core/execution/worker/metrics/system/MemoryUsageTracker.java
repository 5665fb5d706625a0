/*
 * Watches heap use after garbage collection and reacts when it stays high. checkMemoryUsage runs
 * on a schedule and works only when a newer GC end time appears. It then computes the heap
 * percentage and feeds it to a soft and a hard LimitHolder, each of which counts consecutive
 * readings at or above its threshold. If the hard count reaches its limit, the app shuts down at
 * once. processSoftMemoryLeak is public and is not scheduled here. It acts on the soft count or on
 * any additional tracker, and only when the app is not busy and the app state accepts the
 * soft-threshold change. It then stops listening to the worker queue and starts heartbeats, or
 * shuts down if no heartbeat service exists.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system;

import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.worker.configuration.MemoryUsageTrackerProperties;
import com.dorsadex.spa.core.execution.worker.router.TaskInputService;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.List;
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
    private final Optional<HeartbeatService> heartbeatService;
    private final AppStateService appStateService;
    private final ShutdownService shutdownService;

    /**
     * This is empty when no AdditionalMemoryUsageTracker beans exist, so the extra checks never
     * report a breach.
     */
    private final Optional<List<AdditionalMemoryUsageTracker>> additionalMemoryUsageTracker;

    private final boolean disabled;
    private final boolean additionalMemoryTrackingDisabled;
    private final LimitHolder hardHeapLimit;
    private final LimitHolder softHeapLimit;

    /**
     * Holds the last GC end time that was processed. It starts at 0, so the first reading with a
     * positive end time is evaluated.
     */
    private long lastGcEndTime;

    @Autowired
    public MemoryUsageTracker(MemoryUsageTrackerProperties properties,
                              TaskInputService taskInputService,
                              ResourceUsageMetricsService usageMetricsService,
                              @Autowired(required = false) Optional<HeartbeatService> heartbeatService,
                              AppStateService appStateService,
                              ShutdownService shutdownService,
                              @Autowired(required = false) Optional<List<AdditionalMemoryUsageTracker>> additionalMemoryUsageTracker) {
        ManagementFactory.getRuntimeMXBean();
        this.disabled = properties.isTrackingDisabled();
        this.additionalMemoryTrackingDisabled = properties.isAdditionalMemoryTrackingDisabled();
        // Each threshold is a heap percentage, and each limit is how many consecutive
        // over-threshold readings count as exceeded.
        this.softHeapLimit = new LimitHolder("soft heap memory", properties.getSoftHeapMemoryThreshold(), properties.getSoftHeapThresholdExceedLimit());
        this.hardHeapLimit = new LimitHolder("hard heap memory", properties.getHardHeapMemoryThreshold(), properties.getHardHeapThresholdExceedLimit());
        this.taskInputService = taskInputService;
        this.usageMetricsService = usageMetricsService;
        this.heartbeatService = heartbeatService;
        this.appStateService = appStateService;
        this.shutdownService = shutdownService;
        this.additionalMemoryUsageTracker = additionalMemoryUsageTracker;
    }

    @Scheduled(fixedDelayString = MemoryUsageTrackerProperties.MEMORY_HEAP_THRESHOLD_FIXED_DELAY,
            initialDelayString = MemoryUsageTrackerProperties.MEMORY_HEAP_THRESHOLD_INITIAL_DELAY)
    public void checkMemoryUsage() {
        if (disabled) return;

        ResourceUsageMetrics metrics = usageMetricsService.getResourceUsageMetrics();
        // Limits are updated only after a GC that has not been seen before, so each collection is
        // counted once even if the schedule fires more often than GC runs.
        if (metrics.getGcEndTime() > lastGcEndTime) {
            logger.trace("Resource Usage metrics: {}", metrics);

            lastGcEndTime = metrics.getGcEndTime();

            checkHeapLimits(metrics);
            // Example: with a hard threshold of 95 and a limit of 3, three GCs in a row at 95% or
            // more trigger shutdown, while one reading below 95 resets the count. This check runs
            // only inside the new-GC branch.
            if (hardHeapLimit.isLimitExceed()) {
                logger.error("Hard memory limit exceed. Stop worker by force. " +
                                "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                        getWorkerAliveDuration(), hardHeapLimit.isLimitExceed(), hardHeapLimit.counter());
                shutdownService.closeContextAndStopApp();
            }
        }
    }

    public void processSoftMemoryLeak() {
        // The conditions short-circuit in order, so applySoftMemoryThresholdExceed is called only
        // when a soft breach exists and the app is not busy.
        if (checkSoftLimitExceed()
                && !appStateService.isAppBusy()
                && appStateService.applySoftMemoryThresholdExceed()) {

            if (heartbeatService.isPresent()) {
                logger.warn("Soft memory limit exceed. Stop listen worker queue. " +
                                "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                        getWorkerAliveDuration(), softHeapLimit.isLimitExceed(), softHeapLimit.counter());
                // The worker stops taking new tasks first, then starts heartbeats.
                taskInputService.stopListenWorkerQueue();
                heartbeatService.get().start();
            } else {
                logger.warn("Soft memory limit exceed. Stop worker by force. " +
                                "Worker was alive: {}. Heap limit exceed: {} (attempts={}).",
                        getWorkerAliveDuration(), softHeapLimit.isLimitExceed(), softHeapLimit.counter());
                shutdownService.closeContextAndStopApp();
            }
        }
    }

    private boolean checkSoftLimitExceed() {
        // Additional trackers are consulted only when the soft counter has not reached its limit.
        return this.softHeapLimit.isLimitExceed() || checkAdditionalMemoryTrackerLimitIsExceeded();
    }

    private boolean checkAdditionalMemoryTrackerLimitIsExceeded() {
        if (this.additionalMemoryTrackingDisabled) {
            return false;
        }
        boolean isLimitExceeded = false;
        try {
            // Takes a fresh metrics snapshot instead of reusing the one from the last scheduled
            // check.
            ResourceUsageMetrics metrics = usageMetricsService.getResourceUsageMetrics();
            if (this.additionalMemoryUsageTracker.isPresent()) {
                // The stream stops at the first tracker that reports a breach, so later trackers
                // may not be asked.
                Optional<AdditionalMemoryUsageTracker> trackerWithLimitExceeded = this.additionalMemoryUsageTracker
                        .get()
                        .stream()
                        .filter(tracker -> tracker.isMemoryLimitExceeded(metrics))
                        .findAny();
                isLimitExceeded = trackerWithLimitExceeded.isPresent();
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while doing additional Memory Leak Test: ", ex);
        }
        logger.info("Additional memory tracker isLimitExceeded: {}", isLimitExceeded);

        return isLimitExceeded;
    }

    private void checkHeapLimits(ResourceUsageMetrics metrics) {
        double currentHeapMemoryUsage = getCurrentHeapMemoryUsagePercent(metrics);
        // Both holders receive the same value but count independently.
        softHeapLimit.checkLimit(currentHeapMemoryUsage);
        hardHeapLimit.checkLimit(currentHeapMemoryUsage);
    }

    private double getCurrentHeapMemoryUsagePercent(ResourceUsageMetrics metrics) {
        // Example: 600 used after GC out of a heap total of 1000 gives 60.0.
        if (metrics.getMemoryHeapTotal() != 0) {
            return (double) metrics.getMemoryUsedAfterGC() / metrics.getMemoryHeapTotal() * 100;
        } else {
            // Fallback when the heap total is 0: the metaspace total is used, or the metaspace
            // used figure if that total is also 0. Example: a total of 2000, minus metaspace 200,
            // minus child processes 300, gives 1500; 750 used after GC then gives 50.0.
            long metaSize = (metrics.getMemoryMetaspaceTotal() == 0)
                    ? metrics.getMemoryMetaspaceUsedTotal()
                    : metrics.getMemoryMetaspaceTotal();
            long memoryTotal = metrics.getMemoryTotal() - metaSize - metrics.getMemoryUsedChildProcesses();
            return (double) metrics.getMemoryUsedAfterGC() / memoryTotal * 100;
        }
    }

    /**
     * Measured from the JVM start time reported by the runtime MXBean.
     */
    private Duration getWorkerAliveDuration() {
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        return Duration.ofMillis(System.currentTimeMillis() - startTime);
    }


    /**
     * Counts consecutive readings at or above a threshold, and reports the limit as exceeded once
     * the count reaches a configured number.
     */
    private static class LimitHolder {
        private final String name;
        private final double threshold;
        private final int limit;

        /**
         * An AtomicInteger, so reads from processSoftMemoryLeak see the latest count even on
         * another thread.
         */
        private final AtomicInteger counter = new AtomicInteger();

        private LimitHolder(String name, double threshold, int limit) {
            this.name = name;
            this.threshold = threshold;
            this.limit = limit;
        }

        /**
         * A reading at or above the threshold adds one to the count; any lower reading resets it
         * to 0.
         */
        private boolean checkLimit(double currentValue) {
            if (currentValue >= threshold) {
                logger.debug("Increase {} counter to {}, memory percent after gc: {}", name, counter.incrementAndGet(), currentValue);
                return true;
            } else {
                logger.debug("Reset {} counter, memory percent after gc: {}", name, currentValue);
                counter.set(0);
                return false;
            }
        }

        /**
         * Stays true while readings remain high. A limit of 0 or less makes this true at all
         * times.
         */
        private boolean isLimitExceed() {
            return counter.get() >= limit;
        }

        private int counter() {
            return counter.get();
        }

    }

}
