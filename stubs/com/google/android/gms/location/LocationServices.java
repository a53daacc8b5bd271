// Stands in for Google Play services' LocationServices (com.google.android.gms.location): the
// location API a GoogleApiClient is built with; it hands on to the platform's android.location.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Void> API = new Api<Void>();
}
