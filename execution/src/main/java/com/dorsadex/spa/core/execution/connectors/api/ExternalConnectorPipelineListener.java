/*
 * Pipeline life-cycle callbacks: creation passes the whole pipeline, while status, config and
 * removal events name it only by UUID.
 */
package com.dorsadex.spa.core.execution.connectors.api;

public interface ExternalConnectorPipelineListener {
    void pipelineCreated(ExternalConnectorPipeline pipeline);

    void pipelineStateChanged(String pipelineUuid, ExternalConnectorPipelineStatus status);

    void pipelineConfigChanged(String pipelineUuid, String pipelineConfig);

    void pipelineRemoved(String pipelineUuid);
}
