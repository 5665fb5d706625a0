/*
 * Unchecked exception for failures in task result handling; callers need not declare it.
 */
package com.dorsadex.spa.core.execution.client.exception;

public class TaskResultHandlingException extends RuntimeException {

    public TaskResultHandlingException() {
    }

    public TaskResultHandlingException(String message) {
        super(message);
    }

    public TaskResultHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
