package com.mellerix.barcode.decoder;

/**
 * ISBT 128 concatenation.
 */
public enum ISBTConcatenationType {

	/**
	 * automatic concatenation
	 */
	Auto,

	/**
	 * not support
	 */
	NotSupport;

}
