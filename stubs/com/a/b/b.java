// Stands in for an obfuscated chart library's pie renderer (com.a.b.b), made by the pie segment
// formatter com.a.b.e. Drawing is not rebuilt: it draws nothing.
package com.a.b;

public class b extends com.a.c.j {

    public enum a_2 {
        PERCENT
    }

    /** Sets the size of the hole in the pie; nothing is drawn here. */
    public void a(float size, a_2 mode) {
    }
}
