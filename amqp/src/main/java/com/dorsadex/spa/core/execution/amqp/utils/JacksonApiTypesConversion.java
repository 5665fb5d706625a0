/*
 * Supplies Jackson modules that attach mix-in annotations to TaskResult, its Builder and
 * TaskError, so they are written as JSON with short keys. TaskResult is read back through its
 * builder. The data and input values are read by custom deserializers that take the target class
 * name from a DeserializationContext attribute, "_mbt" for data and "_it" for input, which the
 * caller must set before reading. Task uuid, type and timestamps are not written. The result
 * mix-in marks the metadata field ignored, while the builder mix-in maps it to "m".
 */
package com.dorsadex.spa.core.execution.amqp.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.api.task.TaskTimestamps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JacksonApiTypesConversion {

    /**
     * Context attribute under which the caller stores the fully qualified class name of the result
     * data; if it is absent, reading data fails with IllegalArgumentException.
     */
    public static final String DESERIALIZATION_KEY = "_mbt";

    /**
     * Short key names replace the property names in JSON, so renaming one changes the wire format
     * that readers of stored or queued results expect.
     */
    private static final String TASK_DATA_KEY = "d";
    private static final String TASK_METADATA_KEY = "m";

    private static final String TASK_ERROR_KEY = "e";

    private static final String TASK_STATUS_KEY = "s";
    private static final String TASK_INPUT_KEY = "i";

    /**
     * The error keys all start with "e_" so they do not clash with the result keys.
     */
    private static final String TASK_ERROR_CLASS_NAME_KEY = "e_ecn";
    private static final String TASK_ERROR_MESSAGE_KEY = "e_m";
    private static final String TASK_ERROR_STACK_TRACE_KEY = "e_st";
    private static final String TASK_ERROR_ERROR_CODE_KEY = "e_ec";

    private JacksonApiTypesConversion() {
        // empty
    }

    /**
     * Registering this module on an ObjectMapper writes status, data, error and input under short
     * keys and reads results through TaskResult.Builder.
     */
    public static com.fasterxml.jackson.databind.Module createTaskResultConversionModule() {
        final SimpleModule module = new SimpleModule("Task result MixIn's");
        module.setMixInAnnotation(TaskResult.class, TaskResultMixIn.class);
        module.setMixInAnnotation(TaskResult.Builder.class, TaskResultBuilderMixIn.class);
        return module;
    }

    public static com.fasterxml.jackson.databind.Module createTaskErrorConversionModule() {
        final SimpleModule module = new SimpleModule("Task error MixIn's");
        module.setMixInAnnotation(TaskError.class, TaskErrorMixIn.class);
        return module;
    }

    /**
     * The builder setting makes Jackson create results by calling builder methods, so
     * TaskResultBuilderMixIn supplies the key names used when reading.
     */
    @JsonDeserialize(builder = TaskResult.Builder.class)
    abstract static class TaskResultMixIn<R> {
        @JsonIgnore
        private Map<String, Object> metadata;

        @JsonProperty(TASK_STATUS_KEY)
        private TaskStatus status;

        @JsonProperty(TASK_DATA_KEY)
        @JsonDeserialize(using = TaskResultDataDeserializer.class)
        private R data;

        @JsonProperty(TASK_ERROR_KEY)
        private TaskError error;

        @JsonProperty(TASK_INPUT_KEY)
        private Object input;

        /**
         * These getters are ignored so their values are not written to JSON.
         */
        @JsonIgnore
        public abstract String getTaskUuid();

        @JsonIgnore
        public abstract String getTaskType();

        @JsonIgnore
        public abstract TaskTimestamps getTaskTimestamps();

    }

    /**
     * An empty prefix makes Jackson match builder methods named exactly like the properties, for
     * example status(...) rather than withStatus(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    interface TaskResultBuilderMixIn<R> {

        @JsonProperty(TASK_METADATA_KEY)
        TaskResult.Builder<R> metadata(Map<String, Object> metadata);

        @JsonProperty(TASK_STATUS_KEY)
        TaskResult.Builder<R> status(TaskStatus status);

        @JsonProperty(TASK_DATA_KEY)
        @JsonDeserialize(using = TaskResultDataDeserializer.class)
        TaskResult.Builder<R> data(R data);

        /**
         * Input uses its own deserializer because its class comes from the "_it" attribute and can
         * differ from the data class.
         */
        @JsonProperty(TASK_INPUT_KEY)
        @JsonDeserialize(using = TaskResultInputDeserializer.class)
        TaskResult.Builder<Object> input(Object input);

        @JsonProperty(TASK_ERROR_KEY)
        TaskResult.Builder<R> error(TaskError error);

    }

    abstract static class TaskErrorMixIn {

        @JsonProperty(TASK_ERROR_CLASS_NAME_KEY)
        private String errorClassName;

        @JsonProperty(TASK_ERROR_MESSAGE_KEY)
        private String message;

        @JsonProperty(TASK_ERROR_STACK_TRACE_KEY)
        private String stackTrace;

        @JsonProperty(TASK_ERROR_ERROR_CODE_KEY)
        private String errorCode;

        /**
         * Jackson builds TaskError through this four-argument constructor, matching parameters to
         * the short keys. All four are Strings, so the key names are applied by position and must
         * line up with the order of TaskError's own constructor.
         */
        @JsonCreator
        TaskErrorMixIn(@JsonProperty(TASK_ERROR_MESSAGE_KEY) String message,
                       @JsonProperty(TASK_ERROR_CLASS_NAME_KEY) String errorClassName,
                       @JsonProperty(TASK_ERROR_STACK_TRACE_KEY) String stackTrace,
                       @JsonProperty(TASK_ERROR_ERROR_CODE_KEY) String errorCode) {
        }
    }

    /**
     * Reads a JSON value as the class named in the context. Resolved classes are cached by name in
     * a concurrent map owned by each deserializer instance.
     */
    static class TaskResultDataDeserializer extends StdDeserializer<Object> {

        private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

        TaskResultDataDeserializer() {
            super(Object.class);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            final String cls = (String) ctxt.getAttribute(DESERIALIZATION_KEY);
            return deserializeInstance(p, cls);
        }

        protected Object deserializeInstance(JsonParser p, String cls) throws IOException {
            // A missing class name fails the read instead of falling back to a generic map.
            if (cls == null) {
                throw new IllegalArgumentException("Data type is not provided");
            }
            final Class<?> clz = findClass(cls);
            return p.readValueAs(clz);
        }

        private Class<?> findClass(final String cls) {
            // computeIfAbsent loads each name only once. When a ClassNotFoundException is rethrown
            // as UnsupportedOperationException, nothing is cached for that name, so a later read
            // tries the lookup again.
            return classes.computeIfAbsent(cls, clsName -> {
                try {
                    return Class.forName(clsName);
                } catch (final ClassNotFoundException e) {
                    throw new UnsupportedOperationException("Unknown class for deserialization is provided: " + cls, e);
                }
            });
        }
    }

    /**
     * Uses the same lookup and cache but takes the class name from the "_it" attribute, for the
     * input field.
     */
    static class TaskResultInputDeserializer extends TaskResultDataDeserializer {
        TaskResultInputDeserializer() {
            super();
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            final String cls = (String) ctxt.getAttribute("_it");
            return deserializeInstance(p, cls);
        }
    }
}
