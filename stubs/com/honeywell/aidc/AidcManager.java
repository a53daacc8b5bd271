// Stands in for the Honeywell AIDC SDK's manager (com.honeywell.aidc): no AIDC service here, so create never calls back.
package com.honeywell.aidc;

import android.content.Context;

public abstract class AidcManager {

	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	// There is no AIDC service to bind to, so onCreated never comes (the caller's wait times out).
	public static void create(Context context, CreatedCallback callback) {
	}

	public abstract BarcodeReader createBarcodeReader();

	public abstract void close();
}
