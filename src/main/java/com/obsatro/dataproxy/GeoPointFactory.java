/*
 * Builds a GeoPoint data object by filling an empty JSON-backed handler with the given latitude
 * and longitude and returning its proxy.
 */
package com.obsatro.dataproxy;

import com.obsatro.navapi.GeoPoint;

public class GeoPointFactory {
    static GeoPoint createGeoPoint(double latitude, double longitude, int apiLevel) {
        // The handler starts from an empty JSON at the given level, so only the two coordinates
        // (plus api_level at modern levels) are stored.
        DataObjectHandler geoPointHandler = new DataObjectHandler(GeoPoint.class, apiLevel);
        // Properties are addressed by getter name, matching the keys that GeoPoint's getters read
        // back.
        geoPointHandler.setProperty("getLatitude", latitude);
        geoPointHandler.setProperty("getLongitude", longitude);
        return (GeoPoint) geoPointHandler.toProxy();
    }
}
