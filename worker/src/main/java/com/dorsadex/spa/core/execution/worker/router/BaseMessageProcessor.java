/*
 * Consumes task messages handed over by the task input service, turns each into a task input, runs
 * it through the task processor and publishes the result to the message's reply-to queue, blocking
 * until the broker confirms the publish. Before running, a message can be dropped or answered
 * early: no reply queue, skipped by the status service, redelivered by the broker (re-published
 * with a higher count), expired or over the redelivery limit, not owned by this delivery according
 * to the bot source registration, or already done or running under duplication control. Every
 * publish goes through sendAndWaitForConfirm, which parks a future in confirmationMap under a
 * fresh counter id; confirm and returnedMessage complete that future on the confirms executor.
 * init must run after injection and before any message arrives. Each message marks its thread
 * active for its whole handling, then triggers the memory and shutdown checks.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.amqp.logging.LoggingUtils;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.converter.MessageTaskInputConverter;
import com.dorsadex.spa.core.execution.api.exception.PayloadSizeLimitException;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;
import com.dorsadex.spa.core.execution.constraints.api.DuplicationCheckTaskStatus;
import com.dorsadex.spa.core.execution.constraints.impl.ZookeeperDuplicationTaskControlService;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.worker.configuration.ExecutionTaskProperties;
import com.dorsadex.spa.core.execution.worker.metrics.system.MemoryUsageTracker;

import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.ReturnedMessage;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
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
    static final long TASK_LOCK_ACQUIRING_TIMEOUT = 60; // in seconds

    @Autowired
    private ConnectionFactory connectionFactory;
    @Autowired
    private AppStateService appStateService;
    @Autowired
    private TaskProcessor taskProcessor;
    @Autowired
    private TaskInputService taskInputService;
    /**
     * Lazy injection resolves the target bean only on first call, which for messages without bot
     * source or duplication metadata may never happen.
     */
    @Lazy
    @Autowired
    private BotSourceService botSourceService;
    @Lazy
    @Autowired
    private ZookeeperDuplicationTaskControlService zookeeperDuplicationTaskControlService;
    @Autowired
    private TaskStatusService taskStatusService;
    @Lazy
    @Autowired
    private MemoryUsageTracker memoryUsageTracker;
    @Autowired
    private ShutdownService shutdownService;
    /**
     * May stay null; it is passed unchanged to every convertTaskResultToMessage call.
     */
    @Autowired(required = false)
    private MessageResultConverter messageResultConverter;
    @Autowired
    private ExecutionTaskProperties executionTaskProperties;
    @Autowired
    private QueueTaskExecutionConfiguration queueTaskExecutionConfiguration;

    /**
     * Send id to the future a sending thread waits on; confirm and returnedMessage complete and
     * remove entries, and the sender removes its own entry again in finally so a timed-out send
     * leaves nothing behind.
     */
    private final ConcurrentHashMap<Integer, CompletableFuture<Boolean>> confirmationMap = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1; past Integer.MAX_VALUE it wraps to negative values,
     * which still parse and match as map keys.
     */
    private final AtomicInteger uniqueIdProvider = new AtomicInteger(0);

    /**
     * Sized to the execution thread count; confirm and returnedMessage only queue work here, so
     * the thread delivering the callback is not held.
     */
    private ExecutorService confirmsExecutorService;
    private RabbitTemplate rabbitTemplate;

    private RetryTemplate retryTemplate;

    /**
     * Stays empty when no converters are injected, and then deserializeMessage always passes an
     * empty converter Optional.
     */
    private Map<Object, MessageTaskInputConverter<?>> convertersMap = Collections.emptyMap();

    /**
     * The retry template and executor are built before the rabbit template whose callbacks use
     * them, and the input service is started last so no message is handled before sending works.
     */
    public void init() {
        this.retryTemplate = buildRetryTemplate();

        this.confirmsExecutorService = Executors.newFixedThreadPool(executionTaskProperties.getAmountExecutionThreads());

        this.rabbitTemplate = new RabbitTemplate(connectionFactory);
        // Mandatory publishing makes an unroutable message come back through the returns callback,
        // which fails the waiting send instead of letting it pass silently.
        this.rabbitTemplate.setMandatory(true);
        this.rabbitTemplate.setReturnsCallback(this::returnedMessage);
        this.rabbitTemplate.setConfirmCallback(this::confirm);
        this.taskInputService.init(this::onMessage);
    }

    /**
     * shutdownNow drops queued callbacks, so a sender still waiting on one of those confirms ends
     * by its confirmation timeout.
     */
    @PreDestroy
    public void tearDown() {
        confirmsExecutorService.shutdownNow();
        rabbitTemplate.stop();
    }

    @Autowired(required = false)
    public void setTaskInputConverters(List<MessageTaskInputConverter<?>> converters) {
        if (converters != null) {
            // Collectors.toMap throws IllegalStateException when two converters report the same
            // format, so formats must be unique.
            this.convertersMap = converters.stream().collect(Collectors.toMap(MessageTaskInputConverter::getFormat, Function.identity()));
        }
    }

    public void onMessage(final Message inputMessage) {
        LoggingUtils.wrapMessageProcessingToLoggingContext(inputMessage,() -> {
            onMessageLogWrapped(inputMessage);
        });
    }

    /**
     * Runs one message to its end on the calling thread: filter, lock, process, publish with
     * confirm, then release registrations and locks; an exception from a publish or a lock escapes
     * to the caller after the finally block.
     */
    public void onMessageLogWrapped(final Message inputMessage) {
        final long taskReceiveTime = System.currentTimeMillis();
        Long threadId = Thread.currentThread().getId();
        // Paired with afterMessageProcess in the finally block, so even the early returns below
        // release the thread mark.
        beforeMessageProcess(threadId);

        // Collects the ids read from metadata so the later cleanup steps and the status update can
        // reach them after the branches below.
        MessageProcessContext messageProcessContext = new MessageProcessContext();
        try {
            String replyTo = inputMessage.getMessageProperties() != null
                    ? inputMessage.getMessageProperties().getReplyTo() : null;
            if (inputMessage.getMessageProperties() == null || replyTo == null) {
                // nowhere to send the result
                logErrorMessage(inputMessage, "Result queue is not specified");
                return;
            }
            TaskInput<Object> taskInput = null;
            TaskResult<Object> result = null;
            try {
                // A conversion failure is not thrown: a failed result is built, taskInput stays
                // null, the whole guarded block is skipped and that result is sent straight away
                // without the size check.
                taskInput = deserializeMessage(inputMessage);
            } catch (Throwable e) {
                String msg = "Can't convert message to task input";
                logErrorMessage(inputMessage, msg);
                result = taskProcessor.processFailure(inputMessage, msg, e);
            }

            // Empty unless duplication control takes the lock; releaseZkLock ignores an empty
            // Optional, so every path may call it.
            Optional<InterProcessMutex> taskProcessingLock = Optional.empty();
            if (taskInput != null) {
                messageProcessContext.setTaskUuid(taskInput.getTaskUuid());
                // A metadata value that is not a String throws ClassCastException here, which
                // leaves onMessage after the finally block.
                messageProcessContext.setBotSourceId((String) taskInput.getMetadata().get("_taskBotSourceId"));
                Object duplicationControlId = taskInput.getMetadata().get("taskDuplicationControlId");
                if (duplicationControlId != null) {
                    messageProcessContext.setTaskDuplicateControlId((String) duplicationControlId);
                }
                // The skipped task only drops its bot source registration; no result is published.
                if (taskStatusService.isSkipTaskExecution(taskInput)) {
                    postProcessByBotSource(messageProcessContext);
                    return;
                }

                messageProcessContext.setBpUuid((String) taskInput.getMetadata().get("_bpInstanceUuid"));
                logger.debug("Worker application: Get task [{}] for processing", messageProcessContext.getTaskUuid());
                // A broker redelivery is never processed directly: a copy is re-published to the
                // task queue with an incremented count and this delivery ends without a result, so
                // the limit check below applies to the copy.
                if (isRedeliveredTask(inputMessage)) {
                    processRedeliveredTask(taskInput, inputMessage);
                    return;
                }
                // Expiry is tested before the count; with a limit of 3, a task carrying count 3 is
                // answered with a failed result and never run.
                Optional<TaskResult<Object>> failedResult = checkTaskExpiredOrExceedRetryCount(taskInput);
                if (failedResult.isPresent()) {
                    tryToDeliverTaskFailedResult(failedResult.get(), inputMessage);
                    postProcessByBotSource(messageProcessContext);
                    return;
                }
                // No unregister and no result here, since the task is either not registered or
                // registered under another processing id.
                if (shouldSkipProcessingByBotSource(messageProcessContext, taskInput)) {
                    logger.warn("Skip task processing {}", messageProcessContext.getTaskUuid());
                    return;
                }

                // Both ids are needed for duplication control; the status is read once without the
                // lock as a cheap filter, then read again under the lock because another worker
                // may have changed it in between.
                if (duplicationControlId != null && messageProcessContext.getBpUuid() != null) {
                    if (shouldSkipProcessingByDuplicationControlTaskStatus(messageProcessContext)) {
                        logger.error("Duplicate detected. Skipping task processing cause task status node not registered"
                            + " or have wrong status, task is already processed.");
                        return;
                    }

                    taskProcessingLock = acquireDuplicationControlTaskLock(messageProcessContext);
                    if (!taskProcessingLock.isPresent()) {
                        logger.error("Duplicate detected. Skipping task processing - cannot acquire task lock, task is currently in progress.");
                        return;
                    }

                    Optional<DuplicationCheckTaskStatus> registeredTaskStatus =
                        zookeeperDuplicationTaskControlService.getRegisteredTaskStatus(
                            messageProcessContext.getBpUuid(),
                            messageProcessContext.getTaskDuplicateControlId()
                        );

                    // Absent or COMPLETED means another run finished; PROCESSING means an earlier
                    // run started and did not finish, so it runs again marked as redelivered; any
                    // other status is moved to PROCESSING before running.
                    if (!registeredTaskStatus.isPresent() || registeredTaskStatus.get() == DuplicationCheckTaskStatus.COMPLETED) {
                        logger.error("Duplicate detected. Skipping task processing - double-checking shows wrong status"
                                + " under the lock, task is already processed");
                        releaseZkLock(taskProcessingLock);
                        return;
                    } else if (registeredTaskStatus.get() == DuplicationCheckTaskStatus.PROCESSING) {
                        logger.error("Duplicate detected. Got [{}] task status under the lock, reprocessing task that failed before and set redelivered marker", registeredTaskStatus.get());
                        inputMessage.getMessageProperties().getHeaders().put("_taskRedeliveredMarker", true);
                    } else {
                        zookeeperDuplicationTaskControlService.changeTaskStatus(messageProcessContext.getBpUuid(),
                                messageProcessContext.getTaskDuplicateControlId(),
                                DuplicationCheckTaskStatus.PROCESSING);
                    }
                }

                // The header set just above, or by processRedeliveredTask, reaches the task
                // through metadata; it defaults to false.
                taskInput.addMetadata("_taskRedeliveredMarker", inputMessage.getMessageProperties().getHeaders().getOrDefault("_taskRedeliveredMarker", false));

                // The bot-source lock is held only around the task run, keyed by the task uuid
                // alone.
                Optional<InterProcessMutex> botSourceTaskLock = acquireBotSourceTaskLock(messageProcessContext);
                result = processTask(taskInput, inputMessage);
                releaseZkLock(botSourceTaskLock);

                // An interrupted task publishes nothing and its duplication status is not set to
                // COMPLETED; only the registration and the lock are let go.
                if (result.getStatus() == TaskStatus.INTERRUPTED) {
                    postProcessByBotSource(messageProcessContext);
                    releaseZkLock(taskProcessingLock);
                    logger.warn("Task {} has been interrupted. Result will be skipped and ignored "
                            + "because task execution has been interrupted.",
                        result.getTaskUuid());
                    return;
                }
                if (result.getStatus() == TaskStatus.FAILED) {
                    // Failed results get the input data attached for the error handling on the
                    // receiving side.
                    addInputIntoTaskResult(inputMessage, result);
                }
            }

            // result is never null here: it comes either from the conversion failure or from
            // processTask, which turns every non-OOM failure into a failed result.
            addTimestamps(result, taskReceiveTime, System.currentTimeMillis());

            Message resultMessage = TaskMessageConverter.convertTaskResultToMessage(result, messageResultConverter);

            // a result over the size limit is answered by a failed result instead, and the task ends all the same
            boolean resultSizeAcceptable = true;
            // The size check needs the task input, so a result built from a conversion failure is
            // sent unchecked.
            if (taskInput != null) {
                resultSizeAcceptable = resultPayloadSizeIsValid(taskInput, resultMessage, inputMessage);
            }

            String resultQueue = replyTo;
            try {
                if (resultSizeAcceptable) {
                    // Each attempt gets a fresh send id; once the attempts are used up, the last
                    // IllegalStateException is rethrown.
                    retryTemplate.execute(context -> {
                        logger.debug(
                                "Trying to send result for task {} into queue: {}. Retried [{}] times",
                                messageProcessContext.getTaskUuid(),
                                resultQueue,
                                context.getRetryCount()
                        );
                        sendAndWaitForConfirm(resultQueue, resultMessage);
                        return null;
                    });
                }
            } catch (RuntimeException e) {
                // the task stays registered and in processing for its redelivery; only its lock is let go
                releaseZkLock(taskProcessingLock);
                throw e;
            }

            // Reached after a confirmed send or after the oversize path, which has already sent or
            // tried to send its failed result.
            postProcessByBotSource(messageProcessContext);
            if (messageProcessContext.getTaskDuplicateControlId() != null
                && messageProcessContext.getBpUuid() != null) {
                zookeeperDuplicationTaskControlService.changeTaskStatus(messageProcessContext.getBpUuid(),
                        messageProcessContext.getTaskDuplicateControlId(),
                        DuplicationCheckTaskStatus.COMPLETED);
                releaseZkLock(taskProcessingLock);
            }
            // Logged only when the real result was sent, not its oversize replacement.
            if (resultSizeAcceptable) {
                logger.info("Worker application: Result [{}] for task [{}] submitted", result.getStatus().name(),
                    result.getTaskUuid());
            }
        } finally {
            // Counts the whole handling time, publishing and waiting for confirms included.
            appStateService.addProcessingTime(System.currentTimeMillis() - taskReceiveTime);
            afterMessageProcess(threadId);
        }
    }

    protected void beforeMessageProcess(Long threadId){
        appStateService.markThreadAsActive(threadId);
    }

    /**
     * The thread is released before the memory check and the shutdown request check, so a shutdown
     * sees this thread as idle.
     */
    protected void afterMessageProcess(Long threadId){
        appStateService.releaseThread(threadId);
        memoryUsageTracker.processSoftMemoryLeak();
        shutdownService.processShutdownIfRequested();
    }

    /**
     * search in Zookeeper task status for duplication control id and bp id, skip if status is not registered or COMPLETED
     */
    private boolean shouldSkipProcessingByDuplicationControlTaskStatus(MessageProcessContext messageProcessContext) {
        Optional<DuplicationCheckTaskStatus> registeredTaskStatus = zookeeperDuplicationTaskControlService
            .getRegisteredTaskStatus(
                messageProcessContext.getBpUuid(),
                messageProcessContext.getTaskDuplicateControlId()
            );
        return !registeredTaskStatus.isPresent() || registeredTaskStatus.get() == DuplicationCheckTaskStatus.COMPLETED;
    }

    /**
     * Returns true when the task is not registered for its bot source or when another processing
     * id is stored for it; with stored id "A" and message id "B" the task is skipped. Without a
     * bot source id it never skips.
     */
    private boolean shouldSkipProcessingByBotSource(MessageProcessContext messageProcessContext,
                                                    TaskInput<?> taskInput) {
        String taskUuid = messageProcessContext.getTaskUuid();

        // Overwrites the bot source id set earlier from the same metadata key, with the same
        // value.
        String botSourceId = (String) taskInput.getMetadata().get("_taskBotSourceId");
        messageProcessContext.setBotSourceId(botSourceId);
        if (botSourceId == null) {
            return false;
        }
        if (!isTaskInProgress(botSourceId, taskUuid)) {
            return true;
        }
        Optional<String> zkProcessingIdentifier = botSourceService.getProcessingIdentifierForTaskInProgress(botSourceId, taskUuid);
        String taskProcessingId = (String) taskInput.getMetadata().get("_taskBotSourceProcessingId");

        // register the processing identifier if none is stored for the task yet
        if (!zkProcessingIdentifier.isPresent()) {
            try {
                // A false return from the service is taken as another delivery having registered
                // first, so this one is skipped.
                return !botSourceService.setProcessingIdentifierForTaskInProgress(taskUuid, botSourceId, taskProcessingId);
            } catch (Exception e) {
                String msg = "Exception setting bot source task unique identifier";
                throw new IllegalStateException(msg, e);
            }
        } else {
            return !taskProcessingId.equals(zkProcessingIdentifier.get());
        }
    }

    private void logErrorMessage(Message inputMessage, String errorMessage) {
        // Only headers and body length are logged, never the body itself.
        String headers = (inputMessage.getMessageProperties() != null && inputMessage.getMessageProperties().getHeaders() != null) ? inputMessage.getMessageProperties().getHeaders().toString() : "empty";
        String bodyLength = (inputMessage.getBody() == null) ? "null body" : Integer.toString(inputMessage.getBody().length);
        logger.error("{} - headers: {}; body size: {}", errorMessage, headers, bodyLength);
    }

    private boolean isRedeliveredTask(Message inputMessage) {
        // The flag is a nullable Boolean; null counts as not redelivered.
        Boolean redelivered = inputMessage.getMessageProperties().getRedelivered();
        return redelivered != null && redelivered;
    }

    /**
     * On PayloadSizeLimitException a failed result naming the limit is sent in place of the real
     * one and false is returned, so the caller skips the real send but still finishes the task.
     */
    private boolean resultPayloadSizeIsValid(TaskInput<?> taskInput, Message resultMessage, Message inputMessage) {
        try {
            TaskMessageConverter.validatePayloadSize(
                    taskInput,
                    resultMessage.getBody(),
                    queueTaskExecutionConfiguration.getPayloadSizeSoftLimit(),
                    queueTaskExecutionConfiguration.getPayloadSizeHardLimit()
            );
            return true;
        } catch (PayloadSizeLimitException e) {
            // The limit message is prefixed with "Result of " to show it was the result, not the
            // input, that was too large.
            TaskResult<Object> taskResult = TaskResult.failed(taskInput, TaskError.from(String.format("Result of %s", e.getMessage())));

            tryToDeliverTaskFailedResult(taskResult, inputMessage);
            return false;
        }
    }

    /**
     * Re-publishes the same message object to the task queue with the redelivered count raised by
     * one, e.g. metadata count 2 gives header 3, and the marker set; if all attempts fail, the
     * exception leaves onMessage.
     */
    private void processRedeliveredTask(TaskInput<?> taskInput, Message inputMessage) {
        int redeliveredCount = getRedeliveredCount(taskInput);
        String taskUuid = taskInput.getTaskUuid();
        logger.warn("Task is redelivered ({} times): {}", redeliveredCount, taskUuid);

        MessageProperties properties = inputMessage.getMessageProperties();

        properties.setRedelivered(false);
        properties.getHeaders().put("_taskRedeliveredCount", redeliveredCount + 1);
        properties.getHeaders().put("_taskRedeliveredMarker", true);

        // requeue the task and wait for the broker confirmation
        retryTemplate.execute(context -> {
            logger.info("Trying to send task {} to input queue {} with redelivered flag as false. Retried [{}] times",
                taskUuid,
                executionTaskProperties.getTaskQueue(),
                context.getRetryCount()
                );
            sendAndWaitForConfirm(executionTaskProperties.getTaskQueue(), inputMessage);
            return null;
        });

    }

    /**
     * OutOfMemoryError starts the emergency shutdown and is rethrown; every other Throwable
     * becomes a failed result carrying the cause.
     */
    private TaskResult<Object> processTask(TaskInput<?> taskInput, Message inputMessage) {
        TaskResult<Object> result;
        try {
            result = taskProcessor.processTask(taskInput);
        } catch (OutOfMemoryError e){
            shutdownService.emergencyShutdown();
            throw e;
        } catch (Throwable e) {
            String msg = "Exception on process task.";
            logErrorMessage(inputMessage, msg);
            result = TaskResult.failed(taskInput, TaskError.from(msg, e));
        }
        return result;
    }

    private void addTimestamps(TaskResult result, long taskReceivedTime, long taskProcessedTime) {
        // Both values are epoch milliseconds from System.currentTimeMillis.
        result.addMetadata("timestamp.receivedByWorker", taskReceivedTime);
        result.addMetadata("timestamp.processedByWorker", taskProcessedTime);
    }

    private int getRedeliveredCount(TaskInput<?> taskInput){
        // The (int) cast unboxes an Integer; a count stored as another numeric type throws
        // ClassCastException.
        return (int) taskInput.getMetadata().getOrDefault("_taskRedeliveredCount", 0);
    }

    private Long getExpirationTime(TaskInput<?> taskInput){
        // Expiration is in epoch seconds, as the comparison against currentTimeMillis divided by
        // 1000 shows.
        return (Long) taskInput.getMetadata().get("_taskExpirationTime");
    }

    /**
     * Expiry wins over the count: expiration 1000 and a clock of 1000500 ms gives 1000 <= 1000, so
     * the task is expired; an expired task that was redelivered gets an error naming its count and
     * the limit.
     */
    private Optional<TaskResult<Object>> checkTaskExpiredOrExceedRetryCount(TaskInput<?> taskInput) {
        String taskUuid = taskInput.getTaskUuid();
        int redeliveredCount = getRedeliveredCount(taskInput);
        Long expirationTime = getExpirationTime(taskInput);

        if( expirationTime != null && expirationTime <= (System.currentTimeMillis() / 1000)){
            logger.error("Task expired - Id: {}", taskUuid);

            if(redeliveredCount > 0) {
                return Optional.of(TaskResult.expired(taskInput,
                        TaskError.from(String.format("Task was redelivered %d times of %d and was expired", redeliveredCount, executionTaskProperties.getTaskRedeliveredCountLimit()))));
            } else {
                return Optional.of(TaskResult.expired(taskInput));
            }
        } else if (redeliveredCount >= executionTaskProperties.getTaskRedeliveredCountLimit()) {
            logger.error("Exceeded task redelivered count in {}: {}", redeliveredCount, taskInput.getMetadata());
            return Optional.of(TaskResult.failed(taskInput, TaskError.from(String.format("Exceeded task processing retry count, retried %s times", redeliveredCount))));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Failure to send is logged and swallowed, so the caller goes on to clean up and the task
     * message is consumed without a result.
     */
    private void tryToDeliverTaskFailedResult(TaskResult<Object> failedResult, Message inputMessage) {
        try {
            String replyTo = inputMessage.getMessageProperties().getReplyTo();

            retryTemplate.execute(context -> {
                logger.warn(
                        "Trying to send failed result for task {} into queue: {}. Retried [{}] times",
                        failedResult.getTaskUuid(),
                        replyTo,
                        context.getRetryCount()
                );
                sendAndWaitForConfirm(replyTo, TaskMessageConverter.convertTaskResultToMessage(failedResult, messageResultConverter));
                return null;
            });
        } catch (Exception e) {
            String message = String.format("Could not send failed result for task to queue %s, task will be consumed without processing!", inputMessage.getMessageProperties().getReplyTo());
            logger.error(message, e);
        }
    }

    @VisibleForTesting
    void confirm(CorrelationData correlationData, boolean ack, String cause) {
        confirmsExecutorService.execute(() -> {
            logger.trace("Got confirm correlation.id={}, ack={}, cause={}", correlationData.getId(), ack, cause);
            int messageId = Integer.parseInt(correlationData.getId());
            CompletableFuture<Boolean> future = confirmationMap.get(messageId);
            // the entry may already be removed by a returned message or a sender timeout
            if (future != null) {
                // complete has effect only on the first call, so whichever of confirm and
                // returnedMessage runs first decides what the sender sees.
                future.complete(ack);
            }
            confirmationMap.remove(messageId);
        });
    }

    @VisibleForTesting
    void returnedMessage(ReturnedMessage returnedMessage) {
        confirmsExecutorService.execute(() -> {
            logger.warn("Could not send result. Message returned: queue={}, reply code={}, reply text={}",
                returnedMessage.getRoutingKey(), returnedMessage.getReplyCode(), returnedMessage.getReplyText());
            Object headerValue = returnedMessage.getMessage().getMessageProperties().getHeaders().get(HEADER_CORRELATION);
            if (headerValue != null) {
                // The header value must be an Integer, as sendAndWaitForConfirm puts it.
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
     * Blocks the caller for up to the confirmation timeout; a nack, a return, a failed future, an
     * interrupt or a timeout all end in IllegalStateException, which the retry template treats as
     * retryable.
     */
    private void sendAndWaitForConfirm(String routingKey, Message message) {
        Integer messageId = null;
        try {
            // each send takes a fresh id: a re-queued task carries the id of an earlier send, maybe of another worker
            messageId = uniqueIdProvider.incrementAndGet();
            message.getMessageProperties().getHeaders().put(HEADER_CORRELATION, messageId);
            CorrelationData correlationData = new CorrelationData(Integer.toString(messageId));
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            // The future is registered before the send, so a confirm arriving at once still finds
            // it.
            confirmationMap.put(messageId, future);

            logger.debug("Sending result to [{}] with correlation [{}]", routingKey, messageId);
            rabbitTemplate.send(rabbitTemplate.getExchange(), routingKey, message, correlationData);
            logger.debug("Result with correlation [{}] was send to [{}], waiting for confirm", messageId, routingKey);

            // false here comes from a nack in confirm or a return in returnedMessage.
            boolean confirmed = future.get(executionTaskProperties.getConfirmationTimeoutMs(), TimeUnit.MILLISECONDS);
            if (!confirmed) {
                String errorMessage = String.format("Result sending to queue %s is not confirmed!", routingKey);
                logger.error(errorMessage);
                throw new IllegalStateException(errorMessage);
            }
            logger.debug("Result sending was confirmed for correlation [{}]", messageId);
        } catch (ExecutionException e) {
            String errorMessage = String.format("Error sending result to queue: %s", routingKey);
            logger.error(errorMessage);
            throw new IllegalStateException(errorMessage, e);
        } catch (InterruptedException e) {
            String errorMessage = String.format("Result sending thread to queue %s was interrupted", routingKey);
            logger.error(errorMessage);
            // Restores the interrupt flag cleared by the wait, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(errorMessage, e);
        } catch (TimeoutException e) {
            String errorMessage = String.format("No delivery confirmation for sending result to queue: %s in %sms",
                routingKey, executionTaskProperties.getConfirmationTimeoutMs());
            logger.error(errorMessage);
            throw new IllegalStateException(errorMessage, e);
        } finally {
            // Removes the entry on every exit, covering timeouts and failures where no callback
            // removed it.
            if (messageId != null) {
                confirmationMap.remove(messageId);
            }
        }
    }

    /**
     * A missing registration returns false and the caller skips the task; an IllegalStateException
     * from the service is logged and rethrown.
     */
    private boolean isTaskInProgress(String botSourceId, String taskUuid) {
        try {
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
     * Does nothing without a bot source id; unregister failures are only logged, so the caller's
     * remaining cleanup still runs.
     */
    private void postProcessByBotSource(MessageProcessContext messageProcessContext) {
        String botSourceId = messageProcessContext.getBotSourceId();
        logger.debug("Releasing bot source '{}' for the task '{}'.", botSourceId, messageProcessContext.getTaskUuid());
        if (botSourceId != null) {
            unregisterTaskInProgress(botSourceId, messageProcessContext.getTaskUuid());
        }
    }

    private void unregisterTaskInProgress(String botSourceId, String taskUuid) {
        try {
            botSourceService.unregisterTaskInProgress(botSourceId, taskUuid);
        } catch (IllegalStateException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the held lock for releaseZkLock, or empty without a bot source; a timeout or an
     * acquire error throws IllegalStateException instead of skipping.
     */
    private Optional<InterProcessMutex> acquireBotSourceTaskLock(MessageProcessContext messageProcessContext) {
        if (messageProcessContext.getBotSourceId() != null) {
            InterProcessMutex botTaskLock = botSourceService.getLockForBotSourceTask(messageProcessContext.getTaskUuid());
            boolean acquired;
            try {
                acquired = botTaskLock.acquire(TASK_LOCK_ACQUIRING_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!acquired) {
                String message = String.format("Lock for task %s was not acquired for %s seconds",
                    messageProcessContext.getTaskUuid(), TASK_LOCK_ACQUIRING_TIMEOUT);
                throw new IllegalStateException(message);
            } else {
                return Optional.of(botTaskLock);
            }
        }
        return Optional.empty();
    }

    /**
     * A timeout gives an empty Optional, which the caller reads as the task running elsewhere; an
     * error while acquiring is wrapped in IllegalStateException.
     */
    private Optional<InterProcessMutex> acquireDuplicationControlTaskLock(MessageProcessContext messageProcessContext){
        InterProcessMutex lockForBotTask = zookeeperDuplicationTaskControlService.getLockForBotTask(messageProcessContext.getBpUuid(),
            messageProcessContext.getTaskDuplicateControlId());
        boolean acquired;
        try {
            acquired = lockForBotTask.acquire(TASK_LOCK_ACQUIRING_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!acquired) {
            return Optional.empty();
        }
        return Optional.of(lockForBotTask);
    }

    /**
     * Release failures are logged, not thrown, so the steps after a release still run.
     */
    private void releaseZkLock(Optional<InterProcessMutex> botTaskLock) {
        botTaskLock.ifPresent(lock -> {
            try {
                lock.release();
            } catch (Exception e) {
                logger.error("Error during releasing bot task lock", e);
            }
        });
    }

    private TaskInput<Object> deserializeMessage(Message inputMessage) {
        // A missing or unknown "_format" header yields no converter, and the conversion is done
        // without one.
        String formatCode = (String) inputMessage.getMessageProperties().getHeaders().get("_format");
        Optional<MessageTaskInputConverter<?>> converterOpt = Optional.ofNullable(convertersMap.get(formatCode));
        return TaskMessageConverter.convertMessageToTaskInput(inputMessage, converterOpt);
    }

    /**
     * Deserializes the message again and sets its data as the result input; a failure is only
     * logged and the result stays without input.
     */
    private void addInputIntoTaskResult(Message inputMessage, TaskResult<Object> result) {
        TaskInput<Object> taskInput = null;
        try {
            taskInput = deserializeMessage(inputMessage);
        } catch (Throwable e) {
            logger.warn("Failed to deserialize input message for error handling flow", e);
        }
        if (taskInput != null) {
            result.setInput(taskInput.getData());
        }
    }

    @VisibleForTesting
    RetryTemplate buildRetryTemplate() {
        RetryTemplate template = new RetryTemplate();
        template.setThrowLastExceptionOnExhausted(true);
        template.setRetryPolicy(new SimpleRetryPolicy(executionTaskProperties.getFailedResultSendingRetryCount()));
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(1000L);
        backOffPolicy.setMaxInterval(10000L);
        backOffPolicy.setMultiplier(1.5);
        template.setBackOffPolicy(backOffPolicy);
        return template;
    }

    /**
     * Per-message holder created anew for each call, so it is never shared between threads; every
     * field stays null until set.
     */
    private static class MessageProcessContext {
        private String taskUuid = null;
        private String botSourceId = null;
        private String taskDuplicateControlId = null;
        private String bpUuid = null;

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

        public String getTaskDuplicateControlId() {
            return taskDuplicateControlId;
        }

        public void setTaskDuplicateControlId(String taskDuplicateControlId) {
            this.taskDuplicateControlId = taskDuplicateControlId;
        }

        public String getBpUuid() {
            return bpUuid;
        }

        public void setBpUuid(String bpUuid) {
            this.bpUuid = bpUuid;
        }
    }


}
