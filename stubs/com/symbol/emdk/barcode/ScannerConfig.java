// Stands in for the Zebra EMDK scanner settings (com.symbol.emdk.barcode): the decoder switches and options EmdkScanner sets.
package com.symbol.emdk.barcode;

/**
 * Only decoder settings are here; the EMDK config also holds reader and scan parameters.
 */
public class ScannerConfig {

	/**
	 * Every decoder here starts disabled, with zero lengths, whereas an EMDK config from getConfig
	 * carries the scanner's current settings.
	 */
	public DecoderParams decoderParams = new DecoderParams();

	public static class DecoderParams {
		public Decoder australianPostal = new Decoder();
		public Decoder aztec = new Decoder();
		public Decoder canadianPostal = new Decoder();
		public Decoder chinese2of5 = new Decoder();
		public Decoder codaBar = new Decoder();
		public Decoder code11 = new Decoder();
		public Decoder code93 = new Decoder();
		public Decoder d2of5 = new Decoder();
		public Decoder dataMatrix = new Decoder();
		public Decoder dutchPostal = new Decoder();
		public Decoder ean13 = new Decoder();
		public Decoder ean8 = new Decoder();
		public Decoder gs1Databar = new Decoder();
		public Decoder gs1DatabarExp = new Decoder();
		public Decoder gs1DatabarLim = new Decoder();
		public Decoder japanesePostal = new Decoder();
		public Decoder korean3of5 = new Decoder();
		public Decoder matrix2of5 = new Decoder();
		public Decoder maxiCode = new Decoder();
		public Decoder microPDF = new Decoder();
		public Decoder microQR = new Decoder();
		public Decoder msi = new Decoder();
		public Decoder pdf417 = new Decoder();
		public Decoder qrCode = new Decoder();
		public Decoder tlc39 = new Decoder();
		public Decoder triOptic39 = new Decoder();
		public Decoder upca = new Decoder();
		public Decoder usPlanet = new Decoder();
		public Decoder usPostNet = new Decoder();
		public Code128 code128 = new Code128();
		public Code39 code39 = new Code39();
		public I2of5 i2of5 = new I2of5();
		public Upce upce0 = new Upce();
		public Upce upce1 = new Upce();
		public UpcEanParams upcEanParams = new UpcEanParams();
	}

	public static class Decoder {
		public boolean enabled;
	}

	public static class Code128 extends Decoder {
		public boolean enableEan128;
		public boolean enableIsbt128;
	}

	public static class Code39 extends Decoder {
		public boolean fullAscii;
	}

	public static class I2of5 extends Decoder {
		public int length1;
		public int length2;
	}

	public static class Upce extends Decoder {
		public boolean reportCheckDigit;
	}

	public static class UpcEanParams {
		public boolean booklandCode;
		public boolean couponCode;
		public boolean supplemental2;
		public boolean supplemental5;
	}
}
