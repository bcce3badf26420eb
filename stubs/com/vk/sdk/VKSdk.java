/*
 * Stand-in for the VK Android SDK's VKSdk (com.vk:androidsdk), a sign-in service that is not
 * rebuilt here. Its login screen is the intent that login starts for result: handed back as the
 * activity result, onActivityResult answers onResult with a token carrying the email of the
 * account that a test set with setAccount, or onError (cancelled) when none is set.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiUserFull;

public final class VKSdk {

    private static final int LOGIN_REQUEST_CODE = 61992;

    private static VKApiUserFull account;
    private static String accountEmail;
    private static boolean loggedIn;

    private VKSdk() {
    }

    /**
     * For tests: the VK account (and its email, which may be null) that logs in from now on; a null
     * user makes login answer cancelled.
     */
    public static void setAccount(VKApiUserFull user, String email) {
        account = user;
        accountEmail = email;
    }

    /** The user that the stand-in VK API answers with: the logged-in account, or null. */
    public static VKApiUserFull getLoggedInUser() {
        return loggedIn ? account : null;
    }

    public static void initialize(Context applicationContext) {
        // The stand-in has nothing to set up.
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent("com.vk.sdk.LOGIN");
        if (account != null) {
            intent.putExtra("user_id", String.valueOf(account.id));
            intent.putExtra("email", accountEmail);
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
            VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("user_id") != null) {
            loggedIn = true;
            callback.onResult(new VKAccessToken(data.getStringExtra("email")));
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }
}
