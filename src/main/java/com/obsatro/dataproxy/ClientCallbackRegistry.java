/*
 * Keeps the listener objects that API calls pass, keyed by an integer request ID, and routes each
 * answer back to its listener. register runs when a call goes out and returns the ID to put in the
 * message; dispatch runs with the reply, looks that ID up and invokes the named interface method
 * on the listener by reflection. One-shot listeners get a fresh ID each time and are dropped after
 * their answer, REGISTER reuses the ID of a listener already present, and UNREGISTER removes it.
 * IDs come from one counter shared by every instance.
 */
package com.obsatro.dataproxy;

import android.annotation.SuppressLint;

import com.obsatro.dataproxy.ApiCall.ApiType;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.logging.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains and manages a registry of callbacks for the NavAppClient.
 */
@SuppressLint("UseSparseArrays")
public class ClientCallbackRegistry
{
    /**
     * Shared by all registries, changed only in nextId and never reset by clear.
     */
    private static int nextRequestId;
    private Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    /**
     * Drops every pending and registered listener, so dispatch ignores any later answer for their
     * IDs.
     */
    void clear()
    {
        callbacks.clear();
    }

    /**
     * Returns the request ID to send with the call. Listeners are matched by identity, not equals,
     * so two equal but distinct objects get separate IDs.
     */
    int register(ApiCall api, Object callback)
    {
        int requestId;

        ApiCall.ApiType type = api.type();

        if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "> registerCallback() type[" + type + "]");

        if (!(ApiType.ONESHOT.equals(type) || ApiType.REGISTER.equals(type) || ApiType.UNREGISTER.equals(type)))
        {
            throw new ApiException("Unkown ApiType[" + type + "]");
        }

        if (ApiType.ONESHOT.equals(type))
        {
            requestId = nextId();

            if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "  adding oneshot callback requestId[" + requestId + "]");
            callbacks.put(requestId, new Callback(type, callback));
        }
        else
        {
            boolean unregistering = ApiType.UNREGISTER.equals(type);

            // 0 stands for not found here, which is why nextId never hands out 0.
            requestId = 0;
            for (Entry<Integer, Callback> cb : callbacks.entrySet())
            {
                Callback c = cb.getValue();
                if (c.listener == callback)
                {
                    requestId = cb.getKey();
                    if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "  found existing callback requestId[" + requestId + "]");
                    break;
                }
            }

            // A REGISTER for a new listener adds it; a REGISTER for a known one only returns its
            // ID, so repeated registration leaves a single entry.
            if (requestId == 0)
            {
                if (unregistering)
                {
                    throw new IllegalArgumentException("Trying to unregister Listener that hasn't been registered");
                }

                requestId = nextId();

                if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "  adding callback for REGISTER requestId[" + requestId + "]");
                callbacks.put(requestId, new Callback(type, callback));
            }
            else if (unregistering)
            {
                if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "  removing callback for UNREGISTER requestId[" + requestId + "]");
                // The removed listener's ID is still returned, so the unregister message carries
                // it.
                callbacks.remove(requestId);
            }
        }

        if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "< registerCallback() type[" + type + "] requestId[" + requestId + "] mCallbacks-size["
                + callbacks.size() + "]");
        return requestId;
    }

    /**
     * Hands an answer of the navigation app, packed as ReflectionObjectBuilder packs a reply to the
     * client, to the callback registered under its request ID; a one-shot callback is dropped
     * after its answer. Data objects among the arguments are rebuilt from their JSON.
     */
    void dispatch(JSONObject answer) throws JSONException
    {
        int requestId = answer.getInt("request-id");
        Callback c = callbacks.get(requestId);

        if (Logger.verboseEnabled) Logger.verbose("ClientCallbackRegistry", "  answer requestId[" + requestId + "] callback[" + c + "]");
        // An answer with an unknown ID, e.g. after clear or for a one-shot already answered, is
        // dropped.
        if (c == null)
        {
            return;
        }
        if (ApiType.ONESHOT.equals(c.type))
        {
            // Removed before invoking, so the entry is gone even if the listener throws.
            callbacks.remove(requestId);
        }

        JSONArray args = answer.getJSONArray("args");
        // Every public method of the named interface whose name matches is invoked, so overloads
        // sharing a name would each be called.
        for (Method method : ReflectionUtils.classForName(answer.getString("interface")).getMethods())
        {
            if (method.getName().equals(answer.getString("method")))
            {
                Class<?>[] paramTypes = method.getParameterTypes();
                Object[] values = new Object[paramTypes.length];
                for (int i = 0; i < paramTypes.length; i++)
                {
                    // Each argument is a one-key object keyed by the parameter's class name, e.g.
                    // a String parameter is read from the key java.lang.String.
                    Object value = args.getJSONObject(i).get(paramTypes[i].getName());
                    if (value == JSONObject.NULL)
                    {
                        value = null;
                    }
                    else if (ReflectionUtils.isDataObjectClass(paramTypes[i]))
                    {
                        value = new DataObjectHandler(paramTypes[i], (JSONObject) value).toProxy();
                    }
                    values[i] = value;
                }
                ReflectionUtils.invokeMethod(method, c.listener, values);
            }
        }
    }

    private static int nextId()
    {
        // Past Integer.MAX_VALUE the counter wraps to negative IDs; e.g. from -1 the next value
        // would be 0, so it is skipped and 1 is returned.
        int next = ++nextRequestId;
        if (next == 0)
        {
            // 0 is a special ID used to represent "no request ID" so never use it
            next = ++nextRequestId;
        }
        return next;
    }

    /**
     * One registry entry; the constructor rejects a null type or listener with ApiException, so
     * register fails here when given a null listener.
     */
    private static class Callback
    {
        final ApiType type;
        final Object listener;

        public Callback(ApiType type, Object listener)
        {
            if (type == null)
            {
                throw new ApiException("Callback must have a type");
            }
            if (listener == null)
            {
                throw new ApiException("Callback must have a callback");
            }
            this.type = type;
            this.listener = listener;
        }
    }
}
