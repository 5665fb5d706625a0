/*
 * Lists the event kinds that converters match on; COMMON is the only one.
 */
package com.dorsadex.spa.core.execution.worker.event;

public enum GenericWorkerEventType {

    COMMON
}
