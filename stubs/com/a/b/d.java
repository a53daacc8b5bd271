// Stands in for an obfuscated chart library's pie segment (com.a.b.d): a title and a value.
package com.a.b;

public class d {

    private final String title;
    private final Number value;

    public d(String title, Number value) {
        this.title = title;
        this.value = value;
    }
}
