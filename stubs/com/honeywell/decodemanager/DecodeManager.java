// Stands in for the Honeywell decode manager (com.honeywell.decodemanager): no decoder here, so it never reports ready and never decodes.
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

public class DecodeManager {

	// No decoder service: the handler never gets the "ready" message, so the caller's wait for it times out.
	public DecodeManager(Context context, Handler handler) {
	}

	public void release() {
	}

	public void doDecode(int timeout) {
	}

	public void cancelDecode() {
	}

	public int disableSymbology(int symbologyId) {
		return 0;
	}

	public int enableSymbology(int symbologyId) {
		return 0;
	}

	public int setSymbologyConfigs(SymbologyConfigs configs) {
		return 0;
	}

	public int getSymbologyConfig(SymbologyConfig config, boolean current) {
		return 0;
	}
}
