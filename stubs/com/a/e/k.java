// Stands in for an obfuscated chart library's simple XY series (com.a.e.k): a list of values and a
// title.
package com.a.e;

import java.util.List;

public class k implements t {

    public enum a_2 {
        Y_VALS_ONLY
    }

    private final List<? extends Number> values;
    private final a_2 format;
    private String title;

    public k(List<? extends Number> values, a_2 format, String title) {
        this.values = values;
        this.format = format;
        this.title = title;
    }

    /** Sets the series title. */
    public void a(String title) {
        this.title = title;
    }
}
