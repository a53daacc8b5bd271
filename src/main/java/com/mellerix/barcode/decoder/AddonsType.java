package com.mellerix.barcode.decoder;

/**
 * Decoding of UPC/EAN add-ons.
 */
public enum AddonsType {

	/**
	 * ignores add-ons
	 */
	IgnoresAddons,

	/**
	 * not support
	 */
	NotSupport;

}
