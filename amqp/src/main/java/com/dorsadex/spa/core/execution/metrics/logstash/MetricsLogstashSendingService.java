/*
 * Builds a JSON document from an index name, the current time and the caller's data, and writes it
 * as one newline-terminated line over a fresh TCP connection per call.
 */
package com.dorsadex.spa.core.execution.metrics.logstash;

import com.dorsadex.spa.core.execution.metrics.activation.MetricsServiceActivationCondition;
import com.dorsadex.spa.core.execution.metrics.util.MetricsUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Sends each metric as one JSON line to Logstash's TCP input (json_lines codec).
 */
@Service
@Conditional(MetricsServiceActivationCondition.class)
public class MetricsLogstashSendingService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Value("${bep.metrics.logstash.host:localhost}")
    private String host;

    @Value("${bep.metrics.logstash.port:5000}")
    private int port;

    /**
     * Synchronized, so concurrent callers send one at a time; connection and write failures
     * propagate as IOException.
     */
    public synchronized void sendMetric(String index, Map<String, Object> data) throws IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("index", index);
        document.put("@timestamp", MetricsUtil.toStringTimestamp(System.currentTimeMillis()));
        // Added last, so a data key named index or @timestamp overwrites those values while
        // keeping their position.
        document.putAll(data);
        byte[] line = (objectMapper.writeValueAsString(document) + "\n").getBytes(StandardCharsets.UTF_8);
        // The socket is closed after each write, so no connection is kept between metrics.
        try (Socket socket = new Socket(host, port); OutputStream out = socket.getOutputStream()) {
            out.write(line);
        }
    }
}
