/*
 * Lets callers register listeners for worker events whose data has type E.
 */
package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;

import java.util.function.Consumer;

public interface EventChannel<E> {

    void addEventListener(Consumer<WorkerEvent<E>> eventListener);
}
