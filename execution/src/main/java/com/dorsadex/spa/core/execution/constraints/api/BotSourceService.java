package com.dorsadex.spa.core.execution.constraints.api;

import java.util.Optional;
import java.util.Set;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

/**
 * Central-storage access for bot source configuration and the registry of in-progress tasks. Locks
 * are keyed by task uuid only, not by bot source.
 */
public interface BotSourceService {

    /**
     * Create or update {@link BotSource} in the central storage.
     * In case of update it does override previous configuration values
     *
     * @param botSource to create
     */
    void createOrUpdateBotSource(final BotSource botSource);

    /**
     * Read a {@link BotSource} configuration by identifier
     *
     * @param botSourceId to read
     *
     * @return optional of {@link BotSource} by given id,
     * optional value will be absent if source does not exist
     */
    Optional<BotSource> readBotSourceConfig(final String botSourceId);

    /**
     * Register that specific task is in-progress within {@link BotSource}
     *
     * @param botSourceId {@link BotSource} id
     * @param taskUuid Id of in-progress task
     */
    void registerTaskInProgress(final String botSourceId, final String taskUuid);

    /**
     * Get current processing uuid of task. This uuid is set by worker, which in fact processes this task via
     * {@link #setProcessingIdentifierForTaskInProgress(String, String, String)} method call.
     *
     * Pay attention, that this uuid is not present when task is registered to be progress only.
     *
     * @param botSourceId {@link BotSource} id
     * @param taskUuid Id of in-progress task
     *
     * @return processing task uuid, actually this is not UUID, but we pass it as it
     */
    Optional<String> getProcessingIdentifierForTaskInProgress(final String botSourceId, final String taskUuid);

    /**
     * Return full set of task identifiers which identify tasks that is currently processed under particular {@link BotSource}
     *
     * @param botSourceId to query in-progress tasks
     *
     * @return editable {@link Set} of task identifiers in progress under {@link BotSource}
     */
    Set<String> getTaskInProgressUuids(final String botSourceId);

    /**
     * Unregister in-progress task state from {@link BotSource}
     *
     * @param botSourceId to which task is bound
     * @param taskUuid that is no longer in-progress and so {@link BotSource} is free to launch new task
     */
    void unregisterTaskInProgress(final String botSourceId, final String taskUuid);

    /**
     * Determine if given in-progress task is present within specific {@link BotSource}
     *
     * @param botSourceId to query tasks
     * @param taskUuid that needs to be checked in-progress
     *
     * @return task presence marker, in other terms shows if task is in-progress now
     */
    boolean isTaskInProgress(final String botSourceId, final String taskUuid);

    /**
     * Argument order differs from the other methods here: taskUuid comes first and botSourceId
     * second, so swapping them compiles but addresses the wrong node.
     */
    boolean setProcessingIdentifierForTaskInProgress(final String taskUuid, final String botSourceId, final String uuid) throws Exception;

    /**
     * Creates a lock for the given bot source task.
     * In order to obtain the lock {@link InterProcessMutex#acquire} method should be called.
     */
    InterProcessMutex getLockForBotSourceTask(final String taskUuid);

    /**
     * Takes only the task uuid, matching getLockForBotSourceTask. It may throw checked exceptions
     * from the storage client.
     */
    boolean isBotSourceTaskLocked(String taskUuid) throws Exception;
}
