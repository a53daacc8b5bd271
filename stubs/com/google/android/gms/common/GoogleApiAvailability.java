// Stands in for Google Play services' GoogleApiAvailability (com.google.android.gms.common). The
// stand-ins of the services the code uses (location, instance ID, push messages) are part of the
// app, so the services are always available: isGooglePlayServicesAvailable answers SUCCESS, and
// there is no error for a user to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** No error of these stand-ins can be resolved by the user, so there is no dialog: null. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
