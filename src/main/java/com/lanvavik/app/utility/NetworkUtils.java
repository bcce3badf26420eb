package com.lanvavik.app.utility;

import android.content.Context;

import com.lanvavik.app.activity.BaseActivity;

import io.fluenzity.app.R;

import java.security.SecureRandom;

public class NetworkUtils {
    public static Boolean isNetworkAvailable(Context context) {
        Boolean hasConnected = NetworkUtils2.isConnectedToNetwork(context);
        // context is cast only when offline, so it must be a BaseActivity whenever the network may
        // be down.
        if (!hasConnected) {
            ((BaseActivity)context).showError("Error", context.getString(R.string.error_internet));
        }
        return hasConnected;
    }

    static SecureRandom rnd = new SecureRandom();
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Draws from the 62 characters of ALPHABET with SecureRandom. len 0 gives "", and a negative len
     * throws.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
