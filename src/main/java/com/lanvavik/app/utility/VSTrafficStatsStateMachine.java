/*
 * Samples Wi-Fi traffic while the device stays on one access point and reports it to a remote
 * endpoint in JSON chunks. A single static instance owns a Handler that drives every step:
 * updateState handles each state and reschedules itself through stateRunnable every 10 seconds.
 * IDLE captures the network identity and opens chunk 0, and CREATED records traffic baselines.
 * STARTED appends cumulative deltas and rolls over to a new chunk every ten new samples. A network
 * change passes through STOPPED back to IDLE, and each finished chunk is posted with OkHttp.
 */
package com.lanvavik.app.utility;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanvavik.app.handler.VSOkHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class VSTrafficStatsStateMachine extends Service {
    private static final String className = VSTrafficStatsStateMachine.class.getName();
    /**
     * The polling object; while it is non-null, start does nothing, so repeated start commands
     * never add a second polling loop.
     */
    private static VSTrafficStatsStateMachine instance;

    /**
     * Cached per process and, once generated, persisted, so every chunk from this install carries
     * the same id.
     */
    private static String uuid;

    enum ConnectionState {
        IDLE,
        CREATED,
        STARTED,
        STOPPED,
        DESTROYED,
        ERROR,
    }

    private ConnectionState state;

    private String errorMessage;

    // This service needs to run forever - or until stopped by a user or device.  The onStartCommand method returning
    // START_STICKY should allow this behaviour.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start(this);

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping the service when its task is removed leads to onDestroy, which halts polling.
        stopSelf();
    }

    // The polling instance stops with the service; the next start command makes a new one.
    @Override
    public void onDestroy() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two different ids; a stored value
     * always wins over a new random one.
     */
    public static synchronized String getUniqueId(Context context) {
        if (uuid == null) {

            final SharedPreferences prefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uuid = prefs.getString("PREF_UNIQUE_ID", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();

                // Commit the edits!
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_UNIQUE_ID", uuid);
                editor.apply();
            }
        }
        return uuid;
    }


    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the instance, which is the main thread when reached from onStartCommand.
     */
    private Handler handler = new Handler();

    private long rxBytesBase = 0;
    private long txBytesBase = 0;

    /**
     * Bytes received and sent since the CREATED baselines, so each sample is cumulative for the
     * current connection.
     */
    private long rxDelta;
    private long txDelta;

    /**
     * Counts samples actually added to the current chunk; reaching 10 triggers a rollover.
     */
    private int sampleCount;
    /**
     * Equals the current chunk's position in the array for chunkKey, because IDLE resets that
     * array and creates chunk 0 together, and each later id is one higher.
     */
    private int chunkIndex;

    private long userId;
    private long connectionId;

    private WifiManager wifiManager;
    private WifiInfo connectionInfo;
    private String creatorName;
    private String extraData;
    private String ssid, bssid, macAddress;
    private int networkId;

    private HashMap<String, JSONArray> chunks = new HashMap<>();

    private Context context;
    /**
     * ssid and bssid joined by '|', so a different access point with the same network name gets
     * its own array.
     */
    private String chunkKey;

    private final Runnable stateRunnable = new Runnable() {
        public void run() {
            // A sampling tick. Any other state repeats its own case, e.g. IDLE checks again for a
            // connection and ERROR just waits another 10 s.
            if (state == ConnectionState.CREATED || state == ConnectionState.STARTED) {
                updateState(ConnectionState.STARTED);
            } else {
                updateState(state);
            }
        }
    };

    public static void start(Context context) {
        if (instance == null) {

            getUniqueId(context);
            // The polling object is separate from the running service and uses the context passed
            // in, which is the service when called from onStartCommand.
            instance = new VSTrafficStatsStateMachine();

            instance.context = context;
            instance.refreshUserId(context);

            // If Wi-Fi is already connected, IDLE moves straight on to chunk 0 and CREATED.
            instance.updateState(ConnectionState.IDLE);
        }
    }

    /**
     * Appends a chunk to the current network's array and makes it current. Chunk 0 resets
     * connectionId and records start time, creator name and extra data. Later chunks carry
     * whatever connectionId the chunk-0 reply has supplied, which is 0 until it arrives.
     * prev_chunk is -1 for the first chunk.
     */
    private void createChunk(int chunkId) {
        try {

            JSONObject jsonChunk = new JSONObject();
            jsonChunk.put("chunkId", chunkId);

            jsonChunk.put("bssid", bssid);
            jsonChunk.put("ssid", ssid);
            jsonChunk.put("uuid", uuid);
            jsonChunk.put("mac", macAddress);
            jsonChunk.put("networkId", networkId);

            jsonChunk.put("userId", userId);

            jsonChunk.put("", new JSONArray());
            jsonChunk.put("", new JSONArray());
            // Ten seconds matches the postDelayed interval in updateState, and delta_chunk matches
            // the ten-sample rollover.
            jsonChunk.put("delta_sample", 10 * 1000L); /* 10 seconds */
            jsonChunk.put("delta_chunk", 10);

            if (chunkId == 0) {
                connectionId = 0;

                jsonChunk.put("start", System.currentTimeMillis() / 1000);

                jsonChunk.put("creator_name", creatorName);

                jsonChunk.put("extra_data", extraData);
            } else {
                jsonChunk.put("connection_id", connectionId);
            }

            jsonChunk.put("prev_chunk", chunkId - 1);

            JSONArray jsonArray = chunks.get(chunkKey);
            jsonArray.put(jsonChunk);

            chunkIndex = chunkId;

        } catch (Exception e) {
        }
    }

    /**
     * Writes connectionId into whichever chunk chunkIndex points to when the reply arrives, and
     * returns false if that chunk cannot be found.
     */
    private boolean updateConnectionId() {
        try {
            try {
                JSONArray jsonArray = chunks.get(chunkKey);

                JSONObject jsonChunk = jsonArray.getJSONObject(chunkIndex);
                jsonChunk.put("connection_id", connectionId);

                return true;

            } catch (Exception e) {
                Log.e(className, e.toString());
            }
        } catch (Throwable thr) {

        }

        return false;
    }

    /*
     * Returns true if samples were added (Back to back samples can be considered duplicates otherwise)
     * */
    private boolean appendSamples(long rxSample, long txSample) {
        JSONArray jsonArray = chunks.get(chunkKey);

        try {
            try {
                /* Grab chunk at current chunk index */
                JSONObject jsonChunk = jsonArray.getJSONObject(chunkIndex);

                JSONArray rxJSONArray = jsonChunk.getJSONArray("");
                JSONArray txJSONArray = jsonChunk.getJSONArray("");

                int rx_array_len = rxJSONArray.length();
                int tx_array_len = txJSONArray.length();

                /* Only append sample if we are out of balance or new inequal values */
                if ((tx_array_len <= 0 || rx_array_len <= 0) ||
                        (txJSONArray.getLong(tx_array_len - 1) != txSample || rxJSONArray.getLong(rx_array_len - 1) != rxSample)) {
                    jsonChunk.getJSONArray("").put(rxSample);
                    jsonChunk.getJSONArray("").put(txSample);

                    return true;
                }
            } catch (Exception e) {
                Log.e(className, e.toString());
            }
        } catch (Throwable throwable) {

        }

        return false;
    }

    private void closeChunk() {
        finishChunk(false);
    }

    /**
     * Resets the per-chunk counter and stamps the current chunk with a timestamp and next_chunk,
     * adding end when the connection closed. The send in finally runs even if the lookup failed,
     * in which case jsonChunk is null.
     */
    private void finishChunk(boolean close) {
        sampleCount = 0;

        JSONObject jsonChunk = null;
        try {
            JSONArray jsonArray = chunks.get(chunkKey);

            jsonChunk = jsonArray.getJSONObject(chunkIndex);
            long time = System.currentTimeMillis() / 1000;

            jsonChunk.put("timestamp", time);
            jsonChunk.put("next_chunk", chunkIndex + 1);


            if (close) {
                jsonChunk.put("end", time);
            }
        } catch (Exception e) {
        } finally {
            Log.d(className , jsonChunk == null ? "jsonChunk NULL" : jsonChunk.toString());
            sendChunk(jsonChunk);
        }
    }

    /**
     * Reloads the user id from the key store, using -1 when it is missing or not numeric. It
     * reschedules itself every 10 minutes on the handler until onDestroy clears its callbacks.
     */
    private void refreshUserId(final Context context) {
        try {
            userId = Long.parseLong(KeyStoreUtils.getValue(context, "ksWe2xUserId"));
        } catch (Exception e) {
            userId = -1;
            Log.e(className, "Error trying to retrieve userId from key store=" + e.toString());
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUserId(context);
            }
        }, 10 * 60 * 1000);
    }

    private void updateState(ConnectionState newState) {
        switch (newState) {
            case CREATED:
                rxBytesBase = TrafficStats.getTotalRxBytes();
                txBytesBase = TrafficStats.getTotalTxBytes();

                // UNSUPPORTED means the counters cannot be read; the machine then stays in ERROR,
                // which reschedules itself but never moves to another state.
                if (rxBytesBase == TrafficStats.UNSUPPORTED || txBytesBase == TrafficStats.UNSUPPORTED) {
                    updateState(ConnectionState.ERROR);
                    errorMessage = "Your device does not support traffic stat monitoring.";
                    return;
                } else {
                    state = ConnectionState.CREATED;
                    break;
                }

            case STARTED: {
                long rx = TrafficStats.getTotalRxBytes();
                long tx = TrafficStats.getTotalTxBytes();

                // Example: a baseline of 1,000,000 received bytes and a current total of 1,250,000
                // give rxDelta 250,000.
                rxDelta = rx - rxBytesBase;
                txDelta = tx - txBytesBase;

                connectionInfo = wifiManager.getConnectionInfo();
                String ssid = connectionInfo.getSSID();
                String bssid = connectionInfo.getBSSID();

                // Losing the association or moving to another ssid or bssid ends the session. The
                // local ssid and bssid shadow the fields and are compared against them.
                if (connectionInfo.getSupplicantState() != SupplicantState.COMPLETED ||
                        ssid == null || bssid == null ||
                        bssid.equals(this.bssid) == false ||
                        ssid.equals(this.ssid) == false) {

                    updateState(ConnectionState.STOPPED);
                    return;
                }

                boolean b = appendSamples(rxDelta, txDelta);
                if (b) {
                    sampleCount++;
                }

                // With one tick every 10 s and at most one sample per tick, a chunk spans at least
                // 100 seconds.
                if (sampleCount >= 10) {
                    closeChunk();
                    createChunk(chunkIndex + 1);
                }


                state = ConnectionState.STARTED;
            }
            break;

            case STOPPED:
                state = ConnectionState.STOPPED;

                // Sends the last chunk with an end time before looking for the next connection.
                finishChunk(true);

                // Goes straight to IDLE, so if another network is already connected, a new session
                // starts in the same call.
                updateState(ConnectionState.IDLE);
                return;

            case IDLE:
                //Get the wifi Manager which would be handling connectivity requests.
                wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                connectionInfo = wifiManager.getConnectionInfo();
                // Only a fully associated connection starts a session; otherwise the state stays
                // IDLE and is checked again in 10 s.
                if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {

                    ssid = connectionInfo.getSSID();

                    bssid = connectionInfo.getBSSID();

                    macAddress = connectionInfo.getMacAddress();

                    networkId = connectionInfo.getNetworkId();

                    try {
                        creatorName = "";
                        extraData = "";

                        // A null list throws into the catch below, which leaves both strings
                        // empty.
                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration config : configuredNetworks) {
                            if (config.networkId == networkId) {
                                extraData = config.toString();
                                int idx = extraData.indexOf("cname=");
                                if (idx != -1) {
                                    int idx2 = extraData.indexOf(" ", idx);
                                    if (idx2 != -1) {
                                        // The result keeps the "cname=" prefix: for "... cname=abc
                                        // id=3" it is "cname=abc". If no space follows the value,
                                        // creatorName stays empty.
                                        creatorName = extraData.substring(idx, idx2);
                                    }
                                }

                                Log.d(className, "creatorName=" + creatorName + "::toString()=" + extraData);
                                break;
                            }
                        }

                    } catch (Exception e) {
                        Log.e(className, "ERROR in wifiManager.getConfiguredNetworks()=" + e.toString());
                    }

                    sampleCount = 0;
                    chunkKey = ssid + "|" + bssid;
                    // Replaces any earlier array for the same network, so chunk positions restart
                    // at 0 and match chunkIndex.
                    chunks.put(chunkKey, new JSONArray());

                    createChunk(0);

                    updateState(ConnectionState.CREATED);
                    return;
                } else {
                    state = ConnectionState.IDLE;
                    break;
                }

            case ERROR:
                state = ConnectionState.ERROR;
                break;
        }


        Log.i("TAG", "setStateMachineStatus: " + this.toString());

        // Every path that reaches here schedules the next tick. The paths that return early have
        // already scheduled one through their nested updateState call.
        handler.postDelayed(stateRunnable, 10 * 1000);
    }

    /**
     * Fills in defaults before posting: when the tx array is empty, zero entries are added, and a
     * null mac or uuid becomes NOT_AVAILABLE. Any exception here is ignored and the chunk is still
     * posted.
     */
    void sendChunk(JSONObject jsonChunk) {

        try {


            JSONArray rx_jsonArray = jsonChunk.getJSONArray("");
            JSONArray tx_jsonArray = jsonChunk.getJSONArray("");

            int array_length = rx_jsonArray.length();
            if (tx_jsonArray.length() == 0) {
                tx_jsonArray = jsonChunk.getJSONArray("").put(0);
                array_length = rx_jsonArray.length();

                tx_jsonArray = jsonChunk.getJSONArray("").put(0);
            }

            if (jsonChunk.isNull("mac")) {
                jsonChunk.put("mac", "NOT_AVAILABLE");
            }
            if (jsonChunk.isNull("uuid")) {
                jsonChunk.put("uuid", "NOT_AVAILABLE");
            }

        } catch (Exception e) {
        }

        Log.i(className, "service-demo-connection-monitor response-> called");

        final Request request = VSOkHttpClient.postJson("https://service-demo-connection-monitor.apps.demo.example/api/v1/chunk_aggregates", jsonChunk);
        VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancel the post on failure.
                call.cancel();
                try {
                    String msg = e.getMessage();
                    Log.e(className, msg);
                    Log.i(className, "service-demo-connection-monitor failure-> " + e.getLocalizedMessage());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Runs on an OkHttp background thread; reading the body string consumes it.
                final String strRes = response.body().string();
                errorMessage = "UNSPECIFIED ERROR";
                try {
                    JSONObject jsonObject = new JSONObject(strRes);
                    Log.i(className, "service-demo-connection-monitor response-> " + jsonObject.toString());

                    if (jsonObject.has("chunkId") && jsonObject.has("userId") && jsonObject.has("")) {
                        Log.d(className, "Success");

                        int chunkId = jsonObject.getInt("chunkId");
                        // Only the chunk-0 reply supplies an id that is stored; replies for later
                        // chunks are only logged.
                        if (chunkId == 0) {
                            // the chunks are read and written on the main thread
                            final long id = jsonObject.getLong("");
                            handler.post(() -> {
                                connectionId = id;
                                updateConnectionId();
                            });
                        }
                    } else if (jsonObject.has("error")) {

                    }
                } catch (Exception e) {
                    Log.e(className, e.toString());
                    Log.e(className, "service-demo-connection-monitor failure-> " + e.toString(), e);
                }
            }
        });
    }

    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VSTrafficStatsStateMachine{");
        sb.append(", ssid='").append(ssid).append('\'');
        sb.append(", userId=").append(userId);
        sb.append(", connectionId=").append(connectionId);
        sb.append(", stateMachineStatus=").append(state);
        sb.append('}');
        return sb.toString();
    }
}
