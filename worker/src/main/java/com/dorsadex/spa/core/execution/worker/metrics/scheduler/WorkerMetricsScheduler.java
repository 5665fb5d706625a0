/*
 * Sends worker utilisation metrics on a timer by handing each run to
 * WorkerUtilisationMetricsService. It has no stereotype annotation and becomes a bean through
 * SchedulerConfiguration.
 */
package com.dorsadex.spa.core.execution.worker.metrics.scheduler;

import com.dorsadex.spa.core.execution.worker.metrics.WorkerUtilisationMetricsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class WorkerMetricsScheduler {

    @Autowired
    private WorkerUtilisationMetricsService workerUtilisationMetricsService;

    /**
     * The first run is 30 seconds after startup. Each later run starts a fixed delay after the
     * previous one ends, so runs never overlap; the delay defaults to 60000 ms unless the property
     * is set.
     */
    @Scheduled(
            fixedDelayString = "${bep.worker.schedule.metrics-fixed-delay:60000}",
            initialDelay = 30_000
    )
    public void sendWorkerUtilisationMetrics() {
        workerUtilisationMetricsService.sendWorkerUtilisation();
    }
}
