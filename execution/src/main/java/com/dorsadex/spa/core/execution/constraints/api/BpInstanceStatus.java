package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Constant names are stored as node text and read back with valueOf, so renaming one breaks
 * parsing.
 */
public enum BpInstanceStatus {
    ACTIVE,

    PAUSED,

    STOPPED,

    QUEUES_CLEANUP,

    QUEUES_CLEANED,

    /**
     * The status reported for BP instance which is not present in the central storage
     */
    NOT_EXIST,
}
