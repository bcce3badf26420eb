/*
 * Robolectric tests cover downloading a city's nodes for offline use. They open the downloads
 * screen, search for a country and then a city in CitesActivity, and download the nodes into
 * storage kept by SavedNodesModel. The tests read the nodes back around Madrid and see the home
 * map offer them without a network. They also delete them and check the cases of a guest, a
 * rejected token and a server that does not answer. The helpers build on each other: madrid()
 * navigates to the row, download() clicks it and waits for the tick, and storedNearMadrid()
 * queries the stored rows.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.dialogTitle;
import static com.lanvavik.app.TestServer.row;
import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.fragment.DownloadsFragment;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.utility.KeyStoreUtils;

import io.fluenzity.app.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drawer row 2: countries → cities → download a city's nodes into Nodes.db, remove it, use it offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCitiesTest {

    /**
     * The application context, passed to SavedNodesModel and used for preferences and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // SavedNodesModel keeps the first test's Context (and its Nodes.db) in statics
        Field f = SavedNodesModel.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The static cache map is emptied in place rather than replaced, so entries from an
        // earlier test are not reused.
        f = SavedNodesModel.class.getDeclaredField("mapDbCache");
        f.setAccessible(true);
        ((HashMap<?, ?>) f.get(null)).clear();
    }

    /** Downloads → "spa" → Spain → Madrid's row in CitesActivity. */
    private View madrid() {
        // The downloads screen is built and set up as an activity, and its list starts with six
        // countries.
        DownloadsFragment downloads = Robolectric.buildActivity(DownloadsFragment.class).setup().get();
        RecyclerView countries = downloads.findViewById(R.id.rv_list);
        assertEquals(6, countries.getAdapter().getItemCount());
        ((TextView) downloads.findViewById(R.id.et_search)).setText("spa");
        // Typing "spa" narrows the list to a single country.
        assertEquals(1, countries.getAdapter().getItemCount());
        row(countries, 0).findViewById(R.id.layout_item).performClick();
        // The click starts the next screen with the country code "ES" in the CODE extra.
        Intent next = shadowOf(downloads).getNextStartedActivity();
        assertEquals("ES", next.getStringExtra("CODE"));

        // Built from the captured intent, so the cities screen gets the country code.
        CitesActivity cities = Robolectric.buildActivity(CitesActivity.class, next).setup().get();
        RecyclerView list = cities.findViewById(R.id.rv_list);
        assertEquals(4, list.getAdapter().getItemCount());
        ((TextView) cities.findViewById(R.id.et_search)).setText("mad");
        assertEquals(1, list.getAdapter().getItemCount());
        // Returns Madrid's bound row view; the callers click its buttons and read its icons.
        View madrid = row(list, 0);
        assertEquals("Madrid", ((TextView) madrid.findViewById(R.id.tv_name)).getText().toString());
        return madrid;
    }

    private View download() throws Exception {
        View madrid = madrid();
        madrid.findViewById(R.id.btn_download).performClick();
        // The tick only marks the download as done in the row; the rows may still be in the middle
        // of being written (see the removal test).
        waitFor(() -> madrid.findViewById(R.id.iv_tick).getVisibility() == View.VISIBLE);
        return madrid;
    }

    /** The stored nodes around Madrid, read back (decrypted) as the map reads them. */
    private int storedNearMadrid() throws Exception {
        // Carries the node list out of the handler callback to the polling code.
        AtomicReference<NodeList> nodes = new AtomicReference<>();
        waitFor(() -> {
            // Queries around the coordinates also used below as the last known location; the
            // handler stores whatever NodeList arrives.
            SavedNodesModel.getInstance(app).getNodesAroundMe("5", 40.4168, -3.7038, new Handler(Looper.getMainLooper(), m -> { nodes.set((NodeList) m.obj); return true; }));
            // The pause gives the query time to post its answer, and idling the main looper
            // delivers it. waitFor repeats the whole block until a list arrives.
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            shadowOf(Looper.getMainLooper()).idle();
            return nodes.get() != null;
        });
        // The count of nodes returned; 0 once the city has been removed.
        return nodes.get().getNodeList().size();
    }

    @Test
    public void aDownloadedCityComesBackOnTheOfflineMap() throws Exception {
        TestServer.signIn(app, "offline@example.com", "secret12");
        View madrid = download();
        // After a download the button is hidden, city id "1001" counts as stored, and two nodes
        // come back around Madrid.
        assertEquals(View.GONE, madrid.findViewById(R.id.btn_download).getVisibility());
        assertTrue(SavedNodesModel.getInstance(app).isAlreadyStored("1001"));
        assertEquals(2, storedNearMadrid());

        // the map, started from the launcher without a network, offers the stored nodes
        app.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        app.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
        // An empty DhcpInfo and no active network make the launch run offline.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared so the map fragment takes its location from the last known GPS fix set below,
        // not from an earlier test.
        HomeFragment.locationHelper = null;
        HomeFragment.lastLocation = null;
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, HomeFragmentTest.fix(40.4168, -3.7038));
        AppStartTest.launch();
        // Offline, the app offers the stored nodes in a dialog, which is accepted.
        waitFor(() -> dialogTitle(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.show_db_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        HomeFragment fragment = HomeFragment.instance;
        // The map list shows the same two nodes the direct query returned.
        waitFor(() -> fragment.list.getAdapter() != null && fragment.list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void removingACityDeletesItsNodes() throws Exception {
        TestServer.signIn(app, "offline@example.com", "secret12");
        View madrid = download();
        // the rows are written on a background thread after the tick shows
        waitFor(() -> { try { return storedNearMadrid() == 2; } catch (Exception e) { throw new RuntimeException(e); } });
        // Deleting asks for confirmation. Once accepted, the download button comes back, the city
        // is no longer stored and no nodes remain.
        madrid.findViewById(R.id.deleteimage).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_accept).performClick();
        waitFor(() -> madrid.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
        assertFalse(SavedNodesModel.getInstance(app).isAlreadyStored("1001"));
        assertEquals(0, storedNearMadrid());
    }

    @Test
    public void downloadAsksGuestsToRegisterAndShowsServerErrors() throws Exception {
        // Signed out, a download only opens the register dialog and leaves the button in place.
        TestServer.signOut(app);
        View madrid = madrid();
        madrid.findViewById(R.id.btn_download).performClick();
        assertEquals(app.getString(R.string.register_alert_title), dialogTitle(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, madrid.findViewById(R.id.btn_download).getVisibility());

        TestServer.signIn(app, "offline@example.com", "secret12");
        // The stored access token is replaced with "expired", so the download request fails and
        // the failure dialog with the try-again text is shown.
        KeyStoreUtils.setValue(app, "ksWe2xAccessToken", "expired");
        madrid.findViewById(R.id.btn_download).performClick();
        waitFor(() -> dialogTitle(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.transfer_ko)));
        assertEquals(app.getString(R.string.try_again), TestServer.dialogText(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, madrid.findViewById(R.id.btn_download).getVisibility());
        // A failed download stores nothing for the city.
        assertFalse(SavedNodesModel.getInstance(app).isAlreadyStored("1001"));

        // no answer at all (a network error): the row comes back the same way
        TestServer.serverDown(true);
        madrid.findViewById(R.id.btn_download).performClick();
        waitFor(() -> madrid.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
        TestServer.serverDown(false);
    }
}
