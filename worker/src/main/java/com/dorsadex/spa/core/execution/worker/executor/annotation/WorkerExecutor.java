/*
 * Marks executor types or methods with the task type they handle. The meta-annotations make each
 * marked class a Spring component in prototype scope, so every lookup gets a new instance.
 */
package com.dorsadex.spa.core.execution.worker.executor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Annotated worker executors will be discovered at startup
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Component
@Scope("prototype")
public @interface WorkerExecutor {

    // Holds the same text as the taskType attribute's name below.
    String TASK_TYPE = "taskType";

    String taskType();
}
