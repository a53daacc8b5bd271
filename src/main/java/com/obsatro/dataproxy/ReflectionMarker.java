/*
 * Empty class; ReflectionUtils treats any subtype of it as an info class.
 */
package com.obsatro.dataproxy;

public class ReflectionMarker {
}
