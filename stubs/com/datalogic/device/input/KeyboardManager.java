// Stands in for the Datalogic device API's keyboard manager (com.datalogic.device.input): there are no scan keys to switch here.
package com.datalogic.device.input;

public class KeyboardManager {

	public void disableKey(VScanEntry key, boolean disable) {
	}
}
