// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ca, obfuscated): the status event types.
package com.zebra.rfid.api3;

public enum ca {
	a,
	l
}
