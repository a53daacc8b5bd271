package com.mellerix.barcode.decoder;

/**
 * Result of a reader call. The service returns these as ints that are read as ordinals
 * (ClResult.values()[code]), so the declaration order is the service's code order.
 */
public enum ClResult {

	/**
	 * success
	 */
	S_OK,

	/**
	 * failure, or the service could not be reached
	 */
	S_ERR,

	/**
	 * a parameter is out of range; nothing was sent to the service
	 */
	Err_InvalidParameter,

	/**
	 * the symbology or setting is not supported
	 */
	Err_NotSupport;

}
