/*
 * Maps TaskOutputData to JSON with its rows under io and the reprocess timestamp under rd, using a
 * mix-in plus a custom serializer and deserializer for the row list. Rows are written as an array
 * of objects of key/value pairs. They are read back as ordered string maps, and each map is copied
 * into a new TaskOutputRow. An empty row list is written as JSON null.
 */
package com.dorsadex.spa.jnative.worker.core.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputRow;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JacksonTaskOutputDataConversion {
    private static final String INPUT_OUTPUT_DATA_KEY = "io";
    private static final String RELEASE_DATE_KEY = "rd";

    private JacksonTaskOutputDataConversion() {
        // no need to create objects because of static methods
    }

    public static SimpleModule createTaskOutputDataModule() {
        SimpleModule module = new SimpleModule("TaskOutputData MixIn's");
        module.setMixInAnnotation(TaskOutputData.class, JacksonTaskOutputDataConversion.TaskOutputDataMixIn.class);
        return module;
    }

    @JsonDeserialize
    abstract static class TaskOutputDataMixIn {
        /**
         * The custom pair writes each row directly from its getData() entries and rebuilds rows
         * through put, so TaskOutputRow is never handled as a bean.
         */
        @JsonProperty(INPUT_OUTPUT_DATA_KEY)
        @JsonDeserialize(using = JacksonTaskOutputDataConversion.TaskOutputRowsDeserializer.class)
        @JsonSerialize(using = JacksonTaskOutputDataConversion.TaskOutputRowsSerializer.class)
        private List<TaskOutputRow> data;

        /**
         * Epoch milliseconds set by reprocessAfter; a mapper with NON_NULL inclusion, such as the
         * result converter's, leaves rd out while it is unset.
         */
        @JsonProperty(RELEASE_DATE_KEY)
        private Long reprocessTimestamp;
    }

    static class TaskOutputRowsDeserializer extends JsonDeserializer<List<TaskOutputRow>> {
        /**
         * LinkedHashMap keeps each JSON object's key order, so keys reach put in the order they
         * appear in the input.
         */
        private static final TypeReference<List<LinkedHashMap<String, String>>> TASK_ROW_DATA_TYPE =
            new TypeReference<List<LinkedHashMap<String, String>>>() {
            };

        @Override
        public List<TaskOutputRow> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole io array in one pass, giving one string-valued map per row.
            List<LinkedHashMap<String, String>> data = p.readValueAs(TASK_ROW_DATA_TYPE);
            // Each map becomes a fresh TaskOutputRow filled key by key; an empty array gives an
            // empty list.
            return data.stream().map(item -> {
                TaskOutputRow row = new TaskOutputRow();
                item.forEach(row::put);
                return row;
            }).collect(Collectors.toList());
        }
    }

    static class TaskOutputRowsSerializer extends JsonSerializer<List<TaskOutputRow>> {
        @Override
        public void serialize(List<TaskOutputRow> values, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
            // An empty list still passes NON_NULL inclusion because the list itself is not null,
            // so io is written with a null value instead of an empty array.
            if (values == null || values.isEmpty()) {
                gen.writeNull();
                return;
            }
            gen.writeStartArray();
            for (TaskOutputRow item : values) {
                gen.writeStartObject();
                // Each row becomes one JSON object whose fields follow its getData() iteration
                // order; writeObject writes a null value as JSON null.
                for (Map.Entry<String, String> entry : item.getData().entrySet()) {
                    gen.writeFieldName(entry.getKey());
                    gen.writeObject(entry.getValue());
                }
                gen.writeEndObject();
            }
            gen.writeEndArray();
        }
    }
}
