/*
 * Groups a string array, a boolean array and a count, all package-visible.
 */
package com.milerel.kclientlibv40;

public class ArrayBundle {
	String values[];
	boolean flags[];
	int count;
}
