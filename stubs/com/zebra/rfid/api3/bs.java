// Stands in for the Zebra RFID API3 status event (com.zebra.rfid.api3.bs, obfuscated); none is ever sent here.
package com.zebra.rfid.api3;

public abstract class bs {

	public StatusData a;

	public abstract static class StatusData {
		public BatteryData a;
		public HandheldData k;

		// The event type.
		public abstract ca a();
	}

	public abstract static class BatteryData {
		public abstract int a();

		public abstract boolean b();
	}

	public abstract static class HandheldData {
		// The trigger state.
		public abstract ag a();
	}
}
