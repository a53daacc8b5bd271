// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ar, obfuscated): the memory banks.
package com.zebra.rfid.api3;

public enum ar {
	a,
	b,
	c,
	d
}
