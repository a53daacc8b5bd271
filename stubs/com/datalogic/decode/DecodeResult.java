// Stands in for the Datalogic decode API's read result (com.datalogic.decode); none is ever sent here.
package com.datalogic.decode;

public interface DecodeResult {
	String getText();

	BarcodeID getBarcodeID();
}
