/*
 * Stand-in for the maker's logging library (com.dorsadex.logging), which no registry serves:
 * puts variables into SLF4J's MDC and, on close, restores the values that were there before.
 */
package com.dorsadex.logging.utils.mdc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;

public final class MDCVariables implements AutoCloseable {

    private final Map<String, String> previousValues = new LinkedHashMap<>();

    private MDCVariables() {
    }

    public static MDCVariables noPrefix() {
        return new MDCVariables();
    }

    public MDCVariables put(String key, String value) {
        if (!previousValues.containsKey(key)) {
            previousValues.put(key, MDC.get(key));
        }
        MDC.put(key, value);
        return this;
    }

    public MDCVariables putAll(Map<String, String> values) {
        values.forEach(this::put);
        return this;
    }

    @Override
    public void close() {
        previousValues.forEach((name, value) -> {
            if (value == null) {
                MDC.remove(name);
            } else {
                MDC.put(name, value);
            }
        });
        previousValues.clear();
    }
}
