package com.mellerix.barcode.decoder;

/**
 * Codabar check digit verification algorithm.
 */
public enum CodabarDigitAlgorithm {

	/**
	 * no verification
	 */
	None,

	/**
	 * not support
	 */
	NotSupport;

}
