/*
 * A channel backed by a queue, exposing only its queue name.
 */
package com.dorsadex.spa.core.execution.api.client;

public interface QueueChannel {

    String getQueueName();
}
