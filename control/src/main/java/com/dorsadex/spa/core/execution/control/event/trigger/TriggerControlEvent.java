/*
 * Base for control events about a trigger and its pipeline, identified by triggerId and
 * pipelineUuid; both are set only in the constructor, and subclasses fix the type.
 */
package com.dorsadex.spa.core.execution.control.event.trigger;

import com.dorsadex.spa.core.execution.control.Control;

public abstract class TriggerControlEvent extends Control<TriggerControlEventType> {

    private String triggerId;
    private String pipelineUuid;

    public TriggerControlEvent(String triggerId, String pipelineUuid) {
        this.triggerId = triggerId;
        this.pipelineUuid = pipelineUuid;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public String getPipelineUuid() {
        return pipelineUuid;
    }
}
