/*
 * Publishes AMQP messages through a RabbitTemplate with publisher confirms and mandatory returns,
 * and reports each send's outcome to a caller-supplied callback. sendAsync registers the callback
 * under a sequential confirm id, writes that id into a message header and the correlation data,
 * schedules a timeout, and then publishes. The confirm, return and timeout handlers all try to
 * remove the callback from callbackMap; only the one that removes it dispatches a status on the
 * callback pool, so each callback runs at most once. sendSync blocks on SyncUtils until that
 * status arrives, and init must have run before any send because it creates the template.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.logging.utils.mdc.MDCVariables;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Wrapper around {@link RabbitTemplate} to provide async send operation with timeout.
 */
@Component
public class RabbitAsyncSender {

    private static final Logger logger = LoggerFactory.getLogger(RabbitAsyncSender.class);

    /**
     * How long a send may stay unconfirmed before TIMEOUT is reported; each message gets its own
     * timer in scheduleTimeoutHandle.
     */
    @Value("${execution.task.queue.send.timeout.ms:300000}") //5 minutes
    private int sendTimeoutMs;

    @Autowired
    private ConnectionFactory connectionFactory;

    /**
     * Built in init rather than in the constructor because connectionFactory is field-injected and
     * is only set after construction.
     */
    private RabbitTemplate rabbitTemplate;

    /**
     * Confirm ids are the decimal string of this counter; after Integer.MAX_VALUE it wraps to
     * negative values.
     */
    private AtomicInteger confirmIdProvider = new AtomicInteger();

    /**
     * Pending callbacks keyed by confirm id; removing an entry is the claim that decides which
     * outcome is delivered.
     */
    private final ConcurrentHashMap<String, ExtendedConfirmCallback> callbackMap = new ConcurrentHashMap<>();

    /**
     * Pending timeout futures keyed by confirm id, so that a confirm or return can cancel the
     * timer of its send.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> timeoutMap = new ConcurrentHashMap<>();

    /**
     * Runs user callbacks away from the AMQP connection thread and the timeout thread, so slow
     * callbacks do not hold them up.
     */
    private final ExecutorService executorService;

    private final ScheduledExecutorService timeoutExecutorService;

    @Autowired
    public RabbitAsyncSender(
        @Value("${execution.task.queue.callback.num-threads:1}") int numThreads
    ) {
        ThreadFactory callbackThreadFactory = new BasicThreadFactory.Builder()
            .namingPattern("RabbitAsyncSender callback executor")
            .build();
        // Core and maximum sizes are equal, so the pool stays at numThreads; the unbounded queue
        // means callbacks queue up rather than being rejected.
        executorService = new ThreadPoolExecutor(
            numThreads,
            numThreads,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            callbackThreadFactory
        );
        ThreadFactory timeoutThreadFactory = new BasicThreadFactory.Builder()
            .namingPattern("RabbitAsyncSender timeout executor")
            .build();
        // One thread runs every timeout task in order of its due time.
        timeoutExecutorService = Executors.newSingleThreadScheduledExecutor(timeoutThreadFactory);
    }

    @PostConstruct
    void init() {
        rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setConfirmCallback(this::onConfirmCallback);
        // Returns expose only their message, so the confirm id is recovered from the header rather
        // than from correlation data.
        rabbitTemplate.setReturnsCallback(r -> onReturnCallback(r.getMessage(), r.getReplyCode(), r.getReplyText(), r.getExchange(), r.getRoutingKey()));
        rabbitTemplate.setMandatory(true); //return messages that failed to be delivered
    }

    @PreDestroy
    void destroy() {
        // shutdownNow drops timers that have not fired, so sends still waiting at shutdown get no
        // TIMEOUT; shutdown lets callbacks already queued finish.
        timeoutExecutorService.shutdownNow();
        executorService.shutdown();
    }

    /**
     * Sends given message to given queue asynchronously waiting for ack/nack
     * from the server.
     * @param queue queue to send message to
     * @param message message to send
     * @param confirmCallback instance of {@link ExtendedConfirmCallback} used for notifying status
     */
    public void sendAsync(String queue, Message message, ExtendedConfirmCallback confirmCallback) {
        // The first call yields "0", the next "1", and so on.
        String confirmId = Integer.toString(confirmIdProvider.getAndIncrement());
        logger.trace("Send async message with confirmId={} to {}", confirmId, queue);
        // Registered before publishing so that a fast confirm finds the callback.
        callbackMap.put(confirmId, confirmCallback);
        // onReturnCallback reads the id back from this header.
        message.getMessageProperties().setHeader("bep_confirm_id", confirmId);
        // Scheduled before the send so that the timeout entry already exists when a confirm tries
        // to cancel it.
        scheduleTimeoutHandle(confirmId, message);
        rabbitTemplate.send(rabbitTemplate.getExchange(), queue, message, new CorrelationData(confirmId));
    }

    /**
     * Sends given message to given queue waiting synchronously for the ack/nack response.
     * @param queue queue to send message to
     * @param message message to send
     * @return true if message was acknowledged. False in other cases: nack, timeout,
     * waiting interrupted, returning message in case of error during delivery.
     */
    public boolean sendSync(String queue, Message message) {
        // Only ACK maps to true; NACK, RETURN and TIMEOUT give false, and the caller blocks until
        // one of them is delivered.
        return SyncUtils.waitForAsyncCall(successConsumer -> {
            sendAsync(queue, message, status -> {
                successConsumer.accept(status == ExtendedConfirmCallback.Status.ACK);
            });
        });
    }

    private void onConfirmCallback(CorrelationData correlationData, boolean ack, String cause) {
        // This id is the confirmId that sendAsync put into the CorrelationData.
        String confirmId = correlationData.getId();
        logger.trace("Message confirmed: confirmId={}, ack={}, cause={}", confirmId, ack, cause);
        // Null if a return or the timeout already claimed this id, in which case the late confirm
        // is only logged.
        ExtendedConfirmCallback callback = callbackMap.remove(confirmId);
        if (callback != null) {
            executorService.execute(() -> {
                // Cancelled without interrupting; a timeout task that is already running finds the
                // callback gone and dispatches nothing.
                cancelTimeoutFuture(confirmId);
                callback.onConfirm(ack ? ExtendedConfirmCallback.Status.ACK : ExtendedConfirmCallback.Status.NACK);
            });
        }
    }

    private void onReturnCallback(Message message, int replyCode, String replyText, String exchange, String routingKey) {
        // A message without the header yields a key that was never registered, so only the warning
        // below is logged.
        String confirmId = message.getMessageProperties().getHeaders().getOrDefault("bep_confirm_id", "").toString();
        logger.warn(
            "Message returned: confirmId={}, reply code={}, reply text={}, queue={}",
            confirmId, replyCode, replyText, routingKey
        );

        // Same claim as in onConfirmCallback: if a confirm or the timeout removed the callback
        // first, RETURN is not reported.
        ExtendedConfirmCallback callback = callbackMap.remove(confirmId);
        if (callback != null) {
            executorService.execute(() -> {
                cancelTimeoutFuture(confirmId);
                callback.onConfirm(ExtendedConfirmCallback.Status.RETURN);
            });
        }
    }

    private void scheduleTimeoutHandle(String confirmId, Message message) {
        // Header values are read now and copied into the MDC for the timeout log line; a missing
        // taskId is written as "null" by String.valueOf.
        String bpUuid = (String) message.getMessageProperties().getHeaders().get("_bpInstanceUuid");
        String bepTaskUuid = (String) message.getMessageProperties().getHeaders().get("_taskUuid");
        Long hsdiId = (Long) message.getMessageProperties().getHeaders().get("taskId");
        ScheduledFuture<?> scheduledFuture = timeoutExecutorService.schedule(
            () -> {
                // The try-with-resources block scopes the MDC values to this one timeout run on
                // the shared timeout thread.
                try (MDCVariables mdcVariables =
                         MDCVariables.noPrefix()
                             .put("bp_uuid", bpUuid)
                             .put("bep_task_uuid", bepTaskUuid)
                             .put("hsdi_id", String.valueOf(hsdiId))) {
                    onTimeout(confirmId);
                }
            },
            sendTimeoutMs,
            TimeUnit.MILLISECONDS
        );
        // Ids come from a unique counter, so this normally inserts a new entry.
        timeoutMap.putIfAbsent(confirmId, scheduledFuture);
    }

    private void onTimeout(String confirmId) {
        logger.warn("Timeout for message with confirmId={}", confirmId);
        // The timer has fired, so its future no longer needs cancelling.
        timeoutMap.remove(confirmId);
        // If a confirm or return already claimed the id, nothing is dispatched.
        ExtendedConfirmCallback callback = callbackMap.remove(confirmId);
        if (callback != null) {
            executorService.execute(() -> {
                callback.onConfirm(ExtendedConfirmCallback.Status.TIMEOUT);
            });
        }
    }

    /**
     * Shared by the confirm and return paths; it does nothing when the timeout has already fired
     * and removed its entry.
     */
    private void cancelTimeoutFuture(String confirmId) {
        ScheduledFuture<?> scheduledFuture = timeoutMap.remove(confirmId);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
    }
}
