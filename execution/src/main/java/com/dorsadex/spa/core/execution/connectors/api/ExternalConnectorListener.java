/*
 * A callback told when a pipeline of a given connector moves to a new status.
 */
package com.dorsadex.spa.core.execution.connectors.api;

public interface ExternalConnectorListener {
    void connectorPipelineStateChanged(String connectorId, ExternalConnectorPipeline pipeline, ExternalConnectorPipelineStatus status);
}
