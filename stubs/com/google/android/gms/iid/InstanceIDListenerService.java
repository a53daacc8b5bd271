// Stands in for Google Play services' InstanceIDListenerService (com.google.android.gms.iid): the
// Service told when the instance ID tokens must be fetched again. The tokens of the InstanceID
// stand-in are made on the device and never expire, so onTokenRefresh is not called.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
