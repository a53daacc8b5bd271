// Stands in for an obfuscated chart library's boundary mode of an axis (com.a.e.d).
package com.a.e;

public enum d {
    FIXED
}
