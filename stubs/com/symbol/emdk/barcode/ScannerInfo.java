// Stands in for the Zebra EMDK description of a scanner (com.symbol.emdk.barcode); none is ever listed here.
package com.symbol.emdk.barcode;

public abstract class ScannerInfo {

	public abstract boolean isDefaultScanner();

	public abstract String getFriendlyName();
}
