/*
 * Holds execution-task settings injected from Spring properties and exposes them through read-only
 * getters. Each property has a fallback default that applies when it is absent. No setters or
 * range checks exist here, so whatever a property supplies is passed on unchanged.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Execution tasks properties
 */
@Component
public class ExecutionTaskProperties {

    @Value("${execution.task.check-bp-status:false}")
    private boolean checkBpStatusEnabled;

    @Value("${execution.task.monitor.interrupted.task:false}")
    private boolean monitorInterruptedTaskEnabled;

    /**
     * Several settings carry their unit in the property name. Here it is seconds, with a default
     * of 600 seconds, or ten minutes.
     */
    @Value("${execution.task.monitor.interrupted.task.timeout.seconds:600}")
    private Integer executionMonitorInterruptTaskTimeoutSeconds;

    /**
     * The default of 3600 seconds is one hour.
     */
    @Value("${execution.task.processing.alarm.threshold.seconds:3600}")
    private Integer executionAlarmThresholdSeconds;

    @Value("${execution.task.processing.time.alert-interval.seconds:600}")
    private Integer executionTimeAlertIntervalSeconds;

    /**
     * The check interval (default 5 seconds) and the alert interval above (default 600 seconds)
     * are separate settings and are not tied to each other here.
     */
    @Value("${execution.task.processing.time.check-interval.seconds:5}")
    private Integer executionTimeCheckIntervalSeconds;

    /**
     * Boxed Integer; if the property is absent, the default of 1 applies.
     */
    @Value("${execution.task.queue.input.num-threads:1}")
    private Integer amountExecutionThreads;

    /**
     * Primitive int with a default of 3. A property value that cannot be converted to an integer
     * makes bean creation fail.
     */
    @Value("${execution.task.redelivered.limit:3}")
    private int taskRedeliveredCountLimit;

    @Value("${execution.task.failed.result.send.retry.count:5}")
    private int failedResultSendingRetryCount;

    /**
     * The input queue name defaults to task.input.
     */
    @Value("${execution.task.queue.input:task.input}")
    private String taskQueue;

    /**
     * Milliseconds, unlike the second-based values above; the default of 60000 ms is one minute.
     */
    @Value("${execution.queue.confirmation.timeout.ms:60000}")
    private Long confirmationTimeoutMs;

    @Value("${execution.message.container.queue.declaration.retry.count:30}")
    private Integer messageContainerQueueDeclarationRetryCount;

    /**
     * The default is 5000 ms between attempts. Combined with the default of 30 attempts above,
     * that is 30 × 5 s = 150 seconds of retrying in total.
     */
    @Value("${execution.message.container.queue.declaration.retry.interval.millis:5000}")
    private Long messageContainerQueueDeclarationRetryIntervalMillis;

    @Value("${execution.message.container.queue.missing-queues-fatal:false}")
    private boolean missingQueuesFatal;

    /**
     * Milliseconds, unlike most timeouts here; the default is 500.
     */
    @Value("${execution.task.cancellation.timeout.millis:500}")
    private long taskCancellationTimeoutMillis;

    public boolean isCheckBpStatusEnabled() {
        return checkBpStatusEnabled;
    }

    public boolean isMonitorInterruptedTaskEnabled() {
        return monitorInterruptedTaskEnabled;
    }

    public Integer getExecutionMonitorInterruptTaskTimeoutSeconds() {
        return executionMonitorInterruptTaskTimeoutSeconds;
    }

    public Integer getExecutionAlarmThresholdSeconds() {
        return executionAlarmThresholdSeconds;
    }

    public Integer getExecutionTimeAlertIntervalSeconds() {
        return executionTimeAlertIntervalSeconds;
    }

    public Integer getExecutionTimeCheckIntervalSeconds() {
        return executionTimeCheckIntervalSeconds;
    }

    public Integer getAmountExecutionThreads() {
        return amountExecutionThreads;
    }

    public int getTaskRedeliveredCountLimit() {
        return taskRedeliveredCountLimit;
    }

    public int getFailedResultSendingRetryCount() {
        return failedResultSendingRetryCount;
    }

    public String getTaskQueue() {
        return taskQueue;
    }

    public Long getConfirmationTimeoutMs() {
        return confirmationTimeoutMs;
    }

    public Integer getMessageContainerQueueDeclarationRetryCount() {
        return messageContainerQueueDeclarationRetryCount;
    }

    public Long getMessageContainerQueueDeclarationRetryIntervalMillis() {
        return messageContainerQueueDeclarationRetryIntervalMillis;
    }

    public boolean isMissingQueuesFatal() {
        return missingQueuesFatal;
    }

    public long getTaskCancellationTimeoutMillis() {
        return taskCancellationTimeoutMillis;
    }
}
