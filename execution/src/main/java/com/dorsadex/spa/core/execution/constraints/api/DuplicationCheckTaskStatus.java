/*
 * Lists the three stages a duplication-check task moves through.
 */
package com.dorsadex.spa.core.execution.constraints.api;

public enum DuplicationCheckTaskStatus {

    CREATED,
    PROCESSING,
    COMPLETED
}
