// Stands in for the Honeywell AIDC SDK's barcode reader (com.honeywell.aidc); none is ever created here.
package com.honeywell.aidc;

import java.util.List;

public abstract class BarcodeReader {

	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	public abstract void setProperty(String name, String value) throws UnsupportedPropertyException;

	public abstract void setProperty(String name, boolean value) throws UnsupportedPropertyException;

	public abstract boolean getBooleanProperty(String name) throws UnsupportedPropertyException;

	public abstract void addBarcodeListener(BarcodeListener listener);

	public abstract void removeBarcodeListener(BarcodeListener listener);

	public abstract void addTriggerListener(TriggerListener listener);

	public abstract void claim() throws ScannerUnavailableException;

	public abstract void release();

	public abstract void close();

	public abstract List<String> getProfileNames();

	public abstract void loadProfile(String name);

	public abstract void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException;

	public abstract void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException;

	public abstract void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException;
}
