// Stands in for a Zebra RFID API3 exception (com.zebra.rfid.api3.ax, obfuscated); never thrown here.
package com.zebra.rfid.api3;

public abstract class ax extends Exception {

	public abstract String b();

	public abstract String c();
}
