/*
 * Offers three ways an open node can be accessed. A tap stores the chosen index in the static
 * AddWiFiActivity.openType (0, 1 or 2) before opening PublicPrivateNodeActivity. The choice is
 * passed through that shared static field, not an intent extra, and each handler sets it before
 * calling startActivity. As in the other node screens, the latest instance is kept in a static
 * field for finishCurrent() and released in onDestroy.
 */
package com.lanvavik.app.activity.nodecreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.activity.BaseActivity;

import io.fluenzity.app.R;

/**
 * Activity to choose how an open node is accessed
 */
public class OpenNodeSelectionActivity extends BaseActivity {

    @BindView(R.id.b1text)
    TextView b1text;
    @BindView(R.id.b2text)
    TextView b2text;
    @BindView(R.id.b3text)
    TextView b3text;

    /**
     * Most recently created instance until it is destroyed, used only by finishCurrent().
     */
    private static Context currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_node_selection);
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(getString(R.string.open_node));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentActivity = this;
    }


    /**
     * v is cast to RelativeLayout, so this handler must be attached to a RelativeLayout; any other
     * view type throws ClassCastException.
     */
    public void openClick(View v) {
        AddWiFiActivity.openType = 0;
        setButtonSelected(false, b1text, (RelativeLayout) v);
        Intent i = new Intent(this, PublicPrivateNodeActivity.class);
        startActivity(i);
    }

    public void passwordClick(View v) {
        AddWiFiActivity.openType = 1;
        setButtonSelected(false, b2text, (RelativeLayout) v);
        Intent i = new Intent(this, PublicPrivateNodeActivity.class);
        startActivity(i);
    }

    /**
     * Sets openType 2; openClick and passwordClick set 0 and 1.
     */
    public void userPasswordClick(View v) {
        AddWiFiActivity.openType = 2;
        setButtonSelected(false, b3text, (RelativeLayout) v);
        Intent i = new Intent(this, PublicPrivateNodeActivity.class);
        startActivity(i);
    }

    /**
     * Unlike the version in HomeMobileNodeActivity, this one changes only the background and the
     * text colour and leaves the typeface as it is.
     */
    private void setButtonSelected(Boolean isSelected, TextView tv, RelativeLayout rl) {
        if (isSelected) {
            rl.setBackground(getResources().getDrawable(R.drawable.solidprimarycolor));
            tv.setTextColor(Color.WHITE);
        } else {
            rl.setBackground(getResources().getDrawable(R.drawable.layoutborder));
            tv.setTextColor(Color.BLACK);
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
