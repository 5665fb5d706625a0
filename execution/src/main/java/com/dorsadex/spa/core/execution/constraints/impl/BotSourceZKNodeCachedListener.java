package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZKNodeCachedListener;
import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.BotSource;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;

import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZK NODE Cached listener for {@link BotSource}.
 * It handles task lifecycle (within progress - complete) and bot source configuration changes
 */
public class BotSourceZKNodeCachedListener
        extends ZKNodeCachedListener<BotSourceEventListener, String, Optional<BotSource>>{

    private static final Logger logger = LoggerFactory.getLogger(BotSourceZKNodeCachedListener.class);

    public BotSourceZKNodeCachedListener(final ZooKeeperPathService pathService,
                                         final CuratorFramework curator) {
        // Only the subtree under the root bot source constraints path is cached and reported to
        // event.
        super(pathService.getRootBotSourceConstraintsNodePath(), pathService, curator);
    }

    public void event(final CuratorCacheListener.Type type, final ChildData childData, final ChildData eventData) {
        final String path;
        if (CuratorCacheListener.Type.NODE_DELETED.equals(type)) {
            //case for NODE DELETED event - the only way to recognize path is from the childData item
            path = childData.getPath();
        } else {
            //for all the other events eventData.getPath() will return correct path
            path = eventData.getPath();
        }
        logger.debug("Processing bot-source ZK event for path {}", path);
        // Order matters: the task-node check runs first, so a path matching both predicates is
        // handled as a task event. Other bot-source paths are only logged.
        if (pathService.isTaskNode(path)) {
            processTaskNodeEvent(type, path);
        } else if (pathService.isConfigNode(path)) {
            processConfigNodeEvent(type, path);
        } else if (pathService.isNodeRelatedToBotSources(path)){
            logger.debug("Received ZK event related to bot sources (path='{}', type={})", path, type);
        }
    }

    @Override
    public void initialized() {
        super.initialized();
        logger.debug("BotSource ZK Node listener was initialized");
    }

    @Override
    public Optional<BotSource> getValue(final String botSourceId) {
        final String concurrencyLimitNodePath = pathService.getBotSourceConcurrencyLimitNode(botSourceId);
        final Optional<ChildData> concurrencyLimitNode = zkCache.get(concurrencyLimitNodePath);
        if (concurrencyLimitNode.isPresent()) {
            final String priorityNodePath = pathService.getBotSourcePriorityNode(botSourceId);
            final byte[] limitBinary = concurrencyLimitNode.get().getData();
            // The text is decoded with the platform default charset. For example "12" gives 12,
            // while "", " 12" or "abc" throw NumberFormatException to the caller.
            final int concurrencyLimit = Integer.parseInt(new String(limitBinary));
            final Optional<ChildData> priorityNode = zkCache.get(priorityNodePath);

            final boolean priorityEnabled;
            if (!priorityNode.isPresent()) {
                logger.warn("Bot source '{}' ZK priority node is missing, fallback to 'false'", botSourceId);
                priorityEnabled = false;
            } else {
                final byte[] priorityBinary = priorityNode.get().getData();
                // Only "true" in any letter case gives true. For example "TRUE" gives true and
                // "yes" or "1" give false, with no warning logged.
                priorityEnabled = Boolean.parseBoolean(new String(priorityBinary));
            }
            //concurrency node is registered in cache, so build the bot source from the cached data
            final BotSource source = new BotSource(botSourceId, concurrencyLimit, priorityEnabled);
            return Optional.of(source);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Parses Bot Source ZK node which represents working task (node that includes task uuid too).
     * And then it sends this task uuid to the subscribers - so they can handle completion status of this task
     *
     * @param type ZK Event type, subscribers are notified only on node deletion
     * @param path ZK Node path where particular bot source task is stored (hierarchically it is deeper than bot source itself)
     */
    private void processTaskNodeEvent(final CuratorCacheListener.Type type, final String path) {
        // Here we need to parse BotSourceTask Node Path in several steps
        // Task node is created as a child node of Bot source (includes task uuid as ending node name)
        final TaskZKNode taskNode = new TaskZKNode(pathService.parseBotSourceId(path),
                                                   pathService.getEndingIdFromNodePath(path));
        // Passed as an array so the three values fill the three placeholders in order.
        final Object[] params = {taskNode.getBotSourceId(), taskNode.getTaskUuid(), type};
        logger.debug("Bot source [{}] task node [{}] was modified ({})", params);

        // we fire event from task node listener only if it was completed (node was deleted)
        if (type == CuratorCacheListener.Type.NODE_DELETED) {
            // finally we notify listeners that particular task under bot source was completed
            for (BotSourceEventListener listener : clientListeners) {
                // Creations and updates of task nodes are only logged; completion is signalled
                // only by deletion.
                listener.onBotSourceTaskCompletion(taskNode.getBotSourceId(), taskNode.getTaskUuid());
            }
        }
    }

    /**
     * Parses ZK Configuration Node path to get Bot Source ID. And then propagate it to subscribers listeners.
     *
     * @param type the event type, used for logging
     * @param path the path of event - used to get Bot Source technical id
     */
    private void processConfigNodeEvent(final CuratorCacheListener.Type type, final String path) {
        final String botSourceId = pathService.parseBotSourceId(path);
        // Deletion is logged as a warning but still falls through to the notification below.
        if (type == CuratorCacheListener.Type.NODE_DELETED) {
            logger.warn("Config node for bot source [{}] was removed", botSourceId);
        } else {
            logger.info("Bot source [{}] was modified ({})", botSourceId, type);
        }

        // finally we notify listeners that configuration for particular bot source was changed
        for (BotSourceEventListener listener : clientListeners) {
            // Every event type, including deletion, reaches listeners, so they must re-read the
            // configuration rather than assume it still exists.
            listener.onBotSourceConfigurationChange(botSourceId);
        }
    }
}
