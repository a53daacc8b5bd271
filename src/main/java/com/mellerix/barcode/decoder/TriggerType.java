package com.mellerix.barcode.decoder;

/**
 * Trigger type
 */
public enum TriggerType {

	/**
	 * level mode
	 */
	LevelMode(0),

	/**
	 * continuous Mode
	 */
	ContinuousMode(4),

	/**
	 * presentation Mode
	 */
	PresentationMode(7),

	/**
	 * auto aim Mode
	 */
	AutoAimMode(9),

	/**
	 * not support
	 */
	NotSupport(99);

	private final int value;

	TriggerType(int value) {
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
	 * @param value int id
	 * @return TriggerType
	 */
	public static TriggerType valueOf(int value) {
		TriggerType type;
		// Any code other than 0, 4, 7 or 9 maps to NotSupport instead of throwing, so 99
		// round-trips only through this default branch.
		switch (value) {
			case 0:
				type = LevelMode;
				break;
			case 4:
				type = ContinuousMode;
				break;
			case 7:
				type = PresentationMode;
				break;
			case 9:
				type = AutoAimMode;
				break;
			default:
				type = NotSupport;
				break;
		}
		return type;
	}

	/**
	 * Returns the same constructor code as getValue.
	 */
	public int value() {
		return value;
	}

}
