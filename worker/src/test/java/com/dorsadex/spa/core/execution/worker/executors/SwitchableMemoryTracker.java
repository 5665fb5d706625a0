package com.dorsadex.spa.core.execution.worker.executors;

import com.dorsadex.spa.core.execution.worker.metrics.system.AdditionalMemoryUsageTracker;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetrics;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * An app's own memory tracker, consulted when 'worker.execution.memory.heap.additional.tracking.disabled' is false.
 */
@Component
public class SwitchableMemoryTracker implements AdditionalMemoryUsageTracker {

    /**
     * Set by a test to force the answer; volatile so the worker's thread sees the change without
     * locking.
     */
    public static volatile boolean limitExceeded;
    /** How often the worker asked, once at the end of each task. */
    public static final AtomicInteger checks = new AtomicInteger();

    @Override
    public boolean isMemoryLimitExceeded(ResourceUsageMetrics metrics) {
        // Counted before answering, so every call is recorded whether or not the limit is
        // reported.
        checks.incrementAndGet();
        return limitExceeded;
    }
}
