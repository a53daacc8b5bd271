// Stands in for the Honeywell AIDC SDK's barcode read event (com.honeywell.aidc); none is ever sent here.
package com.honeywell.aidc;

public abstract class BarcodeReadEvent {

	public abstract String getBarcodeData();

	public abstract String getCodeId();
}
