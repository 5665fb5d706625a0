/*
 * Checks that wrapping message processing puts task headers into the SLF4J MDC under logging names
 * while the callback runs, and that the previous MDC content is back afterwards.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.dorsadex.spa.core.execution.amqp.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

import static org.assertj.core.api.Assertions.assertThat;

class LoggingUtilsTest {

    @Test
    void headersAreInTheLoggingContextWhileTheMessageIsProcessedAndRestoredAfter() {
        MessageProperties properties = new MessageProperties();
        properties.setHeader("_taskType", "echo");
        properties.setHeader("_taskUuid", "uuid-1");
        properties.setHeader("_taskCorrelationId", "corr-1");
        // This header names another header, tenant, whose value the test expects to appear in the
        // context under its own name.
        properties.setHeader("_taskLoggingMetadata", "tenant");
        properties.setHeader("tenant", "acme");
        MDC.put("correlation_id", "outer");
        Map<String, String> seen = new HashMap<>();

        LoggingUtils.wrapMessageProcessingToLoggingContext(new Message(new byte[0], properties),
                () -> seen.putAll(MDC.getCopyOfContextMap()), Map.of("custom", "1"));

        assertThat(seen).contains(Map.entry("bep_task_type", "echo"), Map.entry("bep_task_id", "uuid-1"),
                Map.entry("correlation_id", "corr-1"), Map.entry("tenant", "acme"), Map.entry("custom", "1"));
        // No _taskName header was set, so no task-name entry may appear.
        assertThat(seen).doesNotContainKey("bep_task_name");
        assertThat(MDC.getCopyOfContextMap()).containsExactly(Map.entry("correlation_id", "outer"));
        // Clears the outer entry so it doesn't leak into other tests on this thread.
        MDC.clear();
    }
}
