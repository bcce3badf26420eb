package com.lanvavik.app.scan;

/**
 * Callback invoked when the scan receiver gets a broadcast
 */
public interface ScanCallback {
    /**
     * Called by ScanReceiver once per broadcast, with nothing from the intent.
     */
    void onScanComplete();
}
