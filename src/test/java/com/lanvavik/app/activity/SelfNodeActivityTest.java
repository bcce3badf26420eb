/*
 * Exercises the own-node screen against the local server that TestServer starts. Each UI test
 * first creates a node through ServerApi as a signed-in user whose device sits on that node's
 * network. It reads the node back with serverNodes() and opens SelfNodeActivity with it as the
 * "ITEM" extra. The test then drives editing, the place picker, sharing, deletion or the speed
 * test, and checks what the server stored afterwards. setUp has to run before ownNode, because
 * ownNode needs the server running and a location fix in place. The last test runs UploadTest
 * directly, with no screen.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.waitFor;
import static com.lanvavik.app.activity.AddWiFiWizardTest.dialog;
import static com.lanvavik.app.activity.AddWiFiWizardTest.dialogTitle;
import static com.lanvavik.app.TestServer.idle;
import static com.lanvavik.app.TestServer.row;
import static com.lanvavik.app.activity.AddWiFiWizardTest.next;
import static com.lanvavik.app.activity.AddWiFiWizardTest.serverNodes;
import static com.lanvavik.app.activity.AddWiFiWizardTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.speedtest.SpeedTestActivity;
import com.lanvavik.app.speedtest.engine.UploadTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import io.fluenzity.app.R;

/** Managing one's own node (SelfNodeActivity), its place (EditNodePlaceActivity) and its speed test. */
@RunWith(RobolectricTestRunner.class)
public class SelfNodeActivityTest {

    /**
     * Runs before each test. The location fix uses the same coordinates that ownNode gives the
     * node, and allowNextNode comes before any node is created.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        HomeFragment.lastLocation = HomeFragmentTest.fix(40.4168, -3.7038);
        AddWiFiWizardTest.allowNextNode();
    }

    /** A signed-in user whose node (created through the app) the device is connected to. */
    private static Node ownNode(String email, String type, String ssid, String bssid) throws Exception {
        // The sign-in comes first so that User.getInstance below yields this user's id as the
        // node's owner. onWifi puts the device on the node's own SSID and BSSID, so the screen
        // later counts as connected to it.
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, email, "secret-123");
        AddWiFiWizardTest.onWifi(ssid, bssid);
        Node node = new Node();
        node.setType(type);
        node.setName("Home of " + email);
        node.setSsid(ssid);
        node.setBssid(bssid);
        node.setPassword("first-key");
        node.setAddress("Calle Mayor 1, Madrid");
        node.setLat(40.4168);
        node.setLng(-3.7038);
        node.setUser_id(com.lanvavik.app.model.User.getInstance(app).getUserId());
        // A one-element array lets the anonymous handler hand the response back, since it can only
        // capture effectively final locals. The handler runs on the main looper.
        ServerResponse[] answer = new ServerResponse[1];
        ServerApi.createNewNode(node, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = (ServerResponse) msg.obj;
            }
        }, app);
        // Blocks until the handler has stored a response; the response itself is not checked. The
        // node returned is the server's copy, the first one it lists, rather than the local object
        // built above.
        waitFor(() -> answer[0] != null);
        return serverNodes().get(0);
    }

    /**
     * setup() takes the activity through its start-up lifecycle, so the views are laid out and the
     * node is bound before the test touches anything.
     */
    private static SelfNodeActivity open(Node node) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelfNodeActivity.class).putExtra("ITEM", node);
        return Robolectric.buildActivity(SelfNodeActivity.class, intent).setup().get();
    }

    @Test
    public void editsPeriodsBandwidthAndKeyAndSavesThemOnTheServer() throws Exception {
        SelfNodeActivity screen = open(ownNode("self-edit@example.com", "2", "HomeNet", "0a:00:00:00:40:01"));
        // The signal row and the disconnect label appear because ownNode joined the device to this
        // node's SSID and BSSID.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.signalLayout).getVisibility());
        assertEquals(str(R.string.disconnect), ((TextView) screen.findViewById(R.id.btn_con)).getText().toString());

        // Idling after each menu click runs the work the click posted to the main looper before
        // the next step looks at the views.
        shadowOf(screen).clickMenuItem(R.id.edit);
        idle();
        // closing every day but Sunday: the last open day can't be closed
        int[] days = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
        // Each day button is clicked twice, with an idle after each pair. After the loop, the
        // period_alert dialog must be showing, and the server later keeps exactly one period,
        // opening on day 0.
        for (int day : days) {
            screen.findViewById(day).performClick();
            screen.findViewById(day).performClick();
            idle();
        }
        assertEquals(str(R.string.period_alert), TestServer.dialogText(dialog()));
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(15);
        ((TextInputLayout) screen.findViewById(R.id.password_input)).getEditText().setText("second-key");
        // The test reports the device rejoining HomeNet after the save, and only then waits for
        // the dialog titled edit_node_title, which marks the save as done.
        shadowOf(screen).clickMenuItem(R.id.save);
        idle();
        AddWiFiWizardTest.deviceJoins(true, "HomeNet", "0a:00:00:00:40:01");
        waitFor(() -> str(R.string.edit_node_title).equals(dialogTitle()));

        Node saved = serverNodes().get(0);
        assertEquals("second-key", saved.getPassword());
        // Seek bar progress 15 is expected to reach the server as 5 * 1024 = 5120 in
        // to_share_monthly.
        assertEquals(Integer.valueOf(5 * 1024), saved.getTo_share_monthly());
        assertEquals(1, saved.getPeriods().size());
        assertEquals(0, saved.getPeriods().get(0).getOpen().getDay());

        // connected to it: the button disconnects (forgets the network and turns Wi-Fi off)
        screen.connectClick(null);
        // The dialog title is checked first, then that Wi-Fi was switched off through the
        // WifiManager.
        idle();
        assertEquals(str(R.string.disconnect_title), dialogTitle());
        assertFalse(((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void picksANearbyPlaceSharesAndDeletesTheNode() throws Exception {
        // The node is type "1" here, not "2", on its own SSID and BSSID so it cannot clash with
        // the other tests.
        SelfNodeActivity screen = open(ownNode("self-place@example.com", "1", "CafeNet", "0a:00:00:00:40:02"));
        shadowOf(screen).clickMenuItem(R.id.edit);
        idle();
        screen.findViewById(R.id.titleEdit).performClick();
        // next() returns the activity the screen started, built so that its views can be used.
        EditNodePlaceActivity places = next(screen, EditNodePlaceActivity.class);
        RecyclerView list = places.findViewById(R.id.rv_list);
        // The place list fills asynchronously, so the test waits for at least one row before
        // clicking.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Picking a row closes the picker at once. The name and place_id checked below are those
        // of the first listed place, and they reach the server only through the later save.
        row(list, 0).findViewById(R.id.layout_item).performClick();
        assertTrue(places.isFinishing());
        shadowOf(screen).clickMenuItem(R.id.save);
        waitFor(() -> str(R.string.edit_node_title).equals(dialogTitle()));
        Node saved = serverNodes().get(0);
        assertEquals("Café del Sol", saved.getName());
        assertEquals("gp-madrid-cafe", saved.getPlace_id());

        shadowOf(screen).clickMenuItem(R.id.share);
        // Share does not open a target app directly; it starts a system chooser.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Deletion needs the confirmation dialog's accept button. The screen finishes only after
        // the server has dropped the node, so the list is empty by then.
        screen.deleteNodeClick(null);
        idle();
        dialog().findViewById(R.id.btn_accept).performClick();
        waitFor(screen::isFinishing);
        assertTrue(serverNodes().isEmpty());
    }

    @Test
    public void theSpeedTestMeasuresAgainstTheServerAndStoresTheResultOnTheNode() throws Exception {
        SelfNodeActivity screen = open(ownNode("self-speed@example.com", "2", "SpeedNet", "0a:00:00:00:40:03"));
        shadowOf(screen).clickMenuItem(R.id.edit);
        idle();
        // only on the node's own network
        AddWiFiWizardTest.network(android.net.ConnectivityManager.TYPE_MOBILE);
        // On a mobile connection the test is refused with the speed_error dialog, and no
        // SpeedTestActivity starts.
        screen.speedTest(null);
        idle();
        assertEquals(str(R.string.speed_error), TestServer.dialogText(dialog()));
        AddWiFiWizardTest.network(android.net.ConnectivityManager.TYPE_WIFI);
        screen.speedTest(null);
        // Switched back to Wi-Fi, the same call opens SpeedTestActivity, which runs against the
        // local server.
        SpeedTestActivity test = next(screen, SpeedTestActivity.class);
        // Polls for up to 1200 × 50 ms = 60 s until a toast appears. It idles the main looper each
        // round so the test's posted UI updates run.
        for (int i = 0; i < 1200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(str(R.string.test_ok), ShadowToast.getTextOfLatestToast());
        // Each of the three charts must have received at least one child view from the results.
        for (int chart : new int[]{R.id.chartPing, R.id.chartDownload, R.id.chartUpload}) {
            assertTrue(((LinearLayout) test.findViewById(chart)).getChildCount() > 0);
        }
        List<Node> nodes = serverNodes();
        assertTrue(nodes.get(0).getDownload_speed() > 0);
        assertTrue(nodes.get(0).getUpload_speed() > 0);
        // The ping time must be at least 30, and both speeds must be above zero.
        assertTrue(nodes.get(0).getPing_time() >= 30);
        // the stored upload speed is the test's final rate, not its last live one
        Field upload = SpeedTestActivity.class.getDeclaredField("uploadTest");
        upload.setAccessible(true);
        assertEquals(((UploadTest) upload.get(test)).getFinalRate(), (long) nodes.get(0).getUpload_speed());
    }

    @Test
    public void anUploadTestStopsWhenCancelledAndWhenItsServerCannotBeReached() throws Exception {
        // UploadTest is run directly with a null argument. It is cancelled after 500 ms, and the
        // test waits until isDone reports true.
        UploadTest upload = new UploadTest(null);
        upload.start();
        Thread.sleep(500);
        upload.cancelled = true;
        waitFor(upload::isDone);
        // The 300 ms pause lets any write already in progress finish. After that, the static
        // uploadedBytes counter must stay the same for a full second.
        Thread.sleep(300);
        long sent = UploadTest.uploadedBytes;
        Thread.sleep(1000);
        assertEquals(sent, UploadTest.uploadedBytes);

        UploadTest unreachable = new UploadTest(null);
        // Port 1 on the loopback address is used so the connection fails. The check passes once
        // isDone turns true rather than the test hanging.
        unreachable.url = "http://127.0.0.1:1/speedtest/upload.php";
        unreachable.start();
        waitFor(unreachable::isDone);
    }
}
