package com.lanvavik.app.wifistate;

/**
 * Callback for Wi-Fi state change events
 */
public interface WifiStateCallback {
    /**
     * Receives the new state: true when enabled, false in any other state.
     */
    void onWifiStateChanged(boolean enabled);
}
