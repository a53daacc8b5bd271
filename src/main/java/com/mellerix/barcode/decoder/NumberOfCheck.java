package com.mellerix.barcode.decoder;

/**
 * Number of Code11 check digits to verify.
 */
public enum NumberOfCheck {

	/**
	 * no check digit
	 */
	None,

	/**
	 * not support
	 */
	NotSupport;

}
