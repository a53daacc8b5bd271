// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.cy, obfuscated): the setting that Config.e() reports.
package com.zebra.rfid.api3;

public enum cy {
	a,
	b
}
