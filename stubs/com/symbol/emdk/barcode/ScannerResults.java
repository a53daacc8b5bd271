// Stands in for the Zebra EMDK result of a scan (com.symbol.emdk.barcode).
package com.symbol.emdk.barcode;

public enum ScannerResults {
	SUCCESS
}
