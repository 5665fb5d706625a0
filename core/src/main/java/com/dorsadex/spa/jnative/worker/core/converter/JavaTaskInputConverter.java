/*
 * Converts task input messages in the java.jackson format between bytes and
 * TaskInput<TaskInputWithContext>, using a mapper configured with JacksonTaskInputConversion.
 * Writing stamps the format into the input's metadata. Reading rejects metadata that names a
 * different format and accepts metadata that names none. Failures in both directions surface as
 * IllegalArgumentException.
 */
package com.dorsadex.spa.jnative.worker.core.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.spa.core.execution.api.converter.MessageTaskInputConverter;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputWithContext;

import java.io.IOException;
import java.util.Map;

public class JavaTaskInputConverter implements MessageTaskInputConverter<TaskInputWithContext> {
    /**
     * The same string as in JavaTaskResultConverter; it is both the format id returned by
     * getFormat and the value stamped under _format.
     */
    private static final String FORMAT = "java.jackson";
    /**
     * The full generic type tells Jackson that TaskInput's payload is a TaskInputWithContext; the
     * raw TaskInput.class would leave that type unknown.
     */
    private static final TypeReference<TaskInput<TaskInputWithContext>> TYPE_TASK_INPUT_JAVA_TASK_INPUT =
            new TypeReference<TaskInput<TaskInputWithContext>>() {
            };

    /**
     * Unknown keys are skipped, so messages with extra fields still read, and null fields are left
     * out when writing. The mapper is built once per converter and reused on every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(JacksonTaskInputConversion.createTaskInputDataModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);


    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public TaskInput<TaskInputWithContext> convert(byte[] bytes, Map<String, Object> metadata) {
        // metadata must not be null, and a _format value that is not a String fails the cast with
        // ClassCastException.
        String formatFromMetadata = (String) metadata.get("_format");
        // Example: a _format of "java.jackson", or no _format at all, proceeds; "json" throws
        // "Illegal format. Expected 'java.jackson', actual 'json'".
        if (formatFromMetadata != null && !formatFromMetadata.equals(getFormat())) {
            throw new IllegalArgumentException(String.format(
                    "Illegal format. Expected '%s', actual '%s'",
                    getFormat(),
                    formatFromMetadata
            ));
        }
        try {
            return objectMapper.readerFor(TYPE_TASK_INPUT_JAVA_TASK_INPUT).readValue(bytes);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] convert(TaskInput<TaskInputWithContext> input) {
        try {
            // Changes the caller's TaskInput before writing, so the format entry also appears in
            // the written metadata under m.
            input.addMetadata("_format", getFormat());
            return objectMapper.writeValueAsBytes(input);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Can not serialize task input", e);
        }
    }

}
