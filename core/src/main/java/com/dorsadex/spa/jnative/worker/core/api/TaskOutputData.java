package com.dorsadex.spa.jnative.worker.core.api;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class TaskOutputData implements Serializable {
    /**
     * getData returns this list itself, so callers can add rows through it as well as through
     * addRow.
     */
    private final List<TaskOutputRow> data = new ArrayList<>();
    private Long reprocessTimestamp;

    public List<TaskOutputRow> getData() {
        return data;
    }

    public TaskOutputData addRow(TaskOutputRow row) {
        data.add(row);
        return this;
    }

    public Long getReprocessTimestamp() {
        return reprocessTimestamp;
    }

    /**
     * Mark task to be reprocessed again after user provided interval
     *
     * @param seconds -  interval value, seconds
     * @return {@link TaskOutputData}
     */
    public TaskOutputData reprocessAfter(int seconds) {
        // Stores an absolute epoch-millisecond time, not the interval. For example, 60 seconds
        // from a call at 1_000 ms gives 61_000. The value stays null until this is called.
        this.reprocessTimestamp = Instant.now().plusSeconds(seconds).toEpochMilli();
        return this;
    }
}
