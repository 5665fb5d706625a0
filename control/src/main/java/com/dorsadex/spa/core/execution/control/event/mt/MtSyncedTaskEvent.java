/*
 * Tenant event that marks one task, identified by taskId, as synced; its type is always
 * MARK_SYNCED.
 */
package com.dorsadex.spa.core.execution.control.event.mt;

public class MtSyncedTaskEvent extends MtControlEvent {

    private final String taskId;

    public MtSyncedTaskEvent(String tenant, String taskId) {
        super(tenant);
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public MtControlEventType getType() {
        return MtControlEventType.MARK_SYNCED;
    }
}
