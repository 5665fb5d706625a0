/*
 * Getters for the app's identity, type, start time, status and total processing time, with no
 * setters.
 */
package com.dorsadex.spa.core.execution.control.state;

/**
 * Read-only view of {@link AppState}.
 */
public interface ReadOnlyAppState {

    String getInstanceId();

    String getClusterNode();

    String getWorkerGroupId();

    String getGavp();

    String getClientId();

    String getAppType();

    long getStartAt();

    AppStatus getStatus();

    long getProcessingTime();
}
