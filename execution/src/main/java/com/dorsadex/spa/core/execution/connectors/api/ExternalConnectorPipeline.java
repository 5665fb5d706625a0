/*
 * Describes one pipeline of an external connector. Its identity fields are fixed at construction,
 * while its status and two configuration strings can change later. Equality and hashing cover all
 * six fields, so a pipeline's identity in a set or map shifts whenever its status or configs are
 * set.
 */
package com.dorsadex.spa.core.execution.connectors.api;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ExternalConnectorPipeline {
    private final String pipelineProcessorId;

    private final String pipelineUuid;

    private ExternalConnectorPipelineStatus pipelineStatus;

    private final String bpUuid;

    private String pipelineConfig;

    /**
     * The constructor does not take this value, so it stays null until setBpInstanceConfig is
     * called.
     */
    private String bpInstanceConfig;

    public ExternalConnectorPipeline(String pipelineProcessorId, String pipelineUuid, ExternalConnectorPipelineStatus pipelineStatus, String bpUuid, String pipelineConfig) {
        this.pipelineProcessorId = pipelineProcessorId;
        this.pipelineUuid = pipelineUuid;
        this.pipelineStatus = pipelineStatus;
        this.bpUuid = bpUuid;
        this.pipelineConfig = pipelineConfig;
    }

    public String getPipelineProcessorId() {
        return pipelineProcessorId;
    }

    public String getPipelineUuid() {
        return pipelineUuid;
    }

    public ExternalConnectorPipelineStatus getPipelineStatus() {
        return pipelineStatus;
    }

    public void setPipelineStatus(ExternalConnectorPipelineStatus pipelineStatus) {
        this.pipelineStatus = pipelineStatus;
    }

    public String getBpUuid() {
        return bpUuid;
    }

    public String getPipelineConfig() {
        return pipelineConfig;
    }

    public void setPipelineConfig(String pipelineConfig) {
        this.pipelineConfig = pipelineConfig;
    }

    public String getBpInstanceConfig() {
        return bpInstanceConfig;
    }

    public void setBpInstanceConfig(String bpInstanceConfig) {
        this.bpInstanceConfig = bpInstanceConfig;
    }

    @Override
    public String toString() {
        // The processor id is printed under the label pipelineType, so look for that key in logs.
        return new ToStringBuilder(this)
                .append("pipelineType", pipelineProcessorId)
                .append("pipelineUuid", pipelineUuid)
                .append("pipelineStatus", pipelineStatus)
                .append("bpUuid", bpUuid)
                .append("pipelineConfig", pipelineConfig)
                .append("bpInstanceConfig", bpInstanceConfig)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalConnectorPipeline that = (ExternalConnectorPipeline) o;
        return Objects.equals(pipelineProcessorId, that.pipelineProcessorId) &&
                Objects.equals(pipelineUuid, that.pipelineUuid) &&
                pipelineStatus == that.pipelineStatus &&
                Objects.equals(bpUuid, that.bpUuid) &&
                Objects.equals(pipelineConfig, that.pipelineConfig) &&
                Objects.equals(bpInstanceConfig, that.bpInstanceConfig);
    }

    @Override
    public int hashCode() {
        // Status and both configs feed the hash. Change them only on pipelines not held in a
        // hash-based set or map, or remove and re-add the pipeline around the change.
        return Objects.hash(pipelineProcessorId, pipelineUuid, pipelineStatus, bpUuid, pipelineConfig, bpInstanceConfig);
    }
}
