// Stands in for an obfuscated chart library's XY series (com.a.e.t).
package com.a.e;

public interface t {
}
