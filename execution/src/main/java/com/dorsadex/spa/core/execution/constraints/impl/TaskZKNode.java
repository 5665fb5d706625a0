/*
 * Immutable pair of bot source id and task uuid, built by BotSourceZKNodeCachedListener from a
 * task node's path before it notifies subscribers.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Data structure to hold ZK Cache node data about task for specific bot source
 */
class TaskZKNode {

    private final String botSourceId;
    private final String taskUuid;

    public TaskZKNode(final String botSourceId, final String taskUuid) {
        this.botSourceId = botSourceId;
        this.taskUuid = taskUuid;
    }

    String getBotSourceId() {
        return botSourceId;
    }

    String getTaskUuid() {
        return taskUuid;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("botSourceId", botSourceId)
                .append("taskUuid", taskUuid)
                .toString();
    }

    /**
     * Two nodes are equal only when both ids match. Objects.equals lets null ids compare equal, so
     * a pair of nulls matches another pair of nulls, and hashCode stays consistent with this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TaskZKNode that = (TaskZKNode) o;
        return Objects.equals(botSourceId, that.botSourceId) &&
               Objects.equals(taskUuid, that.taskUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(botSourceId, taskUuid);
    }
}
