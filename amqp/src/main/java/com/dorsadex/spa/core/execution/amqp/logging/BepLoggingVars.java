/*
 * Holds the logging-context key names for task id, type and name; not instantiable.
 */
package com.dorsadex.spa.core.execution.amqp.logging;

public class BepLoggingVars {

    public static final String PARAM_TASK_ID = "bep_task_id";
    public static final String PARAM_TASK_TYPE = "bep_task_type";
    public static final String PARAM_TASK_NAME = "bep_task_name";

    private BepLoggingVars() {
    }

}
