/*
 * Single-method contract for anything that can be told to refresh itself.
 */
package com.milerel.kclientlibv40;

public interface Refreshable {
    
	public void refresh();
}
