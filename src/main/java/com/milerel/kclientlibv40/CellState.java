/*
 * Holds a set flag, an untyped value, a validity flag and a position.
 */
package com.milerel.kclientlibv40;

public class CellState {
	boolean isSet;
	Object value;
	boolean isValid;
	int left;
	int top;
	int width;
}
