package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiMarker;
import com.obsatro.dataproxy.CallbackMarker;

/**
 * The base RouteRequest API.
 */
public interface RouteRequest extends ApiMarker
{
    /**
     * The callback interface for route requests.
     */
    public static interface RouteCallback extends CallbackMarker
    {
    }
}
