package com.dorsadex.spa.core.execution.metrics.util;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class MetricsUtil {

    private MetricsUtil() {
    }

    /**
     * Unfolds flat dotted keys into nested maps: {"a.b": 1, "a.c": 2} becomes {"a": {"b": 1, "c": 2}}.
     * A key whose prefix is a key of its own stays flat: keys are unfolded in their natural order, which puts
     * that prefix first.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> unfoldMapToTree(Map<String, Object> flat) {
        Map<String, Object> tree = new LinkedHashMap<>();
        new TreeMap<>(flat).forEach((key, value) -> {
            // Trailing empty segments are dropped, so "a." acts like "a"; a key with no dot lands
            // at the top level.
            String[] parts = key.split("\\.");
            Map<String, Object> node = tree;
            // Descent stops at a segment that already holds a non-map value. The whole key then
            // stays flat: {"a": 1, "a.b": 2} is returned unchanged.
            for (int i = 0; i < parts.length - 1 && node != null; i++) {
                Object child = node.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
                node = child instanceof Map ? (Map<String, Object>) child : null;
            }
            if (node == null) {
                tree.put(key, value);
            } else {
                node.put(parts[parts.length - 1], value);
            }
        });
        return tree;
    }

    /**
     * @return the epoch milliseconds as an ISO-8601 UTC timestamp
     */
    public static String toStringTimestamp(long timestamp) {
        return Instant.ofEpochMilli(timestamp).toString();
    }
}
