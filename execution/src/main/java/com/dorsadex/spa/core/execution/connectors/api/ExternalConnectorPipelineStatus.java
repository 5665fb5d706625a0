/*
 * Three pipeline states, each carrying a lowercase string form returned by getValue, such as
 * "active" for ACTIVE.
 */
package com.dorsadex.spa.core.execution.connectors.api;

public enum ExternalConnectorPipelineStatus {
    ACTIVE("active"),
    STOPPED("stopped"),
    COMPLETED("completed");

    private String value;

    ExternalConnectorPipelineStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
