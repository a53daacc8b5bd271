// Stands in for an obfuscated chart library's bar renderer (com.a.e.c). A subclass answers the
// formatter of each series (a(index, series)). Drawing is not rebuilt: it draws nothing, and the
// bar style and width settings change nothing.
package com.a.e;

public abstract class c extends com.a.c.j {

    public enum d {
        SIDE_BY_SIDE
    }

    public enum e {
        FIXED_WIDTH
    }

    public c(r plot) {
    }

    public void a(d style) {
    }

    public void a(e style, float width) {
    }

    public abstract b a(int index, t series);
}
