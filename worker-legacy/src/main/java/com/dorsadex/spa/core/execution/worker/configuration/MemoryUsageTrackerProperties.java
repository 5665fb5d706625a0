/*
 * Heap memory tracking settings, bound from properties with defaults. The two public constants are
 * placeholder expressions with a default of 1000; this class does not resolve them, but an
 * annotation attribute that accepts placeholders can.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MemoryUsageTrackerProperties {
    public static final String MEMORY_HEAP_THRESHOLD_FIXED_DELAY = "${worker.execution.memory.heap.threshold.fixed.delay:1000}";
    public static final String MEMORY_HEAP_THRESHOLD_INITIAL_DELAY = "${worker.execution.memory.heap.threshold.initial.delay:1000}";

    @Value("${worker.execution.memory.heap.tracking.disabled:false}")
    private boolean trackingDisabled;

    /**
     * Percent values, 90 for soft and 95 for hard by default; they are doubles, so fractional
     * settings such as 92.5 also bind.
     */
    @Value("${worker.execution.memory.heap.threshold.percent.soft:90}")
    private double softHeapMemoryThreshold;

    @Value("${worker.execution.memory.heap.threshold.percent.hard:95}")
    private double hardHeapMemoryThreshold;

    /**
     * Both exceed limits default to 10.
     */
    @Value("${worker.execution.memory.heap.threshold.exceedLimit.soft:10}")
    private int softHeapThresholdExceedLimit;

    @Value("${worker.execution.memory.heap.threshold.exceedLimit.hard:10}")
    private int hardHeapThresholdExceedLimit;

    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }

    public double getSoftHeapMemoryThreshold() {
        return softHeapMemoryThreshold;
    }

    public double getHardHeapMemoryThreshold() {
        return hardHeapMemoryThreshold;
    }

    public int getSoftHeapThresholdExceedLimit() {
        return softHeapThresholdExceedLimit;
    }

    public int getHardHeapThresholdExceedLimit() {
        return hardHeapThresholdExceedLimit;
    }
}
