// Stands in for an obfuscated image-loader library's memory cache policy (com.d.a.p).
package com.d.a;

public enum p {
    NO_CACHE,
    NO_STORE
}
