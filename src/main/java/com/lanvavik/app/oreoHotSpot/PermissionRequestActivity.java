package com.lanvavik.app.oreoHotSpot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permission request activity
 * Request permission to write system settings for API >=23
 * Request coarse location permission
 */
public abstract class PermissionRequestActivity extends Activity {
    /**
     * Both flags are recomputed in onCreate before being read.
     */
    private boolean locationGranted = false;
    private boolean settingsGranted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both requests start here; onPermissionsGranted() runs at once only when both are already
        // granted, otherwise it waits for the answers (onActivityResult, onRequestPermissionsResult).
        requestWriteSettings();
        requestLocationPermission();
        if (locationGranted && settingsGranted) {
            onPermissionsGranted();
        }
    }

    private void requestWriteSettings() {
        settingsGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this.getApplicationContext())) {
                settingsGranted = false;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + this.getPackageName()));
                // Request code 100 is matched in onActivityResult().
                this.startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Request coarse location permissions
     */
    private void requestLocationPermission() {
        locationGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationGranted = false;
            // This activity shows no rationale of its own, so the request is made even when one
            // should be shown (the user denied it before).
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    69);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location answer goes on through the request-69 branch of onActivityResult().
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        onActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result other than RESULT_OK reopens the write-settings screen; RESULT_OK moves on to
        // location if still needed.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                settingsGranted = true;
                if (!locationGranted) {
                    requestLocationPermission();
                }
            } else {
                requestWriteSettings();
            }
        }
        if (requestCode == 69) {
            if (resultCode == RESULT_OK) {
                locationGranted = true;
                if (!settingsGranted) {
                    requestWriteSettings();
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // asked again only while the system still shows the request (not after "don't ask again")
                requestLocationPermission();
            }
        }
        // The hook runs only when both flags are true.
        if (locationGranted && settingsGranted) {
            onPermissionsGranted();
        }
    }

    /**
     * Subclass hook called once write-settings and coarse location flags are both true.
     */
    abstract void onPermissionsGranted();
}
