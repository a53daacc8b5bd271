// Stands in for the Datalogic decode API's barcode manager (com.datalogic.decode): no Datalogic scanner here, so creating one fails.
package com.datalogic.decode;

public class BarcodeManager {

	// No scanner on this device: the caller's catch reports that the scanner manager cannot be created.
	public BarcodeManager() {
		throw new UnsupportedOperationException("No Datalogic scanner on this device");
	}

	public void addReadListener(ReadListener listener) {
	}

	public void removeReadListener(ReadListener listener) {
	}

	public void release() {
	}

	public void enableSymbology(Symbology symbology, boolean enable) {
	}

	public boolean isSymbologyEnabled(Symbology symbology) {
		return false;
	}

	public void pressTrigger() {
	}

	public void releaseTrigger() {
	}
}
