/*
 * Connects the worker to its task queue through a RabbitMQ listener container and watches that
 * container's health. init stores the message consumer and starts listening. When the death pill
 * is active this happens on the caller's thread; otherwise it runs on a one-off background thread,
 * so the caller is not blocked while waiting for the queue to exist. Once listening, readyToWork
 * is set, which enables stopListenWorkerQueue and the scheduled health check; stop tears
 * everything down when the context closes. init must run before any message arrives, because the
 * container's listener delegates to the stored consumer.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
public class TaskInputService {
    private static final Logger logger = LoggerFactory.getLogger(TaskInputService.class);

    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private ShutdownService shutdownService;

    @Autowired
    private ExecutionTaskProperties executionTaskProperties;

    @Autowired
    private AppStateService appStateService;

    /**
     * Created eagerly but configured and started only in subscribeForTaskInput.
     */
    private SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();

    private ExecutorService executorService = null;

    /**
     * Atomic because it is set on the start thread and read from the scheduler thread and from
     * shutdown paths.
     */
    private AtomicBoolean readyToWork = new AtomicBoolean(false);

    private Consumer<Message> messageConsumer;

    public void init(Consumer<Message> messageConsumer) {
        this.messageConsumer = messageConsumer;
        if (ApplicationUtils.isDeathPillActivated()) {
            startListener();
        } else {
            executorService = Executors.newSingleThreadExecutor();
            // A runtime failure is only logged. readyToWork then stays false, so the health check
            // never acts and the worker takes no tasks.
            executorService.submit(() -> {
                try {
                    startListener();
                } catch (RuntimeException e) {
                    logger.error("Could not start listening the '{}' queue", executionTaskProperties.getTaskQueue(), e);
                }
            });
            // Lets the already submitted start task run but accepts no more, so the single thread
            // ends once the listener is started.
            executorService.shutdown();
        }
    }

    @PreDestroy
    public void stop() {
        if (executorService != null) {
            // Interrupts a background start that may still be waiting for the queue to appear.
            executorService.shutdownNow();
        }
        container.stop();
        readyToWork.set(false);
        logger.info("Router was stopped.");
    }

    public void stopListenWorkerQueue() {
        if (isReadyToWork()) {
            // Takes effect only once listening has started; dropping the task queue from the
            // container stops new task messages from being taken.
            container.removeQueueNames(executionTaskProperties.getTaskQueue());
            logger.info("Router was paused.");
        }
    }

    /**
     * The first check runs 30 seconds after startup, then 1 second after each previous check ends.
     */
    @Scheduled(fixedDelay = 1_000, initialDelay = 30_000)
    public void checkMessageContainerStatus() {
        // A stopped container while the service counts itself ready means consumption has died, so
        // the whole application is stopped.
        if (isReadyToWork() && !container.isActive()) {
            logger.error("Message container isn't active anymore. Stop worker by force.");
            shutdownService.closeContextAndStopApp();
        }

        // Zero consumers on an active container is treated as fatal only while the app status is
        // IN_PROGRESS; in any other status it is tolerated.
        if (isReadyToWork() && container.isActive() && container.getActiveConsumerCount() == 0
                && AppStatus.IN_PROGRESS.equals(appStateService.getAppState().getStatus())) {
            logger.error("Active Message container reported zero active consumers. Worker will be stopped.");
            shutdownService.closeContextAndStopApp();
        }
    }

    private boolean isReadyToWork() {
        return readyToWork.get();
    }

    private void startListener() {
        logger.info("Waiting for the '{}' queue to appear", executionTaskProperties.getTaskQueue());
        // Blocks until the task queue exists, so the container is not started against a missing
        // queue.
        QueueUtils.waitForQueue(amqpAdmin, executionTaskProperties.getTaskQueue());
        logger.info("Starting listener for the '{}' queue", executionTaskProperties.getTaskQueue());
        subscribeForTaskInput();
        // Set only after the container has started, so the health check never mistakes a listener
        // that is still starting for a dead one.
        readyToWork.set(true);
    }

    private void subscribeForTaskInput() {
        container.setConnectionFactory(connectionFactory);
        container.setQueueNames(executionTaskProperties.getTaskQueue());
        // Each consumer holds at most one unacknowledged message, so a busy consumer does not
        // reserve tasks that another could run.
        container.setPrefetchCount(1);
        // Fixed at the execution thread count (for example, 4 threads gives exactly 4 consumers),
        // matching the pool sizes in ActiveTaskHandlerService.
        container.setConcurrentConsumers(executionTaskProperties.getAmountExecutionThreads());
        container.setMaxConcurrentConsumers(executionTaskProperties.getAmountExecutionThreads());
        // Every delivered message is handed to the consumer given to init.
        container.setMessageListener(messageConsumer::accept);
        container.setMissingQueuesFatal(executionTaskProperties.isMissingQueuesFatal());
        container.setDeclarationRetries(executionTaskProperties.getMessageContainerQueueDeclarationRetryCount());
        container.setFailedDeclarationRetryInterval(executionTaskProperties.getMessageContainerQueueDeclarationRetryIntervalMillis());
        container.start();
        logger.debug("Worker application: Subscribed to task queue [{}]", executionTaskProperties.getTaskQueue());
    }
}
