/*
 * Worker event whose type is always EXECUTION_TIME_LIMIT_EMERGENCY_STOP; the six identifiers go
 * unchanged to WorkerEvent, and the creation timestamp is taken in Control's constructor.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

import com.dorsadex.spa.core.execution.control.event.ControlEventType;

public class ExecutionTimeExceededEmergencyStopEvent extends WorkerEvent {

    public ExecutionTimeExceededEmergencyStopEvent(String appId, String workerGroupId,
                                                   String gavp, String clusterNode,
                                                   String workerInstanceId, String appType) {
        super(appId, workerGroupId, gavp, clusterNode, workerInstanceId, appType);
    }

    @Override
    public ControlEventType getType() {
        return ControlEventType.EXECUTION_TIME_LIMIT_EMERGENCY_STOP;
    }
}
