// Stands in for an obfuscated chart library's pie segment formatter (com.a.b.e): a segment's fill
// colour; its renderer is the pie renderer com.a.b.b.
package com.a.b;

public class e extends com.a.c.h<a_2> {

    private final Integer fillColor;

    public e(Integer fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public Class<? extends com.a.c.j> a() {
        return b.class;
    }

    @Override
    public com.a.c.j a(a_2 plot) {
        return new b();
    }
}
