/*
 * Holds the execution client settings read from Spring properties, each with a default when the
 * property is absent, and exposes them through getters for other beans.
 */
package com.dorsadex.spa.core.execution.client.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueueTaskExecutionConfiguration {

    private final String appId;

    /**
     * Read from execution.task.queue.result.num-threads, default 1; this is a different property
     * from the callback thread count that RabbitAsyncSender reads.
     */
    private final Integer numThreads;

    /**
     * Read from execution.event.queue.result.num-threads, default 1.
     */
    private final Integer numEventHandlerThreads;

    private final boolean taskQueueBalancingEnabled;

    /**
     * Free-form string, default "min-masters"; nothing here checks it against a fixed set of
     * modes.
     */
    private final String taskQueueBalancingMode;

    private final boolean resultQueueBalancingEnabled;

    /**
     * Free-form string, default "client-local", likewise not checked here.
     */
    private final String resultQueueBalancingMode;

    /**
     * Defaults to 250 when execution.task.queue.result.prefetch-count is unset.
     */
    private final Integer resultPrefetchCount;

    /**
     * Defaults to false.
     */
    private final boolean missingQueuesFatal;

    /**
     * All values are fixed when the bean is built, so a changed property takes effect only in a
     * new application context.
     */
    public QueueTaskExecutionConfiguration(
        @Value("${execution.app.id:execution-default-app}") String appId,
        @Value("${execution.task.queue.result.num-threads:1}") Integer numThreads,
        @Value("${execution.event.queue.result.num-threads:1}") Integer numEventHandlerThreads,
        @Value("${execution.task.queue.task.balancing.enabled:true}") boolean taskQueueBalancingEnabled,
        @Value("${execution.task.queue.task.balancing-mode:min-masters}") String taskQueueBalancingMode,
        @Value("${execution.task.queue.result.balancing.enabled:true}") boolean resultQueueBalancingEnabled,
        @Value("${execution.task.queue.result.balancing-mode:client-local}") String resultQueueBalancingMode,
        @Value("${execution.task.queue.result.prefetch-count:250}") Integer resultPrefetchCount,
        @Value("${execution.task.queue.result.missing-queues-fatal:false}") boolean missingQueuesFatal
    ) {
        this.appId = appId;
        this.numThreads = numThreads;
        this.numEventHandlerThreads = numEventHandlerThreads;
        this.taskQueueBalancingEnabled = taskQueueBalancingEnabled;
        this.taskQueueBalancingMode = taskQueueBalancingMode;
        this.resultQueueBalancingEnabled = resultQueueBalancingEnabled;
        this.resultQueueBalancingMode = resultQueueBalancingMode;
        this.resultPrefetchCount = resultPrefetchCount;
        this.missingQueuesFatal = missingQueuesFatal;
    }

    public String getAppId() {
        return appId;
    }

    public Integer getNumThreads() {
        return numThreads;
    }

    public Integer getNumEventHandlerThreads() {
        return numEventHandlerThreads;
    }

    public boolean isTaskQueueBalancingEnabled() {
        return taskQueueBalancingEnabled;
    }

    public String getTaskQueueBalancingMode() {
        return taskQueueBalancingMode;
    }

    public boolean isResultQueueBalancingEnabled() {
        return resultQueueBalancingEnabled;
    }

    public String getResultQueueBalancingMode() {
        return resultQueueBalancingMode;
    }

    public Integer getResultPrefetchCount() {
        return resultPrefetchCount;
    }

    public boolean isMissingQueuesFatal() {
        return missingQueuesFatal;
    }
}
