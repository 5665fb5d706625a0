/*
 * Describes one task channel: a required core of six values set through the constructor, plus
 * optional queue settings added afterwards through chainable setters that each return this, e.g.
 * new TaskChannelConfiguration(...).setQueueCreation(true, false).setCreationTimestamp(ts). The
 * core is final, while the optional fields stay mutable, so a configuration can change after it is
 * built. Equality and hash cover both groups, and toString prints only the core.
 */
package com.dorsadex.spa.core.execution.api.client;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Configuration of a task channel: the task queue of a worker group, and where its results and events go.
 * Two configurations are equal when all their values are.
 */
public class TaskChannelConfiguration {

    /**
     * Whether the worker group is STATIC or DYNAMIC; the value is only carried here and compared
     * in equals.
     */
    public enum WorkerManagementType {
        STATIC,
        DYNAMIC
    }

    private final String taskChannelId;
    private final String workerGavp;
    private final String workerGroupId;
    private final WorkerManagementType workerManagementType;
    private final QueueChannel resultChannel;
    private final EventChannel<?> eventChannel;
    /**
     * Master balancing is on by default; every other optional field starts as null or false until
     * its setter runs.
     */
    private boolean queueMasterBalancingEnabled = true;
    /**
     * Set only together with the enabled flag through setQueueMasterBalancing; null until then.
     */
    private String queueMasterBalancingMode;
    /**
     * Held by reference, not copied: later changes to the caller's map show up here and alter
     * equals and hashCode.
     */
    private Map<String, String> additionalParams;
    private String businessProcessUuid;
    private String stepUuid;
    /**
     * Boxed so that null can mean no timestamp was set; equals compares it with Objects.equals.
     */
    private Long creationTimestamp;
    private boolean uniquePostfixUsed;
    private boolean lazyQueueCreation;

    public TaskChannelConfiguration(String taskChannelId, String workerGavp, String workerGroupId,
                                    WorkerManagementType workerManagementType,
                                    QueueChannel resultChannel, EventChannel<?> eventChannel) {
        this.taskChannelId = taskChannelId;
        this.workerGavp = workerGavp;
        this.workerGroupId = workerGroupId;
        this.workerManagementType = workerManagementType;
        this.resultChannel = resultChannel;
        this.eventChannel = eventChannel;
    }

    /**
     * Replaces both values at once; passing false keeps the mode as given rather than clearing it.
     */
    public TaskChannelConfiguration setQueueMasterBalancing(boolean enabled, String mode) {
        this.queueMasterBalancingEnabled = enabled;
        this.queueMasterBalancingMode = mode;
        return this;
    }

    public TaskChannelConfiguration setAdditionalParams(Map<String, String> additionalParams) {
        this.additionalParams = additionalParams;
        return this;
    }

    public TaskChannelConfiguration setBusinessProcess(String businessProcessUuid, String stepUuid) {
        this.businessProcessUuid = businessProcessUuid;
        this.stepUuid = stepUuid;
        return this;
    }

    public TaskChannelConfiguration setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
        return this;
    }

    /**
     * Sets both queue-creation flags in one call, so setting one always overwrites the other too;
     * pass the current value to keep it.
     */
    public TaskChannelConfiguration setQueueCreation(boolean uniquePostfixUsed, boolean lazyQueueCreation) {
        this.uniquePostfixUsed = uniquePostfixUsed;
        this.lazyQueueCreation = lazyQueueCreation;
        return this;
    }

    public String getTaskChannelId() {
        return taskChannelId;
    }

    public String getWorkerGavp() {
        return workerGavp;
    }

    public String getWorkerGroupId() {
        return workerGroupId;
    }

    public WorkerManagementType getWorkerManagementType() {
        return workerManagementType;
    }

    public QueueChannel getResultChannel() {
        return resultChannel;
    }

    public EventChannel<?> getEventChannel() {
        return eventChannel;
    }

    public boolean isQueueMasterBalancingEnabled() {
        return queueMasterBalancingEnabled;
    }

    public String getQueueMasterBalancingMode() {
        return queueMasterBalancingMode;
    }

    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }

    public String getBusinessProcessUuid() {
        return businessProcessUuid;
    }

    public String getStepUuid() {
        return stepUuid;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public boolean isUniquePostfixUsed() {
        return uniquePostfixUsed;
    }

    public boolean isLazyQueueCreation() {
        return lazyQueueCreation;
    }

    /**
     * Compares every field, core and optional, so two configurations that differ only in, say,
     * lazyQueueCreation are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskChannelConfiguration that = (TaskChannelConfiguration) o;
        return queueMasterBalancingEnabled == that.queueMasterBalancingEnabled
                && uniquePostfixUsed == that.uniquePostfixUsed
                && lazyQueueCreation == that.lazyQueueCreation
                && Objects.equals(taskChannelId, that.taskChannelId)
                && Objects.equals(workerGavp, that.workerGavp)
                && Objects.equals(workerGroupId, that.workerGroupId)
                && workerManagementType == that.workerManagementType
                && Objects.equals(resultChannel, that.resultChannel)
                && Objects.equals(eventChannel, that.eventChannel)
                && Objects.equals(queueMasterBalancingMode, that.queueMasterBalancingMode)
                && Objects.equals(additionalParams, that.additionalParams)
                && Objects.equals(businessProcessUuid, that.businessProcessUuid)
                && Objects.equals(stepUuid, that.stepUuid)
                && Objects.equals(creationTimestamp, that.creationTimestamp);
    }

    /**
     * Hashes the same fields equals compares, so a configuration stays usable as a map key only
     * while none of its setters is called after insertion.
     */
    @Override
    public int hashCode() {
        return Objects.hash(taskChannelId, workerGavp, workerGroupId, workerManagementType, resultChannel, eventChannel,
                queueMasterBalancingEnabled, queueMasterBalancingMode, additionalParams, businessProcessUuid, stepUuid,
                creationTimestamp, uniquePostfixUsed, lazyQueueCreation);
    }

    /**
     * Leaves out the optional settings, so two configurations that print the same can still be
     * unequal.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("taskChannelId", taskChannelId)
                .append("workerGavp", workerGavp)
                .append("workerGroupId", workerGroupId)
                .append("workerManagementType", workerManagementType)
                .append("resultChannel", resultChannel)
                .append("eventChannel", eventChannel)
                .toString();
    }
}
