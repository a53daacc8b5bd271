// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.bv, obfuscated): the SL flag of a singulation action.
package com.zebra.rfid.api3;

public enum bv {
	b,
	c
}
