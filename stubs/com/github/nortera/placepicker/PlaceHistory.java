// Stand-in for a class of the place-picker library com.github.nortera.placepicker (jitpack only, no registry serves it).
package com.github.nortera.placepicker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The places picked lately, newest first, kept in SharedPreferences.
 */
public class PlaceHistory {

    private static final String PREFS = "place_history";
    private static final String KEY = "recent";
    private static final int MAX_ITEMS = 10;

    private static PlaceHistory instance;

    private final SharedPreferences prefs;
    private List<RecentSearch> recent;

    private PlaceHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        recent = new Gson().fromJson(prefs.getString(KEY, "[]"), new TypeToken<ArrayList<RecentSearch>>() {
        }.getType());
    }

    public static synchronized PlaceHistory getInstance(Context context) {
        if (instance == null) {
            instance = new PlaceHistory(context);
        }
        return instance;
    }

    public List<RecentSearch> getRecent() {
        return new ArrayList<>(recent);
    }

    /**
     * Moves the place to the top; the oldest one drops out beyond MAX_ITEMS.
     */
    public void addToHistory(RecentSearch search) {
        Iterator<RecentSearch> it = recent.iterator();
        while (it.hasNext()) {
            RecentSearch item = it.next();
            if (item.placeId != null && item.placeId.equals(search.placeId)) {
                it.remove();
            }
        }
        recent.add(0, search);
        while (recent.size() > MAX_ITEMS) {
            recent.remove(recent.size() - 1);
        }
        prefs.edit().putString(KEY, new Gson().toJson(recent)).apply();
    }
}
