package com.mellerix.barcode.decoder;

/**
 * ISBN format of the Bookland conversion.
 */
public enum ISBNFormat {

	/**
	 * ISBN-10
	 */
	ISBN_10,

	/**
	 * not support
	 */
	NotSupport;

}
