/*
 * Collects naming and option settings fluently and then declares one durable RabbitMQ queue,
 * returning its name. The name joins exec, appId, queueType and channelId with dots, optionally
 * ending in a millisecond timestamp, and the same values are also written into the queue's
 * declaration arguments.
 */
package com.dorsadex.spa.core.execution.client;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Queue;

/**
 * Provides convenient way to create queues for channels
 */
public class QueueBuilder {

  private static final Logger logger = LoggerFactory.getLogger(QueueBuilder.class);

  private static final String QUEUE_COMMON_PREFIX = "exec";
  private static final String QUEUE_NAME_DELIMITER = ".";

  private String appId;
  private String queueType;
  private String channelId;
  private boolean useTimestampSuffix;
  private boolean createLazyQueue;
  private boolean queueMasterBalancingEnabled;
  private String queueMasterBalancingMode;
  /**
   * Extra declaration arguments; create adds its own keys to this same map, overwriting caller
   * entries that use the same key.
   */
  private Map<String, Object> queueArgs = new HashMap<>();

  QueueBuilder setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  QueueBuilder setQueueType(String queueType) {
    this.queueType = queueType;
    return this;
  }

  QueueBuilder setChannelId(String channelId) {
    this.channelId = channelId;
    return this;
  }

  QueueBuilder useTimestampSuffix(boolean useSuffix) {
    this.useTimestampSuffix = useSuffix;
    return this;
  }

  QueueBuilder createLazyQueue(boolean value) {
    this.createLazyQueue = value;
    return this;
  }

  QueueBuilder queueMasterBalancingEnabled(boolean value) {
    this.queueMasterBalancingEnabled = value;
    return this;
  }

  QueueBuilder queueMasterBalancingMode(String value) {
    this.queueMasterBalancingMode = value;
    return this;
  }

  QueueBuilder addQueueArgs(Map<String, String> queueArgs) {
    this.queueArgs.putAll(queueArgs);
    return this;
  }

  String create(AmqpAdmin amqpAdmin) {
    final long timestamp = System.currentTimeMillis();
    // Example: appId app, type result, channel c1 and a timestamp of 1000 with the suffix on give
    // exec.app.result.c1.1000; with the suffix off the name is exec.app.result.c1.
    final String nameChannelId = useTimestampSuffix ? channelId + QUEUE_NAME_DELIMITER + timestamp : channelId;
    final String queueName = buildQueueName(appId, queueType, nameChannelId);

    queueArgs.put("app_id", appId);
    queueArgs.put("type", queueType);
    // channel_id always holds the bare channel id, without the timestamp suffix.
    queueArgs.put("channel_id", channelId);

    if (useTimestampSuffix) {
      queueArgs.put("timestamp", timestamp);
    }

    if (createLazyQueue) {
      queueArgs.put("x-queue-mode", "lazy");
    }

    if (queueMasterBalancingEnabled) {
      queueArgs.put("x-queue-master-locator", queueMasterBalancingMode);
    }
    logger.debug("Starting creation of queue {}", queueName);
    // Declared durable, non-exclusive and not auto-deleted, so the queue outlives the connection
    // that declared it.
    Queue queue = new Queue(queueName, true, false, false, queueArgs);
    amqpAdmin.declareQueue(queue);

    logger.debug("Queue was created {}", queueName);
    return queueName;
  }

  /**
   * Uses only its arguments, not the builder's fields; String.join writes a null argument as the
   * text null.
   */
  public String buildQueueName(String appId, String queueType, String channelId) {
    return String.join(QUEUE_NAME_DELIMITER, QUEUE_COMMON_PREFIX, appId, queueType, channelId);
  }
}
