// Stands in for the Zebra EMDK scanner status (com.symbol.emdk.barcode); none is ever sent here.
package com.symbol.emdk.barcode;

public abstract class StatusData {

	public enum ScannerStates {
		IDLE,
		WAITING,
		SCANNING,
		DISABLED,
		ERROR
	}

	public abstract ScannerStates getState();
}
