// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ao, obfuscated): the lock privileges.
package com.zebra.rfid.api3;

public enum ao {
	a,
	b,
	c,
	d,
	e
}
