package com.milerel.kclientlibv40;

/**
 * Listener handed to the Star Micronics scanner (CDadosCarregados.starScanner). A reader sets
 * barcodeRead to false and waiting to true, switches the scanner to a single scan and waits on lock;
 * a read while it waits sets barcodeRead and wakes it. The barcode itself is then taken from the
 * scanner.
 */
public class ScanListener {

	volatile boolean barcodeRead = false;
	volatile boolean waiting = false;
	final Object lock = new Object();

	/**
	 * Called by the scanner when it has read a barcode.
	 */
	public void onBarcodeRead() {
		synchronized (lock) {
			if (waiting) {
				barcodeRead = true;
				lock.notifyAll();
			}
		}
	}
}
