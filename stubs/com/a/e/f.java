// Stands in for an obfuscated chart library's line and point formatter (com.a.e.f): the line,
// vertex and fill colours of a line series. Its renderer is the plain renderer com.a.c.j, which
// draws nothing.
package com.a.e;

public class f extends com.a.c.h<r> {

    private final Integer lineColor;
    private final Integer vertexColor;
    private final Integer fillColor;

    public f(Integer lineColor, Integer vertexColor, Integer fillColor, Object pointLabelFormatter) {
        this.lineColor = lineColor;
        this.vertexColor = vertexColor;
        this.fillColor = fillColor;
    }

    @Override
    public Class<? extends com.a.c.j> a() {
        return com.a.c.j.class;
    }

    @Override
    public com.a.c.j a(r plot) {
        return new com.a.c.j();
    }
}
