package com.dorsadex.spa.core.execution.constraints.api;

/**
 * Both callbacks are fired by the ZK cache listener. A configuration change is also reported when
 * the config node is deleted, so handlers should re-read the source and expect it to be absent.
 */
public interface BotSourceEventListener {

    /**
     * Indicates that global configuration for specific bot source
     * (e.g. number of simultaneous processing tasks) was changed
     *
     * @param botSourceId the specific {@link BotSource} that was changed in the central storage
     */
    void onBotSourceConfigurationChange(String botSourceId);

    /**
     * Indicates that specific task in progress was completed (either finished or errored)
     * and thus {@link BotSource} could pick-up next task for processing
     *
     * @param botSourceId The identification of {@link BotSource} where task was completed
     * @param taskUuid The uuid of particular task that was completed
     */
    void onBotSourceTaskCompletion(String botSourceId, String taskUuid);
}
