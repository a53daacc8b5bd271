// Stands in for the navigation app (package com.obsatro.navpad.navapp), a host program that
// cannot be had here: the Service that its client (com.obsatro.dataproxy.NavAppConnection) binds
// to. Each ApiMessage the client hands to its binder is read back from its JSON (the text that
// protocol levels below 5 write) and kept, e.g. a route with its destination; nothing is
// navigated. Two requests are answered in the transaction's reply, as JSON text packed as the
// client packs a call (request id, interface, method, args): a position request (startRequest)
// with the platform's last known GPS location (android.location.LocationManager; under the host,
// the location that the test sets), and an address lookup (requestWithOptions) with the first
// point that android.location.Geocoder finds for the address (under the host, its geocoder, the
// one kept in `geocoder`). With no location, or no point found, nothing is answered.
package com.obsatro.navpad.navapp;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationService extends Service {

	// The requests received, the first one first
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

	// The geocoder that address lookups go through
	public Geocoder geocoder;

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			try {
				JSONObject request = new JSONObject(data.readString());
				requests.add(request);
				if (request.getString("method").equals("startRequest")) {
					Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null)
						answer(request, reply, "RequestHandler", "onPosition", location.getLatitude(), location.getLongitude());
				} else if (request.getString("method").equals("requestWithOptions")) {
					final List<Address> found = new ArrayList<Address>();
					geocoder.getFromLocationName(request.getJSONArray("args").getJSONObject(0).getString("java.lang.String"), 1, new Geocoder.GeocodeListener() {
						public void onGeocode(List<Address> addresses) {
							found.addAll(addresses);
						}
					});
					if (!found.isEmpty())
						answer(request, reply, "Options", "onGeocode", found.get(0).getLatitude(), found.get(0).getLongitude());
				}
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
	};

	// Writes the answer to the request: the callback's method with the point as its GeoPoint
	private static void answer(JSONObject request, Parcel reply, String callback, String method, double latitude, double longitude) throws JSONException {
		JSONObject point = new JSONObject().put("getLatitude", latitude).put("getLongitude", longitude);
		JSONObject answer = new JSONObject().put("request-id", request.getInt("request-id"))
				.put("interface", "com.obsatro.navapi.GeoPoint$" + callback).put("method", method)
				.put("args", new JSONArray().put(new JSONObject().put("com.obsatro.navapi.GeoPoint", point)));
		reply.writeString(answer.toString());
	}

	@Override
	public void onCreate() {
		geocoder = new Geocoder(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
