/*
 * Maps a received broadcast's action to one of two MagicActivity calls, turnOn or turnOff, by
 * comparing it with two string resources; any other action is ignored.
 */
package com.lanvavik.app.oreoHotSpot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvavik.app.oreoHotSpot.MagicActivity;

import io.fluenzity.app.R;

public class HotSpotIntentReceiver extends BroadcastReceiver {

    private static final String logTag = HotSpotIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Action names come from string resources. equals is called on the resource value, so a
        // null action matches neither and nothing happens.
        String intentActionTurnOn = context.getString(R.string.intent_action_turnon);
        String intentActionTurnOff = context.getString(R.string.intent_action_turnoff);
        Log.i(logTag, "Received intent: " + intent.toString());
        if (intent != null) {
            String action = intent.getAction();
            if (intentActionTurnOn.equals(action)) {
                MagicActivity.turnOn(context);
            } else if (intentActionTurnOff.equals(action)) {
                MagicActivity.turnOff(context);
            }
        }
    }
}
