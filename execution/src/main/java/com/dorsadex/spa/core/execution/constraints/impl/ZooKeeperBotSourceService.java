/*
 * Stores each bot source's settings and in-progress tasks as ZooKeeper nodes through Curator. A
 * source has a concurrency-limit node holding decimal text and a priority node holding boolean
 * text. Each in-progress task is a persistent node that starts with the "created" marker until
 * exactly one worker swaps its own processing id in with a compare-and-set. isTaskInProgress and
 * isBotSourceTaskLocked issue a ZooKeeper sync so the connected server catches up before they
 * check. Task locks are Curator mutexes whose path depends only on the task uuid.
 */
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.BotSource;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicValue;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperBotSourceService implements BotSourceService {

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperBotSourceService.class);

    /**
     * Upper bound on how long syncZookeeperClient waits, 10000 ms or 10 s, before it gives up and
     * logs an error.
     */
    private static final long ZOOKEEPER_SYNC_TIMEOUT_MS = 10000;
    /**
     * Marker stored in a newly registered task node. It means no worker has claimed the task yet,
     * and setProcessingIdentifierForTaskInProgress only replaces this exact value.
     */
    private static final String BOT_SOURCE_TASK_INITIAL_VALUE = "created";

    private final CuratorFramework curator;
    private final ZooKeeperPathService pathService;

    public ZooKeeperBotSourceService(final CuratorFramework curator,
                                     final ZooKeeperPathService pathService) {
        this.curator = curator;
        this.pathService = pathService;
    }

    @Override
    public void createOrUpdateBotSource(final BotSource botSource) {
        final String botSourceId = botSource.getBotSourceId();
        final String concurrencyLimitNode = pathService.getBotSourceConcurrencyLimitNode(botSourceId);
        final String priorityNode = pathService.getBotSourcePriorityNode(botSourceId);
        // Values are written as text, so a limit of 5 becomes "5" and an enabled priority becomes
        // "true". Both readers here and in BotSourceZKNodeCachedListener parse these strings back.
        final byte[] concurrencyNodeContent = Integer.toString(botSource.getConcurrencyLimit()).getBytes();
        final byte[] priorityNodeContent = Boolean.toString(botSource.isPriorityEnabled()).getBytes();
        try {
            // Missing nodes and their parents are created first so that the setData calls below
            // never fail on an absent path. Existing nodes are simply overwritten.
            if (curator.checkExists().forPath(concurrencyLimitNode) == null) {
                curator.create().creatingParentContainersIfNeeded().forPath(concurrencyLimitNode);
            }
            if (curator.checkExists().forPath(priorityNode) == null) {
                curator.create().creatingParentContainersIfNeeded().forPath(priorityNode);
            }
            curator.setData().forPath(concurrencyLimitNode, concurrencyNodeContent);
            // The two writes are separate calls. If the priority write fails, the new limit has
            // already been stored when the IllegalArgumentException is thrown.
            curator.setData().forPath(priorityNode, priorityNodeContent);
            logger.info("Created bot source '{}' node", botSource);
        } catch (Exception e) {
            final String msg = String.format("Failed to create config node for bot source '%s'",
                    botSource.getBotSourceId());
            throw new IllegalArgumentException(msg, e);

        }
    }

    @Override
    public Optional<BotSource> readBotSourceConfig(final String botSourceId) {
        final String concurrencyLimitNode = pathService.getBotSourceConcurrencyLimitNode(botSourceId);
        final String priorityNode = pathService.getBotSourcePriorityNode(botSourceId);
        try {
            // The limit node is read without an existence check on purpose. An absent node raises
            // NoNodeException, which the first catch turns into an empty result.
            final byte[] limitBinary = curator.getData().forPath(concurrencyLimitNode);
            final int concurrencyLimit = Integer.parseInt(new String(limitBinary));

            final boolean priorityEnabled;
            if (curator.checkExists().forPath(priorityNode) == null) {
                logger.warn("Bot source '{}' ZK priority node is missing, fallback to 'false'", botSourceId);
                priorityEnabled = false;
            } else {
                final byte[] priorityBinary = curator.getData().forPath(priorityNode);
                // Boolean.parseBoolean returns true only for "true", ignoring case, so any other
                // text reads as disabled. Non-numeric limit text, by contrast, makes parseInt
                // throw, and the generic catch rethrows that as IllegalStateException.
                priorityEnabled = Boolean.parseBoolean(new String(priorityBinary));
            }

            final BotSource source = new BotSource(botSourceId, concurrencyLimit, priorityEnabled);
            return Optional.of(source);
        } catch (KeeperException.NoNodeException e) {
            logger.warn("Bot source '{}' configuration is missing", botSourceId);
            return Optional.empty();
        } catch (Exception e) {
            final String msg = String.format("Failed to read configuration for bot source '%s'", botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public void registerTaskInProgress(final String botSourceId, final String taskUuid) {
        final String nodePath = pathService.getTaskStateNode(botSourceId, taskUuid);
        try {
            // The node is persistent, so it lasts until unregisterTaskInProgress deletes it, even
            // if the registering client's session ends.
            curator.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath(nodePath, BOT_SOURCE_TASK_INITIAL_VALUE.getBytes());
            logger.debug("Created task node '{}' in bot source '{}'", taskUuid, botSourceId);
        } catch (KeeperException.NodeExistsException e) {
            logger.warn("Task '{}' node was already registered in bot source '{}'", taskUuid, botSourceId);
        } catch (Exception e) {
            final String msg = String.format("Failed to create task '%s' progress node in bot source '%s'",
                    taskUuid, botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public Optional<String> getProcessingIdentifierForTaskInProgress(String botSourceId, String taskUuid) {
        final String nodePath = pathService.getTaskStateNode(botSourceId, taskUuid);
        try {
            final byte[] data = curator.getData().forPath(nodePath);
            // Returns empty while the node holds nothing or still holds "created", and otherwise
            // returns the stored text. For example, "created" gives empty and "w-17" gives "w-17".
            // A missing node is not treated as empty: it raises IllegalStateException.
            return Optional.ofNullable(data)
                    .filter(d -> d.length != 0)
                    .map(String::new)
                    .filter(s -> !s.equals(BOT_SOURCE_TASK_INITIAL_VALUE));
        } catch (Exception e) {
            final String msg = String.format("Failed to retrieve processing uuid for task '%s' under bot source '%s'",
                    taskUuid, botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public Set<String> getTaskInProgressUuids(final String botSourceId) {
        final String botSourcePath = pathService.getBotSourceTasksNode(botSourceId);
        try {
            final Stat rootNode = curator.checkExists().forPath(botSourcePath);
            if (rootNode == null) {
                logger.debug(
                        "Attempt to list active tasks for not existing root bot-source node '{}' - empty result will be returned",
                        botSourcePath);
                // A new HashSet is returned in both branches, so callers can edit the result
                // without touching ZooKeeper.
                return new HashSet<>();
            }
            final List<String> children = curator.getChildren().forPath(botSourcePath);
            logger.trace("Loaded tasks for bot source '{}'", botSourceId);
            return new HashSet<>(children);
        } catch (Exception e) {
            final String msg = String.format("Failed to list task nodes for bot source '%s'", botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public void unregisterTaskInProgress(final String botSourceId, final String taskUuid) {
        try {
            final String nodePath = pathService.getTaskStateNode(botSourceId, taskUuid);
            curator.delete().forPath(nodePath);
            logger.debug("Deleted ZK node for task '{}' in bot source '{}'", taskUuid, botSourceId);
        } catch (KeeperException.NoNodeException e) {
            logger.warn("Deletion of not existing task node '{}' from bot source '{}'", taskUuid, botSourceId);
        } catch (Exception e) {
            final String msg = String.format("Failed to delete task '%s' progress node in bot source '%s'",
                    taskUuid, botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public boolean isTaskInProgress(final String botSourceId, final String taskUuid) {
        try {
            final String nodePath = pathService.getTaskStateNode(botSourceId, taskUuid);
            final Stat nodeStat = curator.checkExists().forPath(nodePath);
            if (nodeStat != null) {
                return true;
            } else {
                // The client's view may lag behind the ZooKeeper leader. A miss is therefore
                // checked a second time after a sync, while a hit is trusted at once. If the sync
                // times out, the recheck can still see the stale view.
                logger.trace("Task node {} does not exist in Zookeeper Client's View. Force synchronization of Zookeeper Client", nodePath);
                syncZookeeperClient(nodePath);
                return curator.checkExists().forPath(nodePath) != null;
            }
        }  catch (Exception e) {
            final String msg = String.format("Failed to check task '%s' progress node in bot source '%s'",
                                             taskUuid, botSourceId);
            throw new IllegalStateException(msg, e);
        }
    }

    @Override
    public boolean setProcessingIdentifierForTaskInProgress(final String taskUuid, final String botSourceId, final String processingUuid) throws Exception {
        final String path = pathService.getTaskStateNode(botSourceId, taskUuid);
        // RetryNTimes(3, 1000) lets the atomic value retry up to three times, 1000 ms apart.
        // Exceptions are not wrapped and reach the caller as they are.
        final DistributedAtomicValue value =
                new DistributedAtomicValue(curator, path, new RetryNTimes(3, 1000));
        // The compare-and-set succeeds only while the node still holds "created". When two workers
        // race, at most one of them gets true.
        final AtomicValue<byte[]> result = value.compareAndSet(BOT_SOURCE_TASK_INITIAL_VALUE.getBytes(), processingUuid.getBytes());
        if (!result.succeeded()) {
            // After a failed swap, preValue holds the bytes currently stored, which are logged as
            // the processing id already present.
            final String existingUuid = new String(result.preValue());
            logger.warn("Could not set processing task '{}' unique processing uuid '{}' under Bot source '{}', processing uuid '{}' already present",
                        taskUuid, processingUuid, botSourceId, existingUuid);
            return false;
        }
        return true;
    }

    @Override
    public InterProcessMutex getLockForBotSourceTask(final String taskUuid) {
        // Each call builds a new mutex object, but every mutex built for the same task uuid uses
        // the same path. They therefore contend with each other across calls and across processes,
        // whatever the bot source.
        return new InterProcessMutex(curator, pathService.getBotSourceTaskLockNode(taskUuid));
    }

    @Override
    public boolean isBotSourceTaskLocked(String taskUuid) throws Exception {
        final String taskNode = pathService.getBotSourceTaskLockNode(taskUuid);
        // The sync runs before the check so that a lock taken through another client is seen.
        syncZookeeperClient(taskNode);
        // the lock's base node outlives its holders: the task is locked while a holder's node is under it
        final Stat lockNode = curator.checkExists().forPath(taskNode);
        return lockNode != null && lockNode.getNumChildren() > 0;
    }

    /**
     * Blocks until the background sync calls back, an unhandled error is reported, or 10 s pass.
     * Any of the three lets the caller continue, and a callback releases the latch whatever result
     * code it carries.
     */
    void syncZookeeperClient(String nodePath) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        curator
                .sync()
                .inBackground((client, event) -> latch.countDown())
                .withUnhandledErrorListener((message, throwable) -> latch.countDown())
                .forPath(nodePath);
        try {
            final boolean success = latch.await(ZOOKEEPER_SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!success) {
                logger.error("There is no response from ZooKeeper for synchronize request in the specified period");
            }
        } catch (InterruptedException ie) {
            // On interrupt the flag is restored and the method returns without waiting any
            // further, so the caller goes on with a possibly stale view.
            Thread.currentThread().interrupt();
        }
    }
}
