// Stands in for a Zebra RFID API3 exception (com.zebra.rfid.api3.al, obfuscated); never thrown here.
package com.zebra.rfid.api3;

public abstract class al extends Exception {

	public abstract String a();

	public abstract String b();
}
