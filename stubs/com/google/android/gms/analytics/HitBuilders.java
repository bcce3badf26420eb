/*
 * Stand-in for Google Analytics v4's HitBuilders (play-services-analytics): a screen view hit, as
 * an empty parameter map since nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
