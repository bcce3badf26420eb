/*
 * Tests chat between two accounts on the local server. It covers the user card's friend toggle and
 * chat button, ChatActivity sending and receiving by polling, pushes delivered through
 * MyFirebaseMessagingService with their notifications, ignoring a user, and the conversations tab
 * of AppHomeActivity with its unread badge. Much of the state lives in statics and singletons: the
 * SavedChatModel store, User, ChatActivity.isVisible and partner, the ChatServiceUtils timer and
 * NewProfileActivity.userProfile. For that reason @Before rebuilds the chat store and signs both
 * users in, and @After stops polling and clears visibility. Tests that need the other account's
 * view sign in again.
 */
package com.lanvavik.app.activity.chat;

import static com.lanvavik.app.TestServer.row;
import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.lanvavik.app.TestServer;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.ExternalUserActivity;
import com.lanvavik.app.activity.NewProfileActivity;
import com.lanvavik.app.activity.SignInActivity;
import com.lanvavik.app.firebase.MyFirebaseMessagingService;
import com.lanvavik.app.fragment.SettingsFragment;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Chat;
import com.lanvavik.app.model.ExternalUserLocation;
import com.lanvavik.app.model.SavedChatModel;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.ChatServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.fluenzity.app.R;
import server.Server;

/** Two users on the stand-in server: the user card, the chat both ways, and pushed messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Holds the application of the current test, used for the store, shared preferences and system
     * services.
     */
    private Context ctx;
    /**
     * Both hold the user ids that TestServer.signIn returned, as strings. me is signed in last, so
     * the session belongs to it.
     */
    private String me, other;

    @Before
    public void twoUsers() throws Exception {
        // Clearing the static instance by reflection makes the next getInstance call build a store
        // on this test's context.
        ctx = RuntimeEnvironment.getApplication();
        // the store keeps the first test's context
        Field f = SavedChatModel.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SavedChatModel.getInstance(ctx);
        other = TestServer.signIn(ctx, "chat-b@example.com", "chat-b-1");
        // The order matters: the sign-in that comes last leaves its account as the current user.
        me = TestServer.signIn(ctx, "chat-a@example.com", "chat-a-1");
        // bound to this test's app before a late callback of an earlier test binds it to that one
        User.getInstance(ctx);
    }

    @After
    public void stopPolling() {
        // Without this, the polling timer of one test keeps running into the next.
        ChatServiceUtils.stopTimer();
        // a chat screen of this test stays "visible" (and reads every chat) otherwise
        ChatActivity.isVisible = false;
    }

    private SavedChatModel chats() {
        return SavedChatModel.getInstance(ctx);
    }

    /**
     * Builds an unsent message stamped with the current time. Callers change the timestamp where
     * the day matters.
     */
    private Chat chat(String from, String to, String text) {
        Chat chat = new Chat();
        chat.setUser_origin(from);
        chat.setUser_dest(to);
        chat.setMsg(text);
        chat.setOrigin_timestap(System.currentTimeMillis());
        return chat;
    }

    private ChatActivity openChat() {
        // The partner is built from JSON with userId as a bare number, which assumes other is
        // numeric.
        ExternalUserLocation partner = new Gson().fromJson("{\"userId\":" + other + ",\"username\":\"chat-b\"}", ExternalUserLocation.class);
        return Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("user", partner)).setup().get();
    }

    @Test
    public void userCardAddsAndRemovesTheFriendAndOpensTheChatOnlyWhenSignedIn() throws Exception {
        // The card reads its user from this static field, not from an intent extra.
        ExternalUserActivity.userId = Integer.valueOf(other);
        ExternalUserActivity card = Robolectric.buildActivity(ExternalUserActivity.class).setup().get();
        TextView name = card.findViewById(R.id.name), button = card.findViewById(R.id.buttonText);
        // The name arrives from the server asynchronously, and the button is checked only after it
        // does.
        waitFor(() -> "chat-b".equals(name.getText().toString()));
        assertEquals(card.getString(R.string.add_friend), button.getText().toString());

        // Each click waits for the button label to change, and a second card built in between
        // proves the server stored the friend.
        card.buttonClick(null);
        waitFor(() -> card.getString(R.string.remove_friend).equals(button.getText().toString()));
        // stored on the server: a new card says so
        ExternalUserActivity again = Robolectric.buildActivity(ExternalUserActivity.class).setup().get();
        TextView againButton = again.findViewById(R.id.buttonText);
        waitFor(() -> again.getString(R.string.remove_friend).equals(againButton.getText().toString()));
        card.buttonClick(null);
        waitFor(() -> card.getString(R.string.add_friend).equals(button.getText().toString()));

        // While signed in, the chat button opens ChatActivity and sets the static
        // ChatActivity.partner to this user.
        card.chatClick(null);
        assertEquals(ChatActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertEquals(other, ChatActivity.partner.getUserId().toString());

        // After signing out, the same button leads to SignInActivity instead.
        TestServer.signOut(ctx);
        card.chatClick(null);
        assertEquals(SignInActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoUsersHoldAConversationThroughTheServer() throws Exception {
        // the other user writes first; polling (first run after 5 s) brings it in and empties the queue
        ServerApi.sendMsg(chat(other, me, "hola"), ctx, false);
        // The open chat screen marks what it shows as read, so the unread count is 0 once the
        // message is listed.
        ChatActivity screen = openChat();
        waitFor(() -> screen.list.getAdapter().getItemCount() == 1);
        assertEquals(Integer.valueOf(0), chats().getNotReadCount(ctx));

        screen.chatEdit.setText("hello back");
        // The sent message shows up in the list at once. Its server_ack becomes 1 only after the
        // server has confirmed it.
        screen.sendClick(null);
        assertEquals(2, screen.list.getAdapter().getItemCount());
        waitFor(() -> chats().getConversationWithUser(ctx, other).getChat(1).getServer_ack() == 1);
        // Stopping the timer leaves the explicit getMsg call below as the only fetch.
        ChatServiceUtils.stopTimer();

        // the other user's device: it gets only the reply, unread
        chats().deleteDebug();
        // With the local store emptied and chat-b signed in, the device plays the other user.
        // getMsg brings only the reply, because polling already took "hola" off the queue, and the
        // reply counts as unread.
        TestServer.signIn(ctx, "chat-b@example.com", "chat-b-1");
        ServerApi.getMsg(ctx);
        waitFor(() -> chats().getConversationWithUser(ctx, me).size() == 1);
        assertEquals("hello back", chats().getConversationWithUser(ctx, me).getChat(0).getMsg());
        assertEquals(Integer.valueOf(1), chats().getNotReadCount(ctx));
    }

    @Test
    public void aMessageFromAnEarlierDayShowsItsOwnDate() throws Exception {
        Chat old = chat(other, me, "last week");
        // Sets the timestamp back 5 × 86400000 ms = 432,000,000 ms, five days. Such a message
        // carries a "dd MMM " date prefix in the default locale, not a time alone.
        old.setOrigin_timestap(System.currentTimeMillis() - 5 * 86400000L);
        chats().insertChat(old, 0, "test", 1);
        TextView hour = row(openChat().list, 0).findViewById(R.id.externalChatHour);
        String day = new SimpleDateFormat("dd MMM ", Locale.getDefault()).format(new Date(old.getOrigin_timestap()));
        // The actual text is passed as the assertion message, so a failure shows what the row
        // displayed.
        assertTrue(hour.getText().toString(), hour.getText().toString().startsWith(day));
    }

    @Test
    public void ignoringTheUserDeletesTheConversationAndDropsItsPushes() throws Exception {
        // The menu item is triggered through the popup's listener, and each idle lets the dialog
        // and then the finishing step run.
        chats().insertChat(chat(other, me, "spam"), 0, "test", 1);
        ChatActivity screen = openChat();
        screen.menuClick(null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.ignore));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Ignoring stores the user's id as true in the "ignored" preferences, deletes the
        // conversation and closes the screen.
        assertTrue(ctx.getSharedPreferences("ignored", 0).getBoolean(other, false));
        assertEquals(0, chats().getConversationWithUser(ctx, other).size());

        // A later push from the ignored user is dropped, and the conversation stays empty.
        push("ignored-1", other, "again");
        assertEquals(0, chats().getConversationWithUser(ctx, other).size());
    }

    private void push(String id, String from, String text) {
        // The extras mirror a chat message, with the timestamp sent as a string. The id varies per
        // call so that each push is a distinct message.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "fcm").putExtra("id", id)
                .putExtra("msg", text).putExtra("user_origin", from).putExtra("user_dest", me)
                .putExtra("origin_timestamp", "" + System.currentTimeMillis());
        // The service is created and handed the intent directly, and then the main looper is idled
        // so its posted work completes.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedMessageIsStoredAndItsNotificationOpensTheChat() throws Exception {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        push("push-1", other, "ping");
        // The message is counted as unread as soon as the push is handled, before any notification
        // exists.
        assertEquals(Integer.valueOf(1), chats().getNotReadCount(ctx));
        // the title needs the sender's name from the server
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("ping", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent opens ChatActivity with the sender as the serialized "user" extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(other, ((ExternalUserLocation) open.getSerializableExtra("user")).getUserId().toString());

        // chat notifications off: stored, not shown
        manager.cancelAll();
        // With chatNot false in the "prf" preferences, a push is still stored: the unread count
        // rises to 2.
        ctx.getSharedPreferences("prf", 0).edit().putBoolean("chatNot", false).commit();
        push("push-2", other, "pong");
        assertEquals(Integer.valueOf(2), chats().getNotReadCount(ctx));
        // There is no event to wait for when nothing is shown, so a fixed one-second pause plus an
        // idle stands in before checking that no notification appeared.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // on again, a message from another sender: its notification opens that sender's chat
        ctx.getSharedPreferences("prf", 0).edit().putBoolean("chatNot", true).commit();
        // This time the sender is the signed-in user's own id, so the notification's "user" extra
        // names that id.
        push("push-3", me, "pang");
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(me, ((ExternalUserLocation) open.getSerializableExtra("user")).getUserId().toString());
    }

    /** The home screen on the tab (1-based, 0 for the default) that an intent's SELECTED_TAB_ID names. */
    private AppHomeActivity openHome(int tab) {
        // The Wi-Fi manager is given an empty DhcpInfo before the home screen starts.
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Clearing the cached profile makes the home screen load it again. The community tab test
        // waits for that load.
        NewProfileActivity.userProfile = null;
        // not the first run: no intro, terms accepted
        ctx.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        ctx.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
        AppHomeActivity home = Robolectric.buildActivity(AppHomeActivity.class, new Intent(ctx, AppHomeActivity.class).putExtra("SELECTED_TAB_ID", tab)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Reads the bottom navigation's notifications field by reflection. Index 3 is the fourth tab,
     * the same item setCurrentItem(3) selects for the conversations list.
     */
    @SuppressWarnings("unchecked")
    private static String badge(AppHomeActivity home) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Field f = AHBottomNavigation.class.getDeclaredField("notifications");
        f.setAccessible(true);
        return ((List<AHNotification>) f.get(home.findViewById(R.id.bottom_navigation))).get(3).getText();
    }

    @Test
    public void conversationsTabNamesTheUnknownPartnerAndReadingClearsTheBadge() throws Exception {
        // One unread chat from the other user, so the badge reads "1" as the home screen opens.
        chats().insertChat(chat(other, me, "hi there"), 0, "test", 1);
        AppHomeActivity home = openHome(0);
        assertEquals("1", badge(home));
        // the start also uploads the device's FCM token for the signed-in user
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor(() -> Server.fcmTokens("chat-a@example.com").contains(token));

        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        // The partner's name on the row arrives from the server later than the row itself, hence
        // the combined wait below.
        RecyclerView list = home.findViewById(R.id.conversations_list);
        // the partner's name comes from the server
        waitFor(() -> row(list, 0) != null && "chat-b".equals(((TextView) row(list, 0).findViewById(R.id.title)).getText().toString()));
        // The row's unread count matches the badge.
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.textView35)).getText().toString());
        row(list, 0).findViewById(R.id.mainlayout).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

        // The controller is kept so the chat can be paused later. Just opening the chat clears the
        // badge to an empty string.
        ActivityController<ChatActivity> reading = Robolectric.buildActivity(ChatActivity.class, open).setup();
        assertEquals("", badge(home));

        // back on the list, a newer chat from a user not loaded yet takes the reused row: nothing of the last one stays
        reading.pause();
        // The new sender id is not loaded yet, so its row has no name to show. refreshUi reuses
        // row 0, which must then keep no text and no click listener from the previous partner.
        chats().insertChat(chat("999999", me, "who?"), 0, "test", 1);
        SettingsFragment.refreshUi();
        View unknown = row(list, 0);
        assertEquals("", ((TextView) unknown.findViewById(R.id.textView34)).getText().toString());
        assertFalse(unknown.findViewById(R.id.mainlayout).hasOnClickListeners());
    }

    @Test
    public void homeOpenedOnTheChatTabListsTheConversations() throws Exception {
        chats().insertChat(chat(other, me, "hi there"), 0, "test", 1);
        // Tab 4 in the intent is 1-based and opens straight on the conversations list.
        RecyclerView list = openHome(4).findViewById(R.id.conversations_list);
        waitFor(() -> row(list, 0) != null);
    }

    @Test
    public void communityTabAsksToShowTheHiddenPosition() throws Exception {
        boolean[] hidden = {false};
        // The handler counts the call as done when msg.what is 1. The test waits for that before
        // opening home, so the profile loads with showPosition 0.
        ServerApi.setPositionStatus("\"showPosition\":0", new Handler(msg -> hidden[0] = msg.what == 1), ctx);
        waitFor(() -> hidden[0]);
        AppHomeActivity home = openHome(0);
        waitFor(() -> NewProfileActivity.userProfile != null);
        assertEquals(0, NewProfileActivity.userProfile.getShowPosition());

        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        // Opening the community tab with the position hidden shows the self_location_info dialog.
        // The profile must then end with showPosition 1.
        String info = home.getString(R.string.self_location_info);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> info.equals(TestServer.dialogText(d))));
        waitFor(() -> NewProfileActivity.userProfile.getShowPosition() == 1);
    }
}
