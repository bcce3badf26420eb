/*
 * Robolectric tests for the map tab, HomeFragment, opened through AppStartTest.launch with a given
 * last known GPS fix or none. The helpers read the map's state. pins collects the
 * GridClusterOverlay markers whose CustomInfoWindow matches a predicate, and markers separates
 * node pins from place pins. click fires a marker's private click listener by reflection, and
 * listedNames reads the NodesListAdapter's private items. setUp resets preferences, permissions,
 * sign-in and the static fields of HomeFragment and NewProfileActivity before each test.
 * setVersions edits the running Server's seed to steer the update check.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.custom.a.ClusterMarker;
import com.lanvavik.app.custom.a.GridClusterOverlay;
import com.lanvavik.app.adapter.NodesListAdapter;
import com.lanvavik.app.custom.CustomInfoWindow;
import com.lanvavik.app.model.Node;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.fluenzity.app.R;
import server.Server;

/**
 * The map tab (HomeFragment) as the launcher opens it, against the stand-in server's seeded nodes
 * (Madrid, Barcelona) and places.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private HomeFragment fragment;
    private MapView map;

    /**
     * The fix is stamped with the current time and given 20 m accuracy.
     */
    public static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("slider", Context.MODE_PRIVATE).edit().putBoolean("isShow", true).commit();
        // Fine location is granted up front, so the fragment can read the fix without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.signOut(app);
        // a device always has DHCP info (the update check sends it); Robolectric's is null
        shadowOf((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // These statics survive from one test to the next. Clearing them makes each test start
        // with no fix, no location helper and no loaded profile.
        HomeFragment.locationHelper = null;
        HomeFragment.lastLocation = null;
        NewProfileActivity.userProfile = null;
    }

    private void open(Location location) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With a null location no last known fix is set, which is the case the GPS-button test
        // checks.
        if (location != null) shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        AppStartTest.launch();
        fragment = HomeFragment.instance;
        assertNotNull(fragment);
        map = fragment.getView().findViewById(R.id.map);
    }

    /** The pins on the map whose bubble matches. */
    private List<ClusterMarker> pins(Predicate<CustomInfoWindow> kind) {
        List<ClusterMarker> found = new ArrayList<>();
        // Only cluster overlays are scanned. Every marker's info window is cast to
        // CustomInfoWindow, so a marker with another window type would throw ClassCastException.
        for (Overlay o : map.getOverlays())
            if (o instanceof GridClusterOverlay)
                for (ClusterMarker m : ((GridClusterOverlay) o).getMarkers())
                    if (kind.test((CustomInfoWindow) m.getInfoWindow())) found.add(m);
        return found;
    }

    /** The node pins (nodes = true) or the place pins. */
    private List<ClusterMarker> markers(boolean nodes) {
        // User-location pins are left out. A node pin has a node in its window, and a place pin
        // has none.
        return pins(w -> (w.getNode() != null) == nodes && w.getUserLocation() == null);
    }

    private ClusterMarker pin(String title) {
        // This returns the first node pin with that exact title, or null when none matches.
        for (ClusterMarker m : markers(true)) if (m.getTitle().equals(title)) return m;
        return null;
    }

    private static String dialogTitle() {
        return TestServer.dialogTitle(ShadowDialog.getLatestDialog());
    }

    private void click(ClusterMarker marker) throws Exception {
        // The osmdroid Marker keeps its listener in a private field. Calling it directly copies a
        // tap, and the main looper is then idled so the effects show.
        Field f = Marker.class.getDeclaredField("mOnMarkerClickListener");
        f.setAccessible(true);
        ((Marker.OnMarkerClickListener) f.get(marker)).onMarkerClick(marker, map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<String> listedNames() throws Exception {
        Field f = NodesListAdapter.class.getDeclaredField("items");
        f.setAccessible(true);
        List<String> names = new ArrayList<>();
        // Node rows are listed by name. Any other row type is listed by its string value.
        for (Object o : (List<Object>) f.get(fragment.list.getAdapter())) names.add(o instanceof Node ? ((Node) o).getName() : String.valueOf(o));
        return names;
    }

    private void loaded() throws Exception {
        waitFor(() -> fragment.list.getAdapter() != null && fragment.list.getAdapter().getItemCount() > 0);
    }

    /** Node pins show only closer in than zoom 10; the fit to the pins comes 2 s after a far-out load. */
    private void zoomIn() throws Exception {
        // The real sleep outlasts the 2 s delay, and the looper then runs the delayed fit. The
        // zoom to 15 comes after that, so the fit cannot undo it.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.getController().setZoom(15.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void setVersions(int minimum, int recommended) throws Exception {
        Field running = Server.class.getDeclaredField("running");
        running.setAccessible(true);
        Field seed = Server.class.getDeclaredField("seed");
        seed.setAccessible(true);
        // The versions object is changed in place inside the running server's seed, so the next
        // update check reads the new numbers.
        JsonObject versions = ((JsonObject) seed.get(running.get(null))).getAsJsonObject("versions");
        versions.addProperty("minimum", minimum);
        versions.addProperty("recommended", recommended);
    }

    @Test
    public void firstFixShowsTheNearbyNodesAsPinsListedByDistanceAndTheirBubbleOpensTheNode() throws Exception {
        // From a fix near Retiro, the three seeded nodes are listed nearest first.
        open(fix(40.4153, -3.6850));
        loaded();
        assertEquals(View.GONE, fragment.interrogation.getVisibility());
        assertEquals(Arrays.asList("Biblioteca Retiro", "Café Sol", "Bar Gótic"), listedNames());
        zoomIn();
        List<ClusterMarker> pins = markers(true);
        assertEquals(3, pins.size());

        // Clicking a pin shows its bubble. Tapping the bubble opens ExternalNodeActivity with that
        // pin's node in the static field.
        click(pins.get(0));
        View bubble = ((CustomInfoWindow) pins.get(0).getInfoWindow()).getView();
        assertTrue(pins.get(0).isInfoWindowShown());
        bubble.performClick();
        assertEquals(ExternalNodeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(pins.get(0).getTitle(), ExternalNodeActivity.node.getName());

        // a listed node without an address looks it up; a row showing another node by its answer keeps its text
        NodesListAdapter nodes = (NodesListAdapter) fragment.list.getAdapter();
        Field items = NodesListAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        ((Node) ((List<?>) items.get(nodes)).get(0)).setAddress("");
        NodesListAdapter.MyViewHolder holder = nodes.createViewHolder(fragment.list, 0);
        nodes.bindViewHolder(holder, 0);
        nodes.bindViewHolder(holder, 1);
        TextView description = holder.itemView.findViewById(R.id.node_description);
        String shown = description.getText().toString();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, description.getText().toString());
    }

    @Test
    public void withoutAFixTheGpsButtonAsksForLocationAndTheFirstFixLoadsTheMap() throws Exception {
        open(null);
        // Without a fix, the button shows the location prompt and lastLocation stays null.
        fragment.gpsButton.performClick();
        assertEquals(View.VISIBLE, fragment.interrogation.getVisibility());
        assertNull(HomeFragment.lastLocation);

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivering a fix to the location listeners must hide the prompt and load the nodes,
        // nearest first.
        shadowOf(lm).simulateLocation(fix(40.4168, -3.7038));
        loaded();
        assertEquals(View.GONE, fragment.interrogation.getVisibility());
        assertEquals("Café Sol", listedNames().get(0));
    }

    @Test
    public void filtersRefuseFarOutAndPickNodesByActivityAndUsersNeedAnAccount() throws Exception {
        // A connection to node 2 is posted straight to the server before opening, so that node
        // counts as recently active for the recent filter.
        okhttp3.RequestBody connect = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"id_node\":2,\"user_id\":0}");
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(Server.url() + "/v1/nodes/connect").post(connect).build()).execute().close();
        open(fix(40.4168, -3.7038));
        loaded();
        // At zoom 6 the Wi-Fi filter refuses to search and shows the zero-results dialog.
        map.getController().setZoom(6.0);
        fragment.filter_wifi_button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragment.getString(R.string.zero_results_title), dialogTitle());

        zoomIn();
        fragment.filter_recent_button.performClick();
        assertEquals(View.VISIBLE, fragment.recent_filter_border.getVisibility());
        assertEquals(Arrays.asList("Biblioteca Retiro"), listedNames());   // the only one connected lately
        // A second press turns the recent filter off again, bringing back all three rows and
        // hiding the "all" border.
        fragment.filter_recent_button.performClick();
        assertEquals(3, fragment.list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, fragment.all_filter_border.getVisibility());

        // While signed out, the users filter asks for an account instead of filtering.
        fragment.filter_users_button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragment.getString(R.string.register_alert_title), dialogTitle());
        map.getController().setZoom(15.0);   // a filter change fits the map to the pins (here out to Barcelona)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        fragment.filter_all_button.performClick();
        assertEquals(View.VISIBLE, fragment.all_filter_border.getVisibility());
        assertEquals(3, markers(true).size());
        // Wi-Fi nodes (types 0-2) are green while active, purple once nobody connected for 90 days
        assertEquals(R.mipmap.map_pin_green, shadowOf(pin("Biblioteca Retiro").getIcon()).getCreatedFromResId());
        assertEquals(R.mipmap.map_pin_purple, shadowOf(pin("Café Sol").getIcon()).getCreatedFromResId());
    }

    @Test
    public void signedInTheOwnNodeBubbleOpensItsManagerAndTheOwnUserPinOpensTheProfile() throws Exception {
        // another user who shows her position nearby
        TestServer.createVerified("ana@example.com", "ana12345");
        JSONObject ana = TestServer.login("ana@example.com", "ana12345");
        Map<String, String> p = new HashMap<>();
        p.put("userId", ana.getString("userId"));
        p.put("access_token", ana.getString("id"));
        p.put("lat", "40.4180");
        p.put("lng", "-3.7050");
        TestServer.post("api/user_locations", p, null);

        TestServer.signIn(RuntimeEnvironment.getApplication(), "demo@example.com", "demo1234");
        open(fix(40.4168, -3.7038));
        waitFor(() -> NewProfileActivity.userProfile != null);
        loaded();
        // The refresh is pressed more than a second after the load, as in the other tests that
        // press it.
        Thread.sleep(1100);
        fragment.update_markers.performClick();
        // Two user pins are expected, the signed-in user's own pin and the other account's.
        waitFor(() -> pins(w -> w.getUserLocation() != null).size() == 2);
        for (ClusterMarker user : pins(w -> w.getUserLocation() != null)) {
            click(user);
            user.getInfoWindow().getView().performClick();
            // The pin titled "demo" is the signed-in user's and opens the profile. The other opens
            // ExternalUserActivity for its username.
            boolean mine = user.getTitle().equals("demo");
            assertEquals((mine ? NewProfileActivity.class : ExternalUserActivity.class).getName(), nextStarted().getComponent().getClassName());
            if (!mine) assertEquals("ana", ExternalUserActivity.username);
        }

        zoomIn();
        // Café Sol belongs to the signed-in account, so its bubble opens SelfNodeActivity with the
        // node in "ITEM".
        click(pin("Café Sol"));
        pin("Café Sol").getInfoWindow().getView().performClick();
        Intent manage = nextStarted();
        assertEquals(SelfNodeActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("Café Sol", ((Node) manage.getSerializableExtra("ITEM")).getName());
    }

    @Test
    public void searchingAPlaceMovesTheMapAndLoadsTheNodesThere() throws Exception {
        open(fix(40.4168, -3.7038));
        loaded();
        Thread.sleep(1100);
        // Typing fills the suggestions list. Picking row 0 puts the place in the field and must
        // reload the list, with the Barcelona node first.
        fragment.edit_text.setText("Barcelona");
        waitFor(() -> fragment.listView.getAdapter().getCount() > 0);
        fragment.listView.performItemClick(null, 0, 0);
        assertEquals("Barcelona", fragment.edit_text.getText().toString());
        waitFor(() -> {
            try {
                // A reflection failure counts as "not yet" so that polling goes on.
                return fragment.list.getAdapter().getItemCount() > 0 && listedNames().get(0).equals("Bar Gótic");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void nothingNearbyShowsZeroResultsAndAServerErrorShowsTheErrorDialog() throws Exception {
        // No seeded node lies near this far southern point, so the first load ends in the
        // zero-results dialog.
        open(fix(-60.0, -140.0));
        waitFor(() -> fragment.getString(R.string.zero_results_title).equals(dialogTitle()));

        // With the server down, a refresh shows the nodes error dialog. The finally block brings
        // the server back up for later tests.
        TestServer.serverDown(true);
        try {
            Thread.sleep(1100);
            fragment.update_markers.performClick();
            waitFor(() -> fragment.getString(R.string.nodes_server_error_title).equals(dialogTitle()));
        } finally {
            TestServer.serverDown(false);
        }
    }

    @Test
    public void offlineTheRefreshButtonShowsTheNodesSavedOnTheDevice() throws Exception {
        open(fix(40.4168, -3.7038));
        loaded();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app offline. The refresh then offers the nodes saved on
        // the device, which come from the earlier load in this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        Thread.sleep(1100);
        fragment.update_markers.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragment.getString(R.string.show_db_title), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> fragment.list.getAdapter().getItemCount() > 0);
        zoomIn();
        assertTrue(markers(true).size() > 0);
    }

    @Test
    public void aPlacePinOpensItsEventsAndAnEventCanBeReachedAndShared() throws Exception {
        open(fix(40.4168, -3.7038));
        // The seeded places give two place pins. Clicking one starts EventList with the place in
        // its static field.
        waitFor(() -> markers(false).size() == 2);
        click(markers(false).get(0));
        Intent list = nextStarted();
        assertEquals(EventList.class.getName(), list.getComponent().getClassName());
        assertEquals("Plaza Mayor", EventList.place.getName());

        EventList events = Robolectric.buildActivity(EventList.class, list).setup().get();
        ListView rows = events.findViewById(R.id.list);
        rows.performItemClick(null, 0, 0);
        Intent event = nextStarted();
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        TextView text = Robolectric.buildActivity(EventActivity.class, event).setup().get().findViewById(R.id.textView47);
        // The event text must keep the line break between the description and its schedule.
        assertTrue(text.getText().toString().contains("crafts.\nEvery day"));
        events.goClick(null);
        // The directions intent carries the event's coordinates as the destination in daddr.
        assertTrue(nextStarted().getData().toString().contains("daddr=40.4155,-3.7074"));
        events.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void theUpdateCheckShowsTheForcedAndThenTheRecommendedUpgrade() throws Exception {
        open(fix(40.4168, -3.7038));
        loaded();
        // A connectivity broadcast with a networkInfo extra starts the update check.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", "x");
        try {
            // With minimum at 31 the check shows the forced dialog, which cannot be cancelled.
            // With minimum at 20 and recommended at 31 it shows the optional one, whose accept
            // opens a store details page.
            setVersions(31, 31);
            AddWiFiWizardTest.broadcast(change);
            waitFor(() -> fragment.getString(R.string.update_must_title).equals(dialogTitle()));
            assertTrue(!shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
            setVersions(20, 31);
            AddWiFiWizardTest.broadcast(change);
            waitFor(() -> fragment.getString(R.string.update_alert_title).equals(dialogTitle()));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(nextStarted().getData().toString().contains("details?id="));
        } finally {
            // The seed's versions go back to 20 and 30, so later update checks in the same run are
            // not affected.
            setVersions(20, 30);
        }
    }

    @Test
    public void theConnectionBarShowsTheNetworkOrDisconnected() throws Exception {
        open(fix(40.4168, -3.7038));
        loaded();
        assertEquals(View.VISIBLE, fragment.connectionText.getVisibility());
        // On the first load the bar shows status 0 and button_status_0.
        assertEquals(fragment.getString(R.string.button_status_0), fragment.buttonText.getText().toString());
        assertEquals(0, HomeFragment.connectionState);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a connectivity broadcast must switch the bar to disconnected and
        // hide the connection text.
        shadowOf(cm).setActiveNetworkInfo(null);
        AddWiFiWizardTest.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", "x"));
        waitFor(() -> fragment.getString(R.string.disconnected).equals(fragment.mainText.getText().toString()));
        assertEquals(View.GONE, fragment.connectionText.getVisibility());
    }

    @Test
    public void aRemovedMapTabNoLongerHearsScans() throws Exception {
        open(fix(40.4168, -3.7038));
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Any receiver still registered that is a nested class of HomeFragment and listens for
        // scan results fails the test.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver.getClass().getName().startsWith(HomeFragment.class.getName() + "$")
                    && w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void onTheOwnNodesWifiTheNetworkButtonOpensItsManager() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, "demo@example.com", "demo1234");
        AddWiFiWizardTest.network(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted, as Android reports it. The bar must show it without quotes once
        // connectionState reaches 2.
        shadowOf(wifi).setSSID("\"CafeSol\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        open(fix(40.4168, -3.7038));
        waitFor(() -> HomeFragment.connectionState == 2);
        assertEquals("CafeSol", fragment.mainText.getText().toString());
        assertEquals(fragment.getString(R.string.connected), fragment.connectionText.getText().toString());

        // On the owner's own network, the network button opens SelfNodeActivity with that node in
        // "ITEM".
        fragment.addWiFiButton.performClick();
        Intent manage = nextStarted();
        assertEquals(SelfNodeActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("CafeSol", ((Node) manage.getSerializableExtra("ITEM")).getSsid());
    }
}
