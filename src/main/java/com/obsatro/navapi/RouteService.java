package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiCall;

/**
 * The base request API.
 * <p>
 * Generates the request from a client towards a server.
 * @see NavAppClient
 */
public interface RouteService {

    /**
     * Requests a route for the given point.
     */
    @ApiCall(type = ApiCall.ApiType.ONESHOT)
    void requestRoute(GeoPoint geoPoint, RouteRequest.RouteCallback callback);

}
