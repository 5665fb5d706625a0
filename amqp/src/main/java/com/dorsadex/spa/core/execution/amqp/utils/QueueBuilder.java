/*
 * Collects queue settings through chained setters. create then derives a name and returns early if
 * that queue exists; otherwise it fills the argument map and declares a durable, non-exclusive,
 * non-auto-delete queue. The name is the explicit queue name when it is not blank, or else
 * "exec.<appId>.<queueType>.<channelId>", with a millisecond timestamp added to the channel part
 * when requested. Balancing arguments are checked and added through QueueUtils.
 */
package com.dorsadex.spa.core.execution.amqp.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Queue;

public class QueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(QueueBuilder.class);

    private static final String QUEUE_COMMON_PREFIX = "exec";
    private static final String QUEUE_NAME_DELIMITER = ".";

    private String appId;
    private String queueType;
    private String channelId;
    private String queueName;
    private boolean useTimestampSuffix;
    private boolean createLazyQueue;
    private boolean queueMasterBalancingEnabled;
    private String queueMasterBalancingMode;
    private String queueCreationType;
    private Integer queueDeliveryLimit;
    /**
     * The map is kept across calls: addQueueArgs merges into it and create writes its own keys
     * into it, so a second create on the same builder still holds the entries from the first.
     */
    private Map<String, Object> queueArgs = new HashMap<>();

    public QueueBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public QueueBuilder setQueueType(String queueType) {
        this.queueType = queueType;
        return this;
    }

    public QueueBuilder setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public QueueBuilder setQueueDeliveryLimit(Integer queueDeliveryLimit) {
        this.queueDeliveryLimit = queueDeliveryLimit;
        return this;
    }

    public QueueBuilder setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public QueueBuilder useTimestampSuffix(boolean useTimestampSuffix) {
        this.useTimestampSuffix = useTimestampSuffix;
        return this;
    }

    public QueueBuilder createLazyQueue(boolean createLazyQueue) {
        this.createLazyQueue = createLazyQueue;
        return this;
    }

    public QueueBuilder queueMasterBalancingEnabled(boolean queueMasterBalancingEnabled) {
        this.queueMasterBalancingEnabled = queueMasterBalancingEnabled;
        return this;
    }

    public QueueBuilder queueMasterBalancingMode(String queueMasterBalancingMode) {
        this.queueMasterBalancingMode = queueMasterBalancingMode;
        return this;
    }

    /**
     * Entries replace earlier ones with the same key, and keys that create sets itself, such as
     * app_id or x-queue-type, are overwritten there.
     */
    public QueueBuilder addQueueArgs(Map<String, String> queueArgs) {
        this.queueArgs.putAll(queueArgs);
        return this;
    }

    public QueueBuilder queueCreationType(String queueCreationType) {
        this.queueCreationType = queueCreationType;
        return this;
    }

    public String create(AmqpAdmin amqpAdmin) {
        final long timestamp = System.currentTimeMillis();
        // Example: channel "c1" with the suffix becomes "c1.<millis>", giving
        // "exec.app.jobs.c1.<millis>", so each call produces a new name.
        final String nameChannelId = useTimestampSuffix ? channelId + QUEUE_NAME_DELIMITER + timestamp : channelId;
        // A non-blank explicit name wins. The suffix then changes nothing but the added
        // "timestamp" argument.
        final String queueNameToCreate = StringUtils.isNotBlank(queueName) ? queueName : buildQueueName(appId, queueType, nameChannelId);
        // An existing queue is returned as is: its arguments are not compared, so the settings
        // held here are not applied to it.
        if (QueueUtils.isQueueExist(amqpAdmin, queueNameToCreate)) {
            logger.debug("Queue {} is already exist.", queueNameToCreate);
            return queueNameToCreate;
        }

        queueArgs.put("app_id", appId);
        queueArgs.put("type", queueType);
        queueArgs.put("channel_id", channelId);
        queueArgs.put("x-queue-type", queueCreationType);
        if (useTimestampSuffix) {
            queueArgs.put("timestamp", timestamp);
        }

        // Lazy mode is added only when the creation type is not exactly "quorum".
        if (createLazyQueue && !"quorum".equals(queueCreationType)) {
            queueArgs.put("x-queue-mode", "lazy");
        }

        // A delivery limit is added only for quorum queues, compared without case, and only when a
        // limit was set.
        if (Strings.CI.equals(queueCreationType, "quorum") && queueDeliveryLimit != null) {
            queueArgs.put("x-delivery-limit", queueDeliveryLimit);
        }
        logger.debug("Starting creation of queue {}", queueNameToCreate);
        // This check can throw IllegalStateException, in which case no queue is declared but
        // queueArgs already holds the keys added above.
        QueueUtils.checkAndEnhanceQueueBalancingParams(queueArgs, queueMasterBalancingEnabled, queueMasterBalancingMode, queueCreationType);
        // The flags mean durable, not exclusive, not auto-delete.
        final Queue queue = new Queue(queueNameToCreate, true, false, false, queueArgs);

        amqpAdmin.declareQueue(queue);
        logger.debug("Queue was created {}", queueNameToCreate);
        return queueNameToCreate;
    }

    /**
     * Example: ("app", "jobs", "c1") gives "exec.app.jobs.c1"; String.join writes a null part as
     * "null".
     */
    public String buildQueueName(String appId, String queueType, String channelId) {
        return String.join(QUEUE_NAME_DELIMITER, QUEUE_COMMON_PREFIX, appId, queueType, channelId);
    }
}
