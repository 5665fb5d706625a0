/*
 * Actions that a tenant control event can report through getType.
 */
package com.dorsadex.spa.core.execution.control.event.mt;

public enum MtControlEventType {

    MARK_SYNCED, STOP, PAUSE, RESUME;
}
