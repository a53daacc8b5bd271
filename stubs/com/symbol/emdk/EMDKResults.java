// Stands in for the Zebra EMDK result of a call (com.symbol.emdk).
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE {
		SUCCESS,
		FAILURE
	}

	public STATUS_CODE statusCode;
}
