// Stand-in for a class of the place-picker library com.github.nortera.placepicker (jitpack only, no registry serves it).
package com.github.nortera.placepicker;

import java.io.Serializable;

/**
 * The place handed back to the caller of the picker.
 */
public class PlaceResult implements Serializable {

    public String placeId;
    public String description;
    public double latitude;
    public double longitude;

    public PlaceResult(String placeId, String description, double latitude, double longitude) {
        this.placeId = placeId;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
