/*
 * Mutable box letting a called method hand back an int array.
 */
package com.milerel.kclientlibv40;

public class IntArrayHolder {

	int[] values;
	
	public IntArrayHolder(int[] values) {
		super();
		this.values = values;
	}
}
