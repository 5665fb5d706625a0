/*
 * Checks that TaskMessageConverter turns task inputs, task results and worker events into AMQP
 * messages and back. Task metadata travels as message headers, not in the body. The two nested
 * converters upper-case string data on the way out. When one is used, the message carries a
 * `_format` header, and reading back with the same converter keeps the upper-cased bytes. Further
 * tests cover refused input (missing required metadata, oversized metadata, a type hint in the
 * body naming a foreign class) and the two payload size limits.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.converter.MessageTaskInputConverter;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.exception.PayloadSizeLimitException;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TaskMessageConverterTest {

    /** Upper-cases string data on the wire, to tell its format from the default one. */
    static class UpperCaseInputConverter implements MessageTaskInputConverter<String> {
        @Override
        public String getFormat() {
            return "upper";
        }

        @Override
        public byte[] convert(TaskInput<String> taskInput) {
            return taskInput.getData().toUpperCase().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public TaskInput convert(byte[] body, Map<String, Object> metadata) {
            // Task uuid, type and name are left null here; the test still expects the uuid back,
            // so it has to come from the message headers.
            return new TaskInput<>(null, null, null, new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * Works like the input converter, but every decoded result is marked COMPLETED.
     */
    static class UpperCaseResultConverter implements MessageResultConverter<String> {
        @Override
        public String getFormat() {
            return "upper";
        }

        @Override
        public byte[] convert(TaskResult<String> result) {
            return result.getData().toUpperCase().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public TaskResult<String> convert(byte[] body, Map<String, Object> metadata) {
            return new TaskResult.Builder<String>().status(TaskStatus.COMPLETED)
                    .data(new String(body, StandardCharsets.UTF_8)).build();
        }
    }

    /**
     * Adds the two metadata entries the tests rely on: `_taskCorrelationId`, whose absence is
     * refused, and `_bpInstanceUuid`, which reads back as the business process uuid.
     */
    static TaskInput<String> taskInput(String data) {
        TaskInput<String> input = new TaskInput<>("uuid-1", "echo", "Echo", data);
        input.addMetadata("_taskCorrelationId", "corr-1");
        input.addMetadata("_bpInstanceUuid", "bp-1");
        return input;
    }

    @Test
    void taskInputTravelsWithItsMetadataAsHeadersInTheDefaultFormat() {
        Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput("hello"));

        // `_taskUuid` is expected in the headers even though only the correlation and BP ids were
        // added by hand. With no converter, no `_format` header is written.
        assertThat(message.getMessageProperties().getHeaders())
                .containsEntry("_taskUuid", "uuid-1").containsEntry("_bpInstanceUuid", "bp-1")
                .doesNotContainKey("_format");
        TaskInput<Object> back = TaskMessageConverter.convertMessageToTaskInput(message);
        assertThat(back.getData()).isEqualTo("hello");
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");
        assertThat(back.getTaskType()).isEqualTo("echo");
        assertThat(back.getBusinessProcessUuid()).isEqualTo("bp-1");
    }

    @Test
    void taskDataNamingATypeOutsideThePlatformIsReadAsAMap() {
        Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput("hello"));
        // Keeps the original headers and swaps in a body whose `@type` hint names a JDK class. The
        // test expects a plain Map, so that hint is not used to build the named type.
        byte[] body = "{\"@type\":\"java.awt.Point\",\"x\":1,\"y\":2}".getBytes(StandardCharsets.UTF_8);

        Object data = TaskMessageConverter.convertMessageToTaskInput(new Message(body, message.getMessageProperties())).getData();
        assertThat(data).isInstanceOf(Map.class);
    }

    @Test
    void taskInputThroughAConverterNamesItsFormat() {
        UpperCaseInputConverter converter = new UpperCaseInputConverter();
        Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput("hello"), Optional.of(converter));

        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("HELLO");
        assertThat(message.getMessageProperties().getHeaders()).containsEntry("_format", "upper");
        // The cast makes `Optional.of` produce an Optional of the wildcard converter type, which
        // is not the same generic type as an Optional of the concrete class.
        TaskInput<Object> back = TaskMessageConverter.convertMessageToTaskInput(message, Optional.of((MessageTaskInputConverter<?>) converter));
        assertThat(back.getData()).isEqualTo("HELLO");
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");
    }

    @Test
    void taskInputWithoutRequiredMetadataIsRefused() {
        // Built without the helper, so `_taskCorrelationId` is absent, and the error message is
        // expected to name it.
        TaskInput<String> input = new TaskInput<>("uuid-1", "echo", "Echo", "hello");

        assertThatThrownBy(() -> TaskMessageConverter.convertTaskInputToMessage(input))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("_taskCorrelationId");
    }

    @Test
    void oversizedMetadataIsRefused() {
        TaskInput<String> input = taskInput("hello");
        // 101 × 1024 = 103424 characters in one value, large enough that conversion is refused.
        input.addMetadata("big", "x".repeat(101 * 1024));

        assertThatThrownBy(() -> TaskMessageConverter.convertTaskInputToMessage(input))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("exceeds the maximum allowed size");
    }

    @Test
    void taskResultKeepsItsMetadataOutOfTheBody() {
        TaskResult<Object> result = TaskResult.failed(taskInput("hello"), TaskError.from("boom", new IllegalStateException("x")));
        // Sets the priority: the `messagePriority` metadata value 7 is expected to become the AMQP
        // message priority.
        result.addMetadata("messagePriority", 7);

        Message message = TaskMessageConverter.convertTaskResultToMessage(result);

        String body = new String(message.getBody(), StandardCharsets.UTF_8);
        // The error message "boom" is in the body, but neither the metadata nor the task uuid is.
        // The uuid read back later must therefore come from the headers.
        assertThat(body).doesNotContain("metadata").doesNotContain("uuid-1").contains("boom");
        assertThat(message.getMessageProperties().getPriority()).isEqualTo(7);
        TaskResult<?> back = TaskMessageConverter.convertMessageToTaskResult(message);
        assertThat(back.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(back.getError().getMessage()).isEqualTo("boom");
        assertThat(back.getError().getErrorClassName()).isEqualTo(IllegalStateException.class.getName());
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");
    }

    @Test
    void taskResultThroughAConverterIsReadBackOnlyWhenItsFormatIsNamed() {
        UpperCaseResultConverter converter = new UpperCaseResultConverter();
        TaskResult<String> result = new TaskResult.Builder<String>().metadata(taskInput("x").getMetadata())
                .status(TaskStatus.COMPLETED).data("done").build();

        Message message = TaskMessageConverter.convertTaskResultToMessage(result, converter);
        assertThat(message.getMessageProperties().getHeaders()).containsEntry("_format", "upper");
        TaskResult<String> back = TaskMessageConverter.convertMessageToTaskResult(message, converter);
        assertThat(back.getData()).isEqualTo("DONE");
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");

        // A null converter writes the default format with no `_format` header. Reading it with the
        // upper-case converter then gives "done", not "DONE", so that converter is used only when
        // the header names its format.
        Message plain = TaskMessageConverter.convertTaskResultToMessage(result, null);
        assertThat(TaskMessageConverter.convertMessageToTaskResult(plain, converter).getData()).isEqualTo("done");
    }

    @Test
    void workerEventKeepsItsTaskMetadataInTheHeaders() {
        // The event's metadata comes from the helper, so it holds `_taskUuid` "uuid-1"; the body
        // must not contain it.
        WorkerEvent<String> event = new WorkerEvent<>(taskInput("x").getMetadata(), "50% done");

        Message message = TaskMessageConverter.convertWorkerEventToMessage(event);

        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).doesNotContain("uuid-1");
        WorkerEvent<String> back = TaskMessageConverter.convertMessageToWorkerEvent(message, null);
        assertThat(back.getData()).isEqualTo("50% done");
        assertThat(back.getTaskMetadata()).containsEntry("_taskUuid", "uuid-1");
    }

    @Test
    void payloadOverTheHardLimitIsRejectedAndOverTheSoftLimitOnlyWarned() {
        TaskInput<String> input = taskInput("x");

        // The arguments are input, body, soft limit 10 and hard limit 30. A 20-byte body is over
        // 10 but not over 30, so no exception is thrown. A 31-byte body is over 30 and is
        // rejected.
        TaskMessageConverter.validatePayloadSize(input, new byte[20], 10, 30);
        assertThatThrownBy(() -> TaskMessageConverter.validatePayloadSize(input, new byte[31], 10, 30))
                .isInstanceOf(PayloadSizeLimitException.class)
                .hasMessageContaining("hard limit of [30]");
    }
}
