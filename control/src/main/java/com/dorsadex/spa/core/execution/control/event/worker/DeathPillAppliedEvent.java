/*
 * Worker event whose type is always DEATH_PILL_APPLIED_BY_WORKER; it passes all six worker
 * identifiers straight to WorkerEvent and adds no state of its own.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

import com.dorsadex.spa.core.execution.control.event.ControlEventType;

public class DeathPillAppliedEvent extends WorkerEvent {
    public DeathPillAppliedEvent(String appId, String workerGroupId, String gavp,
                                 String clusterNode, String workerInstanceId, String appType) {
        super(appId, workerGroupId, gavp, clusterNode, workerInstanceId, appType);
    }

    @Override
    public ControlEventType getType() {
        return ControlEventType.DEATH_PILL_APPLIED_BY_WORKER;
    }
}
