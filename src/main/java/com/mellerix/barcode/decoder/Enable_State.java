package com.mellerix.barcode.decoder;

/**
 * State of an on/off setting.
 */
public enum Enable_State {

	/**
	 * disabled
	 */
	FALSE,

	/**
	 * enabled
	 */
	TRUE,

	/**
	 * not supported
	 */
	NotSupport;

}
