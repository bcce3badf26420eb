/*
 * Drives the add-Wi-Fi wizard end to end in Robolectric against TestServer, from the home screen's
 * add action through the choice screens and the form to the result screen and the node list the
 * server returns. Static helpers play the device: onWifi, associate and network set the
 * WifiManager and ConnectivityManager shadows, deviceJoins and broadcast act out the outcome of a
 * join by delivering CONNECTIVITY_ACTION to the registered receivers, and next drains the
 * started-activity queues to build the following screen. onWifi stores homeNetworkId for
 * deviceJoins, so it must run first, and home clears HomeFragment, AddWiFiActivity and ServerApi
 * statics before launching. AppStartTest reuses broadcast.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.idle;
import static com.lanvavik.app.TestServer.row;
import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.activity.nodecreation.AddWiFiActivity;
import com.lanvavik.app.activity.nodecreation.AddWiFiResultActivity;
import com.lanvavik.app.activity.nodecreation.HomeMobileNodeActivity;
import com.lanvavik.app.activity.nodecreation.OpenNodeSelectionActivity;
import com.lanvavik.app.activity.nodecreation.PlaceListActivity;
import com.lanvavik.app.activity.nodecreation.PublicPlaceSelectionActivity;
import com.lanvavik.app.activity.nodecreation.PublicPrivateNodeActivity;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.PlaceItem;
import com.lanvavik.app.utility.AvatarUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import io.fluenzity.app.R;

/**
 * The add-Wi-Fi wizard from the map: the checks before it, the public-place path with the password
 * checked by joining the network (Robolectric's WifiManager plays the device), and the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AddWiFiWizardTest {

    /**
     * Id that WifiManager gave the network saved by onWifi; deviceJoins reassociates with it when
     * a key is rejected, so it only holds a useful value after onWifi ran in the same test.
     */
    static int homeNetworkId;

    /** The device as it reports being on the WPA2 network ssid/bssid (configured, connected, in the scan). */
    static void onWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, while associate gives WifiInfo the
        // bare name.
        saved.SSID = "\"" + ssid + "\"";
        // The id returned here is the fallback network for a rejected key.
        homeNetworkId = wm.addNetwork(saved);
        associate(ssid, bssid, homeNetworkId);
        // A single scan entry, so getScanResults().get(0) in the open-network test is this same
        // network and its capabilities can be changed in place.
        shadowOf(wm).setScanResults(Collections.singletonList(ExternalNodeActivityTest.scan(ssid, bssid)));
        // Wi-Fi becomes the active network, so the app sees a connection when home launches.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replaces the connection info wholesale; the app reads ssid, bssid and network id back from
     * getConnectionInfo.
     */
    static void associate(String ssid, String bssid, int networkId) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wm).setConnectionInfo(info);
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are the detailed state, the network type, subtype 0, available true and the
        // coarse state, all connected.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
        shadowOf(cm).setNetworkInfo(type, ni);
        // For mobile or any other type, Wi-Fi is also registered as disconnected, so a lookup of
        // TYPE_WIFI reports no Wi-Fi rather than an earlier value.
        if (type != ConnectivityManager.TYPE_WIFI) {
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * What the device does after the app asked it to join the network it added last: with the right
     * key it associates with it; with a wrong one it falls back to the network it was on (twice, as the
     * connector tries once more).
     */
    static void deviceJoins(boolean keyAccepted, String ssid, String bssid) throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        // The last configured network is taken as the one the app just added for the key under
        // test.
        int added = configured.get(configured.size() - 1).networkId;
        // One pass when the key is accepted, two otherwise; with keyAccepted false both passes
        // report homeNetworkId, so each join attempt sees the device back on the old network.
        for (int i = 0; i < (keyAccepted ? 1 : 2); i++) {
            associate(ssid, bssid, keyAccepted ? added : homeNetworkId);
            // Each pass is followed by a connectivity change on Wi-Fi, the signal the app's
            // receivers react to.
            broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        }
    }

    /** Delivers intent as a device does: a receiver that an activity (or its fragment) registered gets that activity. */
    static void broadcast(Intent intent) throws Exception {
        // Every receiver registered on the application is tried; only those whose filter has the
        // intent's action get it.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (!w.intentFilter.hasAction(intent.getAction())) continue;
            Context context = RuntimeEnvironment.getApplication();
            // Fields whose names start with this$ hold the enclosing instance of an inner-class
            // receiver; a Fragment is mapped to its Activity, and an Activity replaces the
            // application as context. If several fields qualify, the last Activity found wins.
            for (Field f : w.broadcastReceiver.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object outer = f.getName().startsWith("this$") ? f.get(w.broadcastReceiver) : null;
                if (outer instanceof Fragment) outer = ((Fragment) outer).getActivity();
                if (outer instanceof Activity) context = (Context) outer;
            }
            w.broadcastReceiver.onReceive(context, intent);
        }
        // Runs the work the receivers posted before the caller checks anything.
        idle();
    }

    /** The next activity of that type started from `from` or the application (others are skipped), created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // One-element array so the lambda can hand back what it found.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the activity's queue first, then the application's, until a match turns up;
            // intents for other types or with no component are consumed and dropped, so a later
            // call cannot find them.
            for (Intent i; found[0] == null && ((i = shadowOf(from).getNextStartedActivity()) != null
                    || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null); ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** The last app dialog (dialog_new / dialog_3_options) still showing. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog; only showing dialogs with a tv_name view count, which
        // leaves out dialogs of other layouts. Returns null if none qualifies.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.tv_name) != null) return shown.get(i);
        }
        return null;
    }

    static String dialogTitle() {
        return TestServer.dialogTitle(dialog());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The user's nodes as the server lists them (through the app's own request). */
    static List<Node> serverNodes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] done = new boolean[1];
        // Any message on the main-looper handler marks the request finished; its content is not
        // checked here, and the nodes are then read from what ServerApi stored.
        ServerApi.getUserNodeList(app, new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return ServerApi.getUserNodes(app).getNodeList();
    }

    static void allowNextNode() throws Exception {
        // Reflection clears the private static lastNodeCreatedTime; home does it before each test,
        // and the wrong-key test does it again before its second attempt.
        Field f = ServerApi.class.getDeclaredField("lastNodeCreatedTime");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Signed in (as a new account), home screen open with a fix in central Madrid. */
    static String home(String email) throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Marks the intro as already shown, so launch goes straight to the home screen instead of
        // WelcomeActivity.
        app.getSharedPreferences("slider", Context.MODE_PRIVATE).edit().putBoolean("isShow", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null email signs out and returns a null id.
        String id = email == null ? null : TestServer.signIn(app, email, "secret-123");
        if (email == null) TestServer.signOut(app);
        // These statics outlive a single test, so they are cleared before the app launches again.
        HomeFragment.locationHelper = null;
        HomeFragment.lastLocation = null;
        AddWiFiActivity.openType = null;
        allowNextNode();
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix in central Madrid; lastLocation turns non-null once the home screen
        // has picked it up.
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, HomeFragmentTest.fix(40.4168, -3.7038));
        AppStartTest.launch();
        // launch must have created the home fragment, or every later step that uses
        // HomeFragment.instance would fail.
        assertNotNull(HomeFragment.instance);
        waitFor(() -> HomeFragment.lastLocation != null);
        return id;
    }

    @Before
    public void setUp() {
        // Starts false so the public-place test's assertion proves that continueButton set it.
        AvatarUtils.getInstance().reloadNodes = false;
    }

    /** Map button → public place → nearby place from Google Places → key → joined → created → result. */
    private AddWiFiActivity formForPlace(String email, String ssid, String bssid) throws Exception {
        onWifi(ssid, bssid);
        home(email);
        // The add action is called with a null view, as the wizard does not need the tapped view
        // here.
        HomeFragment.addWifiFromView(null);
        idle();
        // On a secured Wi-Fi network the first screen is the public/private choice; button1 takes
        // the public-place branch.
        PublicPrivateNodeActivity kind = next(HomeFragment.instance.getActivity(), PublicPrivateNodeActivity.class);
        kind.button1Click(kind.findViewById(R.id.button1));
        PublicPlaceSelectionActivity places = next(kind, PublicPlaceSelectionActivity.class);
        RecyclerView list = places.findViewById(R.id.rv_list);
        // Waits for the nearby places to load, then opens the first.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        row(list, 0).findViewById(R.id.layout_item).performClick();
        return next(places, AddWiFiActivity.class);
    }

    private static void enterKeyAndCreate(AddWiFiActivity form, String key) {
        // The password field is the EditText inside the TextInputLayout.
        EditText password = ((TextInputLayout) form.findViewById(R.id.password_text)).getEditText();
        password.setText(key);
        // Submitting only asks the device to join; the server call follows the join, so
        // deviceJoins must come next.
        form.addNodeToServer(null);
        idle();
    }

    @Test
    public void addsAPublicPlaceNodeWhoseKeyJoinsTheNetwork() throws Exception {
        AddWiFiActivity form = formForPlace("nodes-add@example.com", "CafeDelSol", "0a:00:00:00:30:01");
        // The form is prefilled with the connected network's SSID.
        assertEquals("CafeDelSol", ((TextView) form.findViewById(R.id.tv_name)).getText().toString());
        enterKeyAndCreate(form, "sol-2024");
        deviceJoins(true, "CafeDelSol", "0a:00:00:00:30:01");

        AddWiFiResultActivity result = next(form, AddWiFiResultActivity.class);
        result.continueButton(null);
        assertTrue(AvatarUtils.getInstance().reloadNodes);
        assertTrue(form.isFinishing());
        // The place name and place id come from TestServer's place data; the public-place path
        // stores type 1.
        Node created = serverNodes().get(0);
        assertEquals("Café del Sol", created.getName());
        assertEquals("gp-madrid-cafe", created.getPlace_id());
        assertEquals("CafeDelSol", created.getSsid());
        assertEquals("0a:00:00:00:30:01", created.getBssid());
        assertEquals("sol-2024", created.getPassword());
        assertEquals("1", created.getType());
    }

    @Test
    public void aWrongKeyOrAKnownNetworkCreatesNothing() throws Exception {
        AddWiFiActivity form = formForPlace("nodes-wrong@example.com", "CafeSol", "02:00:00:00:10:01");
        enterKeyAndCreate(form, "guess");
        // The rejected key leads to the pass-fail error dialog and no node.
        deviceJoins(false, "CafeSol", "02:00:00:00:10:01");
        waitFor(() -> str(R.string.error_pass_fail).equals(TestServer.dialogText(dialog())));

        // the right key for a network someone else already shares
        allowNextNode();
        enterKeyAndCreate(form, "cafe-key");
        deviceJoins(true, "CafeSol", "02:00:00:00:10:01");
        // The server already has this network, so the app shows the exists dialog; accepting it
        // closes the form and nothing is added.
        waitFor(() -> str(R.string.exists_title).equals(dialogTitle()));
        dialog().findViewById(R.id.btn_accept).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertTrue(serverNodes().isEmpty());
    }

    @Test
    public void withoutAnAccountTheWizardAsksToRegister() throws Exception {
        onWifi("HomeNet", "0a:00:00:00:30:02");
        home(null);
        HomeFragment.addWifiFromView(null);
        idle();
        waitFor(() -> str(R.string.register_alert_title).equals(dialogTitle()));
        dialog().findViewById(R.id.btn_accept).performClick();
        // Accepting the register prompt opens SignInActivity from the home activity.
        next(HomeFragment.instance.getActivity(), SignInActivity.class);
    }

    @Test
    public void onMobileDataThePhoneHotspotBecomesTheNode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Phone state and settings permissions plus an IMEI, which the hotspot node sends as
        // node_imei.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        // On mobile data the wizard skips the choice screens and opens the form with the hotspot
        // alert; no join step follows, as no Wi-Fi join is needed, and the node is stored with
        // type 3.
        network(ConnectivityManager.TYPE_MOBILE);
        home("nodes-hotspot@example.com");
        HomeFragment.addWifiFromView(null);
        idle();
        AddWiFiActivity form = next(HomeFragment.instance.getActivity(), AddWiFiActivity.class);
        assertEquals(str(R.string.oreo_hotspot_alert_title), dialogTitle());
        ((TextView) form.findViewById(R.id.user_text)).setText("PhoneSpot");
        enterKeyAndCreate(form, "phone-key");

        next(form, AddWiFiResultActivity.class);
        Node created = serverNodes().get(0);
        assertEquals("3", created.getType());
        assertEquals("PhoneSpot", created.getSsid());
        assertEquals("phone-key", created.getPassword());
        assertEquals("356938035643809", created.getNode_imei());
    }

    @Test
    public void thePlaceListHandsAChosenPlaceToTheForm() throws Exception {
        TestServer.start();
        network(ConnectivityManager.TYPE_WIFI);
        HomeFragment.lastLocation = HomeFragmentTest.fix(40.4168, -3.7038);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                .putExtra("latitude", 40.4168).putExtra("longitude", -3.7038);
        PlaceListActivity screen = Robolectric.buildActivity(PlaceListActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // the sections "Private", "Home/Celular WiFi", "Public", then the places
        waitFor(() -> list.getAdapter().getItemCount() > 3);
        row(list, 3).findViewById(R.id.layout_item).performClick();
        // The form is started for a result and gets the chosen PlaceItem as the ITEM extra.
        Intent form = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddWiFiActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("gp-madrid-cafe", ((PlaceItem) form.getSerializableExtra("ITEM")).place_id);
    }

    @Test
    public void withoutAFixOrATypeTheWizardNeitherHangsNorCrashes() throws Exception {
        TestServer.start();
        network(ConnectivityManager.TYPE_WIFI);
        HomeFragment.lastLocation = null;
        PublicPlaceSelectionActivity places = Robolectric.buildActivity(PublicPlaceSelectionActivity.class).setup().get();
        // With no fix the place screen leaves no dialog showing, so it does not wait forever for a
        // location.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((CheckBox) places.findViewById(R.id.checkBox)).setChecked(true);
        assertEquals("WiFi p\u00fablico", shadowOf(places).getNextStartedActivity().getStringExtra("name"));
        ((TextView) places.findViewById(R.id.et_search)).setText("Bar Pepe");
        // Once a name is typed the continue button is shown and carries that name on.
        View next = places.findViewById(R.id.continue_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals("Bar Pepe", shadowOf(places).getNextStartedActivity().getStringExtra("name"));
        // The form finishes straight away when opened with no extras, and also with a name but no
        // type.
        assertTrue(Robolectric.buildActivity(AddWiFiActivity.class).setup().get().isFinishing());
        Intent noType = new Intent(RuntimeEnvironment.getApplication(), AddWiFiActivity.class).putExtra("name", "Bar Pepe");
        assertTrue(Robolectric.buildActivity(AddWiFiActivity.class, noType).setup().get().isFinishing());
    }

    @Test
    public void anOpenNetworkAtHomeIsSharedWithItsPortalLoginPeriodsAndBandwidth() throws Exception {
        onWifi("PortalNet", "0a:00:00:00:30:03");
        ScanResult open = ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getScanResults().get(0);
        // Capabilities with no security flag make the network open, so the first screen is
        // OpenNodeSelectionActivity.
        open.capabilities = "[ESS]";
        home("nodes-open@example.com");
        HomeFragment.addWifiFromView(null);
        idle();
        OpenNodeSelectionActivity access = next(HomeFragment.instance.getActivity(), OpenNodeSelectionActivity.class);
        ((View) access.findViewById(R.id.b3text).getParent()).performClick();
        PublicPrivateNodeActivity kind = next(access, PublicPrivateNodeActivity.class);
        // button2 on both screens picks the private branch and then home.
        kind.button2Click(kind.findViewById(R.id.button2));
        HomeMobileNodeActivity where = next(kind, HomeMobileNodeActivity.class);
        assertEquals(str(R.string.home_node_title), ((TextView) where.findViewById(R.id.b2text)).getText().toString());
        where.button2Click(where.findViewById(R.id.button2));
        AddWiFiActivity form = next(where, AddWiFiActivity.class);
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_text).getVisibility());
        form.findViewById(R.id.day1).performClick();
        // on a 12-hour device an afternoon time is still written as 24-hour time
        Settings.System.putString(form.getContentResolver(), Settings.System.TIME_12_24, "12");
        idle();
        EditText from = ((ListView) form.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.from);
        from.performClick();
        form.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) form.getFragmentManager().findFragmentByTag("tp");
        // A picked time of 17:30 is written as 17:30, not in 12-hour form.
        picker.getOnTimeSetListener().onTimeSet(picker, 17, 30, 0);
        picker.dismiss();
        assertEquals("17:30", from.getText().toString());
        form.findViewById(R.id.day1).performClick();
        // the day closed, no add button is left without a day
        assertEquals(View.GONE, form.findViewById(R.id.addPeriodLayout).getVisibility());
        ((SeekBar) form.findViewById(R.id.seekBar)).setProgress(25);
        ((TextView) form.findViewById(R.id.user_text)).setText("guest");
        enterKeyAndCreate(form, "portal-key");

        next(form, AddWiFiResultActivity.class);
        Node created = serverNodes().get(0);
        assertEquals("2", created.getType());
        assertEquals(str(R.string.home_node_title), created.getName());
        assertEquals(1, created.getIs_open());
        assertEquals("guest", created.getCredentials().getUser());
        assertEquals("portal-key", created.getCredentials().getPassword());
        assertEquals(Integer.valueOf(15 * 1024), created.getTo_share_monthly());
        // The assertions expect no periods for day 1 and one period for day 2.
        assertTrue(created.getPeriodsOfDay(1).isEmpty());
        assertEquals(1, created.getPeriodsOfDay(2).size());
    }
}
