/*
 * Types reported by worker control events, one for each concrete WorkerEvent subclass.
 */
package com.dorsadex.spa.core.execution.control.event;

public enum ControlEventType {

    DEATH_PILL_TAKEN_BY_WORKER, DEATH_PILL_APPLIED_BY_WORKER, SOFT_MEMORY_LIMIT_EXCEED_BY_WORKER,
    EXECUTION_TIME_LIMIT_EMERGENCY_STOP;
}
