/*
 * Kinds of trigger control event; PIPELINE_COMPLETED is the only one.
 */
package com.dorsadex.spa.core.execution.control.event.trigger;

public enum TriggerControlEventType {
    PIPELINE_COMPLETED;
}
