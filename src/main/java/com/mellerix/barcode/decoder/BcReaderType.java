package com.mellerix.barcode.decoder;

/**
 * Reader type
 */
public enum BcReaderType {

	/**
	 * no reader (service code 0)
	 */
	None(0);

	private final int value;

	BcReaderType(int value) {
		this.value = value;
	}

	/**
	 * get Value
	 *
	 * @return int value
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * valueOf
	 *
	 * @param value int id, as the service's GetScannerType returns it
	 * @return BcReaderType; a code with no constant maps to None
	 */
	public static BcReaderType valueOf(int value) {
		for (BcReaderType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return None;
	}

}
