package com.obsatro.dataproxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The transport of the client's messages: binds to the navigation app's service and hands each
 * ApiMessage to its binder in a Parcel. Messages sent before the binding is made wait for it.
 * The navigation app's answer to a message, if it has one, comes back in the transaction's reply
 * as JSON text and goes to the registry, which hands it to the request's callback.
 */
class NavAppConnection implements MessageListener, ServiceConnection {
    static final String NAVAPP_PACKAGE = "com.obsatro.navpad.navapp";

    private final Context context;
    private final ClientCallbackRegistry registry;
    private final List<ApiMessage> pending = new ArrayList<ApiMessage>();
    private IBinder service;

    NavAppConnection(Context context, ClientCallbackRegistry registry) {
        this.context = context.getApplicationContext();
        this.registry = registry;
        if (!this.context.bindService(new Intent().setPackage(NAVAPP_PACKAGE), this, Context.BIND_AUTO_CREATE)) {
            throw new ApiException("Can't bind to " + NAVAPP_PACKAGE);
        }
    }

    @Override
    public synchronized void onMessage(ApiMessage apiMessage) {
        if (service == null) {
            pending.add(apiMessage);
        } else {
            send(apiMessage);
        }
    }

    /**
     * ClientInvocationHandler.close calls this: the binding ends.
     */
    @Override
    public void onConnected() {
        context.unbindService(this);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = binder;
        if (service != null) {
            for (ApiMessage apiMessage : pending) {
                send(apiMessage);
            }
            pending.clear();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private void send(ApiMessage apiMessage) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            apiMessage.writeToParcel(data, 0);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            if (reply.dataAvail() > 0) {
                registry.dispatch(new JSONObject(reply.readString()));
            }
        } catch (RemoteException e) {
            if (Logger.errorEnabled) Logger.error("NavAppConnection", "message not delivered: " + e);
        } catch (JSONException e) {
            if (Logger.errorEnabled) Logger.error("NavAppConnection", "answer not read: " + e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
