package com.obsatro.dataproxy;

/** Marker interface for API data types.
 */
public interface ApiMarker
{
}
