/*
 * Holds the message, error class name, stack trace text and optional error code of a failed task
 * as immutable strings, with factories for the common cases.
 */
package com.dorsadex.spa.core.execution.api.task;

import java.io.Serializable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Error of a failed task.
 */
public class TaskError implements Serializable {

    private final String message;
    private final String errorClassName;
    private final String stackTrace;
    private final String errorCode;

    public TaskError(String message, String errorClassName, String stackTrace) {
        this(message, errorClassName, stackTrace, null);
    }

    public TaskError(String message, String errorClassName, String stackTrace, String errorCode) {
        this.message = message;
        this.errorClassName = errorClassName;
        this.stackTrace = stackTrace;
        this.errorCode = errorCode;
    }

    /**
     * Message only: class name, stack trace and error code are null, so toString yields just the
     * message.
     */
    public static TaskError from(String message) {
        return new TaskError(message, null, null);
    }

    /**
     * Records the throwable's class name and full stack trace as text; a null throwable throws
     * NullPointerException.
     */
    public static TaskError from(String message, Throwable e) {
        return new TaskError(message, e.getClass().getName(), ExceptionUtils.getStackTrace(e));
    }

    public String getMessage() {
        return message;
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * For example, message "boom" from an IllegalStateException prints as "boom
     * (java.lang.IllegalStateException)".
     */
    @Override
    public String toString() {
        return errorClassName == null ? message : message + " (" + errorClassName + ")";
    }
}
