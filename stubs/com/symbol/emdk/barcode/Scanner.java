// Stands in for the Zebra EMDK scanner (com.symbol.emdk.barcode); none is ever created here.
package com.symbol.emdk.barcode;

/**
 * The EMDK scanner's enable, read and config calls throw ScannerException; these declare none.
 */
public abstract class Scanner {

	public interface DataListener {
		void onData(ScanDataCollection scanDataCollection);
	}

	public interface StatusListener {
		void onStatus(StatusData statusData);
	}

	public enum TriggerType {
		HARD,
		SOFT_ONCE
	}

	public TriggerType triggerType;

	public abstract void addDataListener(DataListener listener);

	public abstract void removeDataListener(DataListener listener);

	public abstract void addStatusListener(StatusListener listener);

	public abstract void removeStatusListener(StatusListener listener);

	public abstract void enable();

	public abstract void disable();

	public abstract void read();

	public abstract void cancelRead();

	public abstract ScannerConfig getConfig();

	public abstract void setConfig(ScannerConfig config);
}
