/*
 * Runs as a long-lived service that keeps an ongoing status notification and reacts to messages
 * from a NetworkChangeHandler. Each message carries a notification type. When notifications are
 * enabled, it refreshes the notification and, for type 2 on an unknown node, opens the new-network
 * dialog, sharing ConnectionsEventService's static lastBssid. Each message also triggers a
 * nearby-node fetch for a signed-in user. Fetched nodes go to connectToBestNode, which picks a
 * non-captive node, allows one attempt per 20 s and hands the SSID to WifiConnector. A successful
 * join marks the node, and the server then verifies it, with a refusal disconnecting and removing
 * the network. Each start command also starts the traffic, location and connection-event services
 * and schedules a monitor job.
 */
package com.lanvavik.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.activity.NewNetworkConnectionActivity;
import com.lanvavik.app.activity.NewNetworkDialogActivity;
import com.lanvavik.app.connection.WifiConnector;
import com.lanvavik.app.handler.NetworkChangeHandler;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.ConnectNode;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.VSConnectionMonitorJobService;
import com.lanvavik.app.utility.VSTrafficStatsStateMachine;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundService extends Service {


    /**
     * Repeating timer that logs every 8 s after a 2 s delay; it is replaced on each start command
     * and cancelled in onDestroy.
     */
    Timer timer;
    NetworkChangeHandler connectionWatcher;
    private NotificationManager notificationManager;
    /**
     * Distinct from the id 1 used by ConnectionsEventService, so cancelling one service's
     * notification leaves the other's in place.
     */
    private final int NOTIFICATION_ID = 67832;
    /**
     * Static and only appended to: it accumulates every BSSID a connection was attempted for,
     * across service instances.
     */
    private static List<String> triedBssids;
    /**
     * Node of the latest connection attempt. It is set before connectToNetwork because
     * checkConnectionResult reads it when WifiConnector reports back; a newer attempt replaces it.
     */
    private Node pendingNode;
    /**
     * Public static, so the 20 s limit in connectToBestNode holds across service instances.
     */
    public static Date lastConnectAttempt;

    public ForegroundService() {

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can't be bound and is driven only by start commands.
        Log.i("TAG", "ForegroundService.onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service. In that case neither
        // the watcher nor the foreground notification is set up; only the timer and the other
        // services are. A missing connType extra gives -1, which shows the generic starting title.
        if (intent != null) {
            int notificationType = intent.getIntExtra("connType", -1);
            initConnectionWatcher();

            // This is the same check ConnectionsEventService.shouldRunInForeground performs;
            // startForeground is reached only when it passes.
            if (areNotificationsEnabled(getApplicationContext()))
                startForegroundNotification(notificationType);

        }

        if (timer != null) {
            timer.cancel();

        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                try {
                    Log.i("TAG", "ForegroundService. viv");
                } catch (Exception e) {
                    Log.i("TAG", "ForegroundService. viv " + e.toString(), e);
                }
            }
        }, 2 * 1000, 8 * 1000);

        // Runs on every start command, so repeated starts send the other services another start
        // command and schedule the job again.
        startTrafficServices();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("TAG", "ForegroundService.onCreate");
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "ForegroundService.onDestroy");

        // Stops the timer and the watcher and removes the ongoing notification before the service
        // goes away.
        if (timer != null) {
            timer.cancel();

        }
        if (connectionWatcher != null) {
            connectionWatcher.stop();
        }

        cancelNotification();

        super.onDestroy();

    }


//
// ────────────────────────────────────────────────────── I ──────────
//   :::::: N O T I F I C A T I O N S : :  :   :    :     :        :
// ────────────────────────────────────────────────────────────────
//

    private void startForegroundNotification(int notificationType) {
        // Both branches build the same notification and call startForeground with it; the O branch
        // goes through startForegroundWithNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithNotification(notificationType);
        } else {
            Notification notification = buildNotification(notificationType);
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void initConnectionWatcher() {

        // a later start command replaces the watcher: the earlier one stops watching first
        if (connectionWatcher != null) {
            connectionWatcher.stop();
        }
        // msg.what carries the notification type. The work is posted to the main looper because
        // fetchNearbyNodes creates a no-argument Handler for its reply, and that needs the calling
        // thread's Looper.
        connectionWatcher = new NetworkChangeHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int notificationType = msg.what;
                new Handler(Looper.getMainLooper()).post(() -> {
                    fetchNearbyNodes();
                    ServerApi.checkConnectivity();
                    if (areNotificationsEnabled(getApplicationContext())) {
                        updateNotification(notificationType);

                        // connectionWatcher is read when the posted task runs, so it refers to the
                        // watcher assigned by the latest initConnectionWatcher.
                        // ConnectionsEventService offers unknown networks too: lastBssid marks one
                        // already offered by either service
                        if (notificationType == 2 && connectionWatcher.isUnknownNode() && !getCurrentBssid().equals(ConnectionsEventService.lastBssid)) {
                            // seenBssids may be null, so the BSSID is added only when the list
                            // exists. Setting lastBssid here makes ConnectionsEventService treat
                            // this network as already handled, both in its event check and in its
                            // own dialog.
                            if (NetworkChangeHandler.seenBssids != null)
                                NetworkChangeHandler.seenBssids.add(getCurrentBssid());
                            ConnectionsEventService.lastBssid = getCurrentBssid();
                            Intent newNetIntent = new Intent(getBaseContext(), NewNetworkDialogActivity.class);
                            newNetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(newNetIntent);
                        }
                    }
                });

            }
        }, getApplicationContext(), false);

    }

    /**
     * Reports the joined node to the server with call_from "service", user id 0 when nobody is
     * signed in, and the last location only when its accuracy value is below 65, otherwise
     * 0.0/0.0. A null msg.obj disconnects. A response that is not allIsOK also disconnects, unless
     * its description contains "Unable to resolve host", so a failed host lookup keeps the
     * connection.
     */
    private void verifyNodeWithServer(Node conn) {


        // Verify the connection with the server
        ConnectNode connection = new ConnectNode();
        connection.setId_node(conn.getIdNode());
        // The BSSID is read at call time rather than taken from the node, so it is whatever the
        // device is on when this runs, or "" when unreadable.
        connection.setBssid(getCurrentBssid());
        connection.setSsid(conn.getSsid());
        connection.setCall_from("service");
        User u = User.getInstance(getApplicationContext());

        if (u.isCurrentUser()) {
            connection.setUser_id(u.getUserId());
        } else {
            connection.setUser_id(0);
        }

        if (HomeFragment.lastLocation != null && HomeFragment.lastLocation.getAccuracy() < 65) {
            connection.setLat(HomeFragment.lastLocation.getLatitude());
            connection.setLng(HomeFragment.lastLocation.getLongitude());
        } else {
            connection.setLat(0.0);
            connection.setLng(0.0);
        }

        ServerApi.checkConnection(connection, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.obj != null) {
                    ServerResponse resp = (ServerResponse) msg.obj;

                    boolean shouldDisconnect = !resp.allIsOK() && !resp.getDescription().contains("Unable to resolve host");

                    if (shouldDisconnect) {
                        if (resp != null || (resp.getDescription() != null && resp.getDescription().contains("USER_UNAUTHORIZED"))) {
                            disconnectFromNode(conn);
                        }
                    }
                } else {
                    // No response object
                    disconnectFromNode(conn);
                }
            }
        }, this);
    }

    private void disconnectFromNode(Node conn) {
        // Disconnects first, then removes the node's configuration through Node. Any exception is
        // swallowed, so if disconnect throws, the removal is skipped too.
        Log.i("TAG", "ForegroundService.checkAutomaticConnection() disconnected from node because server not give permission");

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
            //Remove from system connections
            conn.deleteNetworkConfigurationInSystem(this);

        } catch (Exception e) {

        }
    }

    public String getCurrentBssid() {
        // Unlike ConnectionsEventService's version, this never returns null. An exception
        // (including a null getBSSID), the 02:00:00:00:00:00 placeholder and masked values
        // containing ":**:**" all give "", so callers can call equals on the result. One specific
        // BSSID is substituted by a fixed value, as in ConnectionsEventService.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();

            if (info.getBSSID().equals("7a:ff:ba:28:a2:64")) {
                return "23:ff:ba:21:11:08";
            }

            if (info.getBSSID().contains("02:00:00:00:00:00") || info.getBSSID().contains(":**:**")) {
                return "";
            }
            return info.getBSSID();
        } catch (Exception e) {
            return "";
        }
    }

    private void cancelNotification() {

        // Errors are only logged, so onDestroy always goes on to super.onDestroy.
        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e("TAG", "ForegroundService: cancelNotification() FAIL " + e.toString(), e);
        }
    }

    private void updateNotification(int notificationType) {
        // Posting again under NOTIFICATION_ID replaces the ongoing foreground notification's
        // content in place. The manager is looked up once and cached.
        try {
            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = buildNotification(notificationType);
            notificationManager.notify(NOTIFICATION_ID, notification);
            Log.i("TAG", "ForegroundService: updateNotification OK " + notificationType + " ");
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
        }

    }

    private Notification buildNotification(int notificationType) {
        int icon;
        NotificationCompat.Builder mBuilder;
        // On O and later, the low-importance channel is created on every call; creating a channel
        // whose ID already exists does not add a second one. Only type 2 gets body text, and the
        // title comes from getNotificationDescriptionByType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            icon = R.drawable.ic_round;
            String CHANNEL_ID = "Fluenzity service";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Fluenzity", NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(ForegroundService.this, CHANNEL_ID);
        } else {
            icon = R.drawable.ic_notification;
            mBuilder = new NotificationCompat.Builder(ForegroundService.this);
        }

        if (notificationType == 2) {
            mBuilder.setContentText(this.getString(R.string.not_new_net_desc));
        }

        // The request code is the current time cast to int, so successive builds use different
        // codes and don't share one PendingIntent. Overflow in the cast only wraps the value, and
        // all it needs to do is differ.
        int notificationIntID = (int) System.currentTimeMillis();
        Intent notificationIntent = new Intent(getApplicationContext(), AppHomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Ongoing, so the user can't swipe it away, and alerting only once, so later updates
        // change the text silently.
        Notification notification = mBuilder.setOngoing(true)
                .setSmallIcon(icon)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setContentTitle(getNotificationDescriptionByType(notificationType))
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, notificationIntID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(3)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        return notification;
    }

    private String getNotificationDescriptionByType(int notificationType) {
        // Types 0 to 3 each map to their own title. Any other value, such as -1 from a start
        // intent without connType, keeps the generic starting title.
        String descrip = getString(R.string.starting);
        if (notificationType == 0) {
            descrip = getString(R.string.not_not_connected);
        } else if (notificationType == 1) {
            descrip = getString(R.string.not_data_connected);
        } else if (notificationType == 2) {
            descrip = getString(R.string.not_new_net);
        } else if (notificationType == 3) {
            descrip = getString(R.string.existing_net_not_desc);
        }

        Log.i("TAG", "getNotificationDescriptionByType: " + descrip);
        return descrip;
    }

    private void startForegroundWithNotification(int notificationType) {

        //start foreground service
        Notification notification = buildNotification(notificationType);
        startForeground(NOTIFICATION_ID, notification);


    }


    /**
     * Starts the traffic-stats, user-location and connection-event services and schedules the
     * connection monitor job. A failure is logged and reported, and a
     * failure of the report itself is ignored.
     */
    private void startTrafficServices() {

        try {
            Intent intent = new Intent(this, VSTrafficStatsStateMachine.class);
            startService(intent);

            Intent locationIntent = new Intent(this, VSUserLocation.class);

            startService(locationIntent);
            // Starting an already running service only delivers another start command to it. The
            // job uses fixed id 1, and scheduling the same id replaces the pending job, so
            // repeated starts keep a single monitor job.
            startService(new Intent(this, ConnectionsEventService.class));
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(1,
                    new ComponentName(this, VSConnectionMonitorJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());

        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            try {
                Crashlytics.logException(e);
            } catch (Exception ec) {
                // ignored
            }
        }
    }


    // Gets the nodes around the last known location and tries to connect to the best one
    private void fetchNearbyNodes() {
        // Reached on every watcher message. It returns without a query when the user isn't signed
        // in, Wi-Fi is off or HomeFragment has no last location. The reply Handler is created on
        // the main thread, where this runs, and passes results with a non-null list to
        // connectToBestNode.
        Log.i("TAG", "ForegroundService.checkAutomaticConnection() tick");
        try {
            //Only authenticated users can connect to networks
            if (!User.getInstance(getBaseContext()).isCurrentUser()) {
                return;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                Log.i("TAG", "ForegroundService.checkAutomaticConnection() wifi enabled");
                wifiManager.getScanResults();
                Log.i("TAG", "ForegroundService.checkAutomaticConnection() not have internet");

                if (HomeFragment.lastLocation != null) {

                    SavedNodesModel.getInstance(getBaseContext()).getNodesAroundMe("5", HomeFragment.lastLocation.getLatitude(), HomeFragment.lastLocation.getLongitude(), new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            NodeList result = (NodeList) msg.obj;
                            if (result != null && result.getNodeList() != null) {
                                connectToBestNode(result);
                            }
                        }


                    });


                }


            } else {
                Log.i("TAG", "ForegroundService.checkAutomaticConnection() wifi disabled");
            }


        } catch (Exception e) {
            Log.e("TAG", "ForegroundService.checkAutomaticConnection() " + e.toString(), e);
        }
    }


    private void connectToBestNode(NodeList result) {
        try {

            //Shuffle the candidate nodes
            Collections.shuffle(result.getNodeList());
            Log.i("TAG", "ForegroundService.checkAutomaticConnection() connectToBestNode: " + result.getNodeList().size());
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && wifiManager.isWifiEnabled()) {

                Log.i("TAG", "ForegroundService.checkAutomaticConnection() connectToBestNode WiFI OK: ");
                Node bestNode = null;
                for (Node n : result.getNodeList()) {


                    //Skip captive networks
                    if (!n.isNotCaptive()) {
                        Log.i("TAG", "ForegroundService.checkAutomaticConnection() node ignored because is captive: "+n.getSsid());
                        continue;
                    }
                    if (bestNode == null) {
                        bestNode = n;
                    } else {
                        if (n.getNodeSignal(getBaseContext()) > bestNode.getNodeSignal(getBaseContext())) {
                            bestNode = n;
                            break;
                        }
                    }
                }


                // A node is tried only if its signal is above 0, the device isn't already on its
                // BSSID, and the last attempt was more than 20 s ago. For example, an attempt at
                // t=0 blocks calls up to and including t=20 s, and a call at t=21 s starts a new
                // attempt.
                if (bestNode != null && bestNode.getNodeSignal(getApplicationContext()) > 0) {
                    Log.i("TAG", "ForegroundService.checkAutomaticConnection() best node: " + bestNode.getSsid());

                    if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getBSSID() != null && wifiManager.getConnectionInfo().getBSSID().equals(bestNode.getBssid())) {
                        Log.i("TAG", "ForegroundService.checkAutomaticConnection() not try connection because are connected to same node.");
                        return;
                    }



                    Log.i("TAG", "ForegroundService.checkAutomaticConnection() try connection now " + bestNode.getBssid());

                    if (lastConnectAttempt != null && ((new Date()).getTime() - lastConnectAttempt.getTime() <= (20 * 1000))) {
                        return;
                    }

                    if (triedBssids == null)
                        triedBssids = new ArrayList<>();

                    // The BSSID is recorded before the attempt, so it is listed even if joining
                    // fails.
                    triedBssids.add(bestNode.getBssid());

                    lastConnectAttempt = new Date();
                    pendingNode = bestNode;
                    connectToNetwork(bestNode.getSsid(), bestNode.getPassword());

                }
            } else {
                Log.i("TAG", "ForegroundService.checkAutomaticConnection() connectToBestNode WiFI NO: ");
            }
        } catch (Exception e) {
            Log.e("TAG", "ForegroundService.checkAutomaticConnection() connectToBestNode: " + e.toString(), e);
        }
    }


    private void connectToNetwork(String ssid, String password) {
        try {
            // A null password becomes "". The join runs asynchronously, and its outcome arrives
            // through checkConnectionResult.
            if (password == null) {
                password = "";
            }
            WifiConnector.from(getApplicationContext())
                    .connect(ssid, password)
                    .onConnectResult((isSuccess, resultType) -> checkConnectionResult(isSuccess, resultType))
                    .start();
            Log.i("TAG", "connect to: " + ssid);
        } catch (Exception e) {
            Log.e("TAG", "ForegroundService.checkAutomaticConnection() " + e.toString(), e);
        }
    }


    private void checkConnectionResult(boolean isSuccess, Integer resultType) {
        Log.i("TAG", "checkResult: " + isSuccess + " " + resultType);
        // On success, the notification switches to type 3. Then the prompt runs, and its
        // isNodeConnectedFromApp check happens before setNodeAsConnected marks the node. An
        // exception from the prompt skips both the marking and the server verification.
        if (isSuccess) {
            updateNotification(3);
            try {
                showNewConnectionPrompt();
                pendingNode.setNodeAsConnected(getApplicationContext());
                verifyNodeWithServer(pendingNode);
            } catch (Exception e) {
                Log.e("TAG", "checkResult: " + e.toString(), e);
            }
        } else if (resultType.intValue() != WifiConnector.ERROR_NO_SCAN && resultType.intValue() != WifiConnector.ERROR_EMPTY_SCAN && resultType.intValue() != WifiConnector.ERROR_WIFI_OFF
                && resultType.intValue() != WifiConnector.ERROR_TIME_OUT) {
            resultType.intValue();
        }
    }


    private void showNewConnectionPrompt() {
        // Opens NewNetworkConnectionActivity only when notifications are on and pendingNode isn't
        // already connected from the app. NEW_TASK is needed because a service context starts it.
        if (areNotificationsEnabled(getApplicationContext())) {

            if (pendingNode.isNodeConnectedFromApp(getApplicationContext())) {
                return;
            }

            Intent newNetIntent = new Intent(getBaseContext(), NewNetworkConnectionActivity.class);
            newNetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newNetIntent);

        }
    }


//
// ────────────────────────────────────────────────────────────────── I ──────────
//   :::::: N O T I F I C A T I O N : :  :   :    :     :        :          :
// ────────────────────────────────────────────────────────────────────────────
//


    public static Boolean areNotificationsEnabled(Context context) {
        // Reads the same "not" preferences flag that
        // ConnectionsEventService.setNotificationsEnabled writes, defaulting to true.
        SharedPreferences pref = context.getSharedPreferences("not", Context.MODE_PRIVATE);

        return pref.getBoolean("enabled", true);
    }

}
