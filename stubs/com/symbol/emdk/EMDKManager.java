// Stands in for the Zebra EMDK manager (com.symbol.emdk): no EMDK on this device, so getEMDKManager answers FAILURE.
package com.symbol.emdk;

import android.content.Context;

public abstract class EMDKManager {

	public interface EMDKListener {
		void onOpened(EMDKManager manager);

		void onClosed();
	}

	public enum FEATURE_TYPE {
		BARCODE
	}

	// No EMDK service here: the answer is FAILURE and the listener is never called.
	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		EMDKResults results = new EMDKResults();
		results.statusCode = EMDKResults.STATUS_CODE.FAILURE;
		return results;
	}

	public abstract Object getInstance(FEATURE_TYPE feature);

	public abstract void release();
}
