// Stands in for the Zebra RFID API3 pre-filters (com.zebra.rfid.api3.bc, obfuscated); the filters the code builds are a_2.
package com.zebra.rfid.api3;

public abstract class bc {

	// Removes all pre-filters.
	public abstract void b();

	public abstract void a(a_2 filter);

	// A pre-filter.
	public class a_2 {
		public final StateAwareAction a = new StateAwareAction();

		public void a(u filterAction) {
		}

		public void a(ar memoryBank) {
		}

		public void c(int value) {
		}

		public void b(int offsetBits) {
		}

		public void a(byte[] mask) {
		}
	}

	public static class StateAwareAction {
		public void a(by target) {
		}

		public void a(ck action) {
		}
	}
}
