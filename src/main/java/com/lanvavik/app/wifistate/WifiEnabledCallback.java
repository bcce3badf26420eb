package com.lanvavik.app.wifistate;

/**
 * Callback for Wi-Fi enablement events
 */
public interface WifiEnabledCallback {
    /**
     * Called by WifiStateReceiver on each broadcast that reports the enabled state.
     */
    void onWifiEnabled();
}
