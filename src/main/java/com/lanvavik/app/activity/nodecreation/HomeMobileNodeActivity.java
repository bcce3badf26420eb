/*
 * Shows two choice buttons and, when the device has a network and its WiFi connection is up,
 * highlights the tapped button and opens AddWiFiActivity with a nodeType extra of "4" for the
 * first button or "2" for the second. onCreate binds the views through ButterKnife, sets up the
 * action bar and records the instance in a static field, which finishCurrent() uses so other
 * screens can close this one. onDestroy clears that field only if it still points at this
 * instance. Without WiFi an error dialog is shown, and without any network the click handler takes
 * no further step.
 */
package com.lanvavik.app.activity.nodecreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

/**
 * Activity to choose the kind of home/mobile node to create
 */
public class HomeMobileNodeActivity extends BaseActivity {
    /**
     * Filled by ButterKnife.bind in onCreate and set back to null by the binding's unbind(), like
     * the other bound fields below.
     */
    @BindView(R.id.button1)
    RelativeLayout button1;

    @BindView(R.id.button2)
    RelativeLayout button2;

    @BindView(R.id.b1text)
    TextView button1Text;

    @BindView(R.id.b2text)
    TextView button2Text;

    /**
     * Holds the most recently created instance so that finishCurrent() can close it from another
     * screen. Each onCreate replaces it and onDestroy clears it.
     */
    private static Context currentActivity;

    //which button was chosen last (-1 none, 0 first, 1 second)
    private int selectedType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_mobile_node);
        // Must follow setContentView, because the binding looks the views up in the layout just
        // set; a missing id fails here rather than at click time.
        ButterKnife.bind(this);

        //Setup actionbar
        getSupportActionBar().setTitle(getResources().getString(R.string.place_list_activity_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A later instance overwrites this value, after which finishCurrent() closes only that
        // later one.
        currentActivity = this;
    }

    /**
     * Switches a button between the filled primary-colour look with bold white text and the
     * bordered look with normal black text.
     */
    private void setButtonSelected(Boolean isSelected, TextView tv, RelativeLayout rl) {
        if (isSelected) {
            rl.setBackground(getResources().getDrawable(R.drawable.solidprimarycolor));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.WHITE);

        } else {
            rl.setBackground(getResources().getDrawable(R.drawable.layoutborder));
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setTextColor(Color.BLACK);
        }
    }


    /**
     * Checks general connectivity first, then the WiFi network info specifically. Only with WiFi
     * connected does it record the choice, change the highlight and start the next screen; v is
     * not read.
     */
    public void button1Click(View v) {

        if (NetworkUtils.isNetworkAvailable(this)){
            //only continue if WiFi is connected
            ConnectivityManager mConnMgr;
            mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(mWifi.isConnected()) {
                selectedType = 0;
                // The second button is cleared before the first is highlighted, so after a tap
                // exactly one of the two looks selected.
                setButtonSelected(false, button2Text, button2);
                setButtonSelected(true, button1Text, button1);

                Intent i = new Intent(this, AddWiFiActivity.class);

                Bundle b = new Bundle();
                // Sent as a string, not an int, under the key nodeType; this button sends "4" and
                // button2Click sends "2".
                b.putString("nodeType", "4");
                i.putExtras(b);
                startActivity(i);
            } else {
                // In this case selectedType and the button highlight are left as they were.
                showError("Error", getString(R.string.error_no_wifi));
            }
        }
    }

    /**
     * Same steps as button1Click with the roles swapped: it highlights the second button, records
     * selectedType 1 and sends nodeType "2".
     */
    public void button2Click(View v) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            //only continue if WiFi is connected
            ConnectivityManager mConnMgr;
            mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi.isConnected()) {

                selectedType = 1;
                setButtonSelected(false, button1Text, button1);
                setButtonSelected(true, button2Text, button2);

                Intent i = new Intent(this, AddWiFiActivity.class);

                Bundle b = new Bundle();
                b.putString("nodeType", "2");
                i.putExtras(b);
                startActivity(i);
            } else {
                showError("Error", getString(R.string.error_no_wifi));
            }
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one.
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    /*
       Finish the current activity
     */
    public static void finishCurrent() {
        // Does nothing while no instance is alive.
        if (currentActivity != null)
            ((Activity) currentActivity).finish();
    }
}
