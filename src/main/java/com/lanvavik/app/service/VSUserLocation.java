/*
 * Keeps the device's latest location in a started service and posts it as JSON, with stored
 * credentials and a device identifier, to the api/user_locations endpoint. The static
 * updateLocation entry point reaches the service only through instance, which onStartCommand sets
 * and onDestroy clears, so updates sent before start or after destroy do nothing. Each update
 * stores the location, refreshes deviceUuid, then sends the request asynchronously, only logging
 * failures and responses.
 */
package com.lanvavik.app.service;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;
import com.lanvavik.app.utility.VSTrafficStatsStateMachine;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class VSUserLocation extends Service {
    /**
     * Null whenever the service is not started.
     */
    private static VSUserLocation instance;
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Refreshed on every updateLocation call before registerUserLocation reads it, so each request
     * carries the current identifier.
     */
    private static String deviceUuid;
    /**
     * Created once as a copy and then updated in place with set, so later changes to the caller's
     * Location object never alter it.
     */
    Location lastLocation;
    String accessToken;
    String userId;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("VS_USER_LOCATION","UserService.onStartCommand");
        super.onStartCommand(intent,flags,startId);
        instance = VSUserLocation.this;
        // START_STICKY lets the system recreate a killed service; instance becomes non-null again
        // once onStartCommand runs.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e("VS_USER_LOCATION", "UserService.onCreate");
    }

    @Override
    public void onDestroy() {
        Log.e("VS_USER_LOCATION","UserService.onDestroy");
        instance = null;
        super.onDestroy();
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {

    }

    public static void updateLocation(Location location) {
        try {
            if(instance != null) {
                if(instance.lastLocation == null) {
                    instance.lastLocation = new Location(location);
                } else {
                    instance.lastLocation.set(location);
                }
                deviceUuid = VSTrafficStatsStateMachine.getUniqueId(instance);
                instance.registerUserLocation();
            }
        } catch (Exception e) {
            // Any exception from fetching the id or sending is logged and swallowed, so callers
            // never see a failure.
            Log.e("TAG", e.toString(), e);
        }
    }

    /**
     * Register user location on server via ws call
     */
    private void registerUserLocation(){
        Log.i("TAG","UserService.doVSRegisterUserLocation()");
        try {
            // With no network the update is dropped, and nothing retries it.
            if (!NetworkUtils.isConnectedToNetwork(this)){
                Log.d("VS_USER_LOCATION", "UserService.Not connected to Internet");
                return;
            }
            HashMap<String, String> params = new HashMap<>();

            // If either key store read or the parse fails, uidNum stays 0, so a missing or
            // non-numeric user id sends userId 0.
            int uidNum = 0;
            try {
                accessToken = KeyStoreUtils.getValue(this, "ksWe2xAccessToken");
                userId = KeyStoreUtils.getValue(this, "ksWe2xUserId");
                uidNum = Integer.parseInt(userId);
            } catch (Exception e) {
                Log.e("VS_USER_LOCATION", e.toString());
            }
            JSONObject json = new JSONObject();
            json.put("userId", uidNum);
            json.put("access_token", accessToken);
            json.put("uuid", deviceUuid);
            json.put("lat", lastLocation.getLatitude());
            json.put("lng", lastLocation.getLongitude());

            Request request = VSOkHttpClient.postJson("api/user_locations", json);
            // enqueue returns at once, and the callbacks run later on an OkHttp background thread,
            // so this method ends before the server replies.
            VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    String err = e.getMessage();
                    if (err != null) {
                        Log.e("VS_USER_LOCATION", err);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i("TAG", "UserService.doVSRegisterUserLocation: " + response);
                    // The body can be read only once; a reply that is not JSON makes the
                    // JSONObject constructor throw, which the inner catch only logs.
                    String resString = response.body().string();
                    try {
                        JSONObject res = new JSONObject(resString);
                        Log.d("VS_USER_LOCATION", res.toString());
                        if (res.has("userId")) {

                        } else if (res.has("error")) {

                        }
                    } catch (Exception e) {
                        Log.e("VS_USER_LOCATION", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("VS_USER_LOCATION", "UserService.doVSRegisterUserLocation: " + e.toString(), e);
        }
    }
}
