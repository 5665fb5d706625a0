/*
 * Task output data whose addRow takes JSON rows and returns itself for chaining.
 */
package com.dorsadex.spa.jnative.worker.core.api;

public class JsonTaskOutputData extends TaskOutputData {

  public JsonTaskOutputData addRow(JsonTaskOutputRow jsonTaskRow) {
    super.addRow(jsonTaskRow);
    return this;
  }
}
