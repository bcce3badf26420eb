/*
 * Stand-in for the Facebook SDK's AccessToken (facebook-core): what the stand-in login hands on
 * for the account a test set on LoginManager, that account's profile.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }
}
