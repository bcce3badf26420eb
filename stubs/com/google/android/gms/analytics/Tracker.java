/*
 * Stand-in for Google Analytics v4's Tracker (play-services-analytics): keeps nothing and sends
 * nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
        // Nothing is sent: there is no analytics service here.
    }
}
