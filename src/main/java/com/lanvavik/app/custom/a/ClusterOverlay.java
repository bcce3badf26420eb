package com.lanvavik.app.custom.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Base overlay that groups markers into clusters. Drawing and touch handling go through each
 * cluster's representative marker.
 */
public abstract class ClusterOverlay extends Overlay {

    protected ArrayList<ClusterMarker> markers = new ArrayList<ClusterMarker>();

    protected Bitmap icon;
    protected Point tempPoint = new Point();

    protected ArrayList<Cluster> clusters = new ArrayList<Cluster>();

    /**
     * -1 matches no zoom level, so the first draw always builds clusters.
     */
    protected int lastZoom = -1;

    public ClusterOverlay() {
        super();
    }

    /**
     * Set the icon that will be used when displaying markers
     *
     * @param icon
     *            The bitmap to use for the marker
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Adds a marker to the group
     *
     * @param marker
     *            The marker
     */
    public void add(ClusterMarker marker) {
        markers.add(marker);
    }

    /**
     * Get the list of markers
     *
     * @return The list of markers
     */
    public ArrayList<ClusterMarker> getMarkers() {
        // Returns the live list. Markers added after a build show up only once the zoom level
        // changes and clusters are rebuilt.
        return markers;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        int newZoom = mapView.getZoomLevel();
        // Rebuilds only when the zoom changes and isAnimating() is false. If it is true, lastZoom is left
        // alone, so the next draw tries again. Panning at the same zoom keeps the old clusters.
        if(newZoom != lastZoom &&  !mapView.isAnimating()) {
            clusters = buildClusters(mapView);
            // draw the new clusters
            drawClusters(clusters, canvas, mapView);
            lastZoom = newZoom;
        }
        // This dereferences every representative, so drawClusters must set one for each cluster.
        for(Cluster cluster : clusters) {
            ClusterMarker marker = cluster.getRepresentative();
            marker.draw(canvas, mapView, shadow);
        }
    }

    /**
     * Build clusters for the current map view
     */
    public abstract ArrayList<Cluster> buildClusters(MapView mapView);

    /**
     * Draw clusters in the given canvas
     */
    public abstract void drawClusters(ArrayList<Cluster> clusters, Canvas canvas, MapView mapView);

    /**
     * Iterates the clusters from last to first, so the topmost one is hit first.
     */
    public Iterable<Cluster> getClusters() {
        return new Iterable<Cluster>() {

            @Override
            public Iterator<Cluster> iterator() {
                // Starts past the end so previous() yields the last cluster first. remove()
                // deletes from clusters itself.
                final ListIterator<Cluster> cursor = clusters.listIterator(clusters.size());
                return new Iterator<Cluster>() {
                    @Override
                    public Cluster next() {
                        return previousCluster();
                    }
                    @Override
                    public boolean hasNext() {
                        return cursor.hasPrevious();
                    }
                    public Cluster previousCluster() {
                        return cursor.previous();
                    }
                    @Override
                    public void remove() {
                        cursor.remove();
                    }
                };
            }
        };
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Log.i("TAG","Cluster.onSingleTapConfirmed");
        // Clusters added later are drawn on top and are tried first. The first representative that
        // accepts the tap stops the search.
        for (Cluster cluster : getClusters()) {
            ClusterMarker marker = cluster.getRepresentative();
            if (marker.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        Log.i("TAG","Cluster.onLongPress");
        for (Cluster cluster : getClusters()) {
            ClusterMarker marker = cluster.getRepresentative();
            if (marker.onLongPress(event, mapView)) return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        Log.i("TAG","Cluster.onTouchEvent");
        for (Cluster cluster : getClusters()) {
            ClusterMarker marker = cluster.getRepresentative();
            if (marker.onTouchEvent(event, mapView)) return true;
        }
        return false;
    }

}
