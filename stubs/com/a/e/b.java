// Stands in for an obfuscated chart library's bar formatter (com.a.e.b): the fill and border
// colours of a bar series. A subclass names its bar renderer (a()) and makes it for an XY plot
// (a(plot)).
package com.a.e;

public abstract class b extends com.a.c.h<r> {

    private final int fillColor;
    private final int borderColor;

    public b(int fillColor, int borderColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }
}
