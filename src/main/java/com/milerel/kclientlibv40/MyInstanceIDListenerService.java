package com.milerel.kclientlibv40;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A token refresh restarts RegistrationIntentService, which fetches a new token.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		// This notification fires when we need to re-subscribe / register our device with Google.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}
}
