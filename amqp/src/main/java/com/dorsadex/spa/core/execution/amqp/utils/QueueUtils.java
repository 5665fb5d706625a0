/*
 * Static helpers over AmqpAdmin. The existence and emptiness checks read queue properties, where
 * null means the queue is absent. waitForQueue blocks by retrying the existence check.
 * createSystemQueue builds a classic queue under the "_sys" app id through QueueBuilder. The
 * balancing check validates the locator mode against the queue type before adding it to the
 * argument map.
 */
package com.dorsadex.spa.core.execution.amqp.utils;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.AlwaysRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * AMQP admin utils.
 */
public final class QueueUtils {

    private static final Logger logger = LoggerFactory.getLogger(QueueUtils.class);

    private static final long INITIAL_POLLING_INTERVAL_MS  = 1000; // 1 seconds
    private static final long MAX_POLLING_INTERVAL_MS = 20000; // 20 seconds

    private static final String SYSTEM_APP_ID = "_sys";

    private QueueUtils() {
        // empty
    }

    /**
     * Waits until the queue is created with exponential backoff policy.
     *
     * <p>Start from 1 seconds, max polling interval is 20 seconds.
     *
     * @param amqpAdmin   amqp admin
     * @param queueName   queue name
     */
    public static void waitForQueue(AmqpAdmin amqpAdmin, String queueName) {

        // With AlwaysRetryPolicy there is no attempt limit, so this call returns only once the
        // queue exists.
        RetryTemplate retryTemplate = new RetryTemplate();

        // With the policy's default multiplier of 2, the waits are 1 s, 2 s, 4 s, 8 s and 16 s,
        // then 20 s for every later attempt.
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(INITIAL_POLLING_INTERVAL_MS);
        backOffPolicy.setMaxInterval(MAX_POLLING_INTERVAL_MS);

        retryTemplate.setBackOffPolicy(backOffPolicy);
        retryTemplate.setRetryPolicy(new AlwaysRetryPolicy());

        retryTemplate.execute(rc -> {

            if(!isQueueExist(amqpAdmin, queueName)) {
                // Throwing is how the callback tells the template the check has not passed yet and
                // should be retried.
                throw new IllegalStateException("Queue hasn't created yet");
            }

            return null;
        });
    }

    /**
     * Check that queue exists
     * @param amqpAdmin   amqp admin
     * @param queueName   queue name
     * @return true when queue exists
     */
    public static boolean isQueueExist(AmqpAdmin amqpAdmin, String queueName) {
        return amqpAdmin.getQueueProperties(queueName) != null;
    }

    /**
     * Creates (when absent) a durable classic queue of the platform's own, named 'exec._sys.{queueType}.{channelId}'.
     *
     * @return queue name
     */
    public static String createSystemQueue(AmqpAdmin amqpAdmin, String queueType, String channelId) {
        return new QueueBuilder()
                .setAppId(SYSTEM_APP_ID)
                .setQueueType(queueType)
                .setChannelId(channelId)
                .queueCreationType("classic")
                .create(amqpAdmin);
    }

    /**
     * An absent queue counts as empty; otherwise the message count from the properties must be 0.
     */
    public static boolean isQueueEmpty(AmqpAdmin amqpAdmin, String queueName) {
        Properties properties = amqpAdmin.getQueueProperties(queueName);
        return properties == null || 0 == (Integer) properties.get(RabbitAdmin.QUEUE_MESSAGE_COUNT);
    }

    /**
     * Does nothing when balancing is disabled. When it is enabled, balancingMode must not be null.
     * Quorum queues reject "min-masters" and "random" and get x-queue-leader-locator; any other
     * type, null included, rejects "balanced" and gets x-queue-master-locator. Example: classic
     * with "min-masters" adds x-queue-master-locator=min-masters.
     */
    public static void checkAndEnhanceQueueBalancingParams(Map<String, Object> params, boolean balancingEnabled, String balancingMode, String queueCreationType){
        if(balancingEnabled){
            if ("quorum".equals(queueCreationType)){
                // The mode comparisons are case-sensitive.
                if (balancingMode.equals("min-masters") || balancingMode.equals("random")) {
                    final String message = String.format("Wrong queue creation configuration: Quorum queue can not have '%s' leader balancing mode!", balancingMode);
                    logger.error(message);
                    throw new IllegalStateException(message);
                }
                params.put("x-queue-leader-locator", balancingMode);
            } else {
                if (balancingMode.equals("balanced")) {
                    final String message = String.format("Wrong queue creation configuration: Classic queue can not have '%s' leader balancing mode!", balancingMode);
                    logger.error(message);
                    throw new IllegalStateException(message);
                }
                params.put("x-queue-master-locator", balancingMode);
            }
        }
    }
}
