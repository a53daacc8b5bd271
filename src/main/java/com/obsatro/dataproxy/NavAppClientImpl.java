package com.obsatro.dataproxy;

import com.obsatro.navapi.GeoPoint;
import com.obsatro.navapi.SdkInfo;
import com.obsatro.navapi.NavAppClient;
import com.obsatro.navapi.NavAppService;
import com.obsatro.navapi.OneShotRequests;
import com.obsatro.navapi.RouteService;
import com.obsatro.navui.api.logging.Logger;

/**
 * Implementation of the {@link NavAppClient} interface.
 */
public class NavAppClientImpl implements NavAppClient {
    private ClientInvocationHandler connection;
    private RouteService routePlanner;
    private NavAppService mapMatcher;
    private OneShotRequests session;

    @Override
    public void disconnect() {
        if (Logger.debugEnabled) {
            Logger.debug("NavAppClientImpl", "close");
        }
        connection.close();
    }

    @Override
    public RouteService getSession() {
        return routePlanner;
    }

    @Override
    public NavAppService getService() {
        return mapMatcher;
    }

    @Override
    public OneShotRequests getCallbacks() {
        return session;
    }

    @Override
    public GeoPoint createPoint(double latitude, double longitude) {
        return GeoPointFactory.createGeoPoint(latitude, longitude, SdkInfo.Version.apiLevel);
    }
}
