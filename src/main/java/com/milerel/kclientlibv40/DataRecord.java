/*
 * Holds package-level fields with no behavior. Every field starts at its Java default of zero,
 * false or null.
 */
package com.milerel.kclientlibv40;

public class DataRecord {
  
  int startIndex;
  int endIndex;

  Object payload;
  boolean isValid;
  
  String label;
  String unit;
  String format;
  int precision;
  String suffix;
  String prefix;
  String defaultValue;

  String description;
  boolean editable;
  boolean visible;
  int minValue;
  int maxValue;
  int stepSize;
  int columnIndex;
  int fieldCount;
  boolean required;
  
}
