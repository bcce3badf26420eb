/*
 * Launches the app through its package's launcher intent the way the host does and checks both
 * start paths. With no preferences the launcher activity finishes into WelcomeActivity, which
 * shows the terms dialog and the intro slides before opening AppHomeActivity; with intro, terms
 * and a review count preset, the home screen stays open and its drawer, bottom tabs and connection
 * watcher are checked. launch is also used by AddWiFiWizardTest.home, and started drains an
 * activity's started-intent queue so each step sees only what it opened. Every test starts the
 * server, signs out and sets DHCP info first.
 */
package com.lanvavik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.lanvavik.app.TestServer;
import com.lanvavik.app.custom.TermsDialog;
import com.lanvavik.app.fragment.CommunityFragment;
import com.lanvavik.app.fragment.DownloadsFragment;
import com.lanvavik.app.fragment.SettingsFragment;
import com.lanvavik.app.fragment.WalletFragment;
import com.lanvavik.app.service.ForegroundService;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its launcher as the host does: first run (intro, terms), then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startServer() throws Exception {
        TestServer.start();
        TestServer.signOut(RuntimeEnvironment.getApplication());
        // a device always reports DHCP info (zeros off Wi-Fi); Robolectric's Wi-Fi starts with none
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the test follows whichever activity is
        // declared as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Only create runs at first, so a launcher activity that finishes at once is not taken
        // further.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as on a device, an activity that finishes in onCreate is not started or resumed
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        // Runs what the activity posted during its start.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What the activity started last (component or data), all it started so far in started. */
    static String started(Activity activity, List<String> started) {
        shadowOf(Looper.getMainLooper()).idle();
        String last = null;
        // started gets each intent's class name, or its data string when it has no component, such
        // as a store URI; the return value is the last one, or null if nothing was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; started.add(last)) {
            last = next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
        }
        return last;
    }

    static String started(Activity activity) {
        return started(activity, new ArrayList<>());
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.mi_title)).getText().toString().trim();
    }

    @Test
    public void firstRunShowsTheIntroAndTermsThenHome() throws Exception {
        Activity home = launch();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The launcher activity hands over to the intro and finishes; isShow is already set by
        // this launch.
        assertTrue(home.isFinishing());
        assertTrue(home.getSharedPreferences("slider", 0).getBoolean("isShow", false));

        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals(intro.getString(R.string.terms), TestServer.dialogTitle(terms));
        // Accept opens the conditions screen but leaves the dialog up; cancel then closes it, and
        // the terms still count as accepted.
        terms.findViewById(R.id.btn_accept).performClick();
        assertEquals(ConditionsActivity.class.getName(), started(intro));
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.btn_cancel).performClick();
        assertFalse(terms.isShowing());
        assertTrue(TermsDialog.isAccepted(intro));

        // the intro's own bar: back (skip), call to action, next
        ViewGroup frame = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        View skip = bar.getChildAt(0), forward = bar.getChildAt(2);
        // The first slide shows the slide_4 title; three forwards then reach slide_2 and slide_3,
        // and the fourth opens the home screen.
        assertEquals(intro.getString(R.string.slide_4), title(intro));
        List<String> slides = new ArrayList<>();
        slides.add(title(intro));
        forward.performClick();
        slides.add(title(intro));
        forward.performClick();
        assertEquals(intro.getString(R.string.slide_2), title(intro));
        slides.add(title(intro));
        forward.performClick();
        assertEquals(intro.getString(R.string.slide_3), title(intro));
        slides.add(title(intro));
        forward.performClick();
        assertEquals(AppHomeActivity.class.getName(), started(intro));
        // Skip opens the home screen as well, and the intro finishes.
        skip.performClick();
        assertEquals(AppHomeActivity.class.getName(), started(intro));
        assertTrue(intro.isFinishing());
        System.out.println("First run: terms dialog, intro slides " + slides + ", then the home screen");
    }

    @Test
    public void nextStartShowsTheHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        context.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
        // The counter stands at 7, so this start is the eighth and opens ReviewDialogActivity.
        context.getSharedPreferences("review", 0).edit().putInt("review", 7).commit();

        Activity home = launch();
        assertFalse(home.isFinishing());
        // every 8th start asks for a review
        List<String> started = new ArrayList<>();
        started(home, started);
        assertTrue(started.toString(), started.contains(ReviewDialogActivity.class.getName()));

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // Signed out, the drawer header shows the login part and hides the signed-in part.
        assertEquals(View.VISIBLE, header.findViewById(R.id.login_header).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.loged_header).getVisibility());
        header.findViewById(R.id.login_button).performClick();
        assertEquals(SignInActivity.class.getName(), started(home));

        ListView list = (ListView) home.findViewById(R.id.list);
        // Expected target for each drawer row; null means the row starts no activity, except row
        // 0, whose result depends on the map's state and is checked loosely.
        String[] opens = {null, NodesConnectionsActivity.class.getName(), DownloadsFragment.class.getName(),
                "market://details?id=" + home.getPackageName(), null, HelpActivity.class.getName(), null,
                ConditionsActivity.class.getName()};
        assertEquals(opens.length, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < opens.length; i++) {
            // Rows are built from the adapter, outside the list, and tapped with a down and an up
            // at the same time stamp.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.menu_text)).getText().toString());
            Dialog before = ShadowDialog.getLatestDialog();
            long t = SystemClock.uptimeMillis();
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
            String opened = started(home);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (i == 0) {
                // add Wi-Fi: what it opens depends on the map's state (a fix, the connection)
                assertTrue(opened != null || shown != before);
            } else {
                // The row's text is the assertion message, so a failure names the drawer entry.
                assertEquals(rows.get(i), opens[i], opened);
            }
            if (i == 4) {
                // share is for signed-in users: the others are asked to register
                assertEquals(home.getString(R.string.register_alert_title), TestServer.dialogTitle(shown));
                shown.findViewById(R.id.btn_accept).performClick();
                assertEquals(SignInActivity.class.getName(), started(home));
            }
            // Dismissed so the next row's before dialog is a different one.
            if (shown != before) shown.dismiss();
        }

        AHBottomNavigation tabs = (AHBottomNavigation) home.findViewById(R.id.bottom_navigation);
        AHBottomNavigationViewPager pager = (AHBottomNavigationViewPager) home.findViewById(R.id.view_pager);
        // Expected fragment for each bottom tab in order; each tab must move the pager and have
        // its fragment added.
        Class<?>[] fragments = {HomeFragment.class, CommunityFragment.class, WalletFragment.class, SettingsFragment.class};
        assertEquals(fragments.length, tabs.getItemsCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragments.length; i++) {
            titles.add(tabs.getItem(i).getTitle(home));
            tabs.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
            assertEquals(fragments[i], adapter.getItem(i).getClass());
            assertTrue(adapter.getItem(i).isAdded());
        }
        System.out.println("Home screen: tabs " + titles + ", drawer (signed out) " + rows);

        // the connection watcher answers the first network change (after its 4 s debounce) by starting the service
        AddWiFiWizardTest.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        // Sleeps in real time past the 4 s debounce before running the main looper.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        // startCommand with flags 0 and start id 1; the service must post a foreground
        // notification.
        ServiceController<ForegroundService> running = Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(running.get()).getLastForegroundNotification());
        // Destroys the service so it does not carry into other tests.
        running.destroy();
    }
}
