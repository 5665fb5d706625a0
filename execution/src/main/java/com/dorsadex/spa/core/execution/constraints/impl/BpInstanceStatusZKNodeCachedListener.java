/*
 * Turns ZooKeeper cache events under the BP instance status root into callbacks for the registered
 * BpInstanceStatusListener subscribers, and answers status lookups from the same inherited cache.
 * Each instance's execution node stores its status as the plain text name of a BpInstanceStatus
 * constant, so every read parses the node bytes with valueOf. A created node is reported as a
 * newly active instance, and a changed node is reported with its freshly parsed status.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZKNodeCachedListener;
import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZK NODE Cached listener for {@link BpInstanceStatus}.
 * It notifies subscribers about added BP instances and BP instance status changes
 */
public class BpInstanceStatusZKNodeCachedListener
        extends ZKNodeCachedListener<BpInstanceStatusListener, String, BpInstanceStatus> {

    private static final Logger logger = LoggerFactory.getLogger(BpInstanceStatusZKNodeCachedListener.class);

    public BpInstanceStatusZKNodeCachedListener(final ZooKeeperPathService pathService,
                                                final CuratorFramework curator) {
        super(pathService.getRootBpInstanceStatusNodePath(), pathService, curator);
    }

    /**
     * Only events whose eventData path is a BP instance execution node are handled. Any event
     * arriving with null eventData is dropped before its type is even checked.
     */
    public void event(final CuratorCacheListener.Type type, final ChildData childData, final ChildData eventData) {
        if (eventData == null || !pathService.isBpInstanceExecutionNode(eventData.getPath())) {
            return;
        }

        final String bpUuid = pathService.getBpInstanceUuid(eventData.getPath());
        // NODE_CHANGED and NODE_CREATED are tested in two separate ifs. Any other event type
        // passes through both without notifying anyone.
        if (type == CuratorCacheListener.Type.NODE_CHANGED) {
            logger.debug("Node was updated for BP instance [{}]", bpUuid);
            for (BpInstanceStatusListener listener : clientListeners) {
                // The status is parsed again for each listener. Node data that is not exactly a
                // constant name, such as lower-case "active", makes valueOf throw
                // IllegalArgumentException, and later listeners are then not called.
                final BpInstanceStatus bpInstanceStatus =
                        BpInstanceStatus.valueOf(new String(eventData.getData()));
                listener.onBpInstanceStatusChanged(bpUuid, bpInstanceStatus);
            }
        }
        if (type == CuratorCacheListener.Type.NODE_CREATED) {
            logger.debug("Node was added for BP instance [{}]", bpUuid);
            for (BpInstanceStatusListener listener : clientListeners) {
                listener.onActiveBpInstance(bpUuid);
            }
        }
    }

    @Override
    public void initialized() {
        super.initialized();
        logger.debug("Bp Instance status ZK Node listener was initialized");
    }

    @Override
    public BpInstanceStatus getValue(final String bpUuid) {
        final String instanceStatusNodePath = pathService.getBpInstanceExecutionNode(bpUuid);
        final Optional<ChildData> instanceStatusNode = zkCache.get(instanceStatusNodePath);
        return instanceStatusNode
                .map(childData -> BpInstanceStatus.valueOf(new String(childData.getData())))
                .orElse(BpInstanceStatus.NOT_EXIST);
    }

    @Override
    public Map<String, BpInstanceStatus> getFullCacheRepresentation() {
        // The root node has the same path length as the root path, so the filter drops it and
        // keeps every deeper cached node. Keys come from getEndingIdFromNodePath, and
        // Collectors.toMap throws IllegalStateException if two paths give the same key.
        return zkCache.stream()
                .filter(childData -> childData.getPath().length() > pathService.getRootBpInstanceStatusNodePath().length())
                .collect(Collectors.toMap(childData -> pathService.getEndingIdFromNodePath(childData.getPath()),
                        childData -> BpInstanceStatus.valueOf(new String(childData.getData()))));
    }
}
