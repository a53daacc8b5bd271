// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.u, obfuscated): the filter action of a pre-filter.
package com.zebra.rfid.api3;

public enum u {
	b
}
