/*
 * End-to-end tests of the worker application against the local RabbitMQ. A random task queue is
 * declared while the class loads, and the worker is pointed at it through a dynamic property. Each
 * test puts task messages on that queue with a reply-to queue and reads the TaskResult the worker
 * sends back. DirtiesContext drops the Spring context after the class, so the worker listening on
 * this class's queue is not reused elsewhere.
 */
package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The worker as its start joins it, against the local RabbitMQ.
 */
@SpringBootTest(classes = BepWorkerApplication.class)
@DirtiesContext
class WorkerTest extends WorkerTestSupport {

    /**
     * Initialised when the class loads, so the queue exists before the Spring context starts and
     * before the property below is read.
     */
    private static final String TASK_QUEUE = createTaskQueue();

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("execution.task.queue.input", () -> TASK_QUEUE);
    }

    @Test
    void taskIsAnsweredWithItsExecutorsResultOnTheReplyToQueue() {
        TaskInput<Object> input = task("test.echo", "hello");
        // Taken before sending, so the worker's received timestamp can be checked as not earlier;
        // the worker runs in this JVM and reads the same clock.
        long sent = System.currentTimeMillis();

        send(TASK_QUEUE, input);

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.COMPLETED);
        assertThat(result.getData()).isEqualTo("echo:hello");
        assertThat(result.getTaskUuid()).isEqualTo(input.getTaskUuid());
        assertThat(result.getTaskTimestamps().getTimestampReceivedByWorker()).isGreaterThanOrEqualTo(sent);
        assertThat(result.getTaskTimestamps().getTimestampProcessedByWorker())
                .isGreaterThanOrEqualTo(result.getTaskTimestamps().getTimestampReceivedByWorker());
    }

    @Test
    void unknownTaskTypeIsAnsweredFailed() {
        // No executor is registered for test.unknown, so the worker answers with a failure rather
        // than dropping the task.
        send(TASK_QUEUE, task("test.unknown", "x"));

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(result.getError().getMessage()).contains("Can't find worker for task type test.unknown");
    }

    @Test
    void unreadableMessageIsAnsweredFailedWithItsHeaders() {
        // The task UUID travels as a header, so the worker can still address the failure even
        // though the body '{not json' cannot be parsed.
        MessageProperties properties = MessageUtils.createJsonMessageProperties(new byte[0]);
        properties.setHeader("_taskUuid", "unreadable-1");
        send(TASK_QUEUE, new Message("{not json".getBytes(), properties));

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(result.getError().getMessage()).isEqualTo("Can't convert message to task input");
        assertThat(result.getTaskUuid()).isEqualTo("unreadable-1");
    }

    @Test
    void throwingExecutorIsAnsweredFailedWithTheInputAttached() {
        send(TASK_QUEUE, task("test.fail", "payload"));

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.FAILED);
        // The message of the exception thrown by TestExecutors.Fail reaches the result through its
        // stack trace text.
        assertThat(result.getError().getStackTrace()).contains("executor failed");
        assertThat(result.getInput()).isEqualTo("payload");
    }

    @Test
    void messageWithoutReplyToIsDropped() {
        // Sent straight through the template rather than through send(), so this message has no
        // reply-to.
        Message message = TaskMessageConverter.convertTaskInputToMessage(task("test.echo", "lost"));
        rabbitTemplate.send(TASK_QUEUE, message);
        send(TASK_QUEUE, task("test.echo", "found"));

        assertThat(receiveResult().getData()).isEqualTo("echo:found");
        // A further second of waiting shows that no answer came for the first message, and the
        // empty task queue shows that it was consumed rather than left behind.
        assertThat(receiveMessage(1000)).isNull();
        assertThat(QueueUtils.isQueueEmpty(amqpAdmin, TASK_QUEUE)).isTrue();
    }
}
