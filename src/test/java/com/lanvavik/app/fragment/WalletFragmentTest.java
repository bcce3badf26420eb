/*
 * Exercises the wallet page of the home screen against the test server. Each test builds a new
 * AppHomeActivity, switches the bottom navigation to index 2 and takes the wallet fragment from
 * the pager adapter. Helpers sign users in and out, pay directly through the ledger API, answer
 * the date-picker dialogs and drag the transfer list with raw touch events. Balances are read as
 * text and parsed from the number before the unit, and server answers are awaited with waitFor.
 * The sending test signs in as receiver, sender and receiver again, in that order, because each
 * step reads what the previous one left on the server.
 */
package com.lanvavik.app.fragment;

import static com.lanvavik.app.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lanvavik.app.TestServer;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.MainPagerAdapter;
import com.lanvavik.app.activity.WalletDtlsActivity;
import com.lanvavik.app.activity.WalletReqSendFundActivity;
import com.lanvavik.app.utility.AvatarUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import io.fluenzity.app.R;

/** The wallet tab of the home screen against the stand-in server; the seeded demo account has an opening balance. */
@RunWith(RobolectricTestRunner.class)
public class WalletFragmentTest {

    private Context app;
    private AppHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both flags are committed synchronously before any activity is built, so the home screen
        // finds them already set.
        app.getSharedPreferences("slider", 0).edit().putBoolean("isShow", true).commit();
        app.getSharedPreferences("conditions", 0).edit().putBoolean("accepted", true).commit();
    }

    /** Opens the home screen and taps the wallet tab. */
    private WalletFragment open() {
        // Each call builds a new activity and replaces home, so the later nav-header and
        // started-intent lookups refer to the latest one.
        home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        // Idling runs the page switch and anything it posts before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Index 2 of the adapter matches the tab selected above.
        return (WalletFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(2);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static double balance(WalletFragment wallet) {
        // Takes the text before the first space, so "2.5 W2X" gives 2.5; text with no number there
        // throws NumberFormatException.
        return Double.parseDouble(text(wallet.tv_wallet_val).split(" ")[0]);
    }

    /** Pays from the demo account straight through the ledger API. */
    private static void pay(String to, int times) throws Exception {
        // One login serves every payment, and each payment is a separate request of value 1, so
        // times = 11 leaves eleven transfers.
        JSONObject session = TestServer.login("demo@example.com", "demo1234");
        for (int i = 0; i < times; i++) {
            Map<String, String> p = new HashMap<>();
            p.put("user_id", session.getString("userId"));
            p.put("access_token", session.getString("id"));
            p.put("addressTo", to);
            p.put("value", "1");
            // A status other than OK fails the test at once, before any later payment is sent.
            assertEquals("OK", TestServer.post("https://ledger-api.example/api/v1/transfers", p, null).getString("status"));
        }
    }

    /** Opens a date picker and picks the day in it. */
    private void pick(View button, int year, int month, int day) {
        button.performClick();
        // The framework fragment manager adds the dialog, so the transaction is executed before
        // the dialog is looked up by its tag.
        home.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) home.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calls the listener directly, as picking a day would; the month is zero-based like
        // Calendar, so month 0 is shown as 01.
        picker.getOnDateSetListener().onDateSet(picker, year, month, day);
        picker.dismiss();
        // Dismissing and executing removes this dialog, so the next pick finds the new one under
        // the same tag.
        home.getFragmentManager().executePendingTransactions();
    }

    /** A drag to the end of the list, as a finger does it. */
    private static void drag(View list) {
        // Lets the list finish layout and pending posts before the touches arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // The first move of 40 px passes the touch slop so the list starts dragging; the next one,
        // far above the top, scrolls it as far as it goes.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, -5000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, -5000, 0));
        // Idling lets the scroll callbacks run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedOutShowsThePlaceholderAndTheRegisterPrompt() throws Exception {
        TestServer.signOut(app);
        WalletFragment wallet = open();
        // Signed out, the balance is a fixed text in ZTY, while server balances below are shown in
        // W2X.
        assertEquals("150 ZTY", text(wallet.tv_wallet_val));
        assertEquals(View.VISIBLE, wallet.not_registered.getVisibility());
        assertEquals(View.GONE, wallet.rv_list.getVisibility());

        // The click goes to the mainlayout inside the prompt, which opens the register dialog.
        wallet.not_registered.findViewById(R.id.mainlayout).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.register_alert_title), TestServer.dialogTitle(register));
    }

    @Test
    public void sentFundsLeaveOneWalletAndReachTheOther() throws Exception {
        // the receiver's wallet: nothing yet, its address with a QR code once the tab is shown again
        TestServer.signIn(app, "wallet-to@example.com", "secret12");
        WalletFragment wallet = open();
        // The address is awaited first, and the balance is checked only after it has arrived.
        waitFor(() -> text(wallet.tv_wallet_address).startsWith("0x"));
        String address = text(wallet.tv_wallet_address);
        assertEquals("0 W2X", text(wallet.tv_wallet_val));
        // Opening the wallet as this user records the help tour under screenKeys[3] as shown.
        assertTrue("help tour shown", app.getSharedPreferences("screens", 0).getBoolean(AvatarUtils.screenKeys[3], false));
        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        assertNotNull(wallet.iv_wallet_qr.getDrawable());

        // the demo account sends 2.5 (and the 0.01 fee) to that address from the options menu
        TestServer.signIn(app, "demo@example.com", "demo1234");
        WalletFragment demo = open();
        // Waiting for the W2X unit skips any earlier text such as the ZTY placeholder.
        waitFor(() -> text(demo.tv_wallet_val).endsWith(" W2X"));
        double before = balance(demo);
        assertTrue(text(demo.tv_wallet_val_eur).endsWith(" €)"));
        demo.btn_nav_option_2.performClick();
        // The options button opens a popup, and the application's latest popup gives access to its
        // first option.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_option_1).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The first option starts the send screen with req_send_request_id 2, and the same intent
        // builds that screen below.
        assertEquals(2, next.getIntExtra("req_send_request_id", 0));
        WalletReqSendFundActivity send = Robolectric.buildActivity(WalletReqSendFundActivity.class, next).setup().get();
        ((TextView) send.findViewById(R.id.et_address)).setText(address);
        ((TextView) send.findViewById(R.id.et_value)).setText("2.5");
        // Submitting sends 2.5 to the address typed above; the test then waits for the text of the
        // success dialog, not its title.
        send.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> app.getString(R.string.transfer_ok).equals(TestServer.dialogText(ShadowDialog.getLatestDialog())));

        WalletFragment after = open();
        waitFor(() -> text(after.tv_wallet_val).endsWith(" W2X") && after.rv_list.getAdapter().getItemCount() > 0);
        // The sender loses the amount plus the 0.01 fee, so 150 before would read 147.49 after;
        // the tolerance absorbs floating-point error in the subtraction.
        assertEquals(before - 2.5 - 0.01, balance(after), 1e-9);
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // waitFor rather than a plain assert, since the drawer header may update later than the
        // fragment.
        waitFor(() -> text(header.findViewById(R.id.earn_money)).contains(text(after.tv_wallet_val)));
        // Idling for 100 ms lets the list bind its view holders before they are looked up by
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 0 is the fee and row 1 the transfer, each shown as negative with two decimals.
        assertEquals("-0.01", text(after.rv_list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView41)));
        assertEquals("-2.50", text(after.rv_list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textView41)));

        // the receiver sees it, and its details
        TestServer.signIn(app, "wallet-to@example.com", "secret12");
        WalletFragment received = open();
        // The receiver has exactly one transfer, the one just sent.
        waitFor(() -> received.rv_list.getAdapter().getItemCount() == 1);
        assertEquals("2.5 W2X", text(received.tv_wallet_val));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        received.rv_list.findViewHolderForAdapterPosition(0).itemView.performClick();
        WalletDtlsActivity details = Robolectric.buildActivity(WalletDtlsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The details screen labels the amount in ZTY, while the fragment shows W2X.
        assertEquals("2.5 ZTY", text(details.findViewById(R.id.tv_value)));
        assertTrue(text(details.findViewById(R.id.tv_from)).endsWith(" (demo)"));
        // The receiving side reads as the typed address followed by the account name in
        // parentheses.
        assertEquals(address + " (wallet-to)", text(details.findViewById(R.id.tv_to)));

        // signed out, the wallet keeps neither the address nor the QR code
        TestServer.signOut(app);
        // refresh is called on the fragment already shown, rather than opening the home screen
        // again.
        received.refresh();
        assertEquals("", text(received.tv_wallet_address));
        assertNull(received.iv_wallet_qr.getDrawable());
        // signed in again, the QR code comes with the address
        TestServer.signIn(app, "wallet-to@example.com", "secret12");
        // After signing back in, refresh fetches the address again, and the QR code comes with it.
        received.refresh();
        waitFor(() -> text(received.tv_wallet_address).startsWith("0x"));
        assertNotNull(received.iv_wallet_qr.getDrawable());
    }

    @Test
    public void transfersArePagedAndFilteredByDate() throws Exception {
        TestServer.createVerified("wallet-pages@example.com", "secret12");
        // Eleven payments of 1 give one more transfer than the first page holds.
        pay("wallet-pages@example.com", 11);
        TestServer.signIn(app, "wallet-pages@example.com", "secret12");
        WalletFragment wallet = open();
        // The first page holds ten rows, so the eleventh needs a second page.
        waitFor(() -> wallet.rv_list.getAdapter().getItemCount() == 10);

        // dragging to the end asks for the next page; one that gets no answer shows an error and comes with the next drag
        TestServer.serverDown(true);
        // With the server down, the next-page request fails and the transfer_ko dialog appears.
        drag(wallet.rv_list);
        waitFor(() -> app.getString(R.string.transfer_ko).equals(TestServer.dialogTitle(ShadowDialog.getLatestDialog())));
        TestServer.serverDown(false);
        // After the failed request the progress indicator is hidden again.
        assertEquals(View.GONE, wallet.progress.getVisibility());
        // Back to the top, so that the next drag again crosses the end of the list and asks for
        // the page once more.
        wallet.rv_list.scrollToPosition(0);
        drag(wallet.rv_list);
        // The retried page adds the eleventh row.
        waitFor(() -> wallet.rv_list.getAdapter().getItemCount() == 11);

        // the date filter: a range picked in the dialogs with no transfers empties the list
        wallet.btn_nav_option_1.performClick();
        // Option 1 opens the search section with the two date buttons and accept.
        assertEquals(View.VISIBLE, wallet.layout_search_section.getVisibility());
        pick(wallet.btn_cal_from, 2020, 0, 1);
        // The picked day is shown as dd/MM/yyyy.
        assertEquals("01/01/2020", text(wallet.tv_from_date));
        pick(wallet.btn_cal_to, 2020, 0, 31);
        assertEquals("31/01/2020", text(wallet.tv_to_date));
        wallet.btn_accept.performClick();
        // The range holds none of the transfers, because all of them were made earlier in this
        // test.
        waitFor(() -> wallet.rv_list.getAdapter().getItemCount() == 0);

        // a range up to today finds them again, the first page of them
        Calendar now = Calendar.getInstance();
        // Only the end of the range moves to today; the start kept from before still precedes
        // every transfer.
        pick(wallet.btn_cal_to, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        wallet.btn_accept.performClick();
        // The filtered list is paged too, so ten of the eleven rows come back.
        waitFor(() -> wallet.rv_list.getAdapter().getItemCount() == 10);
    }
}
