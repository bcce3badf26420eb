/*
 * Robolectric tests that drive ExternalNodeActivity for a node the signed-in user does not own:
 * connecting, voting, reporting, proposing a new key, the error paths and the guest prompts. Each
 * test first signs in or out, then calls nearby to shape the shadowed Wi-Fi state, and only then
 * calls open, because the activity is built with no intent and takes its node from the static
 * ExternalNodeActivity.node. The connect helper presses Connect and then uses joinLastAdded to
 * play the scan-finished and network-joined broadcasts that the connector waits for. Dialog and
 * string checks go through static helpers of TestServer and AddWiFiWizardTest.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.dialogText;
import static com.lanvavik.app.TestServer.waitFor;
import static com.lanvavik.app.activity.AddWiFiWizardTest.dialog;
import static com.lanvavik.app.activity.AddWiFiWizardTest.dialogTitle;
import static com.lanvavik.app.TestServer.idle;
import static com.lanvavik.app.activity.AddWiFiWizardTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.fragment.MyConnectionsFragment;
import com.lanvavik.app.model.Credentials;
import com.lanvavik.app.model.Node;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import io.fluenzity.app.R;

/** Someone else's node (ExternalNodeActivity): connect, rate and report it; the connection in "My connections". */
@RunWith(RobolectricTestRunner.class)
public class ExternalNodeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same WifiManager that joinLastAdded fetches again, so scan results and
     * connection info set through either one are seen by the activity.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The fix uses the coordinates that node() gives every node, so a node built with the
        // defaults sits at the device's own position.
        HomeFragment.lastLocation = HomeFragmentTest.fix(40.4169, -3.7035);
    }

    /** A seed node (demo@example.com's, near where the test stands), as the map hands it over. */
    public static Node node(int id, String ssid, String bssid, String password) {
        Node n = new Node();
        n.setIdNode(id);
        n.setType("1");
        n.setName(ssid);
        n.setSsid(ssid);
        n.setBssid(bssid);
        n.setPassword(password);
        // These equal the fix from setUp. A test that moves the fix, as the key test does for
        // Barcelona, must also move the node.
        n.setLat(40.4169);
        n.setLng(-3.7035);
        return n;
    }

    /** The device is on another network and sees the node's network (and its own) in the scan. */
    private void nearby(Node n) {
        AddWiFiWizardTest.onWifi("HomeNet", "0a:00:00:00:50:01");
        // The node's result is listed first and the current network second, so the scan shows both
        // the target and the network the device is on.
        shadowOf(wifi).setScanResults(Arrays.asList(scan(n.getSsid(), n.getBssid()), scan("HomeNet", "0a:00:00:00:50:01")));
    }

    /**
     * The scan result is a WPA2-PSK network with a strong -50 dBm signal. Android reads the
     * security type from the capabilities string.
     */
    public static ScanResult scan(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = -50;
        return r;
    }

    private ExternalNodeActivity open(Node n) {
        // Set the static before buildActivity. Otherwise the activity is created with whatever
        // node an earlier test left here.
        ExternalNodeActivity.node = n;
        return Robolectric.buildActivity(ExternalNodeActivity.class).setup().get();
    }

    /** Connect pressed, then the device joins. */
    private void connect(ExternalNodeActivity screen, Node n) {
        // The click's queued work is idled before the join is played, so the connector has already
        // added its network configuration.
        screen.connectClick(null);
        idle();
        joinLastAdded(n);
    }

    /** The scan the connector waits for finishes, and the device joins the network the app added last. */
    public static void joinLastAdded(Node n) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan-results broadcast goes first, so the connector, which waits for a scan, adds
        // its configuration before the list is read below.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        // The network the app added is taken to be the last configured one. An empty list makes
        // get(-1) throw IndexOutOfBoundsException.
        List<WifiConfiguration> added = wifi.getConfiguredNetworks();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(n.getSsid());
        shadowOf(info).setBSSID(n.getBssid());
        shadowOf(info).setNetworkId(added.get(added.size() - 1).networkId);
        // A COMPLETED supplicant state, together with a CONNECTED, available Wi-Fi NetworkInfo in
        // the broadcast, is what makes the device appear joined to the node's network.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        joined.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(joined);
        idle();
    }

    @Test
    public void connectingIsRecordedOnTheServerAndListedInMyConnections() throws Exception {
        // Each test signs in with its own account, so its votes and connections start from
        // nothing.
        TestServer.signIn(app, "ext-connect@example.com", "secret-123");
        // an open network behind a captive portal, whose login the node carries
        Node park = node(2, "RetiroLibre", "02:00:00:00:10:02", null);
        park.setIs_open(1);
        Credentials login = new Credentials();
        login.setUser("visitor");
        login.setPassword("retiro-portal");
        // The node carries portal credentials, and the success dialog must list them as the last
        // two lines.
        park.setCredentials(login);
        nearby(park);
        ExternalNodeActivity screen = open(park);
        connect(screen, park);
        waitFor(() -> str(R.string.connected).equals(dialogTitle()));
        assertTrue(dialogText(dialog()).endsWith("\nUser: visitor\nKey: retiro-portal"));

        // The static is cleared, so the wait below only passes once NodesConnectionsActivity has
        // loaded the list again.
        MyConnectionsFragment.connections = null;
        Robolectric.buildActivity(NodesConnectionsActivity.class).setup();
        waitFor(() -> MyConnectionsFragment.connections != null && !MyConnectionsFragment.connections.isEmpty());
        // Quotes are stripped because Android SSIDs may be stored wrapped in double quotes.
        assertEquals("RetiroLibre", MyConnectionsFragment.connections.get(0).getSsid().replace("\"", ""));
    }

    @Test
    public void aNodeTheServerNoLongerKnowsIsDroppedAndTheDeviceLeavesIt() throws Exception {
        TestServer.signIn(app, "ext-gone@example.com", "secret-123");
        // Id 9999 is not a seeded node. After the connect, the app must show node_deleted and
        // leave Wi-Fi disabled.
        Node gone = node(9999, "GoneNet", "0a:00:00:00:99:99", "gone-key");
        nearby(gone);
        ExternalNodeActivity screen = open(gone);
        connect(screen, gone);
        waitFor(() -> str(R.string.node_deleted).equals(dialogText(dialog())));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void votesAreCountedOnceAndAMissingNetworkIsReported() throws Exception {
        TestServer.signIn(app, "ext-vote@example.com", "secret-123");
        Node cafe = node(1, "CafeSol", "02:00:00:00:10:01", "cafesol2024");
        nearby(cafe);
        ExternalNodeActivity screen = open(cafe);
        screen.likeClick(new View(screen));
        // Either dialog title ends the wait. Only a lower bound is checked on the count, not an
        // exact value.
        waitFor(() -> str(R.string.thanks).equals(dialogTitle()) || str(R.string.node_review_title).equals(dialogTitle()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.positive).getVisibility());
        assertTrue(Integer.parseInt(((TextView) screen.findViewById(R.id.positive_text)).getText().toString()) >= 1);
        dialog().dismiss();

        // A second like from the same user must not be counted. It only raises the review_same
        // toast.
        screen.likeClick(new View(screen));
        waitFor(() -> str(R.string.review_same).equals(ShadowToast.getTextOfLatestToast()));

        // "it doesn't exist": the scan doesn't show it, so a problem is filed (a dislike)
        shadowOf(wifi).setScanResults(Arrays.asList(scan("HomeNet", "0a:00:00:00:50:01")));
        screen.reportNode(new View(screen));
        idle();
        // The btn_2 option is the "doesn't exist" report. The scan broadcast that follows lets the
        // check find the node missing from the scan.
        dialog().findViewById(R.id.btn_2).performClick();
        idle();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        waitFor(() -> screen.findViewById(R.id.negative).getVisibility() == View.VISIBLE);
        // The count is kept so the last assertion can show that a second report by the same user
        // leaves it unchanged.
        int dislikes = Integer.parseInt(((TextView) screen.findViewById(R.id.negative_text)).getText().toString());
        assertTrue(dislikes >= 1);
        dialog().dismiss();

        // a problem in the user's own words: filed too, and the same user's report still counts once
        screen.reportNode(new View(screen));
        idle();
        // The btn_3 option opens a text dialog, and its password field holds the free-text
        // description.
        dialog().findViewById(R.id.btn_3).performClick();
        idle();
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) input.findViewById(R.id.password)).setText("Only works in the morning");
        input.findViewById(R.id.btn_1).performClick();
        waitFor(() -> str(R.string.thanks).equals(dialogTitle()));
        assertEquals(String.valueOf(dislikes), ((TextView) screen.findViewById(R.id.negative_text)).getText().toString());
    }

    @Test
    public void anErrorWithoutADescriptionIsShownForAVoteAndAConnection() throws Exception {
        TestServer.signIn(app, "ext-bare@example.com", "secret-123");
        Node cafe = node(1, "CafeSol", "02:00:00:00:10:01", "cafesol2024");
        nearby(cafe);
        ExternalNodeActivity screen = open(cafe);
        // Port 0 lets the OS pick a free port. The server answers every path with status KO and no
        // message text.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", x -> {
            byte[] body = "{\"status\":\"KO\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        bare.start();
        String url = System.getProperty("APP_SERVER_URL");
        // The app's server address is redirected for the try block only. The finally block puts
        // the old value back and stops the server, so later tests reach the usual server again.
        System.setProperty("APP_SERVER_URL", "http://127.0.0.1:" + bare.getAddress().getPort());
        try {
            screen.likeClick(new View(screen));
            // A KO answer with no description must still give an "Error" dialog for a vote, and
            // node_conn_server_no_net for a connection.
            waitFor(() -> "Error".equals(dialogTitle()));
            dialog().dismiss();
            connect(screen, cafe);
            waitFor(() -> str(R.string.node_conn_server_no_net).equals(dialogText(dialog())));
        } finally {
            System.setProperty("APP_SERVER_URL", url);
            bare.stop(0);
        }
    }

    @Test
    public void aNewKeyThatJoinsTheNetworkIsResubmittedAndTheNodeOpensAsOwn() throws Exception {
        TestServer.signIn(app, "ext-key@example.com", "secret-123");
        AddWiFiWizardTest.allowNextNode();
        // Both the fix and the node move to the same Barcelona coordinates, which keeps the node
        // at the device's position.
        HomeFragment.lastLocation = HomeFragmentTest.fix(41.3839, 2.1763);
        Node bar = node(3, "BarGotic", "02:00:00:00:20:01", "gotic1234");
        bar.setLat(41.3839);
        bar.setLng(2.1763);
        nearby(bar);
        ExternalNodeActivity screen = open(bar);
        screen.reportNode(new View(screen));
        idle();
        dialog().findViewById(R.id.btn_1).performClick(); // "I know the password"
        idle();
        dialog().findViewById(R.id.btn_accept).performClick(); // yes
        idle();
        dialog().findViewById(R.id.btn_accept).performClick(); // ok, I'll type it
        idle();
        // After the three confirmations, the most recent dialog is the one that takes the new key.
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) input.findViewById(R.id.password)).setText("new-gotic-key");
        input.findViewById(R.id.btn_1).performClick();
        idle();
        // The device joins the node's network with the new key, and the app then sends the key to
        // the server and thanks the user.
        AddWiFiWizardTest.deviceJoins(true, "BarGotic", "02:00:00:00:20:01");
        waitFor(() -> str(R.string.thanks).equals(dialogTitle()));
        dialog().findViewById(R.id.btn_accept).performClick();
        idle();
        // Accepting the thanks dialog opens the node as the user's own. The node in the "ITEM"
        // extra carries the new key, and the server now lists the node.
        Intent own = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelfNodeActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("new-gotic-key", ((Node) own.getSerializableExtra("ITEM")).getPassword());
        assertEquals("BarGotic", AddWiFiWizardTest.serverNodes().get(0).getSsid());
    }

    @Test
    public void guestsAreAskedToSignInInsteadOfConnectingOrVoting() throws Exception {
        TestServer.signOut(app);
        Node cafe = node(1, "CafeSol", "02:00:00:00:10:01", "cafesol2024");
        nearby(cafe);
        // The count is taken before opening, so the test can show that Connect from a guest adds
        // no network configuration.
        int configured = wifi.getConfiguredNetworks().size();
        ExternalNodeActivity screen = open(cafe);
        screen.connectClick(null);
        idle();
        assertEquals(str(R.string.register_alert_title), dialogTitle());
        assertEquals(configured, wifi.getConfiguredNetworks().size());
        dialog().dismiss();

        screen.likeClick(new View(screen));
        idle();
        // A guest's vote gets the login_alert text instead of being sent.
        assertEquals(str(R.string.login_alert), dialogText(dialog()));
    }
}
