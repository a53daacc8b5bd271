// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ai, obfuscated): the inventory state of a singulation action.
package com.zebra.rfid.api3;

public enum ai {
	a,
	b
}
