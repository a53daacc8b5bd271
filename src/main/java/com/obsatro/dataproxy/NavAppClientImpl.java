/*
 * Implements the client entry point by giving out three service interfaces as dynamic proxies. All
 * three share one ClientInvocationHandler, which is built over a NavAppConnection and a
 * ClientCallbackRegistry, and that registry is also handed to the connection. disconnect closes
 * that shared handler. createPoint builds GeoPoint data objects locally at the SDK's own API
 * level.
 */
package com.obsatro.dataproxy;

import android.content.Context;

import com.obsatro.navapi.GeoPoint;
import com.obsatro.navapi.SdkInfo;
import com.obsatro.navapi.NavAppClient;
import com.obsatro.navapi.NavAppListener;
import com.obsatro.navapi.NavAppService;
import com.obsatro.navapi.OneShotRequests;
import com.obsatro.navapi.RouteService;
import com.obsatro.navui.api.logging.Logger;

import java.lang.reflect.Proxy;

/**
 * Implementation of the {@link NavAppClient} interface.
 */
public class NavAppClientImpl implements NavAppClient {
    private ClientInvocationHandler connection;
    private RouteService routePlanner;
    private NavAppService mapMatcher;
    private OneShotRequests session;

    /**
     * Binds to the navigation app; each call of the three services becomes an ApiMessage for it.
     */
    public NavAppClientImpl(Context context, NavAppListener listener) {
        // One registry instance is handed to both the connection and the invocation handler, so
        // both work on the same callback registrations.
        ClientCallbackRegistry registry = new ClientCallbackRegistry();
        connection = new ClientInvocationHandler(new NavAppConnection(context, registry), registry);
        // All three proxies use the same handler instance, so calls on any service go through the
        // single connection.
        routePlanner = (RouteService) Proxy.newProxyInstance(RouteService.class.getClassLoader(), new Class<?>[] {RouteService.class}, connection);
        mapMatcher = (NavAppService) Proxy.newProxyInstance(NavAppService.class.getClassLoader(), new Class<?>[] {NavAppService.class}, connection);
        session = (OneShotRequests) Proxy.newProxyInstance(OneShotRequests.class.getClassLoader(), new Class<?>[] {OneShotRequests.class}, connection);
    }

    @Override
    public void disconnect() {
        if (Logger.debugEnabled) {
            Logger.debug("NavAppClientImpl", "close");
        }
        // Closing the shared handler affects all three service proxies at once.
        connection.close();
    }

    @Override
    public RouteService getSession() {
        // Returns the RouteService proxy.
        return routePlanner;
    }

    @Override
    public NavAppService getService() {
        return mapMatcher;
    }

    @Override
    public OneShotRequests getCallbacks() {
        // Returns the OneShotRequests proxy.
        return session;
    }

    @Override
    public GeoPoint createPoint(double latitude, double longitude) {
        // The point is stamped with the SDK's compiled API level and is built without contacting
        // the navigation app.
        return GeoPointFactory.createGeoPoint(latitude, longitude, SdkInfo.Version.apiLevel);
    }
}
