// Stands in for an obfuscated chart library's formatter (com.a.c.h): the style a series is drawn
// with, which names its renderer class (a()) and makes the renderer for a plot (a(plot)).
package com.a.c;

public abstract class h<P extends com.a.b_2> {

    public abstract Class<? extends j> a();

    public abstract j a(P plot);
}
