/*
 * Statuses of the app, from normal work through the death pill to two limit stops.
 */
package com.dorsadex.spa.core.execution.control.state;

public enum AppStatus {
    IN_PROGRESS,
    GET_DEATH_PILL,
    READY_TO_DIE,
    SOFT_MEMORY_LIMIT_EXCEED,
    EXECUTION_TIME_LIMIT_EMERGENCY_STOP
}
