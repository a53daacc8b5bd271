// Stands in for the Honeywell decode manager's decode result (com.honeywell.decodemanager.barcode), sent as a Message's obj.
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
	public String barcodeData;
	public byte codeId;
}
