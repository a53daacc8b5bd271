// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.ag, obfuscated): the handheld trigger states.
package com.zebra.rfid.api3;

public enum ag {
	b
}
