package com.mellerix.barcode.decoder;

/**
 * Decoding of mirrored DataMatrix images.
 */
public enum MatrixMirrorImage {

	/**
	 * never
	 */
	Never,

	/**
	 * not support
	 */
	NotSupport;

}
