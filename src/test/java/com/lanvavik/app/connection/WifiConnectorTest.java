/*
 * Tests WifiConnector's failure reports under Robolectric with a plain Application. The scan list
 * holds only HomeNet, and each connect appends its (connected, errorType) pair to results through
 * the callback. finishScan delivers the scan broadcast that the connector waits for. Three
 * attempts fail in three ways, and the result list keeps the order of the calls.
 */
package com.lanvavik.app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanvavik.app.activity.ExternalNodeActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiConnectorTest {

    private Context context;
    private WifiManager wifiManager;
    /**
     * Each entry is {Boolean connected, error type}, in callback order.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled and the scan is set to a single network, HomeNet, so any other SSID is
        // missing from the scan.
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(ExternalNodeActivityTest.scan("HomeNet", "00:11:22:33:44:55")));
    }

    private void finishScan() {
        // The first idle runs work posted by start() before the scan broadcast goes out. The
        // second lets the reaction to the broadcast run.
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String ssid) {
        WifiConnector.from(context)
                .connect(ssid, "secret")
                .onConnectResult((connected, errorType) -> results.add(new Object[]{connected, errorType}))
                .start();
        finishScan();
    }

    @Test
    public void connectFailuresCarryTheirErrorType() {
        // Not in the scan
        connect("Elsewhere");
        // Wrong password: the supplicant fails to authenticate and the added network is removed
        connect("HomeNet");
        // The supplicant broadcast carries ERROR_AUTHENTICATING, which is treated as a wrong
        // password. After it, no configured network is left.
        Intent authError = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        authError.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        context.sendBroadcast(authError);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        // No answer at all
        connect("HomeNet");
        // Advancing the looper clock by 31 s lets the connector's time-out fire without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        // The three results come in call order: missing from the scan, wrong password, then
        // time-out. Only the first one's connected flag is checked.
        assertEquals(3, results.size());
        assertFalse((Boolean) results.get(0)[0]);
        assertEquals(WifiConnector.ERROR_EMPTY_SCAN, results.get(0)[1]);
        assertEquals(WifiConnector.ERROR_PASSWORD, results.get(1)[1]);
        assertEquals(WifiConnector.ERROR_TIME_OUT, results.get(2)[1]);
    }
}
