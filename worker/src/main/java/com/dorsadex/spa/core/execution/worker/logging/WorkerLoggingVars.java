package com.dorsadex.spa.core.execution.worker.logging;

/**
 * Utility class to declare logging variables used by worker
 */
public final class WorkerLoggingVars {

    /**
     * Name of TaskExecutor class which processes task
     */
    public static final String PARAM_EXECUTOR_CLASS = "bep_executor_class";

    /**
     * Private constructor. The class only holds constants and is never instantiated.
     */
    private WorkerLoggingVars() {
    }
}
