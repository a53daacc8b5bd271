// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.s, obfuscated): the reader mode that Config.c() reports.
package com.zebra.rfid.api3;

public enum s {
	a,
	b
}
