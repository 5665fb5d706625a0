/*
 * Keeps a ZooKeeper registry that maps each connector queue name to a trigger id, with one node
 * per queue whose data is the trigger id. Registering and removing write single nodes.
 * getConnectorQueues rebuilds the whole map by listing the root's children and reading each one.
 * No method throws: every failure is logged and the call returns normally, with reads falling back
 * to an empty or partial map.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps connector queue registrations in ZooKeeper
 */
public class ZooKeeperConnectorQueueService  {

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperConnectorQueueService.class);

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;

    public ZooKeeperConnectorQueueService(CuratorFramework curator,
                                          ZooKeeperPathService pathService) {
        this.curator = curator;
        this.pathService = pathService;
    }

    public void registerConnectorQueue(String queueName, String triggerId) {
        String triggerNode = pathService.getConnectorQueueNode(queueName);
        try {
            // orSetData overwrites the data when the queue node already exists, so registering a
            // queue again replaces its previous trigger id rather than failing.
            curator.create()
                    .orSetData()
                    .creatingParentsIfNeeded()
                    .forPath(triggerNode, triggerId.getBytes());
        } catch (Exception e) {
            logger.error("Failed to add connector queue: {}", queueName, e);
        }
    }

    public void unregisterConnectorQueue(String queueName) {
        String triggerNode = pathService.getConnectorQueueNode(queueName);
        try {
            // A plain delete fails if the node is missing or has children, and either case is only
            // logged.
            curator.delete()
                    .forPath(triggerNode);
        } catch (Exception e) {
            logger.error("Failed to remove connector queue: {}", queueName, e);
        }
    }

    public Map<String, String> getConnectorQueues() {
        String connectorsQueuesRootNode = pathService.getConnectorsQueuesRootNode();
        try {
            Stat stat = curator.checkExists().forPath(connectorsQueuesRootNode);
            if (stat == null) {
                return Collections.emptyMap();
            }
            List<String> registeredQueues = curator.getChildren()
                    .forPath(connectorsQueuesRootNode);
            Map<String, String> connectorQueues = new HashMap<>();
            // Each child name is turned back into a node path through the path service before its
            // data is read. A queue whose read fails, for example one removed after the child list
            // was taken, is left out while the rest are still returned.
            registeredQueues.forEach(queueName -> {
                try {
                    connectorQueues.put(queueName, new String(curator.getData().forPath(pathService.getConnectorQueueNode(queueName))));
                } catch (Exception e) {
                    logger.error("Failed to retrieve data for connector queue: {}", queueName, e);
                }
            });
            return connectorQueues;
        } catch (Exception e) {
            logger.error("Failed to retrieve connector queues", e);
        }
        return Collections.emptyMap();
    }

}
