// Stands in for Google Play services' GcmListenerService (com.google.android.gms.gcm). Push
// messages come from a server that cannot be had here, so a message is given to the service
// directly: start it with an Intent whose extras are the message, "from" holding the sender and
// the other extras the data. As the real service does, it hands each message to
// onMessageReceived(from, data) on a thread of its own and stops when that returns.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        Bundle data = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
                        String from = data.getString("from");
                        data.remove("from");
                        onMessageReceived(from, data);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
