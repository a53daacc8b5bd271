package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiMarker;

/**
 * The base RouteRequest API.
 */
public interface RouteRequest extends ApiMarker
{
    /**
     * The callback interface for route requests.
     */
    public static interface RouteCallback
    {
    }
}
