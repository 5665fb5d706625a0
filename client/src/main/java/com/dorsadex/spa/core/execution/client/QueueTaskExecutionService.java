/*
 * Spring service, active under the execution-client profile, that opens the AMQP-backed channels
 * for tasks, bridges, results and events. Task channels are cached by channel id, worker GAVP and
 * worker group id. Opening a task channel declares its queue and announces it through a single TDS
 * event channel, which is created lazily. Bridge, result and event channels are built anew on each
 * call, and result and event channels declare their queue through QueueBuilder before the channel
 * object is built.
 */
package com.dorsadex.spa.core.execution.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.amqp.converter.DefaultMessageResultConverter;
import com.dorsadex.spa.core.execution.amqp.utils.QueueBuilder;
import com.dorsadex.spa.core.execution.api.client.BridgeChannel;
import com.dorsadex.spa.core.execution.api.client.BridgeChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.QueueChannel;
import com.dorsadex.spa.core.execution.api.client.ResultChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskExecutionService;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.client.metrics.MetricsService;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-client")
public class QueueTaskExecutionService implements TaskExecutionService {

    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private RabbitAsyncSender rabbitAsyncSender;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private QueueTaskExecutionConfiguration queueTaskExecutionConfiguration;
    /**
     * Optional so that the service works without a metrics bean, in which case result channels get
     * no metrics service.
     */
    @Autowired(required = false)
    private Optional<MetricsService> metricsService = Optional.empty();

    private QueueTdsEventChannel queueTdsEventChannel;

    /**
     * An entry unused for an hour is evicted. The next open for that key then builds a new
     * channel, which declares its queue and sends another queue-created event.
     */
    private final Cache<QueueTaskChannelId, QueueTaskChannel> taskChannelCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();

    @SuppressWarnings("unchecked")
    @Override
    public <T> QueueTaskChannel<T> openTaskChannel(TaskChannelConfiguration clientConfiguration) {
        // Rejects a malformed GAVP before any cache or broker work is done.
        validateWorkerGavp(clientConfiguration.getWorkerGavp());
        QueueTaskChannelId queueTaskChannelId = QueueTaskChannelId.fromTaskChannelConfiguration(clientConfiguration);
        QueueTaskChannel<T> taskChannel;
        try {
            // The loader runs only when the key is absent, so concurrent opens for one key share a
            // single channel. Checked exceptions thrown while loading arrive wrapped in
            // ExecutionException.
            taskChannel = (QueueTaskChannel<T>) taskChannelCache.get(queueTaskChannelId, () -> createQueueTaskChannel(clientConfiguration));
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Exception while loading from cache", e);
        }
        // A cached channel is returned only when the whole configuration equals the one it was
        // built with. A same-key request with any other setting differing fails instead of reusing
        // the channel.
        if (clientConfiguration.equals(taskChannel.getConfiguration())) {
            return taskChannel;
        } else {
            throw new IllegalArgumentException(String.format("Two task channels with same queue but incompatible configurations: %s, %s",
                    clientConfiguration, taskChannel.getConfiguration()));
        }
    }


    @Override
    public <T> BridgeChannel<T> openBridgeChannel(BridgeChannelConfiguration configuration) {
        // Bridge channels are not cached, so each call builds a new one.
        return new QueueBridgeChannel<>(
                queueTaskExecutionConfiguration,
                configuration,
                amqpAdmin,
                rabbitAsyncSender
        );
    }

    @Deprecated
    @Override
    public <R> QueueChannel openResultChannel(String resultChannelId, Consumer<TaskResult<R>> listener) {
        // Wraps the listener with the default result converter and delegates to the
        // configuration-based overload.
        ResultChannelConfiguration<R> configuration = new ResultChannelConfiguration<>(
                resultChannelId,
                DefaultMessageResultConverter.getInstance(),
                listener
        );
        return openResultChannel(configuration);
    }

    @Override
    public <R> QueueChannel openResultChannel(ResultChannelConfiguration<R> configuration) {
        // Result queues take the balancing flag and mode only from the global result-queue
        // settings, whereas task queues also consult the channel configuration.
        String resultQueueName = new QueueBuilder()
                .setAppId(queueTaskExecutionConfiguration.getAppId())
                .setQueueType("result")
                .setChannelId(configuration.getResultChannelId())
                .queueMasterBalancingEnabled(queueTaskExecutionConfiguration.isResultQueueBalancingEnabled())
                .queueMasterBalancingMode(queueTaskExecutionConfiguration.getResultQueueBalancingMode())
                .queueCreationType(queueTaskExecutionConfiguration.getQueueCreationType())
                .create(amqpAdmin);
        QueueResultChannel<R> resultChannel = new QueueResultChannel<>(resultQueueName,
                rabbitTemplate,
                queueTaskExecutionConfiguration,
                applicationEventPublisher,
                configuration);
        // The metrics service is attached only when the bean is present.
        metricsService.ifPresent(resultChannel::setMetricsService);
        return resultChannel;
    }

    @Override
    public <E> QueueEventChannel<E> openEventChannel(String eventChannelId) {
        // Event queues are declared without any balancing settings and are not cached, so each
        // call declares the queue and returns a new channel.
        String eventQueueName = new QueueBuilder()
                .setAppId(queueTaskExecutionConfiguration.getAppId())
                .setQueueType("event")
                .setChannelId(eventChannelId)
                .queueCreationType(queueTaskExecutionConfiguration.getQueueCreationType())
                .create(amqpAdmin);
        return new QueueEventChannel<>(
                eventQueueName,
                rabbitTemplate,
                queueTaskExecutionConfiguration.getNumEventHandlerThreads(),
                queueTaskExecutionConfiguration.isMissingQueuesFatal()
        );
    }

    /**
     * Synchronized so that concurrent first callers create only one TDS channel, and therefore
     * only one system queue.
     */
    public synchronized QueueTdsEventChannel getQueueTdsEventChannel() {
        if(queueTdsEventChannel == null){
            queueTdsEventChannel = new QueueTdsEventChannel(amqpAdmin, rabbitAsyncSender);
        }
        return queueTdsEventChannel;
    }

    private void validateWorkerGavp(String workerGAVP) {
        // Three or four colon-separated parts are accepted: g:a:v and g:a:v:p pass, while g:a and
        // a string with no colon fail.
        String[] tokens = workerGAVP.split(":");
        if (tokens.length < 3 || tokens.length > 4) {
            throw new IllegalArgumentException(String.format("Wrong format of worker GAVP: %s", workerGAVP));
        }
    }

    private <T> QueueTaskChannel<T> createQueueTaskChannel(TaskChannelConfiguration clientConfiguration) {
        QueueTaskChannel<T> queueTaskChannel = new QueueTaskChannel<>(queueTaskExecutionConfiguration, clientConfiguration, amqpAdmin, rabbitAsyncSender);
        // The event is sent only after the constructor has declared the task queue, so the
        // announced name and params match the queue that was created.
        getQueueTdsEventChannel().sendQueueCreatedEvent(queueTaskChannel.getQueueInfo());
        return queueTaskChannel;
    }
}
