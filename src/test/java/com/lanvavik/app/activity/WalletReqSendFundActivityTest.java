/*
 * Tests WalletReqSendFundActivity, whose mode is set by the integer extra "req_send_request_id".
 * Request 1 shows the stored wallet address with a QR code that can be copied, and request 2 sends
 * funds checked by the server's ledger. Requests 5 and 6 forward at once to WalletSaleBuyActivity,
 * a keypad that works out the amount, asks for confirmation and reports the result in a dialog.
 */
package com.lanvavik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvavik.app.TestServer;
import com.lanvavik.app.utility.KeyStoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.fluenzity.app.R;

@RunWith(RobolectricTestRunner.class)
public class WalletReqSendFundActivityTest {

    /**
     * Each call builds a fresh activity with the request id as its only extra.
     */
    private WalletReqSendFundActivity open(int requestId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalletReqSendFundActivity.class);
        intent.putExtra("req_send_request_id", requestId);
        return Robolectric.buildActivity(WalletReqSendFundActivity.class, intent).setup().get();
    }

    /** Sends and returns the message of the dialog that answers. */
    private String send(WalletReqSendFundActivity screen, String to, String value) throws Exception {
        // The fields are filled in directly, not typed, so text watchers or focus do not matter
        // here. The answer is the text of the dialog the submit produces.
        screen.et_address.setText(to);
        screen.et_value.setText(value);
        screen.btn_submit.performClick();
        return AccountJobsTest.dialogText();
    }

    @Test
    public void requestShowsTheOwnAddressWithItsQrCodeToCopy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signed out on purpose: the address comes from the key store value set just below, not
        // from a server account.
        TestServer.signOut(app);
        KeyStoreUtils.setValue(app, "ksWe2xAddressWallet", "0xabc123");
        WalletReqSendFundActivity request = open(1);
        assertEquals("0xabc123", request.tv_w2x_address.getText().toString());
        // Only a drawable is checked here, not the QR code's content.
        assertNotNull(request.iv_bar_code.getDrawable());
        // Clicking the address puts it on the clipboard as the first item of the primary clip.
        request.tv_w2x_address.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0xabc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theLedgerRefusesUnknownAddressesMissingBalanceAndOneself() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The same screen is reused for all three sends, so each refusal leaves it ready for the
        // next.
        TestServer.signIn(app, "wallet-empty@example.com", "secret12");
        WalletReqSendFundActivity send = open(2);
        assertEquals(app.getString(R.string.address_to_does_not_exist), send(send, "0x0123", "1"));
        // The signed-in user's own email counts as a recipient address, and it is refused as
        // sending to oneself.
        assertEquals(app.getString(R.string.you_cant_send_to_you), send(send, "wallet-empty@example.com", "1"));
        // A known recipient still fails, because the signed-in wallet-empty account has no
        // balance.
        assertEquals(app.getString(R.string.the_user_does_not_own_enough_balance), send(send, "demo@example.com", "1"));
    }

    @Test
    public void buyAndSellGoThroughTheKeypadAndItsConfirmation() {
        // Request 5 never stays on screen. It starts the keypad with buy_sell_request_id 1 and
        // finishes itself.
        WalletReqSendFundActivity buy = open(5);
        Intent next = shadowOf(buy).getNextStartedActivity();
        assertEquals(WalletSaleBuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("buy_sell_request_id", -1));
        assertTrue(buy.isFinishing());

        WalletSaleBuyActivity keypad = Robolectric.buildActivity(WalletSaleBuyActivity.class, next).setup().get();
        assertEquals("Buy", keypad.btn_submit.getText().toString());
        // Idling lets the spinner's selection callback run, which sets the rate the amount below
        // is multiplied by.
        keypad.spinner_list.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        keypad.findViewById(R.id.btn_digit_2).performClick();
        keypad.findViewById(R.id.btn_digit_dot).performClick();
        keypad.findViewById(R.id.btn_digit_5).performClick();
        keypad.findViewById(R.id.btn_digit_del).performClick();
        // Keys 2, '.', 5 and then delete remove the 5 and leave "2,", with the decimal point shown
        // as a comma. The converted value is 2 × 481.66 = 963.32, also shown with a comma.
        assertEquals("2,", keypad.et_euro_w2x.getText().toString());
        // 2 ETH at 481.66
        assertEquals("963,32", keypad.tv_euro_w2x.getText().toString());

        // The purchase takes two dialogs: a confirmation, then a completion message. Accepting the
        // second one closes the keypad.
        keypad.btn_submit.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Purchase?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Purchase made correctly.", done.getContentView().getText().toString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(keypad.isFinishing());

        // Request 6 forwards the same way, and the keypad it opens labels its button Sell instead
        // of Buy.
        Intent sell = shadowOf(open(6)).getNextStartedActivity();
        assertEquals("Sell", Robolectric.buildActivity(WalletSaleBuyActivity.class, sell).setup().get().btn_submit.getText().toString());
    }
}
