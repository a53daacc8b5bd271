// Stands in for the Star Micronics JAsura printer (com.StarMicronics.jasura, obfuscated names): no printer here, so connecting fails.
package com.StarMicronics.jasura;

import android.graphics.Bitmap;

public class JAPrinter {

	public static class Status {
		public boolean o;
		public boolean b;
	}

	// Connect: there is no printer, so it fails.
	public void a() {
		throw new IllegalStateException("No Star printer on this device");
	}

	public void b(int value) {
	}

	// The status: offline, as nothing is connected.
	public Status c() {
		Status status = new Status();
		status.b = true;
		return status;
	}

	public void a(Bitmap bitmap) {
	}

	public void a(boolean value) {
	}

	// Disconnect.
	public void b() {
	}
}
