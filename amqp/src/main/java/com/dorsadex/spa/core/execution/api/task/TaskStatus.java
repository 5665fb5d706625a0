/*
 * The four outcomes a task result can report.
 */
package com.dorsadex.spa.core.execution.api.task;

public enum TaskStatus {
    COMPLETED,
    FAILED,
    EXPIRED,
    INTERRUPTED
}
