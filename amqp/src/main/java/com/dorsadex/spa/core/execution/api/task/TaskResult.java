/*
 * Built only through the static factories or Builder, since the constructor is private; each
 * factory fixes the status and, except the first failed overload, copies the input's metadata so
 * the result keeps the task's id. Fields stay mutable through addMetadata and setInput after
 * building.
 */
package com.dorsadex.spa.core.execution.api.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Result of a task: status, data or error, and the metadata that travels in the message headers.
 *
 * @param <R> data type
 */
public class TaskResult<R> implements Serializable {

    private Map<String, Object> metadata = new HashMap<>();
    private TaskStatus status;
    private R data;
    private TaskError error;
    private Object input;

    private TaskResult() {
        // built by the factories and the builder
    }

    /**
     * Without an input the metadata is empty, so getTaskUuid returns null and the timestamps read
     * as 0.
     */
    public static <R> TaskResult<R> failed(TaskError error) {
        return new Builder<R>().status(TaskStatus.FAILED).error(error).build();
    }

    public static <R> TaskResult<R> failed(TaskInput<?> taskInput, TaskError error) {
        return new Builder<R>().metadata(taskInput.getMetadata()).status(TaskStatus.FAILED).error(error).build();
    }

    public static <R> TaskResult<R> expired(TaskInput<?> taskInput) {
        return expired(taskInput, TaskError.from("Task was expired"));
    }

    public static <R> TaskResult<R> expired(TaskInput<?> taskInput, TaskError error) {
        return new Builder<R>().metadata(taskInput.getMetadata()).status(TaskStatus.EXPIRED).error(error).build();
    }

    /**
     * Sets no error, unlike failed and expired, so getError returns null.
     */
    public static <R> TaskResult<R> interrupted(TaskInput<?> taskInput) {
        return new Builder<R>().metadata(taskInput.getMetadata()).status(TaskStatus.INTERRUPTED).build();
    }

    public String getTaskUuid() {
        return (String) getMetadata().get("_taskUuid");
    }

    /**
     * Wraps the live metadata map, so timestamps added later through addMetadata are seen by this
     * view.
     */
    public TaskTimestamps getTaskTimestamps() {
        return new TaskTimestamps(getMetadata());
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void addMetadata(String key, Object value) {
        getMetadata().put(key, value);
    }

    public TaskStatus getStatus() {
        return status;
    }

    /**
     * Data is set only through Builder.data; the factories leave it null.
     */
    public R getData() {
        return data;
    }

    public TaskError getError() {
        return error;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("status", status)
                .append("data", data)
                .append("error", error)
                .append("metadata", metadata)
                .toString();
    }

    public static class Builder<R> {

        /**
         * Every setter writes into this one instance and build returns it, so calling a setter
         * after build changes the built result, and two builds return the same object.
         */
        private final TaskResult<R> result = new TaskResult<>();

        /**
         * Copies the map, so later changes to the task input's metadata don't affect the result; a
         * null map throws NullPointerException.
         */
        public Builder<R> metadata(Map<String, Object> metadata) {
            result.metadata = new HashMap<>(metadata);
            return this;
        }

        public Builder<R> status(TaskStatus status) {
            result.status = status;
            return this;
        }

        public Builder<R> data(R data) {
            result.data = data;
            return this;
        }

        public Builder<R> error(TaskError error) {
            result.error = error;
            return this;
        }

        public Builder<R> input(Object input) {
            result.input = input;
            return this;
        }

        public TaskResult<R> build() {
            return result;
        }
    }
}
