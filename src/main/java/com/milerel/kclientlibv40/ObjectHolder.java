/*
 * Mutable holder for one Object, letting same-package code pass a settable reference.
 */
package com.milerel.kclientlibv40;

public class ObjectHolder
{
	Object value = null;
			
	public ObjectHolder( Object o)
	{
		value = o;
	}
			
}
