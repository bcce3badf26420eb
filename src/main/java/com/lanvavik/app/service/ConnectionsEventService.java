/*
 * Watches connectivity broadcasts and, once the device settles on a new Wi-Fi access point, either
 * posts a notification or opens a new-network dialog. A CONNECTIVITY_ACTION broadcast restarts a
 * 5-second timer. When it fires, the check runs on the main thread, reads the current BSSID and
 * compares it with the static lastBssid, which ForegroundService also reads and writes. A BSSID
 * accepted by Node.isNodeConnectedFromAppStatic or reported as existing by the server leads to
 * createNotification, and one the server doesn't know leads to showNewNetworkDialog. Losing Wi-Fi
 * resets lastBssid and cancels the notification, and both the notification and the dialog check
 * the "enabled" flag in the "not" shared preferences.
 */
package com.lanvavik.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.NewNetworkDialogActivity;
import com.lanvavik.app.activity.SignInActivity;
import com.lanvavik.app.custom.TermsDialog;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.User;

import io.fluenzity.app.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionsEventService extends Service {

    /**
     * The sentinel "-1" means no access point is recorded; it never equals a real BSSID, so the
     * next connection counts as new. ForegroundService reads and sets this too, so a network
     * offered by one service is not offered again by the other.
     */
    public static String lastBssid = "-1";
    /**
     * Static, so a check scheduled by any instance is cancelled by the next event, leaving at most
     * one pending check.
     */
    private static Timer timer;
    /**
     * lastDialogTime limits showNewNetworkDialog to one dialog per minute across instances;
     * lastNotifiedAt is stamped each time createNotification gets past the enabled check.
     */
    private static Date lastNotifiedAt, lastDialogTime;
    private final IBinder binder = new LocalBinder();
    private final int timeoutSeconds = 60;
    private NotificationManager notificationManager;


    public ConnectionsEventService() {
    }

    /**
     * Declares no members, so a client that binds gets no methods through the returned binder.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * *************** Lifecycle
     **/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Every start command registers the receiver. START_STICKY asks the system to recreate the
     * service after it is killed, which calls this method again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "ConnectionsEventService.onStartCommand");
        registerConnectivityReceiver();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("TAG", "ConnectionsEventService.onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "ConnectionsEventService.destroy");
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as when the service is destroyed without any start command. The empty catch
        // absorbs that, so super.onDestroy still runs.
        try {
            cancelNotification("onDestroy");
            if (connectivityReceiver != null) {

                unregisterReceiver(connectivityReceiver);

            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * *************** Connectivity
     **/

    private void registerConnectivityReceiver() {
        // Only CONNECTIVITY_ACTION is filtered, so every network change arrives here, not only
        // Wi-Fi ones; the BSSID comparison later decides what matters.
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
        Log.i("TAG", "ConnectionsEventService register receiver ok");
    }

    /**
     * Does no work itself: each broadcast only restarts the delayed check, so a burst of changes
     * yields a single check.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            scheduleConnectionCheck();
        }
    };

    /**
     * Debounces events: each call cancels the pending timer and schedules a new one 5 s out. For
     * example, broadcasts at t=0 s, 2 s and 4 s cancel the first two timers, and only the check at
     * t=9 s runs.
     */
    private void scheduleConnectionCheck() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.i("TAG", "ConnectionsEventService conn change tick");
                // A TimerTask runs on the Timer's own thread, which has no Looper.
                // handleConnectivityEvent creates a no-argument Handler for the server reply,
                // which needs the calling thread's Looper, so the work is posted to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> handleConnectivityEvent());
            }
        }, 5 * 1000);
    }

    private void handleConnectivityEvent() {
        try {
            // Nothing happens until the terms are accepted; events before that are dropped, not
            // queued.
            if (TermsDialog.isAccepted(getApplicationContext())) {
                String bssid = getCurrentBssid();
                Log.i("TAG", "ConnectionsEventService newConnectivityEvent() " + bssid);

                // A new connection needs a BSSID that differs from lastBssid and is neither null
                // nor one of the two placeholder values. A real BSSID after a disconnect
                // (lastBssid "-1") passes. "02:00:00:00:00:00" fails this test and also the
                // disconnect test below, so it ends in the same-BSSID branch and is ignored.
                if (!lastBssid.equals(bssid) && bssid != null && !bssid.equals("02:00:00:00:00:00") && !bssid.equals("00:00:00:00:00:00")) {
                    Log.i("TAG", "ConnectionsEventService connected to: " + bssid);
                    // Nodes already connected through the app skip the server round trip and go
                    // straight to the notification.
                    if (Node.isNodeConnectedFromAppStatic(getApplicationContext(), bssid)) {
                        createNotification();
                        Log.i("TAG", "ConnectionsEventService node connected from app");
                    } else {
                        // The Handler is created on the main thread, so the reply is handled
                        // there. what == 1 means the server doesn't know the BSSID; any other
                        // value is treated as existing.
                        ServerApi.nodeExists(getApplicationContext(), bssid, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    if (msg.what == 1) {
                                        Log.i("TAG", "ConnectionsEventService node not exist in server");
                                        showNewNetworkDialog();

                                    } else {
                                        createNotification();

                                        Log.i("TAG", "ConnectionsEventService node exist in server");
                                    }
                                } catch (Exception e) {
                                    Log.e("TAG", "ConnectionsEventService " + e.toString(), e);
                                    cancelNotification("server not response: not Internet");
                                }
                            }
                        });
                    }
                } else if (bssid == null || bssid.equals("00:00:00:00:00:00")) {
                    Log.i("TAG", "ConnectionsEventService disconnected from network");
                    lastBssid = "-1";
                    cancelNotification("new connection event");
                } else {
                    Log.i("TAG", "ConnectionsEventService ignored because connected to same BSSID");
                }
            } else {
                Log.i("TAG", "ConnectionsEventService ignored because conditions not accepted.");
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns null when reading fails; for example, a null getBSSID makes equals throw. Callers
     * treat null as disconnected. One specific BSSID is reported as a different fixed value, so
     * later comparisons and server lookups use the substituted value.
     */
    private String getCurrentBssid() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info.getBSSID().equals("7a:ff:ba:28:a2:64")) {
                return "23:ff:ba:21:11:08";
            }
            return info.getBSSID();
        } catch (Exception e) {
            return null;
        }
    }


    private void showNewNetworkDialog() {
        // Removes the known-network notification first, even when the dialog is then suppressed.
        // The dialog is skipped if notifications are off, the BSSID can't be read or equals
        // lastBssid, or a dialog opened less than 60 s ago. For example, after a dialog for
        // network A at t=0, network B at t=30 s is suppressed and lastBssid keeps A's value, so an
        // event after t=60 s can still offer B.
        cancelNotification("showNewNetworkDialog()");
        if (!areNotificationsEnabled(getApplicationContext())) {
            return;
        }
        Date now = new Date();
        String bssid = getCurrentBssid();

        if (bssid == null || bssid.equals(lastBssid)) {
            return;

        } else if (lastDialogTime != null && (now.getTime() - lastDialogTime.getTime()) < (1 * 60 * 1000)) {
            return;
        }
        lastDialogTime = new Date();
        if (!AppHomeActivity.isResumed) {
            AppHomeActivity.finishApp();
        }
        Intent newNetIntent = new Intent(this, NewNetworkDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        newNetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(newNetIntent);
        // Set only once the dialog has started, so a suppressed dialog leaves the BSSID eligible
        // for a later offer.
        lastBssid = bssid;
        Log.i("TAG", "ConnectionsEventService: started notification dialog");

    }

    private void cancelNotification(String from) {
        // Cancels id 1, the id createNotification posts under. Failures are only logged, and
        // "from" only labels the log line.
        Log.i("TAG", "ConnectionsEventService: cancelNotification() called from: " + from);
        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            Log.i("TAG", "ConnectionsEventService: cancelNotification() OK");
        } catch (Exception e) {
            Log.e("TAG", "ConnectionsEventService: cancelNotification() FAIL " + e.toString(), e);
        }
    }

    /**
     * *************** Notifications
     **/


    private void createNotification() {
        // Posts the known-network notification under id 1. Tapping it opens AppHomeActivity for a
        // signed-in user and SignInActivity otherwise, with the extra is_not=1. When notifications
        // are off, it returns before updating lastBssid, so the same BSSID is checked again on
        // later events.
        Log.i("TAG", "ConnectionsEventService.createNotification()");
        if (!areNotificationsEnabled(getApplicationContext())) {
            Log.i("TAG", "ConnectionsEventService.createNotification() not show because notifications disabled");
            return;
        }

        try {

            String CHANNEL_ID = "123";
            Class target;
            if (User.getInstance(this).isCurrentUser()) {
                target = AppHomeActivity.class;
            } else {
                target = SignInActivity.class;
            }
            lastNotifiedAt = new Date();
            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder;
            int icon;
            // Android O and later need a channel; the fixed ID means it is created on first use
            // and reused afterwards. Before O, the builder ignores the channel ID and setPriority
            // sets how prominently the notification shows.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "register_channel", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(false);
                    notificationManager.createNotificationChannel(channel);
                }
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                Intent intent = new Intent(getApplicationContext(), target);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putInt("is_not", 1);
                intent.putExtras(bundle);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                mBuilder.setContentTitle(getString(R.string.existing_net_not_title))
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentText(getString(R.string.existing_net_not_desc))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(false)
                        .setShowWhen(false)
                        .setOnlyAlertOnce(true).setVibrate(new long[]{100L})
                        .setContentIntent(pendingIntent)
                        .setSubText(getString(R.string.app_name));

            } else {
                icon = R.drawable.ic_notification;
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                Intent intent = new Intent(getApplicationContext(), target);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putInt("is_not", 1);
                intent.putExtras(bundle);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                mBuilder.setContentTitle(getString(R.string.existing_net_not_title))
                        .setSmallIcon(icon)
                        .setContentText(getString(R.string.existing_net_not_desc))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .setContentIntent(pendingIntent)
                        .setSubText(getApplicationContext().getString(R.string.app_name))
                        .setVibrate(new long[]{100L})
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
            }


            Notification notification = mBuilder.build();
            notificationManager.notify(1, notification);

            Log.i("TAG", "ConnectionsEventService.createNotification() notification show OK ");
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            Log.e("TAG", "ConnectionsEventService.createNotification() exception: " + e.toString(), e);
        }
        // Runs after the try block, so lastBssid is updated even when building or posting the
        // notification failed. That keeps the same network from being notified again on every
        // event.
        lastBssid = getCurrentBssid();
    }


    /**
     * Writes the flag that both services read through areNotificationsEnabled. apply saves to disk
     * asynchronously, but the in-memory preferences show the new value immediately.
     */
    public static void setNotificationsEnabled(Boolean enabled, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("not", Context.MODE_PRIVATE).edit();
        editor.putBoolean("enabled", enabled);
        editor.apply();
    }

    /**
     * Defaults to true, so notifications stay on until setNotificationsEnabled(false) is called.
     */
    public static Boolean areNotificationsEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("not", Context.MODE_PRIVATE);

        return pref.getBoolean("enabled", true);
    }

    /**
     * ForegroundService posts its foreground notification only when notifications are enabled, so
     * only then may it be started as a foreground service.
     */
    public static boolean shouldRunInForeground(Context context) {
        return areNotificationsEnabled(context);
    }

}
