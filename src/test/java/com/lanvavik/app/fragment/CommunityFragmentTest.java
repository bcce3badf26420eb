/*
 * Drives the community tab inside a bare AppCompat host against the test server. Each test signs
 * in, clears the fragment's static data and places the device about 3.7 km from the seeded user
 * before attaching the fragment. The sonar tests count the user views in arc while the minus, plus
 * and seek-bar controls change the radius. The leaders and channels tests switch tabs and check
 * which layout is visible and what the static handleBackPress reports. Server answers arrive
 * asynchronously, so each test waits with waitFor before its first count.
 */
package com.lanvavik.app.fragment;

import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.activity.ExternalUserActivity;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.activity.HomeFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import io.fluenzity.app.R;

/**
 * The community tab against the stand-in server, whose seeded user stands in Madrid.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityFragmentTest {

    private CommunityFragment fragment;

    @Before
    public void signInAndOpen() throws Exception {
        TestServer.signIn(RuntimeEnvironment.getApplication(), "sonar@example.com", "sonar-1");
        // The fragment keeps this data statically, so it is cleared here and each test starts only
        // from what the server returns.
        CommunityFragment.resetData();

        // About 3.7 km north of the seeded user
        HomeFragment.lastLocation = HomeFragmentTest.fix(40.450, -3.704);

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because setup runs onCreate, and the AppCompat widgets
        // need an AppCompat theme by then.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        fragment = CommunityFragment.newInstance(1);
        // commitNow attaches the fragment synchronously, so its views exist before it is marked
        // visible below.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
    }

    @Test
    public void sonarShowsTheUsersWithinTheRadius() throws Exception {
        // the seeded user, and any other test's user near it
        waitFor(() -> fragment.arc.getChildCount() > 0);
        // The later radius steps must return to this count of users within the starting radius.
        int around = fragment.arc.getChildCount();
        fragment.arc.getChildAt(0).performClick();
        assertEquals(ExternalUserActivity.class.getName(),
                shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // One step in keeps the count, while progress 1 empties the sonar, so the seeded user lies
        // beyond the step-1 radius but inside the one just below the start.
        fragment.minusButton.performClick();
        assertEquals(around, fragment.arc.getChildCount());
        fragment.seekBar.setProgress(1);
        assertEquals(0, fragment.arc.getChildCount());
        // Two steps out from progress 1 bring the radius back over every user counted at the
        // start.
        fragment.plusButton.performClick();
        fragment.plusButton.performClick();
        assertEquals(around, fragment.arc.getChildCount());
    }

    @Test
    public void friendsFilterKeepsOnlyFriendsOnTheSonar() throws Exception {
        waitFor(() -> fragment.arc.getChildCount() > 0);
        fragment.arc.getChildAt(0).performClick();
        // Clicking a user stores its id statically in ExternalUserActivity, and that id is marked
        // as a friend below.
        Integer shown = ExternalUserActivity.userId;
        fragment.filterButton.performClick();
        fragment.friends_filter.performClick();
        // The signed-in user has no friends yet, so the friends filter empties the sonar.
        assertEquals(0, fragment.arc.getChildCount());
        // as the user card reports a friend the server stored
        CommunityFragment.updateFriendStatus(shown, 1);
        assertEquals(1, fragment.arc.getChildCount());
        fragment.filterButton.performClick();
        fragment.all_filter.performClick();
        // The all filter brings back the friend and any other user in range, hence a lower bound
        // rather than an exact count.
        assertTrue(fragment.arc.getChildCount() >= 1);
    }

    @Test
    public void leadersTabListsTheRankingAndBackReturnsToTheSonar() throws Exception {
        // "all" chosen while the friends ranking (this user alone) is on its way
        fragment.friends_filter.performClick();
        fragment.tabLayout.getTabAt(1).select();
        fragment.all_filter.performClick();
        assertEquals(View.VISIBLE, fragment.layout_leaders.getVisibility());
        assertEquals(View.GONE, fragment.layout_sonar.getVisibility());
        // More than one row shows that the all ranking replaced the friends ranking, which holds
        // only this user.
        waitFor(() -> fragment.rv_list.getAdapter().getItemCount() > 1);

        // The first back press leaves the leaders tab for the sonar and reports it as handled; on
        // the sonar a second press is not handled.
        assertTrue(CommunityFragment.handleBackPress());
        assertEquals(View.VISIBLE, fragment.layout_sonar.getVisibility());
        assertFalse(CommunityFragment.handleBackPress());
    }

    @Test
    public void channelsTabListsTheChannelsOfTheDeviceLanguage() throws Exception {
        fragment.tabLayout.getTabAt(2).select();
        assertEquals(View.VISIBLE, fragment.layout_chanels.getVisibility());
        waitFor(() -> fragment.chan_list.getAdapter() != null);

        // The server holds a single channel for the device language in this setup.
        assertEquals(1, fragment.chan_list.getAdapter().getCount());
        assertEquals("Welcome", fragment.chan_list.getAdapter().getItem(0));
        assertTrue(CommunityFragment.handleBackPress());
    }
}
