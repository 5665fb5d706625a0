/*
 * Checks the worker core's data wrappers on plain objects, with no shared state between tests. It
 * covers reading task input values as typed JSON, an output row that accepts only JSON text,
 * finding rows in task output, and shortening an event log's description.
 */
package com.dorsadex.spa.jnative.worker.core;

import com.dorsadex.spa.jnative.worker.core.api.EventLog;
import com.dorsadex.spa.jnative.worker.core.api.JsonTaskInputData;
import com.dorsadex.spa.jnative.worker.core.api.JsonTaskOutputRow;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputData;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputRow;
import com.dorsadex.spa.jnative.worker.core.api.TaskOutputStream;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TaskDataTest {

    @Test
    void jsonInputValuesAreReadAsTypes() {
        TaskInputData data = new TaskInputData();
        data.getData().put("count", "3");
        data.getData().put("items", "[\"a\",\"b\"]");
        // The malformed value goes into the raw map without complaint. The test expects the
        // failure only when it is read, with the key quoted in the message.
        data.getData().put("broken", "{");
        JsonTaskInputData json = new JsonTaskInputData(data);

        assertThat(json.getValueAsType("count", Integer.class)).isEqualTo(3);
        assertThat(json.getValueAsType("items", new TypeReference<List<String>>() { })).containsExactly("a", "b");
        // A key that is absent reads as null rather than throwing.
        assertThat(json.getValueAsType("missing", Integer.class)).isNull();
        assertThatThrownBy(() -> json.getValueAsType("broken", Map.class))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'broken'");
    }

    @Test
    void jsonOutputRowTakesOnlyJson() {
        JsonTaskOutputRow row = new JsonTaskOutputRow();
        row.put("ok", "{\"a\":1}");
        // putValue and putAllValues store their arguments as JSON text. The list becomes [1,2],
        // and the string hi becomes "hi" with its quotes, as the assertion below checks.
        row.putValue("list", List.of(1, 2)).putAllValues(Map.of("text", "hi"));

        assertThat(row.getData()).containsEntry("ok", "{\"a\":1}").containsEntry("list", "[1,2]").containsEntry("text", "\"hi\"");
        // Plain put checks that its value is JSON. Text that does not parse is refused with the
        // key quoted in the message.
        assertThatThrownBy(() -> row.put("bad", "not json")).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'bad'");
    }

    @Test
    void outputStreamFindsRows() {
        TaskOutputData data = new TaskOutputData()
                .addRow(new TaskOutputRow().put("name", "a"))
                .addRow(new TaskOutputRow().put("name", "b"));
        TaskOutputStream stream = TaskOutputStream.of(data);

        assertThat(stream.first()).containsEntry("name", "a");
        assertThat(stream.first(row -> "b".equals(row.get("name")))).containsEntry("name", "b");
        assertThat(stream.findFirst(row -> row.containsKey("other"))).isEmpty();
        // first() on output with no rows is expected to throw NoSuchElementException. findFirst
        // reports no match as an empty result instead.
        assertThatThrownBy(() -> TaskOutputStream.of(new TaskOutputData()).first()).isInstanceOf(NoSuchElementException.class);
    }

    @Test
    void eventLogDescriptionIsTrimmed() {
        EventLog log = EventLog.EventLogBuilder.create(1L, 2L).withName("n")
                .withDescription("x".repeat(1500)).withFullDescription("x".repeat(1500)).build();

        // The short description is cut to 1000 characters ending in "...", so the 1500 x's become
        // 997 x's plus the ellipsis. The full description keeps all 1500.
        assertThat(log.getDescription()).hasSize(1000).endsWith("...");
        assertThat(log.getFullDescription()).hasSize(1500);
        // The first argument of create is read back as the step execution id.
        assertThat(log.getStepExecutionId()).isEqualTo(1L);
    }
}
