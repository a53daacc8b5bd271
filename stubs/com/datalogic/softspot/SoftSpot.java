// Stands in for the Datalogic on-screen scan button (com.datalogic.softspot): there is none here, so it is never enabled.
package com.datalogic.softspot;

import android.content.Context;

public class SoftSpot {

	public SoftSpot(Context context) {
	}

	public boolean isEnabled() {
		return false;
	}

	public void setEnabled(boolean enabled) {
	}
}
