// Stands in for the Zebra RFID API3 reader (com.zebra.rfid.api3.bg, obfuscated); none is ever created here.
package com.zebra.rfid.api3;

public abstract class bg {

	public Config h;
	public Actions i;
	public Events j;
	public Capabilities k;

	// Antenna power.
	public abstract void a(int power);

	// Whether it is connected.
	public abstract boolean b();

	// Connect.
	public abstract void c();

	// Reconnect.
	public abstract void d();

	// Disconnect.
	public abstract void e();

	public abstract static class Config {
		// The antenna and singulation settings.
		public j b;

		public abstract s c();

		public abstract void a(s mode);

		public abstract cy e();

		public abstract void a(boolean value);

		// Saves the settings.
		public abstract void d();
	}

	public abstract static class Actions {
		public Inventory a;
		// Tag access.
		public co b;
		// Pre-filters.
		public bc c;

		// Up to count of the tags read.
		public abstract cp[] b(int count);

		// Drops the tags read.
		public abstract void b();
	}

	public abstract static class Inventory {
		// Start.
		public abstract void a();

		// Stop.
		public abstract void b();
	}

	public abstract static class Events {
		public abstract void a(bq listener);

		public abstract void a(boolean value);

		public abstract void b(boolean value);
	}

	public abstract static class Capabilities {
		public FrequencyTables c;

		public abstract int[] c();

		public abstract int[] d();

		public abstract int[] e();

		public abstract boolean f();
	}

	public abstract static class FrequencyTables {
		public abstract int a();

		public abstract FrequencyTable a(int index);
	}

	public abstract static class FrequencyTable {
		public abstract int[] a();
	}
}
