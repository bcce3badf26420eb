/*
 * Stand-in for the Facebook SDK's GraphRequest (facebook-core). The Graph API is not here: a
 * "me" request answers, on the main thread, with the fields that its "fields" parameter asks for
 * from the profile of the account that the token was made for.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    // "picture.width(200)" asks for the field "picture".
                    String name = field.trim().split("[.(]")[0];
                    if (accessToken.profile.has(name)) {
                        me.put(name, accessToken.profile.get(name));
                    }
                }
            } catch (JSONException e) {
                callback.onCompleted(null, new GraphResponse(null, e.toString()));
                return;
            }
            callback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
