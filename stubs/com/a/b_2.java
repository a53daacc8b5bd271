// Stands in for an obfuscated chart library's plot (com.a.b_2), the View that a pie or XY chart
// is. It keeps the series added to it and, for each formatter, the renderer the formatter makes
// (formatter a() and a(plot)), so the renderers can be looked up by class. Drawing is the
// library's own work and is not rebuilt: the plot draws nothing but its View background.
package com.a;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import com.a.c.h;
import com.a.c.j;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends View {

    public static class TextWidget {

        private final Paint paint = new Paint();

        public Paint c() {
            return paint;
        }
    }

    private String title;
    private final TextWidget titleWidget = new TextWidget();
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final List<Object> series = new ArrayList<>();
    private final List<j> renderers = new ArrayList<>();

    public b_2(Context context, String title) {
        super(context);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TextWidget getTitleWidget() {
        return titleWidget;
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    /** Sets the plot margins; nothing is laid out here. */
    public void a(float left, float top, float right, float bottom) {
    }

    /** Adds a series drawn with formatter; false when the series is already in the plot. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean a(Object item, h formatter) {
        if (series.contains(item)) {
            return false;
        }
        series.add(item);
        if (c(formatter.a()) == null) {
            renderers.add(formatter.a(this));
        }
        return true;
    }

    /** Removes every series. */
    public void c() {
        series.clear();
    }

    /** The renderer of the given class, or null when no formatter has made one. */
    public j c(Class<?> rendererClass) {
        for (j renderer : renderers) {
            if (renderer.getClass() == rendererClass) {
                return renderer;
            }
        }
        return null;
    }

    public List<j> getRendererList() {
        return renderers;
    }

    /** Redraws the plot. */
    public void e() {
        invalidate();
    }
}
