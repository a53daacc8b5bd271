// Stands in for the Zebra EMDK scanned data (com.symbol.emdk.barcode); none is ever sent here.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public abstract class ScanDataCollection {

	public enum LabelType {
		UPCA,
		UPCE0,
		UPCE1,
		EAN13,
		EAN8,
		CODE39,
		TRIOPTIC39,
		CODABAR,
		D2OF5,
		MATRIX_2OF5,
		IATA2OF5,
		I2OF5,
		CODE11,
		CODE93,
		CODE128,
		MSI,
		GS1_DATABAR,
		GS1_DATABAR_LIM,
		GS1_DATABAR_EXP,
		CHINESE_2OF5,
		COMPOSITE_AB,
		COMPOSITE_C,
		US4STATE,
		US4STATE_FICS,
		USPOSTNET,
		USPLANET,
		AUSPOSTAL,
		UKPOSTAL,
		JAPPOSTAL,
		DUTCHPOSTAL,
		CANPOSTAL,
		DATAMATRIX,
		MAXICODE,
		PDF417,
		MICROPDF,
		QRCODE,
		MICROQR,
		AZTEC,
		WEBCODE,
		BOOKLAND,
		CODE32,
		ISBT128,
		KOREAN_3OF5,
		TLC39,
		OCR,
		SIGNATURE,
		DATABAR_COUPON,
		COUPON,
		EAN128
	}

	/**
	 * The EMDK's ScanData also gives the scan's timestamp; here only data and label type are
	 * offered.
	 */
	public abstract static class ScanData {

		public abstract String getData();

		public abstract LabelType getLabelType();
	}

	public abstract ScannerResults getResult();

	public abstract ArrayList<ScanData> getScanData();
}
