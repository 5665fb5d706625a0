/*
 * Base for serializable control messages: each one records its creation time in epoch
 * milliseconds, and subclasses report a type of parameter T.
 */
package com.dorsadex.spa.core.execution.control;

import java.io.Serializable;

public abstract class Control<T> implements Serializable {

    private long timestamp;

    public abstract T getType();

    public Control() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
