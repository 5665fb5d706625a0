package com.dorsadex.spa.core.execution.constraints.api;

/**
 * onActiveBpInstance fires on node creation and onBpInstanceStatusChanged on data change. Deleting
 * a node notifies neither.
 */
public interface BpInstanceStatusListener {

    /**
     * Indicates that a new active BP instance was added.
     *
     * @param bpUuid the BP instance identifier that was added in the central storage
     */
    void onActiveBpInstance(String bpUuid);

    /**
     * Indicates that a BP instance status was changed.
     *
     * @param bpUuid the BP instance identifier whose status was changed
     * @param status the new status read from the central storage
     */
    void onBpInstanceStatusChanged(String bpUuid, BpInstanceStatus status);
}
