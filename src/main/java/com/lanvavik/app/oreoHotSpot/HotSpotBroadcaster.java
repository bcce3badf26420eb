/*
 * Sends the hotspot on or off broadcast, with its action read from string resources, as one
 * explicit copy per receiver that the package manager resolves for that action.
 */
package com.lanvavik.app.oreoHotSpot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import io.fluenzity.app.R;

/**
 * Broadcast Intents to local receivers
 */
public class HotSpotBroadcaster {

    /**
     * Turn on Hotspot
     */
    public static void turnOn(Context context) {
        String intent_action = context.getString(R.string.intent_action_turnon);
        Intent broadcastIntent = new Intent(intent_action);
        broadcastToReceivers(context, broadcastIntent);
    }

    /**
     * Turn off hotspot
     */
    public static void turnOff(Context context) {
        String intent_action = context.getString(R.string.intent_action_turnoff);
        Intent broadcastIntent = new Intent(intent_action);
        broadcastToReceivers(context, broadcastIntent);
    }

    /**
     * Broadcast intent to receivers. Set intent component explicitly
     * for each matching receiver.
     */
    private static void broadcastToReceivers(Context context, Intent broadcastIntent) {
        PackageManager pm = context.getPackageManager();
        // If no receiver matches the action, nothing is sent.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(broadcastIntent, 0);
        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(broadcastIntent);
            // Each copy names one receiver's package and class, so manifest-declared receivers
            // still get it on Android 8.0 and later, where most implicit broadcasts are not
            // delivered to them.
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            context.sendBroadcast(explicit);
        }
    }
}
