/*
 * Registers the worker metrics scheduler as a bean and switches on Spring's handling of scheduled
 * tasks. Both apply only when the execution-worker profile is active and
 * MetricsServiceActivationCondition matches; otherwise no periodic metrics sending is set up.
 */
package com.dorsadex.spa.core.execution.worker.metrics.scheduler;

import com.dorsadex.spa.core.execution.metrics.activation.MetricsServiceActivationCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@Profile("execution-worker")
@Conditional(MetricsServiceActivationCondition.class)
@EnableScheduling
public class SchedulerConfiguration {

    @Bean
    public WorkerMetricsScheduler workerMetricsScheduler() {
        return new WorkerMetricsScheduler();
    }

}
