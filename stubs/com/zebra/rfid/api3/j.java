// Stands in for the Zebra RFID API3 antenna settings (com.zebra.rfid.api3.j, obfuscated): per antenna, its config (b) and singulation (e).
package com.zebra.rfid.api3;

public abstract class j {

	// The number of antennas.
	public abstract int a();

	public abstract b a(int antenna);

	public abstract void a(int antenna, b config);

	public abstract e b(int antenna);

	public abstract void a(int antenna, e singulation);

	// An antenna's config: power, sensitivity and frequency indexes.
	public abstract static class b {
		public abstract int b();

		public abstract int c();

		public abstract int d();

		public abstract void a(int powerIndex);

		public abstract void b(int sensitivityIndex);

		public abstract void c(int frequencyIndex);
	}

	// An antenna's singulation settings; keeps what it is given.
	public class e {
		public final Action a = new Action();
		private bu session;
		private short tagPopulation;
		private short tagTransitTime;

		public bu a() {
			return session;
		}

		public void a(bu session) {
			this.session = session;
		}

		public short b() {
			return tagPopulation;
		}

		public void a(short tagPopulation) {
			this.tagPopulation = tagPopulation;
		}

		public short c() {
			return tagTransitTime;
		}

		public void b(short tagTransitTime) {
			this.tagTransitTime = tagTransitTime;
		}
	}

	// A singulation's state-aware action; keeps what it is given.
	public static class Action {
		private ai inventoryState;
		private bv slFlag;
		private boolean stateAware;

		public ai a() {
			return inventoryState;
		}

		public void a(ai inventoryState) {
			this.inventoryState = inventoryState;
		}

		public bv b() {
			return slFlag;
		}

		public void a(bv slFlag) {
			this.slFlag = slFlag;
		}

		public boolean c() {
			return stateAware;
		}

		public void a(boolean stateAware) {
			this.stateAware = stateAware;
		}
	}
}
