/*
 * Tracks the execution status of each BP instance as a ZooKeeper node, at a path the
 * ZooKeeperPathService derives from the instance UUID. The node's data is the name of a
 * BpInstanceStatus constant. Registering creates the node with ACTIVE or resets an existing one,
 * and status changes only rewrite nodes that already exist. Unregistering removes the node with
 * its subtree, reads map a missing node to NOT_EXIST, and the registered instances are the child
 * names of the root status path. Failures are rethrown as runtime exceptions carrying the instance
 * id.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusService;

import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

/**
 * Implementation of {@link BpInstanceStatusService} based on ZooKeeper
 */
public class ZooKeeperBpInstanceStatusService implements BpInstanceStatusService {

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperBpInstanceStatusService.class);

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;

    public ZooKeeperBpInstanceStatusService(CuratorFramework curator, ZooKeeperPathService pathService) {
        this.curator = curator;
        this.pathService = pathService;
    }

    @Override
    public void registerActiveBpInstance(String bpUuid) {
        String instanceStatusNode = pathService.getBpInstanceExecutionNode(bpUuid);

        // The existence check runs outside the try block, so a ZooKeeper error here surfaces as
        // the IllegalStateException from nodeExists rather than the create-failure message.
        if(!nodeExists(instanceStatusNode)) {
            try {
                // Missing parent nodes are created as containers. The data is the enum name
                // encoded with the platform default charset, matching the decoding in
                // getBpInstanceStatus.
                curator.create()
                        .creatingParentContainersIfNeeded()
                        .forPath(instanceStatusNode, BpInstanceStatus.ACTIVE.name().getBytes());
            } catch (Exception e) {
                String msg = format("Failed to create BP instance status node '%s'", bpUuid);
                throw new IllegalStateException(msg, e);
            }
        } else {
            // An existing node, for instance one left in another status, is reset to ACTIVE
            // instead of failing on create.
            changeInstanceStatus(bpUuid, BpInstanceStatus.ACTIVE);
        }

        logger.info("Registered active BP instance '{}'", bpUuid);
    }

    @Override
    public void unregisterBpInstance(String bpUuid) {
        String instanceNode = pathService.getBpInstanceExecutionNode(bpUuid);
        try {
            curator.delete()
                    .deletingChildrenIfNeeded()
                    .forPath(instanceNode);
            logger.info("Unregistered BP instance '{}'", bpUuid);
        } catch (KeeperException.NoNodeException e) {
            logger.warn("Attempt to delete not existing BP '{}' status node", bpUuid);
        } catch (Exception e) {
            String msg = format("Failed to unregistered BP instance '%s'", bpUuid);
            throw new IllegalArgumentException(msg, e);
        }
    }

    @Override
    public void changeInstanceStatus(String bpUuid, BpInstanceStatus instanceStatus) {
        String instanceStatusNode = pathService.getBpInstanceExecutionNode(bpUuid);
        try {
            // A missing node is not created here, so calling this before registerActiveBpInstance
            // changes nothing. A ZooKeeper error from nodeExists is rewrapped as
            // IllegalArgumentException by the catch below.
            if (nodeExists(instanceStatusNode)) {
                curator.setData()
                        .forPath(instanceStatusNode, instanceStatus.name().getBytes());
                String message = format("BP instance '%s' execution status changed to '%s'", bpUuid, instanceStatus.name());
                logger.info(message);
            } else {
                logger.warn("Changing BP {} instance status skipped - node does not exist!", bpUuid);
            }
        } catch (Exception e) {
            String msg = format("Failed to change BP instance '%s' status", bpUuid);
            throw new IllegalArgumentException(msg, e);
        }
    }

    @Override
    public boolean isBpInstanceActive(String bpUuid) {
        try {
            // A missing node yields NOT_EXIST, so an unregistered instance reads as inactive
            // rather than throwing.
            return BpInstanceStatus.ACTIVE.equals(getBpInstanceStatus(bpUuid));
        } catch (Exception e) {
            String msg = format("Failed to check status node for BP instance '%s'", bpUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public BpInstanceStatus getBpInstanceStatus(String bpUuid) {
        try {
            String instanceNode = pathService.getBpInstanceExecutionNode(bpUuid);
            if (nodeExists(instanceNode)) {
                // Data that is not exactly the name of a BpInstanceStatus constant makes valueOf
                // throw, which is rethrown as IllegalStateException.
                return BpInstanceStatus.valueOf(new String(curator.getData().forPath(instanceNode)));
            } else {
                return BpInstanceStatus.NOT_EXIST;
            }
        } catch (Exception e) {
            String msg = format("Failed to retrieve status node for BP instance '%s'", bpUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public List<String> getRegisteredBpIds() {
        try {
            String rootBpInstanceStatusNodePath = pathService.getRootBpInstanceStatusNodePath();

            if (nodeExists(rootBpInstanceStatusNodePath)) {
                // Returns the child node names in the order ZooKeeper reports them. A missing root
                // gives an empty list instead of an error.
                return curator.getChildren().forPath(rootBpInstanceStatusNodePath);
            } else {
                return Collections.emptyList();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to retrieve BP instances status nodes", e);
        }
    }

    private boolean nodeExists(String node) {
        try {
            // checkExists returns null for a missing node and a Stat otherwise.
            return curator.checkExists().forPath(node) != null;
        } catch (Exception e) {
            String msg = format("Failed to check node existence '%s'", node);
            throw new IllegalStateException(msg, e);
        }
    }
}
