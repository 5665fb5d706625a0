package com.dorsadex.spa.core.execution.constraints.api;

import java.util.List;

/**
 * Statuses are kept per BP instance uuid. An instance missing from storage is reported as
 * NOT_EXIST rather than null, so callers compare against that constant instead of null-checking.
 */
public interface BpInstanceStatusService {

    /**
     * Register BP instance as active to the central storage
     *
     * @param bpUuid to register
     */
    void registerActiveBpInstance(String bpUuid);

    /**
     * Unregister a BP instance from the central storage.
     *
     * @param bpUuid to unregister
     */
    void unregisterBpInstance(String bpUuid);

    /**
     * Updates status of the BP instance in the central storage.
     *
     * @param bpUuid to update
     * @param status to set
     *
     */
    void changeInstanceStatus(String bpUuid, BpInstanceStatus status);

    /**
     * Checks whether a BP instance is active
     *
     * @param bpUuid the instance identifier
     *
     * @return true if present, false if not
     */
    boolean isBpInstanceActive(String bpUuid);

    /**
     * Returns the status of the BP instance.
     *
     * @param bpUuid the instance identifier
     *
     * @return the status of a BP instance
     */
    BpInstanceStatus getBpInstanceStatus(String bpUuid);

    /**
     * Retrieves the list of BP instance identifiers registered in the central storage.
     *
     * @return list of BP instance identifiers registered in the central storage
     */
    List<String> getRegisteredBpIds();
}
