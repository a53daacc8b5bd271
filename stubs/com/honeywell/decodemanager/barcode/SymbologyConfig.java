// Stands in for the Honeywell decode manager's settings of one symbology (com.honeywell.decodemanager.barcode).
package com.honeywell.decodemanager.barcode;

public class SymbologyConfig {
	public int Mask;
	public int Flags;

	public SymbologyConfig(int symbologyId) {
	}

	protected SymbologyConfig() {
	}
}
