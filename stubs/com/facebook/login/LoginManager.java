/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login), a sign-in service that is not
 * rebuilt here. Its login screen is the intent it starts for result: handed back as the activity
 * result (through CallbackManager.onActivityResult), it answers onSuccess with a token that
 * carries the profile of the account a test set with setAccount, or onCancel when none is set.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    /** CallbackManagerImpl.RequestCodeOffset.Login */
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_PROFILE = "com.facebook.login.profile";

    private static LoginManager instance;
    private static JSONObject account;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * For tests: the Graph "me" profile (id, name, email, picture...) of the account that logs in
     * from now on; null makes login answer cancelled.
     */
    public static void setAccount(JSONObject profile) {
        account = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String profile = data == null ? null : data.getStringExtra(EXTRA_PROFILE);
            if (resultCode != Activity.RESULT_OK || profile == null) {
                callback.onCancel();
                return true;
            }
            try {
                callback.onSuccess(new LoginResult(new AccessToken(new JSONObject(profile))));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.toString()));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        if (account != null) {
            intent.putExtra(EXTRA_PROFILE, account.toString());
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // The stand-in keeps no signed-in state between logins.
    }
}
