package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Helpers of the worker tests: a task queue made before the worker starts (as a client's task channel would),
 * tasks sent to it with a reply-to queue, and the results read from there.
 */
public abstract class WorkerTestSupport {

    @Autowired
    protected AmqpAdmin amqpAdmin;

    /**
     * Picks the bean named rabbitTemplate.
     */
    @Autowired
    @Qualifier("rabbitTemplate")
    protected RabbitTemplate rabbitTemplate;

    /**
     * Each test instance gets its own reply queue, which is deleted after the test.
     */
    protected final String replyQueue = "exec.test.result." + UUID.randomUUID();
    private final String eventQueue = "exec.test.event." + UUID.randomUUID();

    /** Declares a classic task queue on the local RabbitMQ ('bep' virtual host) and returns its name. */
    protected static String createTaskQueue() {
        String name = "exec.test.task." + UUID.randomUUID();
        // This runs from static initialisers before any Spring context exists, so it uses its own
        // connection, closed right after.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
        connectionFactory.setVirtualHost("bep");
        try {
            // unused for 10 minutes, it goes away
            new RabbitAdmin(connectionFactory).declareQueue(new Queue(name, false, false, false, Map.of("x-expires", 600_000)));
        } finally {
            connectionFactory.destroy();
        }
        return name;
    }

    protected static TaskInput<Object> task(String taskType, Object data) {
        TaskInput<Object> input = new TaskInput<>(UUID.randomUUID().toString(), taskType, "Test task", data);
        input.addMetadata("_taskCorrelationId", "corr-" + input.getTaskUuid());
        return input;
    }

    @AfterEach
    void deleteQueues() {
        amqpAdmin.deleteQueue(replyQueue);
        amqpAdmin.deleteQueue(eventQueue);
    }

    protected void send(String taskQueue, Message message) {
        // Declared on every send. A repeated declaration with the same arguments leaves the queue
        // as it is.
        amqpAdmin.declareQueue(new Queue(replyQueue, false));
        // Overwrites any reply-to already set on the message.
        message.getMessageProperties().setReplyTo(replyQueue);
        rabbitTemplate.send(taskQueue, message);
    }

    protected void send(String taskQueue, TaskInput<?> input) {
        send(taskQueue, TaskMessageConverter.convertTaskInputToMessage(input));
    }

    /** Declares an event queue of the test, as a client's event channel would, and returns its name. */
    protected String createEventQueue() {
        amqpAdmin.declareQueue(new Queue(eventQueue, false));
        return eventQueue;
    }

    protected WorkerEvent<Object> receiveEvent(String eventQueue) {
        Message message = rabbitTemplate.receive(eventQueue, 20_000);
        assertThat(message).as("event on " + eventQueue).isNotNull();
        return TaskMessageConverter.convertMessageToWorkerEvent(message, null);
    }

    protected Message receiveMessage(long timeoutMs) {
        // Returns null if nothing arrives within the timeout.
        return rabbitTemplate.receive(replyQueue, timeoutMs);
    }

    protected TaskResult<Object> receiveResult() {
        // 20 s covers the slowest tasks the tests send.
        Message message = receiveMessage(20_000);
        assertThat(message).as("result on the reply-to queue").isNotNull();
        return TaskMessageConverter.convertMessageToTaskResult(message);
    }
}
