/*
 * Immutable result pairing a SUCCESS or FAILED status with a message string; neither value is
 * checked, so either may be null.
 */
package com.dorsadex.spa.core.execution.control.event.bep;

public class TdsResponse {
    private final TdsResponseStatus status;
    private final String message;

    public TdsResponse(TdsResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public TdsResponseStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public enum TdsResponseStatus {
        SUCCESS, FAILED
    }
}
