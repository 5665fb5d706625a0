package com.dorsadex.spa.core.execution.worker.executors;

import com.dorsadex.spa.core.execution.worker.metrics.system.AdditionalMemoryUsageTracker;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetrics;

import org.springframework.stereotype.Component;

/**
 * An app's own memory tracker, consulted when 'worker.execution.memory.heap.additional.tracking.disabled' is false.
 */
@Component
public class SwitchableMemoryTracker implements AdditionalMemoryUsageTracker {

    public static volatile boolean limitExceeded;

    @Override
    public boolean isMemoryLimitExceeded(ResourceUsageMetrics metrics) {
        return limitExceeded;
    }
}
