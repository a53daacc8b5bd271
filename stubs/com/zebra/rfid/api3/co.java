// Stands in for the Zebra RFID API3 tag access (com.zebra.rfid.api3.co, obfuscated): read (e), write (h), kill (c), lock (d) and password (i) parameters.
package com.zebra.rfid.api3;

public abstract class co {

	public abstract void a(e params, Object antennas, Object trigger);

	public abstract cp a(String tagId, e params, Object antennas);

	public abstract void a(h params, Object antennas, Object trigger);

	public abstract void a(String tagId, h params, Object antennas, Object trigger);

	public abstract void a(String tagId, i params, Object antennas);

	public abstract void b(String tagId, i params, Object antennas);

	public abstract void a(String tagId, c params, Object antennas);

	public abstract void a(String tagId, d params, Object antennas);

	// Stops the access running.
	public abstract void b();

	/**
	 * The setters of these parameter classes ignore their arguments, unlike the API3 access
	 * parameters, which keep the values for the access.
	 */
	public class c {
		public void a(long value) {
		}
	}

	public class d {
		public void a(long accessPassword) {
		}

		public void a(an target, ao privilege) {
		}
	}

	public class e {
		public void a(ar memoryBank) {
		}

		public void a(int count) {
		}

		public void b(int offset) {
		}

		public void a(long accessPassword) {
		}
	}

	public class h {
		public void a(ar memoryBank) {
		}

		public void b(int length) {
		}

		public void a(int offset) {
		}

		public void a(String data) {
		}

		public void a(long accessPassword) {
		}
	}

	public class i {
		public void a(long value) {
		}

		public void a(byte[] password) {
		}

		public void a(int length) {
		}
	}
}
