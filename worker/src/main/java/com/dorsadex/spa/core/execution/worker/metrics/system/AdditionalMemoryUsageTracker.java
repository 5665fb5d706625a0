/*
 * Extension point through which extra checks can report a memory limit breach from a metrics
 * snapshot.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system;

public interface AdditionalMemoryUsageTracker {

    boolean isMemoryLimitExceeded(ResourceUsageMetrics metrics);

}
