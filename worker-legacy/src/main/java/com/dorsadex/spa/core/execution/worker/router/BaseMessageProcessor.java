/*
 * Takes task messages from a RabbitMQ queue, runs each through TaskProcessor, and publishes the
 * result to the message's reply-to queue. After each publish it blocks until the broker confirms
 * or returns it. Confirms and returns arrive on other threads; they are handed to a fixed thread
 * pool and matched to the waiting sender through confirmationMap, keyed by a per-send integer id
 * that travels both in the CorrelationData and in a message header. For tasks whose metadata names
 * a bot source, it uses BotSourceService to check that the task is still registered as in
 * progress, claims a processing identifier, holds a per-task Curator InterProcessMutex while
 * executing, and unregisters the task after the result is sent. Redelivered messages are
 * republished to the task queue with an incremented count instead of being run, and expired or
 * over-limit tasks get a failed result sent with retries; init must run before any message is
 * handled.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.logging.LoggingUtils;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.control.ShutdownService;
import com.dorsadex.spa.core.execution.worker.metrics.system.MemoryUsageTracker;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class BaseMessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BaseMessageProcessor.class);

    @VisibleForTesting
    static final String HEADER_CORRELATION = "correlation_id";

    @VisibleForTesting
    static final long BOT_SOURCE_TASK_LOCK_ACQUIRING_TIMEOUT = 60; // 1 minute

    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    private WorkerStateService workerStateService;

    @Autowired
    private TaskProcessor taskProcessor;

    @Lazy
    @Autowired
    private BotSourceService botSourceService;

    @Autowired
    private TaskStatusService taskStatusService;

    @Lazy
    @Autowired
    private MemoryUsageTracker memoryUsageTracker;

    @Autowired
    private ShutdownService shutdownService;

    @Autowired(required = false)
    private MessageResultConverter<?> messageResultConverter;

    @Autowired
    private ExecutionTaskProperties executionTaskProperties;

    /**
     * Maps each pending send id to the future its sender waits on. The sender thread writes it and
     * the callback pool reads it, hence the concurrent map; whichever of confirm, returnedMessage
     * or the sender's finally block runs first removes the entry, and later removals do nothing.
     */
    private final ConcurrentHashMap<Integer, CompletableFuture<Boolean>> confirmationMap = new ConcurrentHashMap<>();

    /**
     * Starts at 0, so the first id is 1; after Integer.MAX_VALUE, incrementAndGet wraps to
     * Integer.MIN_VALUE, and ids stay distinct among sends pending at the same time.
     */
    private final AtomicInteger uniqueIdProvider = new AtomicInteger(0);

    /**
     * Sized to the configured execution thread count; confirm and return callbacks run their work
     * here rather than on the thread that invokes them.
     */
    private ExecutorService confirmsExecutorService;

    private RabbitTemplate rabbitTemplate;

    private RetryTemplate retryTemplate;

    @PostConstruct
    public void init() {
        retryTemplate = buildRetryTemplate();
        confirmsExecutorService = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());
        // A private template built on the shared connection factory, so the callbacks set below
        // apply only to sends made by this class.
        rabbitTemplate = new RabbitTemplate(connectionFactory);
        // Important! If a message can't be routed to the specified queue for some
        // reason this flag specifies whether the message is returned by the server
        // to the sender.
        rabbitTemplate.setMandatory(true);
        // Spring AMQP calls these callbacks only when the connection factory has publisher returns
        // and publisher confirms enabled; without them, every send waits for the full confirmation
        // timeout.
        rabbitTemplate.setReturnCallback(this::returnedMessage);
        rabbitTemplate.setConfirmCallback(this::confirm);
    }


    @PreDestroy
    public void tearDown() {
        // Interrupts queued callback work; a sender still waiting then gets no completion and ends
        // with the timeout error.
        confirmsExecutorService.shutdownNow();
        rabbitTemplate.stop();
    }


    /**
     * Wrap message processing (prepare logging context, clean after processing)
     *
     * @param inputMessage the message itself
     */
    public void onMessage(Message inputMessage) {
        // The actual processing runs inside the logging wrapper, so everything logged below
        // carries the message's logging context.
        LoggingUtils.wrapMessageProcessingToLoggingContext(inputMessage, () -> onMessageLogWrapped(inputMessage));
    }


    /**
     * Receive a task, execute it, confirm on result
     *
     * @param inputMessage the message itself
     */
    public void onMessageLogWrapped(Message inputMessage) {
        // Used both for the timestamp metadata and for the processing time recorded in finally,
        // which also counts the early-return paths.
        long taskReceiveTime = System.currentTimeMillis();
        Long threadId = Thread.currentThread().getId();
        // Runs before the try block, so afterMessageProcess in finally releases the thread on
        // every return and exception that follows.
        beforeMessageProcess(threadId);
        // Collects the task uuid and, once shouldSkipProcessing runs, the bot source id; the lock
        // and postProcessByBotSource read them from here.
        MessageProcessContext messageProcessContext = new MessageProcessContext();
        try {

            // Get valid result queue
            String replyTo = inputMessage.getMessageProperties() == null
                    ? null : inputMessage.getMessageProperties().getReplyTo();
            // Without a reply queue there is nowhere to send a result, so the method returns after
            // logging and sends nothing.
            if (inputMessage.getMessageProperties() == null || replyTo == null) {
                logErrorMessage(inputMessage, "Result queue is not specified");
                return;
            }

            TaskInput<Object> taskInput = null;
            TaskResult<Object> result = null;

            // Try to convert the task
            try {
                taskInput = TaskMessageConverter.convertMessageToTaskInput(inputMessage);
            } catch (Throwable e) {
                String msg = "Can't convert message to task input";
                logErrorMessage(inputMessage, msg);
                // A conversion failure leaves taskInput null, so the block below is skipped and
                // this failed result goes straight to replyTo. No bot source id is stored, so no
                // bot source post-processing happens.
                result = taskProcessor.processFailure(msg, e);
            }

            if (taskInput != null) {

                // A skipped task releases its bot source registration, and no result is sent.
                if (taskStatusService.isSkipTaskExecution(taskInput)) {
                    releaseBotSource(taskInput);
                    return;
                }

                messageProcessContext.setTaskUuid(taskInput.getTaskUuid());
                logger.debug("Worker application: Get task [{}] for processing", messageProcessContext.getTaskUuid());

                // Process special case - redelivered task
                if (isRedeliveredTask(inputMessage)) {
                    // Checked before expiry and count, so a redelivered message is only
                    // republished here; the limits are checked when the republished copy is
                    // consumed.
                    processRedeliveredTask(taskInput, inputMessage);
                    return;
                }

                // Check expiration and redeliver count limit
                Optional<TaskResult<?>> failedResult = checkTaskExpiredOrExceedRetryCount(taskInput);
                if (failedResult.isPresent()) {
                    // Sending is retried, and a final failure is only logged, so the bot source is
                    // released and the message counts as handled either way.
                    tryToDeliverTaskFailedResult(failedResult.get(), inputMessage);
                    releaseBotSource(taskInput);
                    return;
                }

                // Skip processing if task is processing by another worker by bot source task
                if (shouldSkipProcessing(messageProcessContext, taskInput)) {
                    logger.warn("Skip task processing {}", messageProcessContext.getTaskUuid());
                    return;
                }

                // Returns empty when there is no bot source id; otherwise it throws
                // IllegalStateException if the lock is not acquired within 60 seconds, before the
                // task is run.
                Optional<InterProcessMutex> botSourceTaskLock = acquireBotSourceTaskLock(messageProcessContext);
                // processTask turns every Throwable except OutOfMemoryError into a failed result,
                // so in those cases the lock release on the next line still runs.
                result = processTask(taskInput, inputMessage);
                releaseBotSourceLock(botSourceTaskLock);
                // An interrupted task sends no result; only the bot source registration is
                // released.
                if (result.getStatus() == TaskStatus.INTERRUPTED) {
                    releaseBotSource(taskInput);
                    logger.warn("Task {} has been interrupted. Result will be skipped and ignored because task execution has been interrupted.",
                            result.getTaskUuid());
                    return;
                }
            }

            // result is non-null here: it comes either from the conversion failure branch or from
            // processTask.
            addTimestamps(result, taskReceiveTime, System.currentTimeMillis());
            Message resultMessage = TaskMessageConverter.convertTaskResultToMessage(result, messageResultConverter);
            // Throws IllegalStateException when the result is not confirmed, which skips
            // postProcessByBotSource, so the task stays registered as in progress.
            sendAndWaitForConfirm(replyTo, resultMessage);
            postProcessByBotSource(messageProcessContext);

            logger.info("Worker application: Result [{}] for task [{}] submitted", result.getStatus().name(), result.getTaskUuid());
        } finally {

            // Recorded on every path, including early returns and exceptions, measured from the
            // receive time above.
            workerStateService.addProcessingTime(System.currentTimeMillis() - taskReceiveTime);
            afterMessageProcess(threadId);
        }
    }


    /**
     * Marks required states after message has been retrieved
     */
    protected void beforeMessageProcess(Long threadId) {
        workerStateService.markThreadAsActive(threadId);
    }


    /**
     * Clean required states after message has been processed
     */
    protected void afterMessageProcess(Long threadId) {
        workerStateService.releaseThread(threadId);
        // Runs after the thread is released, so the memory and shutdown checks happen only once
        // this message's work is finished.
        memoryUsageTracker.processSoftMemoryLeak();
        shutdownService.processShutdownIfRequested();
    }

    /**
     * @return true when the bot source task is not in progress in Zookeeper or its processing identifier
     * there doesn't match the sent one.
     */
    private boolean shouldSkipProcessing(MessageProcessContext messageProcessContext, TaskInput<?> taskInput) {
        String taskUuid = messageProcessContext.getTaskUuid();
        // Tasks without this metadata key take no part in bot source coordination and are never
        // skipped here.
        String botSourceId = (String) taskInput.getMetadata().get("_taskBotSourceId");
        messageProcessContext.setBotSourceId(botSourceId);
        if (botSourceId == null) {
            return false;
        }

        // A task no longer registered as in progress is skipped outright; no processing identifier
        // is checked or set.
        if (!isTaskInProgress(botSourceId, taskUuid)) {
            return true;
        }

        // When an identifier is already stored, the message must carry the same one: stored "p1"
        // against sent "p2" means skip. When none is stored, this worker tries to claim the task
        // by setting its own, and a false return means skip.
        Optional<String> zkProcessingIdentifier = botSourceService.getProcessingIdentifierForTaskInProgress(botSourceId, taskUuid);
        String taskProcessingId = (String) taskInput.getMetadata().get("_taskBotSourceProcessingId");

        if(zkProcessingIdentifier.isPresent()) {
            return !taskProcessingId.equals(zkProcessingIdentifier.get());
        }
        else {
            try {
                // A failure while claiming is wrapped and propagates out of onMessage, so the task
                // is not run.
                return !botSourceService.setProcessingIdentifierForTaskInProgress(taskUuid, botSourceId, taskProcessingId);
            }
            catch (Exception e) {
                String msg = "Exception setting bot source task unique identifier";
                throw new IllegalStateException(msg, e);
            }
        }
    }


    /**
     * Write brief message info to log
     */
    private void logErrorMessage(Message inputMessage, String errorMessage) {
        // Tolerates null properties, headers and body, since it is called for messages that failed
        // validation or conversion.
        String headers = inputMessage.getMessageProperties() != null
                && inputMessage.getMessageProperties().getHeaders() != null
                ? inputMessage.getMessageProperties().getHeaders().toString() : "empty";
        String bodyLength = inputMessage.getBody() == null ? "null body" : Integer.toString(inputMessage.getBody().length);
        logger.error("{} - headers: {}; body size: {}", errorMessage, headers, bodyLength);
    }


    /**
     * @return true if task has been redelivered by RabbitMQ
     */
    private boolean isRedeliveredTask(Message inputMessage) {
        Boolean redelivered = inputMessage.getMessageProperties().getRedelivered();
        // A null flag counts as not redelivered.
        return redelivered != null && redelivered;
    }


    /**
     * Sends the redelivered task back to the input queue with an incremented redelivered count
     */
    private void processRedeliveredTask(TaskInput<?> taskInput, Message inputMessage) {
        int redeliveredCount = getRedeliveredCount(taskInput);
        String taskUuid = taskInput.getTaskUuid();
        logger.warn("Task is redelivered ({} times): {}", redeliveredCount, taskUuid);

        MessageProperties properties = inputMessage.getMessageProperties();
        // Mutates the received message's own properties and republishes that same Message object;
        // sendAndWaitForConfirm then overwrites its correlation header with a new id. Example:
        // count 0 is republished with header value 1.
        properties.setRedelivered(false);
        properties.getHeaders().put("_taskRedeliveredCount", redeliveredCount + 1);
        // An unconfirmed republish throws IllegalStateException out of onMessage.
        sendAndWaitForConfirm(executionTaskProperties.getTaskQueue(), inputMessage);

        logger.info("Task {} was sent to input queue {} with redelivered flag as false.", taskUuid, executionTaskProperties.getTaskQueue());
    }


    /**
     * @return processed result
     */
    private TaskResult<Object> processTask(TaskInput<?> taskInput, Message inputMessage) {
        TaskResult<Object> result;
        try {
            result = taskProcessor.processTask(taskInput);
        } catch (OutOfMemoryError e) {
            shutdownService.emergencyShutdown();
            throw e;
        } catch (Throwable e) {
            String msg = "Exception on process task.";
            logErrorMessage(inputMessage, msg);
            result = TaskResult.failed(taskInput, TaskError.from(msg, e));
        }
        return result;
    }


    /**
     * Add timestamps to metadata
     */
    private void addTimestamps(TaskResult result, long taskReceivedTime, long taskProcessedTime) {
        result.addMetadata("timestamp.receivedByWorker", taskReceivedTime);
        result.addMetadata("timestamp.processedByWorker", taskProcessedTime);
    }


    /**
     * @return redelivered count
     */
    private int getRedeliveredCount(TaskInput<?> taskInput) {
        // The metadata value must be an Integer, or the cast throws; it defaults to 0 when absent.
        return (Integer) taskInput.getMetadata().getOrDefault("_taskRedeliveredCount", 0);
    }


    /**
     * @return expiration time
     */
    private Long getExpirationTime(TaskInput<?> taskInput) {
        // Compared against currentTimeMillis()/1000 below, so the value is treated as epoch
        // seconds.
        return (Long) taskInput.getMetadata().get("_taskExpirationTime");
    }


    /**
     * Checks if the task has expired or the redelivered count exceeded the limit
     *
     * @return expired failed task result
     */
    private Optional<TaskResult<?>> checkTaskExpiredOrExceedRetryCount(TaskInput<?> taskInput) {
        // Check task expiration time
        String taskUuid = taskInput.getTaskUuid();
        int redeliveredCount = getRedeliveredCount(taskInput);
        Long expirationTime = getExpirationTime(taskInput);
        // Inclusive check: expiration 1000 with a clock of 1000500 ms gives 1000 <= 1000, so the
        // task is expired. Expiry is checked before the count, so an expired task that is also
        // over the limit reports as expired.
        if (expirationTime != null && expirationTime <= System.currentTimeMillis() / 1000) {
            logger.error("Task expired - Id: {}", taskUuid);
            if (redeliveredCount > 0) {
                return Optional.of(TaskResult.expired(taskInput, TaskError.from(
                        String.format("Task was redelivered %d times of %d and was expired",
                                redeliveredCount,
                                executionTaskProperties.getTaskRedeliveredCountLimit()))));
            } else {
                return Optional.of(TaskResult.expired(taskInput));
            }
        }

        // Check task redelivery count
        if (redeliveredCount >= executionTaskProperties.getTaskRedeliveredCountLimit()) {
            logger.error("Exceeded task redelivered count in {}: {}", redeliveredCount, taskInput.getMetadata());
            return Optional.of(TaskResult.failed(taskInput, TaskError.from(
                    String.format("Exceeded task processing retry count, retried %s times", redeliveredCount))));
        }

        return Optional.empty();
    }


    /**
     * Tries to send a failed result into the result queue.
     */
    private void tryToDeliverTaskFailedResult(TaskResult<?> failedResult, Message inputMessage) {
        try {
            String replyTo = inputMessage.getMessageProperties().getReplyTo();

            // Try to send failed result with retry
            retryTemplate.execute(context -> {
                logger.warn("Trying to send failed result for task {} into queue: {}. Retried [{}] times", failedResult.getTaskUuid(), replyTo, context.getRetryCount());
                sendAndWaitForConfirm(replyTo, TaskMessageConverter.convertTaskResultToMessage(failedResult));
                return null;
            });
        } catch (Exception e) {
            String message = String.format("Could not send failed result for task to queue %s, task will be consumed without processing!",
                    inputMessage.getMessageProperties().getReplyTo());
            logger.error(message, e);
        }
    }


    /**
     * Confirm callback implementation
     *
     * @param correlationData - data for correlation
     * @param ack             - the confirmation
     * @param cause           - in case of nack, the cause
     */
    @VisibleForTesting
    void confirm(CorrelationData correlationData, boolean ack, String cause) {
        // Runs on the pool rather than on the calling thread. The id is the decimal string set in
        // sendAndWaitForConfirm; if the sender already timed out and removed its entry, the lookup
        // is null and the ack is dropped.
        confirmsExecutorService.execute(() -> {
            logger.trace("Got confirm correlation.id={}, ack={}, cause={}",
                    correlationData.getId(),
                    ack,
                    cause);
            int messageId = Integer.parseInt(correlationData.getId());
            CompletableFuture<Boolean> future = confirmationMap.get(messageId);
            // the entry may already be removed by a returned message or a sender timeout
            if (future != null) {
                future.complete(ack);
            }
            confirmationMap.remove(messageId);
        });
    }


    /**
     * Return message callback implementation
     *
     * @param message   the returned message.
     * @param replyCode the reason code.
     * @param replyText the reason text.
     * @param exchange  the exchange.
     * @param routingKey the routing key.
     */
    @VisibleForTesting
    void returnedMessage(Message message, int replyCode, String replyText, String exchange, String routingKey) {
        confirmsExecutorService.execute(() -> {
            logger.warn("Could not send result. Message returned: queue={}, reply code={}, reply text={}",
                    routingKey,
                    replyCode,
                    replyText);
            // Complete future with false to abort sending
            Object headerValue = message.getMessageProperties().getHeaders().get(HEADER_CORRELATION);
            if (headerValue != null) {
                Integer messageId = (Integer) headerValue;
                CompletableFuture<Boolean> future = confirmationMap.get(messageId);
                if (future != null) {
                    future.complete(false);
                }
                confirmationMap.remove(messageId);
            }
        });
    }


    /**
     * Send a message and wait for confirmation
     *
     * @param routingKey - the routing key for the queue
     * @param message    - the message itself
     */
    private void sendAndWaitForConfirm(String routingKey, Message message) {
        Integer messageId = null;
        try {
            // Specify correlation id: a fresh one for each send, as a redelivered task carries the id of an earlier send
            messageId = uniqueIdProvider.incrementAndGet();
            message.getMessageProperties().getHeaders().put(HEADER_CORRELATION, messageId);
            CorrelationData correlationData = new CorrelationData(Integer.toString(messageId));

            // Create future for the correlation id to get confirm status
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            // Registered before sending, so a callback that arrives before the get below still
            // finds the future.
            confirmationMap.put(messageId, future);

            // Send result
            logger.debug("Sending result to [{}] with correlation [{}]", routingKey, messageId);
            rabbitTemplate.send(rabbitTemplate.getExchange(), routingKey, message, correlationData);

            // Wait for confirm
            logger.debug("Result with correlation [{}] was send to [{}], waiting for confirm", messageId, routingKey);
            // A false value comes from a nack or a returned message. Every failure path, including
            // timeout, surfaces to the caller as IllegalStateException.
            boolean confirmed = future.get(executionTaskProperties.getConfirmationTimeoutMs(), TimeUnit.MILLISECONDS);
            if (!confirmed) {
                String errorMessage = String.format("Result sending to queue %s is not confirmed!", routingKey);
                logger.error(errorMessage);
                throw new IllegalStateException(errorMessage);
            } else {
                logger.debug("Result sending was confirmed for correlation [{}]", messageId);
            }
        } catch (ExecutionException e) {
            String errorMessage = String.format("Error sending result to queue: %s", routingKey);
            logger.error(errorMessage);
            throw new IllegalStateException(errorMessage, e);
        } catch (InterruptedException e) {
            String errorMessage = String.format("Result sending thread to queue %s was interrupted", routingKey);
            logger.error(errorMessage);
            // Restores the interrupt flag that get() cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(errorMessage, e);
        } catch (TimeoutException e) {
            String errorMessage = String.format("No delivery confirmation for sending result to queue: %s in %sms",
                    routingKey,
                    executionTaskProperties.getConfirmationTimeoutMs());
            logger.error(errorMessage);
            throw new IllegalStateException(errorMessage, e);
        } finally {
            // Removes the entry even after a timeout or error, so futures for sends that never got
            // a callback do not stay in the map.
            if (messageId != null) {
                confirmationMap.remove(messageId);
            }
        }
    }

    private boolean isTaskInProgress(String botSourceId, String taskUuid) {
        try {
            // A false answer is logged and leads shouldSkipProcessing to skip the task.
            if (botSourceService.isTaskInProgress(botSourceId, taskUuid)) {
                return true;
            } else {
                logger.error("Node for task {} and bot source {} does not exist in Zookeeper", taskUuid, botSourceId);
                return false;
            }
        } catch (IllegalStateException e) {
            logger.error(e.getMessage(), e);
            throw e; // the message goes back to the queue: the task is not known to be done elsewhere
        }
    }

    /**
     * Performs additional actions, like removing task uuid from Zookeeper after processing, if task was received from bot source
     */
    private void postProcessByBotSource(MessageProcessContext messageProcessContext) {

        String botSourceId = messageProcessContext.getBotSourceId();
        if (botSourceId != null) {
            unregisterTaskInProgress(botSourceId, messageProcessContext.getTaskUuid());
        }
    }

    /**
     * Releases bot source resource in zookeeper.
     */
    private void releaseBotSource(TaskInput<?> taskInput) {
        String botSourceId = (String) taskInput.getMetadata().get("_taskBotSourceId");
        if (botSourceId != null) {
            logger.debug("Releasing bot source '{}' for the task '{}'.", botSourceId, taskInput.getTaskUuid());
            unregisterTaskInProgress(botSourceId, taskInput.getTaskUuid());
        }
    }

    /**
     * Only IllegalStateException is logged and swallowed, so a failed unregister does not fail an
     * otherwise handled message; other exceptions propagate.
     */
    private void unregisterTaskInProgress(String botSourceId, String taskUuid) {
        try {
            botSourceService.unregisterTaskInProgress(botSourceId, taskUuid);
        } catch (IllegalStateException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private Optional<InterProcessMutex> acquireBotSourceTaskLock(MessageProcessContext messageProcessContext) {
        if (messageProcessContext.getBotSourceId() != null) {
            InterProcessMutex botTaskLock = botSourceService.getLockForBotSourceTask(messageProcessContext.getTaskUuid());
            boolean acquired = false;
            try {
                // Checked exceptions from the Curator mutex are wrapped in IllegalStateException,
                // like a timeout, so the task is never run without the lock.
                acquired = botTaskLock.acquire(BOT_SOURCE_TASK_LOCK_ACQUIRING_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!acquired) {
                String message = String.format("Lock for task %s was not acquired for %s seconds", messageProcessContext.getTaskUuid(), BOT_SOURCE_TASK_LOCK_ACQUIRING_TIMEOUT);
                throw new IllegalStateException(message);
            }
            return Optional.of(botTaskLock);
        }
        return Optional.empty();
    }

    /**
     * Release errors are only logged, so the result is still sent after a failed release.
     */
    private void releaseBotSourceLock(Optional<InterProcessMutex> botTaskLock) {
        botTaskLock.ifPresent(interProcessMutex -> {
            try {
                interProcessMutex.release();
            } catch (Exception e) {
                logger.error("Error during releasing bot source task lock", e);
            }
        });
    }

    @VisibleForTesting
    RetryTemplate buildRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setThrowLastExceptionOnExhausted(true);
        // The configured count is the total number of attempts, including the first.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(executionTaskProperties.getFailedResultSendingRetryCount()));

        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // Waits grow by 1.5 from one second: 1000, 1500, 2250, 3375 ms, and so on, capped at 10000
        // ms. With 4 attempts, there are three waits totalling 4750 ms.
        backOffPolicy.setInitialInterval(1000);
        backOffPolicy.setMaxInterval(10000);
        backOffPolicy.setMultiplier(1.5);
        retryTemplate.setBackOffPolicy(backOffPolicy);
        return retryTemplate;
    }

    /**
     * A fresh context is created for each message on the consuming thread, so it is never shared
     * between threads.
     */
    private static class MessageProcessContext {

        private String taskUuid = null;

        private String botSourceId = null;

        public String getTaskUuid() {
            return taskUuid;
        }

        public void setTaskUuid(String taskUuid) {
            this.taskUuid = taskUuid;
        }

        public String getBotSourceId() {
            return botSourceId;
        }

        public void setBotSourceId(String botSourceId) {
            this.botSourceId = botSourceId;
        }

    }

}
