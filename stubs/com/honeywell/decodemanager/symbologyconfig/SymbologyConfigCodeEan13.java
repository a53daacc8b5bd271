// Stands in for the Honeywell decode manager's Ean13 settings (com.honeywell.decodemanager.symbologyconfig).
package com.honeywell.decodemanager.symbologyconfig;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class SymbologyConfigCodeEan13 extends SymbologyConfig {

	public void enableSymbology(boolean enable) {
	}

	public void enableCheckTransmit(boolean enable) {
	}

	public void enableAddenda2Digit(boolean enable) {
	}

	public void enableAddenda5Digit(boolean enable) {
	}
}
