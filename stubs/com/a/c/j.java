// Stands in for an obfuscated chart library's renderer (com.a.c.j), which draws the series of a
// plot. Drawing is not rebuilt: a renderer draws nothing.
package com.a.c;

public class j {
}
