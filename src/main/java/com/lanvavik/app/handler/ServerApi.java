/*
 * Wraps the app's remote calls as static methods that build a request, send it asynchronously and
 * report back through an Android Handler or Handler.Callback message, whose what field carries a
 * result code and whose obj carries parsed data. Chat endpoints use the shared OkHttp client with
 * a SHA-1 signature from buildSignature; the rest go through ApiClient with JSON bodies, an API
 * key from AvatarUtils, or an HMAC-SHA256 signature keyed with coreKey. Static fields carry state
 * between calls: the jwt, the user-node JSON, cached places and telegrams, connectivity status and
 * send throttles.
 */
package com.lanvavik.app.handler;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavik.app.activity.NewProfileActivity;
import com.lanvavik.app.activity.chat.ChatActivity;
import com.lanvavik.app.model.ActualUserProfile;
import com.lanvavik.app.model.AddFriend;
import com.lanvavik.app.model.Chat;
import com.lanvavik.app.model.ConnectNode;
import com.lanvavik.app.model.Connection;
import com.lanvavik.app.model.ExternalUserLocation;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.NodeSpeed;
import com.lanvavik.app.model.Place;
import com.lanvavik.app.model.RankingUser;
import com.lanvavik.app.model.ReviewNode;
import com.lanvavik.app.model.SavedChatModel;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.ServiceObject;
import com.lanvavik.app.model.Telegram;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.AppConstants;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.VSTrafficStatsStateMachine;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Holds only static members. Most results arrive on a background thread, and sending to a Handler
 * hands them to that Handler's own looper.
 */
public class ServerApi {


    /**
     * Decoded once, when the class loads, from the Base64 text that
     * VSOkHttpClient.getNativeKeyCore returns; if decoding throws, class initialization fails and
     * no method here can run. It is the HMAC key for nodeExists, downloadNodes, redeemCode and
     * validateCode.
     */
    private static String coreKey = new String(Base64.decode(VSOkHttpClient.getNativeKeyCore(), Base64.DEFAULT));
    /**
     * Decoded the same way as coreKey but used only by buildSignature, where it is appended to the
     * text that is hashed.
     */
    private static String atlasKey = new String(Base64.decode(VSOkHttpClient.getNativeKeyAtlas(), Base64.DEFAULT));

    /**
     * A single client serves every chat-endpoint call, so whatever AppServerInterceptor.addTo adds
     * applies to all of them.
     */
    private static OkHttpClient httpClient = AppServerInterceptor.addTo(new OkHttpClient());
    /**
     * Supplies the random parts of the nonces in buildSignature and downloadNodes.
     */
    private static final SecureRandom nonceRandom = new SecureRandom();
    /**
     * Raw response body from getUserNodeList, whatever its status, which getUserNodes parses on
     * each call; null until the first response and after clearUserNodes.
     */
    public static String userNodesJson;
    /**
     * Set by initialCall only when its response has a "jwt" key; otherwise the previous value
     * stays.
     */
    public static String jwt;
    /**
     * 0 means no Internet, 1 means a captive portal and 2 means Internet OK. It starts at 2, so
     * the app counts as online until checkConnectivity reports otherwise. It is atomic because
     * that check writes it from its own thread.
     */
    public static AtomicInteger connectivityStatus = new AtomicInteger(2);
    /**
     * Written by getUserNodeList from its callback: true when the parsed list has at least one
     * node, false otherwise. clearUserNodes does not reset it.
     */
    public static Boolean hasUserNodes = false;
    /**
     * Cache for getPlaces: once it holds at least one element, getPlaces answers from it without a
     * request. Nothing in this class empties it.
     */
    public static List<Place> places;
    /**
     * Cache for getTelegrams, already filtered to the device language.
     */
    public static List<Telegram> telegrams;
    /**
     * Time in milliseconds of the last send that sendMsg let through; null until the first one.
     */
    private static Long lastMsgSentTime;

    // returns the nonce and the signature sent as signature_0 and signature_1
    private static String[] buildSignature(String params) {
        String timestamp = "" + nonceRandom.nextInt(99999999) + System.currentTimeMillis() + nonceRandom.nextInt(99999999);
        String signature = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha1("" + params + "YOUR_SIGNATURE_SALT" + timestamp + "org.example.client" + atlasKey)));
        return new String[]{timestamp, signature};
    }

    private static String deviceInfo() {
        String maker = Build.MANUFACTURER;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String sdk = Build.VERSION.SDK_INT + "";
        // Yields text such as "Android: 30 (11) Model Maker", taking SDK level, release name,
        // model and manufacturer from Build.
        return "Android: " + sdk + " (" + androidVersion + ") " + model + " " + maker;
    }

    // replaces the secret in a text that is about to be logged
    private static String redact(String text, String secret) {
        // An empty secret is returned untouched because String.replace with an empty target
        // inserts "***" between every character of the text.
        if (secret == null || secret.isEmpty()) {
            return text;
        }
        return text.replace(secret, "***");
    }

    /**
     * Sends a signed GET whose signature covers only the name. The response is logged and never
     * reported to a caller, and a failure is only logged.
     */
    public static void incrementTelegram(String name) {

        try {
            String[] signatures = buildSignature(name);
            String params = "?name=" + name +
                    "&signature_0=" + signatures[0] +
                    "&signature_1=" + signatures[1];
            String url = "https://chat.example/inc-telegram" + params;
            Log.i("TAG", "incrementTG " + url);
            Request request = new Request.Builder().url(url).get().build();
            // enqueue returns at once; the callback methods run on OkHttp's dispatcher threads,
            // not on the caller's thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TAG", "incrementTG FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once.
                    String responseString = response.body().string();
                    Log.i("TAG", "incrementTG response: " + response.code() + " " + responseString);
                    response.isSuccessful();
                }
            });
        } catch (Exception e) {
            Log.i("TAG", "uploadFCM " + e.toString(), e);
        }
    }

    /**
     * Signs userId, fcmId and the deviceInfo text in that order, the same values the query
     * carries, and only logs the response. A failure to build the request is caught and logged, so
     * the caller gets no signal.
     */
    public static void uploadFcm(String userId, String fcmId, final Context context, String msg) {
        try {
            String deviceInfo = deviceInfo();
            String[] signatures = buildSignature(userId + fcmId + deviceInfo);
            String params = "?user_id=" + userId +
                    "&fcm_id=" + fcmId +
                    "&device_info=" + deviceInfo +
                    "&signature_0=" + signatures[0] +
                    "&signature_1=" + signatures[1];
            String url = "https://chat.example/fcm" + params;
            Log.i("TAG", "uploadFCM " + url);
            Request request = new Request.Builder().url(url).get().build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TAG", "uploadFCM FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.i("TAG", "uploadFCM response: " + response.code() + " " + responseString);
                    response.isSuccessful();
                }
            });
        } catch (Exception e) {
            Log.i("TAG", "uploadFCM " + e.toString(), e);
        }
    }

    private static Long lastNodeCreatedTime;

    /**
     * Synchronized on the class, so two threads cannot both pass the throttle check before either
     * stores the new time. avoidSpam is unboxed and must not be null. User.getInstance returning
     * null ends the call silently.
     */
    public static synchronized void sendMsg(final Chat msg, final Context context, Boolean avoidSpam) {
        User u = User.getInstance(context);
        if (u == null) return;
        Long now = new Date().getTime();
        // With avoidSpam true, a send is dropped, not queued, unless more than 10,000 ms passed
        // since the last one: last 5000 and now 14000 gives 9000, so it is dropped; now 15001
        // gives 10001, so it is sent. With avoidSpam false, every call sends.
        if (!avoidSpam || lastMsgSentTime == null || now - lastMsgSentTime > 10000) {
            try {
                // Stored before the request is built, so a send that later fails, or throws while
                // encoding, still counts for the throttle.
                lastMsgSentTime = now;
                // The signature covers the raw message text, destination, origin and origin
                // timestamp; the name parameter is not signed.
                String[] signatures = buildSignature(msg.getMsg() + msg.getUser_dest() + msg.getUser_origin() + msg.getOrigin_timestap());
                // Only the message text and the sender's name are URL-encoded as UTF-8; the ids
                // and timestamp go in as they are. A null name becomes the text "null" through
                // String.valueOf.
                String params = "?msg=" + URLEncoder.encode(msg.getMsg(), "UTF-8") +
                        "&user_dest=" + msg.getUser_dest() +
                        "&user_origin=" + msg.getUser_origin() +
                        "&origin_timestamp=" + msg.getOrigin_timestap() +
                        "&signature_0=" + signatures[0] +
                        "&signature_1=" + signatures[1]+"&name="+URLEncoder.encode(String.valueOf(u.getName()), "UTF-8");
                String url = "https://chat.example/msg" + params;
                Log.i("TAG", "sendMsg " + url);
                Request request = new Request.Builder().url(url).get().build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("TAG", "sendMsg FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseString = response.body().string();
                        Log.i("TAG", "sendMsg response: " + response.code() + " " + responseString);
                        // The origin timestamp is the key used to mark the saved message as
                        // acknowledged. The chat list refresh runs on the OkHttp thread. On a
                        // non-2xx answer the message stays unacknowledged and no retry happens
                        // here.
                        if (response.isSuccessful()) {
                            SavedChatModel.getInstance(context).setServerACK(msg.getOrigin_timestap());
                            ChatActivity.refreshChatList();
                        }
                    }
                });
            } catch (Exception e) {
                Log.i("TAG", "sendMsg " + e.toString(), e);
            }
        }
    }

    /**
     * Cache first: if places has elements, what=1 is sent at once with no request. Otherwise
     * what=1 is sent only after a 200 answer parses to a non-empty list. A network failure,
     * another status code or an empty list sends nothing, so the caller must not wait on a
     * message. The context argument is not read.
     */
    public static void getPlaces(final Context context, final Handler callback) {
        try {
            if (places != null && places.size() > 0) {
                Log.i("TAG", "getPlaces not call because have elements");
                callback.sendEmptyMessage(1);
                return;
            }
            // An empty params string means the signature covers only the nonce, the fixed literals
            // and the key.
            String[] signatures = buildSignature("");
            String params = "?signature_0=" + signatures[0] +
                    "&signature_1=" + signatures[1];
            String url = "https://chat.example/get-places" + params;
            Log.i("TAG", "getPlaces " + url);
            Request request = new Request.Builder().url(url).get().build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TAG", "gePlaces FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.i("TAG", "getPlaces response: " + response.code() + " " + responseString);
                    if (response.code() == 200) {
                        Type placeListType = new TypeToken<ArrayList<Place>>() {
                        }.getType();
                        // places is replaced even when the parse gives null or an empty list,
                        // which makes the next call fetch again.
                        places = new Gson().fromJson(responseString, placeListType);
                        if (places != null && places.size() > 0) {
                            callback.sendEmptyMessage(1);
                            Log.i("TAG", "getPlaces json decoded ok");
                        } else {
                            Log.i("TAG", "getPlaces json decoded fail");
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.i("TAG", "deleteMsg " + e.toString(), e);
        }
    }

    /**
     * Follows the same cache-first flow as getPlaces: what=1 from the cache or after a 200 with at
     * least one telegram in the device language, and no message in any other case.
     */
    public static void getTelegrams(final Context context, final Handler callback) {
        try {
            if (telegrams != null && telegrams.size() > 0) {
                Log.i("TAG", "getPTelegram not call because have elements");
                callback.sendEmptyMessage(1);
                return;
            }
            String[] signatures = buildSignature("");
            String params = "?signature_0=" + signatures[0] +
                    "&signature_1=" + signatures[1];
            String url = "https://chat.example/get-telegram" + params;
            Log.i("TAG", "getTelegram " + url);
            Request request = new Request.Builder().url(url).get().build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TAG", "geTelegram FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.i("TAG", "getPlaces response: " + response.code() + " " + responseString);
                    if (response.code() == 200) {
                        Type telegramListType = new TypeToken<ArrayList<Telegram>>() {
                        }.getType();
                        List<Telegram> received = new Gson().fromJson(responseString, telegramListType);
                        // Keep only the telegrams in the device language
                        telegrams = new ArrayList<>();
                        for (Telegram telegram:received) {
                            if (telegram.getLn().equals(Locale.getDefault().getLanguage())) {
                                telegrams.add(telegram);
                            }
                        }
                        // telegrams is never null at this point. When the filter kept nothing, no
                        // message is sent and the next call fetches again.
                        if (telegrams != null && telegrams.size() > 0) {
                            callback.sendEmptyMessage(1);
                            Log.i("TAG", "getTelegram json decoded ok + "+telegrams.size());
                        } else {
                            Log.i("TAG", "getTelegram json decoded fail");
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.i("TAG", "deleteMsg " + e.toString(), e);
        }
    }


    /**
     * Runs only for the current user and fetches that user's pending messages with a signature
     * over the user id. Each received chat is stored through SavedChatModel.insertChat with the
     * fixed arguments 0, "RM" and 1. No caller is notified, and a failed or empty answer stores
     * nothing.
     */
    public static void getMsg(final Context context) {
        try {
            User user = User.getInstance(context);
            if (user.isCurrentUser()) {
                String[] signatures = buildSignature("" + user.getUserId());
                String params = "?user_id=" + user.getUserId() +
                        "&signature_0=" + signatures[0] +
                        "&signature_1=" + signatures[1];
                String url = "https://chat.example/get-msg" + params;
                Log.i("TAG", "getMsg " + url);
                Request request = new Request.Builder().url(url).get().build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("TAG", "getMsg FAILURE: " + e.toString() + " " + e.getLocalizedMessage());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseString = response.body().string();
                        Log.i("TAG", "getMsg response: " + response.code() + " " + responseString);
                        // Only a successful answer is read as a chat array; an error body (a JSON
                        // object) would not parse, so nothing is stored for it.
                        if (!response.isSuccessful()) return;
                        Type chatListType = new TypeToken<ArrayList<Chat>>() {
                        }.getType();
                        List<Chat> chatsReceived = new Gson().fromJson(responseString, chatListType);
                        if (chatsReceived != null && chatsReceived.size() > 0) {
                            for (Chat chat : chatsReceived) {
                                SavedChatModel.getInstance(context).insertChat(chat, 0, "RM", 1);
                            }
                        }

                    }
                });
            }
        } catch (Exception e) {
            Log.i("TAG", "deleteMsg " + e.toString(), e);
        }
    }

    /**
     * Sends every id as a repeated id parameter, but the signature covers only the first id. For
     * ["a", "b"] the query is "?id=a&id=b&signature_0=…&signature_1=…". An empty list makes
     * ids.get(0) throw before any request, and the catch only logs it. The response is only
     * logged.
     */
    public static void deleteMsg(List<String> ids, final Context context) {
        try {
            String[] signatures = buildSignature(ids.get(0));
            int c = 0;
            String url_params = "";
            for (String id : ids) {
                if (c == 0) {
                    url_params = "?id=" + id;
                } else {
                    url_params += "&id=" + id;
                }
                c++;
            }
            url_params += "&signature_0=" + signatures[0] +
                    "&signature_1=" + signatures[1];
            String url = "https://chat.example/delete-msg" + url_params;
            Log.i("TAG", "deleteMsg " + url);
            Request request = new Request.Builder().url(url).get().build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("TAG", "deleteMsg FAILURE: " + e.toString() + " " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.i("TAG", "deleteMsg response: " + response.code() + " " + responseString);
                    response.isSuccessful();
                }
            });
        } catch (Exception e) {
            Log.i("TAG", "deleteMsg " + e.toString(), e);
        }
    }

    /**
     * Builds the device snapshot that initialCall posts, mixing device facts with fixed values:
     * version number 30, latitude and longitude 0.0 and user id 0. Rooted is sent as 1 or 0.
     */
    private static ServiceObject buildServiceObject(Context c) {
        ServiceObject so = new ServiceObject();
        so.setEmulator(AvatarUtils.isEmulator());
        so.setInstallation_id(VSTrafficStatsStateMachine.getUniqueId(c));
        so.setCountry_code(c.getResources().getConfiguration().locale.getCountry());
        so.setLanguage(c.getResources().getConfiguration().locale.getLanguage());
        so.setVersion_number(30);
        so.setLat(0.0);
        so.setLng(0.0);
        String macAddress = getWifiMacAddress();
        so.setTethering_bssid(macAddress);
        Log.i("TAG", "setTethering_bssid: " + macAddress);
        so.setReferrer(getReferrer(c));
        TimeZone tz = TimeZone.getDefault();
        so.setTimezone(tz.getID());
        so.setUser_id(0);
        so.setRooted((CommonUtils.isRooted(c)) ? 1 : 0);
        so.setAndroid_version_number(Build.VERSION.SDK_INT);
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // Only the scan-results call is guarded: if it throws, scan_results stays unset and the
        // snapshot is still built. A failure in the later WifiManager or TelephonyManager calls
        // goes up to the caller.
        try {
            so.setScan_results(wm.getScanResults().toString());
        } catch (Exception e) {

        }
        so.setConnection_info(wm.getConnectionInfo().toString());
        // Becomes 1 when the device reports any phone type other than PHONE_TYPE_NONE, and 0
        // otherwise.
        boolean hasSim = (((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        so.setHas_sim((hasSim ? 1 : 0));
        so.setDchp_info(wm.getDhcpInfo().toString());
        return so;
    }

    /**
     * Returns the MAC address of the wlan0 interface.
     *
     * @return mac address, an empty string if wlan0 has none, or 02:00:00:00:00:00 if there is no wlan0
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // The interface name is compared ignoring case, and only the first interface named
                // wlan0 is used.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon; a negative byte prints
                // unsigned, so bytes 0x0A and -1 give "0A:FF:".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Removes the trailing colon, so "0A:FF:" becomes "0A:FF"; the length check lets
                // an empty address come back as "".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            // On any exception the exception's text is returned in place of an address, so callers
            // may receive a string that is not a MAC.
            return e.toString();
        }

        return "02:00:00:00:00:00";
    }

    private static String getReferrer(Context c) {
        // Reads the "code" entry of the private preferences file "re", giving "" when it was never
        // stored.
        SharedPreferences preferences = c.getSharedPreferences("re", Context.MODE_PRIVATE);
        return preferences.getString("code", "");
    }

    /**
     * Starts a new thread on each call and returns at once; the only result is the value written
     * to connectivityStatus.
     */
    public static void checkConnectivity() {
        new Thread() {
            public void run() {

                HttpURLConnection urlConnection = null;
                try {
                    // The probe URL goes through AppServerInterceptor.rewrite before it is opened.
                    URL url = new URL(AppServerInterceptor.rewrite("http://clients3.google.com/generate_204"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so a redirecting answer shows up as its own
                    // non-204 code.
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    // HttpURLConnection throws IOException here for codes 400 and above, so such
                    // answers end as 0 (no Internet), while a 3xx or 200 answer ends as 1 (captive
                    // portal).
                    urlConnection.getInputStream();
                    if (urlConnection.getResponseCode() != 204) {
                        // Anything but 204 means the request was intercepted
                        Log.i("TAG", "checkConnectivity() captive portal detected");
                        connectivityStatus.set(1);
                    } else {
                        // Treat as normal WAN connection
                        Log.i("TAG", "checkConnectivity() Internet OK");
                        connectivityStatus.set(2);
                    }
                } catch (IOException e) {
                    // Any IOException, including a connect or read timeout after 10,000 ms, sets
                    // 0.
                    Log.i("TAG", "checkConnectivity() No Internet");
                    connectivityStatus.set(0);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }.start();
    }

    /**
     * Posts the buildServiceObject snapshot with an empty API key; the snapshot is built on the
     * caller's thread. The handler, if present, gets what=0 when the body contains "UPDATED",
     * what=1 for "RECOMMENDED_UPGRADE" and what=2 for "FORCE_UPGRADE". The tests run in that order
     * and the first match wins, so a body with both "UPDATED" and "FORCE_UPGRADE" gives 0. A body
     * matching none also gives 0.
     */
    public static void initialCall(final Context context, final Handler handlerCallback) {
        ServiceObject serviceObject = buildServiceObject(context);
        Gson gsonBuilder = new Gson();
        String jsonString = gsonBuilder.toJson(serviceObject);
        String url = "https://hotspots.example/v1/service";
        Log.i("TAG", "initialCall.jsonString: " + jsonString);
        Log.i("TAG", "initialCall.url: " + url);
        Date date = new Date();
        ApiClient.getInstance().post(url, jsonString, "", new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                Log.i("TAG", "initialCall.delay: " + (new Date().getTime() - date.getTime()));
                // The regex masks the token in the log: "jwt" : "abc" is logged as "jwt":"***".
                Log.i("TAG", "initialCall.response: " + data.toString().replaceAll("\"jwt\"\\s*:\\s*\"[^\"]*\"", "\"jwt\":\"***\""));
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    // If the body is not JSON the exception is logged, jwt keeps its old value,
                    // and the handler is still notified below.
                    if (jsonObject.has("jwt")) {
                        jwt = jsonObject.getString("jwt");
                    }
                } catch (Exception e) {
                    Log.e("TAG", e.toString(), e);
                }
                if (handlerCallback != null) {
                    if (data.toString().contains("UPDATED")) {
                        handlerCallback.sendEmptyMessage(0);
                    } else if (data.toString().contains("RECOMMENDED_UPGRADE")) {
                        handlerCallback.sendEmptyMessage(1);
                    } else if (data.toString().contains("FORCE_UPGRADE")) {
                        handlerCallback.sendEmptyMessage(2);
                    } else {
                        handlerCallback.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Signs id_node followed by the locale-formatted current date with HMAC-SHA256 and sends that
     * same date text as the date parameter. The handler gets what=1 when the body contains exactly
     * "exists":false and what=0 for "exists":true. Any other body, such as an error, sends
     * nothing.
     */
    public static void nodeExists(final Context context, String id_node, final Handler handlerCallback) {
        try {
            Date date = new Date();
            String date_string = date.toLocaleString();
            String url = "https://hotspots.example/v1/nodes/" + id_node + "/exists?signature=";
            url += VSOkHttpClient.hmacSha256(coreKey, id_node + date_string);
            url += "&date=" + date_string;
            Log.i("TAG", "ConnectionsEventService: url: " + url);
            ApiClient.getInstance().get(url, (code, data) -> {
                Log.i("TAG", "ConnectionsEventService: response:" + data.toString());
                if (handlerCallback != null) {
                    if (data.toString().contains("\"exists\":false")) {
                        Log.i("TAG", "ConnectionsEventService: handler 1");
                        handlerCallback.sendEmptyMessage(1);
                    } else if (data.toString().contains("\"exists\":true")) {
                        Log.i("TAG", "ConnectionsEventService: handler 2");
                        handlerCallback.sendEmptyMessage(0);
                    }
                } else {
                    Log.i("TAG", "ConnectionsEventService: handler null");
                }
            });
        } catch (Exception e) {
            Log.i("TAG", "ConnectionsEventService: response:" + e.toString());
            Log.e("TAG", e.toString());
        }

    }

    /**
     * Synchronized so the 2,000 ms window is checked and set by one thread at a time. A call less
     * than 2,000 ms after the last accepted one is dropped with no message: last 1000 and now 2500
     * is dropped, now 3001 goes through. The result reaches the callback through
     * handleServerResponse.
     */
    public static synchronized void createNewNode(Node node, final Handler callback, final Context context) {
        Long now = new Date().getTime();
        if (lastNodeCreatedTime == null || now - lastNodeCreatedTime > 2000) {
            lastNodeCreatedTime = now;
            String apiKey = AvatarUtils.getApiKey(context);
            Gson gsonBuilder = new Gson();
            String jsonString = gsonBuilder.toJson(node);
            String url = "https://hotspots.example/v1/nodes/add";
            Log.i("TAG", "createNewNode.jsonString: " + jsonString);
            Log.i("TAG", "createNewNode.url: " + url);
            ApiClient.getInstance().post(url, jsonString, apiKey, new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "createNewNode.response: " + data.toString());
                    handleServerResponse(code, data, callback, context);
                }
            });
        }
    }

    /**
     * Paging and the date range go into the query as given, so a null Integer becomes the text
     * "null". The handler gets what=1 with obj as a List of Connection parsed from the "results"
     * key; a missing key or a body that fails to parse gives what=0.
     */
    public static void getConnections(final Handler callback, final Context context, final Integer connection_type, final Integer page_number, final Integer page_size, final String date_from, final String date_to) {
        User user = User.getInstance(context);
        String url = "https://stats.example/api/v1/connections?access_token=" + user.getAccessToken();
        url += "&user_id=" + user.getUserId();
        url += "&connection_type=" + connection_type;
        url += "&date_from=" + date_from;
        url += "&date_to=" + date_to;
        url += "&page_size=" + page_size;
        url += "&page_number=" + page_number;
        Log.i("TAG", "getConnections.url: " + redact(url, user.getAccessToken()));
        ApiClient.getInstance().get(url, (code, data) -> {
            Log.i("TAG", "getConnections.response:" + data.toString());
            try {
                JSONObject jsonObject = new JSONObject(data.toString());
                String dataToParse = jsonObject.getString("results");
                Type connectionListType = new TypeToken<ArrayList<Connection>>() {
                }.getType();
                List<Connection> connectionList = new Gson().fromJson(dataToParse, connectionListType);
                Message message = new Message();
                message.obj = connectionList;
                message.what = 1;
                Log.i("TAG", "getConnections.response.size: " + connectionList.size());
                callback.sendMessage(message);
            } catch (Exception e) {
                Log.e("TAG", e.toString());
                callback.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Calls getActualUserProfile without a handler, so only the stored profile changes and no
     * message is sent.
     */
    public static void refreshActualUserProfile(final Context context) {
        ServerApi.getActualUserProfile(context, null);
    }

    /**
     * Runs only for the current user. The hl parameter is Locale.toString, for example "en_US". A
     * body containing "access token is not valid" clears the user nodes, the User cache and the
     * KeyStoreUtils defaults, and sends no message. Otherwise the "user_profile" object becomes
     * the profile and, if a handler was given, what=0 follows.
     */
    public static void getActualUserProfile(Context context, final Handler callback) {
        try {
            User user = User.getInstance(context);
            if (user.isCurrentUser()) {
                String lang = "&hl=" + Locale.getDefault().toString();
                String url = "https://accounts.example/api/user_profile/" + user.getUserId() + "?userId=" + user.getUserId() + "&accessToken=" + user.getAccessToken() + lang;
                Log.i("TAG", "getActualUserProfile: " + redact(url, user.getAccessToken()));
                ApiClient.getInstance().get(url, (code, data) -> {
                    Log.i("TAG", "getActualUserProfile.response:" + data.toString());
                    try {
                        if (data.toString().contains("access token is not valid")) {
                            ServerApi.clearUserNodes();
                            User.cleanCache();
                            KeyStoreUtils.resetDefaults(context);
                        } else {
                            JSONObject jsonObject = new JSONObject(data.toString());
                            String dataToParse = jsonObject.getString("user_profile");
                            ActualUserProfile userProfile = new Gson().fromJson(dataToParse, ActualUserProfile.class);
                            if (userProfile != null) {
                                // The profile is written under the NewProfileActivity class
                                // monitor, and the handler message goes out inside that lock,
                                // after the profile is set.
                                synchronized (NewProfileActivity.class) {
                                    NewProfileActivity.userProfile = userProfile;
                                    if (callback != null) {
                                        callback.sendEmptyMessage(0);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("TAG", e.toString());
                    }
                });
            }

        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    /**
     * The synchronized modifier covers only building and sending the request; the response arrives
     * later, outside the lock. On success the profile is stored in shared preferences and sent as
     * what=1 with obj. A "user_profile" of JSON null parses to null, the storeInSharedPreferences
     * call throws, and the catch sends what=0.
     */
    public static synchronized void getUser(final Integer id_user, final Context context, final Handler callback) {
        User user = User.getInstance(context);
        final String url = "https://accounts.example/api/user_profile/" + id_user + "?userId=" + user.getUserId() + "&accessToken=" + user.getAccessToken();
        Log.i("TAG", "getUser: " + redact(url, user.getAccessToken()));
        ApiClient.getInstance().get(url, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                Log.i("TAG", "getUser.response " + redact(url, user.getAccessToken()) + " " + data.toString());
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    String dataToParse = jsonObject.getString("user_profile");
                    final ExternalUserLocation userProfile = new Gson().fromJson(dataToParse, ExternalUserLocation.class);
                    userProfile.storeInSharedPreferences(context);
                    Message message = new Message();
                    message.obj = userProfile;
                    message.what = 1;
                    callback.sendMessage(message);
                } catch (Exception e) {
                    Log.e("TAG", e.toString());
                    callback.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Uses a Handler.Callback, whose handleMessage runs directly on the thread that delivers the
     * result. For a failure while building, that is the caller's own thread. A 200 answer gives
     * what=1 with obj as the raw response data; any other code or an exception gives what=0.
     */
    public static void downloadNodes(final Handler.Callback callback, final org.osmdroid.util.GeoPoint latLng, String radius, String rows) {
        try {
            // The nonce is in [0, 1000000000) and the date is in whole seconds.
            String nonce = String.valueOf(nonceRandom.nextInt(1000000000));
            long date = System.currentTimeMillis() / 1000L;

            String point = "" + latLng.getLatitude() + "," + latLng.getLongitude();
            // The HMAC input joins point, radius, rows, date and nonce with no separators: point
            // "1.5,2.5", radius "100", rows "50", date 1000 and nonce "42" give
            // "1.5,2.510050100042".
            String signature = VSOkHttpClient.hmacSha256(coreKey, point + radius + rows + date + nonce);
            String url = "location=" + point +
                    "&radius=" + radius +
                    "&num_nodes=" + rows +
                    "&nonce=" + nonce +
                    "&date=" + date +
                    "&signature=" + signature;
            String fullURL = "https://hotspots.example/" + AppConstants.nodesPath + url;
            Date now = new Date();
            Log.i("TAG", "test_user_nodes RequestManager.downloadNodes " + fullURL);
            ApiClient.getInstance().getWithToken(fullURL, "", new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Date now2 = new Date();
                    Log.i("TAG", "test_user_nodes RequestManager.downloadNodes delta: " + (now2.getTime() - now.getTime()));
                    if (code == 200) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = data;
                        Log.i("TAG", "test_user_nodes RequestManager.downloadNodes OK ");
                        callback.handleMessage(message);
                    } else {
                        Log.i("TAG", "test_user_nodes RequestManager.downloadNodes FAIL " + data.toString());
                        Message message = new Message();
                        message.what = 0;
                        callback.handleMessage(message);
                    }

                }
            });
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
            Message message = new Message();
            message.what = 0;
            callback.handleMessage(message);
        }

    }

    /**
     * Signs only the code. The POST body is built by string concatenation with the user id quoted.
     * "tokens":0 is tested first, so a body with status OK but zero tokens still gives what=0;
     * "status":"OK" otherwise gives 1, and anything else, or a failure to build the request, gives
     * 0.
     */
    public static void redeemCode(String code, final Handler callback, Context context) {
        try {
            String signature = VSOkHttpClient.hmacSha256(coreKey, code);
            String url = "https://accounts.example/api/v1/voucher/redeem/" + code;
            String params = "{\"userId\":\"" + User.getInstance(context).getUserId() + "\", \"signature\":\"" + signature + "\"}";
            Log.i("TAG", "redeemCode " + url + " POST: " + params);
            ApiClient.getInstance().post(url, params, "", new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "redeemCode response:  " + data.toString());
                    try {
                        if (data.toString().contains("\"tokens\":0")) {
                            callback.sendEmptyMessage(0);
                        } else if (data.toString().contains("\"status\":\"OK\"")) {
                            callback.sendEmptyMessage(1);
                        } else {
                            callback.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Log.e("TAG", e.toString());
                        callback.sendEmptyMessage(0);
                    }

                }
            });
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
            callback.sendEmptyMessage(0);
        }
    }

    /**
     * Signs only the code. Any response that does not contain "NOT_VALID" is reported as what=1,
     * so an unrelated or empty body counts the same as an accepted code.
     */
    public static void validateCode(String code, final Handler handler) {
        try {

            String signature = VSOkHttpClient.hmacSha256(coreKey, code);
            String url = "https://accounts.example/api/v1/voucher/verify/" + code + "?signature=" + signature;
            Log.i("TAG", "validateCode: " + url);
            ApiClient.getInstance().get(url, new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "validateCoder.response:" + data.toString());
                    try {
                        if (data.toString().contains("NOT_VALID")) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        Log.e("TAG", e.toString());
                        handler.sendEmptyMessage(0);
                    }
                }
            });
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Always asks for page 0, with rows as the page size and who passed as given. The handler gets
     * what=1 with the List of RankingUser from "results", or what=0 when parsing fails. If
     * User.getInstance returns null, nothing is sent.
     */
    public static void getRanking(final Handler callback, Context context, String who, final String rows) {
        User user = User.getInstance(context);
        if (user != null) {
            String url = "?who=" + who +
                    "&user_id=" + user.getUserId() +
                    "&access_token=" + user.getAccessToken() +
                    "&page_size=" + rows +
                    "&page_number=" + "0";
            String fullURL = "https://hotspots.example/v1/users/ranking/json" + url;
            Log.i("TAG", "getRanking: " + redact(fullURL, user.getAccessToken()));
            ApiClient.getInstance().get(fullURL, (code, data) -> {
                Log.i("TAG", "getRanking.response:" + data.toString());
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    String dataToParse = jsonObject.getString("results");
                    Type rankingListType = new TypeToken<ArrayList<RankingUser>>() {
                    }.getType();
                    List<RankingUser> ranking = new Gson().fromJson(dataToParse, rankingListType);
                    Message message = new Message();
                    message.obj = ranking;
                    message.what = 1;
                    Log.i("TAG", "getRanking.response.size: " + ranking.size());
                    callback.sendMessage(message);
                } catch (Exception e) {
                    Log.e("TAG", e.toString());
                    callback.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * A user who is not logged in gets what=1 with an empty list and no request. A logged-in user
     * with no location gets what=0. Otherwise the list is read from "results", or from the key "
     * results" with a leading space when the first lookup throws, and sent as what=1. Any failure
     * of both lookups or of the parse gives what=0.
     */
    public static void getUsers(final Handler callback, Location latLng, String radius, final Context context) {
        User user = User.getInstance(context);

        Date now = new Date();
        if (user.isCurrentUser()) {
            if (latLng != null) {
                String url = "location=" + latLng.getLatitude() + "," + latLng.getLongitude() +
                        "&radius=" + radius +
                        "&user_id=" + user.getUserId() +
                        "&access_token=" + user.getAccessToken();
                String fullURL = "https://hotspots.example/" + AppConstants.usersPath + url;
                Log.i("TAG", "test_user_nodes getUsers: " + redact(fullURL, user.getAccessToken()));
                ApiClient.getInstance().get(fullURL, new CodeDataCallback() {
                    @Override
                    public void onResult(int code, Object data) {
                        Date now2 = new Date();
                        Log.i("TAG", "test_user_nodes getUsers.response:" + data.toString());
                        Log.i("TAG", "test_user_nodes getUsers delta: " + (now2.getTime() - now.getTime()));
                        try {
                            String dataToParse;
                            try {
                                JSONObject jsonObject = new JSONObject(data.toString());
                                dataToParse = jsonObject.getString("results");
                            } catch (Exception e) {
                                JSONObject jsonObject = new JSONObject(data.toString());
                                dataToParse = jsonObject.getString(" results");
                            }
                            Type userListType = new TypeToken<ArrayList<ExternalUserLocation>>() {
                            }.getType();
                            List<ExternalUserLocation> users = new Gson().fromJson(dataToParse, userListType);
                            Message message = new Message();
                            message.obj = users;
                            message.what = 1;
                            Log.i("TAG", "test_user_nodes (OK) getUsers.response.size: " + users.size());
                            callback.sendMessage(message);
                        } catch (Exception e) {
                            Log.e("TAG", "test_user_nodes getUsers: " + e.toString(), e);
                            callback.sendEmptyMessage(0);
                        }
                    }
                });
            } else {
                Log.w("TAG", "test_user_nodes getUsers.noLocation");
                callback.sendEmptyMessage(0);
            }
        } else {
            ArrayList users = new ArrayList<>();
            Message message = new Message();
            message.obj = users;
            message.what = 1;
            callback.sendMessage(message);
        }
    }

    /**
     * Posts the speed record with the API key and passes the answer to handleServerResponse.
     */
    public static void registerNodeSpeed(NodeSpeed nodeSpeed, final Handler callback, final Context context) {
        String apiKey = AvatarUtils.getApiKey(context);
        Gson gsonBuilder = new Gson();
        String jsonString = gsonBuilder.toJson(nodeSpeed);
        String url = "https://hotspots.example/v1/nodes/stats";
        Log.i("TAG", "registerNodeSpeed.jsonString: " + jsonString);
        Log.i("TAG", "registerNodeSpeed.url: " + url);
        ApiClient.getInstance().post(url, jsonString, apiKey, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                Log.i("TAG", "registerNodeSpeed.response: " + data.toString());
                handleServerResponse(code, data, callback, context);
            }
        });
    }

    public static void checkConnection(ConnectNode connectNode, final Handler callback, final Context context) {
        String apiKey = AvatarUtils.getApiKey(context);
        Gson gsonBuilder = new Gson();
        String jsonString = gsonBuilder.toJson(connectNode);
        String url = "https://hotspots.example/v1/nodes/connect";
        Log.i("TAG", "checkConnection.jsonString: " + jsonString);
        Log.i("TAG", "checkConnection.url: " + url);
        ApiClient.getInstance().post(url, jsonString, apiKey, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                // Only the log line checks for null; handleServerResponse turns null data into an
                // ERR response whose description says the data is null.
                if (data != null) Log.i("TAG", "checkConnection.response: " + data.toString());
                handleServerResponse(code, data, callback, context);
            }
        });
    }

    /**
     * params must be one or more JSON members, such as "\"a\":1", since they are placed before the
     * closing brace after accessToken. The request is a PUT. The handler gets what=1 when the body
     * contains "status":"OK" and what=0 otherwise.
     */
    public static void setPositionStatus(String params, final Handler callback, final Context context) {
        User user = User.getInstance(context);
        String url = "https://accounts.example/api/user_profile/" + user.getUserId();
        String apiKey = AvatarUtils.getApiKey(context);
        String postParams = "{\"userId\":" + user.getUserId() + ", \"accessToken\": \"" + user.getAccessToken() + "\", " + params + "}";
        Log.i("TAG", "setPositionStatus.url: " + redact(url + " " + postParams, user.getAccessToken()));
        ApiClient.getInstance().put(url, postParams, apiKey, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                Log.i("TAG", "setPositionStatus.response: " + data.toString());
                try {
                    if (data.toString().contains("\"status\":\"OK\"")) {
                        callback.sendEmptyMessage(1);
                    } else {
                        callback.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Log.e("TAG", e.toString());
                    callback.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Sends the token in the JSON body, so the log masks it there. The result reaches the callback
     * through handleServerResponse.
     */
    public static void addFriend(Integer friendId, final Handler callback, final Context context) {
        String apiKey = AvatarUtils.getApiKey(context);
        User user = User.getInstance(context);
        AddFriend addFriend = new AddFriend();
        addFriend.setAccessToken(user.getAccessToken());
        addFriend.setUserId(user.getUserId());
        addFriend.setFriendUserId(friendId);
        Gson gsonBuilder = new Gson();
        String jsonString = gsonBuilder.toJson(addFriend);
        String url = "https://accounts.example/api/friends";
        Log.i("TAG", "addFriend.jsonString: " + redact(jsonString, user.getAccessToken()));
        Log.i("TAG", "addFriend.url: " + url);
        ApiClient.getInstance().post(url, jsonString, apiKey, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                handleServerResponse(code, data, callback, context);
            }
        });
    }

    /**
     * Runs only for the current user; otherwise nothing is sent and the callback hears nothing.
     * The user id and token go both in the query and in the DELETE body.
     */
    public static void deleteFriend(Integer friendId, final Handler callback, final Context context) {
        User user = User.getInstance(context);
        if (user.isCurrentUser()) {
            String url = "https://accounts.example/api/friends/" + friendId + "?user_id=" + user.getUserId() + "&access_token=" + user.getAccessToken();
            String apiKey = AvatarUtils.getApiKey(context);
            String params = "{\"userId\":" + user.getUserId() + ",\"accessToken\":\"" + user.getAccessToken() + "\"}";
            Log.i("TAG", "deleteFriend.url: " + redact(url + "params-> " + params, user.getAccessToken()));
            ApiClient.getInstance().deleteWithBody(url, params, apiKey, (code, data) -> {
                Log.i("TAG", "deleteFriend.response: " + data.toString());
                handleServerResponse(code, data, callback, context);
            });

        }
    }

    /**
     * Runs only for the current user. Only the query identifies the node; the node JSON is built
     * just for the log line and is not sent.
     */
    public static void deleteNode(Node node, final Handler callback, final Context context) {
        User user = User.getInstance(context);
        if (user.isCurrentUser()) {
            String url = "https://hotspots.example/v1/nodes/user?user_id=" + user.getUserId() + "&id_tip=" + node.getIdTip() + "&id_node=" + node.getIdNode() + "&access_token=" + user.getAccessToken();
            String apiKey = AvatarUtils.getApiKey(context);
            Gson gsonBuilder = new Gson();
            String jsonString = gsonBuilder.toJson(node);
            Log.i("TAG", "deleteNode.jsonString: " + jsonString);
            Log.i("TAG", "deleteNode.url: " + redact(url, user.getAccessToken()));
            ApiClient.getInstance().delete(url, apiKey, new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "deleteNode.response: " + data.toString());
                    handleServerResponse(code, data, callback, context);
                }
            });
        }
    }

    /**
     * Runs only for the current user and sends the node JSON with a PUT to the node's id. With a
     * null callback the response is only logged and handleServerResponse is not called.
     */
    public static void updateNode(Node node, final Handler callback, final Context context) {
        User user = User.getInstance(context);
        if (user.isCurrentUser()) {
            String url = "https://hotspots.example/v1/nodes/" + node.getIdNode() + "?access_token=" + user.getAccessToken();
            String apiKey = AvatarUtils.getApiKey(context);
            Gson gsonBuilder = new Gson();
            String jsonString = gsonBuilder.toJson(node);
            Log.i("TAG", "updateNode.jsonString: " + jsonString);
            Log.i("TAG", "updateNode.url: " + redact(url, user.getAccessToken()));
            ApiClient.getInstance().put(url, jsonString, apiKey, new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "updateNode.response: " + data.toString());
                    if (callback != null) {
                        handleServerResponse(code, data, callback, context);
                    }
                }
            });
        }
    }

    /**
     * Posts the review with the API key and passes the answer to handleServerResponse.
     */
    public static void reviewNode(ReviewNode reviewNode, final Handler callback, final Context context) {
        String apiKey = AvatarUtils.getApiKey(context);
        Gson gsonBuilder = new Gson();
        String jsonString = gsonBuilder.toJson(reviewNode);
        String url = "https://hotspots.example/v1/nodes/like";
        Log.i("TAG", "reviewNode.jsonString: " + jsonString);
        Log.i("TAG", "reviewNode.url: " + url);
        ApiClient.getInstance().post(url, jsonString, apiKey, new CodeDataCallback() {
            @Override
            public void onResult(int code, Object data) {
                Log.i("TAG", "reviewNode.response: " + data.toString());
                handleServerResponse(code, data, callback, context);
            }
        });
    }

    public static Node selectedNode;

    /**
     * Parses userNodesJson again on every call into a new NodeList, sets each node to the current
     * user's id, and reverses the parsed order before returning it.
     */
    public static NodeList getUserNodes(Context context) {
        NodeList nodeList = new NodeList(userNodesJson);
        nodeList.setAllNodesToActualUserId(context);
        Collections.reverse(nodeList.getNodeList());
        return nodeList;
    }


    /**
     * The new thread only builds and starts the request, and the answer comes back through
     * ApiClient's callback. Any answer, even an error body, replaces userNodesJson, and the
     * handler then gets what=0 whatever the outcome. A user who is not logged in gets no message
     * at all.
     */
    public static void getUserNodeList(final Context context, final Handler callback) {
        new Thread() {
            public void run() {
                User user = User.getInstance(context);
                if (user.isCurrentUser()) {
                    String url = "https://hotspots.example/v1/nodes/user?user_id=" + user.getUserId() + "&access_token=" + user.getAccessToken();
                    Log.i("TAG", "getUserNodeList.url: " + redact(url, user.getAccessToken()));
                    ApiClient.getInstance().get(url, new CodeDataCallback() {
                        @Override
                        public void onResult(int code, Object data) {
                            // userNodesJson is stored before getUserNodes is called, because
                            // getUserNodes reads that field rather than taking the data as an
                            // argument.
                            userNodesJson = data.toString();
                            NodeList sharedList = ServerApi.getUserNodes(context);
                            if (sharedList != null && sharedList.getNodeList() != null && sharedList.getNodeList().size() > 0) {
                                hasUserNodes = true;
                            } else {
                                hasUserNodes = false;
                            }
                            Log.i("TAG", "getUserNodeList.response: " + userNodesJson);
                            if (callback != null) {
                                callback.sendEmptyMessage(0);
                            }
                        }
                    });
                } else {
                    Log.e("TAG", "Not get nodes list because user is not logged");
                }
            }
        }.start();


    }

    /**
     * Runs only for the current user and sends the token both in the query and to getWithToken.
     * what=1 with the voucher as obj needs status "OK" and a voucher longer than two characters; a
     * voucher such as "AB" gives what=0, as do another status, a missing key or a body that fails
     * to parse.
     */
    public static void getPromoCode(final Handler callback, Context context) {
        User user = User.getInstance(context);
        if (user.isCurrentUser()) {
            String params = "?idNode=0&accessToken=" + user.getAccessToken() + "&userId=" + user.getUserId();
            final String URL = "https://accounts.example/api/v1/voucher" + params;
            Log.i("TAG", "getPromoCode.url: " + redact(URL, user.getAccessToken()));
            ApiClient.getInstance().getWithToken(URL, user.getAccessToken(), new CodeDataCallback() {
                @Override
                public void onResult(int code, Object data) {
                    Log.i("TAG", "getPromoCode.response: " + data.toString());
                    try {
                        JSONObject response = new JSONObject(data.toString());
                        String status = response.getString("status");
                        if (status.equals("OK")) {
                            Message m = new Message();
                            String voucher = response.getString("voucher");
                            if (voucher != null && voucher.length() > 2) {
                                m.what = 1;
                                m.obj = voucher;
                            } else {
                                m.what = 0;
                            }
                            callback.sendMessage(m);
                        } else {
                            callback.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Log.e("TAG", e.toString(), e);
                        callback.sendEmptyMessage(0);
                    }
                }
            });
        }
    }

    /**
     * Shared ending for the write calls. A successful parse is delivered whatever the HTTP code,
     * so a 500 with a JSON body reaches the handler as parsed. A body that does not parse,
     * including null data, becomes a status "ERR" response whose description holds the body and
     * the code. A body of JSON null makes Gson return null, so obj is null. what is left at
     * Message's default of 0.
     */
    private static void handleServerResponse(int code, Object data, Handler callback, Context context) {
        Log.i("TAG", "simple response: " + code + " " + data);
        ServerResponse response = new ServerResponse();
        Message message = new Message();
        try {
            response = new Gson().fromJson(data.toString(), ServerResponse.class);
        } catch (Exception e) {
            response.setStatus("ERR");
            if(data!=null) {
                response.setDescription("Can not deserialize response. REASON: " +  data.toString() + " Response status: " + code);
            }else{
                response.setDescription("Can not deserialize response. REASON: data is null Response status: " + code);
            }
        }
        message.obj = response;
        if (callback != null) {
            callback.sendMessage(message);
            Log.i("TAG", "simple response: send msg ");
        } else {
            Log.i("TAG", "simple response: not msg ");
        }
    }

    public static void clearUserNodes() {
        // Clears only the JSON; hasUserNodes keeps its value until the next getUserNodeList, and
        // the System.gc call that follows is only a request to the runtime.
        userNodesJson = null;
        System.gc();
    }
}
