/*
 * Maps a read-only app state to the worker event that reports it, choosing the event class from
 * the status alone. Every event is built from the same six state values: client id, worker group
 * id, gavp, cluster node, instance id and app type.
 */
package com.dorsadex.spa.core.execution.control;

import com.dorsadex.spa.core.execution.control.event.worker.DeathPillAppliedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.DeathPillTakenEvent;
import com.dorsadex.spa.core.execution.control.event.worker.ExecutionTimeExceededEmergencyStopEvent;
import com.dorsadex.spa.core.execution.control.event.worker.SoftMemoryLimitExceedEvent;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.state.ReadOnlyAppState;

public final class EventFactory {
    private EventFactory() {
        throw new UnsupportedOperationException("Could not create utility class");
    }

    /**
     * Only four statuses are covered; any other status, including null, skips every branch and
     * reaches the IllegalArgumentException. For example, GET_DEATH_PILL yields a
     * DeathPillTakenEvent, while READY_TO_DIE yields a DeathPillAppliedEvent carrying the same six
     * values.
     */
    public static WorkerEvent createWorkerEvent(ReadOnlyAppState workerState) {
        AppStatus status = workerState.getStatus();

        if (AppStatus.GET_DEATH_PILL == status) {
            return new DeathPillTakenEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId(), workerState.getAppType());
        } else if (AppStatus.READY_TO_DIE == status) {
            return new DeathPillAppliedEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId(), workerState.getAppType());
        } else if (AppStatus.SOFT_MEMORY_LIMIT_EXCEED == status) {
            return new SoftMemoryLimitExceedEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId(), workerState.getAppType());
        } else if (AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP == status) {
            return new ExecutionTimeExceededEmergencyStopEvent(workerState.getClientId(), workerState.getWorkerGroupId(),
                    workerState.getGavp(), workerState.getClusterNode(), workerState.getInstanceId(), workerState.getAppType());
        }
        throw new IllegalArgumentException("Unknown case for worker status '" + workerState.getStatus() + "'");
    }
}
