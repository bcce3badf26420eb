/*
 * Sends device locations to a Handler given by the caller, using a Google Play services
 * GoogleApiClient and the fused location provider. The constructor calls connectClient. If
 * fine-location permission is missing, that method asks for it through Dexter and calls itself
 * again once it is granted; otherwise it builds and connects a new client. onConnected checks the
 * location settings: it shows the system resolution dialog when it can, and posts the last known
 * location when the settings are already met. onConnected also requests high-accuracy updates, and
 * onLocationChanged posts each one to the handler as Message.obj. onForeground reconnects and
 * onBackground disconnects.
 */
package com.lanvavik.app.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * One instance registers itself with the client as connection callback, failure listener and
 * location listener. The lint check is silenced because the permission is checked at run time in
 * connectClient, not where the location calls are made.
 */
@SuppressLint("MissingPermission")
public class MyLocationListener implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {


    private     Context                      context;
    /**
     * May be null. In that case the permission prompt and the settings dialog are both skipped.
     */
    private     Activity                     activity;
    /**
     * fetchLastLocation and onLocationChanged use this without a null check.
     */
    private     Handler                      handler;
    private     String                       tag = "TAG";
    /**
     * This is null until permission has been granted once, and connectClient replaces it on each
     * call.
     */
    private     GoogleApiClient              apiClient;
    private     LocationRequest              locationRequest;

    /**
     * Connects right away, so the context, and an activity if permission may need asking, must be
     * passed here. The setters only affect later calls.
     */
    public MyLocationListener(Context context , Activity activity,  Handler handler){
        Log.i("TAG", "MyLocationListener.constructor" );

        this.context  = context;
        this.activity = activity;
        this.handler  = handler;
        connectClient();
    }

    public void setContext(Context context){
        this.context=context;
    }

    public void setActivity(Activity activity){
        this.activity=activity;
    }

    public void setHandler(Handler handler){
        this.handler=handler;
    }



    /**
     * Any earlier client is torn down first, by removing its updates and disconnecting, so
     * repeated calls from onForeground or a permission grant leave only one client. Errors from
     * tearing down the old client are logged and ignored.
     */
    public void connectClient() {
        if( hasLocationPermission()) {
            Log.i("TAG", "MyLocationListener.onConnected ask to user connect" );
            try {
                if(apiClient != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    apiClient.disconnect();
                }
            } catch (Exception e) {
                Log.i("TAG","MyLocationListener.connect() "+ e.toString());
            }

            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            apiClient.connect();
        }else{
            Log.i("TAG", "MyLocationListener.onConnected Not permission" );
            // No client is built without permission. The grant callback below calls connectClient
            // again.
            requestLocationPermission();

        }
    }


    /**
     * Only fine location is checked. The result is a boxed Boolean.
     */
    public Boolean hasLocationPermission(){
         return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("TAG", "MyLocationListener.onConnected" );
        startLocationUpdates();
    }


    private void requestLocationPermission() {

        Log.i("TAG", "MyLocationListener.requestLocationPermission()" );

        // The system prompt needs an activity. Without one nothing is asked, and location stays
        // off until a later connectClient call.
        if(activity != null) {
            Dexter.withActivity(activity).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Log.i("TAG", "MyLocationListener.onPermissionGranted" );
                            connectClient();

                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Nothing retries after a denial. A later onForeground call asks
                            // again.
                            Log.i("TAG", "MyLocationListener.onPermissionDenied" );
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                       PermissionToken token) {
                            // The request goes straight to the system dialog, without any in-app
                            // rationale.
                            token.continuePermissionRequest();
                            Log.i("TAG", "MyLocationListener.onPermissionShouldBeShown" );
                        }
                    }).check();
        }
    }

    public boolean isLocationEnabled(Context context) {
        // On API 19 and above, any LOCATION_MODE except OFF counts as enabled, and a missing
        // setting counts as disabled. Older versions count any non-empty list of allowed providers
        // as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is a new method provided in API 19
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Old method of getting the location settings
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    public void stopLocationUpdates() {
        try {
            // This only acts on a connected client. If apiClient is null because permission was
            // never granted, the call throws NullPointerException and the catch logs it.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
                Log.i("TAG", "MyLocationListener.startLocationUpdates() stop");
            }
        } catch (Exception e) {
            Log.i("TAG","MyLocationListener  "+ e.toString(), e);
        }
    }

    public void onForeground() {
        try {
                connectClient();
                Log.i("TAG", "MyLocationListener.startLocationUpdates() priority map");
        } catch (Exception e) {
            Log.i("TAG","MyLocationListener.startLocationUpdates() priority map "+ e.toString());
        }
    }

    /**
     * True while the current client is connected. Nothing here checks whether updates were
     * actually requested.
     */
    public boolean isRunning() {
        return apiClient != null && apiClient.isConnected();
    }

    public void onBackground() {
        try {
            this.stopLocationUpdates();
        } catch (Exception e) {
            Log.i("TAG","MyLocationListener.startLocationUpdates() priority service "+ e.toString());
        }
    }

  protected void startLocationUpdates() {
        Log.i("TAG", "MyLocationListener.startLocationUpdates() startLocationUpdates() 1");
        try {
            // Asks for a high-accuracy fix about every 15 s, at most one update every 5 s, and
            // only after the device has moved at least 30 m.
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(15000)
                    .setSmallestDisplacement(30)
                    .setFastestInterval(5000);

            // The settings check runs asynchronously, and updates are requested right after it
            // without waiting. They are registered whether or not the user changes the settings.
            checkLocationSettings();
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (Exception e) {
            Log.i("TAG",e.toString(), e);
            // Crashlytics records the exception as non-fatal, so the app keeps running.
            Crashlytics.logException(e);
        }
        Log.i("TAG", "MyLocationListener.startLocationUpdates() startLocationUpdates() 2");

    }

    private void fetchLastLocation () {

        // The lookup is asynchronous. A location is posted only if the provider has one cached;
        // otherwise the method just logs.
        LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener((Location location) -> {
            if(location != null) {
                Log.i("TAG", "MyLocationListener.getLastLocation OK" );
                Message msg = new Message();
                msg.obj = location;
                handler.sendMessage(msg);

            }else{
                Log.i("TAG", "MyLocationListener.getLastLocation fail" );
            }
        });

    }


    private void checkLocationSettings() {
        Log.i("TAG", "MyLocationListener.askDialogForOnLocation()" );

        LocationSettingsRequest.Builder builder =  new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks for the settings dialog to be shown whenever the request cannot be met as it
        // stands.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(result -> {
            final Status status = result.getStatus();
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    Log.i("TAG", "MyLocationListener. All location settings are satisfied.");
                        fetchLastLocation();
                    break;
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    Log.i("TAG", "MyLocationListener.  Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                    Log.i(tag, "");
                    try {
                        if(activity != null) {
                            // The user's answer comes back to the activity's onActivityResult with
                            // request code 102.
                            status.startResolutionForResult(activity, 102);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        Log.i("TAG", "MyLocationListener. PendingIntent unable to execute request.");
                    }
                    break;
                // Any other status code falls through with no action.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Log.i("TAG", "MyLocationListener. PendingIntent unable to execute request. Location settings are inadequate, and cannot be fixed here. Dialog not created");
                    break;
            }
        });


    }

    @Override
   public void onConnectionSuspended(int i) {
        Log.i("TAG", "MyLocationListener.onConnectionSuspended" );
        // Reconnects the same client. onConnected then calls startLocationUpdates again.
        apiClient.connect();
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("TAG", "MyLocationListener.onConnectionFailed" );
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update becomes a new Message whose obj is the Location and whose what is the
        // default 0, so receivers identify it by the type of obj.
        Message msg = new Message();
        msg.obj = location;
        handler.sendMessage(msg);
        Log.i("TAG", "MyLocationListener.onLocationChanged: " + location.getAccuracy());
    }



}// class
