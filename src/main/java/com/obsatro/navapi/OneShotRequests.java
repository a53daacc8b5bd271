package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiCall;

/**
 * The base NavApp API where calls don't return anything.
 */
public interface OneShotRequests
{
    /**
     * Sends a one-shot request.
     * @param name
     *        - The name for the request.
     * @param navigateMode
     *        - The navigation mode.
     * @param startupOption
     *        - The request options.
     */
    @ApiCall(type = ApiCall.ApiType.ONESHOT)
    void requestWithOptions(String name, int navigateMode, GeoPoint.Options startupOption);
}
