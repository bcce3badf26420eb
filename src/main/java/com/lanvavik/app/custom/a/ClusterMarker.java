package com.lanvavik.app.custom.a;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ClusterMarker extends Marker {
    public ClusterMarker(MapView mapView) {
        super(mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // Only a true result from hitTest() leads to handling; false is returned unchanged.
        boolean res=hitTest(event, mapView);
        if(res) {
            // without a click listener, zoom in on the tapped marker
            if (mOnMarkerClickListener == null) {
                try {
                    mapView.getController().animateTo(getPosition(),
                            mapView.getZoomLevelDouble() + 2, null);
                }catch(Exception ex){}
                return true;
            } else {
                return mOnMarkerClickListener.onMarkerClick(this, mapView);
            }
        }
        return res;
    }

}
