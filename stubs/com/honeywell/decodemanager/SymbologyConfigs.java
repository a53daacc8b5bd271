// Stands in for the Honeywell decode manager's list of symbology settings (com.honeywell.decodemanager).
package com.honeywell.decodemanager;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class SymbologyConfigs {

	public void addSymbologyConfig(SymbologyConfig config) {
	}
}
