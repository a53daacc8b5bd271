package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiMarker;
import com.obsatro.dataproxy.CallbackMarker;

/**
 * The basic geographic reference class used in the API.
 * <p>
 * Defines a position on the globe.
 * @see NavAppClient
 */
public interface GeoPoint extends ApiMarker
{
    /**
     * This method returns the latitude of the current GeoPoint.
     * @return The latitude of the point on the globe as a double.
     */
    double getLatitude();

    /**
     * This method returns the longitude of the current GeoPoint.
     * @return The longitude of the point on the globe as a double.
     */
    double getLongitude();

    /**
     * The options passed with a request.
     * @see OneShotRequests
     */
    static interface Options extends CallbackMarker
    {
        /** Delivers the point found for the request's address. */
        void onGeocode(GeoPoint destination);
    }

    /**
     * The handler passed to {@link NavAppService#startRequest}.
     * @see NavAppService
     */
    static interface RequestHandler extends CallbackMarker
    {
        /** Delivers the navigation app's current position. */
        void onPosition(GeoPoint position);
    }
}
