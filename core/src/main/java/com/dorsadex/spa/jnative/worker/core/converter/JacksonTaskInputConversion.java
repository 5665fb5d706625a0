/*
 * Builds one Jackson module that maps TaskInput, TaskInputData, TaskInputWithContext and
 * TaskInputContext onto short JSON keys through mix-ins. When reading, the top level holds
 * metadata under m and the payload under d. That payload holds the task data under d and the
 * context under c. The context holds the processor id and the user, tenant and id fields.
 */
package com.dorsadex.spa.jnative.worker.core.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputWithContext;

import java.util.Map;

public class JacksonTaskInputConversion {
    /**
     * The key d is reused at several nesting levels; this works because each mix-in applies it to
     * a different object.
     */
    private static final String METADATA = "m";
    private static final String DATA = "d";
    private static final String CONTEXT = "c";
    private static final String PROCESSOR_ID = "prid";
    private static final String USERNAME = "u";
    private static final String TENANT_ID = "tnt";
    private static final String INPUT_TASK_ID = "tid";
    private static final String STEP_EXECUTION_ID = "seid";

    private JacksonTaskInputConversion() {
        // no need to create objects because of static methods
    }

    /**
     * Creates Jackson conversions for {@link TaskInputData}
     *
     * @return {@link SimpleModule}
     */
    public static SimpleModule createTaskInputDataModule() {
        SimpleModule module = new SimpleModule("TaskInputData MixIn's");
        module.setMixInAnnotation(TaskInput.class, JacksonTaskInputConversion.TaskInputMixIn.class);
        module.setMixInAnnotation(TaskInputData.class,
            JacksonTaskInputConversion.TaskInputDataMixIn.class);
        module.setMixInAnnotation(TaskInputWithContext.class, JacksonTaskInputConversion.TaskInputWithContextMixIn.class);
        module.setMixInAnnotation(TaskInputContext.class, JacksonTaskInputConversion.TaskInputContextMixIn.class);
        return module;
    }

    /**
     * Getter detection is off, so only the two annotated fields are written for TaskInput, and any
     * other getters it has are ignored.
     */
    @JsonDeserialize
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
    abstract static class TaskInputMixIn {
        @JsonProperty(METADATA)
        private Map<String, Object> metadata;

        @JsonProperty(DATA)
        private TaskInputData data;
    }

    @JsonDeserialize
    abstract static class TaskInputDataMixIn {
        @JsonProperty(DATA)
        private Map<String, Object> data;
    }

    @JsonDeserialize
    abstract static class TaskInputWithContextMixIn {
        /**
         * Reading builds TaskInputWithContext through its two-argument constructor, with d feeding
         * the task data and c the context. A missing key passes null for that argument.
         */
        @JsonCreator
        TaskInputWithContextMixIn(@JsonProperty(DATA) TaskInputData taskData,
                                  @JsonProperty(CONTEXT) TaskInputContext context) {

        }
    }

    @JsonDeserialize
    abstract static class TaskInputContextMixIn {
        @JsonProperty(PROCESSOR_ID)
        private String processor;

        @JsonProperty(USERNAME)
        private String username;

        @JsonProperty(TENANT_ID)
        private String tenantId;

        @JsonProperty(INPUT_TASK_ID)
        private Long inputTaskId;

        @JsonProperty(STEP_EXECUTION_ID)
        private Long stepExecutionId;

        /**
         * Matches TaskInputContext's single-String constructor, so prid is passed in at creation
         * and the remaining keys are then applied through setters. A missing prid gives a null
         * processor.
         */
        @JsonCreator
        TaskInputContextMixIn(@JsonProperty(PROCESSOR_ID) String taskId) {
        }
    }
}
