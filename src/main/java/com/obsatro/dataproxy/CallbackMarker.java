package com.obsatro.dataproxy;

/** Marker interface for the API's callback types: an argument of such a type is the call's
 * listener, and it is sent as null.
 */
public interface CallbackMarker
{
}
