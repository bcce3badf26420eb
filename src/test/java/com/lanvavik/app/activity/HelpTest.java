/*
 * Robolectric tests for the help screens and the review prompt. They cover the HelpActivity topic
 * list and the activities its rows and contact menu start, the drawer row that brings the welcome
 * tours back, the terms page, and the review prompt's rate and contact paths. Started activities
 * are read from the shadowed activity or application. Where a following screen must read the
 * intent's extras, that intent is passed back into Robolectric.buildActivity.
 */
package com.lanvavik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.app.TestServer;

import io.fluenzity.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help topics and tours, the terms page and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void helpTopicsOpenTheirTextTheIntroAndTheContactMail() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = help.findViewById(R.id.list);
        // The topic list must hold exactly eight rows.
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The intent that row 0 started is used to build HelpContent, so the title and description
        // come from that row's extras.
        HelpContent content = Robolectric.buildActivity(HelpContent.class, shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals(help.getString(R.string.h_title_1), ((TextView) content.findViewById(R.id.textView20)).getText().toString());
        assertEquals(help.getString(R.string.h_desc_1), ((TextView) content.findViewById(R.id.textView19)).getText().toString());

        // Row 6 does not open a text page. It restarts the welcome tour in WelcomeActivity.
        shadowOf(list).performItemClick(6);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        shadowOf(help).clickMenuItem(R.id.contact_menu);
        // The mail is wrapped in a chooser, so the real intent is in EXTRA_INTENT. The
        // scheme-specific part of a mailto URI is the recipient address.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@support.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void drawerRowSixShowsTheToursAgain() throws Exception {
        TestServer.start();
        // These preferences skip the slider and the terms so the launch reaches the home screen.
        // They also mark screen "3" as already seen.
        app.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        app.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        app.getSharedPreferences("screens", 0).edit().putBoolean("3", true).commit();
        Activity home = AppStartTest.launch();
        ListView drawer = home.findViewById(R.id.list);
        // The drawer row is made directly from the adapter, and a tap is simulated as down and up
        // touch events at the same point and time.
        View row = drawer.getAdapter().getView(6, null, drawer);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        AppStartTest.started(home);
        // The default of true means a false read proves the row cleared the "seen" flag.
        assertFalse(app.getSharedPreferences("screens", 0).getBoolean("3", true));
    }

    @Test
    public void termsPageShowsTheAssetPolicy() {
        ConditionsActivity terms = Robolectric.buildActivity(ConditionsActivity.class).setup().get();
        // The terms page loads the English privacy policy from the app's assets.
        assertEquals("file:///android_asset/privacy_policy_en.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void reviewPromptRatesContactsOrStopsForGood() {
        ReviewDialogActivity review = Robolectric.buildActivity(ReviewDialogActivity.class).setup().get();
        // Rating opens the store page for the app's own package and finishes the prompt.
        review.reviewClick(null);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(review).getNextStartedActivity().getDataString());
        assertTrue(review.isFinishing());
        // After a rating, eight more counter increments still start no activity, so the prompt
        // stays off for good.
        for (int i = 0; i < 8; i++) ReviewDialogActivity.incrementReviewCounter(review);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        review = Robolectric.buildActivity(ReviewDialogActivity.class).setup().get();
        // Ticking the checkbox before contacting also stops the prompt. The eight increments below
        // again start nothing.
        review.findViewById(R.id.checkBox2).performClick();
        review.contactClick(null);
        Intent mail = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@app.example", mail.getData().getSchemeSpecificPart());
        for (int i = 0; i < 8; i++) ReviewDialogActivity.incrementReviewCounter(review);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
