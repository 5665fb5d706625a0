/*
 * Wraps task input data so each string value can be read as JSON bound to a Java type. The
 * constructor takes data and configuration from an existing input; both getValueAsType overloads
 * look up the key and parse it with one shared mapper, turning parse failures into
 * IllegalArgumentException that names the key and target type.
 */
package com.dorsadex.spa.jnative.worker.core.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.spa.jnative.worker.core.util.JacksonObjectMapperFactory;

import java.io.IOException;

public class JsonTaskInputData extends TaskInputData {

  private static ObjectMapper mapper = JacksonObjectMapperFactory.createObjectMapper();

  public JsonTaskInputData(TaskInputData inputData) {
    this.data = inputData.getData();
    this.configuration = inputData.getConfiguration();
  }

  public < T > T getValueAsType(String name, Class< T > valueType) {
    String valueStr = getData().get(name);
    try {
      // A missing key yields null without parsing; a stored JSON null also ends as null, so
      // callers cannot tell the two apart.
      if (valueStr == null) return null;
      return mapper.readValue(valueStr, valueType);
    } catch (IOException e) {
      String errorMessage = String.format("Cannot parse value for key '%s' as JSON of type %s", name, valueType.getName());
      throw new IllegalArgumentException(errorMessage, e);
    }
  }

  /**
   * For generic targets such as lists of a type, which a Class argument cannot express.
   */
  public < T > T getValueAsType(String name, TypeReference< T > valueTypeReference) {
    String valueStr = getData().get(name);
    try {
      if (valueStr == null) return null;
      return mapper.readValue(valueStr, valueTypeReference);
    } catch (IOException e) {
      String errorMessage = String.format("Cannot parse value for key '%s' as JSON of type %s", name, valueTypeReference.getType().getTypeName());
      throw new IllegalArgumentException(errorMessage, e);
    }
  }
}
