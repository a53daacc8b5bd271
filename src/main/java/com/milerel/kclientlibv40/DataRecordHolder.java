/*
 * Wraps a DataRecord reference in a mutable field, so a method can hand one back through an
 * argument.
 */
package com.milerel.kclientlibv40;

public class DataRecordHolder {
  DataRecord params;
  public DataRecordHolder(DataRecord params) { this.params = params; }
}
