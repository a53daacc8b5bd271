package com.mellerix.barcode.decoder;

/**
 * Codabar NOTIS editing type.
 */
public enum NOTISEditingType {

	/**
	 * no editing
	 */
	None,

	/**
	 * not support
	 */
	NotSupport;

}
