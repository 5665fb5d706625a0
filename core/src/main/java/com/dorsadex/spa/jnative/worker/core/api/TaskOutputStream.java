package com.dorsadex.spa.jnative.worker.core.api;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Read-only stream helpers over the rows of one TaskOutputData.
 */
public class TaskOutputStream {

    private final TaskOutputData data;

    private TaskOutputStream(TaskOutputData data) {
        this.data = data;
    }

    /**
     * Create task output stream over the given task output data
     *
     * @param data task output data
     * @return new task output stream
     */
    public static TaskOutputStream of(TaskOutputData data) {
        return new TaskOutputStream(data);
    }

    public Stream<TaskOutputRow> streamRows() {
        // Each call builds a new stream, so results can be streamed more than once.
        return getRows().stream();
    }

    public Stream<Map<String, String>> streamData() {
        return streamRows().map(TaskOutputRow::getData);
    }

    public Stream<Map<String, String>> filter(Predicate<Map<String, String>> predicate) {
        return streamData().filter(predicate);
    }

    public Optional<Map<String, String>> findFirst() {
        // The predicate accepts every row, so this is empty only when there are no rows.
        return findFirst(row -> true);
    }

    public Optional<Map<String, String>> findFirst(Predicate<Map<String, String>> predicate) {
        return filter(predicate).findFirst();
    }

    /**
     * Wrapper method for filter and findFirst methods
     *
     * @param predicate criteria to find row
     * @return first found row or exception
     */
    public Map<String, String> first(Predicate<Map<String, String>> predicate) {
        // The NoSuchElementException carries no message, so callers see no detail of the
        // predicate.
        return findFirst(predicate).orElseThrow(NoSuchElementException::new);
    }


    /**
     * Method to return first row
     *
     * @return first row or exception
     */
    public Map<String, String> first() {
        return findFirst().orElseThrow(NoSuchElementException::new);
    }

    /**
     * List of all rows
     *
     * @return list of all rows
     */
    public List<TaskOutputRow> getRows() {
        // Returns the list from TaskOutputData as given; no copy is made here.
        return data.getData();
    }
}
