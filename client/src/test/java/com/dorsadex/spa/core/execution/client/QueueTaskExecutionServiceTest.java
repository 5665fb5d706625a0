/*
 * Integration tests that build the client under the `execution-client` profile against a running
 * RabbitMQ. They go in both directions. Tasks and bridge tasks are sent through the service's
 * channels and then read raw with RabbitTemplate. Raw results and events are sent straight to the
 * service's queues and then awaited through the listeners. Each test instance draws a random id,
 * so the queue names of different tests differ. Tests remove the task and bridge queues they
 * declare.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.api.client.BridgeChannel;
import com.dorsadex.spa.core.execution.api.client.BridgeChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.EventChannel;
import com.dorsadex.spa.core.execution.api.client.QueueChannel;
import com.dorsadex.spa.core.execution.api.client.ResultChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration.WorkerManagementType;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.control.event.bep.TdsEvent;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputRow;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskResultConverter;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * The client as the 'execution-client' profile builds it, against the local RabbitMQ.
 */
@SpringJUnitConfig(QueueTaskExecutionServiceTest.ClientConfiguration.class)
@ActiveProfiles("execution-client")
// classic task queues: RabbitMQ 3.10 refuses deleteTaskQueue's if-empty delete on quorum queues
@TestPropertySource(properties = {"execution.task.queue.type=classic", "execution.task.queue.task.balancing-mode=min-masters"})
class QueueTaskExecutionServiceTest {

    // Scans every component under the execution package. The active profile decides which of them
    // take part.
    @Configuration
    @ComponentScan("com.dorsadex.spa.core.execution")
    static class ClientConfiguration {
    }

    @Autowired
    QueueTaskExecutionService service;

    @Autowired
    AmqpAdmin amqpAdmin;

    @Autowired
    @Qualifier("rabbitTemplate")
    RabbitTemplate rabbitTemplate;

    // JUnit Jupiter makes a new instance per test method by default, so each test gets its own id
    // and an empty results queue.
    private final String id = UUID.randomUUID().toString();
    // Filled by the result channel's listener and polled with a timeout, so a result that never
    // arrives fails the test instead of hanging it.
    private final BlockingQueue<TaskResult<Object>> results = new LinkedBlockingQueue<>();

    // Only `_taskCorrelationId` is added here, since the message converter refuses a task without
    // it. Each call gets a fresh random task uuid.
    static TaskInput<String> task(String data) {
        TaskInput<String> input = new TaskInput<>(UUID.randomUUID().toString(), "echo", "Echo", data);
        input.addMetadata("_taskCorrelationId", "corr");
        return input;
    }

    // Uses the channel id "task-" + id, a worker GAVP in colon-separated form (a value without
    // that form is refused in a later test) and STATIC worker management. The event channel may be
    // null.
    private TaskChannelConfiguration configuration(QueueChannel resultChannel, EventChannel<?> eventChannel) {
        return new TaskChannelConfiguration("task-" + id, "com.acme:worker:1.0", "group-1",
                WorkerManagementType.STATIC, resultChannel, eventChannel);
    }

    private QueueChannel resultChannel() {
        // Opens the result queue "result-" + id, whose listener appends each received result to
        // `results`.
        return service.openResultChannel("result-" + id, results::add);
    }

    @Test
    void sentTaskLandsInItsQueueReadyForTheWorkerAndIsAcknowledged() throws Exception {
        QueueChannel resultChannel = resultChannel();
        EventChannel<Object> eventChannel = service.openEventChannel("event-" + id);
        QueueTaskChannel<String> channel = service.openTaskChannel(configuration(resultChannel, eventChannel));
        CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
        TaskInput<String> input = task("hello");

        // The callback gets the task and a success flag; the test waits up to 10 seconds for the
        // flag.
        channel.sendTaskAsync(input, (task, success) -> confirmed.complete(success));

        assertThat(confirmed.get(10, TimeUnit.SECONDS)).isTrue();
        // Task queue names follow `exec.<app id>.task.<channel id>`, and the app id here is
        // "execution-default-app".
        assertThat(channel.getTaskQueueName()).isEqualTo("exec.execution-default-app.task.task-" + id);
        // Waits up to 5000 ms for the task. Taking it off here also empties the queue before
        // `deleteTaskQueue` runs.
        Message message = rabbitTemplate.receive(channel.getTaskQueueName(), 5000);
        // replyTo names the result queue, and the headers name the event queue, so the receiver of
        // the task knows where to send results and events.
        assertThat(message.getMessageProperties().getReplyTo()).isEqualTo(resultChannel.getQueueName());
        assertThat(message.getMessageProperties().getHeaders())
                .containsEntry("_taskUuid", input.getTaskUuid())
                .containsEntry("appId", "execution-default-app")
                .containsEntry("eventQueueName", "exec.execution-default-app.event.event-" + id)
                .containsKey("timestamp.submitted");
        assertThat(TaskMessageConverter.convertMessageToTaskInput(message).getData()).isEqualTo("hello");
        channel.deleteTaskQueue();
        assertThat(QueueUtils.isQueueExist(amqpAdmin, channel.getTaskQueueName())).isFalse();
    }

    @Test
    void taskToAMissingQueueFailsAndTheQueueIsDeclaredAgain() {
        QueueTaskChannel<String> channel = service.openTaskChannel(configuration(resultChannel(), null));
        // Removes the queue without the channel knowing, so its next send goes nowhere.
        amqpAdmin.deleteQueue(channel.getTaskQueueName());

        // The first send fails, and the test expects the queue to be declared again as a result.
        // The second send then succeeds.
        assertThat(channel.sendTask(task("lost"))).isFalse();

        assertThat(QueueUtils.isQueueExist(amqpAdmin, channel.getTaskQueueName())).isTrue();
        assertThat(channel.sendTask(task("found"))).isTrue();
        amqpAdmin.deleteQueue(channel.getTaskQueueName());
    }

    @Test
    void channelIsReusedByIdAndConfigurationsAreChecked() {
        QueueChannel resultChannel = resultChannel();
        QueueTaskChannel<String> channel = service.openTaskChannel(configuration(resultChannel, null));

        // The same id with an equal configuration returns the same channel instance. The same id
        // with a different business process is refused as incompatible.
        assertThat(service.<String>openTaskChannel(configuration(resultChannel, null))).isSameAs(channel);
        assertThatThrownBy(() -> service.openTaskChannel(configuration(resultChannel, null).setBusinessProcess("bp-1", null)))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("incompatible configurations");
        // Same id again but with a malformed GAVP. The GAVP error is reported, not the
        // incompatibility one.
        assertThatThrownBy(() -> service.openTaskChannel(new TaskChannelConfiguration("task-" + id, "no-gavp", "group-1",
                WorkerManagementType.STATIC, resultChannel, null)))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("Wrong format of worker GAVP");
        channel.deleteTaskQueue();
    }

    @Test
    void openingATaskChannelTellsTdsWhichQueueWasCreated() {
        // Purged first, so the await below can only be satisfied by the event this test causes.
        // The `false` argument makes the purge wait for completion.
        String tdsQueue = QueueUtils.createSystemQueue(amqpAdmin, "event", "tds");
        amqpAdmin.purgeQueue(tdsQueue, false);

        QueueTaskChannel<String> channel = service.openTaskChannel(configuration(resultChannel(), null)
                .setBusinessProcess("bp-1", "step-1"));

        // The QUEUE_CREATED event arrives asynchronously, so the test waits up to 10 seconds for
        // the queue to fill.
        await().atMost(10, TimeUnit.SECONDS).until(() -> !QueueUtils.isQueueEmpty(amqpAdmin, tdsQueue));
        TdsEvent event = MessageUtils.deserialize(rabbitTemplate.receive(tdsQueue).getBody());
        assertThat(event.getType()).isEqualTo(TdsEvent.TdsEventType.QUEUE_CREATED);
        assertThat(event.getQueueInfo().getQueueName()).isEqualTo(channel.getTaskQueueName());
        // The queue arguments carry the worker GAVP, group, management type and BP uuid from the
        // channel configuration.
        assertThat(event.getQueueInfo().getQueueArguments())
                .containsEntry("worker_gavp", "com.acme:worker:1.0")
                .containsEntry("worker_group_id", "group-1")
                .containsEntry("worker_management_type", "STATIC")
                .containsEntry("bp_uuid", "bp-1");
        channel.deleteTaskQueue();
    }

    @Test
    void resultsReachTheListenerInTheDefaultFormat() throws Exception {
        QueueChannel resultChannel = resultChannel();
        TaskResult<Object> sent = TaskResult.expired(task("x"));

        // Sent in the default format with no `_format` header, straight to the result queue the
        // service listens on.
        rabbitTemplate.send(resultChannel.getQueueName(), TaskMessageConverter.convertTaskResultToMessage(sent));

        TaskResult<Object> result = results.poll(10, TimeUnit.SECONDS);
        assertThat(result.getStatus()).isEqualTo(TaskStatus.EXPIRED);
        assertThat(result.getTaskUuid()).isEqualTo(sent.getTaskUuid());
        // The received timestamp is already set when the listener sees the result. The processed
        // timestamp is only awaited, because it may be set after the listener has returned.
        assertThat(result.getTaskTimestamps().getTimestampResultReceived()).isPositive();
        await().atMost(5, TimeUnit.SECONDS)
                .until(() -> result.getTaskTimestamps().getTimestampResultProcessed() > 0);
    }

    @Test
    void resultsReachTheListenerInTheJavaJacksonFormat() throws Exception {
        BlockingQueue<TaskResult<TaskOutputData>> javaResults = new LinkedBlockingQueue<>();
        JavaTaskResultConverter converter = new JavaTaskResultConverter();
        // A result channel that owns a JavaTaskResultConverter, so its listener gets
        // TaskOutputData instead of untyped data.
        QueueChannel resultChannel = service.openResultChannel(
                new ResultChannelConfiguration<>("java-" + id, converter, javaResults::add));
        TaskResult<TaskOutputData> sent = new TaskResult.Builder<TaskOutputData>().metadata(task("x").getMetadata())
                .status(TaskStatus.COMPLETED).data(new TaskOutputData().addRow(new TaskOutputRow().put("k", "v"))).build();

        rabbitTemplate.send(resultChannel.getQueueName(), TaskMessageConverter.convertTaskResultToMessage(sent, converter));

        TaskResult<TaskOutputData> result = javaResults.poll(10, TimeUnit.SECONDS);
        // The chain goes from output data, to its list of rows, to the first row, to that row's
        // key-value map.
        assertThat(result.getData().getData().get(0).getData()).containsEntry("k", "v");
        assertThat(result.getTaskUuid()).isEqualTo(sent.getTaskUuid());
    }

    @Test
    void eventsReachTheEventChannelsListener() throws Exception {
        EventChannel<String> eventChannel = service.openEventChannel("event-" + id);
        BlockingQueue<WorkerEvent<String>> events = new LinkedBlockingQueue<>();
        eventChannel.addEventListener(events::add);
        TaskInput<String> input = task("x");

        // The cast gives access to the queue name, and the event is sent there directly in the
        // default format.
        rabbitTemplate.send(((QueueEventChannel<String>) eventChannel).getQueueName(),
                TaskMessageConverter.convertWorkerEventToMessage(new WorkerEvent<>(input.getMetadata(), "half done")));

        WorkerEvent<String> event = events.poll(10, TimeUnit.SECONDS);
        assertThat(event.getData()).isEqualTo("half done");
        assertThat(event.getTaskMetadata()).containsEntry("_taskUuid", input.getTaskUuid());
    }

    @Test
    void bridgeChannelSendsTasksWithTheirChannelId() {
        QueueChannel resultChannel = resultChannel();
        // A bridge channel with result channel but no event channel; each send names a target
        // channel id.
        BridgeChannel<String> bridge = service.openBridgeChannel(new BridgeChannelConfiguration("bridge-" + id, resultChannel, null));

        assertThat(bridge.sendTask(task("bridged"), "channel-7")).isTrue();

        // Bridge queues follow `exec.<app id>.bridge.<bridge id>`. The name is built by hand
        // because the test reads the queue and deletes it directly.
        String bridgeQueue = "exec.execution-default-app.bridge.bridge-" + id;
        Message message = rabbitTemplate.receive(bridgeQueue, 5000);
        // The channel id given to `sendTask` travels as the `channelId` header.
        assertThat(message.getMessageProperties().getHeaders()).containsEntry("channelId", "channel-7");
        assertThat(message.getMessageProperties().getReplyTo()).isEqualTo(resultChannel.getQueueName());
        amqpAdmin.deleteQueue(bridgeQueue);
    }
}
