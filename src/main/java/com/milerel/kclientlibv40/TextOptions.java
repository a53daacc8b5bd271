/*
 * Carries text alignment, prefix, suffix and maxLength; the defaults are 0, empty strings and -1.
 */
package com.milerel.kclientlibv40;

public class TextOptions {
    int align;
    String prefix;
    String suffix;
    int maxLength;

    public TextOptions() {
        align = 0;
        prefix = "";
        suffix = "";
        maxLength = -1;
    }
}
