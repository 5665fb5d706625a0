/*
 * Opens a ServerSocket on a free port when the class loads and points the client's metrics
 * Logstash host and port at it. A completed result carrying three worker timestamps is then sent
 * to a result queue. A background task accepts the client's connection and reads one line, which
 * is parsed as JSON and checked for index, durations, stage times, the task uuid and flattened
 * metadata. The socket is closed after all tests.
 */
package com.dorsadex.spa.core.execution.client;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.client.QueueChannel;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * With metrics on, each processed result goes to Logstash's tcp input, here a socket of the test.
 */
@SpringJUnitConfig(QueueTaskExecutionServiceTest.ClientConfiguration.class)
@ActiveProfiles("execution-client")
class TaskMetricsTest {

    /**
     * Static, so the socket and its port already exist when the static property source is read
     * before the context starts.
     */
    private static final ServerSocket LOGSTASH = openSocket();

    @Autowired
    QueueTaskExecutionService service;

    @Autowired
    @Qualifier("rabbitTemplate")
    RabbitTemplate rabbitTemplate;

    static ServerSocket openSocket() {
        try {
            // Port 0 lets the OS pick a free port, so the test runs on any machine.
            return new ServerSocket(0);
        } catch (Exception e) {
            // The constructor can throw a checked IOException, which a static field initializer
            // cannot let through, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("bep.metrics.enabled", () -> "true");
        registry.add("bep.metrics.logstash.host", () -> "localhost");
        // Registers the socket's actual port, which is known only once the socket is open.
        registry.add("bep.metrics.logstash.port", LOGSTASH::getLocalPort);
    }

    @AfterAll
    static void close() throws Exception {
        LOGSTASH.close();
    }

    @Test
    void processedResultSendsItsDurationsAndStagesAsOneJsonLine() throws Exception {
        // Accepting runs in the background, because `accept` blocks until the client connects
        // after the result is processed.
        CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = LOGSTASH.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // One metric is expected to be a single JSON line, so only the first line is read.
                return reader.readLine();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The listener does nothing; the metric is expected from processing the result itself.
        QueueChannel resultChannel = service.openResultChannel("metrics-" + UUID.randomUUID(), result -> { });
        TaskInput<String> input = new TaskInput<>("uuid-m", "echo", "Echo", "x");
        // Timestamps 300, 200 and 100 ms before now. Received-to-processed by the worker is 200 −
        // 100 = 100 ms. From submission to processing, at least 300 ms have passed.
        long now = System.currentTimeMillis();
        TaskResult<Object> result = new TaskResult.Builder<>().metadata(input.getMetadata()).status(TaskStatus.COMPLETED).build();
        result.addMetadata("timestamp.submitted", now - 300);
        result.addMetadata("timestamp.receivedByWorker", now - 200);
        result.addMetadata("timestamp.processedByWorker", now - 100);
        result.addMetadata("worker.id", "w-1");
        result.addMetadata("worker", "echo-worker");

        rabbitTemplate.send(resultChannel.getQueueName(), TaskMessageConverter.convertTaskResultToMessage(result));

        JsonNode metric = new ObjectMapper().readTree(line.get(15, TimeUnit.SECONDS));
        assertThat(metric.get("index").asText()).isEqualTo("bep.task.time-trace");
        assertThat(metric.at("/duration/taskProcessingByWorker").asLong()).isEqualTo(100);
        assertThat(metric.at("/duration/total").asLong()).isGreaterThanOrEqualTo(300);
        // No timestamp was set for this stage, and -1 is expected for a duration that can't be
        // computed.
        assertThat(metric.at("/duration/taskWaitingForRoute").asLong()).isEqualTo(-1);
        // Stage and timestamp times are expected as UTC text ending in "Z".
        assertThat(metric.at("/stage/processingByWorker/end").asText()).endsWith("Z");
        assertThat(metric.get("_taskUuid").asText()).isEqualTo("uuid-m");
        assertThat(metric.at("/timestamp/submitted").asText()).endsWith("Z");
        // a plain key keeps its value, and a dotted key under it stays flat
        assertThat(metric.get("worker").asText()).isEqualTo("echo-worker");
        assertThat(metric.get("worker.id").asText()).isEqualTo("w-1");
    }
}
