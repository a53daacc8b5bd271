// Stands in for the Zebra RFID API3 sessions (com.zebra.rfid.api3.bu, obfuscated): four sessions, numbered by e.
package com.zebra.rfid.api3;

public final class bu {

	public static final bu a = new bu(0);
	public static final bu b = new bu(1);
	public static final bu c = new bu(2);
	public static final bu d = new bu(3);

	public final int e;

	private bu(int e) {
		this.e = e;
	}

	// The session numbered e, or null.
	public static bu a(int e) {
		for (bu session : new bu[] {a, b, c, d}) {
			if (session.e == e) return session;
		}
		return null;
	}
}
