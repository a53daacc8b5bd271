// Stands in for an obfuscated image-loader library's disk cache policy (com.d.a.q).
package com.d.a;

public enum q {
    NO_CACHE,
    NO_STORE
}
