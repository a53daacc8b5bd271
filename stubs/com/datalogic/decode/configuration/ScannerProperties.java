// Stands in for the Datalogic decode API's scanner settings (com.datalogic.decode.configuration): the label settings DatalogicScanner sets.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

public class ScannerProperties {

	public DisplayNotification displayNotification = new DisplayNotification();
	public Format format = new Format();

	public static ScannerProperties edit(BarcodeManager manager) {
		return new ScannerProperties();
	}

	/**
	 * Applies nothing in this stub, whereas the Datalogic API applies the edited settings to the
	 * scanner.
	 */
	public void store(BarcodeManager manager, boolean persist) {
	}

	public static class DisplayNotification {
		public BooleanProperty enable = new BooleanProperty();
	}

	public static class Format {
		public TextProperty labelPrefix = new TextProperty();
		public TextProperty labelSuffix = new TextProperty();
		public BooleanProperty removeNonPrintableChars = new BooleanProperty();
	}

	public static class BooleanProperty {
		public void set(boolean value) {
		}
	}

	public static class TextProperty {
		public void set(String value) {
		}
	}
}
