/*
 * Round-trips the Java worker's task input (data, configuration and context) and its task output
 * through TaskMessageConverter, using the `java.jackson` input and result converters. It also
 * checks that the converters refuse a message of another format, and a result type header naming a
 * missing class or a class other than TaskOutputData. The refusal tests pass empty bodies, so the
 * headers alone decide the outcome.
 */
package com.dorsadex.spa.jnative.worker.core;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.converter.MessageTaskInputConverter;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.jnative.worker.core.api.JsonTaskOutputRow;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputWithContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskInputConverter;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskResultConverter;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class JavaConvertersTest {

    private final JavaTaskInputConverter inputConverter = new JavaTaskInputConverter();
    private final JavaTaskResultConverter resultConverter = new JavaTaskResultConverter();

    /**
     * Fills both maps of TaskInputData and the context's processor, tenant and input task id, so
     * the round trip can check each one. The correlation id is added because the message converter
     * requires it.
     */
    private static TaskInput<TaskInputWithContext> taskInput() {
        TaskInputData data = new TaskInputData();
        data.getData().put("amount", "42");
        data.getConfiguration().put("mode", "fast");
        TaskInputContext context = new TaskInputContext("processor-1");
        context.setTenantId("acme");
        context.setInputTaskId(7L);
        TaskInput<TaskInputWithContext> input = new TaskInput<>("uuid-1", "sum", "Sum", new TaskInputWithContext(data, context));
        input.addMetadata("_taskCorrelationId", "corr-1");
        return input;
    }

    @Test
    void javaTaskInputTravelsThroughTheMessageConverter() {
        // The converter's format, "java.jackson", is written as the `_format` header.
        Message message = TaskMessageConverter.convertTaskInputToMessage(taskInput(), Optional.of(inputConverter));

        assertThat(message.getMessageProperties().getHeaders()).containsEntry("_format", "java.jackson");
        // The explicit type witness gives the Optional the wildcard converter type instead of the
        // concrete converter class.
        TaskInput<Object> back = TaskMessageConverter.convertMessageToTaskInput(message,
                Optional.<MessageTaskInputConverter<?>>of(inputConverter));
        // Data comes back as Object, and the cast succeeds only if the converter rebuilt
        // TaskInputWithContext.
        TaskInputWithContext data = (TaskInputWithContext) back.getData();
        assertThat(data.getTaskData().getData()).containsEntry("amount", "42");
        assertThat(data.getTaskData().getConfiguration()).containsEntry("mode", "fast");
        assertThat(data.getContext().getProcessor()).isEqualTo("processor-1");
        assertThat(data.getContext().getTenantId()).isEqualTo("acme");
        assertThat(data.getContext().getInputTaskId()).isEqualTo(7L);
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");
    }

    @Test
    void inputOfAnotherFormatIsRefused() {
        // The body is empty, so the "Illegal format" refusal comes from the `default` format
        // header.
        assertThatThrownBy(() -> inputConverter.convert(new byte[0], Map.of("_format", "default")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("Illegal format");
    }

    @Test
    void javaTaskResultTravelsThroughTheMessageConverter() {
        // The number 42 is put in, and the row later reads back the string "42".
        TaskOutputData output = new TaskOutputData()
                .addRow(new JsonTaskOutputRow().putValue("total", 42))
                .reprocessAfter(60);
        TaskResult<TaskOutputData> result = new TaskResult.Builder<TaskOutputData>()
                .metadata(taskInput().getMetadata()).status(TaskStatus.COMPLETED).data(output).build();

        Message message = TaskMessageConverter.convertTaskResultToMessage(result, resultConverter);

        // `_mbt` carries the data class name, so decoding can know which type to build.
        assertThat(message.getMessageProperties().getHeaders())
                .containsEntry("_format", "java.jackson").containsEntry("_mbt", TaskOutputData.class.getName());
        TaskResult<TaskOutputData> back = TaskMessageConverter.convertMessageToTaskResult(message, resultConverter);
        assertThat(back.getStatus()).isEqualTo(TaskStatus.COMPLETED);
        assertThat(back.getData().getData()).singleElement()
                .satisfies(row -> assertThat(row.getData()).containsEntry("total", "42"));
        // Compared with the sent object's value rather than recomputed from the 60 passed to
        // `reprocessAfter`.
        assertThat(back.getData().getReprocessTimestamp()).isEqualTo(output.getReprocessTimestamp());
        assertThat(back.getTaskUuid()).isEqualTo("uuid-1");
    }

    @Test
    void failedResultCarriesItsErrorAndInput() {
        TaskResult<TaskOutputData> result = TaskResult.failed(taskInput(), TaskError.from("boom"));
        // Attaches the input data to the failed result. After the round trip, data is null but the
        // input is still there.
        result.setInput(taskInput().getData());

        TaskResult<TaskOutputData> back = TaskMessageConverter.convertMessageToTaskResult(
                TaskMessageConverter.convertTaskResultToMessage(result, resultConverter), resultConverter);

        assertThat(back.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(back.getError().getMessage()).isEqualTo("boom");
        assertThat(back.getData()).isNull();
        assertThat(back.getInput()).isNotNull();
    }

    @Test
    void resultDataOfAnUnknownOrForeignTypeIsRefused() {
        // The class named by `_mbt` cannot be found, which gives "Unknown".
        assertThatThrownBy(() -> resultConverter.convert(new byte[0], Map.of("_mbt", "no.such.Type")))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Unknown task result data type");
        // String exists but is not TaskOutputData, which gives "Unsupported".
        assertThatThrownBy(() -> resultConverter.convert(new byte[0], Map.of("_mbt", String.class.getName())))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Unsupported task result data type");
    }
}
