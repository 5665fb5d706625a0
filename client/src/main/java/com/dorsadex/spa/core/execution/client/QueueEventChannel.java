/*
 * Consumes worker events from a named RabbitMQ queue and fans each one out to the registered
 * listeners. The constructor starts the listener container at once, so events can arrive before
 * any listener is added and are then delivered to nobody. Two channels are equal when they use the
 * same queue name.
 */
package com.dorsadex.spa.core.execution.client;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.client.EventChannel;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * Event channel implementation based on RabbitMQ queues
 */
public class QueueEventChannel<E> implements EventChannel<E> {

  private static Logger logger = LoggerFactory.getLogger(QueueEventChannel.class);

  /**
   * Copy-on-write so listeners can be added while a consumer thread is iterating the list.
   */
  private List<Consumer<WorkerEvent<E>>> eventListeners = new CopyOnWriteArrayList<>();
  private String eventQueueName;

  @VisibleForTesting
  SimpleMessageListenerContainer container;

  QueueEventChannel(String eventQueueName,
                    RabbitTemplate rabbitTemplate,
                    int numConsumerThreads,
                    boolean missingQueuesFatal) {
    this.eventQueueName = eventQueueName;
    createEventListenerContainer(eventQueueName, rabbitTemplate, numConsumerThreads, missingQueuesFatal);
  }

  @Override
  public void addEventListener(Consumer<WorkerEvent<E>> eventListener) {
    eventListeners.add(eventListener);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueueEventChannel<?> that = (QueueEventChannel<?>) o;
    return eventQueueName.equals(that.eventQueueName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventQueueName);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("eventQueueName", eventQueueName).toString();
  }

  /**
   * QueueBridgeChannel reads this name to put eventQueueName into task metadata.
   */
  public String getQueueName() {
    return eventQueueName;
  }

  private void createEventListenerContainer(String eventQueueName, RabbitTemplate rabbitTemplate, int numConsumerThreads, boolean missingQueuesFatal) {
    container = new SimpleMessageListenerContainer();
    container.setConnectionFactory(rabbitTemplate.getConnectionFactory());
    container.setQueueNames(eventQueueName);
    container.setConcurrentConsumers(numConsumerThreads);
    container.setMissingQueuesFatal(missingQueuesFatal);
    // Each message is converted with a null converter and given to every listener in registration
    // order.
    container.setMessageListener(message -> {
      try {
        WorkerEvent<E> event = TaskMessageConverter.convertMessageToWorkerEvent(message, null);
        eventListeners.forEach(listener -> listener.accept(event));
      } catch (Exception e) {
        logger.error("Error processing event message: {}", message, e);
      }
    });
    container.start();
  }

  protected List<Consumer<WorkerEvent<E>>> getEventListeners() {
    return eventListeners;
  }
}
