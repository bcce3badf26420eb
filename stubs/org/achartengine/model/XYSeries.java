/*
 * Stand-in for AChartEngine's XYSeries (org.achartengine), which no registry serves: a list of
 * (x, y) points; its title is not shown, as no legend is drawn.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
    }

    public void setTitle(String title) {
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
