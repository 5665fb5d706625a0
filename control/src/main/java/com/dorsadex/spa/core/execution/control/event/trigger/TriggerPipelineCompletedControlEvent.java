/*
 * Trigger control event that reports a completed pipeline; it adds no fields and always returns
 * PIPELINE_COMPLETED.
 */
package com.dorsadex.spa.core.execution.control.event.trigger;

public class TriggerPipelineCompletedControlEvent extends TriggerControlEvent {

    public TriggerPipelineCompletedControlEvent(String triggerId, String pipelineUuid) {
        super(triggerId, pipelineUuid);
    }

    @Override
    public TriggerControlEventType getType() {
        return TriggerControlEventType.PIPELINE_COMPLETED;
    }
}
