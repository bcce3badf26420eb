/*
 * Runs the network-watching services under Robolectric with the test server. onWifi sets the
 * shadow WifiInfo and the active connection type, and a connectivity broadcast then drives
 * ForegroundService, ConnectionsEventService or NetworkChangeHandler. Results are read from the
 * shadow notification manager, the started activities and services, the registered receivers and
 * the main looper, or from the server through the app's own ServerApi calls, which ask repeats
 * until they give a non-empty list. setUp clears the static last location and last connect
 * attempt, which services and tests share. The auto-connect tests seed the saved-node store
 * through a reset singleton before the watcher starts.
 */
package com.lanvavik.app.service;

import static com.lanvavik.app.TestServer.idle;
import static com.lanvavik.app.TestServer.waitFor;
import static com.lanvavik.app.activity.HomeFragmentTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.activity.AddWiFiWizardTest;
import com.lanvavik.app.activity.ExternalNodeActivityTest;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.activity.NewNetworkConnectionActivity;
import com.lanvavik.app.activity.NewNetworkDialogActivity;
import com.lanvavik.app.activity.SignInActivity;
import com.lanvavik.app.connection.HotSpotHelper;
import com.lanvavik.app.handler.NetworkChangeHandler;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Connection;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.oreoHotSpot.HotSpotIntentService;
import com.lanvavik.app.oreoHotSpot.MagicActivity;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.VSConnectionMonitorJobService;
import com.lanvavik.app.utility.VSTrafficStatsStateMachine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import io.fluenzity.app.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The services that watch the network: the connection watcher, its notifications, location and traffic reports. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /**
     * These are read each time JUnit creates the instance for a test, so they belong to that
     * test's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Both values are static and would otherwise carry one test's location or connect attempt
        // into the next.
        HomeFragment.lastLocation = null;
        ForegroundService.lastConnectAttempt = null;
        // The accepted flag is written before any service starts.
        app.getSharedPreferences("conditions", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit();
    }

    /** The device is associated with ssid/bssid over Wi-Fi. */
    private void onWifi(String ssid, String bssid, SupplicantState state) {
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
        // TYPE_WIFI is also passed to the wizard test's network helper as the active connection
        // type.
        AddWiFiWizardTest.network(ConnectivityManager.TYPE_WIFI);
    }

    private static String title(Notification n) {
        // A notification without a title gives the string "null" through String.valueOf; only a
        // missing notification gives null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String startedActivity() {
        // Each call takes and removes the next started intent, so a second call sees the following
        // one, or null when none is left.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void theWatcherShowsItsOngoingNotificationAndOffersToUploadAnUnknownWifi() throws Exception {
        onWifi("NewNet", "0a:00:00:00:70:01", SupplicantState.COMPLETED);
        // create and startCommand run the service's lifecycle, so its foreground notification can
        // be read below.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, new Intent().putExtra("connType", -1)).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.starting), title(ongoing));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // IMPORTANCE_NONE would block the channel, so the ongoing notification must sit on a
        // channel above it.
        assertTrue(notifications.getNotificationChannel(ongoing.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        // the companions: traffic stats, location, connection events, and the monitor job
        List<String> started = new java.util.ArrayList<>();
        // Drains every started service intent, since the watcher starts several and their order
        // isn't asserted.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(VSTrafficStatsStateMachine.class.getName()));
        assertTrue(started.contains(VSUserLocation.class.getName()));
        assertTrue(started.contains(ConnectionsEventService.class.getName()));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first pending job must be the connection monitor job.
        assertEquals(VSConnectionMonitorJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        Robolectric.buildService(ConnectionsEventService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the notification under that id carries the new-network title.
        waitFor(() -> shadowOf(notifications).getNotification(67832) != null
                && app.getString(R.string.not_new_net).equals(title(shadowOf(notifications).getNotification(67832))));
        assertEquals(NewNetworkDialogActivity.class.getName(), startedActivity());
        // the connection-event service, which watches too, doesn't offer it a second time
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 200 ms give the other service about 8 s to start a second dialog
            // before the check.
            Thread.sleep(200);
            idle();
        }
        assertNull(startedActivity());
        // onDestroy is called directly, because no controller for this service was kept.
        service.onDestroy();
        // "upload it" as a guest leads to sign-in
        NewNetworkDialogActivity dialog = Robolectric.buildActivity(NewNetworkDialogActivity.class).setup().get();
        // No user is signed in during this test, so uploading leads to sign-in and the dialog
        // closes.
        dialog.uploadClick(null);
        assertEquals(SignInActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void twoWatchersBothAnswerTheSameChange() throws Exception {
        int[] answers = new int[2];
        // Each callback counts only its own answers and returns true, so the message is treated as
        // handled.
        new NetworkChangeHandler(new Handler(Looper.getMainLooper(), m -> ++answers[0] > 0), app, true);
        new NetworkChangeHandler(new Handler(Looper.getMainLooper(), m -> ++answers[1] > 0), app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The wait ends only when both counters are exactly 1 at the same time.
        waitFor(() -> answers[0] == 1 && answers[1] == 1);
    }

    @Test
    public void theOreoHotspotToggleReachesTheHotspotService() {
        // The tethering request reaches the app as an ACTION_VIEW intent carrying the turn-on host
        // from resources.
        new HotSpotHelper(app).enableTethering(app);
        idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.intent_data_host_turnon), view.getData().getHost());

        // writing settings is allowed here; coarse location, denied once before, is asked for, and granted
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MagicActivity magic = Robolectric.buildActivity(MagicActivity.class, view).setup().get();
        // With the permission still missing, MagicActivity asks for it and starts no service yet.
        assertNull(shadowOf(magic).getNextStartedService());
        assertEquals(69, shadowOf(magic).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered by hand after the grant.
        magic.onRequestPermissionsResult(69, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(magic).getNextStartedService();
        assertEquals(HotSpotIntentService.class.getName(), service.getComponent().getClassName());
        // The service receives the same data as the view intent.
        assertEquals(view.getData(), service.getData());
        assertTrue(magic.isFinishing());
    }

    @Test
    public void withNotificationsOffTheWatcherStaysInTheBackground() {
        ConnectionsEventService.setNotificationsEnabled(false, app);
        // Started twice with notifications off, and neither start puts the service in the
        // foreground.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, new Intent().putExtra("connType", 3)).create().startCommand(0, 1).startCommand(0, 2).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        // neither start command's network watcher is left registered
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(r.getBroadcastReceiver().getClass().getName().startsWith(NetworkChangeHandler.class.getName()));
    }

    @Test
    public void joiningARegisteredNodePostsTheExistingNetworkNotification() throws Exception {
        TestServer.signIn(app, "bg-events@example.com", "secret-123");
        onWifi("CafeSol", "02:00:00:00:10:01", SupplicantState.COMPLETED);
        Robolectric.buildService(ConnectionsEventService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server knows this SSID and BSSID, so joining it leads to the existing-network
        // notification.
        waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals(app.getString(R.string.existing_net_not_title), title(shadowOf(notifications).getNotification(1)));
    }

    @Test
    public void aLocationFixIsReportedForTheSignedInUser() throws Exception {
        // signIn returns the user id, which the server's answer must match.
        String me = TestServer.signIn(app, "bg-location@example.com", "secret-123");
        onWifi("HomeNet", "0a:00:00:00:70:02", SupplicantState.COMPLETED);
        Robolectric.buildService(VSUserLocation.class).create().startCommand(0, 1);
        // The service reports this location, built from latitude and longitude, for the signed-in
        // user.
        VSUserLocation.updateLocation(fix(43.2630, -2.9350));

        // TestServer.start gives the server's base URL; the query searches radius 1 around the
        // reported point with this user's id and the token kept in the key store.
        String url = TestServer.start() + "/v1/users/nearbysearch/json?location=43.2630,-2.9350&radius=1&user_id=" + me
                + "&access_token=" + KeyStoreUtils.getValue(app, "ksWe2xAccessToken");
        waitFor(() -> {
            try {
                Request r = new Request.Builder().url(url).build();
                JSONArray users = new JSONObject(new OkHttpClient().newCall(r).execute().body().string()).getJSONArray("results");
                // Only this user may be found there; a failed call or parse counts as not yet, and
                // the poll goes on.
                return users.length() == 1 && me.equals(users.getJSONObject(0).getString("userId"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theTrafficOfAWifiSessionIsSentAsAChunkAndCountsAsAConnection() throws Exception {
        TestServer.signIn(app, "bg-traffic@example.com", "secret-123");
        onWifi("CafeSol", "02:00:00:00:10:01", SupplicantState.COMPLETED);
        // Counters before the session are 1,000,000 bytes received and 200,000 sent.
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(200_000);
        ServiceController<VSTrafficStatsStateMachine> traffic = Robolectric.buildService(VSTrafficStatsStateMachine.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The counters rise by 5,000,000 and 500,000, which makes 5,500,000 bytes in all, listed
        // by the server as 5.5.
        ShadowTrafficStats.setTotalRxBytes(6_000_000);
        ShadowTrafficStats.setTotalTxBytes(700_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Disconnecting ends the session, and the 10 s idle lets its traffic be sent.
        onWifi("CafeSol", "02:00:00:00:10:01", SupplicantState.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        List<Connection> listed = myConnections();
        assertEquals("5.5", listed.get(0).getMb());
        // The stored SSID may keep the quotes that WifiInfo adds, so they are stripped before
        // comparing.
        assertEquals("CafeSol", listed.get(0).getSsid().replace("\"", ""));
        // stopped, the service polls no more
        traffic.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // A zero next-task time means nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** What the app's own call answers (msg.obj), asked again until it is a non-empty list. */
    private static List<?> ask(Consumer<Handler> call) throws InterruptedException {
        // A single-element array, so that both the lambda and the handler can write the answer.
        Object[] answer = new Object[1];
        waitFor(() -> {
            // Cleared on each attempt, so an answer from an earlier attempt isn't counted.
            answer[0] = null;
            call.accept(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A null obj becomes a non-list marker: the loop below sees that an answer
                    // arrived and stops waiting, yet the check fails and the call is repeated.
                    answer[0] = msg.obj == null ? "" : msg.obj;
                }
            });
            // Up to 40 rounds of 50 ms, about 2 s, idling the main looper each time so the message
            // is delivered.
            for (int i = 0; i < 40 && answer[0] == null; i++) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) { }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A NodeList is unwrapped to its list, and any other answer is checked as it is.
            Object o = answer[0] instanceof NodeList ? ((NodeList) answer[0]).getNodeList() : answer[0];
            return o instanceof List && !((List<?>) o).isEmpty();
        });
        // The same unwrapping is applied to the final answer, which the wait has shown to be a
        // non-empty list.
        return answer[0] instanceof NodeList ? ((NodeList) answer[0]).getNodeList() : (List<?>) answer[0];
    }

    private List<Connection> myConnections() throws InterruptedException {
        // Asks for the signed-in user's recorded connections over a wide date range.
        return (List<Connection>) ask(h -> ServerApi.getConnections(h, app, 1, 0, 15, "01/01/2017", "01/01/2050"));
    }

    /**
     * Nodes.db holds `saved` (as after a map download); the signed-in user stands next to it on another
     * network; the watcher picks it, and the device joins it.
     */
    private void autoConnect(String email, Node saved) throws Exception {
        TestServer.signIn(app, email, "secret-123");
        // The singleton is cleared by reflection so that getInstance builds a new store for this
        // test, not one left by an earlier test.
        Field f = SavedNodesModel.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        NodeList list = new NodeList();
        list.getNodeList().add(saved);
        SavedNodesModel.getInstance(app).saveAllNodes(list);
        // Waits until a query around the same point returns the saved node, so it is stored before
        // the watcher reads it.
        ask(h -> SavedNodesModel.getInstance(app).getNodesAroundMe("5", 40.4169, -3.7035, h));
        // The user's location is set to the same point the store was queried at.
        HomeFragment.lastLocation = fix(40.4169, -3.7035);
        onWifi("HomeNet", "0a:00:00:00:70:03", SupplicantState.COMPLETED);
        // The scan lists both the saved node and the current network, so the saved one can be
        // joined.
        shadowOf(wifi).setScanResults(Arrays.asList(ExternalNodeActivityTest.scan(saved.getSsid(), saved.getBssid()),
                ExternalNodeActivityTest.scan("HomeNet", "0a:00:00:00:70:03")));
        Robolectric.buildService(ForegroundService.class, new Intent().putExtra("connType", -1)).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The watcher records its connect attempt statically, so the wait ends once it has chosen
        // a node.
        waitFor(() -> ForegroundService.lastConnectAttempt != null);
        // The helper then completes the join of the node the watcher added.
        ExternalNodeActivityTest.joinLastAdded(saved);
    }

    @Test
    public void theWatcherJoinsTheBestNearbyNodeAndTheServerRecordsIt() throws Exception {
        autoConnect("bg-auto@example.com", ExternalNodeActivityTest.node(1, "CafeSol", "02:00:00:00:10:01", "cafesol2024"));
        // After the join, the notification under that id carries the existing-network description
        // as its title, and the connection screen is started.
        waitFor(() -> app.getString(R.string.existing_net_not_desc).equals(title(shadowOf(notifications).getNotification(67832))));
        assertEquals(NewNetworkConnectionActivity.class.getName(), startedActivity());
        // The server has recorded the connection to the joined node.
        assertEquals("CafeSol", myConnections().get(0).getSsid().replace("\"", ""));
    }

    @Test
    public void aNodeTheServerRefusesIsLeftAndForgotten() throws Exception {
        // The server refuses this node, so the watcher must leave it and remove its configuration.
        autoConnect("bg-refused@example.com", ExternalNodeActivityTest.node(9999, "GoneNet", "0a:00:00:00:99:98", "gone-key"));
        waitFor(() -> {
            // Any configured network whose SSID contains the name keeps the wait going.
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) if (c.SSID.contains("GoneNet")) return false;
            return true;
        });
    }
}
