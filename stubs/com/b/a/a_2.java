// Stands in for an obfuscated track-point reader library (com.b.a.a_2): a(request, mode) reads
// the track points of the device that the request names. The device and its link are not here,
// so nothing is read: a answers null, which the caller counts as zero points.
package com.b.a;

public class a_2 {

    public enum a_3 {
        UNIX
    }

    public static c a(b request, a_3 timeMode) {
        return null;
    }
}
