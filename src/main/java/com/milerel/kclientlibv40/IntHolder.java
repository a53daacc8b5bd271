/*
 * Mutable box letting a called method hand back an int.
 */
package com.milerel.kclientlibv40;

public class IntHolder {

	int value;
	
	public IntHolder(int value) {
		super();
		this.value = value;
	}
}
