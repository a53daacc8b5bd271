package com.mellerix.barcode.decoder;

/**
 * UPC mode of composite codes.
 */
public enum UpcMode {

	/**
	 * always linked UPC
	 */
	AlwaysLinksUPC,

	/**
	 * not support
	 */
	NotSupport;

}
