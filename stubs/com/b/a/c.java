// Stands in for an obfuscated track-point reader library's result (com.b.a.c): the number of
// points read, their values and the data length.
package com.b.a;

public class c {

    private final int count;
    private final float[] data;
    private final float length;

    c(int count, float[] data, float length) {
        this.count = count;
        this.data = data;
        this.length = length;
    }

    public int a() {
        return count;
    }

    public float b() {
        return length;
    }

    public float[] c() {
        return data;
    }
}
