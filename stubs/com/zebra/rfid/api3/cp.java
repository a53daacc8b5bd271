// Stands in for the Zebra RFID API3 tag data (com.zebra.rfid.api3.cp, obfuscated); none is ever read here.
package com.zebra.rfid.api3;

public abstract class cp {

	// The tag id.
	public abstract String a();

	public abstract short b();

	public abstract int c();

	// The result of the access.
	public abstract b d();

	// The memory bank data read.
	public abstract String e();
}
