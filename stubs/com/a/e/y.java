// Stands in for an obfuscated chart library's step mode of an axis (com.a.e.y).
package com.a.e;

public enum y {
    INCREMENT_BY_VAL
}
