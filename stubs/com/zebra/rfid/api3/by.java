// Stands in for a constant set of the Zebra RFID API3 (com.zebra.rfid.api3.by, obfuscated): the target of a pre-filter's state-aware action.
package com.zebra.rfid.api3;

public enum by {
	m
}
