/*
 * Output row whose values are stored as JSON text. put accepts a caller's string only if it parses
 * as JSON, while putValue and putAllValues serialize objects with the shared mapper and write
 * straight into data, skipping that check.
 */
package com.dorsadex.spa.jnative.worker.core.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.spa.jnative.worker.core.util.JacksonObjectMapperFactory;

import java.util.Map;

public class JsonTaskOutputRow extends TaskOutputRow {

  private static ObjectMapper mapper = JacksonObjectMapperFactory.createObjectMapper();

  @Override
  public TaskOutputRow put(String key, String jsonValue) {
    validateJsonValue(key, jsonValue);
    // Returns whatever the parent returns, typed as TaskOutputRow, so chaining after put loses the
    // JSON-specific methods.
    return super.put(key, jsonValue);
  }

  public JsonTaskOutputRow putValue(String key, Object value) {
    try {
      data.put(key, mapper.writeValueAsString(value));
      return this;
    } catch (JsonProcessingException e) {
      String errorMessage = String.format("Failed to convert output property to json. Key: '%s'", key);
      throw new IllegalArgumentException(errorMessage, e);
    }
  }

  public JsonTaskOutputRow putAllValues(Map<String, Object> values) {
    // If one value fails to serialize, the exception stops the loop and entries written before it
    // stay in the row.
    values.forEach(this::putValue);
    return this;
  }

  private void validateJsonValue(String key, String jsonValue) {
    try {
      // The parsed tree is discarded; only whether parsing succeeds matters.
      mapper.readTree(jsonValue);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(String.format("Value for '%s' contains invalid json", key), e);
    }
  }

}
