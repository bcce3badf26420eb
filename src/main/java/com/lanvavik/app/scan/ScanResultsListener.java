package com.lanvavik.app.scan;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Listener for processing Wi-Fi scan results
 */
public interface ScanResultsListener {
    /**
     * Called with the result list of a finished Wi-Fi scan.
     */
    void onScanResults(List<ScanResult> results);
}
