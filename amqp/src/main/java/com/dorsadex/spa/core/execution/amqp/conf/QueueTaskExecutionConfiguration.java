/*
 * Holds the task queue execution settings, bound once from properties with defaults in the
 * constructor and read back through getters. Two settings, result handler threads and result
 * prefetch count, can also be set per channel: the per-channel getters look up a property whose
 * key embeds the channel id and fall back to the global value when it is absent. The other getters
 * only return what the constructor stored.
 */
package com.dorsadex.spa.core.execution.amqp.conf;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class QueueTaskExecutionConfiguration {

    /**
     * Format of the per-channel key; channel id alpha gives
     * execution.task.queue.result.alpha.num-threads.
     */
    private static final String RESULT_NUM_THREADS_PARAM = "execution.task.queue.result.%s.num-threads";
    private static final String RESULT_PREFETCH_COUNT_PARAM = "execution.task.queue.result.%s.prefetch-count";
    /**
     * Used for the per-channel lookups at call time; everything else is fixed when the bean is
     * built.
     */
    private final Environment environment;
    private final String appId;
    private final Integer numThreads;
    /**
     * Event handler thread count is global only, default 1.
     */
    private final Integer numEventHandlerThreads;
    private final boolean taskQueueBalancingEnabled;
    private final String taskQueueBalancingMode;
    private final boolean resultQueueBalancingEnabled;
    private final String resultQueueBalancingMode;
    private final Integer resultPrefetchCount;
    private final Integer eventPrefetchCount;
    private final boolean missingQueuesFatal;
    private final String queueCreationType;
    /**
     * Millisecond values, by default 4000 and 6000.
     */
    private final Integer queueCreatedMessageTtlMs;
    private final Integer queueDeleteMessageTtlMs;
    private final Integer quorumQueueDeliveryLimit;
    /**
     * Defaults are 1048576 bytes (1 MiB) soft and 15728640 bytes (15 MiB) hard.
     */
    private final Integer payloadSizeSoftLimit;
    private final Integer payloadSizeHardLimit;


    /**
     * Each default applies only when its property is unset: balancing is on for both queues, with
     * balanced mode for tasks and client-local for results, and missing queues are not fatal.
     */
    @Autowired
    public QueueTaskExecutionConfiguration(Environment environment,
                                           @Value("${execution.app.id:execution-default-app}") String appId,
                                           @Value("${execution.task.queue.result.num-threads:1}") Integer numThreads,
                                           @Value("${execution.event.queue.result.num-threads:1}") Integer numEventHandlerThreads,
                                           @Value("${execution.task.queue.task.balancing.enabled:true}") boolean taskQueueBalancingEnabled,
                                           @Value("${execution.task.queue.task.balancing-mode:balanced}") String taskQueueBalancingMode,
                                           @Value("${execution.task.queue.result.balancing.enabled:true}") boolean resultQueueBalancingEnabled,
                                           @Value("${execution.task.queue.result.balancing-mode:client-local}") String resultQueueBalancingMode,
                                           @Value("${execution.event.queue.result.prefetch-count:5}") Integer eventPrefetchCount,
                                           @Value("${execution.task.queue.result.prefetch-count:5}") Integer resultPrefetchCount,
                                           @Value("${execution.task.queue.result.missing-queues-fatal:false}") boolean missingQueuesFatal,
                                           @Value("${execution.task.queue.type:quorum}") String queueCreationType,
                                           @Value("${execution.control.event.queue-created-message-ttl-ms:4000}") Integer queueCreatedMessageTtlMs,
                                           @Value("${execution.control.event.queue-delete-message-ttl-ms:6000}") Integer queueDeleteMessageTtlMs,
                                           @Value("${execution.task.queue.quorum-queue-delivery-limit:20}") Integer quorumQueueDeliveryLimit,
                                           @Value("${execution.task.queue.payload-size-soft-limit-bytes:1048576}") final Integer payloadSizeSoftLimit,
                                           @Value("${execution.task.queue.payload-size-hard-limit-bytes:15728640}") final Integer payloadSizeHardLimit) {
        this.environment = environment;
        this.appId = appId;
        this.numThreads = numThreads;
        this.numEventHandlerThreads = numEventHandlerThreads;
        this.taskQueueBalancingEnabled = taskQueueBalancingEnabled;
        this.taskQueueBalancingMode = taskQueueBalancingMode;
        this.resultQueueBalancingEnabled = resultQueueBalancingEnabled;
        this.resultQueueBalancingMode = resultQueueBalancingMode;
        this.resultPrefetchCount = resultPrefetchCount;
        this.missingQueuesFatal = missingQueuesFatal;
        this.queueCreationType = queueCreationType;
        this.eventPrefetchCount = eventPrefetchCount;
        this.queueCreatedMessageTtlMs = queueCreatedMessageTtlMs;
        this.queueDeleteMessageTtlMs = queueDeleteMessageTtlMs;
        this.quorumQueueDeliveryLimit = quorumQueueDeliveryLimit;
        this.payloadSizeSoftLimit = payloadSizeSoftLimit;
        this.payloadSizeHardLimit = payloadSizeHardLimit;
    }

    /**
     * Defaults to execution-default-app when execution.app.id is unset.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * The global value, default 1, used when no channel overrides it.
     */
    public Integer getNumThreads() {
        return numThreads;
    }

    public Integer getNumThreads(final String channelId) {
        // Read from the Environment on every call, not cached; e.g. with
        // execution.task.queue.result.alpha.num-threads=4 channel alpha gets 4, and any channel
        // without its own key gets numThreads. A null channel id becomes the text null in the key.
        return environment.getProperty(String.format(RESULT_NUM_THREADS_PARAM, channelId), Integer.class, numThreads);
    }

    public Integer getNumEventHandlerThreads() {
        return numEventHandlerThreads;
    }

    public boolean isTaskQueueBalancingEnabled() {
        return taskQueueBalancingEnabled;
    }

    public String getTaskQueueBalancingMode() {
        return taskQueueBalancingMode;
    }

    public boolean isResultQueueBalancingEnabled() {
        return resultQueueBalancingEnabled;
    }

    public String getResultQueueBalancingMode() {
        return resultQueueBalancingMode;
    }

    public Integer getResultPrefetchCount() {
        return resultPrefetchCount;
    }

    public Integer getResultPrefetchCount(final String channelId) {
        // Same lookup as getNumThreads(channelId) with the prefetch key; without a channel key it
        // falls back to resultPrefetchCount, 5 unless set.
        return environment.getProperty(
                String.format(RESULT_PREFETCH_COUNT_PARAM, channelId),
                Integer.class,
                resultPrefetchCount
        );
    }

    /**
     * Event queue prefetch is global only; it has no per-channel lookup.
     */
    public Integer getEventPrefetchCount() {
        return eventPrefetchCount;
    }

    public boolean isMissingQueuesFatal() {
        return missingQueuesFatal;
    }

    public String getQueueCreationType() {
        return queueCreationType;
    }

    public Integer getQueueCreatedMessageTtlMs() {
        return queueCreatedMessageTtlMs;
    }

    public Integer getQueueDeleteMessageTtlMs() {
        return queueDeleteMessageTtlMs;
    }

    public Integer getQuorumQueueDeliveryLimit() {
        return quorumQueueDeliveryLimit;
    }

    public Integer getPayloadSizeSoftLimit() {
        return payloadSizeSoftLimit;
    }

    public Integer getPayloadSizeHardLimit() {
        return payloadSizeHardLimit;
    }
}
