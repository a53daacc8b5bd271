// Stands in for a Zebra RFID API3 listed reader device (com.zebra.rfid.api3.bn, obfuscated); none is ever listed here.
package com.zebra.rfid.api3;

public abstract class bn {

	// The reader's address.
	public abstract String b();

	// The reader.
	public abstract bg c();
}
