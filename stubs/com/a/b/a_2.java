// Stands in for an obfuscated chart library's pie chart (com.a.b.a_2): the plot stand-in with its
// pie widget, which draws nothing.
package com.a.b;

import android.content.Context;

public class a_2 extends com.a.b_2 {

    public static class PieWidget {

        /** Sets the widget's top margin; nothing is laid out here. */
        public void e(float margin) {
        }
    }

    private final PieWidget pieWidget = new PieWidget();

    public a_2(Context context, String title) {
        super(context, title);
    }

    public PieWidget getPieWidget() {
        return pieWidget;
    }
}
