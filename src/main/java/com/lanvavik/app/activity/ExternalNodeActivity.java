/*
 * Shows one Wi-Fi node held in the static field node and lets the user connect to it or disconnect
 * from it, rate it, report problems with it, share it and navigate to it. onCreate fills the views
 * through refreshViews. onResume starts a 4-second timer that refreshes the signal row and
 * registers a receiver that relabels the connect button when connectivity changes; onPause undoes
 * both. Connecting goes through WifiConnector, and connectNodeToServer then reports the connection
 * to ServerApi. Ratings and reports go through sendReview, and a correct new password reaches the
 * server through checkPassword and then submitNode. connectionState, set by updateConnectButton,
 * decides whether connectClick connects or disconnects.
 */
package com.lanvavik.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.lanvavik.app.adapter.NodePeriodsAdapter;
import com.lanvavik.app.connection.WifiConnector;
import com.lanvavik.app.custom.ButtonUtils;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.ConnectNode;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.ReviewNode;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.ForegroundService;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialogs, progress and getHostActivity come from BaseActivity. Of the public methods that take a
 * View, only connectClick is called inside this class, by the retry dialog with a null view.
 */
public class ExternalNodeActivity extends BaseActivity {

    private Context context;

    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.signalLayout)
    RelativeLayout signalLayout;

    @BindView(R.id.negative)
    RelativeLayout negative;

    @BindView(R.id.negative_text)
    TextView negativeText;

    @BindView(R.id.positive)
    RelativeLayout positive;

    @BindView(R.id.positive_text)
    TextView positiveText;

    @BindView(R.id.neutral)
    RelativeLayout neutral;

    @BindView(R.id.neutral_text)
    TextView neutralText;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.subtitle)
    TextView subTitle;

    @BindView(R.id.bw_text)
    TextView bwText;

    @BindView(R.id.small)
    TextView lastConnectionText;

    @BindView(R.id.distance)
    TextView distance;

    @BindView(R.id.textView27)
    TextView signalText;

    @BindView(R.id.iv_logo)
    ImageView image;

    @BindView(R.id.navigationbutton)
    RelativeLayout navigation;

    @BindView(R.id.calendar)
    RelativeLayout calendar;

    @BindView(R.id.upload)
    TextView upload;

    @BindView(R.id.download)
    TextView download;

    @BindView(R.id.ping)
    TextView ping;

    @BindView(R.id.external_conn)
    Button connectButton;

    @BindView(R.id.wifi_signal)
    ImageView wifiImage;

    /**
     * 0 means the device is not on this node and 1 means it is. Only updateConnectButton writes
     * it, and connectClick reads it to choose between connecting and disconnecting.
     */
    private int connectionState = 0;
    /**
     * Created fresh in each onResume and cancelled in onPause. A cancelled java.util.Timer cannot
     * be scheduled again, so startPolling must build a new one.
     */
    private Timer pollTimer;

    /**
     * Static so the launching screen can set it before this activity starts. onCreate finishes at
     * once when it is null, and submitNode replaces it with the node it submitted.
     */
    public static Node node;

    /**
     * Kept from checkPassword so that its result handler can hand this same connector to
     * submitNode, which may remove the network the connector added.
     */
    com.lanvavik.app.utility.WifiConnector passwordCheck;
    /**
     * The last password checkPassword tried, reused by the try-again button of
     * showConnectFailDialog.
     */
    private String pendingPassword;

    /**
     * Registered in onResume and unregistered in onPause, so those two calls must stay paired. The
     * update is posted to the UI thread because it changes the connect button.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((Activity) context).runOnUiThread(() -> {
                updateConnectButton();
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_node);
        ButterKnife.bind(this);

        context = this;

        // With no node there is nothing to show, so the activity closes instead.
        if (node != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setTitle(node.getName());

                // The stored address is shown first. It is replaced when getAddrFromLocation
                // delivers text in msg.obj; if that fails, the stored address stays.
                getSupportActionBar().setSubtitle(node.getAddress());

                node.getAddrFromLocation(this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            getSupportActionBar().setSubtitle(msg.obj.toString());
                        } catch (Exception ignored) { }
                    }
                });
            }
            // Fills every view from node. It runs again after submitNode swaps in the submitted
            // node.
            refreshViews();
            Log.i("TAG", "getNodeSignal: "+node.getNodeSignal(this));
        } else {
            finish();
        }
    }

    /**
     * Runs updateSignalUi on the timer's background thread every 4000 ms, the first time after
     * 4000 ms. updateSignalUi moves to the UI thread itself.
     */
    private void startPolling() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateSignalUi();
            }
        }, 4000, 4000);
    }

    /**
     * Maps node.getNodeSignal to the signal row: 0 hides the row, 1 to 4 pick the matching icon
     * and text, and any other value leaves the row as it was. Exceptions are swallowed so that a
     * failure on one timer tick does not propagate.
     */
    private void updateSignalUi(){
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int level = node.getNodeSignal(context);
                        if (level == 0) {
                            signalLayout.setVisibility(View.GONE);
                        } else if (level == 1) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_1);
                            signalText.setText(R.string.signal_quality_1, TextView.BufferType.SPANNABLE);
                        } else if (level == 2) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_2);
                            signalText.setText(R.string.signal_quality_2, TextView.BufferType.SPANNABLE);
                        } else if (level == 3) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_3);
                            signalText.setText(R.string.signal_quality_3, TextView.BufferType.SPANNABLE);
                        } else if (level == 4) {
                            signalLayout.setVisibility(View.VISIBLE);
                            wifiImage.setImageResource(R.drawable.wifi_4);
                            signalText.setText(R.string.signal_quality_4, TextView.BufferType.SPANNABLE);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        }
    }

    /**
     * Shows the node's toString text in an error dialog.
     */
    public void debugClick(View v){
        showError("Debug", node.toString());
    }

    /**
     * Restores the default background and full opacity. connectClick plays click feedback only
     * while the opacity is above 0.5.
     */
    private void resetConnectButton() {
        connectButton.setBackgroundResource(R.drawable.simple_button);
        connectButton.setAlpha(1);
    }

    @Override
    public void onResume() {
        // A new timer starts on each resume because onPause cancels the old one.
        startPolling();

        // Both general connectivity changes and Wi-Fi on/off changes can change whether the device
        // is on this node.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(connectivityReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // Must match the registerReceiver call in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * Sends a neutral review (code 0) after checking for a network and a login. If either check
     * fails, it shows the no-internet dialog or the login prompt instead.
     */
    public void neutralClick(View view) {
        ButtonUtils.buttonClick(view);
        if (!NetworkUtils.isConnectedToNetwork(context)) {
            showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
        } else {
            User currentUser = User.getInstance(getActivity());
            if (!currentUser.isCurrentUser()) {
                showLoginAlert();
            } else {
                sendReview(0, "", null);
            }
        }
    }

    /**
     * Runs the same checks as neutralClick, then sends a like review (code 1).
     */
    public void likeClick(View view) {
        ButtonUtils.buttonClick(view);
        if (!NetworkUtils.isConnectedToNetwork(context)) {
            showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
        } else {
            User currentUser = User.getInstance(getActivity());
            if (!currentUser.isCurrentUser()) {
                showLoginAlert();
            } else {
                sendReview(1, "", null);
            }
        }
    }

    /**
     * Offers the three report paths only when the node's distance to the call position is known
     * and at most 400 m. For example, 400 passes, while 401 or an unknown distance shows the
     * distance error. The three handlers lead to the password question, a scan for the node's
     * BSSID, and a free-text problem report.
     */
    public void reportNode(View view) {
        ButtonUtils.buttonClick(view);
        if (!NetworkUtils.isConnectedToNetwork(context)) {
            showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
        } else {
            User currentUser = User.getInstance(getActivity());
            if (!currentUser.isCurrentUser()) {
                showLoginAlert();
            } else {
                Integer meters = node.getDistanceToCallPositionInMeters();
                // The network is checked a second time here, against the host activity, and a
                // failure shows a different message text.
                if (!NetworkUtils.isConnectedToNetwork(getHostActivity())) {
                    showReview(getString(R.string.error_internet_title), getString(R.string.error_internet), null);
                } else {
                    if (meters != null && meters <= 400) {
                        showThreeOptions(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                showKnowPasswordDialog();
                            }
                        }, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                scanForNode();
                            }
                        }, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                showProblemDialog();
                            }
                        });
                    } else {
                        showReview(getString(R.string.information), getString(R.string.report_distance_error), null);
                    }
                }
            }
        }
    }

    /**
     * While the device is connected to the node, this only informs the user. Otherwise "yes" leads
     * to entering the correct password, and "no" files a problem review with the description
     * INVALID_PASSWORD.
     */
    private void showKnowPasswordDialog() {
        if (node.deviceConnectedToNode(this)) {
            showReview(getString(R.string.information), getString(R.string.report_but_connected), null);
        } else {
            showConfirm(getString(R.string.report_node), getString(R.string.ask_password_know), new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    showPasswordConfirmDialog();
                }
            }, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    sendReview(-1, "INVALID_PASSWORD", null);
                }
            }, getString(R.string.yes_button), getString(R.string.no_button));
        }
    }

    /**
     * Collects a password in the shared input dialog and passes it to checkPassword after
     * dismissing the dialog. Any failure while building the dialog is logged and sent to
     * Crashlytics.
     */
    private void showPasswordDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_input);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            RelativeLayout closeClickHere = (RelativeLayout) dialog.findViewById(R.id.closeClickHere);
            closeClickHere.setOnClickListener(v -> dialog.dismiss());

            final EditText password = (EditText) dialog.findViewById(R.id.password);
            View btn_1 = dialog.findViewById(R.id.btn_1);
            btn_1.setOnClickListener(v -> {
                dialog.dismiss();
                checkPassword(password.getText().toString());
            });

            dialog.show();
        } catch (Exception e){
            Log.e("TAG", e.toString(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows an explanation first; its handler then opens the password input.
     */
    private void showPasswordConfirmDialog() {
        showDismissableReview(getString(R.string.report_node), getString(R.string.ask_password_confirmation), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showPasswordDialog();
            }
        });
    }

    /**
     * The back handler is empty. "Try again" repeats checkPassword with pendingPassword.
     */
    private void showConnectFailDialog() {
        showConfirm(getString(R.string.information), getString(R.string.connect_fail), new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkPassword(pendingPassword);
            }
        }, getString(R.string.back), getString(R.string.try_again));
    }

    /**
     * A password equal to the stored one, or an empty entry when none is stored, is reported as
     * already known. Example: stored abc and typed abc gives that message, while typed xyz is
     * tried with a real connection. On success, a clone of node gets the new password, the current
     * user's id and all periods enabled, and is submitted. On failure, the retry dialog appears.
     */
    private void checkPassword(final String password) {
        boolean emptyPassword = password.isEmpty();
        if ((node.getPassword() == null && emptyPassword) || (node.getPassword() != null && node.getPassword().equals(password))) {
            showReview(getString(R.string.information), getString(R.string.reported_pass_exists), null);
        } else {
            // Saved before connecting so that the retry button can reuse it.
            pendingPassword = password;

            // Any open progress dialog is closed before the password-check progress is shown.
            dismissProgress();
            showProgress(getString(R.string.password_check), false);
            passwordCheck = new com.lanvavik.app.utility.WifiConnector(getHostActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dismissProgress();
                    // The connector reports success as what == 1; any other value counts as a
                    // failed password.
                    boolean connected = (msg.what == 1);
                    Log.i("TAG", "Password ok: " + (msg.what == 1));

                    if (connected) {
                        User currentUser = User.getInstance(context);
                        // The submitted node is a clone. node itself is replaced only in
                        // submitNode, after the server accepts the new one.
                        Node newNode = (Node) node.clone();
                        newNode.setPassword(password);
                        newNode.setUser_id(currentUser.getUserId());
                        newNode.setUserId(currentUser.getUserId());

                        newNode.setAllPeriodsEnabled();
                        submitNode(newNode, passwordCheck);
                    } else {
                        showConnectFailDialog();
                    }
                }
            });
            passwordCheck.connect(node.getSsid(), password, "external node", true);
        }
    }

    /**
     * Sends the node to ServerApi.createNewNode. A reply of allIsOK or updated refreshes the
     * user's node list, swaps node for the submitted one and redraws the screen. An existing node
     * or any other reply shows an error. Progress is dismissed at the end of the handler unless an
     * exception is thrown first.
     */
    private void submitNode(final Node node, final com.lanvavik.app.utility.WifiConnector connector) {
        showProgress(getString(R.string.loading), false);

        // Sets the shared AvatarUtils loading flag before the request, as connectNodeToServer also
        // does before deleting a node.
        AvatarUtils.getInstance().loading = true;

        ServerApi.createNewNode(node, new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                try {
                    // The network added by the password check is removed unless the current node's
                    // type is "3". This runs before the response is inspected, so it also happens
                    // when the server rejects the node.
                    if (connector != null && !ExternalNodeActivity.node.getType().equals("3")) {
                        connector.deleteNetwork();
                    }

                    if (msg.obj != null) {
                        ServerResponse response = (ServerResponse) msg.obj;
                        if (response.allIsOK() || response.updated()) {
                            ServerApi.getUserNodeList(getHostActivity(), null);
                            showSuccess(getString(R.string.thanks), getString(R.string.node_review_ok_plus), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    finish();

                                    // This handler runs when the success dialog is dismissed,
                                    // after the assignment below has run, so the intent carries
                                    // the submitted node rather than the old one.
                                    Intent intent = new Intent(getHostActivity(), SelfNodeActivity.class);
                                    intent.putExtra("ITEM", ExternalNodeActivity.node);
                                    startActivity(intent);
                                }
                            });

                            ExternalNodeActivity.node = node;
                            refreshViews();
                        } else {
                            // exists is checked only when neither allIsOK nor updated holds.
                            if (response.exists()) {
                                showError(getString(R.string.exists_title), getString(R.string.exists_description));
                            } else {
                                showError("Error", getString(R.string.error_server));
                            }
                        }
                    } else {
                        showError("Error", getString(R.string.error_server));
                    }

                    dismissProgress();
                } catch (Exception e){
                    Log.i("TAG", e.toString(), e);
                    Crashlytics.logException(e);
                }
            }
        }, context);
    }

    /**
     * When the device is already connected to the node, the user is only informed. Otherwise a
     * scan runs, and its results go to handleScanResults.
     */
    private void scanForNode(){
        if (!node.deviceConnectedToNode(context)){
            showProgress(getString(R.string.loading), false);
            WifiConnector.from(getApplicationContext())
                    .onScanResults(this::handleScanResults)
                    .start();
        } else {
            showReview(getString(R.string.information), getString(R.string.report_but_connected), null);
        }
    }

    /**
     * An empty list is only logged, so no dialog follows once progress closes. A result whose
     * BSSID equals the node's means the node is in range, and the node_scan_success text is shown.
     * No match files a problem review with the description NODE_NOT_EXISTS. Example: scanned
     * BSSIDs a and b against node BSSID c sends that review.
     */
    private void handleScanResults(List<ScanResult> results) {
        dismissProgress();
        if (results.isEmpty()) {
            Log.i("TAG", "SCAN RESULTS IT'S EMPTY");
        } else {
            Log.i("TAG", "GOT SCAN RESULTS " + results);
            boolean nodeFound = false;
            for (ScanResult result : results) {
                if (result.BSSID.equals(node.getBssid())){
                    nodeFound = true;
                    break;
                }
            }

            if (nodeFound) {
                showError("ERROR", getString(R.string.node_scan_success));
            } else {
                sendReview(-1, "NODE_NOT_EXISTS", null);
            }
        }
    }

    /**
     * Reuses the password input layout for free text. The title is replaced and the field is
     * switched to plain text input so the typed text stays visible. The text becomes the
     * description of a problem review (code -1).
     */
    private void showProblemDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_input);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            RelativeLayout closeClickHere = (RelativeLayout) dialog.findViewById(R.id.closeClickHere);
            closeClickHere.setOnClickListener(v -> dialog.dismiss());

            ((TextView) dialog.findViewById(R.id.tv_name)).setText(getString(R.string.detail_problem));
            final EditText description = (EditText) dialog.findViewById(R.id.password);
            description.setInputType(InputType.TYPE_CLASS_TEXT);

            View btn_1 = dialog.findViewById(R.id.btn_1);
            btn_1.setOnClickListener(v -> {
                dialog.dismiss();
                sendReview(-1, description.getText().toString(), null);
            });

            dialog.show();
        } catch (Exception e){
            Log.e("TAG", e.toString());
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every item is still passed to the superclass.
        if (item.getItemId() == R.id.share) {
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the label resource when one is set and otherwise the non-localized label; a labelRes of
     * 0 means there is no resource.
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = this.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.getString(stringId);
    }

    /**
     * Builds the store listing address for the share text from this app's package name.
     */
    private String getStoreUrl(){
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    /**
     * Confirming the alert opens SignInActivity.
     */
    private void showLoginAlert() {
        showReview(getString(R.string.information), getString(R.string.login_alert), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                startActivity(new Intent(context, SignInActivity.class));
            }
        });
    }

    // 0  :: neutral
    // 1  :: like
    // -1 :: problem
    private void sendReview(final int likeOrNot, String description, String wifiPassword) {
        // Builds a ReviewNode from the code, the description, the optional password, the user id,
        // and HomeFragment's last location when there is one. It then posts the review through
        // ServerApi.reviewNode. Login is checked again here even though the click handlers already
        // checked it.
        final User currentUser = User.getInstance(getHostActivity());
        if (!currentUser.isCurrentUser()) {
            showLoginAlert();
        } else {
            ReviewNode review = new ReviewNode();
            review.setLike_or_not(likeOrNot);
            if (HomeFragment.lastLocation != null) {
                review.setLat(HomeFragment.lastLocation.getLatitude());
                review.setLng(HomeFragment.lastLocation.getLongitude());
            }
            review.setDescription(description);
            review.setId_node(node.getIdNode());
            if (wifiPassword != null) {
                review.setPassword(wifiPassword);
            }
            review.setUser_id(currentUser.getUserId());

            // Save the review
            showProgress(getString(R.string.loading), false);
            ServerApi.reviewNode(review, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dismissProgress();
                    if (msg.obj != null) {
                        ServerResponse response = (ServerResponse) msg.obj;
                        // A not-updated reply counts as success only for a problem report (-1).
                        // For codes 0 and 1 it means the same review was already given, and only a
                        // toast appears.
                        if (response.allIsOK() || (response.notUpdate() && likeOrNot == -1)) {
                            // Every caller in this class passes null for wifiPassword, so the
                            // thank-you dialog is shown on each success.
                            if (wifiPassword == null) {
                                // A token value other than null or "0" adds the first-review text
                                // to the message.
                                if (response.getTokens() != null && !response.getTokens().equals("0")) {
                                    showReview(getString(R.string.node_review_title), getString(R.string.node_review_ok) + "\n\n" + getString(R.string.node_review_first), null);
                                } else {
                                    showSuccess(getString(R.string.thanks), getString(R.string.node_review_ok));
                                }
                            }

                            // The server's counts replace the local ones, and updateVotes redraws
                            // them, hiding any count that is zero.
                            node.setNum_dislikes(response.getNum_dislikes());
                            node.setNum_neutral(response.getNum_neutral());
                            node.setNum_likes(response.getNum_likes());
                            updateVotes();
                        } else if (response.notUpdate()) {
                            if (context != null) {
                                Toast.makeText(context, getString(R.string.review_same), Toast.LENGTH_SHORT).show();
                            }
                        } else if ("Connect to this WiFi and press on 'like' icon if this password is correct, otherwise press 'no like' to suggest an edit.".equals(response.getDescription())) {
                            showReview(getString(R.string.information), getString(R.string.error_rate_connection), null);
                        } else if ("In order to rate this WiFi you must be next to this WiFi.".equals(response.getDescription()) || "In order to report a problem you must be next to this WiFi.".equals(response.getDescription())) {
                            showReview(getString(R.string.information), getString(R.string.error_rate_distance), null);
                        } else {
                            showError("Error", getString(R.string.error_server) + "\n\n RESPONSE: " + response.getDescription());
                        }
                    } else {
                        showError("Error", getString(R.string.error_server));
                    }
                }
            }, this);
        }
    }

    private void share(){
        shareNode();
    }

    /**
     * Shares the node's address and the app name through a chooser, followed by the store link.
     */
    private void shareNode() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_node, node.getAddress(), getAppName()) + "\n\n" + getStoreUrl());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_node_mail));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_node_title)));
    }

    public void promoCodeClick(View view) {
        Toast.makeText(context, "Not implemented", Toast.LENGTH_SHORT).show();
    }

    /**
     * The back handler is null. "Try again" calls connectClick with a null view, which skips the
     * click feedback.
     */
    private void showConnectError(int errorKey) {
        dismissProgress();
        showConfirm("Error", getString(errorKey), null, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                connectClick(null);
            }
        }, getString(R.string.back), getString(R.string.try_again));
    }

    /**
     * Removes the saved network configuration, disconnects and turns Wi-Fi off. Exceptions are
     * only logged, and the finally block dismisses progress on both paths.
     */
    private void disconnectWifi(Boolean showMessage) {
        try {
            node.deleteNetworkConfigurationInSystem(this);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiManager.disconnect();
            wifiManager.setWifiEnabled(false);

            if (showMessage) {
                showSuccess(getString(R.string.disconnect_title), getString(R.string.disconnect_desc));
            }
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Disconnects when connectionState is 1. Otherwise it requires a logged-in user and connects
     * with the stored password, or with an empty one when none is stored. Users who are not logged
     * in get the register dialog.
     */
    public void connectClick(View v){
        // v is null when the retry dialog calls this method. Feedback plays only while the button
        // is not dimmed to 0.5 or below.
        if (v != null) {
            float opacity = connectButton.getAlpha();
            if (opacity > 0.5) {
                ButtonUtils.buttonClick(v);
            }
        }

        if (connectionState == 1) {
            // Disconnecting goes ahead only if removing the saved configuration succeeds.
            // disconnectWifi then removes it again and turns Wi-Fi off.
            if (node.deleteNetworkConfigurationInSystem(this)) {
                showProgress(getString(R.string.disconnecting), false);
                disconnectWifi(true);
            } else {
                showReview(getString(R.string.information), getString(R.string.can_not_disconnect), null);
            }
        } else {
            User currentUser = User.getInstance(getBaseContext());
            if (currentUser.isCurrentUser()) {
                Integer meters = node.getDistanceToCallPositionInMeters();
                // Connecting is refused only when there is no signal, the distance is known and at
                // least 1000 m, and the location is either unknown or accurate to 100 m or better.
                // Example: signal 0, 1500 m and accuracy 30 is refused, while the same case with
                // accuracy 150 goes ahead.
                if (node.getNodeSignal(context) <= 0 && meters != null && meters >= 1000
                        && (HomeFragment.lastLocation == null || !(HomeFragment.lastLocation.getAccuracy() > 100))) {
                    showReview(getString(R.string.information), getString(R.string.conn_distance_error), null);
                } else {
                    Log.i("TAG", "Connect to node: " + node.toString());
                    showProgress(getString(R.string.connecting) + "...", false);

                    String password = node.getPassword();

                    if (password == null) {
                        password = "";
                    }

                    // The result comes back through handleConnectResult.
                    WifiConnector.from(getApplicationContext())
                            .connect(node.getSsid(), password)
                            .onConnectResult((connected, errorType) -> handleConnectResult(connected, errorType))
                            .start();

                    // The time is recorded when the attempt starts, not when it succeeds.
                    ForegroundService.lastConnectAttempt = new Date();
                }
            } else {
                AppHomeActivity.showRegisterDialog(this);
            }

        }
    }

    /**
     * On success, control passes to connectNodeToServer with progress still showing. Error codes
     * 1, 2, 4 and 8 each show their own message with a retry option. Code 3 shows the password
     * failure without retry, and any other code shows the generic message with retry.
     */
    private void handleConnectResult(boolean connected, Integer errorType) {
        Log.i("TAG", "ErrorType: "+ errorType);
        if (connected) {
            connectNodeToServer();
        } else if (errorType == 1) {
            dismissProgress();
            showConnectError(R.string.connection_error_no_scan);
        } else if (errorType == 2){
            dismissProgress();
            showConnectError(R.string.connection_error_empty_scan);
        } else if (errorType == 4) {
            dismissProgress();
            showConnectError(R.string.connection_error_no_on_wifi);
        } else if (errorType == 8) {
            dismissProgress();
            showConnectError(R.string.connection_error_time_out);
        } else if (errorType == 3) {
            dismissProgress();
            showError("Error", getString(R.string.error_pass_fail));
        } else {
            dismissProgress();
            showConnectError(R.string.connection_error_generic);
        }
    }

    /**
     * Tells the server that this device joined node. It sends the BSSID actually seen, user id 0
     * when no one is logged in, and 0,0 when no location is known. The node is marked connected
     * locally before the request, and the thread waits one second before sending.
     */
    private void connectNodeToServer() {
        showProgress(getString(R.string.loading), false);
        ConnectNode connection = new ConnectNode();
        connection.setId_node(node.getIdNode());
        connection.setBssid(getCurrentBssid());
        connection.setSsid(node.getSsid());
        connection.setCall_from("user");

        User currentUser = User.getInstance(context);
        if (currentUser.isCurrentUser()) {
            connection.setUser_id(currentUser.getUserId());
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

        // Both overloads are called: one with the current BSSID and one without it.
        node.setNodeAsConnected(getHostActivity(), getCurrentBssid());
        node.setNodeAsConnected(getHostActivity());

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {}

        ServerApi.checkConnection(connection, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                dismissProgress();
                if (msg.obj != null) {
                    ServerResponse response = (ServerResponse) msg.obj;

                    String extraData = "";
                    // Credential lines are added only for nodes whose open flag is 1 and that
                    // carry a user or a key. Example: user guest and no key gives the credentials
                    // heading followed by "User: guest".
                    if (node.getIs_open() == 1 &&
                            node.getCredentials() != null &&
                            (node.getCredentials().getUser() != null || node.getCredentials().getPassword() != null)) {

                        extraData = "\n\n" + getString(R.string.node_extra_credentials) + "\n";

                        if (node.getCredentials().getUser() != null) {
                            extraData += "\nUser: " + node.getCredentials().getUser();
                        }

                        if (node.getCredentials().getPassword() != null) {
                            extraData += "\nKey: " + node.getCredentials().getPassword();
                        }
                    }

                    // A host-resolution failure in the description is treated like success and
                    // shows the connected message.
                    if (response.allIsOK() || response.getDescription() != null && response.getDescription().contains("Unable to resolve host")) {
                        showSuccess(getString(R.string.connected), getString(R.string.connect_ok) + extraData);
                    } else {
                        // A node the server no longer knows is removed from the saved nodes, and
                        // the device disconnects without showing the disconnect message.
                        if (response.getDescription() != null && response.getDescription().contains("does not exist")) {
                            AvatarUtils.getInstance().loading = true;

                            SavedNodesModel.getInstance(context).deleteNode(node.getIdNode());
                            disconnectWifi(false);
                            showReview("", getString(R.string.node_deleted), null);
                        } else if (response == null || response.getDescription() != null && response.getDescription().contains("USER_UNAUTHORIZED")) {
                            showReview("", getString(R.string.node_conn_server_no_perm), null);
                            disconnectWifi(false);
                        } else {
                            // Any other failure keeps the connection and still shows the
                            // credentials.
                            showReview("", getString(R.string.node_conn_server_no_net) + extraData, null);
                        }
                    }
                } else {
                    // A missing response object counts as a failed check, and the device
                    // disconnects.
                    showError("Error", getString(R.string.node_conn_server_fail));
                    disconnectWifi(false);
                }
            }
        }, this);
    }

    /**
     * Returns the connected BSSID. It returns an empty string when the value is masked or is the
     * 02:00:00:00:00:00 placeholder Android reports when it withholds the real one, and also when
     * reading it throws, for example on a null BSSID.
     */
    private String getCurrentBssid() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String bssid = wifiInfo.getBSSID();
            if (bssid.contains("02:00:00:00:00:00") || bssid.contains(":**:**")) {
                bssid = "";
            } else {
                bssid = wifiInfo.getBSSID();
            }
            return bssid;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Relabels the button and publishes node to ServerApi.selectedNode while connected, clearing
     * it otherwise. It runs from refreshViews and from the connectivity receiver.
     */
    private void updateConnectButton() {
        resetConnectButton();
        if (node.deviceConnectedToNode(this)) {
            Log.i("TAG", "setConnectedButtonStatus() CONN");
            connectionState = 1;
            connectButton.setText(getString(R.string.disconnect));
            ServerApi.selectedNode = node;
        } else {
            Log.i("TAG", "setConnectedButtonStatus()UNCONN");
            connectionState = 0;
            connectButton.setText(getString(R.string.connect));
            ServerApi.selectedNode = null;
        }
    }

    /**
     * A null or zero count hides its badge; otherwise the count is shown. Example: 3 likes and 0
     * dislikes shows only the like badge.
     */
    private void updateVotes() {
        if (node.getNum_dislikes() == null || node.getNum_dislikes() == 0) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setVisibility(View.VISIBLE);
            negativeText.setText(node.getNum_dislikes().toString());
        }

        if (node.getNum_likes() == null || node.getNum_likes() == 0) {
            positive.setVisibility(View.GONE);
        } else {
            positive.setVisibility(View.VISIBLE);
            positiveText.setText(node.getNum_likes().toString());
        }

        if (node.getNum_neutral() == null || node.getNum_neutral() == 0) {
            neutral.setVisibility(View.GONE);
        } else {
            neutral.setVisibility(View.VISIBLE);
            neutralText.setText(node.getNum_neutral().toString());
        }
    }

    private void refreshViews() {
        // A node with no periods is treated as available at all times before the time list is
        // built.
        if (node.getPeriods() == null || node.getPeriods().size() == 0) {
            node.setAllPeriodsEnabled();
        }
        updateSignalUi();
        title.setText(node.getName());
        subTitle.setText(node.getSsid());
        image.setImageDrawable(node.getPinMarker(getHostActivity()));

        Float sharedGb = node.getTo_share_monthlyGB();
        // Null or 0 shows the no-limits text. Otherwise the value is shown with two decimals in
        // the default locale, so 2.5 becomes 2.50 Gb, or 2,50 in locales that use a decimal comma.
        if (sharedGb == null || sharedGb == 0) {
            bwText.setText(getString(R.string.no_limits));
        } else {
            bwText.setText(String.format("%.2f", sharedGb) + " Gb");
        }

        updateConnectButton();

        // 0 hours shows the right-now text, 5 shows 5 followed by the hours word, and null clears
        // the line.
        Long lastConn = node.getHoursSinceLastConnection();
        if (lastConn != null) {
            if (lastConn == 0) {
                lastConnectionText.setText(getString(R.string.last_connection) + ": " + getString(R.string.right_now));
            } else {
                lastConnectionText.setText(getString(R.string.last_connection) + ": " + lastConn + " " + getString(R.string.hours));
            }
        } else {
            lastConnectionText.setText("");
        }

        // The navigation button is shown only when a formatted distance exists.
        String distanceToCurrentLocation = node.getDistanceToCallPositionUserFormat();
        if (distanceToCurrentLocation != null) {
            navigation.setVisibility(View.VISIBLE);
            distance.setText(distanceToCurrentLocation + " | " + getString(R.string.go) + "  ");
        } else {
            navigation.setVisibility(View.GONE);
        }

        updateTimeList();

        updateVotes();

        // Null or 0 for any of the three measures shows the no-measure text.
        if (node.getUpload_speed() != null && node.getUpload_speed() != 0) {
            upload.setText(node.getUpload_speed_User_Format());
        } else {
            upload.setText(getString(R.string.no_measure));
        }

        if (node.getDownload_speed() != null && node.getDownload_speed() != 0) {
            download.setText(node.getDownload_speed_User_Format());
        } else {
            download.setText(getString(R.string.no_measure));
        }

        if (node.getPing_time() != null && node.getPing_time() != 0) {
            ping.setText(node.getPing_time() + " ms");
        } else {
            ping.setText(getString(R.string.no_measure));
        }
    }

    /**
     * The calendar list is built only when the node is not available at all times; the adapter
     * reads the periods from node.
     */
    private void updateTimeList() {
        if (node.allTimeEnabled()){
            calendar.setVisibility(View.GONE);
        } else {
            calendar.setVisibility(View.VISIBLE);
            NodePeriodsAdapter adapter = new NodePeriodsAdapter(this, getLayoutInflater(), node);
            list.setAdapter(adapter);
        }
    }

    public void navigateClick(View view){
        ButtonUtils.buttonClick(view);
        openNavigation();
    }

    /**
     * The up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Opens turn-by-turn navigation to the node's coordinates, limited to the Maps app package. If
     * that app is not installed, nothing happens.
     */
    private void openNavigation() {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + node.getLatLongForNav());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }
}
