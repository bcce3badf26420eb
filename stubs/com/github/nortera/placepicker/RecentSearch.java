// Stand-in for a class of the place-picker library com.github.nortera.placepicker (jitpack only, no registry serves it).
package com.github.nortera.placepicker;

import java.io.Serializable;

/**
 * A place chosen earlier: its place id and the text shown for it.
 */
public class RecentSearch implements Serializable {

    public String placeId;
    private String description;

    public RecentSearch(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
