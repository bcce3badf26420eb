/*
 * Starts a view intent for a URI built from resource strings, with one host for on and one for
 * off. When this activity runs, the superclass first obtains write-settings and coarse-location
 * permission. After that, the launching intent is passed to HotSpotIntentService and the activity
 * finishes.
 */
package com.lanvavik.app.oreoHotSpot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.fluenzity.app.R;

public class MagicActivity extends PermissionRequestActivity {

    private static final String logTag = MagicActivity.class.getSimpleName();

    public static void turnOn(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.intent_data_scheme))
                .authority(context.getString(R.string.intent_data_host_turnon));
        Intent magicIntent = new Intent(Intent.ACTION_VIEW);
        magicIntent.setData(builder.build());
        // NEW_TASK is needed because the context passed in may not be an activity.
        magicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(magicIntent);
    }

    public static void turnOff(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.intent_data_scheme))
                .authority(context.getString(R.string.intent_data_host_turnoff));

        Intent magicIntent = new Intent(Intent.ACTION_VIEW);
        magicIntent.setData(builder.build());
        magicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(magicIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "onCreate");
    }

    /**
     * There is no UI to be shown, so immediately start intent service
     */
    @Override
    void onPermissionsGranted() {
        startHotSpotService();
    }

    private void startHotSpotService() {
        // Passes getIntent() so that the service receives the URI this activity was started with.
        HotSpotIntentService.start(this, getIntent());
        MagicActivity.this.finish();
    }
}
