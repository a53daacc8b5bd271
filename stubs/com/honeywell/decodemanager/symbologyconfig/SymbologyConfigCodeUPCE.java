// Stands in for the Honeywell decode manager's UPCE settings (com.honeywell.decodemanager.symbologyconfig).
package com.honeywell.decodemanager.symbologyconfig;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class SymbologyConfigCodeUPCE extends SymbologyConfig {

	public void enableSymbology(boolean enable) {
	}

	public void enableCheckTransmit(boolean enable) {
	}

	public void enableAddenda2Digit(boolean enable) {
	}

	public void enableAddenda5Digit(boolean enable) {
	}
}
