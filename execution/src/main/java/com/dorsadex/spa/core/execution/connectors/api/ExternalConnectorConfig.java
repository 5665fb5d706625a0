/*
 * Holds, in final fields, one external connector's id, its artifact coordinates string, its
 * artifact launch configuration and the set of pipelines it runs. Two configs are equal only when
 * all four parts are equal, including every pipeline in the set. hashCode uses the same four
 * parts, so it stays consistent with equals.
 */
package com.dorsadex.spa.core.execution.connectors.api;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ExternalConnectorConfig {
    private final String externalConnectorId;

    private final String externalConnectorArtifactGavp;

    private final String externalConnectorArtifactLaunchConfig;

    /**
     * The set is stored exactly as passed and returned as is by its getter. Pipelines added,
     * removed or changed through either reference are therefore seen by this config, and by its
     * equals and hashCode.
     */
    private final Set<ExternalConnectorPipeline> externalConnectorPipelines;

    public ExternalConnectorConfig(String externalConnectorId, String externalConnectorArtifactGavp, String externalConnectorArtifactLaunchConfig, Set<ExternalConnectorPipeline> externalConnectorPipelines) {
        this.externalConnectorId = externalConnectorId;
        this.externalConnectorArtifactGavp = externalConnectorArtifactGavp;
        this.externalConnectorArtifactLaunchConfig = externalConnectorArtifactLaunchConfig;
        this.externalConnectorPipelines = externalConnectorPipelines;
    }

    public String getExternalConnectorId() {
        return externalConnectorId;
    }

    public String getExternalConnectorArtifactGavp() {
        return externalConnectorArtifactGavp;
    }

    public String getExternalConnectorArtifactLaunchConfig() {
        return externalConnectorArtifactLaunchConfig;
    }

    public Set<ExternalConnectorPipeline> getExternalConnectorPipelines() {
        return externalConnectorPipelines;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("externalConnectorId", externalConnectorId)
                .append("externalConnectorArtifactGavp", externalConnectorArtifactGavp)
                .append("externalConnectorArtifactLaunchConfig", externalConnectorArtifactLaunchConfig)
                .append("externalConnectorPipelines", externalConnectorPipelines)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalConnectorConfig that = (ExternalConnectorConfig) o;
        // Fields are compared with Objects.equals, so two configs whose fields are null in the
        // same places can still be equal. The pipeline sets compare element by element, so order
        // never matters.
        return Objects.equals(externalConnectorId, that.externalConnectorId) &&
                Objects.equals(externalConnectorArtifactGavp, that.externalConnectorArtifactGavp) &&
                Objects.equals(externalConnectorArtifactLaunchConfig, that.externalConnectorArtifactLaunchConfig) &&
                Objects.equals(externalConnectorPipelines, that.externalConnectorPipelines);
    }

    @Override
    public int hashCode() {
        return Objects.hash(externalConnectorId, externalConnectorArtifactGavp, externalConnectorArtifactLaunchConfig, externalConnectorPipelines);
    }
}
