/*
 * Builds Jackson modules that map TaskResult and TaskError onto short JSON keys through mix-in
 * annotations, leaving those classes unannotated. TaskResult is read through its Builder. Its data
 * value goes through TaskResultDataDeserializer, which takes the concrete class name from a reader
 * attribute under DESERIALIZATION_KEY, not from the JSON. Metadata, task uuid and timestamps are
 * excluded when a TaskResult is written, though the builder mix-in still maps key m when reading.
 */
package com.dorsadex.spa.jnative.worker.core.converter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.Module;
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
     * Propoerty which is used for {@link TaskResult} deserialization
     */
    public static final String DESERIALIZATION_KEY = "_mbt";

    /**
     * Short wire names; renaming any of these keys makes bytes written with the old names
     * unreadable.
     */
    private static final String TASK_DATA_KEY = "d";
    private static final String TASK_METADATA_KEY = "m";

    private static final String TASK_ERROR_KEY = "e";
    private static final String TASK_STATUS_KEY = "s";
    private static final String TASK_ERROR_CLASS_NAME_KEY = "e_ecn";
    private static final String TASK_ERROR_MESSAGE_KEY = "e_m";
    private static final String TASK_ERROR_STACK_TRACE_KEY = "e_st";

    private JacksonApiTypesConversion() {
        // no need to create objects because of static methods
    }

    /**
     * Creates Jackson conversions for {@link TaskResult} and builder to it
     *
     * @return {@link Module}
     */
    public static Module createTaskResultConversionModule() {
        // Both mix-ins are needed: writing follows TaskResult's own accessors, while reading goes
        // through TaskResult.Builder.
        SimpleModule module = new SimpleModule("Task result MixIn's");
        module.setMixInAnnotation(TaskResult.class, JacksonApiTypesConversion.TaskResultMixIn.class);
        module.setMixInAnnotation(TaskResult.Builder.class, JacksonApiTypesConversion.TaskResultBuilderMixIn.class);
        return module;
    }

    /**
     * Creates Jackson conversions for {@link TaskError}
     *
     * @return {@link Module}
     */
    public static Module createTaskErrorConversionModule() {
        SimpleModule module = new SimpleModule("Task error MixIn's");
        module.setMixInAnnotation(TaskError.class, TaskErrorMixIn.class);
        return module;
    }

    /**
     * Makes Jackson create TaskResult by calling TaskResult.Builder, whose property methods are
     * mapped by TaskResultBuilderMixIn.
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

        /**
         * Neither the uuid nor the timestamps are written, and the builder mix-in maps no key for
         * them, so a result read back gets no values for them from the JSON.
         */
        @JsonIgnore
        public abstract String getTaskUuid();

        @JsonIgnore
        public abstract TaskTimestamps getTaskTimestamps();
    }

    abstract static class TaskErrorMixIn {
        @JsonProperty(TASK_ERROR_CLASS_NAME_KEY)
        private String errorClassName;

        @JsonProperty(TASK_ERROR_MESSAGE_KEY)
        private String message;

        @JsonProperty(TASK_ERROR_STACK_TRACE_KEY)
        private String stackTrace;

        /**
         * Lets Jackson build TaskError through its three-String constructor. Mix-in parameter
         * annotations apply by position, so this order (message, class name, stack trace) must
         * match the real constructor's parameter order, or keys land in the wrong fields.
         */
        @JsonCreator
        TaskErrorMixIn(@JsonProperty(TASK_ERROR_MESSAGE_KEY) String message,
                       @JsonProperty(TASK_ERROR_CLASS_NAME_KEY) String errorClassName,
                       @JsonProperty(TASK_ERROR_STACK_TRACE_KEY) String stackTrace) {

        }
    }

    static class TaskResultDataDeserializer extends StdDeserializer<Object> {
        /**
         * Caches resolved classes by name across calls; the ConcurrentHashMap lets several threads
         * reading at once share the cache.
         */
        private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

        TaskResultDataDeserializer() {
            super(Object.class);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // the data type name is passed as a reader attribute
            String cls = (String) ctxt.getAttribute(DESERIALIZATION_KEY);
            // Reached only when d holds a non-null value: Jackson handles a missing key or JSON
            // null without calling this method, so results without data read fine when no
            // attribute is set.
            if (cls == null) {
                throw new IllegalArgumentException("Data type is not provided");
            }
            Class<?> clz = findClass(cls);
            // Reads the current value through the parser's codec, so the same mapper's modules,
            // such as the TaskOutputData mix-in, apply to the typed data.
            return p.readValueAs(clz);
        }

        private Class<?> findClass(String cls) {
            // computeIfAbsent stores nothing when the lambda throws, so an unknown name is looked
            // up again and fails again on every call.
            return classes.computeIfAbsent(cls, clsName -> {
                try {
                    return Class.forName(clsName);
                } catch (ClassNotFoundException e) {
                    throw new UnsupportedOperationException("Unknown class for deserialization is provided: " + cls, e);
                }
            });
        }
    }

    /**
     * An empty prefix makes builder methods named exactly after their property, such as
     * status(...), act as setters; build() is Jackson's default finishing method.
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

        @JsonProperty(TASK_ERROR_KEY)
        TaskResult.Builder<R> error(TaskError error);
    }
}
