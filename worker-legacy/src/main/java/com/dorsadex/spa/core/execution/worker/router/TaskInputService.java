/*
 * Connects the worker to its task queue through a Spring AMQP listener container whose consumers
 * pass each message to the injected BaseMessageProcessor. init starts listening after waiting for
 * the queue to exist, either on the calling thread or on a one-off background thread. readyToWork
 * becomes true only once the container has started, and the scheduled health check acts only after
 * that. The check stops the worker when the container dies or loses all consumers while a task is
 * in progress. stop ends consumption and stopListenWorkerQueue pauses it.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.control.ShutdownService;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;
import com.dorsadex.spa.core.execution.worker.state.WorkerStatus;
import com.dorsadex.spa.core.execution.worker.utils.ApplicationUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Subscribes to the worker queue and processes messages from there.
 */
@Service
@Profile("execution-worker")
public class TaskInputService {
    private static final Logger logger = LoggerFactory.getLogger(TaskInputService.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private BaseMessageProcessor baseMessageProcessor;

    @Autowired
    private ShutdownService shutdownService;

    @Autowired
    private ExecutionTaskProperties executionTaskProperties;

    @Autowired
    private WorkerStateService workerStateService;

    /**
     * A single container serves the whole lifetime of the service; subscribeForTaskInput
     * configures and starts it.
     */
    private SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();

    private ExecutorService executorService = null;

    private AtomicBoolean readyToWork = new AtomicBoolean(false);

    /**
     * Not a lifecycle callback, so nothing listens until this method is called.
     */
    public void init() {
        // With the death pill activated, the caller blocks until the queue exists and the
        // container has started. Otherwise that wait runs on a background thread and init returns
        // at once.
        if (ApplicationUtils.isDeathPillActivated()) {
            startListener();
        } else {
            executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                try {
                    startListener();
                } catch (RuntimeException e) {
                    logger.error("Could not start listening the '{}' queue", executionTaskProperties.getTaskQueue(), e);
                }
            });
            // shutdown lets the submitted start job finish and then releases the thread; no
            // further jobs are accepted.
            executorService.shutdown();
        }
    }

    @PreDestroy
    public void stop() {
        if (executorService != null) {
            // Interrupts a start that may still be waiting for the queue.
            executorService.shutdownNow();
        }
        container.stop();
        readyToWork.set(false);
        logger.info("Router was stopped.");
    }

    public void stopListenWorkerQueue() {
        if (isReadyToWork()) {
            // Removing the queue name stops consumption but keeps the container; this is skipped
            // before the listener has started.
            container.removeQueueNames(executionTaskProperties.getTaskQueue());
            logger.info("Router was paused.");
        }
    }


    /**
     * Runs every second after a 30 s start-up delay.
     */
    @Scheduled(fixedDelay = 1000 /*1 second*/, initialDelay = 30 * 1000)
    public void checkMessageContainerStatus() {
        if (isReadyToWork() && !container.isActive()) {
            logger.error("Message container isn't active anymore. Stop worker by force.");
            shutdownService.closeContextAndStopWorker();
        }

        // Zero consumers count as fatal only while the worker status is IN_PROGRESS.
        if (isReadyToWork() && container.isActive() && container.getActiveConsumerCount() == 0
                && WorkerStatus.IN_PROGRESS.equals(workerStateService.getWorkerState().getStatus())) {
            logger.error("Active Message container reported zero active consumers. Worker will be stopped.");
            shutdownService.closeContextAndStopWorker();
        }
    }

    private boolean isReadyToWork() {
        return readyToWork.get();
    }

    private void startListener() {
        logger.info("Waiting for the '{}' queue to appear", executionTaskProperties.getTaskQueue());
        QueueUtils.waitForQueue(amqpAdmin, executionTaskProperties.getTaskQueue());
        logger.info("Starting listener for the '{}' queue", executionTaskProperties.getTaskQueue());
        subscribeForTaskInput();
        // Set only after start, so the health check never judges a container that is not yet
        // running.
        readyToWork.set(true);
    }

    private void subscribeForTaskInput() {
        container.setConnectionFactory(rabbitTemplate.getConnectionFactory());
        container.setQueueNames(executionTaskProperties.getTaskQueue());
        // With prefetch 1, each consumer holds at most one unacknowledged message. Minimum and
        // maximum consumers are equal, so at most the configured number of messages are in hand at
        // once.
        container.setPrefetchCount(1);
        container.setConcurrentConsumers(executionTaskProperties.getAmountExecutionThreads());
        container.setMaxConcurrentConsumers(executionTaskProperties.getAmountExecutionThreads());
        container.setMessageListener(baseMessageProcessor::onMessage);
        container.setMissingQueuesFatal(executionTaskProperties.isMissingQueuesFatal());
        container.setDeclarationRetries(executionTaskProperties.getMessageContainerQueueDeclarationRetryCount());
        container.setFailedDeclarationRetryInterval(executionTaskProperties.getMessageContainerQueueDeclarationRetryIntervalMillis());
        container.start();
        logger.debug("Worker application: Subscribed to task queue [{}]", executionTaskProperties.getTaskQueue());
    }
}
