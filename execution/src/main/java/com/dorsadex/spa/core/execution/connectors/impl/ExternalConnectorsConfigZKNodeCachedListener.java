package com.dorsadex.spa.core.execution.connectors.impl;

import com.dorsadex.spa.core.execution.common.ZKNodeCachedListener;
import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorConfig;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorListener;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener on the connectors config root. Connector and pipeline objects are assembled on demand
 * from the cached child nodes rather than kept separately.
 */
public class ExternalConnectorsConfigZKNodeCachedListener extends ZKNodeCachedListener<ExternalConnectorListener, String, ExternalConnectorConfig> {

    private static final Logger logger = LoggerFactory.getLogger(ExternalConnectorsConfigZKNodeCachedListener.class);

    public ExternalConnectorsConfigZKNodeCachedListener(ZooKeeperPathService pathService, CuratorFramework curator) {
        super(pathService.getConnectorsConfigRootNode(), pathService, curator);
    }

    /**
     * Get value of connector config node. Value contains connector artifact GAVP, launch config and pipelines.
     *
     * @param connectorId Connector ID
     * @return External connector configuration object or null if connector was not found in ZooKeeper
     */
    @Override
    public ExternalConnectorConfig getValue(String connectorId) {
        String connectorArtifactGavpPath = pathService.getConnectorArtifactGavNode(connectorId);
        Optional<ChildData> connectorArtifactGavNode = zkCache.get(connectorArtifactGavpPath);
        // The artifact GAV node decides whether the connector exists. The launch config is
        // optional and stays null when its node is absent.
        if (connectorArtifactGavNode.isPresent()) {
            String connectorArtifactLaunchConfigPath = pathService.getConnectorArtifactLaunchConfigNode(connectorId);
            String connectorArtifactGavp = new String(connectorArtifactGavNode.get().getData());
            String connectorArtifactLaunchConfig = null;
            Optional<ChildData> connectorArtifactLaunchConfigNode = zkCache.get(connectorArtifactLaunchConfigPath);
            if (connectorArtifactLaunchConfigNode.isPresent()) {
                connectorArtifactLaunchConfig = new String(connectorArtifactLaunchConfigNode.get().getData());
            }

            // Pipelines missing any required node are left out of this set.
            Set<ExternalConnectorPipeline> connectorPipelines = getConnectorPipelines(connectorId);

            return new ExternalConnectorConfig(connectorId, connectorArtifactGavp,
                    connectorArtifactLaunchConfig, connectorPipelines);
        }
        return null;
    }

    /**
     * Get all connector configuration objects that are stored in ZooKeeper.
     *
     * @return Map of connector ID to connector configuration
     */
    @Override
    public Map<String, ExternalConnectorConfig> getFullCacheRepresentation() {
        // Connector root nodes without an artifact GAV node yield null and are left out of the
        // map.
        Set<String> connectorIds = getConnectorIds();
        return connectorIds.stream()
                .map(this::getValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        ExternalConnectorConfig::getExternalConnectorId,
                        Function.identity()));
    }

    /**
     * Get pipeline config by connector id and pipeline id.
     *
     * @param connectorId Connector id
     * @param pipelineId  Pipeline id
     * @return Optional external connector pipeline object
     */
    public Optional<ExternalConnectorPipeline> getPipeline(String connectorId, String pipelineId) {
        // Uses the same builder as the per-connector pipelines listener, so both build pipeline
        // objects from the same node layout in the same way.
        return Optional.ofNullable(ExternalConnectorPipelinesZKNodeCachedListener.getPipelineFromCache(pathService, zkCache, connectorId, pipelineId));
    }

    private Set<String> getConnectorIds() {
        return zkCache.stream()
                .map(ChildData::getPath)
                .filter(pathService::isConnectorRootNode)
                .map(pathService::getEndingIdFromNodePath)
                .collect(Collectors.toSet());
    }

    private Set<ExternalConnectorPipeline> getConnectorPipelines(String connectorId) {
        Set<String> pipelineIdsForConnector = getPipelineIdsForConnector(connectorId);
        return pipelineIdsForConnector.stream()
                .map(pipelineId -> getPipeline(connectorId, pipelineId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    private Set<String> getPipelineIdsForConnector(String connectorId) {
        String pipelinesRootPath = pathService.getConnectorPipelinesNode(connectorId);

        return zkCache.stream()
                .map(ChildData::getPath)
                .filter(path -> path.startsWith(pipelinesRootPath) &&
                        pathService.isConnectorPipelineRootNode(path))
                .map(pathService::getEndingIdFromNodePath)
                .collect(Collectors.toSet());
    }

    /**
     * Event processor for external connectors, invoked when related node in ZooKeeper has changed.
     * <p>
     * Only events on pipeline param nodes are currently processed by this handler.
     * <p>
     * Events currently processed by processor:
     * <p>
     * NODE_CHANGED
     *
     * @param type External connector Node Event type
     * @param oldData Old ZK node data
     * @param data New ZK node data
     */
    public void event(CuratorCacheListener.Type type, ChildData oldData, ChildData data) {
        // Only node changes are handled; creation and deletion of connector or pipeline nodes send
        // no notification from this listener.
        switch (type) {
            case NODE_CHANGED:
                processConnectorNodeChangedEvent(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialized() {
        super.initialized();
        logger.debug("Connector config ZK Node listener was initialized");
    }

    private void processConnectorNodeChangedEvent(ChildData data) {
        String connectorId = pathService.getConnectorId(data.getPath());
        if (pathService.isExternalPipelineParamNode(data.getPath())) {
            processConnectorPipelineChangeEvent(connectorId, data);
        }
    }

    private void processConnectorPipelineChangeEvent(String connectorId, ChildData data) {
        String pipelineId = pathService.getPipelineId(data.getPath());
        // The pipeline is rebuilt from the cache so listeners receive the full object along with
        // the status. If any required node is missing, the event is dropped with a warning.
        // Changes to param nodes other than the state node still build the pipeline but notify
        // nobody.
        Optional<ExternalConnectorPipeline> pipeline = getPipeline(connectorId, pipelineId);
        if (pipeline.isEmpty()) {
            logger.warn("Can not fully construct connectors {} pipeline {} on pipeline node change event, event will be skipped",
                    connectorId, pipelineId);
            return;
        }
        // if node is pipeline state node, pipeline state changed
        if (pathService.isExternalPipelineStateNode(data.getPath())) {
            // Throws IllegalArgumentException on status text that is not a constant name, in which
            // case listeners are not called.
            ExternalConnectorPipelineStatus status = ExternalConnectorPipelineStatus.valueOf(new String(data.getData()));
            clientListeners.forEach(listener -> listener.connectorPipelineStateChanged(connectorId, pipeline.get(), status));
        }
    }
}
