package com.lanvavik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.KeyStoreUtils;

import io.fluenzity.app.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import server.Server;

/**
 * Starts the stand-in server once per test JVM and points the app at it (APP_SERVER_URL); holds
 * the helpers that the job tests share.
 */
public final class TestServer {

    private TestServer() {}

    /** Waits up to 15 s for condition, running the main looper's due tasks meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out list on a 1000x3000 screen and gives the row at position, or null while it has none. */
    public static View row(RecyclerView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The title of an app dialog (dialog_new / dialog_3_options), "" for none. */
    public static String dialogTitle(Dialog dialog) {
        return dialog == null || dialog.findViewById(R.id.tv_name) == null ? "" : ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString();
    }

    /** The message of an app dialog, "" for none. */
    public static String dialogText(Dialog dialog) {
        return dialog == null || dialog.findViewById(R.id.tv_desc) == null ? "" : ((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString();
    }

    public static synchronized String start() throws Exception {
        if (Server.url() == null) {
            Server.start(0);
        }
        System.setProperty("APP_SERVER_URL", Server.url());
        return Server.url();
    }

    /** Points the app at a closed port (down) or back at the server, as a dropped network does. */
    public static void serverDown(boolean down) {
        System.setProperty("APP_SERVER_URL", down ? "http://127.0.0.1:1" : Server.url());
    }

    /** POSTs through the app's request builder and returns the JSON answer. */
    public static JSONObject post(String path, Map<String, String> args, String signOn) throws Exception {
        Request r = signOn == null ? VSOkHttpClient.request(path, "POST", args) : VSOkHttpClient.requestSigned(path, "POST", args, signOn);
        return new JSONObject(VSOkHttpClient.getClient().newCall(r).execute().body().string());
    }

    /** Registers (if new) and verifies the account on the server. */
    public static void createVerified(String email, String password) throws Exception {
        start();
        Map<String, String> p = new HashMap<>();
        p.put("username", email.split("@")[0]);
        p.put("password", password);
        p.put("email", email);
        p.put("referrer", "");
        post("api/users", p, "email");
        String link = Server.verifyLink(email);
        if (link != null) try (InputStream in = new URL(link).openStream()) { in.read(); }
    }

    /**
     * Creates a verified account and logs it in; stores the session exactly as SignInActivity does after a
     * successful login (status "4"), and points User (a static singleton) at ctx. Returns the user id.
     */
    public static String signIn(Context ctx, String email, String password) throws Exception {
        createVerified(email, password);
        JSONObject s = login(email, password);
        KeyStoreUtils.setUserStatusDetailed(ctx, "4", s.getString("userId"), s.getString("id"), email, password,
                s.getJSONObject("user").getString("username"));
        resetUser();
        return s.getString("userId");
    }

    /** Logs in through the app's request builder; the server's session (or error) JSON. */
    public static JSONObject login(String email, String password) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("password", password);
        return post("api/users/login?include=user", p, null);
    }

    /** Starts a test signed out: clears the session (and KeyStoreUtils' static cache) and resets User. */
    public static void signOut(Context ctx) throws Exception {
        KeyStoreUtils.resetDefaults(ctx);
        resetUser();
    }

    /** User keeps the first Context it was given in a static; each Robolectric test has a new one. */
    public static void resetUser() throws Exception {
        Field f = User.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        User.cleanCache();
    }
}
