// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.an, obfuscated): the lock targets.
package com.zebra.rfid.api3;

public enum an {
	a,
	b,
	c,
	d,
	e
}
