/*
 * Sends task inputs into a durable RabbitMQ bridge queue and reports each send's outcome through a
 * per-task confirm callback. The constructor takes the result and event queue names from the
 * already-built channels and declares the bridge queue. Each send stamps metadata, sets reply-to
 * to the result queue and hands the message to RabbitAsyncSender. Pending callbacks wait in a map
 * keyed by task UUID until onConfirm removes and fires them.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.amqp.utils.QueueBuilder;
import com.dorsadex.spa.core.execution.api.client.BridgeChannel;
import com.dorsadex.spa.core.execution.api.client.BridgeChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.ConfirmCallback;
import com.dorsadex.spa.core.execution.api.task.TaskInput;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;

/**
 * Bridge channel implementation based on RabbitMQ queues
 */
public class QueueBridgeChannel<T> implements BridgeChannel<T> {

  private static final Logger logger = LoggerFactory.getLogger(QueueBridgeChannel.class);

  private final String appId;
  private final String queueCreationType;
  private final String bridgeChannelId;
  /**
   * Volatile because onConfirm can replace it from a confirm thread while other threads are
   * sending.
   */
  private volatile String queueName;
  private final String resultQueueName;
  private final String eventQueueName;
  private final AmqpAdmin amqpAdmin;
  private final RabbitAsyncSender rabbitAsyncSender;
  /**
   * Pending callbacks keyed by task UUID; an entry lives from sendTaskAsync until its confirm
   * arrives, so one UUID can have at most one send in flight.
   */
  private ConcurrentHashMap<String, ConfirmCallback<T>> confirmCallbacks = new ConcurrentHashMap<>();


  QueueBridgeChannel(
      QueueTaskExecutionConfiguration queueTaskExecutionConfiguration,
      BridgeChannelConfiguration configuration,
      AmqpAdmin amqpAdmin,
      RabbitAsyncSender rabbitAsyncSender) {
    this.appId = queueTaskExecutionConfiguration.getAppId();
    this.queueCreationType = queueTaskExecutionConfiguration.getQueueCreationType();
    this.bridgeChannelId = configuration.getBridgeChannelId();
    this.amqpAdmin = amqpAdmin;
    this.rabbitAsyncSender = rabbitAsyncSender;

    // The event channel is optional; without it eventQueueName stays null and no eventQueueName
    // metadata is added.
    if (configuration.getEventChannel() != null) {
      QueueEventChannel<?> eventChannel = (QueueEventChannel<?>) configuration.getEventChannel();
      this.eventQueueName = eventChannel.getQueueName();
    } else {
      this.eventQueueName = null;
    }

    // The result channel must be a QueueResultChannel and is not checked for null, since its queue
    // name becomes the reply-to of every message.
    QueueResultChannel<?> resultChannel = (QueueResultChannel<?>) configuration.getResultChannel();
    this.resultQueueName = resultChannel.getQueueName();
    this.queueName = createQueue();

    logger.info("Created bridge channel, id={}", configuration.getBridgeChannelId());
  }

  @Override
  public boolean sendTask(TaskInput<T> taskInput, String channelId) {
    logger.debug("Sending task with UUID [{}] into bridge queue [{}]", taskInput.getTaskUuid(), queueName);
    // Synchronous form: delegates to sendTaskAsync and passes only the boolean outcome of the
    // confirm callback on to SyncUtils.waitForAsyncCall, whose result is returned.
    return SyncUtils.waitForAsyncCall(successConsumer ->
        sendTaskAsync(taskInput, channelId, (resultTaskInput, success) -> successConsumer.accept(success)));
  }

  @Override
  public void sendTaskAsync(TaskInput<T> taskInput, String channelId, ConfirmCallback<T> confirmCallback) {
    logger.debug("Async sending task with UUID [{}] into bridge queue [{}]", taskInput.getTaskUuid(), queueName);

    // The callback is registered before sending so that a fast confirm still finds it; a second
    // send of a UUID that is still pending throws here and nothing is sent.
    if (confirmCallbacks.putIfAbsent(taskInput.getTaskUuid(), confirmCallback) != null) {
      throw new IllegalStateException("Message with the same UUID is being already sent via BridgeChannel");

    }
    rabbitAsyncSender.sendAsync(queueName, prepareMessage(taskInput, channelId), confirm -> this.onConfirm(taskInput, confirm));
  }

  /**
   * Synchronized so the constructor and concurrent RETURN confirms on the same instance do not
   * declare the queue at the same time.
   */
  private synchronized String createQueue() {
    return new QueueBuilder()
        .setAppId(appId)
        .setQueueType("bridge")
        .setChannelId(bridgeChannelId)
        .useTimestampSuffix(false)
        .queueCreationType(queueCreationType)
        .create(amqpAdmin);
  }


  private Message prepareMessage(TaskInput<T> taskInput, String channelId) {
    taskInput.addMetadata("timestamp.submitted", System.currentTimeMillis());
    taskInput.addMetadata("appId", appId);
    taskInput.addMetadata("channelId", channelId);
    if (StringUtils.isNoneEmpty(eventQueueName)) {
      taskInput.addMetadata("eventQueueName", eventQueueName);
    }

    Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput);
    message.getMessageProperties().setReplyTo(resultQueueName);
    return message;
  }

  private void onConfirm(TaskInput<T> taskInput, ExtendedConfirmCallback.Status status) {
    // Removing first makes each callback fire once; a repeated or unknown confirm for the UUID
    // finds nothing and is ignored.
    ConfirmCallback<T> confirmCallback = confirmCallbacks.remove(taskInput.getTaskUuid());
    if (confirmCallback == null) {
      return;
    }

    switch (status) {
      case ACK:
        confirmCallback.onConfirm(taskInput, true);
        break;
      case NACK:
      case TIMEOUT:
        confirmCallback.onConfirm(taskInput, false);
        break;
      // On RETURN the bridge queue is declared again with the same settings and the resulting name
      // is stored for later sends, while this task is still reported as failed.
      case RETURN:
        queueName = createQueue();
        confirmCallback.onConfirm(taskInput, false);
        break;
    }
  }
}
