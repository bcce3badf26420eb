/*
 * Robolectric tests drive NodesConnectionsActivity against TestServer. The first test has a second
 * account connect to one of the owner's nodes, then signs in as the owner and checks the node
 * list, the connections tab and its paging, and the type and date filters set through
 * ConnectionsFilterActivity. The second test checks that a signed-out user gets a register prompt.
 * Results are read from the static fields MyConnectionsFragment.connections and connectionType,
 * which the tests wait on after each pause and resume of the screen.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.waitFor;
import static com.lanvavik.app.activity.AddWiFiWizardTest.dialogTitle;
import static com.lanvavik.app.TestServer.idle;
import static com.lanvavik.app.TestServer.row;
import static com.lanvavik.app.activity.AddWiFiWizardTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.app.TestServer;
import com.lanvavik.app.fragment.MyConnectionsFragment;
import com.lanvavik.app.fragment.MyNodesFragment;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.model.Connection;
import com.lanvavik.app.model.ConnectNode;
import com.lanvavik.app.model.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.fluenzity.app.R;

/** My nodes and my connections (drawer row 1): the two tabs and the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class NodesConnectionsActivityTest {

    /**
     * The application context, used for signing in and out and for the id of whichever user is
     * signed in.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test; each test then signs in or out for itself.
        TestServer.start();
    }

    /** The signed-in user connects to the seed's café (node 1) through the app's own call. */
    private void connectsToTheCafe() throws Exception {
        ConnectNode c = new ConnectNode();
        c.setId_node(1);
        c.setBssid("02:00:00:00:10:01");
        c.setSsid("CafeSol");
        c.setCall_from("user");
        // Read at call time, so the connection is recorded for the account signed in when this
        // helper runs (the visitor in the first test).
        c.setUser_id(com.lanvavik.app.model.User.getInstance(app).getUserId());
        c.setLat(0d);
        c.setLng(0d);
        // A one-element array, because the anonymous handler can only capture an effectively final
        // local; the handler sets it and waitFor watches it.
        boolean[] done = new boolean[1];
        // The handler runs on the main looper, and any message it receives ends the wait, whatever
        // the reply was.
        ServerApi.checkConnection(c, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        }, app);
        waitFor(() -> done[0]);
    }

    /** The filter screen as it opens, with `change` done on it, then "search"; the list reloads on return. */
    private static List<Connection> filter(ActivityController<NodesConnectionsActivity> screen, java.util.function.Consumer<ConnectionsFilterActivity> change) throws Exception {
        // A new filter screen is built for each call. It opens with the choices saved by the
        // previous search, as the second call checks.
        ConnectionsFilterActivity f = Robolectric.buildActivity(ConnectionsFilterActivity.class).setup().get();
        change.accept(f);
        // The search must finish the filter screen; the assertion below fails otherwise.
        f.searchClick(new View(f));
        assertTrue(f.isFinishing());
        // Returning to the list is simulated by pausing and resuming it, which reloads the
        // connections read below.
        screen.pause().resume();
        waitFor(() -> MyConnectionsFragment.connections != null);
        return MyConnectionsFragment.connections;
    }

    /**
     * Clicks the checkbox's parent row rather than the box, so the row's click handling does the
     * toggling.
     */
    private static void tap(ConnectionsFilterActivity f, int box) {
        ((View) f.findViewById(box).getParent()).performClick();
    }

    @Test
    public void listsMyNodesAndTheConnectionsMadeOrReceivedFilteredByTypeAndDate() throws Exception {
        // Order matters: the visitor's connection must exist before the owner signs in, so that
        // the owner sees one received connection.
        TestServer.signIn(app, "visitor@example.com", "secret-123");
        connectsToTheCafe();
        TestServer.signIn(app, "demo@example.com", "demo1234");
        AddWiFiWizardTest.serverNodes();
        ActivityController<NodesConnectionsActivity> screen = Robolectric.buildActivity(NodesConnectionsActivity.class).setup();
        waitFor(() -> MyConnectionsFragment.connections != null);

        // my nodes: the owner's three seed nodes; a row opens the node's own screen
        ListView nodes = MyNodesFragment.instance.getView().findViewById(R.id.list);
        // Three rows, one per seed node of the owner.
        assertEquals(3, nodes.getAdapter().getCount());
        shadowOf(nodes).performItemClick(0);
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SelfNodeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getSerializableExtra("ITEM") instanceof Node);

        // all connections: the visitor's, received on the café
        assertEquals(1, MyConnectionsFragment.connections.size());
        assertEquals("visitor", MyConnectionsFragment.connections.get(0).getUsername());
        // reloaded, the row on screen asks for a next page, which comes back empty: no loader row was shown, none is announced gone
        RecyclerView list = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyConnectionsFragment).findFirst().get().getView().findViewById(R.id.list);
        // Set by the observer on any removal. The first page is never followed by a loader row, so
        // an empty next page must remove nothing.
        boolean[] removed = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] = true;
            }
        });
        screen.pause().resume();
        waitFor(() -> MyConnectionsFragment.connections != null);
        row(list, 0);
        // Waits until the shared OkHttp client has no running call, then runs the main looper so
        // the page reply is handled before the check.
        waitFor(() -> VSOkHttpClient.getClient().dispatcher().runningCallsCount() == 0);
        idle();
        assertFalse(removed[0]);

        // made only (received off): none
        List<Connection> made = filter(screen, f -> tap(f, R.id.receivedbox));
        // connectionType values seen in this test are 1 for made only, 2 for received only and 3
        // for both.
        assertEquals(Integer.valueOf(1), MyConnectionsFragment.connectionType);
        assertTrue(made.isEmpty());

        // received only: the screen reopens as left; switching "made" off turns "received" back on
        List<Connection> received = filter(screen, f -> {
            // The screen reopens with made on and received off, as the previous search left it.
            assertTrue(((CheckBox) f.findViewById(R.id.makebox)).isChecked());
            assertFalse(((CheckBox) f.findViewById(R.id.receivedbox)).isChecked());
            tap(f, R.id.makebox);
        });
        // Tapping made off while received was off leaves received on, giving type 2 and the one
        // received connection.
        assertEquals(Integer.valueOf(2), MyConnectionsFragment.connectionType);
        assertEquals(1, received.size());

        // up to a date before the visit: none; "show all" resets type and dates
        assertTrue(filter(screen, f -> ((TextView) f.findViewById(R.id.tv_to_date)).setText("01/01/2018")).isEmpty());
        ConnectionsFilterActivity f = Robolectric.buildActivity(ConnectionsFilterActivity.class).setup().get();
        // The date set above is still there when the filter opens again.
        assertEquals("01/01/2018", ((TextView) f.findViewById(R.id.tv_to_date)).getText().toString());
        f.showAll(new View(f));
        // paused and resumed again before the answer: that earlier answer is not taken too
        screen.pause().resume().pause().resume();
        waitFor(() -> MyConnectionsFragment.connections != null && VSOkHttpClient.getClient().dispatcher().runningCallsCount() == 0);
        idle();
        assertEquals(1, MyConnectionsFragment.connections.size());
        // After show all, both types are back on (3).
        assertEquals(Integer.valueOf(3), MyConnectionsFragment.connectionType);
    }

    @Test
    public void guestsSeeTheRegisterPromptInsteadOfTheTabs() throws Exception {
        // Without a user the tabs are hidden and the register layout is shown instead.
        TestServer.signOut(app);
        NodesConnectionsActivity screen = Robolectric.buildActivity(NodesConnectionsActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.register_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewpager).getVisibility());
        // Clicking the prompt's main layout opens the register dialog, whose title is checked
        // after the looper idles.
        screen.findViewById(R.id.register_layout).findViewById(R.id.mainlayout).performClick();
        idle();
        assertEquals(str(R.string.register_alert_title), dialogTitle());
    }
}
