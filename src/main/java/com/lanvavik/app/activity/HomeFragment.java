package com.lanvavik.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.Target;
import com.lanvavik.app.activity.nodecreation.AddWiFiActivity;
import com.lanvavik.app.activity.nodecreation.OpenNodeSelectionActivity;
import com.lanvavik.app.activity.nodecreation.PublicPrivateNodeActivity;
import com.lanvavik.app.adapter.NodesListAdapter;
import com.lanvavik.app.adapter.PlacesAutocompleteAdapter;
import com.lanvavik.app.custom.ButtonUtils;
import com.lanvavik.app.custom.CircleOverlay;
import com.lanvavik.app.custom.CustomInfoWindow;
import com.lanvavik.app.custom.DividerItemDecoration;
import com.lanvavik.app.custom.ImageLoader;
import com.lanvavik.app.custom.a.Cluster;
import com.lanvavik.app.custom.a.ClusterMarker;
import com.lanvavik.app.custom.a.GridClusterOverlay;
import com.lanvavik.app.fragment.BaseFragment;
import com.lanvavik.app.fragment.CommunityFragment;
import com.lanvavik.app.handler.JsonResultParser;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.ExternalUserLocation;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.NodeList;
import com.lanvavik.app.model.Place;
import com.lanvavik.app.model.ResponseStatus;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.VSUserLocation;
import com.lanvavik.app.speedtest.SpeedTestActivity;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.MyLocationListener;
import com.lanvavik.app.utility.NetworkUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fluenzity.app.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.events.MapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Most state lives on the instance, but the static fields below outlive it: a recreated fragment
 * sees the previous lastLocation, locationHelper and connectionState, and the reduced download
 * limits left by onLowMemory.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreate(Bundle). Static helpers reach the most recently created fragment through it.
     */
    public static HomeFragment instance;

    /**
     * Used as the log tag when opening the speed test fails.
     */
    private static final String CLASS_NAME = HomeFragment.class.getName();

    /**
     * Row limit sent with each nodes download. It is static, so when onLowMemory lowers it to
     * "20", every later instance in the same process keeps the lower value.
     */
    private static String defaultLimit = "50";
    /**
     * Radius sent with each users download. Unlike the nodes search radius, it does not follow the
     * visible map. onLowMemory lowers it to "0.7", again for the rest of the process.
     */
    private static String defaultRadius = "100";
    /**
     * Written only by setUserVisibleHint and read by the static refreshFragment, so a tour restart
     * from outside happens only while the page is shown.
     */
    private static boolean isVisibleToUser = false;
    /**
     * The signed-in user's own marker, picked out in printUsersMarkers when a user location has
     * the same id; addLocationMarker only logs it.
     */
    private ClusterMarker actualUserMarker;

    public static HomeFragment newInstance(int page){
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Filled by ButterKnife.bind in onCreateView and null before it, so anything that touches
     * these views must run after onCreateView.
     */
    @BindView(R.id.menu_icon) ImageView menu_icon;
    @BindView(R.id.search_view) RelativeLayout searchView;
    @BindView(R.id.add_image) ImageView buttonImage;
    @BindView(R.id.bt_text) TextView buttonText;
    @BindView(R.id.imageView8) ImageView mainWifiIcon;
    @BindView(R.id.main_text) TextView mainText;
    @BindView(R.id.connection_text) TextView connectionText;

    @BindView(R.id.searchEditText) EditText edit_text;
    @BindView(R.id.topAlertText) TextView topAlertText;
    @BindView(R.id.closeButton) ImageView closeButton;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.interrogation) RelativeLayout interrogation;

    /**
     * Floating map buttons, wired in setClickListeners. update_markers also shows and hides with
     * marker visibility and with load results.
     */
    @BindView(R.id.update_markers) RelativeLayout update_markers;
    @BindView(R.id.gps_button) RelativeLayout gpsButton;
    @BindView(R.id.add_wifi_button) RelativeLayout addWiFiButton;
    @BindView(R.id.show_list_button) RelativeLayout showListButton;

    @BindView(R.id.topText) RelativeLayout topLayout;
    @BindView(R.id.blankLayout) RelativeLayout blankLayout;


    /**
     * One border per filter button, made visible by updateFilterBorders for each filter flag that
     * is on.
     */
    @BindView(R.id.selection_all_border) RelativeLayout all_filter_border;
    @BindView(R.id.selection_wifi_border) RelativeLayout nodes_filter_border;
    @BindView(R.id.selection_users_border) RelativeLayout users_filter_border;
    @BindView(R.id.selection_recent_border) RelativeLayout recent_filter_border;


    @BindView(R.id.OSM_credit) RelativeLayout osm_credit;

    /**
     * Shown and hidden by the help tour's handlers, so that the fourth and fifth tour steps have a
     * visible view to point at.
     */
    @BindView(R.id.helpPin) ImageView helpPin;
    @BindView(R.id.just_for_help_focus) RelativeLayout just_for_help_focus;

    /**
     * Opens and closes the filter sheet. updateFilterButton gives it the selected background
     * whenever filterAll is off.
     */
    @BindView(R.id.download_button) RelativeLayout filterButton;
    @BindView(R.id.all_icon) RelativeLayout filter_all_button;
    @BindView(R.id.wifi_icon) RelativeLayout filter_wifi_button;
    @BindView(R.id.friends_icon) RelativeLayout filter_users_button;
    @BindView(R.id.recent_icon) RelativeLayout filter_recent_button;

    /**
     * listView shows place suggestions from the search box; list is the RecyclerView of nodes and
     * users inside the bottom sheet.
     */
    @BindView(R.id.list_search) ListView listView;
    @BindView(R.id.nodes_list) RecyclerView list;

    private MapView mapView;
    /**
     * Set when a marker click pans the map. The next scroll event clears it instead of calling
     * hideBubbleInfoIfClustered, so the bubble just opened stays up.
     */
    private Boolean animating = false;

    /**
     * False until the first fix after startLocationUpdates or a GPS-button reset. That first fix
     * restarts the location service and loads nodes; later fixes only move the location marker.
     */
    private boolean locationHandled = false;
    /**
     * Latest fix, static so that addWifiClick and other screens can read it without an instance.
     * null means no fix yet, and several paths then skip loading or show the no-GPS dialog.
     */
    public static Location lastLocation;
    /**
     * Copy of lastLocation's coordinates, taken at the start of each nodes download.
     */
    public static Location previousLocation;


    /**
     * Shared across fragment instances: startLocationUpdates creates it once and afterwards only
     * rebinds it to the current handler, context and activity.
     */
    public static MyLocationListener locationHelper;
    /**
     * Time of the last update check that reported an optional update. checkForAppUpdate skips new
     * checks for 30 s after it.
     */
    private Date lastUpdateCheck = null;


    /**
     * Set by other code, then read and cleared once in showShareAppDialog on the next resume.
     */
    public static Boolean shareAppPending = false;

    /**
     * null means no nodes are known. downloadNodesFromServer, onLowMemory and the onResume reload
     * set it to null, and a parsed reply or a local database read replaces it.
     */
    private NodeList nodeList;
    /**
     * Replaced only when the users reply carries an object, so a failed reply leaves the previous
     * users in place. An offline tap on the users filter and onLowMemory clear it.
     */
    private List<ExternalUserLocation> userLocations;

    /**
     * Created by the first updateNodesList call and reused afterwards; its row-tap callback
     * captures this fragment.
     */
    private NodesListAdapter nodesAdapter;

    /**
     * Unfiltered nodes plus user locations, rebuilt by each updateNodesList call; the adapter gets
     * a filtered and sorted copy.
     */
    List<Object> items;


    /**
     * bottomSheet holds the nodes list and starts collapsed; filterSheet holds the filter buttons
     * and starts hidden.
     */
    private BottomSheetBehavior bottomSheet;
    private BottomSheetBehavior filterSheet;

    private View rootView;
    /**
     * Filter state read by Node.matchFilter for markers and by filterItems for the list. The click
     * handlers keep filterAll exclusive: choosing All clears the rest, and any other filter clears
     * filterAll.
     */
    private Boolean filterAll = true;
    private Boolean filterNodes = false;
    private Boolean filterRecent = false;
    private Boolean filterUsers = false;

    /**
     * Written by updateUi: 2 when the current network matches a node of the signed-in user, 1 when
     * it matches a node connected from the app, and 0 otherwise. addWifi chooses its branch from
     * it.
     */
    public static int connectionState = 0;

    /**
     * Stamped when the connectivity receiver is registered and when each nodes download starts. A
     * connectivity broadcast reloads only when more than 10 s have passed since this stamp.
     */
    private Date lastLoadTime;
    /**
     * Time of the last accepted loadNodesAndUsers call, used to drop calls that arrive less than 1
     * s after it.
     */
    private Date lastLoadRequest;

    /**
     * Each overlay is rebuilt from scratch on every print: the old one is removed from the map and
     * a new one is added.
     */
    private GridClusterOverlay placesOverlay;
    private GridClusterOverlay nodesOverlay;
    private GridClusterOverlay usersOverlay;

    /**
     * Single-item overlay that draws the location dot. addLocationMarker replaces it on each call
     * and moves it to index 0 of the overlay list.
     */
    private org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem> locationMarkers;
    /**
     * False while zoom is at or below 10 and the nodes overlay is off the map. hideAllNodes and
     * showAllNodes act only when this value changes.
     */
    private Boolean markersVisible = true;
    /**
     * Accuracy circle around lastLocation, replaced together with the location dot.
     */
    private CircleOverlay locationCircle;

    @BindView(R.id.header) RelativeLayout bottom_header;


    /**
     * Each WiFi scan-results broadcast refreshes the signal icon from the scan just delivered and
     * asks the list adapter to rebind its rows.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG", "wifiScanReceiver");

            updateWifiIcon();
            // The adapter is null until the first updateNodesList call.
            if(nodesAdapter!=null) {
                nodesAdapter.notifyDataSetChanged();
            }

        }
    };

    private org.osmdroid.views.overlay.Marker selectedMarker;

    /**
     * Registered on the activity from onCreate and unregistered in onDestroy. The two calls must
     * stay paired, because unregistering a receiver that is not registered throws.
     */
    private void registerScanReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(wifiScanReceiver, intentFilter);
    }

    /**
     * Picks wifi_1 to wifi_4 from getWifiSignalLevel; for example, level 3 gives wifi_3. Level 0
     * (no matching scan or a caught error inside getWifiSignalLevel) matches no branch and leaves
     * the icon as it was. A thrown exception or a non-WiFi network shows wifi_4.
     */
    private void updateWifiIcon(){
        if(NetworkUtils.getNetworkType(getContext())==NetworkUtils.wifiNetworkType) {

            try{
                int wifiLevel = getWifiSignalLevel(getContext());
                Log.i("TAG", "setWifiIcon: "+wifiLevel);
                if(wifiLevel==1){
                    mainWifiIcon.setImageResource(R.drawable.wifi_1);
                } else if(wifiLevel==2) {
                    mainWifiIcon.setImageResource(R.drawable.wifi_2);
                }else if(wifiLevel==3) {
                    mainWifiIcon.setImageResource(R.drawable.wifi_3);
                }else if(wifiLevel==4) {
                    mainWifiIcon.setImageResource(R.drawable.wifi_4);
                }
            }catch (Exception e){
                mainWifiIcon.setImageResource(R.drawable.wifi_4);
            }


        }else{
            mainWifiIcon.setImageResource(R.drawable.wifi_4);
        }
    }

    /**
     * True while connectivityReceiver is registered with the activity.
     */
    private boolean receiverRegistered = false;

    private void registerConnectivityReceiver(){
        // The flag makes repeated calls register the receiver once; onPause() clears it when
        // unregistering. Resetting lastLoadTime here keeps a broadcast arriving within 10 s of
        // registering from starting a reload.
        if(!receiverRegistered){
            lastLoadTime = new Date();
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            getActivity().registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    /**
     * Runs on each connectivity or WiFi state change. It refreshes connectivity status, the user's
     * own nodes when not yet loaded, the icon, the update check and the header, and then may
     * reload nodes.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // Refreshes ServerApi's connectivity status, which loadNodesAndUsers and
                // addWifiClick read later.
                ServerApi.checkConnectivity();
                Date now = new Date();
                Log.i("TAG", "mac_test: "+getMacAddress());


                // The user's own nodes are fetched only until ServerApi reports them loaded; the
                // reply refreshes the header.
                if(!ServerApi.hasUserNodes){
                    ServerApi.getUserNodeList(getContext(), new Handler(){
                        @Override
                        public void handleMessage(android.os.Message msg)
                        {
                            updateUi("receiver user self nodes");
                        }
                    });
                }

                Log.i("TAG", "HomeFragment.onReceive: " + intent.getExtras().toString());
                // Skips everything that needs the activity when the fragment is detached.
                if(getActivity()!=null){

                    updateWifiIcon();
                    // checkForAppUpdate throttles itself, so frequent broadcasts do not repeat the
                    // server call within its window.
                    checkForAppUpdate();
                    getActivity().runOnUiThread(() -> updateUi("receiver"));

                    // Waits 1 s off the UI thread and then checks the active network on the UI
                    // thread, giving a new connection time to settle before deciding on a reload.
                    new Thread() {
                        public void run() {
                            try{
                                Thread.sleep(1000);
                            }catch (Exception e){}

                            try {
                                ((Activity) context).runOnUiThread(new Runnable() {@Override
                                public void run() {
                                    try {
                                        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                                        // Example: the receiver was registered at t and the check
                                        // runs at t+4 s. 4000 ms is not above 10000, so no load
                                        // starts; a check at t+12 s does start one.
                                        Boolean elapsedEnough = (((new Date().getTime() - lastLoadTime.getTime()) > 10000));


                                        if (activeNetwork != null && activeNetwork.isConnected()
                                                && elapsedEnough
                                                ) {

                                            // With a fix, it searches a radius of "15" around the
                                            // user. Without one, it searches around the map center
                                            // with the radius of the visible area.
                                            if(lastLocation!=null)  {
                                                loadNodesAndUsers(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), "15", "network receiver", true, true);
                                            }else{
                                                loadNodesAndUsers(new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()), getSearchRadius(), "network receiver", true, true);
                                            }

                                        }

                                    } catch (Exception e) {
                                        Log.i("TAG", e.toString(), e);
                                        com.crashlytics.android.Crashlytics.logException(e);
                                    }
                                }
                                });
                            } catch (Exception e) {
                                Log.i("TAG", e.toString(), e);
                                com.crashlytics.android.Crashlytics.logException(e);
                            }
                        }
                    }.start();
                }


                Log.i("TAG", "receiver.delta: " + (new Date().getTime() - now.getTime()));
            } catch (Exception e) {
                Log.i("TAG", e.toString(), e);
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    };

    /**
     * nodeList starts as an empty list, not null, and instance is set here so that static helpers
     * reach this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nodeList = new NodeList();
        instance = this;
        registerScanReceiver();
    }

    /**
     * Drops both lists and shrinks the static download limits. The smaller limit and radius stay
     * for every later request in the process.
     */
    @Override
    public void onLowMemory(){
        nodeList = null;
        userLocations = null;
        defaultLimit = "20";
        defaultRadius = "0.7";
        super.onLowMemory();
    }

    /**
     * Posts to the UI thread through the context cast to Activity. When the fragment is detached
     * or the cast fails, the exception is swallowed and nothing is shown.
     */
    private void showProgress(){
        try{
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                }
            });
        }catch (Exception e){}
    }

    /**
     * The close button comes back only when the search box has text, which matches the rule the
     * text watcher uses.
     */
    private void hideProgress(){
        try{
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if(!edit_text.getText().toString().isEmpty()) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }catch (Exception e){}

    }

    /**
     * Static entry for other classes. Returns true only when a fragment exists and its list sheet
     * was expanded and has now been collapsed.
     */
    public static Boolean collapseBottomSheet(){
        if(instance!=null){
            return instance.collapseSheetIfExpanded();
        }
        return false;
    }

    private Boolean collapseSheetIfExpanded(){
            if(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED ){
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }else{
                return false;
            }
    }

    @Override
    public void onStart() {

        Date date = new Date();
        super.onStart();
        Log.i("TAG", "onResume.delta: "+ (new Date().getTime() - date.getTime()));


    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Each resume refreshes telegrams and places, registers the connectivity receiver, and may
     * show the share dialog. It also handles the reload and speed-test flags raised by other
     * screens.
     */
    @Override
    public void onResume() {
        Date now = new Date();
        Log.i("TAG", "HomeFragment.onResume()");

        // The reply is not used here.
        ServerApi.getTelegrams(getContext(), new Handler() {
            @Override
            public void handleMessage(android.os.Message msg)
            {
            }
        });

        // Places are printed whenever they arrive, independent of the nodes and users downloads.
        ServerApi.getPlaces(getContext(), new Handler() {
            @Override
            public void handleMessage(android.os.Message msg)
            {
                printPlacesMarkers();
            }
        });

        super.onResume();
        try{
            registerConnectivityReceiver();
            showShareAppDialog();
            // Clears AddWiFiActivity's static savedPassword on every resume.
            AddWiFiActivity.savedPassword=null;
            // When another screen asks for a reload, the cached connected node, the selected node
            // and nodeList are dropped first. Until new nodes load, getConnectedNodeBySsid can
            // then match only the user's own nodes.
            if(AvatarUtils.getInstance().reloadNodes){

                connectedNode = null;
                ServerApi.selectedNode=null;

                nodeList=null;
                ServerApi.getUserNodeList(getContext(), null);
                if(lastLocation!=null){
                    // Reloads only when there is a fix, with radius "25" around it, and leaves the
                    // camera in place.
                    loadNodesAndUsers(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), "25", "onResume", false, true);
                }


                updateUi("on resume");


                // Cleared last, so an exception earlier in the block leaves the flag set and the
                // reload is tried again on the next resume.
                AvatarUtils.getInstance().reloadNodes=false;
            }

            // The flag is cleared before asking, so each request shows the question at most once.
            if(AvatarUtils.getInstance().speedTestPending) {
                AvatarUtils.getInstance().speedTestPending = false;
                askSpeedTest();
            }

            Log.i("TAG", "onResume.delta: "+ (new Date().getTime() - now.getTime()));
        }catch (Exception e){
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e("TAG", e.toString(),e);
        }

    }

    /**
     * Waits on a background thread for a connection, then asks through a dismissable dialog
     * whether to run a speed test; confirming opens SpeedTestActivity.
     */
    @SuppressLint("HandlerLeak")
    private void askSpeedTest(){

        new Thread() {
            public void run() {

                try{
                    int count = 0;
                    // Polls every 250 ms for at most 50 rounds, so it gives up after about 50 ×
                    // 250 = 12500 ms without a connection.
                    while(!NetworkUtils.isConnectedToNetwork(getContext()) && count<50){
                        count++;
                        sleep(250);
                    }

                    // Checked again because the loop also ends when the count runs out.
                    if(NetworkUtils.isConnectedToNetwork(getContext())){
                        Log.i("TAG", "ask_user_test OK");
                        getHomeActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    getHomeActivity().showDismissableReview(getString(R.string.speed_test_title), getString(R.string.speed_test), new Handler() {
                                        @Override
                                        public void handleMessage(android.os.Message msg) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                            Log.i("TAG", "ask_user_test called");
                                                            startActivity(new Intent(getActivity(), SpeedTestActivity.class));
                                                        }catch (Exception e){
                                                            Log.i("TAG", "ask_user_test called: "+e.toString());
                                                            Log.i(CLASS_NAME, e.toString(), e);
                                                        }
                                                }
                                            });
                                        }
                                    });
                                }catch (Exception e){
                                    Log.i("TAG", "ask_user_test: "+e.toString());
                                    Log.e("TAG", e.toString(), e);
                                }
                            }
                        });
                    }else{
                        Log.i("TAG", "ask_user_test: "+NetworkUtils.isConnectedToNetwork(getContext()));
                    }

                }catch (Exception e){
                    Log.i("TAG", "ask_user_test: "+e.toString());
                    Log.e("TAG", e.toString(),e);
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered only when registered, and the flag is cleared so the next
        // onResume() registers it again.
        if(receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Stops location updates while the view is gone. The static helper survives, and
     * startLocationUpdates reconnects it for the next view.
     */
    @Override
    public void onDestroyView() {

        if(locationHelper !=null) locationHelper.stopLocationUpdates();
        super.onDestroyView();


    }

    @Override
    public void onDestroy() {
        // onCreate registered it.
        getActivity().unregisterReceiver(wifiScanReceiver);
        super.onDestroy();
    }

    /**
     * Order matters: views are bound before buildUi uses them, and location updates start only
     * after buildUi has created mapView, because a fix triggers a load that reads the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Date now = new Date();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ButterKnife.bind(this, view);
        buildUi(view);
        startLocationUpdates();
        Log.i("TAG", "onCreateView.delta: "+ (new Date().getTime() - now.getTime()));
        showHelp();
        return view;
    }

    /**
     * Shows the help tour when the page becomes visible and stops it when the page is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        Log.i("TAG","HomeFragment.visible: "+visible);
        if (visible)
        {
            isVisibleToUser = true;
            showHelp();
        }
        else
        {
            isVisibleToUser = false;
            AvatarUtils.stopTour();
        }
        super.setUserVisibleHint(visible);
    }

    /**
     * Static hook for other screens; it reruns the tour only while this page is visible and a
     * fragment exists.
     */
    public static void refreshFragment(){
        if(isVisibleToUser && instance!=null){
            instance.showHelp();
        }
    }

    /**
     * Each row names the target view, a title and a description, and may carry a Handler. The
     * handlers switch the visibility of helpPin and just_for_help_focus, so the fourth and fifth
     * rows point at views that are shown. Any exception, such as getString on a detached fragment,
     * drops the tour silently.
     */
    @SuppressLint("HandlerLeak")
    private void showHelp(){

        try {
            Object[][] items = new Object[][]{
                    {filterButton, getString(R.string.map_help_1_title), getString(R.string.map_help_1_desc)},
                    {gpsButton, getString(R.string.map_help_2_title), getString(R.string.map_help_2_desc)},
                    {showListButton, getString(R.string.map_help_3_title), getString(R.string.map_help_3_desc), new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            helpPin.setVisibility(View.VISIBLE);
                        }
                    }},
                    {helpPin, getString(R.string.map_help_4_title), getString(R.string.map_help_4_desc), new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            helpPin.setVisibility(View.GONE);
                            just_for_help_focus.setVisibility(View.VISIBLE);
                        }
                    }},
                    {just_for_help_focus, getString(R.string.map_help_5_title), getString(R.string.map_help_5_desc), new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            just_for_help_focus.setVisibility(View.GONE);
                        }
                    }},
                    {addWiFiButton, getString(R.string.map_help_6_title), getString(R.string.map_help_6_desc)},
                    {menu_icon, getString(R.string.map_help_7_title), getString(R.string.map_help_7_desc)}
            };

            AvatarUtils.showTour(getHomeActivity(), items, 5);
        }catch (Exception e){}

    }

    /**
     * Consumes shareAppPending once. Confirming the dialog shows a progress view and fetches a
     * promo code. A reply with what 0 shows the no-internet toast; any other reply shares the
     * code.
     */
    private void showShareAppDialog(){


        if(shareAppPending) {
            shareAppPending = false;

            getHomeActivity().showDismissableReview(getString(R.string.share_app_facebook), getString(R.string.share_app_facebook_description), new Handler(){
                @Override
                public void handleMessage(android.os.Message msg)
                {
                    getHomeActivity().showProgress(getString(R.string.loading));
                    ServerApi.getPromoCode(new Handler(){
                        @Override
                        public void handleMessage(android.os.Message msg)
                        {
                            try{
                                getHomeActivity().dismissProgress();
                                if(msg.what == 0){
                                    if(getContext()!=null){
                                        Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    shareApp(msg.obj.toString());
                                }
                            }catch (Exception e){
                                Log.e("TAG", e.toString(), e);
                            }
                        }
                    }, getContext());
                }
            });
        }
    }

    /**
     * Opens the Facebook share dialog with a link to the app's store page and a quote built from
     * the promo code.
     */
    private void shareApp(String code){

        com.facebook.share.widget.ShareDialog.show(this, new com.facebook.share.model.ShareLinkContent.Builder()
        .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName()))
        .setQuote(getString(R.string.share_app, code, ""))
        .build());
    }


    /**
     * Keeps Nodes that pass matchFilter, and keeps user locations when users or all are on. Any
     * other item type is dropped, the order is kept, and a null list gives an empty result.
     */
    public List<Object> filterItems(List<Object> items, Boolean showNodes, Boolean showAll, Boolean showRecents, Boolean showUsers){

        List<Object> result = new ArrayList<>();

        if(items!=null)
            for (Object item : items ){
                if(item instanceof Node && ((Node)item).matchFilter(showNodes, showAll, showRecents, showUsers)){
                    result.add(item);
                }else if(item instanceof ExternalUserLocation && (showUsers || showAll)){
                    result.add(item);
                }
            }
        return result;
    }

    /**
     * Rebuilds the list from nodes and, only when the profile has showPosition 1, user locations.
     * It filters them with the current flags, sorts them by distance and hands the result to the
     * adapter.
     */
    private void updateNodesList() {

        items = new ArrayList<>();
        if(nodeList!=null && nodeList.getNodeList()!=null) items.addAll(nodeList.getNodeList());

        Boolean uploadLocationOn;
        // With no profile loaded, users are left out of the list.
        if(NewProfileActivity.userProfile!=null && NewProfileActivity.userProfile.getShowPosition() == 1) {
            uploadLocationOn = true;
        } else {
            uploadLocationOn = false;
        }

        if(userLocations!=null && uploadLocationOn){items.addAll(userLocations);};

        List<Object> actualItems = filterItems(items, filterNodes, filterAll, filterRecent, filterUsers);
        // Ascending by distance in meters; an item of neither type counts as -1 and sorts first.
        // Example: items at 300 m, 50 m and 1200 m come out as 50, 300, 1200.
        Collections.sort(actualItems, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDistance(o1, o2);
            }

            private Integer getDistance(Object x){
                if( x instanceof  Node){
                    return ((Node)x).getDistanceToCallPositionInMeters();
                }else if(x instanceof ExternalUserLocation){
                    return ((ExternalUserLocation)x).getDistanceToCallPositionInMeters();
                }else return -1;
            }
            public int compareByDistance(Object x, Object y) {

                return getDistance(x).compareTo(getDistance(y));
            }
        });

        // Filling the list hides the two layouts that hideAllNodes shows while the map is zoomed
        // out.
        blankLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);


        // First call only: creates the adapter with a row-tap callback and sets up the
        // RecyclerView once.
        if(nodesAdapter==null) {
            Log.i("TAG","nodesAdapter.init");
            nodesAdapter = new NodesListAdapter(getContext(), getHomeActivity(), actualItems, (item, pos) -> {

                if(item instanceof Node){
                    Node node = (Node)item;
                    if(nodesOverlay != null) {
                        for(ClusterMarker marker : nodesOverlay.getMarkers()){
                            // A tapped row looks for the marker with the same node id, or user id,
                            // and calls showInfoWindow() on the first match. The sheet then collapses and the
                            // map zooms to level 20.
                            if(((CustomInfoWindow) marker.getInfoWindow()).getNode().getIdNode().equals(node.getIdNode())){
                                marker.showInfoWindow();
                                break;
                            }
                        }
                    }
                } else if(item instanceof ExternalUserLocation) {
                    ExternalUserLocation userLocation = (ExternalUserLocation)item;
                    if(usersOverlay != null) {
                        for(ClusterMarker marker : usersOverlay.getMarkers()){
                            // User rows match markers by user id, in the same way node rows match
                            // by node id.
                            if(((CustomInfoWindow) marker.getInfoWindow()).getUserLocation().getUserId().equals(userLocation.getUserId())){
                                marker.showInfoWindow();
                                break;
                            }
                        }
                    }

                }

                // After the matching bubble opens, the sheet collapses so the map is visible, and
                // then the camera flies to the item at zoom 20.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                animateToObject(item);
            });

            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            list.setLayoutManager(manager);
            list.setItemAnimator(new DefaultItemAnimator());
            // Added only here, on first creation; adding a decoration on every update would stack
            // extra dividers.
            list.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 0));
            list.setAdapter(nodesAdapter);
        }
        else {
            Log.i("TAG","nodesAdapter.update");
            // Later calls swap the items in the same adapter and refresh all rows.
            nodesAdapter.setItems(actualItems);
            nodesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * INVISIBLE, not GONE, keeps each border's space, so the buttons do not shift when a filter
     * changes.
     */
    private void updateFilterBorders(){
        if(filterAll) {
            all_filter_border.setVisibility(View.VISIBLE);
        } else {
            all_filter_border.setVisibility(View.INVISIBLE);
        }
        if(filterNodes) {
            nodes_filter_border.setVisibility(View.VISIBLE);
        } else {
            nodes_filter_border.setVisibility(View.INVISIBLE);
        }
        if(filterUsers) {
            users_filter_border.setVisibility(View.VISIBLE);
        } else {
            users_filter_border.setVisibility(View.INVISIBLE);
        }
        if(filterRecent) {
            recent_filter_border.setVisibility(View.VISIBLE);
        } else {
            recent_filter_border.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs rootView, which buildUi sets before calling here. The filter borders are drawn from
     * the current flags before the sheets are attached.
     */
    private void setupBottomSheets() {
        final LinearLayout layoutBottomSheet = rootView.findViewById(R.id.bottom_sheet);
        final LinearLayout layoutFilterSheet = rootView.findViewById(R.id.map_filter_sheet);


        updateFilterBorders();


        bottomSheet = BottomSheetBehavior.from(layoutBottomSheet);
        filterSheet = BottomSheetBehavior.from(layoutFilterSheet);


        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);



        // Moves the show-list button when the sheet is hidden or expanded; the collapsed, dragging
        // and settling states leave its margins as they are.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                Log.i("TAG", "bottomSheet:" + bottomSheet.getY());
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                            setMargins(showListButton, 0, 0, 15, 15);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                            // Bottom margin of 135 dp when expanded versus 15 dp when hidden; at
                            // density 2.0 that is 270 px versus 30 px.
                            setMargins(showListButton, 0, 0, 15, 135);
                        break;
                }
            }

            // Uses the system display density, not the fragment's own resources.
            private int toPx(int dp) {
                final float d = Resources.getSystem().getDisplayMetrics().density;
                return (int) (dp * d);
            }

            // Views whose layout params carry no margins are left untouched.
            private void setMargins (View v, int l, int t, int r, int b) {
                if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mMarginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mMarginLayoutParams.setMargins(toPx(l), toPx(t), toPx(r), toPx(b));
                    v.requestLayout();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });



    }

    /**
     * Shows the button when more markers seem needed, or keeps it if already shown, but only while
     * markers are visible. Example: when zoomed out, markersVisible is false and the button hides
     * even if a load is needed.
     */
    private void updateUpdateMarkersButton(){

        if((needToLoadMoreMarkers() || update_markers.getVisibility() == View.VISIBLE) && markersVisible){
            update_markers.setVisibility(View.VISIBLE);
        }else{
            update_markers.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the pending autocomplete search; each keystroke cancels it and schedules a new one.
     */
    Timer searchTimer;


    /**
     * Wires the search box: typing shows suggestions after a 350 ms pause, Done searches at once,
     * and picking a suggestion loads nodes around that place.
     */
    private void setupSearch(){
        final PlacesAutocompleteAdapter adapter = new PlacesAutocompleteAdapter(getContext(), getHomeActivity(), getLayoutInflater());

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The close button appears when there is text, but not while the progress bar
                // holds its place.
                if(!s.toString().isEmpty()){
                    if(progressBar.getVisibility() != View.VISIBLE) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }else{
                    closeButton.setVisibility(View.GONE);
                }
                // When offline, suggestions are neither requested nor cleared; only the close
                // button reacts.
                if (NetworkUtils.isConnectedToNetwork(getContext())) {
                    if (!s.toString().isEmpty() ) {
                        Log.i("TAG", "places.textChanged: " + s.toString());
                        // enabled gates the delayed filter. Clearing the text sets it to false, so
                        // a timer task that is already scheduled skips filtering.
                        adapter.enabled.set(true);

                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }
                            searchTimer = new Timer();
                            // Debounce: typing "a" and then "ab" within 350 ms cancels the first
                            // task, so only "ab" is filtered. The Timer thread posts to the UI
                            // thread before it touches the adapter.
                            searchTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (getHomeActivity() != null) {
                                        getHomeActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (adapter.enabled.get() && adapter!=null) {
                                                    adapter.getFilter().filter(s.toString());
                                                }
                                            }
                                        });
                                    }
                                }
                            }, 350);

                    } else {
                        Log.i("TAG", "places.text.empty: " + s.toString());
                        // Empty text clears the suggestions at once.
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        adapter.enabled.set(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        edit_text.addTextChangedListener(watcher);

        edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                Log.i("TAG", "onKey: "+actionId);
                // Done filters immediately, skipping the timer, and consumes the action; any other
                // action falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    adapter.enabled.set(true);
                    adapter.getFilter().filter(edit_text.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Select the correct location using the index of the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.i("TAG", "osmNames: click 1");

                    // The place is read before clear(), which drops the results that position
                    // points into.
                    PlacesAutocompleteAdapter.PlaceResult result = adapter.getPlace(position);
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    adapter.enabled.set(false);

                    hideKeyboard(getActivity());
                    // The watcher is detached while the chosen name is written; otherwise setText
                    // would start a new search and reopen the suggestions.
                    edit_text.removeTextChangedListener(watcher);
                    edit_text.setText(result.name);
                    edit_text.addTextChangedListener(watcher);

                    // Loads radius "30" around the chosen place and lets the camera move to the
                    // results.
                    loadNodesAndUsers(new GeoPoint(result.latitude, result.longitude), "30", "Autocomplete search", true, true);
                    Log.i("TAG", "osmNames: click 2");
                } catch (Exception e) {
                    Log.e("TAG", "osmNames: Error processing Places API URL", e);
                }
            }
        });
    }

    /**
     * Uses the focused view's window token; with no focused view, it falls back to a new View
     * created on the activity.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each view gets a new handler for fixes. locationHandled is reset so the first fix for this
     * view loads nodes. The shared helper is created once, and afterwards it is rebound and
     * reconnected.
     */
    private void startLocationUpdates(){
        Handler locationHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Messages without a Location in obj are ignored. The fix reaches VSUserLocation
                // even when getContext() is null, but the rest only runs when it is not.
                if(msg!=null && msg.obj!=null && msg.obj instanceof Location){
                    VSUserLocation.updateLocation((Location) msg.obj);
                    if(getContext()!=null){
                        try{
                            // A fix hides the question-mark hint that onGpsClick shows while
                            // waiting for a location.
                            hideInterrogation();
                            lastLocation = (Location) msg.obj;
                            // Tells CommunityFragment about the new fix.
                            CommunityFragment.onLocationUpdated();
                            if(!locationHandled){
                                // restart the background location service on the first fix
                                getContext().stopService(new Intent(getContext(), VSUserLocation.class));
                                getContext().startService(new Intent(getContext(), VSUserLocation.class));
                                Log.i("TAG", "Location handler_1");
                                locationHandled = true;
                                // The radius follows the visible map area; see getSearchRadius.
                                loadNodesAndUsers(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), getSearchRadius(), "new location", true, true);
                            }else{
                                Log.i("TAG", "Location handler_2");
                                // Later fixes only move the dot and the accuracy circle; nodes are
                                // not reloaded.
                                addLocationMarker();
                            }
                        }catch (Exception e){
                            Log.i("TAG", e.toString(), e);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                }
            }
        };
        locationHandled = false;
        if(locationHelper==null){
            locationHelper = new MyLocationListener(getContext(), getHomeActivity(), locationHandler);
        }else{
            locationHelper.setHandler(locationHandler);
            locationHelper.setContext(getContext());
            locationHelper.setActivity(getHomeActivity());
            locationHelper.connectClient();
        }
    }

    /**
     * Order: rootView is stored before setupBottomSheets reads it, the filter sheet is hidden
     * after both sheets are set up, and the map is configured and its listeners attached last.
     */
    private void buildUi(View rootView){

        Date now = new Date();
        this.rootView = rootView;

        // The user's own nodes are requested first; the reply refreshes the header.
        ServerApi.getUserNodeList(getContext(), new Handler(){
            @Override
            public void handleMessage(android.os.Message msg)
            {
                updateUi("build ui");
            }
        });

        setupBottomSheets();

        filterSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        hideProgress();
        setClickListeners();
        setupSearch();




        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        // Zoom is limited to the range 4 to 23 and starts at 6 over a fixed point. 6 is below the
        // zoom-10 threshold used by updateMarkerVisibility and by the filter buttons.
        mapView.setMaxZoomLevel(23.0);
        mapView.setMinZoomLevel(4.0);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);


        mapView.getController().setZoom(6.0);
        GeoPoint startPoint = new GeoPoint(40.132741, -4.03519);
        mapView.getController().setCenter(startPoint);
        setupMapListeners();

        Log.i("TAG", "buildUI.delta: "+ (new Date().getTime() - now.getTime()));

    }

    /**
     * List taps open items at zoom 20. Anything that is not a Node is cast to
     * ExternalUserLocation, so any other type would throw ClassCastException.
     */
    private void animateToObject(Object object){

        if(object instanceof Node){
            animateToNodeZoom((Node)object, 20);
        }else{
            animateToUserZoom((ExternalUserLocation)object, 20);
        }
    }

    /**
     * Pans without changing zoom, and sets animating so that the scroll this causes does not close
     * the bubble just opened.
     */
    private void animateToNode(final Node node){
        Log.i("TAG", "animate_node");
        animating = true;
        mapView.getController().animateTo(node.getGeoPoint(), mapView.getZoomLevelDouble(), null);
    }

    /**
     * Same as animateToNode, for a user marker.
     */
    private void animateToUser(final ExternalUserLocation location){
        Log.i("TAG", "animate_node");
        animating = true;
        mapView.getController().animateTo(location.getGeoPoint(), mapView.getZoomLevelDouble(), null);
    }
    private void animateToUserZoom(final ExternalUserLocation location, double zoom){
        Log.i("TAG", "animate_node");
        animating = true;
        mapView.getController().animateTo(location.getGeoPoint(), zoom, null);
    }

    /**
     * Unlike animateToNode, it does not set animating, so the scroll event that follows runs
     * hideBubbleInfoIfClustered as it would for a user scroll.
     */
    private void animateToNodeZoom(final Node node, double zoom){
        Log.i("TAG", "animate_node_zoom");
        mapView.getController().animateTo(node.getGeoPoint(), zoom, null);
    }

    /**
     * Flies to the fix at zoom 18 and re-checks the update button; without a fix, nothing happens.
     */
    private void animateToLocation(){
        if(lastLocation!=null){
            Log.i("TAG", "animate_location");
            mapView.getController().animateTo(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 18D, null);
            updateUpdateMarkersButton();
        }
    }

    /**
     * DelayedMapListener delivers zoom and scroll events after a 125 ms delay, so a burst of map
     * movement reaches these handlers in merged form rather than once per frame.
     */
    private void setupMapListeners(){
        mapView.setMapListener(new org.osmdroid.events.DelayedMapListener(new MapListener() {
            // Zoom changes only toggle marker visibility; the update button is rechecked on
            // scroll.
            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent e) {
                Log.i("TAG", "OSM.zoom: "+mapView.getBoundingBox().toString());
                updateMarkerVisibility();
                return true;
            }
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent e) {
                try {
                    // A scroll caused by a marker click only clears the flag. Any other scroll may
                    // close a bubble whose marker now sits inside a cluster.
                    if(animating) {
                        animating = false;
                    } else {
                        hideBubbleInfoIfClustered();
                    }

                    updateMarkerVisibility();
                    updateUpdateMarkersButton();
                    Log.i("TAG", "OSM.zoom: "+mapView.getZoomLevelDouble());
                    Log.i("TAG", "OSM.scroll: "+mapView.getZoomLevelDouble()+" "+mapView.getLatitudeSpanDouble());
                }catch (Exception ex){}
                return true;
            }
        }, 125));
    }



    /**
     * Zoom above 10 shows node markers, and 10 or below hides them. Example: 10.0 hides them and
     * 10.5 shows them.
     */
    private synchronized void updateMarkerVisibility(){

        if(mapView.getZoomLevelDouble() > 10){
            showAllNodes();
        }else{
            hideAllNodes();
        }
    }

    /**
     * Acts only on the change from visible to hidden: it shows the zoom-in layouts, hides the
     * update button and removes the nodes overlay.
     */
    private void hideAllNodes(){
        if(markersVisible) {
            markersVisible = false;
            blankLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            update_markers.setVisibility(View.GONE);
            if( nodesOverlay != null  ) {
                Log.i("TAG","hideAllNodes()");
                mapView.getOverlays().remove(nodesOverlay);
                // Re-applies the current center and zoom with a 0 duration after the overlay list
                // changes.
                recenterMap();
            }
        }

    }

    /**
     * Acts only on the change from hidden to visible. The overlay is added back only if it exists
     * and is not already on the map, so it is never added twice.
     */
    private void showAllNodes(){

        Log.i("TAG", "showAllNodes() 1");
        if(!markersVisible) {

            Log.i("TAG", "showAllNodes() 2");
            markersVisible = true;
            blankLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            updateUpdateMarkersButton();

            if( nodesOverlay != null  && !mapView.getOverlays().contains(nodesOverlay)) {
                Log.i("TAG", "showAllNodes() 3");
                mapView.getOverlays().add(nodesOverlay);
                recenterMap();
            }
        }
    }

    private void recenterMap(){
        mapView.getController().animateTo(mapView.getMapCenter(), mapView.getZoomLevelDouble(), 0L);
    }

    /**
     * Builds the current clusters. If the selected marker sits in a cluster of two or more, the
     * open bubble is dismissed. A null nodesOverlay ends in the caught exception.
     */
    private void hideBubbleInfoIfClustered(){
        try {
            for(Cluster cluster : nodesOverlay.buildClusters(mapView)) {
                if(cluster.getSize()>1){
                    for(int n=0; n<cluster.getSize();n++){
                        org.osmdroid.views.overlay.Marker m = cluster.getMarker(n);
                        if(m.equals(selectedMarker)){
                            Log.i("TAG", "hideBurbleInfoIfMarkerConvertCluster(): "+cluster.getSize()+" "+m.getTitle());
                            CustomInfoWindow.dismissCurrent();
                            return;
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e("TAG", e.toString());
        }

    }

    /**
     * Starts at construction, so the first 2.5 s after the fragment is created count as a fresh
     * load.
     */
    private Date lastMarkerLoad = new Date();

    /**
     * More than 2500 ms after the last marker load, it always answers true. Within that time, it
     * answers true only when there are no nodes or none of them lies in the visible bounds.
     * Example: 10 nodes with 3 on screen give 0.3 and false; 0 on screen give 0.0 and true.
     */
    private Boolean needToLoadMoreMarkers(){

        long ms = new Date().getTime() - lastMarkerLoad.getTime();
        Log.i("TAG", "needToLoadMoreMarkers(): "+ms);
        if(ms>2500){
            return true;
        }else{
            if(nodeList!=null && nodeList.getNodeList()!=null && nodeList.getNodeList().size()>0){

                org.osmdroid.util.BoundingBox bounds = mapView.getProjection().getBoundingBox();
                int count = 0;
                for(Node node : nodeList.getNodeList()){
                    if(bounds.contains(node.getGeoPoint()) ){
                        count++;
                    }
                }
                float found = ((float)count)/((float)(nodeList.getNodeList().size()));
                Log.i("TAG", "foundRate: "+found);

                if(found==0.0) {
                    return true;
                }else {
                    return false;
                }
            }else{
                return true;
            }
        }
    }



    /**
     * Taps and long presses on the empty map close the open bubble; returning false leaves the
     * event to other overlays.
     */
    private void addMapEventOverlay(){

        org.osmdroid.events.MapEventsReceiver mReceive = new org.osmdroid.events.MapEventsReceiver() {
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                CustomInfoWindow.dismissCurrent();
                return false;
            }

            public boolean longPressHelper(GeoPoint p) {
                CustomInfoWindow.dismissCurrent();
                return false;
            }
        };

        org.osmdroid.views.overlay.MapEventsOverlay touch = new org.osmdroid.views.overlay.MapEventsOverlay(getContext(), mReceive);
        mapView.getOverlays().add(touch);

    }

    /**
     * Rebuilds the nodes overlay from nodeList with the current filters. With no nodes, it shows
     * the zero-results dialog instead. With updateMap, it fits the camera to the drawn markers.
     * Unless an exception interrupts, it ends by redrawing the location marker, hiding the update
     * button and stamping lastMarkerLoad.
     */
    private void printNodesMarkers(Boolean updateMap){
        try{
            if(nodeList==null || nodeList.getNodeList()==null || nodeList.getNodeList().size()<=0){
                getHomeActivity().showReview(getString(R.string.zero_results_title), getString(R.string.zero_results), null);
                Log.i("TAG", "HomeDownload.printNodesMarkers: No NODES");
            }
            else{
                Log.i("TAG", "HomeDownload.printNodesMarkers: " +nodeList.getNodeList().size() );
                CustomInfoWindow.dismissCurrent();


                // The old overlay is removed first, so repeated prints do not stack overlays.
                if(nodesOverlay!=null){
                    mapView.getOverlays().remove(nodesOverlay);
                }

                nodesOverlay = new GridClusterOverlay(getContext());
                Bitmap bMap = ((BitmapDrawable)android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.blue_dot, null)).getBitmap();
                nodesOverlay.setIcon(bMap);
                // Cluster label text is 12 scaled by the display density; at density 3.0 that is
                // 36 px.
                nodesOverlay.getTextPaint().setTextSize(12 *  getResources().getDisplayMetrics().density);
                nodesOverlay.anchorV = 1f;
                nodesOverlay.textAnchorU = 0.5f;
                nodesOverlay.textAnchorV = 0.5f;

                mapView.getOverlays().add(nodesOverlay);


                Date now = new Date();
                int count = 0;
                // The bounds start at the int extremes, so the first drawn node sets all four.
                // Example: nodes at latitudes 40.1 and 40.3 give minLat 40.1 and maxLat 40.3. Only
                // nodes that pass the filter widen the box.
                double minLat = Integer.MAX_VALUE;
                double maxLat = Integer.MIN_VALUE;
                double minLng = Integer.MAX_VALUE;
                double maxLng = Integer.MIN_VALUE;


                for (final Node validNode: nodeList.getNodeList()) {

                    // Nodes without coordinates are logged and skipped, so they never count toward
                    // the bounds.
                    if(validNode.getLat()!=null && validNode.getLng()!=null){

                        // Same filter test that the list uses, so the map and the list show the
                        // same nodes.
                        if(validNode.matchFilter(filterNodes, filterAll, filterRecent, filterUsers)) {
                            count++;

                            final ClusterMarker markerNode = new ClusterMarker(mapView);
                            markerNode.setTitle(validNode.getName());
                            markerNode.setSnippet("");
                            markerNode.setPosition(validNode.getGeoPoint());
                            markerNode.setIcon(validNode.getPinMarker(getContext()));
                            markerNode.setImage(validNode.getPinMarker(getActivity()));

                            CustomInfoWindow bubble = new CustomInfoWindow(mapView);

                            bubble.setContext(getContext());
                            bubble.setActivity(getHomeActivity());
                            bubble.setNode(validNode);
                            // Tapping the bubble opens the node's detail screen.
                            bubble.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNodeInfo(validNode);
                                }
                            });


                            markerNode.setInfoWindow(bubble);

                            // Remembers the marker for hideBubbleInfoIfClustered, opens its bubble
                            // and pans with animating set; returning true stops the default marker
                            // handling.
                            markerNode.setOnMarkerClickListener((marker, map) -> {
                                Log.i("TAG", "marker click");
                                selectedMarker = markerNode;
                                marker.showInfoWindow();
                                animateToNode(validNode);
                                return true;
                            });

                            nodesOverlay.add(markerNode);



                            if (validNode.getLat() < minLat) minLat = validNode.getLat();
                            if (validNode.getLat() > maxLat) maxLat = validNode.getLat();
                            if (validNode.getLng() < minLng) minLng = validNode.getLng();
                            if (validNode.getLng() > maxLng) maxLng = validNode.getLng();

                        }

                    }else {
                        Log.e("TAG", "ERROR: can´t show node because not have location: "+validNode.toString());
                    }
                }


                long nowAgain= (new Date()).getTime();
                Log.i("TAG", " populateMarkerItems.delta: "+(nowAgain-now.getTime()));

                // Fits the camera only when at least one marker was drawn. Below zoom 10, it first
                // flies to the fix at zoom 18; a background thread then waits 2 s and posts
                // zoomToBoundingBox with a 150 px border on the UI thread. At zoom 10 or above, it
                // fits at once.
                if(count>0 && updateMap) {
                    org.osmdroid.util.BoundingBox outerBounds = new org.osmdroid.util.BoundingBox(maxLat, maxLng, minLat, minLng);
                    if(mapView.getZoomLevelDouble()<10) {

                        animateToLocation();

                        new Thread() {
                            public void run() {
                                try{
                                    Thread.sleep(2000);
                                }catch (InterruptedException e){
                                    e.printStackTrace();
                                }

                                if( getActivity() != null && mapView!=null)
                                    getActivity().runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        try {
                                            mapView.zoomToBoundingBox(outerBounds, true, 150);
                                        }catch (Exception ex){
                                            Log.e("TAG", ex.toString(), ex);
                                        }
                                    }
                                    });
                            }
                        }.start();
                    }else{
                        try {
                            mapView.zoomToBoundingBox(outerBounds, true, 150);
                        }catch (Exception ex){
                            Log.e("TAG", ex.toString(), ex);
                        }

                    }
                }else{
                    Log.i("TAG", "update_map");
                    // When nothing was drawn, it re-applies the current center and zoom instead of
                    // fitting.
                    if(updateMap) mapView.getController().animateTo(mapView.getMapCenter(), mapView.getZoomLevelDouble(), null);
                }
                // Adds the tap overlay that closes bubbles.
                addMapEventOverlay();
            }
            // Called for empty results too. It keeps the location dot at the bottom of the overlay
            // list after the overlays change.
            addLocationMarker();
            // Any completed print hides the update button; updateUpdateMarkersButton can bring it
            // back later.
            update_markers.setVisibility(View.GONE);

        // Stamped on every attempt, empty or not, which starts the 2.5 s grace period of
        // needToLoadMoreMarkers.
        lastMarkerLoad = new Date();
        }catch (Exception e){
            Log.e("TAG", e.toString(), e);
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Draws user locations only when users or all are on, the profile has showPosition 1 and the
     * user is signed in. When those conditions do not hold, the overlay is removed; an empty list
     * leaves the previous overlay on the map.
     */
    private void printUsersMarkers(){

        Log.i("TAG", "printUsersMarkers()");

        try{

            if( (filterUsers || filterAll) ) {

                User user = User.getInstance(getContext());
                Boolean uploadLocationOn;
                if(NewProfileActivity.userProfile!=null && NewProfileActivity.userProfile.getShowPosition() == 1 && user.isCurrentUser()) {
                    uploadLocationOn = true;
                } else {
                    uploadLocationOn = false;
                }

                if(!uploadLocationOn){
                    if(usersOverlay!=null){
                        mapView.getOverlays().remove(usersOverlay);
                    }
                }else if(userLocations==null || userLocations.size()<=0){
                    Log.i("TAG", "HomeDownload.printUsersMarkers(): No users");
                }else{
                    Log.i("TAG", "HomeDownload.printUsersMarkers(): " +userLocations.size() );


                    if(usersOverlay!=null){
                        mapView.getOverlays().remove(usersOverlay);
                    }

                    usersOverlay = new GridClusterOverlay(getContext());
                    usersOverlay.setGridSize(0);
                    Bitmap bMap = ((BitmapDrawable)android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.info, null)).getBitmap();
                    usersOverlay.setIcon(bMap);
                    usersOverlay.getTextPaint().setTextSize(12 *  getResources().getDisplayMetrics().density);
                    usersOverlay.anchorV = 1f;
                    usersOverlay.textAnchorU = 0.5f;
                    usersOverlay.textAnchorV = 0.5f;

                    mapView.getOverlays().add(usersOverlay);

                    for (final ExternalUserLocation externalUserLocation : userLocations) {

                        ClusterMarker markerUser = new ClusterMarker(mapView);

                        // actualUserMarker keeps the signed-in user's own marker for
                        // addLocationMarker.
                        if(user.getUserId().equals(externalUserLocation.getUserId())){
                            actualUserMarker = markerUser;
                        }

                        markerUser.setTitle(externalUserLocation.getUsername());

                        // The snippet comes from the hours since last connection: null shows "-",
                        // 0 shows the right-now text, and otherwise the hours are shown, so 5
                        // gives "5 h".
                        Long lastConnection = externalUserLocation.getHoursSinceLastConnection();

                        if(lastConnection==null){
                            markerUser.setSnippet(getString(R.string.last_connection)+": -");
                        }else if(lastConnection==0){
                            markerUser.setSnippet(getString(R.string.last_connection)+": "+getString(R.string.right_now));
                        }else {
                            markerUser.setSnippet(getString(R.string.last_connection)+": "+externalUserLocation.getHoursSinceLastConnection()+" h");
                        }


                        markerUser.setPosition(externalUserLocation.getGeoPoint());

                        CustomInfoWindow bubble = new CustomInfoWindow(mapView);
                        bubble.setUserLocation(externalUserLocation);
                        markerUser.setInfoWindow(bubble);
                        markerUser.setOnMarkerClickListener((marker, map) -> {
                            selectedMarker = markerUser;
                            marker.showInfoWindow();
                            animateToUser(externalUserLocation);
                            return true;
                        });


                        // Each user gets a fresh map_user_item view that is rendered into the
                        // marker icon; the avatar loads asynchronously into the same view.
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        final View myView = inflater.inflate(R.layout.map_user_item, null, false);

                        // The avatar request carries the photo reference together with the
                        // signed-in user's id and access token as query parameters.
                        String photoReference = "photo_reference=" + externalUserLocation.getPhoto_reference() + "&userId=" + user.getUserId() + "&accessToken=" + user.getAccessToken();

                        final CircleImageView iv_photo = (CircleImageView)myView.findViewById(R.id.iv_photo);

                        String url = "https://users.example/api/user_avatar?" + photoReference;


                        ImageLoader.getRequestManager(getHomeActivity().getApplicationContext())
                                .load(url)
                                .apply(AvatarUtils.getProfileOptions(getContext(), getHomeActivity(), externalUserLocation.getUsername()))
                                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        Log.i("TAG", "UserImageDownload failed "+externalUserLocation.getUsername());
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                                        Log.i("TAG", "UserImageDownload ok "+externalUserLocation.getUsername());
                                        // When the image arrives, the view is rendered again and
                                        // replaces the icon drawn before the image arrived.
                                        // Returning false lets Glide also set the drawable on
                                        // iv_photo.
                                        if(viewToDrawable(myView)!=null && iv_photo!=null && markerUser!=null) {
                                            iv_photo.setImageDrawable(resource);
                                            markerUser.setIcon(viewToDrawable(myView));
                                        }
                                        return false;
                                    }
                                }).into(iv_photo);


                        // The user's own marker opens the profile screen, or, with no profile
                        // loaded, shows the no-internet toast and refreshes the profile. Other
                        // users open ExternalUserActivity, with the data passed through its static
                        // fields, which are set before startActivity.
                        bubble.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if(user.getUserId().equals(externalUserLocation.getUserId())) {

                                    if(NewProfileActivity.userProfile!=null) {
                                        startActivity(new Intent(getContext(), NewProfileActivity.class));
                                    }
                                    else{
                                        if(getContext()!=null)
                                            Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                                        ServerApi.refreshActualUserProfile(getContext());
                                    }
                                }
                                else {
                                    ExternalUserActivity.avatar = null;
                                    try {
                                        // Reuses whatever iv_photo currently shows, whether or not
                                        // the avatar has loaded.
                                        ExternalUserActivity.avatar = iv_photo.getDrawable();
                                    }catch (Exception e){
                                        Log.e("TAG", e.toString(), e);
                                    }

                                    ExternalUserActivity.hoursSinceLastConnection = externalUserLocation.getHoursSinceLastConnection();
                                    ExternalUserActivity.userId = externalUserLocation.getUserId();
                                    ExternalUserActivity.points = externalUserLocation.getPoints();
                                    ExternalUserActivity.userLevel = externalUserLocation.getLevel();
                                    ExternalUserActivity.photoReference = externalUserLocation.getPhoto_reference();
                                    ExternalUserActivity.username = externalUserLocation.getUsername();
                                    Intent intent = new Intent(getContext(), ExternalUserActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });


                        // The marker is added only when the view rendered; if viewToDrawable
                        // returns null, that user is not shown.
                        Drawable markerDrawable = viewToDrawable(myView);
                        if(markerDrawable!=null) {
                            markerUser.setIcon(markerDrawable);
                            usersOverlay.add(markerUser);
                        }
                    }
                }
            }
            else {
                if(usersOverlay!=null){
                    mapView.getOverlays().remove(usersOverlay);
                }
                Log.i("TAG", "HomeDownload.printUsersMarkers() filter disabled " );
            }

        }catch (Exception e){
            Log.e("TAG", e.toString(), e);
            com.crashlytics.android.Crashlytics.logException(e);
        }

    }

    /**
     * Draws ServerApi.places. Places without a geo point are skipped, and an exception for one
     * place skips only that place. Tapping a marker hands the place to EventList through a static
     * field and opens it. With no places, the old overlay stays.
     */
    private void printPlacesMarkers(){

        Log.i("TAG", "printPlacesMarkers()");

        try{

            if(ServerApi.places!=null && ServerApi.places.size()>0){

                Log.i("TAG", "printPlacesMarkers() "+ServerApi.places.size());
                if(placesOverlay!=null){
                    mapView.getOverlays().remove(placesOverlay);
                }

                placesOverlay = new GridClusterOverlay(getContext());
                placesOverlay.setGridSize(0);
                Bitmap bMap = ((BitmapDrawable)android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.info, null)).getBitmap();
                placesOverlay.setIcon(bMap);
                placesOverlay.getTextPaint().setTextSize(12 *  getResources().getDisplayMetrics().density);
                placesOverlay.anchorV = 1f;
                placesOverlay.textAnchorU = 0.5f;
                placesOverlay.textAnchorV = 0.5f;

                mapView.getOverlays().add(placesOverlay);

                int index = -1;
                for (final Place place : ServerApi.places) {
                    index++;
                    try{
                        ClusterMarker placeMarker = new ClusterMarker(mapView);

                        placeMarker.setTitle("asd");
                        placeMarker.setSnippet("asd 2");
                        GeoPoint geoPoint = place.getGeoPoint();
                        if (geoPoint != null) {
                            placeMarker.setPosition(geoPoint);
                            CustomInfoWindow bubble = new CustomInfoWindow(mapView);
                            bubble.setOffset(index);
                            placeMarker.setInfoWindow(bubble);
                            // The marker click opens the place's event list instead of a bubble;
                            // returning true stops the default handling.
                            placeMarker.setOnMarkerClickListener((marker, map) -> {
                                EventList.place = place;
                                startActivity(new Intent(getContext(), EventList.class));
                                return true;
                            });

                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            final View myView = inflater.inflate(R.layout.map_user_item, null, false);
                            final CircleImageView iv_photo = (CircleImageView) myView.findViewById(R.id.iv_photo);
                            // Places with a main event get the event color and a 3 dp border;
                            // others get the primary color and a 2 dp border.
                            if(place.someMainEvent()){
                                iv_photo.setBorderColor(getResources().getColor(R.color.colorEvent));
                                iv_photo.setBorderWidth(dpToPx(3, getContext()));
                            }else{
                                iv_photo.setBorderColor(getResources().getColor(R.color.colorPrimary));
                                iv_photo.setBorderWidth(dpToPx(2, getContext()));
                            }
                            placeMarker.setIcon(viewToDrawable(myView));
                            placesOverlay.add(placeMarker);
                        }
                    } catch (Exception ex) {
                    }
                }
            }else{
                Log.i("TAG", "printPlacesMarkers() no places");
            }


        }catch (Exception e){
            Log.e("TAG", "printPlacesMarkers() "+e.toString(), e);
            com.crashlytics.android.Crashlytics.logException(e);
        }

    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds. Example: 3 dp at 480 dpi is 3 × 3
     * = 9 px; at 420 dpi, 7.875 rounds to 8.
     */
    public static int dpToPx(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float pixels = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(pixels);
    }

    /**
     * Renders a view that is not in any layout: it measures the view unconstrained to its natural
     * size, lays it out at the origin and takes a bitmap from its drawing cache. Any exception
     * returns null, which the user marker code checks for.
     */
    private Drawable viewToDrawable(View view){
        Drawable drawable;
        try{
            view.setDrawingCacheEnabled(true);

            view.measure(View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            drawable = new BitmapDrawable(getResources(), bitmap);

        }catch (Exception e){
            drawable = null;
            Log.e("TAG", e.toString(), e);
        }
        return drawable;
    }

    /**
     * Replaces the location dot and the accuracy circle at lastLocation, then moves the dot
     * overlay to index 0 so it is drawn beneath the markers. Without a fix, it only logs.
     */
    private void addLocationMarker(){
        try {
            if(lastLocation!=null ){
                if(actualUserMarker!=null)
                    Log.i("TAG", "addLocationMarker() actualUSerMarker "+actualUserMarker.isInfoWindowShown());
                else
                    Log.i("TAG", "addLocationMarker() null");
                Log.i("TAG", "addLocationMarker() ok "+lastLocation.getAccuracy());



                if (locationMarkers != null) mapView.getOverlays().remove(locationMarkers);
                GeoPoint startPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

                OverlayItem marker = new OverlayItem("", "", startPoint);
                marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                Drawable locationMarker = getContext().getResources().getDrawable(R.drawable.location_marker);
                marker.setMarker(locationMarker);
                ArrayList<OverlayItem> markersList = new ArrayList<>();
                markersList.add(marker);


                if(locationCircle!=null){
                    mapView.getOverlays().remove(locationCircle);
                    mapView.invalidate();
                }

                // The circle takes the fix's accuracy, which Location reports in meters.
                locationCircle = new CircleOverlay(new GeoPoint(lastLocation), (float)lastLocation.getAccuracy());
                mapView.getOverlays().add(locationCircle);

                locationMarkers = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(markersList, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
                {
                    @Override
                    public boolean onItemSingleTapUp(final int pIndex, final OverlayItem pItem)
                    {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(final int pIndex, final OverlayItem pItem)
                    {
                        return true;
                    }
                }, getContext());
                // keep the location markers as the bottom overlay
                org.osmdroid.views.overlay.Overlay firstOverlay = mapView.getOverlays().get(0);
                // Swap: the dot takes index 0, and the overlay that was there moves to the end.
                // Example: [nodes, places, circle] becomes [dot, places, circle, nodes]. An empty
                // list makes get(0) throw, and the exception is caught below.
                mapView.getOverlays().set(0, locationMarkers);
                mapView.getOverlays().add(firstOverlay);
            }else{
                Log.i("TAG", "addLocationMarker() null");
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    /**
     * Last node matched by SSID from nodeList, checked before scanning the list again; the reload
     * in onResume clears it.
     */
    private Node connectedNode;

    /**
     * Lookup order: the user's own nodes, the cached connectedNode, ServerApi.selectedNode, and
     * then a scan of nodeList that caches its hit. Returns null when nothing matches or nodeList
     * is null or empty.
     */
    private Node getConnectedNodeBySsid(String ssid){

        Node userNode = ServerApi.getUserNodes(getContext()).getActualUserNode(ssid, null, getContext());

        if(userNode!=null){
            Log.i("TAG", "getConnectedNodeBySSID_1");
            return userNode;
        }else if(connectedNode!=null && connectedNode.getSsid().equals(ssid)){
            Log.i("TAG", "getConnectedNodeBySSID_2");
            return connectedNode;
        }
        else if(ServerApi.selectedNode!=null && ServerApi.selectedNode.getSsid().equals(ssid)){
            Log.i("TAG", "getConnectedNodeBySSID_3");
            return ServerApi.selectedNode;
        }
        else if(nodeList!=null && nodeList.getNodeList()!=null){
            for (Node node : nodeList.getNodeList()) {
                if(node.getSsid().equals(ssid)){
                    connectedNode=node;
                    Log.i("TAG", "getConnectedNodeBySSID_4");
                    return node;
                }
            }
            return null;
        }else {
            return null;
        }
    }

    /**
     * Sets the header from the network type: WiFi shows the SSID, mobile shows the operator name,
     * and anything else shows the red disconnected text. It then finds the node for this
     * connection, sets connectionState and the button text from it, and refreshes the drawer. The
     * sender only labels the logs.
     */
    private void updateUi(final String sender) {

        try{
            Date now = new Date();

            if (NetworkUtils.getNetworkType(getActivity())==NetworkUtils.wifiNetworkType || NetworkUtils.getNetworkType(getActivity())==NetworkUtils.mobileNetworkType) {
                String networkName;
                if(NetworkUtils.getNetworkType(getActivity())==NetworkUtils.wifiNetworkType) {
                    networkName = NetworkUtils.getConnectedWifiName(getActivity());
                    connectionText.setVisibility(View.VISIBLE);
                    connectionText.setText(getString(R.string.connected));
                    mainText.setText(networkName);
                    mainText.setTextColor(getResources().getColor(R.color.text_color));
                    mainText.setTextSize(17);
                }
                else
                {
                    networkName = NetworkUtils.getNetworkOperatorName(getActivity());
                    connectionText.setVisibility(View.VISIBLE);
                    connectionText.setText(getString(R.string.connected));
                    mainText.setText(networkName);
                    mainText.setTextColor(getResources().getColor(R.color.text_color));
                    mainText.setTextSize(17);
                }

                Node manageNode;

                Date first = new Date();

                String imei = getImei();

                // On mobile with a readable IMEI, the user's node is looked up by IMEI and then by
                // MAC address with the fixed "-1" SSID argument. Otherwise it is looked up by the
                // network name, which on mobile is the operator name.
                if(imei!=null && NetworkUtils.getNetworkType(getContext()) == NetworkUtils.mobileNetworkType){

                    NodeList userNodes = ServerApi.getUserNodes(getContext());
                    manageNode = userNodes.getActualUserNodeByIMEI(imei, getContext());
                    if(manageNode==null){
                        manageNode = userNodes.getActualUserNode("-1", getMacAddress(), getContext());
                    }

                }else{
                    manageNode = getConnectedNodeBySsid(networkName);
                }

                Date last = new Date();

                // The user's own nodes take precedence over nodes connected from the app. Type "3"
                // nodes are also marked connected with the current BSSID in both cases.
                if(manageNode!=null && manageNode.isOfActualUser(getContext())) {
                    if(manageNode.getType().equals("3")) {
                        manageNode.setNodeAsConnected(getContext(), getConnectedBssid());
                    }
                    Log.i("TAG", "Manage node: "+manageNode.toString());
                    buttonText.setText(getString(R.string.button_status_2)+"   ");
                    buttonImage.setVisibility(View.GONE);
                    connectionState = 2;
                }else if(manageNode!=null && manageNode.isNodeConnectedFromApp(getContext())) {
                    if(manageNode.getType().equals("3")) {
                        manageNode.setNodeAsConnected(getContext(), getConnectedBssid());
                    }
                    buttonText.setText(getString(R.string.button_status_1)+"   ");
                    buttonImage.setVisibility(View.GONE);
                    connectionState = 1;
                }else{
                    buttonText.setText(getString(R.string.button_status_0));
                    buttonImage.setVisibility(View.VISIBLE);
                    connectionState = 0;
                }

                Log.i("TAG", "SelfNodeCheck.delta_1: "+(new Date().getTime()- first.getTime()));
                Log.i("TAG", "SelfNodeCheck.delta_2: "+(new Date().getTime()- last.getTime()));

            } else {
                connectionText.setVisibility(View.GONE);

                mainText.setText(getString(R.string.disconnected));
                mainText.setTextSize(18);
                mainText.setTextColor(getResources().getColor(R.color.status_red));

                buttonText.setText(getString(R.string.button_status_0));
                buttonImage.setVisibility(View.VISIBLE);
                connectionState = 0;

            }

            // Runs after either branch, so the drawer is refreshed on every successful call.
            AppHomeActivity.refreshDrawer();

        Log.i("TAG", "updateUI.delta: "+ (new Date().getTime() - now.getTime())+" "+sender);

        }catch (Exception e){
            com.crashlytics.android.Crashlytics.log("Update UI FROM: "+sender);
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e("TAG", e.toString(), e);
        }


    }
    /**
     * Reads the wlan0 interface's hardware address as upper-case hex pairs joined by colons; for
     * example, bytes 0x0A and 0xFF give "0A:FF". A null address returns an empty string, and a
     * missing wlan0 interface or an exception returns the fixed default.
     */
    public static String getMacAddress(){
        try{
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] addrBytes = networkInterface.getHardwareAddress();
                if (addrBytes == null) {
                    return "";
                }

                StringBuilder sb = new StringBuilder();

                for (byte d : addrBytes) {
                    sb.append(String.format("%02X:", d));
                }

                if (sb.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString().toUpperCase();
            }
        }catch (Exception e){}
        return "02:00:00:00:00:00";
    }

    /**
     * Returns null when the WiFi info cannot be read.
     */
    private String getConnectedBssid(){
        try{
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getBSSID();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Returns null without READ_PHONE_STATE or on any exception. API 26 and above use getImei;
     * older releases use getDeviceId.
     */
    private String getImei(){
        try{

            if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.i("TAG", "getImei: ask permision OK");
            } else {
                return null;
            }

            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getImei();
            }else{
                return telephonyManager.getDeviceId();
            }

        }catch(Exception e){
            return null;
        }
    }

    /**
     * Finds the scan result whose BSSID matches the connected one, ignoring case, and maps its dBm
     * level to the range 1 to 4: calculateSignalLevel with 4 levels gives 0 to 3, plus one.
     * Returns 0 with no context, no WiFi manager, no match or an exception such as a null BSSID.
     */
    public int getWifiSignalLevel(Context context){
        if(context!=null)
            try{
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager==null) return 0;
                for(ScanResult result : wifiManager.getScanResults()){
                    if(result.BSSID.toUpperCase().equals(getConnectedBssid().toUpperCase())){
                        Log.i("TAG", "getNodeSignal level: "+result.level);
                        return 1+WifiManager.calculateSignalLevel (result.level, 4);
                    }
                }
                return 0;
            }catch(Exception e){
                return 0;
            }
        else return 0;
    }

    /**
     * True when the location permission is missing, location is turned off, or no fix has arrived.
     */
    private Boolean needsGps(){
        if(locationHelper.hasLocationPermission()==false || locationHelper.isLocationEnabled(getContext())==false || lastLocation==null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Without GPS, it reconnects the location client, forgets the fix, resets locationHandled so
     * the next fix reloads nodes, and shows the hint. With GPS, it flies to the fix.
     */
    private void onGpsClick(){
        if(needsGps()){
            Log.i("TAG", "gpsButtonClick_1");
            locationHelper.connectClient();
            lastLocation=null;
            locationHandled = false;
            showInterrogation();
        }else {
            Log.i("TAG", "gpsButtonClick_2");
            hideInterrogation();
            animateToLocation();
        }
    }

    /**
     * Static entry for other screens; it does nothing when no fragment exists.
     */
    public static void addWifiFromView(View view){
        if(instance!=null) {
            instance.addWifi(view);
        }
    }


    /**
     * Emulators get only an information dialog. Otherwise connectionState picks the flow: 0 starts
     * adding a network, 1 opens the node matched by SSID, and 2 opens the user's own node, looked
     * up by IMEI and then by MAC address.
     */
    private void addWifi(View view){

        ServerApi.checkConnectivity();
        if(AvatarUtils.isEmulator()){
            getHomeActivity().showReview(getString(R.string.information), getString(R.string.emulator_detected), null);
        }else {
            String networkName = NetworkUtils.getConnectedWifiName(getContext());

            if (connectionState == 0) {
                addWifiClick(getHomeActivity(), getContext());
            } else if (connectionState == 1) {
                Node node = getConnectedNodeBySsid(networkName);
                showNodeInfo(node);
            } else {
                try{
                    String imei = getImei();

                    Node node = ServerApi.getUserNodes(getContext()).getActualUserNode(networkName, imei, getContext());
                    if(node==null){
                        node = ServerApi.getUserNodes(getContext()).getActualUserNode(networkName, getMacAddress(), getContext());
                    }
                    showNodeInfo(node);
                }catch(Exception e){
                    Log.e("TAG", e.toString(), e);
                }
            }
        }
    }

    /**
     * Uses the selected background whenever a narrower filter is active.
     */
    private void updateFilterButton(){
        if(!filterAll) {
            filterButton.setBackground(getResources().getDrawable(R.drawable.floatbuttonselected));
        }else{
            filterButton.setBackground(getResources().getDrawable(R.drawable.floatbutton));
        }
    }

    private void setClickListeners() {

        // Opens the OpenStreetMap site for the map credit; failures, such as no browser, are
        // ignored.
        osm_credit.setOnClickListener(view -> {
            try{
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org"));
                startActivity(browse);
            }catch(Exception e){}

        });

        // Clearing the text runs the watcher: the close button hides and, when online, the
        // suggestions are cleared.
        closeButton.setOnClickListener(view -> {
            ButtonUtils.buttonClick(view);
            edit_text.setText("");
        });


        // Tapping the sheet header toggles between expanded and collapsed.
        bottom_header.setOnClickListener(view -> {
            if(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED ){
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }else{
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Refreshes places, then reloads nodes and users at the map center with the visible
        // radius. When the users filter is on but the profile hides the position, it asks first
        // and switches position sharing on, and the reload waits for the dialog.
        update_markers.setOnClickListener(view -> {

            ServerApi.getPlaces(getContext(), new Handler(){
                @Override
                public void handleMessage(android.os.Message msg)
                {
                    printPlacesMarkers();
                }
            });

            try{
                // With no profile loaded, this is false and the reload runs at once.
                Boolean uploadLocationOff = (NewProfileActivity.userProfile!=null && NewProfileActivity.userProfile.getShowPosition() == 0 && filterUsers);

                if(uploadLocationOff){

                    getHomeActivity().showReview(getString(R.string.information), getString(R.string.filter_user_loc_on), new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            ServerApi.getUserNodeList(getContext(), null);
                            update_markers.setVisibility(View.GONE);
                            loadNodesAndUsers(new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()), getSearchRadius(), "update click", true, true);
                        }
                    });


                    // Position sharing is switched on right away, before the dialog is answered,
                    // and the profile is then refreshed.
                    ServerApi.setPositionStatus("\"showPosition\":1",new Handler(){@Override
                    public void handleMessage(android.os.Message msg)
                    {try{ServerApi.refreshActualUserProfile(getContext());}catch (Exception e){Log.i("TAG", e.toString(),e);}}}, getContext());

                }else{
                    ServerApi.getUserNodeList(getContext(), null);
                    update_markers.setVisibility(View.GONE);
                    loadNodesAndUsers(new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()), getSearchRadius(), "update click", true, true);
                }
            }catch(Exception ex){
                com.crashlytics.android.Crashlytics.logException(ex);
                Log.e("TAG", ex.toString(), ex);
            }

        });

        addWiFiButton.setOnClickListener(view -> addWifi(view));

        gpsButton.setOnClickListener(view -> {
            edit_text.setText("");
            ButtonUtils.buttonClick(view);
            update_markers.setVisibility(View.GONE);
            // Stamping lastMarkerLoad keeps needToLoadMoreMarkers from answering true for the
            // next 2.5 s, so the camera moves that follow do not bring the update button back at
            // once.
            lastMarkerLoad = new Date();
            onGpsClick();
            // This is checked after onGpsClick, which may have cleared lastLocation, so a load
            // runs only while a fix is still known. It uses radius "5" and leaves the camera where
            // it is.
            if(lastLocation!=null) {
                loadNodesAndUsers(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), "5", "gps click", true, false);
            }
        });

        // Toggles the filter sheet between expanded and hidden.
        filterButton.setOnClickListener(view -> {

            ButtonUtils.buttonClick(view);

            if(filterSheet.getState() == BottomSheetBehavior.STATE_EXPANDED ){
                filterSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            }else{
                filterSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        });

        filter_all_button.setOnClickListener(view -> {
            // At zoom 10 or below the markers are hidden, so the filter change is refused with the
            // zero-results dialog.
            if(mapView.getZoomLevelDouble() <= 10) {
                getHomeActivity().showReview(getString(R.string.zero_results_title), getString(R.string.zero_results), null);
            } else {
                filterAll = true;
                filterNodes = false;
                filterUsers = false;
                filterRecent = false;
                refreshFilters();
            }
        });

        // Turns All off. If nodes are off, it shows nodes only; if both nodes and users are on, it
        // turns nodes off; with nodes on and users off, nothing else changes.
        filter_wifi_button.setOnClickListener(view -> {
            if(mapView.getZoomLevelDouble() <= 10) {
                getHomeActivity().showReview(getString(R.string.zero_results_title), getString(R.string.zero_results), null);
            } else {
                filterAll = false;
                if(!filterNodes) {
                    filterNodes = true;
                    filterUsers = false;
                } else if(filterUsers) {
                    filterNodes = false;
                }
                refreshFilters();
            }
        });

        // Checks run in order: sign-in when online, then connectivity, zoom, and position sharing.
        // Only the last two outcomes can turn the users filter on.
        filter_users_button.setOnClickListener(view -> {

            Double mapZoom = mapView.getZoomLevelDouble();
            User user = User.getInstance(getContext());
            Boolean connected = NetworkUtils.isConnectedToNetwork(getContext());
            Boolean uploadLocationOff = (NewProfileActivity.userProfile!=null && NewProfileActivity.userProfile.getShowPosition() == 0);

            if(connected && !user.isCurrentUser()) {
                AppHomeActivity.showRegisterDialog(getContext());
            }
            else if(!connected) {
                getHomeActivity().showReview(getString(R.string.error_internet_title), getString(R.string.no_internet), null);
                // When offline, the cached user locations are dropped.
                userLocations = null;
            }
            else if(mapZoom <= 10) {
                getHomeActivity().showReview(getString(R.string.zero_results_title_users), getString(R.string.zero_results_users), null);
            }
            else if(uploadLocationOff) {

                getHomeActivity().showReview(getString(R.string.information), getString(R.string.filter_user_loc_on), new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        filterAll = false;
                        filterNodes = false;
                        filterUsers = true;
                        refreshFilters();
                    }
                });

                // Position sharing is switched on immediately, while the filter change waits for
                // the dialog's confirmation.
                ServerApi.setPositionStatus("\"showPosition\":1",new Handler(){@Override
                public void handleMessage(android.os.Message msg)
                {try{ServerApi.refreshActualUserProfile(getContext());}catch (Exception e){Log.i("TAG", e.toString(),e);}}}, getContext());

            }
            else {
                filterAll = false;
                filterNodes = false;
                filterUsers = true;
                refreshFilters();
            }
        });

        // Toggles Recent. Turning it on clears All and, when neither nodes nor users are on, turns
        // both on; turning it off leaves the other flags as they are.
        filter_recent_button.setOnClickListener(view -> {
            if(mapView.getZoomLevelDouble() <= 10) {
                getHomeActivity().showReview(getString(R.string.zero_results_title), getString(R.string.zero_results), null);
            } else {
                if(!filterRecent) {
                    filterAll = false;
                    if(!filterNodes && !filterUsers) {
                        filterNodes = true;
                        filterUsers = true;
                    }
                    filterRecent = true;
                } else {
                    filterRecent = false;
                }
                refreshFilters();
            }
        });

        // The sheet opens only when nodes are loaded.
        showListButton.setOnClickListener(view -> {

            ButtonUtils.buttonClick(view);

            if( nodeList!=null && nodeList.getNodeList().size()>0 ) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

    }
    /**
     * Asks the server for update status. Replies with what 1 and what 2 show two different alerts,
     * passing true and false respectively as the fourth argument, and accepting either one opens
     * the store.
     */
    private void checkForAppUpdate() {
        synchronized (this){
            Date now = new Date();
            // Runs when no update has been reported yet or the last report is older than 30 × 1000
            // = 30000 ms. Only a reply with what 1 stamps lastUpdateCheck, so other replies leave
            // later broadcasts free to check again.
            if(lastUpdateCheck == null || (now.getTime() - lastUpdateCheck.getTime()) > 30 * 1000){
                ServerApi.initialCall(getContext(), new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        try {
                            if (msg.what == 0) {

                            } else if (msg.what == 1) {
                                lastUpdateCheck = new Date();
                                getHomeActivity().showAlert(getString(R.string.update_alert_title), getString(R.string.update_alert_content), new Handler(){
                                    @Override
                                    public void handleMessage(android.os.Message msg) {
                                        // Tries the store app's URI first; when no activity can
                                        // handle it, it falls back to the web store page.
                                        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |  Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getContext().getPackageName())));
                                        }
                                    }
                                },true, getString(R.string.Accept));

                            } else if (msg.what == 2) {
                                getHomeActivity().showAlert(getString(R.string.update_must_title), getString(R.string.update_must_content), new Handler(){
                                    @Override
                                    public void handleMessage(android.os.Message msg) {
                                        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |  Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getContext().getPackageName())));
                                        }
                                    }
                                },false,getString(R.string.continue_process));

                            }
                        } catch (Exception e) {
                            Log.e("TAG", e.toString(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Redraws the markers and moves the camera, then updates the list, the filter button and the
     * borders. An exception is logged and stops the remaining steps.
     */
    private void refreshFilters(){
        try {
            showNodesAndUsersInMap(true);
            updateNodesList();
            updateFilterButton();
            updateFilterBorders();
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }


    /**
     * Checks in order: a location fix, the server connectivity status, the network connection and
     * sign-in. Then an open WiFi network leads to OpenNodeSelectionActivity, a mobile connection
     * leads to AddWiFiActivity with nodeType "3", and anything else leads to
     * PublicPrivateNodeActivity.
     */
    public static void addWifiClick(BaseActivity activity, Context context){

        try {
            User user = User.getInstance(context);

            if (lastLocation==null) {
                activity.showReview(context.getString(R.string.no_gps_title), context.getString(R.string.no_gps), new Handler() {

                    @Override
                    public void handleMessage(android.os.Message msg) {
                        try {
                            // Uses the static instance for the context; when no fragment exists,
                            // the exception is caught and logged.
                            if (locationHelper.hasLocationPermission() == false || locationHelper.isLocationEnabled(instance.getContext()) == false) {
                                locationHelper.connectClient();
                            }
                        } catch (Exception e) {
                            Log.e("TAG", e.toString(), e);
                        }

                    }
                });
                Log.i("TAG", "add wifi click: not location");
            }
            else if (ServerApi.connectivityStatus.get() == 1) {
                activity.showReview(context.getString(R.string.error_internet_title), context.getString(R.string.wifi_ok_no_internet), null);
                Log.i("TAG", "add wifi click: not internet _ 2");
            }
            else if(!NetworkUtils.isConnectedToNetwork(activity))
            {
                activity.showReview(context.getString(R.string.error_internet_title), context.getString(R.string.error_internet), null);
                Log.i("TAG", "add wifi click: not internet");
            }
            else if (!user.isCurrentUser())
            {
                showRegisterDialog(context);
            }
            else if (NetworkUtils.isOpenWifiNetwork(context))
            {
                context.startActivity(new Intent(activity, OpenNodeSelectionActivity.class));
            }
            else
                {

                    // Clears AddWiFiActivity's static openType before either flow for non-open
                    // networks starts.
                    AddWiFiActivity.openType = null;

                    if(NetworkUtils.getNetworkType(context)==NetworkUtils.mobileNetworkType) {
                        Intent intent = new Intent(context, AddWiFiActivity.class);
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("nodeType", "3");
                        intent.putExtras(dataBundle);
                        context.startActivity(intent);
                    }else{
                        context.startActivity(new Intent(activity, PublicPrivateNodeActivity.class));
                    }
                }

        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e("TAG", e.toString(), e);
        }

    }

    /**
     * Custom dialog with no title, a transparent window and the cancel button hidden. Both close
     * areas dismiss it, and accept opens sign-in. Any exception, such as a missing view, skips the
     * dialog silently.
     */
    private static void showRegisterDialog(Context context){
        try{
            final Dialog dialog = new Dialog(context);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_new);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
            tv_name.setText(context.getString(R.string.register_alert_title));

            ImageView iv_logo = (ImageView) dialog.findViewById(R.id.iv_logo);
            iv_logo.setImageResource(R.drawable.review);
            TextView tv_desc = (TextView) dialog.findViewById(R.id.tv_desc);

            tv_desc.setText(context.getString(R.string.register_alert));
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);


            btn_cancel.setVisibility(View.GONE);
            final Button btn_accept = (Button) dialog.findViewById(R.id.btn_accept);
            btn_accept.setText(context.getString(R.string.continue_process));

            RelativeLayout closeDialog = (RelativeLayout) dialog.findViewById(R.id.closeClickHere);

            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG", "closeClickHere");
                    dialog.dismiss();
                }
            });

            RelativeLayout closeDialog2 = (RelativeLayout) dialog.findViewById(R.id.closeClickHere2);

            closeDialog2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG", "closeClickHere");
                    dialog.dismiss();
                }
            });

            btn_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context!=null) {
                        dialog.dismiss();
                        context.startActivity(new Intent(context, SignInActivity.class));
                    }
                }
            });

            dialog.show();

        }catch (Exception e){}

    }

    /**
     * The user's own nodes go to SelfNodeActivity as an intent extra, and other nodes go to
     * ExternalNodeActivity through its static field. A null node only refreshes the header.
     * Exceptions are swallowed.
     */
    private void showNodeInfo(Node node){

        try {

            if (node != null) {

                if (node.isOfActualUser(getContext())) {
                    Intent intent = new Intent(getActivity(), SelfNodeActivity.class);
                    intent.putExtra("ITEM", node);
                    startActivity(intent);
                } else {
                    ExternalNodeActivity.node = node;
                    startActivity(new Intent(getActivity(), ExternalNodeActivity.class));
                }
            } else {
                updateUi("showNodeInfoActivity");
            }
        } catch (Exception e) {
        }
    }

    private void hideInterrogation(){
        interrogation.setVisibility(View.GONE);
    }

    private void showInterrogation(){
        interrogation.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the radius in km, as a string, from the visible map's diagonal, rounded: 2600 m
     * gives 2.6, which rounds to "3"; 400 m rounds to 0 and returns the "1" minimum. Without a map
     * it returns "11", and on an exception it returns "1".
     */
    private String getSearchRadius(){

        try {
            if ( mapView == null ) {
                return "11";
            }
            Long distanceKm = Math.round(mapView.getBoundingBox().getDiagonalLengthInMeters() / 1000.0);
            if ( distanceKm < 1 ) {
                return "1";
            }
            else {
                return distanceKm.toString();
            }
        }
        catch (Exception ex) {
            return "1";
        }
    }

    /**
     * Central load path. Within 1 s of the last accepted call, it does nothing. With an unknown
     * network type or ServerApi reporting status 1, it offers nodes from the local database.
     * Otherwise it starts the nodes and users downloads, whose callbacks meet in checkDownloadEnd.
     */
    private void loadNodesAndUsers(GeoPoint mapCenter, String searchRadius, String sender, Boolean isFromList, Boolean updateMap){

        Date now = new Date();

        // ignore requests arriving less than a second after the previous one
        if(lastLoadRequest!=null && now.getTime() - lastLoadRequest.getTime() < 1000) {
            return;
        }
        // Stamped before the work, so a call that later fails still blocks calls for the next
        // second.
        lastLoadRequest = now;

        try{
            Log.i("TAG", "loadNodesAndUsers from: "+sender);

            Boolean unknownConnectivity = (NetworkUtils.getNetworkType(getActivity()) == NetworkUtils.unknownNetworkType || ServerApi.connectivityStatus.get() == 1);

            if (unknownConnectivity)
            {
                showNodesFromDb(mapCenter.getLatitude(), mapCenter.getLongitude(), updateMap);
            }
            else
            {
                showProgress();
                // Fresh counters for each call, so answers from an older load cannot complete a
                // newer one.
                AtomicInteger answered = new AtomicInteger(0);
                AtomicInteger succeeded = new AtomicInteger(0);

                // Does not hop threads itself; checkDownloadEnd posts its work to the UI thread.
                Handler.Callback usersCallback = message -> {

                    Log.i("TAG", "loadNodesAndUsers download end");

                    // A null obj keeps the previous user list.
                    if(message.obj!=null) {
                        userLocations = (List<ExternalUserLocation>)message.obj;
                    }

                    checkDownloadEnd(message, answered, succeeded, updateMap);
                    return true;

                };



                Handler.Callback nodesCallback = message -> {

                    try{
                        // Moves to the UI thread before replacing nodeList and touching views.
                        getHomeActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Log.i("TAG", "loadNodesAndUsers nodes download end "+message.obj);

                                String json = null;
                                if(message.obj!=null){
                                    json = (String)message.obj;
                                    // A reply that fails to parse or has zero results leaves
                                    // nodeList null, as downloadNodesFromServer set it, but it
                                    // still counts as an answer.
                                    NodeList parsedList = parseNodes(json);
                                    if(parsedList!=null) {

                                        Date now3 = new Date();

                                        // Sorted nearest first, so the scan in
                                        // getConnectedNodeBySsid meets the nearest node with a
                                        // given SSID first.
                                        Collections.sort(parsedList.getNodeList(), new Comparator<Node>() {
                                            public int compare(Node x, Node y) {
                                                return x.getDistanceToCallPositionInMeters().compareTo(y.getDistanceToCallPositionInMeters());
                                            }
                                        });

                                        Log.i("TAG", "loadNodesAndUsers short delta: "+(new Date().getTime() - now3.getTime()));

                                        nodeList = parsedList;
                                        Log.i("TAG", "loadNodesAndUsers download nodes: "+nodeList.getNodeList().size());
                                    }
                                }else{
                                    // With no body, it shows the update button so the user can
                                    // retry, and redraws the location dot.
                                    update_markers.setVisibility(View.VISIBLE);
                                    addLocationMarker();
                                }

                                checkDownloadEnd(message, answered, succeeded, updateMap);
                            }

                        });
                    }catch (Exception e){
                        Log.e("TAG", "loadNodesAndUsers: "+ e.toString(),e);
                    }

                    return true;
                };

                // The nodes request goes out first. downloadNodesFromServer sets nodeList to null
                // before sending it, so until the reply arrives every reader sees no nodes: the
                // list button does nothing and needToLoadMoreMarkers asks for more.
                downloadNodesFromServer(mapCenter, searchRadius, isFromList, nodesCallback);
                downloadUsers(mapCenter, usersCallback);

            }

            Log.i("TAG", "loadNodes.delta: " + (new Date().getTime() - now.getTime()));
        }catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    // shows the results once both the nodes and the users downloads have answered
    private synchronized void checkDownloadEnd(android.os.Message message, AtomicInteger answered, AtomicInteger succeeded, Boolean updateMap){
        Log.i("TAG", "HomeDownload.checkDownload");

        // A detached fragment drops the answer without counting it.
        if(getHomeActivity() !=null) {
            getHomeActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Each loadNodesAndUsers call makes its own pair of counters, and both
                    // download callbacks end here. The first answer only waits and the second
                    // decides. answered counts answers and succeeded counts answers with what == 1.
                    // Example: if nodes succeed and users fail, the first answer leaves 1/1 (wait)
                    // and the second leaves 2/1, which shows the server error instead of drawing.
                    // Only 2/2 redraws the map.
                    int responseCount = answered.incrementAndGet();
                    int okResponseCount;

                    if (message.what == 1) {
                        okResponseCount = succeeded.incrementAndGet();
                    }else{
                        okResponseCount = succeeded.get();
                    }
                    if(okResponseCount == 2 && responseCount == 2){
                        showNodesAndUsersInMap(updateMap);
                        hideProgress();
                    }else if(responseCount==2){
                        hideProgress();
                        Log.i("TAG", "HomeDownload.checkDownload FAIL "+okResponseCount);
                        getHomeActivity().showReview(getString(R.string.nodes_server_error_title),getString(R.string.nodes_server_error), null);
                        update_markers.setVisibility(View.GONE);
                    }else{
                        Log.i("TAG", "HomeDownload.checkDownload wait second download");
                    }
                }
            });
        }
    }

    /**
     * Wraps the center in a Location and searches with defaultRadius rather than the radius passed
     * for nodes.
     */
    private void downloadUsers(GeoPoint mapCenter, Handler.Callback usersCallback){
        Location loc = new Location("");
        loc.setLatitude(mapCenter.getLatitude());
        loc.setLongitude(mapCenter.getLongitude());

        ServerApi.getUsers(new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                usersCallback.handleMessage(msg);
            }
        }, loc, defaultRadius, getContext());
    }

    /**
     * Stamps lastLoadTime for the connectivity receiver's 10 s wait, copies the fix into
     * previousLocation, and clears nodeList before sending.
     */
    private void downloadNodesFromServer(GeoPoint mapCenter, String searchRadius, Boolean isFromList, Handler.Callback nodesCallback){
        lastLoadTime = new Date();

        if(lastLocation!=null){
            previousLocation = new Location("");
            previousLocation.setLatitude(lastLocation.getLatitude());
            previousLocation.setLongitude(lastLocation.getLongitude());
        }
        nodeList = null;
        ServerApi.downloadNodes(nodesCallback, mapCenter, searchRadius, defaultLimit);
    }

    /**
     * Returns the parsed list only for a success status, and saves it to the local database that
     * showNodesFromDb reads. Zero results, other statuses and parse errors return null.
     */
    private NodeList parseNodes(String json){
        NodeList result = null;

        try{

            ResponseStatus status = new ResponseStatus(json);

            Log.i("TAG", "parseItemsk");

            if (status.isSuccess()) {


                Log.i("TAG", "parseItems.ok" );
                result = JsonResultParser.parseNodeList(status.jsonObject.toString());
                SavedNodesModel.getInstance(getActivity()).saveAllNodes(result);

            } else if (status.status!=null && status.status.equals("ZERO_RESULTS")) {
                Log.i("TAG", "parseItems.no results");

            } else {
                Log.i("TAG", "parseItems. unknown");
            }

        }catch(Exception e){
            Log.i("TAG", "parseItems. unknown "+e.toString(), e);
        }

        return result;
    }


    /**
     * Asks first. On confirmation, it reads saved nodes within the visible radius around the
     * point. The reply replaces nodeList; an empty result shows the zero-results dialog, and
     * otherwise the markers and the list are redrawn. Users and the header are not touched.
     */
    private void showNodesFromDb(double lat, double lng, Boolean updateMap){

        getHomeActivity().showReview(getString(R.string.show_db_title), getString(R.string.show_db), new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                showProgress();
                SavedNodesModel.getInstance(getHomeActivity()).getNodesAroundMe(getSearchRadius(), lat, lng, new Handler(){@Override
                public void handleMessage(android.os.Message msg2){
                    // A detached fragment drops the reply.
                    if(getContext()!=null){
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgress();
                                getHomeActivity().dismissProgress();
                                nodeList = (NodeList)msg2.obj;
                                if(nodeList!=null && nodeList.getNodeList()!=null){
                                    Log.i("TAG", "nodes load from DB: "+nodeList.getNodeList().size());
                                }else{
                                    Log.i("TAG", "nodes load from DB: null");
                                }

                                if (nodeList==null || nodeList.getNodeList()==null || nodeList.getNodeList().size()<=0){

                                    getHomeActivity().showReview(getString(R.string.zero_results_title), getString(R.string.zero_results), null);
                                }else{
                                    printNodesMarkers(updateMap);
                                    updateNodesList();
                                }
                            }
                        });
                    }
                }});
            }
        });
    }

    /**
     * Users are drawn before nodes, so the addLocationMarker call at the end of printNodesMarkers
     * puts the dot beneath both overlays. The list and the header then follow the new data.
     */
    private void showNodesAndUsersInMap(Boolean updateMap){
        Log.i("TAG", "HomeDownload.showNodesAndUsersInMap()");
        printUsersMarkers();
        printNodesMarkers(updateMap);
        updateNodesList();

        updateUi("show nodes in map");
    }
}
