/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android), which no registry serves: the app's
 * crash reports go to the log instead of the crash service.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
