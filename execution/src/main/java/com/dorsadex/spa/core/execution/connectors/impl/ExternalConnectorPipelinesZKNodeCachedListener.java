/*
 * Watches the ZooKeeper subtree that holds one connector's pipelines through the Curator cache
 * inherited from ZKNodeCachedListener, and turns node events into calls on the registered pipeline
 * listeners. Each pipeline is rebuilt on demand from several sibling nodes (processor id, state,
 * BpUuid, config and an optional BpInstanceConfig), so lookups always reflect the current cache
 * contents. The event method routes each Curator event type to a handler, and each handler
 * notifies every entry in clientListeners. The static assembler is also used by the connector-wide
 * config listener against its own cache.
 */
package com.dorsadex.spa.core.execution.connectors.impl;

import com.dorsadex.spa.core.execution.common.ZKNodeCachedListener;
import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineListener;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener on the state of the pipelines of a single connector.
 */
public class ExternalConnectorPipelinesZKNodeCachedListener extends ZKNodeCachedListener<ExternalConnectorPipelineListener, String, ExternalConnectorPipeline> {

    private static final Logger logger = LoggerFactory.getLogger(ExternalConnectorPipelinesZKNodeCachedListener.class);

    /**
     * Fixes which connector's pipeline paths are resolved; it is set once in the constructor and
     * used by every lookup.
     */
    private final String connectorId;

    public ExternalConnectorPipelinesZKNodeCachedListener(ZooKeeperPathService pathService, CuratorFramework curator, String connectorId) {
        // The superclass is given this connector's pipelines node as the root of the subtree it
        // caches and listens to.
        super(pathService.getConnectorPipelinesNode(connectorId), pathService, curator);
        this.connectorId = connectorId;
    }

    /**
     * Returns null unless the processor id, state, BpUuid and config nodes are all present in the
     * given cache. Node bytes are decoded with the platform default charset. If the state text
     * does not match an ExternalConnectorPipelineStatus constant exactly, valueOf throws
     * IllegalArgumentException to the caller.
     */
    static ExternalConnectorPipeline getPipelineFromCache(ZooKeeperPathService pathService, CuratorCache zkCache,
                                                          String connectorId, String pipelineId) {
        String pipelineProcessorIdPath = pathService.getConnectorPipelineProcessorIdNode(connectorId, pipelineId);
        String pipelineStatePath = pathService.getConnectorPipelineStateNode(connectorId, pipelineId);
        String pipelineBpUuidPath = pathService.getConnectorPipelineBpUuidNode(connectorId, pipelineId);
        String pipelineConfigPath = pathService.getConnectorPipelineConfigNode(connectorId, pipelineId);
        String pipelineBpInstanceConfigPath = pathService.getConnectorPipelineBpInstanceConfigNode(connectorId, pipelineId);
        Optional<ChildData> pipelineProcessorIdNode = zkCache.get(pipelineProcessorIdPath);
        Optional<ChildData> pipelineStateNode = zkCache.get(pipelineStatePath);
        Optional<ChildData> pipelineBpUuidNode = zkCache.get(pipelineBpUuidPath);
        Optional<ChildData> pipelineConfigNode = zkCache.get(pipelineConfigPath);
        Optional<ChildData> pipelineBpInstanceConfigNode = zkCache.get(pipelineBpInstanceConfigPath);

        // For example, a pipeline whose state node has not been written yet yields null even when
        // its other three required nodes are cached.
        if (pipelineProcessorIdNode.isPresent() &&
                pipelineStateNode.isPresent() &&
                pipelineBpUuidNode.isPresent() &&
                pipelineConfigNode.isPresent()) {
            ExternalConnectorPipeline pipeline = new ExternalConnectorPipeline(
                    new String(pipelineProcessorIdNode.get().getData()),
                    pipelineId,
                    ExternalConnectorPipelineStatus.valueOf(new String(pipelineStateNode.get().getData())),
                    new String(pipelineBpUuidNode.get().getData()),
                    new String(pipelineConfigNode.get().getData()));
            // BpInstanceConfig is optional, so a pipeline without that node is still returned,
            // just with the field left unset.
            pipelineBpInstanceConfigNode.ifPresent(data -> pipeline.setBpInstanceConfig(new String(data.getData())));
            return pipeline;
        }
        return null;
    }

    /**
     * Get pipeline by pipeline UUID.
     *
     * @param pipelineId Pipeline uuid
     * @return External connector pipeline object or null if pipeline was not found in ZooKeeper
     */
    @Override
    public ExternalConnectorPipeline getValue(String pipelineId) {
        return getPipelineFromCache(pathService, zkCache, connectorId, pipelineId);
    }

    /**
     * Get all pipelines in ZooKeeper cache for the connector.
     *
     * @return Map of pipeline UUID to connector pipeline
     */
    @Override
    public Map<String, ExternalConnectorPipeline> getFullCacheRepresentation() {
        String pipelinesRootPathForConnector = pathService.getConnectorPipelinesNode(connectorId);

        // Scans every cached node and keeps only pipeline root nodes under this connector. The
        // last path segment is taken as the pipeline id, and incomplete pipelines are dropped by
        // the nonNull filter.
        return zkCache.stream()
                .map(ChildData::getPath)
                .filter(path -> path.startsWith(pipelinesRootPathForConnector) && pathService.isConnectorPipelineRootNode(path))
                .map(path -> getValue(pathService.getEndingIdFromNodePath(path)))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        ExternalConnectorPipeline::getPipelineUuid,
                        Function.identity()));
    }

    /**
     * Event processor for external connector pipelines, invoked when related node in ZooKeeper has changed.
     * <p>
     * Events currently processed by processor:
     * <p>
     * NODE_CREATED, NODE_CHANGED, NODE_DELETED
     *
     * @param type External connector pipeline Node Event type
     * @param oldData Old ZK node data
     * @param data New ZK node data
     */
    public void event(CuratorCacheListener.Type type, ChildData oldData, ChildData data) {
        // Event types other than these three are ignored.
        switch (type) {
            case NODE_CREATED:
                processPipelineNodeCreatedEvent(data);
                break;
            case NODE_CHANGED:
                processPipelineNodeChangedEvent(data);
                break;
            case NODE_DELETED:
                // For a deletion the removed node arrives as oldData, so the handler receives that
                // instead of data.
                processPipelineNodeDeletedEvent(oldData);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialized() {
        super.initialized();
        // The superclass initialization runs first, and only then is readiness logged.
        logger.debug("Pipeline config ZK Node listener was initialized");
    }

    private void processPipelineNodeCreatedEvent(ChildData data) {
        // Runs on creation of any pipeline param node except the BpInstanceConfig and
        // completed-instances nodes. When a pipeline's nodes are created one at a time, getValue
        // stays null until all required nodes are cached, so listeners are only told about a
        // pipeline once it can be fully built.
        if (pathService.isExternalPipelineParamNode(data.getPath()) &&
                !pathService.isExternalPipelineBpInstanceConfigNode(data.getPath()) &&
                !pathService.isExternalPipelineCompletedBpInstancesNode(data.getPath())) {
            String pipelineId = pathService.getPipelineId(data.getPath());
            ExternalConnectorPipeline createdPipeline = getValue(pipelineId);
            if (createdPipeline != null) {
                clientListeners.forEach(listener -> listener.pipelineCreated(createdPipeline));
            }
        }
    }

    private void processPipelineNodeChangedEvent(ChildData data) {
        // if node is pipeline state node, pipeline state changed
        if (pathService.isExternalPipelineStateNode(data.getPath())) {
            String pipelineId = pathService.getPipelineId(data.getPath());
            // A state value that is not a known constant makes valueOf throw, and the exception
            // leaves event before any listener is called.
            ExternalConnectorPipelineStatus status = ExternalConnectorPipelineStatus.valueOf(new String(data.getData()));
            clientListeners.forEach(listener -> listener.pipelineStateChanged(pipelineId, status));
        }
        // configuration in pipeline config ZK node was changed
        else if (pathService.isExternalPipelineConfigNode(data.getPath())) {
            String pipelineId = pathService.getPipelineId(data.getPath());
            // The new config is passed to listeners as the raw node text, without any parsing.
            clientListeners.forEach(listener -> listener.pipelineConfigChanged(pipelineId, new String(data.getData())));
        }
    }

    private void processPipelineNodeDeletedEvent(ChildData oldData) {
        // Only deletion of the pipeline root node is reported; deletions of its individual param
        // nodes are ignored. The pipeline id is the last segment of the deleted path.
        if (pathService.isConnectorPipelineRootNode(oldData.getPath())) {
            String pipelineId = pathService.getEndingIdFromNodePath(oldData.getPath());
            clientListeners.forEach(listener -> listener.pipelineRemoved(pipelineId));
        }
    }
}
