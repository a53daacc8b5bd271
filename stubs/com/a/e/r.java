// Stands in for an obfuscated chart library's XY plot (com.a.e.r): the plot stand-in with its
// graph, axis label and legend widgets and the axis settings the code makes. Drawing and layout
// are not rebuilt: the widgets hold the Paints the code sets up, nothing is laid out (the graph
// widget's margins and paddings are 0), and the axis settings change nothing. The axis labels are
// kept, as the code reads them back.
package com.a.e;

import android.content.Context;
import android.graphics.Paint;

import java.text.Format;

public class r extends com.a.b_2 {

    public static class GraphWidget {

        private final Paint backgroundPaint = new Paint();
        private final Paint gridBackgroundPaint = new Paint();
        private final Paint domainLabelPaint = new Paint();
        private final Paint rangeLabelPaint = new Paint();
        private final Paint domainGridLinePaint = new Paint();
        private final Paint rangeGridLinePaint = new Paint();
        private final Paint domainOriginLinePaint = new Paint();

        public Paint d() {
            return backgroundPaint;
        }

        public Paint m() {
            return gridBackgroundPaint;
        }

        public Paint q() {
            return domainLabelPaint;
        }

        public Paint r() {
            return rangeLabelPaint;
        }

        public Paint s() {
            return domainGridLinePaint;
        }

        public Paint t() {
            return rangeGridLinePaint;
        }

        public Paint y() {
            return domainOriginLinePaint;
        }

        public float h() {
            return 0;
        }

        public float i() {
            return 0;
        }

        public float j() {
            return 0;
        }

        public float k() {
            return 0;
        }

        public void b(float left, float top, float right, float bottom) {
        }

        public void e(float size) {
        }

        public void f(float size) {
        }

        public void g(float size) {
        }

        public void h(float size) {
        }

        public void l() {
        }
    }

    public static class LabelWidget {

        private final Paint labelPaint = new Paint();

        public Paint c() {
            return labelPaint;
        }

        public void a(float size, com.a.c.k mode) {
        }
    }

    public static class LegendWidget {

        private final Paint textPaint = new Paint();

        public Paint b() {
            return textPaint;
        }

        public void a(boolean visible) {
        }

        public void a(float size) {
        }

        public void a(float size, com.a.c.k mode) {
        }
    }

    private final GraphWidget graphWidget = new GraphWidget();
    private final LabelWidget domainLabelWidget = new LabelWidget();
    private final LabelWidget rangeLabelWidget = new LabelWidget();
    private final LegendWidget legendWidget = new LegendWidget();
    private String domainLabel = "";
    private String rangeLabel = "";

    public r(Context context, String title) {
        super(context, title);
    }

    public GraphWidget getGraphWidget() {
        return graphWidget;
    }

    public LabelWidget getDomainLabelWidget() {
        return domainLabelWidget;
    }

    public LabelWidget getRangeLabelWidget() {
        return rangeLabelWidget;
    }

    public LegendWidget getLegendWidget() {
        return legendWidget;
    }

    public String getDomainLabel() {
        return domainLabel;
    }

    public void setDomainLabel(String label) {
        domainLabel = label;
    }

    public String getRangeLabel() {
        return rangeLabel;
    }

    public void setRangeLabel(String label) {
        rangeLabel = label;
    }

    public void a(y mode, double value) {
    }

    public void a(Number value) {
    }

    public void b(Number min, Number max, d mode) {
    }

    public void c(Number max, d mode) {
    }

    public void d(Number min, d mode) {
    }

    public void setDomainStepMode(y mode) {
    }

    public void setDomainStepValue(double value) {
    }

    public void setDomainValueFormat(Format format) {
    }

    public void setTicksPerDomainLabel(int ticks) {
    }

    public void setTicksPerRangeLabel(int ticks) {
    }
}
