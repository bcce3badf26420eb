/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine), which no registry serves: how
 * one series is drawn (line colour and width, fills under the line). Value labels and legend
 * items, which the app turns off, are not drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private float lineWidth = 1;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setShowLegendItem(boolean show) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fillOutsideLines.toArray(new FillOutsideLine[0]);
    }

    /** A filled area between the series line and the chart's bounds. */
    public static class FillOutsideLine {

        public enum Type {
            /** From the line down to the bottom of the chart, along the whole series. */
            BOUNDS_ALL
        }

        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
