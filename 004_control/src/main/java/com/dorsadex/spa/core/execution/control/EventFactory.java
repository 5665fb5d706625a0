package com.dorsadex.spa.core.execution.worker.control;

import com.dorsadex.spa.core.execution.control.event.worker.DeathPillAppliedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.DeathPillTakenEvent;
import com.dorsadex.spa.core.execution.control.event.worker.ExecutionTimeExceededEmergencyStopEvent;
import com.dorsadex.spa.core.execution.control.event.worker.SoftMemoryLimitExceedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.worker.state.ReadOnlyWorkerState;
import com.dorsadex.spa.core.execution.worker.state.WorkerStatus;

public final class EventFactory {
    private EventFactory() {
        throw new UnsupportedOperationException("Could not create utility class");
    }

    public static WorkerEvent createWorkerEvent(ReadOnlyWorkerState workerState) {
        WorkerStatus status = workerState.getStatus();

        if (WorkerStatus.GET_DEATH_PILL == status) {
            return new DeathPillTakenEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId());
        } else if (WorkerStatus.READY_TO_DIE == status) {
            return new DeathPillAppliedEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId());
        } else if (WorkerStatus.SOFT_MEMORY_LIMIT_EXCEED == status) {
            return new SoftMemoryLimitExceedEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId());
        } else if (WorkerStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP == status) {
            return new ExecutionTimeExceededEmergencyStopEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId());
        }
        throw new IllegalArgumentException("Unknown case for worker status '" + workerState.getStatus() + "'");
    }
}
