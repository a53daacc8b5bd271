// Stands in for the navigation app (package com.obsatro.navpad.navapp), a host program that
// cannot be had here: the Service that its client (com.obsatro.dataproxy.NavAppConnection) binds
// to. Each ApiMessage the client hands to its binder is read back from its JSON (the text that
// protocol levels below 5 write) and kept, e.g. a route with its destination; nothing is
// navigated and nothing is answered.
package com.obsatro.navpad.navapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationService extends Service {

	// The requests received, the first one first
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			try {
				requests.add(new JSONObject(data.readString()));
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
