/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.dorsadex.spa.core.execution.api.exception;

public class PayloadSizeLimitException extends RuntimeException {

    public PayloadSizeLimitException(String message) {
        super(message);
    }
}
