/*
 * Consumes task results from a RabbitMQ queue and hands each one to listeners, starting with the
 * listener from the ResultChannelConfiguration. The constructor starts a listener container at
 * once, sized by the thread count and prefetch from QueueTaskExecutionConfiguration. Each message
 * is converted with the configured MessageResultConverter, stamped with receive and processed
 * timestamps around the listener calls, and passed to the MetricsService when one is set. Equality
 * and hashing use only the queue name.
 */
package com.dorsadex.spa.core.execution.client;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.logging.LoggingUtils;
import com.dorsadex.spa.core.execution.api.client.QueueChannel;
import com.dorsadex.spa.core.execution.api.client.ResultChannelConfiguration;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.client.exception.TaskResultHandlingException;
import com.dorsadex.spa.core.execution.client.metrics.MetricsService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Result channel implementation based on RabbitMQ queues
 */
public class QueueResultChannel<R> implements QueueChannel {

  private static final Logger logger = LoggerFactory.getLogger(QueueResultChannel.class);

  private final List<Consumer<TaskResult<R>>> resultListeners = new CopyOnWriteArrayList<>();
  private final String resultQueueName;
  private final ApplicationEventPublisher applicationEventPublisher;
  private final MessageResultConverter<R> messageConverter;
  /**
   * Empty until setMetricsService is called; until then no metrics are sent.
   */
  private Optional<MetricsService> metricsService = Optional.empty();

  @VisibleForTesting
  SimpleMessageListenerContainer container;

  QueueResultChannel(
      String resultQueueName,
      RabbitTemplate rabbitTemplate,
      QueueTaskExecutionConfiguration queueTaskExecutionConfiguration,
      ApplicationEventPublisher applicationEventPublisher,
      ResultChannelConfiguration<R> resultChannelConfiguration) {

    this.resultQueueName = resultQueueName;
    // The configured listener is registered before the container starts, so it sees the first
    // message.
    this.resultListeners.add(resultChannelConfiguration.getListener());

    this.applicationEventPublisher = applicationEventPublisher;
    this.messageConverter = resultChannelConfiguration.getMessageResultConverter();

    createMessageListenerContainer(
        resultQueueName,
        rabbitTemplate,
        queueTaskExecutionConfiguration.getNumThreads(),
        queueTaskExecutionConfiguration.getResultPrefetchCount(),
        queueTaskExecutionConfiguration.isMissingQueuesFatal()
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueueResultChannel<?> that = (QueueResultChannel<?>) o;
    return resultQueueName.equals(that.resultQueueName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resultQueueName);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("resultQueueName", resultQueueName).toString();
  }

  protected List<Consumer<TaskResult<R>>> getResultListeners() {
    return resultListeners;
  }

  @Override
  public String getQueueName() {
    return resultQueueName;
  }

  private void createMessageListenerContainer(
      String resultQueueName,
      RabbitTemplate rabbitTemplate,
      int numConsumerThreads,
      int prefetchCount,
      boolean missingQueuesFatal) {

    container = new SimpleMessageListenerContainer();
    container.setConnectionFactory(rabbitTemplate.getConnectionFactory());
    container.setQueueNames(resultQueueName);
    container.setConcurrentConsumers(numConsumerThreads);
    container.setPrefetchCount(prefetchCount);

    // Every delivery goes through processResultMessage on one of the container's consumer threads.
    container.setMessageListener(this::processResultMessage);

    // Listener id is result-queue- followed by the queue name, e.g.
    // result-queue-exec.app.result.c1.
    container.setListenerId("result-queue-" + resultQueueName);
    container.setApplicationEventPublisher(applicationEventPublisher);
    container.setMissingQueuesFatal(missingQueuesFatal);
    container.start();
  }

  @VisibleForTesting
  void processResultMessage(Message message) {
    // The handling runs as the callback passed, together with the message, to
    // LoggingUtils.wrapMessageProcessingToLoggingContext.
    LoggingUtils.wrapMessageProcessingToLoggingContext(message, () -> processResultMessageLogWrapped(message));
  }

  private void processResultMessageLogWrapped(Message message) {
    try {
      TaskResult<R> result = TaskMessageConverter.convertMessageToTaskResult(message, messageConverter);
      // Both timestamps go into the result's metadata; resultProcessed is written only after every
      // listener has returned, so the metrics service sees both.
      result.addMetadata("timestamp.resultReceived", System.currentTimeMillis());
      resultListeners.forEach(listener -> listener.accept(result));
      result.addMetadata("timestamp.resultProcessed", System.currentTimeMillis());
      metricsService.ifPresent(service -> service.sendMetrics(result));
    } catch (TaskResultHandlingException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Error processing result message: {}", message, e);
    }
  }

  /**
   * Optional.of rejects null, so this needs a real service; it replaces any earlier one.
   */
  void setMetricsService(MetricsService metricsService) {
    this.metricsService = Optional.of(metricsService);
  }
}
