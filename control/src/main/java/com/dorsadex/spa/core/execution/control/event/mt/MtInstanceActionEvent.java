/*
 * Tenant event aimed at one instance by UUID; its type is the action passed in, so it can carry
 * any MtControlEventType, including MARK_SYNCED.
 */
package com.dorsadex.spa.core.execution.control.event.mt;

public class MtInstanceActionEvent extends MtControlEvent {

    private final String instanceUuid;
    private final MtControlEventType action;

    public MtInstanceActionEvent(String tenant, String instanceUuid, MtControlEventType action) {
        super(tenant);
        this.instanceUuid = instanceUuid;
        this.action = action;
    }

    @Override
    public MtControlEventType getType() {
        return action;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }
}
