// Stands in for Google Play services' GoogleApiClient (com.google.android.gms.common.api). The
// location services it is built with hand on to the platform's android.location: connecting
// succeeds when the context has the platform's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    private final Context context;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (context.getSystemService(Context.LOCATION_SERVICE) != null) {
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }
        return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
