// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.b, obfuscated): the result of a tag access.
package com.zebra.rfid.api3;

public enum b {
	a
}
