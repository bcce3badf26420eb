/*
 * Runtime-permission helpers that return true when the permissions are already held, or when the
 * API level is below 23 so no runtime request is made. Otherwise they start the system request and
 * return false. The user's answer arrives later in the activity's onRequestPermissionsResult under
 * the given requestId.
 */
package com.lanvavik.app.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class PermissionUtils {

    /**
     * Asks in one request for whichever of camera, read storage and write storage are still
     * missing. For example, if only CAMERA is granted, the dialog covers just the two storage
     * permissions.
     */
    public static boolean requestCameraAndStoragePermissions(Activity activity, int requestId) {
        // check necessary permissions
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCameraCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int permissionReadExternalStorageCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWriteExternalStorageCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (permissionCameraCheck != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.CAMERA);

            if (permissionReadExternalStorageCheck != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionWriteExternalStorageCheck != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // only ask for these permissions if the list is not empty
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        requestId);
                return false;
            }
        }

        return true;
    } // requestCameraAndStoragePermissions()

    public static boolean requestReadStoragePermission(Activity activity, int requestId) {
        // explicitly request READ_EXTERNAL_STORAGE permission
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request, so whether a rationale is due makes no
                // difference here and no rationale is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            requestId);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            requestId);
                }
                return false;
            }
        }

        return true;
    } // requestReadStoragePermission()

}// PermissionUtils
