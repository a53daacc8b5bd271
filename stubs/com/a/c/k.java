// Stands in for an obfuscated chart library's size mode of a widget (com.a.c.k).
package com.a.c;

public enum k {
    ABSOLUTE
}
