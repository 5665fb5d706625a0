/*
 * Value key that identifies a task channel by its channel id, worker GAVP and worker group id. It
 * is built from a TaskChannelConfiguration and serves as the key of the service's task-channel
 * cache.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration;

import java.util.Objects;

/**
 * Uniquely identifies a {@link QueueTaskChannel} in {@link QueueTaskExecutionService}
 */
class QueueTaskChannelId {
    private final String taskChannelId;
    private final String workerGAVP;
    private final String workerGroupId;

    QueueTaskChannelId(String taskChannelId, String workerGAVP, String workerGroupId) {
        this.taskChannelId = taskChannelId;
        this.workerGAVP = workerGAVP;
        this.workerGroupId = workerGroupId;
    }

    static QueueTaskChannelId fromTaskChannelConfiguration(TaskChannelConfiguration configuration) {
        return new QueueTaskChannelId(
                configuration.getTaskChannelId(),
                configuration.getWorkerGavp(),
                configuration.getWorkerGroupId()
        );
    }

    /**
     * Only these three fields count, so configurations that differ in any other setting map to the
     * same key, and the service then rejects the mismatch. Null fields compare equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueueTaskChannelId that = (QueueTaskChannelId) o;
        return Objects.equals(taskChannelId, that.taskChannelId) &&
                Objects.equals(workerGAVP, that.workerGAVP) &&
                Objects.equals(workerGroupId, that.workerGroupId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps cache lookups consistent.
        return Objects.hash(taskChannelId, workerGAVP, workerGroupId);
    }
}
