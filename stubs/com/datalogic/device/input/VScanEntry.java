// Stands in for the Datalogic device API's key entry (com.datalogic.device.input).
package com.datalogic.device.input;

public class VScanEntry {

	public VScanEntry(int keyCode) {
	}
}
