package com.dorsadex.spa.core.execution.constraints.api;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents configuration for Bot source, so it includes: uniquely identified bot source name, concurrency limit value
 * and priority flag
 */
public class BotSource {

    /**
     * Unique bot source identifier
     */
    private final String botSourceId;
    /**
     * Number of tasks which is allowed to be processed simultaneously
     */
    private final int concurrencyLimit;
    /**
     * Binary flag to identify whether priority queuing of tasks is enabled for bot source
     */
    private final boolean priorityEnabled;

    /**
     * No validation is done: a null id and any limit, including zero or negative, are stored as
     * given.
     */
    public BotSource(final String botSourceId, final int concurrencyLimit, final boolean priorityEnabled) {
        this.botSourceId = botSourceId;
        this.concurrencyLimit = concurrencyLimit;
        this.priorityEnabled = priorityEnabled;
    }

    public String getBotSourceId() {
        return botSourceId;
    }

    public int getConcurrencyLimit() {
        return concurrencyLimit;
    }

    public boolean isPriorityEnabled() {
        return priorityEnabled;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("botSourceId", botSourceId)
                .append("concurrencyLimit", concurrencyLimit)
                .append("priorityEnabled", priorityEnabled)
                .toString();
    }

    /**
     * All three fields take part, so two configurations for the same id with different limits or
     * flags are not equal; hashCode below must use the same fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BotSource botSource = (BotSource) o;
        return concurrencyLimit == botSource.concurrencyLimit &&
               priorityEnabled == botSource.priorityEnabled &&
               Objects.equals(botSourceId, botSource.botSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(botSourceId, concurrencyLimit, priorityEnabled);
    }
}
