/*
 * Stand-in for the VK Android SDK's VKAccessToken (com.vk:androidsdk): what the stand-in login
 * hands on, the account's email (null when the account has none).
 */
package com.vk.sdk;

public class VKAccessToken {

    public final String email;

    VKAccessToken(String email) {
        this.email = email;
    }
}
