/*
 * Sends task inputs as AMQP messages to a task queue that the channel declares during
 * construction, and reports each send's broker confirmation back to the caller. An asynchronous
 * send registers its callback under the task UUID in a shared concurrent map. The sender's confirm
 * status then removes that callback and turns the status into success or failure. The synchronous
 * send wraps the asynchronous path. A returned message causes the task queue to be declared again
 * and its name replaced, so later sends go to the new name.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.logging.utils.mdc.MDCVariables;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.amqp.utils.QueueBuilder;
import com.dorsadex.spa.core.execution.api.client.ConfirmCallback;
import com.dorsadex.spa.core.execution.api.client.TaskChannel;
import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.control.event.bep.QueueInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;

public class QueueTaskChannel<T> implements TaskChannel<T> {
    private static final Logger logger = LoggerFactory.getLogger(QueueTaskChannel.class);

    private final String appId;
    private final String taskChannelId;
    /**
     * Volatile so that a name replaced in onConfirm after a returned message is seen by threads
     * that send or delete afterwards.
     */
    private volatile String taskQueueName;
    private final Map<String, String> taskQueueParams;
    private final String resultQueueName;
    private final String eventQueueName;
    private final TaskChannelConfiguration configuration;
    private final boolean queueMasterBalancingEnabled;
    private final String queueMasterBalancingMode;
    private final String queueCreationType;
    private final Integer queueDeliveryLimit;
    private final AmqpAdmin amqpAdmin;
    private final RabbitAsyncSender rabbitAsyncSender;
    /**
     * Holds pending confirmations keyed by task UUID. An entry lives from sendTaskAsync until its
     * confirm status arrives, so a UUID can be reused only after its previous send has been
     * confirmed.
     */
    private ConcurrentHashMap<String, ConfirmCallback<T>> confirmCallbacks = new ConcurrentHashMap<>();

    QueueTaskChannel(QueueTaskExecutionConfiguration queueTaskExecutionConfiguration, TaskChannelConfiguration configuration, AmqpAdmin amqpAdmin,
                     RabbitAsyncSender rabbitAsyncSender) {
        this.appId = queueTaskExecutionConfiguration.getAppId();
        this.queueCreationType = queueTaskExecutionConfiguration.getQueueCreationType();
        this.queueDeliveryLimit = queueTaskExecutionConfiguration.getQuorumQueueDeliveryLimit();
        this.configuration = configuration;
        this.taskChannelId = configuration.getTaskChannelId();
        this.amqpAdmin = amqpAdmin;
        this.rabbitAsyncSender = rabbitAsyncSender;
        // The event channel is optional, and without it messages carry no eventQueueName metadata.
        // Both configured channels are cast to the queue-based implementations, so any other
        // implementation fails here with ClassCastException.
        if (configuration.getEventChannel() != null) {
            QueueEventChannel<?> eventChannel = (QueueEventChannel<?>) configuration.getEventChannel();
            this.eventQueueName = eventChannel.getQueueName();
        } else {
            this.eventQueueName = null;
        }
        // Balancing is enabled only when both the channel configuration and the global
        // configuration allow it.
        this.queueMasterBalancingEnabled = configuration.isQueueMasterBalancingEnabled() && queueTaskExecutionConfiguration.isTaskQueueBalancingEnabled();

        // A non-blank mode on the channel wins; otherwise the global task-queue mode applies.
        if (StringUtils.isNotBlank(configuration.getQueueMasterBalancingMode())) {
            this.queueMasterBalancingMode = configuration.getQueueMasterBalancingMode();
        } else {
            this.queueMasterBalancingMode = queueTaskExecutionConfiguration.getTaskQueueBalancingMode();
        }

        // The result channel is required, because its queue name becomes the reply-to of every
        // task message.
        QueueResultChannel<?> resultChannel = (QueueResultChannel<?>) configuration.getResultChannel();
        this.resultQueueName = resultChannel.getQueueName();

        // The params must be built before createTaskQueue, which passes them to the broker as
        // queue arguments.
        taskQueueParams = initTaskQueueParams(configuration);
        taskQueueName = createTaskQueue();

        logger.info("Created task channel, id={}", configuration.getTaskChannelId());
    }

    @Override
    public boolean sendTask(TaskInput<T> taskInput) {
        logger.debug("Sending task with UUID [{}] into queue [{}]", taskInput.getTaskUuid(), taskQueueName);
        // Adapts the two-argument confirm callback into the boolean consumer that
        // SyncUtils.waitForAsyncCall supplies, so the result is true only when onConfirm reports
        // ACK.
        return SyncUtils.waitForAsyncCall(successConsumer -> sendTaskAsync(taskInput, (__, success) -> successConsumer.accept(success)));
    }

    @Override
    public void sendTaskAsync(TaskInput<T> taskInput, ConfirmCallback<T> confirmCallback) {
        logger.debug("Async sending task with UUID [{}] into queue [{}]", taskInput.getTaskUuid(), taskQueueName);
        // A second send with a UUID that is still awaiting confirmation is rejected before
        // anything is sent, and the earlier callback stays registered.
        if (confirmCallbacks.putIfAbsent(taskInput.getTaskUuid(), confirmCallback) != null) {
            throw new IllegalStateException("Message with the same UUID is being already sent via TaskChannel");
        }
        rabbitAsyncSender.sendAsync(taskQueueName, prepareMessage(taskInput), status -> onConfirm(taskInput, status));
    }

    @Override
    public void deleteTaskQueue() {
        logger.debug("Deleting task queue {}", taskQueueName);
        // The arguments follow AmqpAdmin.deleteQueue(name, unused, empty): the queue is deleted
        // whether or not it has consumers, but only if it holds no messages.
        amqpAdmin.deleteQueue(taskQueueName, false, true);
    }

    private void onConfirm(TaskInput<T> taskInput, ExtendedConfirmCallback.Status status) {
        String taskUuid = taskInput.getTaskUuid();
        logger.debug("Got confirm status '{}' for task '{}'", status, taskUuid);
        // Removing the callback before dispatch means each one runs at most once, and a status for
        // an unknown or already handled UUID is ignored.
        ConfirmCallback<T> confirmCallback = confirmCallbacks.remove(taskUuid);
        if (confirmCallback != null) {
            switch (status) {
                case ACK:
                    confirmCallback.onConfirm(taskInput, true);
                    break;
                case NACK:
                    logWarnWithFields("Got nack sending message for task '{}'", taskInput);
                    confirmCallback.onConfirm(taskInput, false);
                    break;
                case TIMEOUT:
                    logWarnWithFields("Timeout sending message for task '{}'", taskInput);
                    confirmCallback.onConfirm(taskInput, false);
                    break;
                case RETURN:
                    logWarnWithFields("Message for task '{}' was returned", taskInput);
                    // The message is not resent. The queue is declared again and its new name
                    // replaces the old one for later sends, while this task is reported as failed.
                    taskQueueName = createTaskQueue();
                    confirmCallback.onConfirm(taskInput, false);
                    break;
                default:
                    // do nothing
            }
        }
    }

    public String getTaskQueueName() {
        return taskQueueName;
    }

    QueueInfo getQueueInfo() {
        // The params are copied, so the event receives a snapshot that is independent of this
        // channel's map.
        return new QueueInfo(taskQueueName, new HashMap<>(taskQueueParams));
    }

    TaskChannelConfiguration getConfiguration() {
        return configuration;
    }

    private Message prepareMessage(TaskInput<T> taskInput) {
        // Metadata is added to the caller's own TaskInput, and the submission timestamp is set
        // again on each send of the same input.
        taskInput.addMetadata("appId", appId);
        if (StringUtils.isNoneEmpty(eventQueueName)) {
            taskInput.addMetadata("eventQueueName", eventQueueName);
        }
        taskInput.addMetadata("timestamp.submitted", System.currentTimeMillis());
        Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput);
        message.getMessageProperties().setReplyTo(resultQueueName);
        return message;
    }

    private Map<String, String> initTaskQueueParams(TaskChannelConfiguration configuration) {
        Map<String, String> params = new HashMap<>();
        if (configuration.getAdditionalParams() != null) {
            // Additional params are namespaced with an efp_ prefix; for example, key region with
            // value eu becomes efp_region=eu.
            configuration.getAdditionalParams().forEach((k, v) -> params.put("efp_" + k, v));
        }
        if (StringUtils.isNotBlank(configuration.getBusinessProcessUuid())) {
            params.put("bp_uuid", configuration.getBusinessProcessUuid());
        }
        if (StringUtils.isNotBlank(configuration.getStepUuid())) {
            params.put("step_uuid", configuration.getStepUuid());
        }
        params.put("worker_gavp", configuration.getWorkerGavp());
        params.put("worker_group_id", configuration.getWorkerGroupId());
        params.put("worker_management_type", configuration.getWorkerManagementType().name());
        // When the configuration has no creation timestamp, the time of channel construction is
        // recorded in milliseconds.
        params.put("created_timestamp", String.valueOf(configuration.getCreationTimestamp() != null
                ? configuration.getCreationTimestamp() : System.currentTimeMillis()));
        return params;

    }

    private String createTaskQueue() {
        // Declares the queue through QueueBuilder and returns the name it produced, which may
        // carry a timestamp suffix when the configuration asks for a unique postfix.
        return new QueueBuilder()
                .setAppId(appId)
                .setQueueType("task")
                .setChannelId(taskChannelId)
                .addQueueArgs(taskQueueParams)
                .useTimestampSuffix(configuration.isUniquePostfixUsed())
                .createLazyQueue(configuration.isLazyQueueCreation())
                .queueMasterBalancingEnabled(queueMasterBalancingEnabled)
                .queueMasterBalancingMode(queueMasterBalancingMode)
                .queueCreationType(queueCreationType)
                .setQueueDeliveryLimit(queueDeliveryLimit)
                .create(amqpAdmin);
    }

    private void logWarnWithFields(String pattern, TaskInput<?> taskInput) {
        // Task identifiers are in the MDC only for the duration of the warning, and a missing
        // taskId metadata entry is logged as the text null.
        try (MDCVariables ignore = MDCVariables.noPrefix()
                .put("bp_uuid", taskInput.getBusinessProcessUuid())
                .put("bep_task_uuid", taskInput.getTaskUuid())
                .put("hsdi_id", String.valueOf(taskInput.getMetadata().get("taskId")))) {
            logger.warn(pattern, taskInput.getTaskUuid());
        } catch (Exception e) {
            logger.warn(pattern, taskInput.getTaskUuid());
        }
    }
}
