// Stands in for the Star Micronics JAsura barcode scanner (com.StarMicronics.jasura.b, obfuscated names): no scanner here, so connecting fails.
package com.StarMicronics.jasura;

public class b {

	public enum a_2 {
		JABARCODE_MODE_AUTO,
		JABARCODE_MODE_OFF,
		JABARCODE_MODE_SCAN_ONCE
	}

	// Connect: there is no scanner, so it fails.
	public void a() {
		throw new IllegalStateException("No Star barcode scanner on this device");
	}

	// The listener that is told of reads; none come here.
	public void a(Object listener) {
	}

	// Disconnect.
	public void b() {
	}

	public void a(a_2 mode) {
	}

	public void a(int timeoutMillis) {
	}

	public a_2 d() {
		return a_2.JABARCODE_MODE_OFF;
	}

	// The last barcode read: none.
	public String c() {
		return null;
	}
}
