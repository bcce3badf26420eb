/*
 * Shows one Wi-Fi node taken from the launching intent and lets the user connect to it, disconnect
 * from it, edit it, delete it, share it, navigate to it and run a speed test. For a type "3" node
 * on a phone with a telephony radio, it also controls the device's Wi-Fi hotspot. Hotspot state is
 * read through reflection, and the node is uploaded again whenever tethering turns on. Node data
 * lives in the static currentNode. refreshViews rebinds every view from it on create and on each
 * resume, and the editMode flag switches the layout between read-only and edit sections. A
 * 4-second timer and a connectivity receiver keep the signal indicator and the connect button
 * current while the activity is in the foreground.
 */
package com.lanvavik.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.lanvavik.app.adapter.NodePeriodsAdapter;
import com.lanvavik.app.connection.HotSpotHelper;
import com.lanvavik.app.custom.ButtonUtils;
import com.lanvavik.app.custom.PeriodEditor;
import com.lanvavik.app.fragment.MyNodesFragment;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.ConnectNode;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.ForegroundService;
import com.lanvavik.app.speedtest.SpeedTestActivity;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.WifiConnector;

import io.fluenzity.app.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Views are bound by ButterKnife in onCreate, so no bound field may be touched before
 * ButterKnife.bind runs.
 */
public class SelfNodeActivity extends BaseActivity {
    @BindView(R.id.review)
    RelativeLayout reviewLayout;
    private Context context;
    @BindView(R.id.header)
    RelativeLayout header;
    /**
     * Holds 1 while the device is connected to this node and 0 otherwise, and is rewritten by each
     * updateConnectionStatus. connectClick reads it to choose between disconnecting and
     * connecting, and the retry action in showConnectionError only reconnects when it is not 1.
     */
    private int connectionState = 0;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.password_input)
    TextInputLayout passwordInput;

    @BindView(R.id.user_input)
    EditText userInput;
    @BindView(R.id.titleEdit)
    TextView titleEdit;
    @BindView(R.id.subtitle)
    TextView subTitle;
    @BindView(R.id.iv_logo)
    ImageView image;
    @BindView(R.id.signalLayout)
    RelativeLayout signalLayout;
    @BindView(R.id.wifi_signal)
    ImageView wifiImage;
    @BindView(R.id.textView27)
    TextView signalText;
    @BindView(R.id.small)
    TextView lastConnectionText;
    @BindView(R.id.distance)
    TextView distance;
    @BindView(R.id.navigationbutton)
    RelativeLayout navigation;
    @BindView(R.id.upload)
    TextView upload;
    @BindView(R.id.download)
    TextView download;
    @BindView(R.id.ping)
    TextView ping;
    @BindView(R.id.passwordTitle)
    TextView password_title;

    @BindView(R.id.btn_con)
    Button connectButton;
    @BindView(R.id.seekBar)
    SeekBar seekBar;
    @BindView(R.id.bandwidthText)
    TextView bandwidthText;

    @BindView(R.id.bw)
    RelativeLayout bwLayout;

    @BindView(R.id.ap)
    RelativeLayout ap;
    @BindView(R.id.apSwitch)
    SwitchCompat apSwitch;
    @BindView(R.id.apText)
    TextView apText;
    @BindView(R.id.apAlert)
    TextView apAlert;
    @BindView(R.id.apImage)
    ImageView apImage;
    @BindView(R.id.positive_text)
    TextView positiveText;
    @BindView(R.id.neutral_text)
    TextView neutralText;
    @BindView(R.id.negative_text)
    TextView negativeText;

    @BindView(R.id.calendar)
    RelativeLayout editPeriods;
    @BindView(R.id.calendarRead)
    RelativeLayout showPeriods;
    @BindView(R.id.btn_speed)
    RelativeLayout buttonSpeed;
    @BindView(R.id.btn_delete)
    RelativeLayout buttonDelete;
    @BindView(R.id.password)
    RelativeLayout password;
    @BindView(R.id.alert_text)
    TextView alert_text;
    @BindView(R.id.apLoader)
    ProgressBar apLoader;
    @BindView(R.id.showPeriodsList)
    ListView list;
    private PeriodEditor periodsEditor;
    @BindView(R.id.scroll)
    ScrollView scrollView;
    /**
     * Set by the password watcher, by the bandwidth seek bar and by tapping the place title. It is
     * cleared only after a successful save. onBackPressed uses it to decide whether to ask before
     * leaving.
     */
    private Boolean hasChanges = false;
    /**
     * True once the typed password differs from the stored one. While it is set, connectClick
     * refuses to connect, and updateNode verifies the password before saving a closed node.
     * checkPassword clears it after a successful verification.
     */
    private Boolean passwordChanged = false;

    private Timer refreshTimer;
    /**
     * Chooses between enterEditMode and exitEditMode in refreshViews, and between the edit and
     * save menu items.
     */
    private Boolean editMode = false;
    /**
     * Only gates the Crashlytics breadcrumbs written by logEvent.
     */
    private Boolean isHotspotNode = false;
    /**
     * The node being shown. It is filled from the "ITEM" extra and replaced by the server copy
     * during delete. Because it is static, SpeedTestActivity receives it through its own static
     * field rather than through the intent.
     */
    public static Node currentNode;

    /**
     * Compared against the value getApState returns. getApState reports -1 when the lookup fails,
     * which matches none of these constants, so updateApUi falls into its loading branch.
     */
    public static int AP_STATE_DISABLING = 10;
    public static int AP_STATE_DISABLED = 11;
    public static int AP_STATE_ENABLING = 12;
    public static int AP_STATE_ENABLED = 13;
    public static int AP_STATE_FAILED = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editMode = false;
        hasChanges = false;
        setContentView(R.layout.activity_self_node);
        ButterKnife.bind(this);
        context = this;

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The node arrives serialized under "ITEM". refreshViews dereferences currentNode, so it
        // can only run after this assignment.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentNode = (Node) bundle.getSerializable("ITEM");
            refreshViews();
        } else {
            finish();
        }
        getSupportActionBar().setTitle(currentNode.getName());
        getSupportActionBar().setSubtitle("");

        // The address lookup replies asynchronously with the text in msg.obj, which becomes the
        // action-bar subtitle. Any failure, such as a null obj, leaves the empty subtitle in
        // place.
        currentNode.getAddrFromLocation(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    getSupportActionBar().setSubtitle(msg.obj.toString());
                } catch (Exception e) {

                }
            }
        });
        // A node counts as a hotspot node only when its type is "3" and this device has a phone
        // radio. Only then is the AP section shown and configureAP run, which registers the tether
        // receiver.
        if (currentNode.getType().equals("3") && isPhoneAvailable()) {
            // isHotspotNode is set before the first logEvent call so that the call is actually
            // recorded.
            isHotspotNode = true;
            logEvent("SelfNodeActivity.onCreate");
            ap.setVisibility(View.VISIBLE);

            configureAP();
        } else {
            isHotspotNode = false;
            ap.setVisibility(View.GONE);
        }
        // Draws the signal once right away. The periodic refresh only starts in onResume, and its
        // first tick comes 4 seconds later.
        updateSignal();
        Log.i("TAG", "getNodeSignal: " + currentNode.getNodeSignal(this));
    }

    /**
     * A fresh Timer is created on every resume because onPause cancels the old one, and a
     * cancelled java.util.Timer cannot schedule again. The task first runs after 4000 ms and then
     * every 4000 ms on the timer thread.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      updateSignal();
                                  }
                              },
                1000 * 4,
                1000 * 4);
    }

    /**
     * Called from the timer thread, so the view work is posted to the UI thread through the
     * activity context. Context stays null until onCreate assigns it, and until then nothing
     * happens.
     */
    private void updateSignal() {
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int signal = currentNode.getNodeSignal(context);
                        Log.i("TAG", "SelfNodeActivity.setNodeSignal: " + signal);

                        // Level 0 hides the indicator, and levels 1 to 4 each pick a matching icon
                        // and text. Any other value leaves the previous display unchanged, and
                        // exceptions are only logged.
                        if (signal == 0) {
                            signalLayout.setVisibility(View.GONE);
                        } else if (signal == 1) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_1);
                            signalText.setText(R.string.signal_quality_1, TextView.BufferType.SPANNABLE);
                        } else if (signal == 2) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_2);
                            signalText.setText(R.string.signal_quality_2, TextView.BufferType.SPANNABLE);
                        } else if (signal == 3) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_3);
                            signalText.setText(R.string.signal_quality_3, TextView.BufferType.SPANNABLE);
                        } else if (signal == 4) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_4);
                            signalText.setText(R.string.signal_quality_4, TextView.BufferType.SPANNABLE);
                        }
                    } catch (Exception e) {
                        Log.i("TAG", "SelfNodeActivity.setNodeSignal: " + e.toString(), e);
                    }
                }
            });
        }
    }

    /**
     * Sends breadcrumbs to Crashlytics only for hotspot nodes, so other nodes add nothing to crash
     * reports.
     */
    private void logEvent(String tag) {
        if (isHotspotNode) {
            Crashlytics.log(tag);
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio, which keeps the hotspot controls
     * hidden.
     */
    private Boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Returns null unless READ_PHONE_STATE is granted. On API 26 and later it uses getImei, and on
     * older releases it uses getDeviceId. Callers compare the result with the node's BSSID to
     * detect that the node is this phone.
     */
    private String getImei() {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("TAG", "getImei: ask permision OK");
            TelephonyManager telephonyManager = (TelephonyManager) getHostActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logEvent("SelfNodeActivity.getImei OREO");
                return telephonyManager.getImei();
            } else {

                logEvent("SelfNodeActivity.getImei Low API");

                return telephonyManager.getDeviceId();
            }
        } else {
            logEvent("SelfNodeActivity.getImei Not permission");

            return null;
        }


    }

    /**
     * Unlocks the hotspot controls only when the device's MAC matches the node's BSSID. A
     * macAddress of 02:00:00:00:00:00, or any value that differs from the BSSID, shows only the
     * alert and returns before any receiver is registered.
     */
    private void configureAP() {
        String macAddress = HomeFragment.getMacAddress();
        if (macAddress.equals("02:00:00:00:00:00") || !macAddress.equals(currentNode.getBssid())) {
            apAlert.setVisibility(View.VISIBLE);
            apLoader.setVisibility(View.GONE);
            apText.setVisibility(View.GONE);
            apSwitch.setVisibility(View.GONE);
            apImage.setVisibility(View.GONE);
            return;
        }
        apAlert.setVisibility(View.GONE);
        apLoader.setVisibility(View.VISIBLE);
        apText.setVisibility(View.VISIBLE);
        apSwitch.setVisibility(View.VISIBLE);
        apImage.setVisibility(View.VISIBLE);
        apLoader.setVisibility(View.VISIBLE);

        Log.i("TAG", "hs null: " + (AvatarUtils.getInstance().hotSpotHelper == null));

        // The HotSpotHelper is kept in the AvatarUtils singleton and built from the application
        // context, so it is shared with later screens rather than tied to this activity.
        if (AvatarUtils.getInstance().hotSpotHelper == null) {
            AvatarUtils.getInstance().hotSpotHelper = new HotSpotHelper(getApplicationContext());
            logEvent("SelfNodeActivity.configureAP hs created because is null");
        } else {
            logEvent("SelfNodeActivity.configureAP hs not created because already exists");
        }

        // Draws the current AP state once before any tether broadcast arrives.
        updateApUi();

        // Listens for the tether-state broadcast so the UI follows hotspot changes made here or
        // elsewhere. The flag set next lets onDestroy unregister the receiver only when this
        // registration happened.
        IntentFilter i = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        registerReceiver(apReceiver, i);
        apReceiverRegistered = true;
    }

    private boolean apReceiverRegistered = false;

    /**
     * On every tether change it redraws the AP controls. When the hotspot reaches ENABLED, it
     * uploads the node with the hotspot's current SSID and password.
     */
    private BroadcastReceiver apReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateApUi();
                    Log.i("TAG", "AP.receiver: " + getApState());
                    logEvent("SelfNodeActivity.apReceiver " + intent.toString());
                    if (getApState() == AP_STATE_ENABLED) {
                        // The SSID polling and upload run on a plain thread so the sleeps do not
                        // block the UI thread.
                        new Thread() {
                            public void run() {
                                int i = 0;
                                // wait up to 2 seconds for the hotspot to report its SSID
                                while (AvatarUtils.getInstance().hotSpotHelper.getSsid().isEmpty() && i < 8) {
                                    i++;
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {

                                    }
                                }
                                // If the SSID is still empty after the wait, nothing is uploaded.
                                if (!AvatarUtils.getInstance().hotSpotHelper.getSsid().isEmpty()) {

                                    User user = User.getInstance(getHostActivity());
                                    currentNode.setUser_id(user.getUserId());
                                    currentNode.setSsid(AvatarUtils.getInstance().hotSpotHelper.getSsid());
                                    currentNode.setPassword(AvatarUtils.getInstance().hotSpotHelper.getPassword());
                                    // An "all periods enabled" node is sent with an empty period
                                    // list. The same convention appears in updateNode.
                                    if (currentNode.isAllPeriodsEnabled())
                                        currentNode.setPeriods(new ArrayList<>());
                                    // The dataChanged flag on the shared AvatarUtils instance is
                                    // set before the upload, as is done on every node change in
                                    // this class.
                                    AvatarUtils.getInstance().dataChanged = true;
                                    ServerApi.updateNode(currentNode, null, context);
                                }
                            }
                        }.start();
                    }
                }
            });
        }
    };

    /**
     * ENABLED and DISABLED/DISABLING set the switch and icon. ENABLING, FAILED and -1 show the
     * loader with blank text and leave the switch as it was.
     */
    private void updateApUi() {
        int apState = getApState();

        if (apState == AP_STATE_ENABLED) {
            apText.setText(getString(R.string.hotspot_enabled));
            apLoader.setVisibility(View.GONE);
            apSwitch.setChecked(true);
            apImage.setImageResource(R.drawable.ap_on);
        } else if (apState == AP_STATE_DISABLED || apState == AP_STATE_DISABLING) {
            apText.setText(getString(R.string.hotspot_disabled));
            apLoader.setVisibility(View.GONE);
            apSwitch.setChecked(false);
            apImage.setImageResource(R.drawable.ap_off);
        } else {
            apText.setText("");
            apLoader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On API 23 and later, changing the hotspot needs WRITE_SETTINGS. Without it, the tap only
     * opens the system screen that grants it, and the user must tap again afterward.
     */
    public void apClick(View view) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            logEvent("SelfNodeActivity.(((((((((apClick))))))))) -> PERMISSION ASK ");
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            apText.setText("");
            int state = getApState();
            if (state == AP_STATE_ENABLED) {
                logEvent("SelfNodeActivity.(((((((((apClick))))))))) -> set OFF ");
                Log.i("TAG", "AP.apClick: enabled-> set OFF");

                // When the helper is missing, this tap only creates it and does not disable
                // tethering.
                if (AvatarUtils.getInstance().hotSpotHelper == null) {
                    AvatarUtils.getInstance().hotSpotHelper = new HotSpotHelper(getApplicationContext());
                    logEvent("SelfNodeActivity.apClick hs disable because is null");

                } else if (AvatarUtils.getInstance().hotSpotHelper.isAvailable()) {
                    apLoader.setVisibility(View.VISIBLE);
                    AvatarUtils.getInstance().hotSpotHelper.disable(context);
                } else {
                    showError(getString(R.string.can_not_off_ap_title), getString(R.string.can_not_off_ap_desc));
                }
            } else {

                // Before tethering is turned on, the node takes this device's MAC as its BSSID,
                // plus the owner id and the last location. It is uploaded only when a location is
                // known.
                currentNode.setBssid(HomeFragment.getMacAddress());
                User user = User.getInstance(context);
                if (user.isCurrentUser()) {
                    currentNode.setUser_id(user.getUserId());
                }
                if (HomeFragment.lastLocation != null) {
                    currentNode.setLat(HomeFragment.lastLocation.getLatitude());
                    currentNode.setLng(HomeFragment.lastLocation.getLongitude());
                    ServerApi.updateNode(currentNode, null, context);
                }

                // Tethering is only started when the helper already existed. A tap that has to
                // create the helper starts nothing.
                if (AvatarUtils.getInstance().hotSpotHelper == null) {
                    AvatarUtils.getInstance().hotSpotHelper = new HotSpotHelper(getApplicationContext());
                    logEvent("SelfNodeActivity.apClick hs created because is null");
                } else {
                    logEvent("SelfNodeActivity.apClick hs not created because already exists");

                    logEvent("SelfNodeActivity.(((((((((apClick))))))))) -> set ON");
                    Log.i("TAG", "AP.apClick: disabled-> set ON");
                    apLoader.setVisibility(View.VISIBLE);
                    AvatarUtils.getInstance().hotSpotHelper.enableTethering(context);
                }
            }
        }
    }

    /**
     * Converts a state value to a readable label for the logs. Values outside 10 to 14, including
     * -1, become "UNKNOWN_STATUS: " followed by the number.
     */
    private String getApStateName(int state) {
        if (state == AP_STATE_DISABLING) {
            return "AP_STATE_DISABLING";
        } else if (state == AP_STATE_DISABLED) {
            return "AP_STATE_DISABLED";
        } else if (state == AP_STATE_ENABLING) {
            return "AP_STATE_ENABLING";
        } else if (state == AP_STATE_ENABLED) {
            return "AP_STATE_ENABLED";
        } else if (state == AP_STATE_FAILED) {
            return "AP_STATE_FAILED";
        } else {
            return "UNKNOWN_STATUS: " + state;
        }
    }

    /**
     * Returns -1 on any reflection failure, for example when the method is missing on this
     * platform release.
     */
    private int getApState() {
        int state = -1;
        try {
            // getWifiApState is hidden in WifiManager, so it is called through reflection
            WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");

            method.setAccessible(true);
            state = (Integer) method.invoke(wifimanager);
            Log.i("TAG", "AP state: " + state);
            logEvent("SelfNodeActivity.getApStatus " + getApStateName(state));
        } catch (Exception e) {
            state = -1;
            logEvent("SelfNodeActivity.getApStatus exception: " + e.toString());
            Log.i("TAG", "AP state: " + e.toString());
        }
        return state;
    }

    public void navigateClick(View view) {
        ButtonUtils.buttonClick(view);

        startNavigation();
    }

    /**
     * Builds a turn-by-turn navigation URI and restricts it to the Google Maps package. If Maps
     * cannot handle it, resolveActivity returns null and the tap does nothing.
     */
    private void startNavigation() {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + currentNode.getLatLongForNav());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    @Override
    public void onBackPressed() {

        // A Throwable is thrown and caught at once only so that Crashlytics records a non-fatal
        // report whose message carries the SDK level.
        if (isHotspotNode) {

            try {
                throw new Throwable("HOT SPOT LOG ANDROID: " + android.os.Build.VERSION.SDK_INT);
            } catch (Throwable e) {
                logEvent("SelfNodeActivity.onBackPressed");
                Crashlytics.logException(e);
            }
        }
        // && binds tighter than ||, so the test reads (calendarEdited is non-null and true) or
        // hasChanges. The null check keeps the Boolean from being unboxed when it is null.
        if (currentNode.calendarEdited != null && currentNode.calendarEdited || hasChanges) {
            confirmDiscardChanges();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The confirm handler calls SelfNodeActivity.super.onBackPressed, which skips this class's own
     * override and so does not ask again. The back handler is empty, which keeps the user on the
     * screen.
     */
    private void confirmDiscardChanges() {

        showConfirm(getString(R.string.edited_title), getString(R.string.edited), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SelfNodeActivity.super.onBackPressed();
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        }, "OK", getString(R.string.back));
    }

    /**
     * Each resume restarts the signal timer and registers the connectivity receiver, which pairs
     * with the cancel and unregister in onPause. It also rebinds every view from currentNode, so
     * changes made while away become visible.
     */
    @Override
    public void onResume() {

        startRefreshTimer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, filter);

        refreshViews();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // configureAP registers it only for a hotspot node on this phone.
        if (apReceiverRegistered) unregisterReceiver(apReceiver);
        super.onDestroy();
    }

    /**
     * The unregister must match the registration made in onResume, because unregistering a
     * receiver that is not registered throws.
     */
    @Override
    public void onPause() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * Any connectivity or Wi-Fi state change redraws the connect button and its text, and clears a
     * pending connectRequested flag.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionStatus();

                    if (connectRequested) {
                        connectRequested = false;
                    }
                }
            });

        }
    };

    /**
     * For a closed node (is_open 0) it shows the stored password. A type "3" node hides the
     * password before API 26, and from API 26 on it also exposes the hotspot name for editing. For
     * an open node it shows the optional captive credentials, each only when present.
     */
    private void bindCredentials() {
        if (currentNode.getIs_open() == 0) {
            password.setVisibility(View.VISIBLE);
            userInput.setVisibility(View.GONE);
            passwordInput.getEditText().setText(currentNode.getPassword());
            alert_text.setVisibility(View.VISIBLE);
            password_title.setVisibility(View.GONE);
            if (currentNode.getType().equals("3") && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                password.setVisibility(View.GONE);
            } else if (currentNode.getType().equals("3")) {
                password.setVisibility(View.VISIBLE);
                userInput.setVisibility(View.VISIBLE);
                userInput.setText(currentNode.getSsid());
                userInput.setHint(getString(R.string.hotspot_name));
                alert_text.setVisibility(View.GONE);
                password_title.setVisibility(View.VISIBLE);
            }
            // The watcher compares each new text with the stored password. Any difference marks
            // both hasChanges and passwordChanged, and typing back the original text does not
            // clear them.
            passwordInput.getEditText().addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    Log.i("TAG", "onTextChanged");

                    if (!s.toString().equals(currentNode.getPassword())) {
                        hasChanges = true;
                        passwordChanged = true;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }

            });
        } else {
            alert_text.setVisibility(View.GONE);

            if (currentNode.getCredentials() != null && currentNode.getCredentials().getUser() != null) {
                userInput.setText(currentNode.getCredentials().getUser());
                userInput.setVisibility(View.VISIBLE);
                userInput.setHint(getString(R.string.user));
            } else {
                userInput.setVisibility(View.GONE);
            }
            if (currentNode.getCredentials() != null && currentNode.getCredentials().getPassword() != null) {
                password.setVisibility(View.VISIBLE);
                passwordInput.getEditText().setText(currentNode.getCredentials().getPassword());
            } else {
                // This hides the TextInputLayout itself, while the closed-node branch shows or
                // hides its parent container, password.
                passwordInput.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dims the button to 0.25 alpha when this phone is itself the hotspot node (IMEI equals
     * BSSID), or when the device is connected but cannot remove the saved network. connectClick
     * only plays the click animation when alpha is above 0.5.
     */
    private void updateConnectButton() {
        if ((currentNode.getType().equals("3") && getImei() != null && getImei().equals(currentNode.getBssid()))) {
            connectButton.setBackgroundResource(R.drawable.simple_button_off);
            connectButton.setAlpha(0.25f);
        } else if (currentNode.deviceConnectedToNode(this) && !currentNode.canDeleteNetworkConfigurationInSystem(this)) {
            connectButton.setBackgroundResource(R.drawable.simple_button_off);
            connectButton.setAlpha(0.25f);
        } else {
            connectButton.setBackgroundResource(R.drawable.simple_button);
            connectButton.setAlpha(1f);
        }
    }

    /**
     * Only type "1" nodes get a header tap, which enters edit mode through the public
     * updateNode(View).
     */
    private void setupHeaderClick() {
        if (currentNode.getType().equals("1")) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNode(null);
                }
            });
        }
    }

    /**
     * An empty or missing period list is first normalized to "all periods enabled".
     * bindCredentials runs before the edit-mode switch because exitEditMode hides the password
     * container again, so credentials stay visible only in edit mode.
     */
    private void refreshViews() {
        if (currentNode.getPeriods() == null || currentNode.getPeriods().size() == 0)
            currentNode.setAllPeriodsEnabled();

        setupHeaderClick();
        bindCredentials();
        if (editMode)
            enterEditMode();
        else
            exitEditMode();

        setupBandwidthSeek();

        title.setText(currentNode.getName());
        titleEdit.setText(currentNode.getName());
        subTitle.setText(currentNode.getSsid());
        image.setImageDrawable(currentNode.getPinMarker(getHostActivity()));
        updateConnectionStatus();

        Long hoursSinceLastConnection = currentNode.getHoursSinceLastConnection();

        // A value of 0 shows the right-now text, null shows nothing, and 5 shows the
        // last-connection label, then ": 5 ", then the hours label.
        if (hoursSinceLastConnection != null) {
            if (hoursSinceLastConnection == 0)
                lastConnectionText.setText(getString(R.string.last_connection) + ": " + getString(R.string.right_now));
            else
                lastConnectionText.setText(getString(R.string.last_connection) + ": " + hoursSinceLastConnection + " " + getString(R.string.hours));
        } else {
            lastConnectionText.setText("");
        }

        String distanceStr = currentNode.getDistanceToCallPositionUserFormat();
        if (distanceStr != null) {
            navigation.setVisibility(View.VISIBLE);
            distance.setText(distanceStr + " | " + getString(R.string.go) + "  ");
        } else {
            navigation.setVisibility(View.GONE);
        }


        // A null or zero value means the test was never run, so the no-measure text is shown. The
        // download and ping values below follow the same rule.
        if (currentNode.getUpload_speed() == null || currentNode.getUpload_speed() == 0) {
            upload.setText(getString(R.string.no_measure));
        } else {
            upload.setText(currentNode.getUpload_speed_User_Format());
        }

        if (currentNode.getDownload_speed() == null || currentNode.getDownload_speed() == 0) {
            download.setText(getString(R.string.no_measure));
        } else {
            download.setText(currentNode.getDownload_speed_User_Format());
        }

        if (currentNode.getPing_time() == null || currentNode.getPing_time() == 0) {
            ping.setText(getString(R.string.no_measure));
        } else {
            ping.setText(currentNode.getPing_time() + " ms");
        }

        updateVotes();
    }


    public void debugClick(View view) {
        showError("Debug", currentNode.toString());
    }

    /**
     * A node enabled at all times hides the read-only period list. Otherwise a new adapter is
     * built from currentNode each time.
     */
    private void updatePeriodsList() {
        if (currentNode.allTimeEnabled()) {
            showPeriods.setVisibility(View.GONE);
        } else {
            showPeriods.setVisibility(View.VISIBLE);
            NodePeriodsAdapter mAdapter = new NodePeriodsAdapter(this, getLayoutInflater(), currentNode);
            list.setAdapter(mAdapter);
        }
    }

    /**
     * Besides updating the button, this publishes the node as ServerApi.selectedNode while
     * connected and clears it otherwise.
     */
    private void updateConnectionStatus() {

        updateConnectButton();
        if (currentNode.deviceConnectedToNode(this)) {

            Log.i("TAG", "setConnectedButtonStatus() CONN");
            connectionState = 1;
            connectButton.setText(getString(R.string.disconnect));
            ServerApi.selectedNode = currentNode;

        } else {

            Log.i("TAG", "setConnectedButtonStatus()UNCONN");
            connectionState = 0;
            connectButton.setText(getString(R.string.connect));
            ServerApi.selectedNode = null;
        }

    }


    /**
     * Null and zero both display "0". Other counts are shown as they are.
     */
    private void updateVotes() {
        if (currentNode.getNum_dislikes() != null && currentNode.getNum_dislikes() != 0) {
            negativeText.setText(currentNode.getNum_dislikes().toString());
        } else {
            negativeText.setText("0");
        }
        if (currentNode.getNum_likes() != null && currentNode.getNum_likes() != 0) {
            positiveText.setText(currentNode.getNum_likes().toString());
        } else {
            positiveText.setText("0");
        }
        if (currentNode.getNum_neutral() != null && currentNode.getNum_neutral() != 0) {
            neutralText.setText(currentNode.getNum_neutral().toString());
        } else {
            neutralText.setText("0");
        }
    }

    /**
     * Exactly one of edit and save is visible, chosen by editMode. invalidateOptionsMenu makes
     * this run again after each mode change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.selfnode, menu);

        MenuItem edit = menu.findItem(R.id.edit);
        MenuItem save = menu.findItem(R.id.save);

        if (editMode) {
            edit.setVisible(false);
            save.setVisible(true);
        } else {
            edit.setVisible(true);
            save.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This public overload is a click handler that only enters edit mode. The private no-argument
     * updateNode below is the one that saves.
     */
    public void updateNode(View v) {
        editMode = true;
        invalidateOptionsMenu();
        refreshViews();
    }

    /**
     * Saves the edited node. For a closed node whose password changed, it first verifies the new
     * password, and checkPassword calls back into this method once the password passes.
     */
    private void updateNode() {

        // Removes the blank period row the editor may hold, so cleanPeriods and the upload only
        // see real periods.
        if (periodsEditor != null)
            periodsEditor.removeEmptyPeriod();

        Log.i("TAG", "node.cleanPeriods();" + currentNode.getPeriods().toString());
        currentNode.cleanPeriods(false);
        Log.i("TAG", "node.cleanPeriods();" + currentNode.getPeriods().toString());

        // Type "3" nodes on API 26 and later edit their hotspot SSID and password directly,
        // without verifying the password over Wi-Fi.
        Boolean hotspotNodeEdit = currentNode.getType().equals("3") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        // After checkPassword succeeds, passwordChanged is false, so the re-entry goes straight to
        // the save branch.
        if (!hotspotNodeEdit && passwordChanged && currentNode.getIs_open() == 0) {
            checkPassword();
        } else {
            if (hotspotNodeEdit && passwordChanged) {
                currentNode.setPassword(passwordInput.getEditText().getText().toString());
            }

            showProgress(getString(R.string.loading), false);


            // A non-empty first field means the SSID for an editable hotspot node, and the
            // captive-portal user name for any other node. An empty field leaves both unchanged.
            if (userInput.getText().toString().length() > 0) {
                if (currentNode.getType().equals("3") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    currentNode.setSsid(userInput.getText().toString());
                } else {
                    currentNode.getCredentials().setUser(userInput.getText().toString());
                }
            }
            User user = User.getInstance(context);

            if (user.isCurrentUser()) {
                currentNode.setUser_id(user.getUserId());


                // The handler receives the ServerResponse in msg.obj. On success it restores the
                // local "all periods" list that was emptied for the upload, clears the change
                // flags, refreshes the user's node list and leaves edit mode.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        dismissProgress();
                        if (msg.obj != null) {
                            ServerResponse response = (ServerResponse) msg.obj;

                            if (response.allIsOK()) {
                                if (currentNode.getPeriods().size() == 0) {
                                    currentNode.setAllPeriodsEnabled();
                                }
                                currentNode.calendarEdited = false;
                                hasChanges = false;
                                showSuccess(getString(R.string.edit_node_title), getString(R.string.edit_node_ok));
                                ServerApi.getUserNodeList(context, null);
                                editMode = false;
                                invalidateOptionsMenu();
                                exitEditMode();
                            } else {
                                showError("Error", getString(R.string.error_server));
                            }

                        } else {
                            showError("Error", getString(R.string.error_server));
                        }
                    }
                };

                // The "all periods" state goes to the server as an empty list. The success branch
                // above turns the empty list back into all periods locally.
                if (currentNode.isAllPeriodsEnabled()) {
                    currentNode.setPeriods(new ArrayList<>());
                }

                AvatarUtils.getInstance().dataChanged = true;
                ServerApi.updateNode(currentNode, handler, context);
            } else {
                // Without a logged-in user nothing is sent, and only a short toast appears.
                dismissProgress();
                if (context != null) {
                    Toast.makeText(context, "User not logged", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * After confirmation it swaps currentNode for the copy with the same id from
     * ServerApi.getUserNodes, then asks the server to delete it. When no list is available, it
     * shows the no-internet review and stops.
     */
    public void deleteNodeClick(View v) {
        showDismissableReview(getString(R.string.delete_node_title), getString(R.string.delete_node_confirmation), new Handler() {
            @Override
            public void handleMessage(Message msg) {

                showProgress(getString(R.string.loading));
                final NodeList nodes = ServerApi.getUserNodes(getHostActivity());
                if (nodes == null || nodes.getNodeList() == null) {
                    showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
                    return;
                }
                for (Node node : nodes.getNodeList()) {
                    if (node.getIdNode().equals(currentNode.getIdNode())) {
                        currentNode = node;
                    }
                }
                currentNode.setUser_id(currentNode.getUserId());

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        dismissProgress();
                        if (msg.obj != null) {
                            ServerResponse response = (ServerResponse) msg.obj;
                            // On success the node is also removed from the saved-nodes store, and
                            // the node list is reloaded so MyNodesFragment can redraw. The
                            // activity then finishes.
                            if (response.allIsOK()) {
                                AvatarUtils.getInstance().dataChanged = true;
                                if (context != null) {
                                    Toast.makeText(context, getString(R.string.node_delete_ok), Toast.LENGTH_LONG).show();
                                    SavedNodesModel savedNodesModel = SavedNodesModel.getInstance(context);
                                    savedNodesModel.deleteNode(currentNode.getIdNode());

                                    ServerApi.getUserNodeList(context, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            MyNodesFragment.refreshNodes();
                                        }
                                    });
                                }
                                finish();
                            } else {
                                showError("Error", getString(R.string.error_server));
                            }
                        } else {
                            showError("Error", getString(R.string.error_server));
                        }
                    }
                };
                ServerApi.deleteNode(currentNode, handler, context);
            }
        });
    }


    /**
     * Share and edit are handled here, and save runs the private updateNode. Every branch ends by
     * returning the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            startShare();
        } else if (id == R.id.edit) {
            editMode = true;
            invalidateOptionsMenu();
            refreshViews();
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.save) {

            updateNode();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);

    }

    private void startShare() {
        sendShareIntent();
    }

    /**
     * Fills the share_node format with the node address and the app label, appends the store link,
     * and offers it through the system chooser.
     */
    private void sendShareIntent() {
        String shareMessage = getString(R.string.share_node, currentNode.getAddress(), getAppName());
        shareMessage += "\n\n" + getAppStoreUrl();

        String title = getString(R.string.share_node_mail);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_node_title)));
    }

    /**
     * The test only starts while the device is actually on this node. Hotspot nodes get their own
     * error text.
     */
    public void speedTest(View view) {
        if (currentNode.actualConnectedToThisNode(this)) {
            SpeedTestActivity.currentNode = currentNode;
            startActivity(new Intent(this, SpeedTestActivity.class));
        } else {
            if (currentNode.getType().equals("3")) {
                showError("Error", getString(R.string.speed_error_data));
            } else {
                showError("Error", getString(R.string.speed_error));
            }
        }
    }

    /**
     * When labelRes is 0 the label is not a resource, so the literal nonLocalizedLabel is used.
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    private String getAppStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    /**
     * Type "1" nodes edit only their place: the title field takes no typing (no key listener) and
     * opens EditNodePlaceActivity on tap, which marks hasChanges. Other types get a new
     * PeriodEditor on every call plus an enabled bandwidth seek bar.
     */
    private void enterEditMode() {
        reviewLayout.setVisibility(View.GONE);
        if (currentNode.getType().equals("1")) {
            showPeriods.setVisibility(View.GONE);
            editPeriods.setVisibility(View.GONE);
            bwLayout.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.setKeyListener(null);

            titleEdit.requestFocus();
            titleEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(context, EditNodePlaceActivity.class));
                    hasChanges = true;
                }
            });
        } else {
            showPeriods.setVisibility(View.GONE);
            editPeriods.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            periodsEditor = new PeriodEditor(this, editPeriods, currentNode, context, scrollView);
            bwLayout.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.GONE);
        }
        buttonDelete.setVisibility(View.VISIBLE);
        buttonSpeed.setVisibility(View.VISIBLE);

        invalidateOptionsMenu();
        Log.i("TAG", "periods_edit: " + currentNode.getPeriods().size());
    }

    /**
     * Types "0" and "1" show no periods or bandwidth at all. Other types show the read-only list
     * and a disabled seek bar. The delete, speed and password sections are hidden in every case.
     */
    private void exitEditMode() {
        reviewLayout.setVisibility(View.VISIBLE);
        if (currentNode.getType().equals("0") || currentNode.getType().equals("1")) {
            showPeriods.setVisibility(View.GONE);
            editPeriods.setVisibility(View.GONE);
            bwLayout.setVisibility(View.GONE);
        } else {
            showPeriods.setVisibility(View.VISIBLE);
            editPeriods.setVisibility(View.GONE);
            seekBar.setEnabled(false);
            bwLayout.setVisibility(View.VISIBLE);
        }
        title.setVisibility(View.VISIBLE);
        titleEdit.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        buttonSpeed.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        updatePeriodsList();
        Log.i("TAG", "periods_normal: " + currentNode.getPeriods().size());
    }

    /**
     * The seek bar scale has two parts: progress 0 to 10 gives tenths of a GB (5 gives 0.5), and
     * anything above 10 gives whole GB (35 gives 25). The maximum of 60 maps to 50 GB.
     */
    private float progressToGb(int progress) {
        if (progress <= 10)
            return progress / 10f;
        else
            return progress - 10;
    }

    /**
     * Inverse of progressToGb, with rounding. For example 0.5 gives 5, 25 gives 35, 1 gives 11,
     * and 0.97 rounds to 10, which shows back as 1.0 GB.
     */
    private int bandwidthToProgress(float gb) {
        if (gb < 1)
            return Math.round(gb * 10);
        else
            return Math.round(gb) + 10;
    }


    private void setupBandwidthSeek() {
        seekBar.setMax(60);
        Float monthlyGb = currentNode.getTo_share_monthlyGB();
        // A limit that is null, 0 or at least 50 GB counts as unlimited and puts the thumb at the
        // maximum of 60.
        if (monthlyGb == null || monthlyGb == 0 || monthlyGb >= 50) {
            bandwidthText.setText(getString(R.string.no_limits));
            seekBar.setProgress(60);
        } else {
            seekBar.setProgress(bandwidthToProgress(monthlyGb));
            bandwidthText.setText(String.format("%.2f", monthlyGb) + " GB");
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 is ignored, so the smallest limit a user can pick is 0.1 GB. The GB
                // value is multiplied by 1024 before storing, so progress 12 (2 GB) stores 2048
                // and progress 3 stores round(307.2) = 307.
                if (progress != 0) {
                    hasChanges = true;
                    bandwidthText.setText(progressToGb(progress) + " GB");
                    currentNode.setTo_share_monthly(Math.round(progressToGb(progress) * 1024));

                    // Progress 60 maps to exactly 50, which is shown as no limits, matching the
                    // rule used when the bar is first set up.
                    if (progressToGb(progress) == 50)
                        bandwidthText.setText(getString(R.string.no_limits));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    public void promoCodeClick(View view) {

    }

    /**
     * Set at the start of each connect attempt and cleared by the next connectivity broadcast.
     */
    private Boolean connectRequested = false;

    /**
     * An unsaved password change or a node that is this very phone blocks the attempt. A connected
     * node is disconnected by removing its saved network. Otherwise the distance rule is checked,
     * and then a connection is started with the node's SSID and password.
     */
    public void connectClick(View view) {


        if (passwordChanged) {
            showReview(getString(R.string.information), getString(R.string.first_save_changes), null);
            return;
        }

        Boolean mobilSelfNode = currentNode.getType().equals("3") && getImei() != null && getImei().equals(currentNode.getBssid());

        if (mobilSelfNode) {
            showReview(getString(R.string.information), getString(R.string.mobil_self_conn_error), null);
            return;
        }
        connectRequested = true;
        // A null view means a retry from showConnectionError, which skips the click animation, as
        // does a dimmed button.
        if (view != null && connectButton.getAlpha() > 0.5) {
            ButtonUtils.buttonClick(view);
        }
        if (connectionState == 1) {

            // Disconnecting is only possible when the saved network configuration can be deleted.
            // When it cannot, the user sees an explanation.
            if (currentNode.deleteNetworkConfigurationInSystem(this)) {
                disconnectWifi();
            } else {
                showReview("", getString(R.string.can_not_disconnect), null);
            }

        } else {
            // The local Integer shadows the distance TextView, so this.distance refers to the
            // view. The attempt is refused when there is no signal, the node is at least 1000 m
            // away, and the location is unknown or accurate to 100 m or better. At 1500 m with 30
            // m accuracy it is refused; with 250 m accuracy it goes ahead.
            Integer distance = currentNode.getDistanceToCallPositionInMeters();
            if (currentNode.getNodeSignal(context) <= 0 && this.distance != null && distance != null && distance >= 1000 &&
                    (HomeFragment.lastLocation == null || !(HomeFragment.lastLocation.getAccuracy() > 100))) {

                showReview(getString(R.string.information), getString(R.string.conn_distance_error), null);
            } else {
                Log.i("TAG", "Connect to node: " + currentNode.toString());
                showProgress(getString(R.string.connecting) + "...", false);

                // A missing password is passed as an empty string.
                String pass = currentNode.getPassword();
                if (pass == null) {
                    pass = "";
                }
                // This is the connection-package WifiConnector, not the imported utility one used
                // by checkPassword. Its result callback goes to handleConnectResult.
                com.lanvavik.app.connection.WifiConnector.from(getApplicationContext())
                        .connect(currentNode.getSsid(), pass)
                        .onConnectResult((ok, result) -> handleConnectResult(ok, result))
                        .start();

                // Records when this connection attempt started, in a static field on
                // ForegroundService.
                ForegroundService.lastConnectAttempt = new Date();
            }
        }
    }

    /**
     * Removes the saved network, drops the link and turns Wi-Fi off entirely. Exceptions are only
     * logged, and the finally block always dismisses the progress dialog.
     */
    private void disconnectWifi() {
        Log.i("TAG", "disconnectWiFi()");
        try {
            currentNode.deleteNetworkConfigurationInSystem(this);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
            wifiManager.setWifiEnabled(false);
            showSuccess(getString(R.string.disconnect_title), getString(R.string.disconnect_desc));
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        } finally {
            dismissProgress();
        }

    }

    /**
     * On success the server is told about the connection. Each failure code gets its own message:
     * codes 1, 2, 4 and 8 show a dialog with a retry option, code 3 shows the wrong-password error
     * without retry, and any other code shows the generic message.
     */
    private void handleConnectResult(boolean status, Integer errorType) {
        Log.i("TAG", "ErrorType: " + errorType);
        if (status) {
            sendConnectRequest();
        } else {
            if (errorType == 1) {
                dismissProgress();
                showConnectionError(R.string.connection_error_no_scan);
            } else if (errorType == 2) {
                dismissProgress();
                showConnectionError(R.string.connection_error_empty_scan);
            } else if (errorType == 4) {
                dismissProgress();
                showConnectionError(R.string.connection_error_no_on_wifi);
            } else if (errorType == 8) {
                dismissProgress();
                showConnectionError(R.string.connection_error_time_out);
            } else if (errorType == 3) {
                dismissProgress();
                showError("Error", getString(R.string.error_pass_fail));
            } else {
                dismissProgress();
                showConnectionError(R.string.connection_error_generic);
            }
        }
    }

    /**
     * The try-again handler calls connectClick(null) only while not connected, so a retry cannot
     * start a disconnect. The back action does nothing.
     */
    private void showConnectionError(int titleId) {

        dismissProgress();
        showConfirm("Error", getString(titleId), null, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (connectionState != 1)
                    connectClick(null);
            }
        }, getString(R.string.back), getString(R.string.try_again));
    }

    /**
     * Reports the new connection with the node ids, the user id (0 when nobody is logged in) and
     * the last location (0,0 when unknown). It pauses the calling thread for one second before the
     * call.
     */
    private void sendConnectRequest() {
        showProgress(getString(R.string.loading), false);
        ConnectNode connection = new ConnectNode();
        connection.setId_node(currentNode.getIdNode());
        connection.setBssid(currentNode.getBssid());
        connection.setSsid(currentNode.getSsid());

        connection.setCall_from("user");
        User user = User.getInstance(context);
        if (user.isCurrentUser()) {
            connection.setUser_id(user.getUserId());
        } else {
            connection.setUser_id(0);
        }
        if (HomeFragment.lastLocation != null) {
            connection.setLat(HomeFragment.lastLocation.getLatitude());
            connection.setLng(HomeFragment.lastLocation.getLongitude());
        } else {
            connection.setLat(0d);
            connection.setLng(0d);
        }

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {

        }

        ServerApi.checkConnection(connection, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                dismissProgress();
                String extra = "";
                // Open nodes with captive-portal credentials add them to the success text so the
                // user can enter them in the portal.
                if (currentNode.getIs_open() == 1 && currentNode.getCredentials() != null && (currentNode.getCredentials().getUser() != null || currentNode.getCredentials().getPassword() != null)) {
                    extra = "\n\n" + getString(R.string.node_extra_credentials) + "\n";
                    if (currentNode.getCredentials().getUser() != null)
                        extra += "\nUser: " + currentNode.getCredentials().getUser();
                    if (currentNode.getCredentials().getPassword() != null)
                        extra += "\nKey: " + currentNode.getCredentials().getPassword();
                }

                // A server description containing "does not exist" means the node is gone. It is
                // then removed from the saved nodes and Wi-Fi is disconnected. Any other reply,
                // including a null one, counts as success and marks the node as connected.
                if (msg.obj != null && ((ServerResponse) msg.obj).getDescription().contains("does not exist")) {
                    AvatarUtils.getInstance().dataChanged = true;
                    SavedNodesModel savedNodesModel = SavedNodesModel.getInstance(context);
                    savedNodesModel.deleteNode(currentNode.getIdNode());
                    disconnectWifi();
                    showError("Error", getString(R.string.node_deleted));
                } else {
                    showSuccess(getString(R.string.connected), getString(R.string.connect_ok) + extra);
                    currentNode.setNodeAsConnected(getHostActivity());
                }
            }
        }, this);
    }


    /**
     * Verifies the typed password by connecting to the node's SSID with it through the utility
     * WifiConnector, where msg.what 1 means success. Only then is the password stored, the flag
     * cleared and updateNode run again.
     */
    private void checkPassword() {
        dismissProgress();
        showProgress(getString(R.string.password_check), false);
        new WifiConnector(getHostActivity(), new Handler() {
            public void handleMessage(android.os.Message msg) {
                dismissProgress();
                Boolean ok = msg.what == 1;
                Log.i("TAG", "Password ok: " + (msg.what == 1));
                if (ok) {
                    passwordChanged = false;
                    currentNode.setPassword(passwordInput.getEditText().getText().toString());
                    updateNode();
                } else {
                    showError("Error", getString(R.string.error_pass_fail));
                }

            }
        }).connect(currentNode.getSsid(), passwordInput.getEditText().getText().toString(), "self node", true);
    }
}
