/*
 * Worker event whose type is always SOFT_MEMORY_LIMIT_EXCEED_BY_WORKER; it forwards the six worker
 * identifiers unchanged to WorkerEvent and adds no fields or behaviour.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

import com.dorsadex.spa.core.execution.control.event.ControlEventType;

public class SoftMemoryLimitExceedEvent extends WorkerEvent {

    public SoftMemoryLimitExceedEvent(String appId, String workerGroupId, String gavp,
                                      String clusterNode, String workerInstanceId, String appType) {
        super(appId, workerGroupId, gavp, clusterNode, workerInstanceId, appType);
    }

    @Override
    public ControlEventType getType() {
        return ControlEventType.SOFT_MEMORY_LIMIT_EXCEED_BY_WORKER;
    }
}
