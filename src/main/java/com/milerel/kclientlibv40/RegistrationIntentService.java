/*
 * Fetches a GCM registration token on the IntentService worker thread, reading the sender ID from
 * the terminal parameter "PUSH_NOTIFICATION_ANDROID_SENDER_ID" through
 * CDadosCarregados.mainDatabase. Progress is recorded in the "KClient" preferences. GMC_REGISTERED
 * is first reset to 0, then set to 1 with the token stored on success, or to -1 with an error
 * description when any exception is thrown.
 */
package com.milerel.kclientlibv40;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CDadosCarregados.mainDatabase != null) {
			// Only register once the main database is open
			SharedPreferences sharedPreferences = getSharedPreferences("KClient", Context.MODE_PRIVATE);
			sharedPreferences.edit().putInt("GMC_REGISTERED", 0).apply();
			try {
				DbCursor dbCursor = new DbCursor(CDadosCarregados.mainDatabase);
				String senderID = CUtil.getTerminalParameter(dbCursor, "PUSH_NOTIFICATION_ANDROID_SENDER_ID", null);
				if (this.getPackageName().equalsIgnoreCase("com.milerel.kclientv40"))
					senderID = "YOUR_GCM_SENDER_ID";
				InstanceID instanceID = InstanceID.getInstance(this);
				String token = instanceID.getToken(senderID, "GCM", null);
				sharedPreferences.edit().putString("GMC_REGISTER_TOKEN", token).apply();
				sharedPreferences.edit().putInt("GMC_REGISTERED", 1).apply();
			} catch (Exception e) {
				sharedPreferences.edit().putString("GMC_REGISTER_TOKEN_ERROR", CUtil.describeException(e)).apply();
				sharedPreferences.edit().putInt("GMC_REGISTERED", -1).apply();
			}
		}
	}
}
