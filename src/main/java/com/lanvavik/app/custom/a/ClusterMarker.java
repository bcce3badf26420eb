package com.lanvavik.app.custom.a;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.a.e;

public class ClusterMarker extends e {
    public ClusterMarker(MapView mapView) {
        super(mapView);
    }

    @Override
    public boolean a(MotionEvent event, MapView arg1) {
        // Only a true result from d() leads to handling; false is returned unchanged.
        boolean res=d(event, arg1);
        if(res) {
            // without a click listener, zoom in on the tapped marker
            if (o == null) {
                try {
                    arg1.getController().a(b(),
                            arg1.getZoomLevelDouble() + 2, null);
                }catch(Exception ex){}
                return true;
            } else {
                return o.a(this, arg1);
            }
        }
        return res;
    }

}
