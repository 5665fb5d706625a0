/*
 * Converts task results carrying TaskOutputData between bytes and TaskResult in the java.jackson
 * format. Writing records the data's runtime class name in the result's metadata under
 * DESERIALIZATION_KEY. Reading takes that name from the metadata map passed in and checks that it
 * names TaskOutputData or a subclass. It then hands the name to the reader as an attribute, so
 * TaskResultDataDeserializer can type the data value. Failures surface as IllegalStateException.
 */
package com.dorsadex.spa.jnative.worker.core.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;

import java.io.IOException;
import java.util.Map;

public class JavaTaskResultConverter implements MessageResultConverter<TaskOutputData> {
    private static final String FORMAT = "java.jackson";

    /**
     * The three modules work together: the result and error mix-ins set the key layout, and the
     * output-data module shapes the data value that the typed deserializer reads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(JacksonApiTypesConversion.createTaskResultConversionModule())
            .registerModule(JacksonApiTypesConversion.createTaskErrorConversionModule())
            .registerModule(JacksonTaskOutputDataConversion.createTaskOutputDataModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public byte[] convert(TaskResult<TaskOutputData> taskResult) {
        try {
            // Uses the runtime class, so a subclass of TaskOutputData is recorded under its own
            // name; with no data the entry is null.
            String typeName = taskResult.getData() != null ? taskResult.getData().getClass().getName() : null;
            taskResult.addMetadata(JacksonApiTypesConversion.DESERIALIZATION_KEY, typeName);
            return objectMapper.writeValueAsBytes(taskResult);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Can not serialize task result", e);
        }
    }

    @Override
    public TaskResult<TaskOutputData> convert(byte[] bytes, Map<String, Object> metadata) {
        try {
            // With no class name, no check runs and the attribute is null, so reading succeeds
            // only if d is missing or null.
            String clsName = (String) metadata.get(JacksonApiTypesConversion.DESERIALIZATION_KEY);
            if (clsName != null) {
                checkDataType(clsName);
            }
            // The raw TaskResult.class carries no data type; that type comes only from the
            // attribute, which withAttribute sets for this read alone.
            return objectMapper.readerFor(TaskResult.class)
                    .withAttribute(JacksonApiTypesConversion.DESERIALIZATION_KEY, clsName)
                    .readValue(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("Can not parse task result byte array", e);
        }
    }

    private static void checkDataType(String clsName) {
        Class<?> clz;
        try {
            // Passing false loads the class without running its static initializer, so a name that
            // is not TaskOutputData is rejected before TaskResultDataDeserializer loads it with
            // initialization.
            clz = Class.forName(clsName, false, JavaTaskResultConverter.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown task result data type: " + clsName, e);
        }
        // Example: "java.lang.String" loads, but it is not a TaskOutputData, so it fails here with
        // "Unsupported task result data type".
        if (!TaskOutputData.class.isAssignableFrom(clz)) {
            throw new IllegalStateException("Unsupported task result data type: " + clsName);
        }
    }
}
