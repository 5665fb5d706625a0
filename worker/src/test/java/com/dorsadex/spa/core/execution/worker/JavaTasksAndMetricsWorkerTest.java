/*
 * Runs the worker app with the Java Jackson converters and metrics turned on, against the local
 * RabbitMQ and a local server socket whose port is given as the Logstash port. One test encodes a
 * TaskInputWithContext with JavaTaskInputConverter, sends it to the task queue, and decodes the
 * reply with JavaTaskResultConverter. It then checks the format header, the status, the uuid and
 * the executor's output. The other test accepts the first connection that the scheduled metrics
 * sender makes to the socket and parses one JSON line of utilisation data. Both tests share one
 * context, which is dropped after the class.
 */
package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputWithContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskInputConverter;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskResultConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A worker app that reads 'java.jackson' tasks and answers in that format, with metrics on.
 */
@SpringBootTest(classes = BepWorkerApplication.class)
@Import(JavaTasksAndMetricsWorkerTest.JavaConverters.class)
@DirtiesContext
class JavaTasksAndMetricsWorkerTest extends WorkerTestSupport {

    private static final String TASK_QUEUE = createTaskQueue();
    /**
     * Opened while the class loads, before the context starts, so its port exists for settings;
     * connections made before accept is called wait in the socket's backlog.
     */
    private static final ServerSocket LOGSTASH = openSocket();

    /** The converters a Java worker app declares. */
    static class JavaConverters {
        @Bean
        JavaTaskInputConverter javaTaskInputConverter() {
            return new JavaTaskInputConverter();
        }

        @Bean
        JavaTaskResultConverter javaTaskResultConverter() {
            return new JavaTaskResultConverter();
        }
    }

    static ServerSocket openSocket() {
        try {
            // Port 0 lets the operating system pick a free port.
            return new ServerSocket(0);
        } catch (Exception e) {
            // Wraps the checked IOException, since a static field initialiser cannot throw one.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("execution.task.queue.input", () -> TASK_QUEUE);
        registry.add("bep.metrics.enabled", () -> "true");
        // Supplied lazily, so the context reads the port the operating system picked.
        registry.add("bep.metrics.logstash.port", LOGSTASH::getLocalPort);
    }

    @AfterAll
    static void close() throws Exception {
        LOGSTASH.close();
    }

    @Test
    void javaJacksonTaskReachesItsExecutorAndIsAnsweredInItsFormat() {
        TaskInputData data = new TaskInputData();
        data.getData().put("name", "world");
        // The type 'test.java' selects the executor, and the context's processor id comes back in
        // the output as 'processor'.
        TaskInput<TaskInputWithContext> input = new TaskInput<>(UUID.randomUUID().toString(), "test.java", "Java task",
                new TaskInputWithContext(data, new TaskInputContext("processor-1")));
        input.addMetadata("_taskCorrelationId", "corr");

        // Encoded with the Java input converter, so the worker must recognise this format and
        // answer in the same one.
        send(TASK_QUEUE, TaskMessageConverter.convertTaskInputToMessage(input, Optional.of(new JavaTaskInputConverter())));

        Message message = receiveMessage(20_000);
        assertThat(message.getMessageProperties().getHeaders()).containsEntry("_format", "java.jackson");
        TaskResult<TaskOutputData> result = TaskMessageConverter.convertMessageToTaskResult(message, new JavaTaskResultConverter());
        assertThat(result.getStatus()).isEqualTo(TaskStatus.COMPLETED);
        assertThat(result.getTaskUuid()).isEqualTo(input.getTaskUuid());
        // The executor's output is the first data item: the greeting is built from the input name
        // 'world', and the processor comes from the context.
        assertThat(result.getData().getData().get(0).getData())
                .containsEntry("processor", "processor-1").containsEntry("greeting", "hello world");
    }

    @Test
    void utilisationMetricsGoToLogstashOnSchedule() throws Exception {
        // accept waits up to 60 seconds for the scheduled sender to connect, then fails with a
        // SocketTimeoutException instead of hanging the build.
        LOGSTASH.setSoTimeout(60_000);
        try (Socket socket = LOGSTASH.accept();
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // Each metric arrives as one JSON line; only the first one is checked.
            JsonNode metric = new ObjectMapper().readTree(reader.readLine());

            assertThat(metric.get("index").asText()).isEqualTo("bep.worker.utilization");
            assertThat(metric.at("/worker/uptime").asLong()).isPositive();
            assertThat(metric.at("/worker/memory/usedHeap").asLong()).isPositive();
            assertThat(metric.at("/worker/cpu/total").asInt()).isPositive();
            // The value must end with ':default', the profile part of this field.
            assertThat(metric.at("/worker/clientIdAndProfile").asText()).endsWith(":default");
        }
    }
}
