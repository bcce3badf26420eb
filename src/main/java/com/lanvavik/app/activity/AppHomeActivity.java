/*
 * Runs the main screen: a tabbed pager driven by a four-item bottom navigation bar, plus a side
 * drawer whose menu rows report clicks as Handler messages numbered 0 to 7. On the very first
 * launch it instead marks a preference, hands off to the welcome slider and finishes. initHome
 * stores the activity in static fields, so static helpers such as updateChatBadge,
 * refreshDrawerAsync, shareFromActivity and finishApp can reach it from other screens, but only
 * after initHome has run. Referral sharing chains a promo-code request, a contact load and a
 * choice dialog before any share intent is sent.
 */
package com.lanvavik.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.crashlytics.android.Crashlytics;
import com.vk.sdk.VKSdk;
import com.lanvavik.app.adapter.LeftMenuAdapter;
import com.lanvavik.app.custom.ButtonUtils;
import com.lanvavik.app.custom.ImageLoader;
import com.lanvavik.app.custom.TermsDialog;
import com.lanvavik.app.fragment.CommunityFragment;
import com.lanvavik.app.fragment.DownloadsFragment;
import com.lanvavik.app.fragment.MyNodesFragment;
import com.lanvavik.app.fragment.WalletFragment;
import com.lanvavik.app.firebase.CodeGenerator;
import com.lanvavik.app.handler.NetworkChangeHandler;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.model.Contact;
import com.lanvavik.app.model.SavedChatModel;
import com.lanvavik.app.model.User;
import com.lanvavik.app.service.ConnectionsEventService;
import com.lanvavik.app.service.ForegroundService;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.ChatServiceUtils;
import com.lanvavik.app.utility.ContactLoader;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppHomeActivity extends BaseActivity {

    /**
     * Built in setupNavigation; the tab listener and onActivityResult ask it for fragments, so it
     * must exist before any tab event arrives.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * Assigned only in updateDrawer, so it stays null until the first onResume; menuClick
     * tolerates that by swallowing the exception.
     */
    private DrawerLayout drawerLayout;
    private AHBottomNavigationViewPager viewPager;
    /**
     * Last position chosen in the bottom bar, 0 to 3.
     */
    private int selectedTab;
    /**
     * True for two seconds after the first back press; a second press inside that window exits.
     */
    private boolean exitPending;
    private AHBottomNavigation bottomNavigation;
    public static boolean isStarted = true;
    /**
     * Replaced by a new adapter on every updateDrawer call; static so refreshDrawer can redraw
     * rows without an activity reference.
     */
    private static LeftMenuAdapter drawerAdapter;
    /**
     * Set to this activity in initHome, which is why casts of it to Activity hold; it stays null
     * while only the first-launch path has run.
     */
    private static Context appContext;
    /**
     * Latest home instance used by the static helpers; like appContext it is assigned only in
     * initHome.
     */
    private static AppHomeActivity instance;
    /**
     * Lifecycle flags for other classes: isDestroyed turns false in onCreate and true in
     * onDestroy, isResumed follows onResume and onPause.
     */
    public static Boolean isDestroyed = true;
    public static Boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialised before either branch, so the SDK is ready even when the first-launch path
        // finishes this activity at once.
        VKSdk.initialize(getApplicationContext());
        isDestroyed = false;

        // The "isShow" flag is written before the welcome screen starts, so leaving the slider
        // early still skips it on the next launch.
        if (!isSliderShown()) {
            //start first time slider
            markSliderShown();
            // super.onCreate must run in both branches; the platform throws if an activity's
            // onCreate skips it.
            super.onCreate(savedInstanceState);
            Intent intent = new Intent(AppHomeActivity.this, WelcomeActivity.class);
            startActivity(intent);
            // finish removes this activity, so the welcome screen is not stacked on top of an
            // empty home.
            finish();
            // Scheduled after finish, so the task still fires three minutes later; it uses the
            // application context rather than this finished activity.
            scheduleDelayedCheck();
        } else {
            super.onCreate(savedInstanceState);
            // Closes any welcome screen still open before the home layout is built.
            WelcomeActivity.closeWelcome();
            initHome();
            ReviewDialogActivity.incrementReviewCounter(this);
        }

        // These two calls run on both launch paths, after the branch has chosen between welcome
        // and home.
        CodeGenerator.generate(this);

        VSOkHttpClient.testSignature();
    }

    /**
     * Ends the home activity from any caller; does nothing until initHome has stored appContext.
     */
    public static void finishApp() {
        if (appContext != null) {
            ((Activity) appContext).finish();
        }
    }

    //Start delayed check
    private void scheduleDelayedCheck() {
        // The TimerTask runs on the Timer's own background thread after 180000 ms, which is three
        // minutes, not on the main thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Only a user who is not signed in but has accepted the terms triggers
                    // onContextAttached; any failure in these checks is logged instead of killing
                    // the timer thread.
                    if (!User.getInstance(getApplicationContext()).isCurrentUser()
                            && TermsDialog.isAccepted(getApplicationContext())) {
                        onContextAttached(getApplicationContext());
                    }
                } catch (Exception e) {
                    Log.e("TAG", e.toString(), e);
                }
            }
        }, 180000);
    }

    // Called by the delayed check; currently does nothing.
    public void onContextAttached(Context context) {
    }

    @Override
    public void onDestroy() {
        // Clears the lifecycle flag and stops the shared chat timer before the platform teardown
        // runs.
        isDestroyed = true;
        ChatServiceUtils.stopTimer();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // The app-level chat timer gets the application context so it does not hold on to this
        // activity while paused.
        ChatServiceUtils.startAppTimer(this.getApplicationContext());
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        try {
            // The drawer is rebuilt without balance on every resume, so sign-in changes made on
            // other screens appear; balance is filled only through refreshDrawerAsync. Exceptions
            // here or in the fragment refreshes are swallowed so super.onResume always runs.
            updateDrawer(false);
            CommunityFragment.refreshOnResume();
            MyNodesFragment.refreshNodes();

        } catch (Exception ignored) {
        }
        super.onResume();
    }

    private void initHome() {
        Log.i("TAG", "AppHomeActivity.onCreate");
        // The start and end stamps cover only the setup before setTheme; the difference is logged
        // at the end of this method.
        final Date start = new Date();

        // Crash reporting starts first so failures later in this setup are reported.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        initConnectionHandler();

        // instance and appContext must be set before setupNavigation, which reads appContext for
        // the badge colour and reaches this activity through instance in updateChatBadge.
        instance = this;
        appContext = this;
        ServerApi.refreshActualUserProfile(appContext);
        // osmdroid settings are loaded from the default preferences before setContentView inflates
        // the layout.
        org.osmdroid.config.Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));

        Date end = new Date();
        long delta = end.getTime() - start.getTime();

        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(R.style.AppCustomTheme);
        setContentView(R.layout.activity_app_home);
        setupNavigation();

        // Select the tab requested by the caller
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // SELECTED_TAB_ID is 1-based and getInt yields 0 when it is absent, so 0 keeps the
            // default tab; for example, 3 selects bottom item index 2.
            int startIndex = b.getInt("SELECTED_TAB_ID");
            if (startIndex > 0) {
                bottomNavigation.setCurrentItem(startIndex - 1);
            }
        }

        Log.i("TAG", "AppHomeActivity.delta: " + delta);
    }

    private void markSliderShown() {
        // markSliderShown and isSliderShown share the private "slider" preferences file and its
        // "isShow" key; apply writes to disk asynchronously.
        SharedPreferences preferences = getSharedPreferences("slider", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isShow", true);
        editor.apply();
    }

    private Boolean isSliderShown() {
        SharedPreferences preferences = getSharedPreferences("slider", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install takes the first-launch path.
        return preferences.getBoolean("isShow", false);
    }

    private void initConnectionHandler() {
        // Created during onCreate, this Handler is bound to the main thread's looper, so
        // startConnectionService runs there; msg.what carries the connection type.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                startConnectionService(msg.what);
            }
        };
        new NetworkChangeHandler(handler, getApplicationContext(), true);
    }

    private void startConnectionService(int connType) {
        try {
            Intent startIntent = new Intent(getApplicationContext(), ForegroundService.class);
            startIntent.putExtra("connType", connType);
            // On Android 8.0 and later the service starts in the foreground only when
            // ConnectionsEventService asks for it; otherwise, and on older versions, plain
            // startService is used. Failures such as background-start restrictions are logged and
            // reported instead of crashing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ConnectionsEventService.shouldRunInForeground(this)) {
                startForegroundService(startIntent);
            } else {
                startService(startIntent);
            }
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Redraws the existing rows only; it neither rebuilds the adapter nor touches the header,
     * which refreshDrawerAsync does.
     */
    public static void refreshDrawer() {
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With getBalance true the header also shows revenue and saved amounts from stored wallet
     * values; with false it keeps whatever amounts are already shown.
     */
    private void updateDrawer(Boolean getBalance) {
        User usr = User.getInstance(appContext);
        Date startDelta = new Date();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) drawerLayout.getRootView().findViewById(R.id.list);
        // Menu rows report clicks by message code: 0 add Wi-Fi, 1 node connections, 2 downloads, 3
        // store page, 4 share, 5 help, 6 reset avatar screens, 7 conditions.
        drawerAdapter = new LeftMenuAdapter(getLayoutInflater(), appContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    HomeFragment.addWifiFromView(null);
                } else if (msg.what == 1) {
                    try {
                        // Node connections need a network; offline, the no-internet error appears
                        // instead.
                        if (NetworkUtils.isConnectedToNetwork(appContext)) {
                            Intent intent = new Intent(AppHomeActivity.this, NodesConnectionsActivity.class);
                            startActivity(intent);
                        } else {
                            showError(getString(R.string.error_internet_title),
                                    getString(R.string.no_internet), null);
                        }
                    } catch (Exception ignored) {

                    }
                } else if (msg.what == 2) {
                    Intent intent = new Intent(AppHomeActivity.this, DownloadsFragment.class);
                    startActivity(intent);
                } else if (msg.what == 3) {
                    if (NetworkUtils.isConnectedToNetwork(appContext)) {
                        Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store page out of the back stack, and the document
                        // and multiple-task flags open it in a task of its own.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                                            appContext.getPackageName())));
                        }
                    } else {
                        showError(getString(R.string.error_internet_title),
                                getString(R.string.no_internet), null);
                    }
                } else if (msg.what == 4) {
                    // Sharing is offered only to a signed-in user; guests get the register prompt.
                    if (usr.isCurrentUser()) {
                        loadReferralAndShare(instance);
                    } else {
                        showRegisterDialog(getHostActivity());
                    }
                } else if (msg.what == 5) {
                    Intent intent = new Intent(appContext, HelpActivity.class);
                    startActivity(intent);
                } else if (msg.what == 6) {
                    // Code 6 closes the drawer, resets the avatar screens, then refreshes the home
                    // and community fragments.
                    drawerLayout.closeDrawers();
                    AvatarUtils.resetScreens(getHostActivity());
                    HomeFragment.refreshFragment();
                    CommunityFragment.refreshIfVisible();
                    pagerAdapter.getCurrentFragment();
                } else if (msg.what == 7) {
                    Intent conditionsIntent = new Intent(appContext, ConditionsActivity.class);
                    startActivity(conditionsIntent);
                }
            }
        });
        drawerList.setAdapter(drawerAdapter);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);

        // The login row is in the guest part of the header; it opens sign-in and closes the
        // drawer.
        RelativeLayout loginBtn = (RelativeLayout) headerView.findViewById(R.id.login_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonUtils.buttonClick(loginBtn);
                Intent loginIntent = new Intent(appContext, SignInActivity.class);
                startActivity(loginIntent);
                drawerLayout.closeDrawers();
            }
        });

        User usrHeader = User.getInstance(this.getHostActivity());
        Date startDeltaPrefs = new Date();
        Log.i("TAG", "Login_test: usr.isCurrentUser() " + usrHeader.isCurrentUser() + " " + usrHeader.getUserId());
        // Guests see the login section; signed-in users see the profile section, which this branch
        // fills with name, email, avatar and amounts.
        if (!usrHeader.isCurrentUser()) {
            (headerView.findViewById(R.id.loged_header)).setVisibility(View.GONE);
            (headerView.findViewById(R.id.login_header)).setVisibility(View.VISIBLE);
        } else {
            (headerView.findViewById(R.id.loged_header)).setVisibility(View.VISIBLE);
            (headerView.findViewById(R.id.login_header)).setVisibility(View.GONE);
            TextView drawerProfName = (TextView) headerView.findViewById(R.id.profilename);
            TextView drawerProfMail = (TextView) headerView.findViewById(R.id.profilenamemail);
            ImageView img = (ImageView) headerView.findViewById(R.id.profilepicture);
            Date deltaPic = new Date();

            String serverImgUrl = "https://profile.host.example/api/user_avatar?";
            // Without a loaded profile the avatar request carries no query parameters; with one it
            // adds photo reference, user id and access token.
            if (NewProfileActivity.userProfile != null) {
                serverImgUrl += "photo_reference=" + NewProfileActivity.userProfile
                        .getPhoto_reference() + "&userId=" + NewProfileActivity.userProfile.getUserId()
                        + "&accessToken=" + usrHeader.getAccessToken();
            }
            // The image is loaded into the header view with request options built by AvatarUtils
            // from the user's name.
            ImageLoader.getRequestManager(this.getApplicationContext()).
                    load(serverImgUrl).apply(AvatarUtils.getProfileOptions(getHostActivity(),this ,usrHeader.getName())).into(img);

            Date textStart = new Date();

            drawerProfName.setText(usrHeader.getName());
            drawerProfMail.setText(usrHeader.getEmail());

            TextView earnMoney = (TextView) ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0)
                    .findViewById(R.id.earn_money);
            TextView savedMoney = (TextView) ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0)
                    .findViewById(R.id.saved_money);
            // The ": -" placeholders are written only while the label still holds the plain
            // revenue text, so amounts set by an earlier balance call survive later calls without
            // balance.
            if (earnMoney.getText().equals(getString(R.string.revenue))) {
                earnMoney.setText(this.getString(R.string.revenue) + ": -");
                savedMoney.setText(this.getString(R.string.saved_money) + ": -");
            }

            // Values come from KeyStoreUtils; for example, balance "12.5" and fiat "3.10" give the
            // revenue text, then ": 12.5 ", the token symbol and " (3.10)".
            if (getBalance) {
                String balance = KeyStoreUtils.getValue(appContext, "ksWe2xBalanceWallet");
                String fiat = KeyStoreUtils.getValue(appContext, "ksWe2xBalanceFiatWallet");
                Log.i("TAG", "homeBalance: " + balance);
                earnMoney.setText(this.getString(R.string.revenue) + ": " +
                        balance + " " + this.getString(R.string.symbol_w2x) + " (" + fiat + ")");

                // The saved amount is shown only when the profile and its earned amount are
                // loaded; otherwise a placeholder is shown and a profile refresh is requested.
                if (NewProfileActivity.userProfile != null && NewProfileActivity.userProfile.getEarnedMoney() != null) {
                    savedMoney.setText(this.getString(R.string.saved_money) + ": " + NewProfileActivity.userProfile.getSavedMoney());
                } else {
                    savedMoney.setText(this.getString(R.string.saved_money) + ": -");
                    ServerApi.refreshActualUserProfile(appContext);
                }
            }

            // Each log gives milliseconds from one marker in this method to now.
            Log.i("TAG", "drawer.delta1: " + (new Date().getTime() - startDelta.getTime()));
            Log.i("TAG", "drawer.delta2: " + (new Date().getTime() - startDeltaPrefs.getTime()));
            Log.i("TAG", "drawer.delta3: " + (new Date().getTime() - deltaPic.getTime()));
            Log.i("TAG", "drawer.delta4: " + (new Date().getTime() - textStart.getTime()));
        }

        RelativeLayout drawerProfile = (RelativeLayout) headerView.findViewById(R.id.loged_header);
        // The profile screen opens only once the profile has loaded; otherwise the no-internet
        // error is shown and a reload is requested.
        drawerProfile.setOnClickListener(v -> {
            ButtonUtils.buttonClick(loginBtn);
            if (NewProfileActivity.userProfile != null) {
                Intent intent = new Intent(appContext, NewProfileActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
            } else {
                showError(getString(R.string.error_internet_title),
                        getString(R.string.no_internet), null);
                ServerApi.refreshActualUserProfile(appContext);
            }
        });
    }

    /**
     * Lets another screen start a referral share through the stored home instance; with no
     * instance the resulting exception is only logged.
     */
    public static void shareFromActivity(Activity activity) {
        try {
            instance.loadReferralAndShare(activity);
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    /**
     * The activity must be a BaseActivity because the progress, error and choice dialogs are shown
     * on it.
     */
    private void loadReferralAndShare(Activity activity) {
        ((BaseActivity) activity).showProgress(getString(R.string.loading));
        ServerApi.getPromoCode(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    ((BaseActivity) activity).dismissProgress();
                    // what 0 means the promo-code request failed; any other value carries the code
                    // in msg.obj. Progress is dismissed first in either case.
                    if (msg.what == 0) {
                        ((BaseActivity) activity).showError(
                                getString(R.string.error_internet_title),
                                getString(R.string.no_internet), null);
                    } else {
                        handleShareContacts(msg.obj.toString(), activity);
                    }
                } catch (Exception e) {
                    Log.i("TAG", e.toString(), e);
                }
            }
        }, getHostActivity());
    }

    private void handleShareContacts(String referral, Activity activity) {

        // The loader gets a handler that calls this method again with the same referral and
        // activity; when the load returns null nothing is shown now and that later call decides.
        ArrayList<Contact> contacts = ContactLoader.loadContacts(this, this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleShareContacts(referral, activity);
            }
        });
        // Contacts present lead to the three-option menu that includes email; an empty list gets
        // the two-option choice without email.
        if (contacts != null && contacts.size() > 0) {
            showShareMenu(referral, activity);
        } else {
            if (contacts != null && contacts.size() == 0) {
                showShareChoice(referral, activity);
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void shareViaFacebook(String referral) {
        // The link and the quote both come from buildShareLink; share_app is formatted with the
        // link first, then the referral.
        com.facebook.share.widget.ShareDialog.show(this,
                new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(buildShareLink(referral)))
                        .setQuote(getString(R.string.share_app, buildShareLink(referral), referral))
                        .build());
    }

    private void showShareChoice(String referral, Activity activity) {
        ((BaseActivity) activity).showConfirm(getString(R.string.share), getString(R.string.share_title),
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        shareViaFacebook(referral);
                    }
                }, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        shareViaIntent(referral);
                    }
                },
                getString(R.string.share_button_2), getString(R.string.share_button_3));

    }

    private void showShareMenu(String referral, Activity activity) {
        ((BaseActivity) activity).showThreeOptions(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                sendShareEmail(referral, activity);
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                shareViaFacebook(referral);
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                shareViaIntent(referral);
            }
        }, getString(R.string.share_title),
                getString(R.string.share_button_1), getString(R.string.share_button_2), getString(R.string.share_button_3));
    }

    private void sendShareEmail(String referral, Activity activity) {
        ((BaseActivity) activity).showError(getString(R.string.information), getString(R.string.share_info), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps;
                    // recipients go in BCC so contacts do not see each other's addresses.
                    Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                    // Contacts are reloaded without a retry handler; a null result fails at the
                    // array size and is logged and reported.
                    List<Contact> currentResults = ContactLoader.loadContacts(appContext,
                            (Activity) appContext, null);
                    int i = 0;
                    // The array is sized to the list, so each contact fills one slot in list
                    // order.
                    String[] emails = new String[currentResults.size()];
                    for (Contact c : currentResults) {
                        emails[i++] = c.getEmail();

                    }

                    String message = getString(R.string.share_app, buildShareLink(referral), referral);
                    shareIntent.putExtra(Intent.EXTRA_BCC, emails);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    shareIntent.setData(Uri.parse("mailto:"));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_node_mail));
                    startActivity(Intent.createChooser(shareIntent,
                            getString(R.string.share_app_title)));
                } catch (Exception e) {
                    Log.e("TAG", e.toString(), e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    private void shareViaIntent(String referral) {
        // A plain-text share that any app accepting text can receive.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app, buildShareLink(referral), referral));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_node_mail));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_title)));
    }

    private String buildShareLink(String referral) {
        // The store details link for this package with the referral as the referrer parameter; for
        // example, code ABC123 makes the link end with "&referrer=ABC123".
        return "https://play.google.com/store/apps/details?id=" + getPackageName() +
                "&referrer=" + referral;
    }

    public void menuClick(View v) {
        try {
            // Opens the drawer from the start edge; exceptions, such as drawerLayout still being
            // null before the first updateDrawer, are ignored.
            drawerLayout.openDrawer(Gravity.START, true);
        } catch (Exception ignored) {

        }
    }

    /**
     * Callable from a background thread: the rebuild, with balance, is posted to the UI thread;
     * nothing happens before initHome stores instance.
     */
    public static void refreshDrawerAsync() {
        try {
            if (instance != null) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        instance.updateDrawer(true);
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    public void selectFirstTab() {
        // Pager and bar are both set so the selected page and highlighted item agree.
        viewPager.setCurrentItem(0, true);
        bottomNavigation.setCurrentItem(0);
    }


    private void setupNavigation() {

        //setup drawer header
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        RelativeLayout profile = (RelativeLayout) headerView.findViewById(R.id.loged_header);
        RelativeLayout login = (RelativeLayout) headerView.findViewById(R.id.login_header);
        // The header starts in the guest state; updateDrawer switches it once the user is known.
        profile.setVisibility(View.GONE);
        login.setVisibility(View.VISIBLE);
        TextView version = (TextView) navigationView.findViewById(R.id.version);
        // The version label is a fixed text, not read from the package.
        version.setText("1.2.4");

        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        viewPager = (AHBottomNavigationViewPager) findViewById(R.id.view_pager);

        // Title state
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Create items
        ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<>();

        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.menu_1, R.mipmap.map_ic, R.color.colorPrimary);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.menu_2, R.mipmap.group_user, R.color.colorPrimary);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.menu_3, R.mipmap.wallet, R.color.colorPrimary);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.menu_4, R.drawable.chat, R.color.colorPrimary);

        // Add items
        bottomNavigationItems.add(item1);
        bottomNavigationItems.add(item2);
        bottomNavigationItems.add(item3);
        bottomNavigationItems.add(item4);
        bottomNavigation.addItems(bottomNavigationItems);

        // Enable / disable translucent
        bottomNavigation.setTranslucentNavigationEnabled(true);

        // Reads appContext, which initHome has already set to this activity.
        bottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
        bottomNavigation.setNotificationTextColor(Color.WHITE);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Every tab tap requests a profile refresh while the profile or its earned amount
                // is still missing.
                if (NewProfileActivity.userProfile == null || NewProfileActivity.userProfile.getEarnedMoney() == null) {
                    ServerApi.refreshActualUserProfile(appContext);
                }

                // Position 0 returns early; positions 1 to 3 each move the pager, then run their
                // own work.
                if (position == 0) {
                    viewPager.setCurrentItem(position, true);
                    selectedTab = position;
                    return true;
                } else if (position == 1) {
                    viewPager.setCurrentItem(position, true);
                    Log.i("TAG", "Community click");
                    // The community tab may switch on position sharing for a profile that has it
                    // off, then retries the community connection.
                    checkSelfLocationInfo();
                    CommunityFragment.retryConnection();
                } else if (position == 2) {
                    viewPager.setCurrentItem(position, true);
                    // The cast relies on the adapter returning a WalletFragment at position 2; a
                    // null result skips the refresh.
                    WalletFragment fr = (WalletFragment) pagerAdapter.getItem(position);
                    if (fr!=null) {
                        fr.refresh();
                    }
                } else if (position == 3) {
                    viewPager.setCurrentItem(position, true);
                    // The chat tab starts the conversations timer.
                    ChatServiceUtils.startConversationsTimer(getApplicationContext());
                }
                selectedTab = position;
                return true;
            }
        });

        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // recreate fragments.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // instance was set in initHome before this call, so the badge can be drawn here.
        updateChatBadge();
    }

    public static void updateChatBadge() {
        try {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Counts unread chats for item index 3, the chat tab; zero sets empty text so
                    // no number shows.
                    int count = SavedChatModel.getInstance(appContext)
                            .getNotReadCount(appContext);
                    if (count == 0) {
                        instance.bottomNavigation.setNotification("", 3);
                    } else {
                        instance.bottomNavigation.setNotification(count + "", 3);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    private void checkSelfLocationInfo() {
        if (NetworkUtils.isConnectedToNetwork(this)) {
            if (NewProfileActivity.userProfile != null) {
                // Acts only when online with a loaded profile whose showPosition is 0; it sends a
                // JSON fragment setting it to 1.
                if (NewProfileActivity.userProfile.getShowPosition() == 0) {
                    ServerApi.setPositionStatus("\"showPosition\":1", new Handler() {
                        // Any reply, whatever msg.what is, shows the information dialog and
                        // reloads the profile.
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                showError(getString(R.string.information), getString(R.string.self_location_info), null);
                                ServerApi.refreshActualUserProfile(appContext);
                            } catch (Exception e) {
                                Log.i("TAG", e.toString(), e);
                            }
                        }
                    }, this);
                }
            }
        }
    }

    public static void showRegisterDialog(Context context) {
        // Static so any screen can show the sign-in prompt with its own context.
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new);
        // A transparent window background lets only the layout's own shapes show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = (TextView) dialog.findViewById(R.id.tv_name);
        title.setText(context.getString(R.string.register_alert_title));

        ImageView img = (ImageView) dialog.findViewById(R.id.iv_logo);
        img.setImageResource(R.drawable.review);

        TextView desc = (TextView) dialog.findViewById(R.id.tv_desc);
        desc.setText(context.getString(R.string.register_alert));

        RelativeLayout closeClickHere = (RelativeLayout) dialog.findViewById(R.id.closeClickHere);
        // Both close areas only dismiss; neither starts sign-in.
        closeClickHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "closeClickHere");
                dialog.dismiss();
            }
        });
        RelativeLayout closeClickHere2 = (RelativeLayout) dialog.findViewById(R.id.closeClickHere2);
        closeClickHere2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "closeClickHere");
                dialog.dismiss();
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // The cancel button is hidden, leaving a single accept button.
        btnCancel.setVisibility(View.GONE);

        Button btnAccept = (Button) dialog.findViewById(R.id.btn_accept);
        btnAccept.setText(context.getString(R.string.continue_process));
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is dismissed before sign-in starts so it does not remain behind that
                // screen.
                dialog.dismiss();
                Intent intent = new Intent(context, SignInActivity.class);
                context.startActivity(intent);
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the fragment the pager reports as current; with none they are
        // dropped.
        android.support.v4.app.Fragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is handled in priority order: home bottom sheet, community screen, open drawer,
        // then the double-press exit.
        if (HomeFragment.collapseBottomSheet()) {
            return;
        }

        if (CommunityFragment.handleBackPress()) {
            return;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START, true);
        } else {
            // For example, a first press shows the toast and sets the flag; a second press within
            // 2000 ms exits, and after that the flag resets and the toast appears again.
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.exit_check, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

}
