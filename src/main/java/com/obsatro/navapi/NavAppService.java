package com.obsatro.navapi;

import com.obsatro.dataproxy.ApiCall;
import com.obsatro.dataproxy.CallbackMarker;

/**
 * The base NavApp API where calls don't return anything.
 */
public interface NavAppService
{

    static interface Result extends CallbackMarker
    {
    }

    /**
     * This method starts a request.
     * @param callback
     *        - The handler for the callbacks from this request.
     * @see GeoPoint.RequestHandler
     */
    @ApiCall(type = ApiCall.ApiType.ONESHOT)
    void startRequest(GeoPoint.RequestHandler callback);

    /**
     * This method starts a request that delivers a result.
     * @param start
     *        - The location of the request.
     * @param name
     *        - The name for the request.
     * @param resultListener
     *        - The callback that handles the results from this request.
     * @see Result
     */
    @ApiCall(type = ApiCall.ApiType.ONESHOT)
    void startRequestWithResult(GeoPoint start, String name, Result resultListener);
}
