/*
 * Keeps duplicate-execution protection state for the tasks of a BP instance in ZooKeeper. Each
 * task control id gets a node under the instance's node whose data is the name of a
 * DuplicationCheckTaskStatus, plus a separate lock path for an inter-process mutex. registerTask
 * creates the node as CREATED, and changeTaskStatus rewrites it, which needs the node to exist
 * already. Nodes can be removed one by one, or all at once per instance by deleting each child of
 * the instance node. ZooKeeper failures are rethrown as IllegalStateException naming the BP and
 * task ids.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.DuplicationCheckTaskStatus;

import java.util.List;
import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperDuplicationTaskControlService {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperDuplicationTaskControlService.class);

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;

    public ZookeeperDuplicationTaskControlService(CuratorFramework curator, ZooKeeperPathService pathService) {
        this.curator = curator;
        this.pathService = pathService;
    }

    /**
     * Joins the chunk number and the control id with CHUNK_DELIMITER, so chunk 3 and id "t1" give
     * "3", then the delimiter, then "t1".
     */
    public String formChunkedControlId(int chunk, String taskControlId) {
        return String.join(ZooKeeperPathService.CHUNK_DELIMITER, Integer.toString(chunk), taskControlId);
    }

    public Optional<DuplicationCheckTaskStatus> getRegisteredTaskStatus(String bpInstanceUuid, String taskControlId) {
        String taskControlNode = pathService.getTaskControlNode(bpInstanceUuid, taskControlId);
        try {
            if (curator.checkExists().forPath(taskControlNode) != null) {
                byte[] statusBytes = curator.getData().forPath(taskControlNode);
                // Node data that does not match a constant name makes valueOf throw, which is
                // rethrown as IllegalStateException. A missing node gives an empty Optional
                // instead.
                return Optional.of(DuplicationCheckTaskStatus.valueOf(new String(statusBytes)));
            }
            return Optional.empty();
        } catch (Exception e) {
            String msg = String.format("Error retrieving task control [%s] status for BP [%s]",
                    taskControlId, bpInstanceUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    public void registerTask(String bpInstanceUuid, String taskControlId) {
        String taskControlNode = pathService.getTaskControlNode(bpInstanceUuid, taskControlId);
        try {
            // Registering is idempotent: an existing node keeps its current status instead of
            // being reset to CREATED.
            if (curator.checkExists().forPath(taskControlNode) == null) {
                curator.create()
                        .creatingParentContainersIfNeeded()
                        .forPath(taskControlNode, DuplicationCheckTaskStatus.CREATED.name().getBytes());
            }
        } catch (Exception e) {
            String msg = String.format("Error registering task control [%s] for BP [%s]", taskControlId, bpInstanceUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    public InterProcessMutex getLockForBotTask(String bpInstanceUuid, String taskControlId) {
        // Each call returns a new mutex object on the same lock path. InterProcessMutex keeps its
        // acquisition state per instance, so release must be called on the object that acquired
        // the lock.
        return new InterProcessMutex(curator, pathService.getTaskControlLockNode(bpInstanceUuid, taskControlId));
    }

    public void changeTaskStatus(String bpInstanceUuid, String taskControlId, DuplicationCheckTaskStatus status) {
        String taskControlNode = pathService.getTaskControlNode(bpInstanceUuid, taskControlId);
        try {
            // There is no existence check, so setting the status of an unregistered task makes
            // ZooKeeper throw NoNodeException, rethrown as IllegalStateException.
            curator.setData()
                    .forPath(taskControlNode, status.name().getBytes());
        } catch (Exception e) {
            String msg = String.format("Error changing task control [%s] node to [%s] state for BP [%s]",
                    taskControlId, status.name(), bpInstanceUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    public void unregisterTask(String bpInstanceUuid, String taskControlId) {
        String taskControlNode = pathService.getTaskControlNode(bpInstanceUuid, taskControlId);
        try {
            // A missing node is not ignored here: the delete fails and is rethrown as
            // IllegalStateException.
            curator.delete().deletingChildrenIfNeeded().forPath(taskControlNode);
        } catch (Exception e) {
            String msg = String.format("Error while unregistering task control [%s] node for BP [%s]",
                    taskControlId, bpInstanceUuid);
            throw new IllegalStateException(msg, e);
        }
    }

    public void unregisterAllTasksForBp(String bpInstanceUuid) {
        String taskControlBpNode = pathService.getTaskControlBpNode(bpInstanceUuid);
        try {
            if (curator.checkExists().forPath(taskControlBpNode) != null) {
                List<String> chunks = curator.getChildren().forPath(taskControlBpNode);

                logger.info("Duplication protection - Start unregistering all tasks for bp [{}], active chunks [{}]",
                        bpInstanceUuid, chunks.size());

                for (String chunk : chunks) {
                    logger.info("Deleting chunk [{}]", chunk);
                    // Each chunk subtree is deleted separately and the BP node itself is kept. A
                    // failure stops the loop, leaving the remaining chunks in place.
                    curator.delete().deletingChildrenIfNeeded().forPath(String.format("%s/%s", taskControlBpNode, chunk));
                }

                logger.info("Duplication protection - Unregistering tasks for bp [{}] completed", bpInstanceUuid);
            }
        } catch (Exception e) {
            String msg = String.format("Error while unregistering all task control nodes for BP [%s]", bpInstanceUuid);
            throw new IllegalStateException(msg, e);
        }
    }

}
