// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ck, obfuscated): the state-aware action of a pre-filter.
package com.zebra.rfid.api3;

public enum ck {
	b,
	c,
	d,
	e
}
