package com.mellerix.barcode.decoder;

/**
 * Interleaved 2 of 5 check digit verification.
 */
public enum I20f5CheckDigitVerification {

	/**
	 * not verified
	 */
	Disable,

	/**
	 * not support
	 */
	NotSupport;

}
