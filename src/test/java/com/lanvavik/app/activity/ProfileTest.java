/*
 * Robolectric tests launch the app signed in, open NewProfileActivity from the drawer header and
 * check several of its actions. They cover editing the name and switches, logging out, closing
 * when no profile is loaded, picking, cropping and uploading an avatar, listing invited users and
 * sharing the referral code. The loaded profile lives in the static
 * NewProfileActivity.userProfile: setUp clears it, open() waits until it is set, and the tests
 * pause and resume the screen to read the server's copy again. The next, forResult and dialog
 * helpers first let the main looper run, then look at what the activity started or showed.
 */
package com.lanvavik.app.activity;

import static com.lanvavik.app.TestServer.dialogTitle;
import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;

import com.facebook.share.widget.ShareDialog;
import com.lanvavik.app.TestServer;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.ConnectionsEventService;
import com.lanvavik.app.service.ForegroundService;
import com.yalantis.ucrop.UCrop;

import io.fluenzity.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drawer header → NewProfileActivity: name, switches, avatar, invited friends, share, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The launched home activity; the share and mail choosers are read from what it started.
     */
    private Activity home;
    /**
     * Kept so the tests can pause and resume the profile screen to reload it.
     */
    private ActivityController<NewProfileActivity> controller;

    /** One contact with an e-mail address, in the shape ContactLoader reads. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1, "Ana", 0, "ana@example.com", 1});
            return c;
        }
        /**
         * Writes are accepted and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Start-up preferences and an empty DhcpInfo are set before each launch, as in
        // OfflineCitiesTest.
        app.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        app.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Cleared so that open() waits for this test's profile, not one left by an earlier test.
        NewProfileActivity.userProfile = null;
    }

    /**
     * Idles the main looper so pending starts are recorded, then takes started intents one by one.
     * Intents for other classes are discarded, and it returns null once the queue is empty.
     */
    private static Intent next(Activity from, Class<?> type) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** The next activity started for a result, past the permission requests. */
    private static ShadowActivity.IntentForResult forResult(Activity from) {
        // Skips entries with a negative request code and permission requests. Returns null when
        // nothing else was started, which means the picker never opened.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode >= 0 && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.intent.getAction())) return i;
        }
        return null;
    }

    /**
     * Returns the latest dialog after idling, which is an older dialog if no new one was shown.
     */
    private static Dialog dialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in, starts the app and opens the profile from the drawer header once it has loaded. */
    private NewProfileActivity open(String email) throws Exception {
        // Every account in these tests uses the same password.
        TestServer.signIn(app, email, "secret12");
        home = AppStartTest.launch();
        // The header is clicked only after the launched app has loaded the profile.
        waitFor(() -> NewProfileActivity.userProfile != null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.loged_header).performClick();
        controller = Robolectric.buildActivity(NewProfileActivity.class, next(home, NewProfileActivity.class)).setup();
        NewProfileActivity profile = controller.get();
        // Waits for rawcode to hold more than two characters before the tests read the screen.
        waitFor(() -> profile.rawcode.getText().length() > 2);
        return profile;
    }

    @Test
    public void profileEditsNameAndSwitchesThenLogsOut() throws Exception {
        NewProfileActivity p = open("profile@example.com");
        assertEquals("profile@example.com", p.email.getText().toString());
        // The score field shows the profile's points as they are.
        assertEquals(NewProfileActivity.userProfile.getPoints(), p.score.getText().toString());

        // The save control for the name is hidden while the name is empty and shown once it has
        // text.
        p.name.setText("");
        assertFalse(p.check_name.isShown());
        p.name.setText("Neo");
        assertTrue(p.check_name.isShown());
        p.check_name.performClick();
        waitFor(() -> p.name.isShown());
        assertEquals("Neo", User.getInstance(app).getName());

        // Position sharing starts on; turning it off is saved as showPosition 0.
        assertTrue(p.switchItem.isChecked());
        p.switchItem.performClick();
        waitFor(() -> p.switchItem.isShown());
        assertEquals(0, NewProfileActivity.userProfile.getShowPosition());

        // Toggling notifications flips the stored setting and starts ForegroundService.
        boolean notifications = p.switchItemNotifications.isChecked();
        p.switchItemNotifications.performClick();
        assertEquals(!notifications, ConnectionsEventService.areNotificationsEnabled(p));
        assertEquals(ForegroundService.class.getName(), shadowOf(p).getNextStartedService().getComponent().getClassName());
        p.switchChat.performClick();
        // The chat switch writes false to chatNot in the "prf" preferences.
        assertFalse(p.getSharedPreferences("prf", 0).getBoolean("chatNot", true));

        // the next load comes from the server
        controller.pause().resume();
        waitFor(() -> "Neo".equals(NewProfileActivity.userProfile.getUsername()) && NewProfileActivity.userProfile.getShowPosition() == 0);

        // Logout asks for confirmation. Once accepted, the profile is cleared, no user is current
        // and the screen finishes.
        p.logoutClick(null);
        dialog().findViewById(R.id.btn_accept).performClick();
        dialog();
        assertNull(NewProfileActivity.userProfile);
        assertFalse(User.getInstance(app).isCurrentUser());
        assertTrue(p.isFinishing());
    }

    @Test
    public void profileClosesWhenNotLoaded() {
        // With no profile loaded, because setUp cleared it, the screen finishes as soon as it is
        // set up.
        NewProfileActivity p = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
        assertTrue(p.isFinishing());
    }

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        NewProfileActivity p = open("avatar@example.com");
        // Kept to check below that the upload changed the photo reference.
        String before = NewProfileActivity.userProfile.getPhoto_reference();

        // storage permission refused: the gallery does not open
        p.picture.performClick();
        dialog().findViewById(R.id.btn_2).performClick();
        assertNull(forResult(p));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        p.picture.performClick();
        dialog().findViewById(R.id.btn_2).performClick();
        ShadowActivity.IntentForResult gallery = forResult(p);
        // With the permission the gallery is started with request code 102.
        assertEquals(102, gallery.requestCode);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A real 40 by 40 JPEG is written so that the returned URI points to a decodable image.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The gallery result leads to the crop screen (UCrop.REQUEST_CROP). Its result names the
        // same file as the output, and the upload then shows the avatar-updated dialog.
        ShadowActivity.IntentForResult crop = forResult(p);
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        shadowOf(p).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo)));
        waitFor(() -> dialogTitle(ShadowDialog.getLatestDialog()).equals(p.getString(R.string.avatar_updated_title)));
        waitFor(() -> !before.equals(NewProfileActivity.userProfile.getPhoto_reference()));
    }

    @Test
    public void invitedFriendsListOpensTheirProfile() throws Exception {
        NewProfileActivity p = open("host@example.com");
        // Before anyone registers with the code, the invited button only shows the no-invited
        // message.
        p.findViewById(R.id.invited_button).performClick();
        assertEquals(p.getString(R.string.no_invited_list), TestServer.dialogText(dialog()));

        Map<String, String> guest = new HashMap<>();
        guest.put("username", "guest");
        guest.put("password", "secret12");
        guest.put("email", "guest@example.com");
        // A new user registered through the API with this profile's code as referrer becomes its
        // one invited user after the reload.
        guest.put("referrer", p.rawcode.getText().toString());
        TestServer.post("api/users", guest, "email");
        controller.pause().resume();
        waitFor(() -> NewProfileActivity.userProfile.getInvited().length == 1);

        p.findViewById(R.id.invited_button).performClick();
        // The invited list opens from the intent the button started; its first row opens that
        // user's profile with the username "guest".
        UserInvitedList list = Robolectric.buildActivity(UserInvitedList.class, next(p, UserInvitedList.class)).setup().get();
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.list);
        TestServer.row(rows, 0).findViewById(R.id.mainlayout).performClick();
        assertNotNull(next(list, ExternalUserActivity.class));
        assertEquals("guest", ExternalUserActivity.username);
    }

    @Test
    public void shareSendsTheReferralLinkAfterTheContactsPermission() throws Exception {
        // Set before launch so the map offers the share dialog after start-up.
        HomeFragment.shareAppPending = true;
        NewProfileActivity p = open("share@example.com");
        String code = p.rawcode.getText().toString();

        // after registering, the map offers a Facebook share with the code
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (dialogTitle(d).equals(p.getString(R.string.share_app_facebook))) d.findViewById(R.id.btn_accept).performClick();
        waitFor(() -> ShareDialog.getSharedContent() != null && ShareDialog.getSharedContent().getQuote().contains(code));

        // contacts permission refused: no share options
        p.findViewById(R.id.share_button).performClick();
        // With contacts refused, a progress dialog shows and hides and stays the latest dialog, so
        // no share options appear.
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(progress, dialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the one-contact provider under the contacts authority so the share options can
        // load it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        p.findViewById(R.id.share_button).performClick();
        waitFor(() -> dialogTitle(ShadowDialog.getLatestDialog()).equals(p.getString(R.string.share_title)));
        Dialog options = ShadowDialog.getLatestDialog();

        // btn_2 shares through the share dialog, using a link that ends with the referrer code.
        options.findViewById(R.id.btn_2).performClick();
        dialog();
        assertTrue(ShareDialog.getSharedContent().getContentUrl().toString().endsWith("&referrer=" + code));

        // No started intent names Void, so this drains everything home has started so far. The
        // next intent read is then btn_3's.
        next(home, Void.class);
        options.findViewById(R.id.btn_3).performClick();
        dialog();
        // btn_3 starts a chooser wrapping an ACTION_SEND whose text carries the referrer code.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("&referrer=" + code));

        // btn_1 asks for confirmation first, then starts a chooser wrapping a mailto intent with
        // the provider's one address in BCC.
        options.findViewById(R.id.btn_1).performClick();
        dialog().findViewById(R.id.btn_accept).performClick();
        dialog();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("ana@example.com", mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
    }
}
