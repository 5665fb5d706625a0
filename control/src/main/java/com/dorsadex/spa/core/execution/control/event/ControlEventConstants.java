/*
 * Holds the queue names for worker, trigger and workspace control events; the private constructor
 * keeps the class from being instantiated.
 */
package com.dorsadex.spa.core.execution.control.event;

public final class ControlEventConstants {

    public static final String WORKER_CONTROL_EVENT_QUEUE_NAME = "exec._sys.worker.control";
    public static final String TRIGGER_CONTROL_EVENT_QUEUE_NAME = "exec._sys.trigger.control";
    public static final String WORKSPACE_CONTROL_EVENT_QUEUE_NAME = "exec._sys.ws.control";

    private ControlEventConstants() {
    }
}
