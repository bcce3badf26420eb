/*
 * Collects the details of a Wi-Fi or hotspot node from intent extras and the form, checks them,
 * and uploads the node to the server. onCreate builds a Node from the extras and shapes the form
 * by node type and by the static openType. The button handler runs tryCreateNode, which then
 * either uploads at once (type "3" or an open network) or first tests the typed password through
 * WifiConnector, whose handler calls addNodeToServer on success. The server reply either opens the
 * result screen or, for an existing node, closes the creation screens. activityContext is static
 * so finishActivity can close the current instance from elsewhere.
 */
package com.lanvavik.app.activity.nodecreation;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.connection.HotSpotHelper;
import com.lanvavik.app.custom.ButtonUtils;
import com.lanvavik.app.custom.PeriodEditor;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Credentials;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.PlaceItem;
import com.lanvavik.app.model.ServerResponse;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.ConnectionsEventService;
import com.lanvavik.app.service.ForegroundService;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.NetworkUtils;
import com.lanvavik.app.utility.WifiConnector;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddWiFiActivity extends BaseActivity {

    final int maxProgress = 100;
    /**
     * Holds the most recently created instance; finishActivity casts it to Activity, and several
     * callbacks use it as their Context.
     */
    private static Context activityContext;
    private PlaceItem place;
    @BindView(R.id.tv_name)
    TextView title;
    @BindView(R.id.tv_desc)
    TextView subtitle;
    @BindView(R.id.password_text)
    TextInputLayout password_text;
    @BindView(R.id.user_text)
    TextView user_text;
    @BindView(R.id.bandwidthText)
    TextView bandwidthText;
    @BindView(R.id.seekBar)
    SeekBar seekBar;
    @BindView(R.id.password)
    RelativeLayout passwordLayout;
    @BindView(R.id.bw)
    RelativeLayout BWLayout;
    @BindView(R.id.calendar)
    RelativeLayout calendarLayout;
    @BindView(R.id.scroll)
    ScrollView scrollView;
    private WifiConnector passwordChecker ;
    /**
     * Last chosen limit in gigabytes, updated by the seek bar listener; for example, progress 30
     * sets 20.
     */
    private float bandwidthGb = 100;
    private Node node ;
    /**
     * Read here but never assigned in this file: 0 means no password, 1 password only, 2 user and
     * password, as setupNodeForm and addNodeToServer use it.
     */
    public static Integer openType;// if openType = null -> encrypted
    /**
     * Prefilled into the password field by setupNodeForm when not null; this file only reads it.
     */
    public static String savedPassword;
    private PlaceItem listItem;
    @BindView(R.id.selector1)
    RelativeLayout BWselector1;
    @BindView(R.id.selector2)
    RelativeLayout BWselector2;
    /**
     * Which bandwidth selector is shown: 0 for the first, any other value for the second; only
     * showBandwidthSelector sets it.
     */
    private int selectorIndex = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wifi);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.place_list_activity_title));
        // The node starts empty and is filled from the extras here, then from the form, and
        // finally in addNodeToServer.
        node = new Node();
        activityContext = this;
        // Optional place; when it is null, addNodeToServer uses the last known location for lat
        // and lng instead.
        place = (PlaceItem)  getIntent().getSerializableExtra("place");

        // Created before the form so verifyPassword has a checker; if construction fails,
        // initPasswordChecker finishes the activity.
        initPasswordChecker();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            listItem = (PlaceItem) bundle.getSerializable("ITEM");
            node.setType(bundle.getString("nodeType"));
            node.setName(bundle.getString("name"));
            node.setPlace_id(bundle.getString("place_id"));
            Log.i("TAG", "nodeType: "+ bundle.getString("nodeType"));
            Log.i("TAG", "openType: "+ openType);
            // is_open mirrors openType: null gives 0, which later routes the upload through
            // password verification.
            if(openType == null)
                node.setIs_open(0);
            else node.setIs_open(1);
            setupNodeForm();
        } else finish();
        // For a mobile node on Marshmallow and above, the write-settings permission is requested
        // first if missing; otherwise tethering is enabled directly. The hotSpotHelper used here
        // was set by setupNodeForm just above.
        if("3".equals(node.getType())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android Marshmallows and above
                if (!Settings.System.canWrite(this)) {
                    try {
                        // Opens the system screen where the user grants the permission; any
                        // failure to open it is ignored.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }else try{
                    AvatarUtils.getInstance().hotSpotHelper.enableTethering(activityContext);
                } catch (Exception e) {
                    Log.w("TAG", e.toString(), e);
                }
            } else {
                try{
                    AvatarUtils.getInstance().hotSpotHelper.enableTethering(activityContext);
                }catch (Exception e) {
                    Log.w("TAG", e.toString(), e);
                }
            }
        }
    }
    /**
     * Builds the WifiConnector whose handler receives the outcome of verifyPassword and picks the
     * next step from msg.what: continue to the upload, show a time-out notice, or show a
     * wrong-password error. If construction throws, the error goes to Crashlytics and the activity
     * closes.
     */
    private void initPasswordChecker(){
        try {
            passwordChecker = new WifiConnector(getHostActivity(),new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // 1: password accepted, 2: connection timed out
                    boolean _ok = msg.what == 1;
                    Log.i("TAG", "Password ok: "+ (msg.what == 1));
                    if(_ok) {
                        // The progress dialog from verifyPassword stays up; addNodeToServer
                        // replaces it and the server callback dismisses it.
                        addNodeToServer();
                    }else{
                        dismissProgress();
                        if(msg.what == 2){
                            showReview(getString(R.string.information), getString(R.string.connection_error_time_out),null);
                        }else showError("Error", getString(R.string.error_pass_fail));
                    }
                    return true;
                }
            }));
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            try {
                Crashlytics.logException(e);
            } catch (Exception e1) {
            }
            finish();
        }
    }
    private void showAllLayouts(){
        passwordLayout.setVisibility(View.VISIBLE);
        BWLayout.setVisibility(View.VISIBLE);
        calendarLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Shows every section, then hides parts by openType and node type: type "1" loses bandwidth
     * and calendar, and type "3" turns the user field into a hotspot-name field on Oreo and later
     * but hides the password section below Oreo. Ends by filling the header.
     */
    private void setupNodeForm() {
        if(savedPassword != null)
            password_text.getEditText().setText(savedPassword);
        boolean _hasPassword;
        showAllLayouts();
        // setup bandwidth seekBar
        initBandwidthSeekBar();

        user_text.setHint(getString(R.string.user));
        // PeriodEditor receives the node object itself together with the calendar layout.
        new PeriodEditor(this, calendarLayout, node, activityContext,null);
        // openType is only unboxed when is_open is 1, which onCreate sets only for a non-null
        // openType.
        if(node.getIs_open()==1) {
            if(openType==0)
                passwordLayout.setVisibility(View.GONE);
            else  if(openType==1){
                passwordLayout.setVisibility(View.VISIBLE);
                password_text.setVisibility(View.VISIBLE);
                user_text.setVisibility(View.GONE);
            }
            else  if(openType==2){
                passwordLayout.setVisibility(View.VISIBLE);
                password_text.setVisibility(View.VISIBLE);
                user_text.setVisibility(View.VISIBLE);
            }
        } else user_text.setVisibility(View.GONE);
        // Without a type the activity closes and the header is not filled.
        if(node.getType()==null)
            finish();
        else {
            if(node.getType().equals("1")){
                BWLayout.setVisibility(View.GONE);
                calendarLayout.setVisibility(View.GONE);

            }else if(node.getType().equals("2")){
            }else if(node.getType().equals("3")){
                // mobile node
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    _hasPassword = true;
                else _hasPassword = false;

                // On Oreo and later the user is told to open the tethering settings; the handler
                // passed to showReview launches that settings screen in a new task.
                if(node.getType().equals("3") &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    showReview(getString(R.string.oreo_hotspot_alert_title), getString(R.string.oreo_hotspot_alert), new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                            launchIntent.setComponent(cn);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                        }
                    });
                }
                if(_hasPassword){
                    passwordLayout.setVisibility(View.VISIBLE);
                    user_text.setHint(getString(R.string.hotspot_name));
                    user_text.setVisibility(View.VISIBLE);
                    password_text.setHint(getString(R.string.pass));
                }else passwordLayout.setVisibility(View.GONE);

                // Replaces the shared helper that computeTitle, tryCreateNode, addNodeToServer and
                // onCreate then read for SSID, password and tethering.
                AvatarUtils.getInstance().hotSpotHelper = new HotSpotHelper(getApplicationContext());
            }
            if(node.getType().equals("3")) {
                // getImei returns null and asks for phone permission when it is missing;
                // tryCreateNode repeats this check before the upload.
                node.setNode_imei(getImei(activityContext));
                node.setBssid(HomeFragment.getMacAddress());
            }
            updateHeader();
        }
    }
    /**
     * The subtitle follows the type: "0" and "1" are labelled public, all others private; the
     * title comes from computeTitle.
     */
    private void updateHeader(){
        // set title and subtitle
        if(node.getType().equals("0") || node.getType().equals("1"))
            subtitle.setText(R.string.public_node);
        else subtitle.setText(R.string.private_node);

        title.setText(computeTitle());


    }
    /**
     * For type "3" the title is the hotspot SSID, or a generic mobile title when that is empty.
     * For other types it is the connected Wi-Fi name when the current network is Wi-Fi, and
     * otherwise an empty string. The result also serves as the node's SSID and fallback name.
     */
    private String computeTitle(){
        int _type = NetworkUtils.getNetworkType(getActivity());
        String _title = "";
        if(node.getType().equals("3")) {
            if ( AvatarUtils.getInstance().hotSpotHelper.getSsid().isEmpty())
                _title = getString(R.string.mobil_node_title);
            else
                _title = AvatarUtils.getInstance().hotSpotHelper.getSsid();
        }else if(_type == NetworkUtils.wifiNetworkType)
            _title = NetworkUtils.getConnectedWifiName(getActivity());
        return _title;
    }
    /**
     * Shows one of the two selector views and hides the other; INVISIBLE keeps its space in the
     * layout.
     */
    private void showBandwidthSelector(int index){
        if(index == 0) {
            BWselector1.setVisibility(View.VISIBLE);
            BWselector2.setVisibility(View.INVISIBLE);
        }else{
            BWselector2.setVisibility(View.VISIBLE);
            BWselector1.setVisibility(View.INVISIBLE);
        }

        selectorIndex = index;
    }
    /**
     * The bar runs from 0 to 60 and setProgress(100) places it at its top. The listener is
     * attached afterwards, so this initial position does not call it and the no-limits label
     * stays.
     */
    private void initBandwidthSeekBar(){
        showBandwidthSelector(1);
        bandwidthText.setText("100");
        seekBar.setMax(60);
        bandwidthText.setText(getString(R.string.no_limits));
        seekBar.setProgress(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is ignored, so the last non-zero value stays. Example: progress 5
                // gives 0.5 GB and to_share_monthly 512; progress 60 gives 50 GB, shown as no
                // limits, and 51200.
                if(progress != 0) {
                    bandwidthText.setText(progressToGigabytes(progress) + " GB");
                    bandwidthGb = progressToGigabytes(progress);
                    if(progressToGigabytes(progress) == 50)
                        bandwidthText.setText(getString(R.string.no_limits));
                    Log.i("TAG", "progress: " + progress);
                    node.setTo_share_monthly(Math.round(progressToGigabytes(progress) * 1024));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * BSSID of the Wi-Fi the device is connected to, or "0" if the lookup throws.
     */
    private String getCurrentBssid() {
        try {
            WifiManager wifiManager = (WifiManager) activityContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getBSSID();
        } catch (Exception ex) {
            return "0";
        }
    }
    /**
     * Reverse-geocodes HomeFragment.lastLocation to the first address line; any failure, including
     * an empty result, yields an empty string.
     */
    private String getCurrentAddress(){
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(HomeFragment.lastLocation.getLatitude(), HomeFragment.lastLocation.getLongitude(), 1);
            String address = addresses.get(0).getAddressLine(0);
            return address;
        }catch (Exception e){
            Log.e("TAG", e.toString(), e);
            return "";
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if(requestCode == 0 && grantResults.length>0){
            int grantResult = grantResults[0];
        }
    }
    /**
     * Asks for READ_PHONE_STATE through Dexter. On grant it tries to enable tethering; on denial
     * it shows an error; when a rationale is due it continues the request without showing one.
     */
    private  void requestPhonePermission(){
        Log.i("TAG", "requestPhoneermission()" );

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_PHONE_STATE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.i("TAG", "requestPhoneermission().onPermissionGranted");
                        try{
                            AvatarUtils.getInstance().hotSpotHelper.enableTethering(activityContext);
                        }catch (Exception e) { }
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.i("TAG", "requestPhoneermission().onPermissionDenied: " + response.isPermanentlyDenied());
                        showError("Error", getString(R.string.no_phone_permision));
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                        Log.i("TAG", "requestPhoneermission().onPermissionShouldBeShown");
                    }
                }).check();
    }
    /**
     * Returns null and starts a permission request when READ_PHONE_STATE is not granted, so
     * callers treat null as not yet available. Oreo and later use getImei, older versions use
     * getDeviceId.
     */
    private String getImei(Context context){
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("TAG", "getImei: ask permision");
            requestPhonePermission();
            return null;
        }
        Log.i("TAG", "getImei: ask permision OK");

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            imei = telephonyManager.getImei();
        else  imei = telephonyManager.getDeviceId();
        return imei;
    }
    // validates the form and starts creating the node
    private void tryCreateNode(){

        // Each failing check returns early, in this order: location known, write-settings
        // permission and IMEI for mobile nodes, signed-in user, no Wi-Fi for mobile nodes, then
        // hotspot credentials.
        if(HomeFragment.lastLocation == null){
            // The dialog's handler reconnects the location client when it is not running or
            // location is off; the user must tap create again afterwards.
            showReview(getString(R.string.no_gps_title), getString(R.string.no_gps), new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try{
                        if(!HomeFragment.locationHelper.isRunning() || !HomeFragment.locationHelper.isLocationEnabled(getBaseContext())){
                            HomeFragment.locationHelper.connectClient();
                        }
                    }catch(Exception e){ Log.e("TAG", e.toString(), e);}
                }
            });
            return;
        }
        // a mobile node needs permission to modify system settings on Marshmallows and above
        if(node.getType().equals("3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android Marshmallows or above
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }
        }
        // check for IMEI
        if(node.getType().equals("3") && getImei(activityContext) == null) return;
        else if(node.getType().equals("3")) {
            // getImei is called again for the value, since the check above already confirmed the
            // permission.
            node.setNode_imei(getImei(activityContext));
            node.setBssid(HomeFragment.getMacAddress());
            node.setSsid(AvatarUtils.getInstance().hotSpotHelper.getSsid());
            updateHeader();
        }else {
            // Other types take BSSID and SSID from the connection that is active right now, so the
            // node describes the network the phone is currently on.
            node.setBssid(getCurrentBssid());
            node.setSsid(computeTitle());
        }
        if(!User.getInstance(activityContext).isCurrentUser()){
            showError("Error", getString(R.string.no_upload_login));
            return;
        }
        int _type = NetworkUtils.getNetworkType(getActivity());
        if(node.getType().equals("3") && _type == NetworkUtils.wifiNetworkType){
            showError("Error", getString(R.string.error_no_data));
            return;
        }
        node.cleanPeriods(false);
        // On Oreo and later the hotspot name and password come from the form and are stored in the
        // helper. On older versions the helper must already hold a password; otherwise tethering
        // is re-enabled and an error is shown.
        if(node.getType().equals("3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(user_text.getText().toString().isEmpty() ||password_text.getEditText().getText().toString().isEmpty()){
                if(activityContext != null)
                    Toast.makeText(activityContext, getString(R.string.oreo_hotspot_alert_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            AvatarUtils.getInstance().hotSpotHelper.setSsid(user_text.getText().toString());
            AvatarUtils.getInstance().hotSpotHelper.setPassword(password_text.getEditText().getText().toString());
        }else if(node.getType().equals("3")) {
            try {
                String _hotPass = AvatarUtils.getInstance().hotSpotHelper.getPassword();
                if (node.getType().equals("3") && (_hotPass == null || _hotPass.isEmpty())) {
                    AvatarUtils.getInstance().hotSpotHelper.enableTethering(activityContext);
                    showError("Error", getString(R.string.tethering_error));
                    return;
                }
            }catch (Exception ex){
                Log.e("TAG", ex.toString(), ex);
            }
        }
        // Mobile nodes and open networks skip the password test; encrypted networks go through
        // verifyPassword first.
        showProgress(getString(R.string.creating_node), false);
        if(node.getType().equals("3") || node.getIs_open()==1)
            addNodeToServer();
        else verifyPassword();
    }
    /**
     * Swaps the progress text, stamps lastConnectAttempt, and tries to join the network named by
     * the title with the typed password. The result arrives in the handler from
     * initPasswordChecker; if connect throws, only the dialog is dismissed.
     */
    private void verifyPassword(){
        dismissProgress();
        showProgress(getString(R.string.password_check), false);
        try{
            if(passwordChecker == null) initPasswordChecker();
            ForegroundService.lastConnectAttempt = new Date();
            passwordChecker.connect(title.getText().toString(), password_text.getEditText().getText().toString(),"add wifi activity", true);
        }catch (Exception ex){ dismissProgress(); }
    }
    /**
     * Completes the node and posts it. Name: the extras' name if given, else a home title for "2",
     * a mobile title for "3" or "4", otherwise computeTitle. Password by openType: null stores the
     * typed password on the node, 0 stores none, 1 moves it into Credentials, and 2 adds the user
     * name as well. Mobile nodes use the hotspot password.
     */
    private void addNodeToServer(){
        showProgress(getString(R.string.creating_node), false);

        if(!node.getType().equals("3")) node.setBssid(getCurrentBssid());
        if(node.getName() == null)
            if(node.getType().equals("2")) node.setName(getString(R.string.home_node_title));
            else if(node.getType().equals("3") || node.getType().equals("4")) node.setName(getString(R.string.mobil_node_title));
            else node.setName(computeTitle());
        node.setAddress(getCurrentAddress());
        if(node.getType().equals("3")){
            node.setPassword(AvatarUtils.getInstance().hotSpotHelper.getPassword());}
        else {
            Credentials credentials = new Credentials();
            if(openType == null) node.setPassword(password_text.getEditText().getText().toString());
            else if(openType==0) node.setPassword(null);
            else if(openType == 1) {
                node.setPassword(null);
                credentials.setUser(null);
                credentials.setPassword(password_text.getEditText().getText().toString());
                node.setCredentials(credentials);
            }else if(openType == 2){
                node.setPassword(null);
                credentials.setUser(user_text.getText().toString());
                credentials.setPassword(password_text.getEditText().getText().toString());
                node.setCredentials(credentials);
            }
        }
        // The SSID is recomputed here, overriding what tryCreateNode set.
        node.setSsid(computeTitle());
        User user = User.getInstance(activityContext);
        node.setUser_id(user.getUserId());
        // A chosen place supplies types and coordinates; otherwise one empty type and the last
        // location are used.
        if(place != null){
            node.setEstablishment_types(place.getTypes());
            node.setLat(place.getLat());
            node.setLng(place.getLng());
        }else {
            node.addEstablishment_types("");
            node.setLat(HomeFragment.lastLocation.getLatitude());
            node.setLng(HomeFragment.lastLocation.getLongitude());
        }
        // When every period is enabled, an empty list is sent in place of the periods.
        if(node.isAllPeriodsEnabled()){
            node.setPeriods(new ArrayList<>());
        }
        ServerApi.createNewNode(node, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i("TAG","createNewNode_1");
                try {
                    // For non-mobile nodes, the network joined for the password test is removed as
                    // soon as the server answers, whatever the outcome.
                    if (passwordChecker != null && !node.getType().equals("3")) passwordChecker.deleteNetwork();
                    Log.i("TAG","createNewNode_2");
                    if (msg.obj != null) {
                        Log.i("TAG","createNewNode_3");
                        ServerResponse response = (ServerResponse) msg.obj;
                        // Created or updated: refresh the user's node list, keep the new id, reset
                        // ConnectionsEventService.lastBssid, and open the result screen.
                        if (response.allIsOK() || response.updated()) {
                            Log.i("TAG","createNewNode_4");
                            ServerApi.getUserNodeList(getHostActivity(), null);
                            node.setIdNode(response.getIdNode());
                            ConnectionsEventService.lastBssid = "-1";
                            finishAndShowResult();
                            Log.i("TAG","createNewNode_5");

                        } else if (response.exists()) {
                            // Already known to the server: the node is marked connected locally,
                            // and the dialog's handler closes the whole creation flow, this
                            // activity included.
                            node.setNodeAsConnected(getHostActivity());
                            showError(getString(R.string.exists_title), getString(R.string.exists_description), new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    AvatarUtils.getInstance().reloadNodes = true;
                                    HomeMobileNodeActivity.finishCurrent();
                                    OpenNodeSelectionActivity.finishCurrent();
                                    PlaceListActivity.finishCurrent();
                                    PublicPlaceSelectionActivity.finishCurrent();
                                    PublicPrivateNodeActivity.finishCurrentActivity();
                                    AddWiFiActivity.this.finish();
                                }
                            });
                        }
                        else showError("Error", getString(R.string.error_server));
                    } else showError("Error", getString(R.string.error_server));
                    dismissProgress();
                    Log.i("TAG","createNewNode_6");
                } catch (Exception ex) {
                    Log.i("TAG","createNewNode: "+ ex.toString(), ex);
                    Log.i("TAG",ex.toString(), ex);
                    try {
                        Crashlytics.logException(ex);
                    } catch (Exception ex2) {
                    }
                }
                return true;
            }
        }), activityContext);
    }

    /**
     * Takes a View so it can serve as a click handler; it runs all checks in tryCreateNode before
     * any upload.
     */
    public void addNodeToServer(View view) {
        ButtonUtils.buttonClick(view);
        tryCreateNode();
    }

    /**
     * Leaves this activity open; AddWiFiResultActivity.continueButton later closes it through
     * finishActivity. It also sets the reloadNodes and speedTestPending flags.
     */
    private void finishAndShowResult(){
        node.setNodeAsConnected(getHostActivity());
        AvatarUtils.getInstance().reloadNodes = true;
        AvatarUtils.getInstance().speedTestPending = true;
        startActivity(new Intent(getApplicationContext(), AddWiFiResultActivity.class));
    }

    /**
     * Closes the instance stored in activityContext, the last one created; nothing happens before
     * any onCreate has run.
     */
    public static void finishActivity(){
        if(activityContext != null){
            ((Activity) activityContext).finish();
        }
    }
    /**
     * Two-part scale: 1 to 10 map to tenths, 0.1 to 1.0 GB, and 11 to 60 map to whole gigabytes 1
     * to 50. Example: 7 gives 0.7 and 25 gives 15.
     */
    private float progressToGigabytes(int progress){
        if(progress <= 10)
            return progress/10.0f;
        else return progress - 10;

    }
}
