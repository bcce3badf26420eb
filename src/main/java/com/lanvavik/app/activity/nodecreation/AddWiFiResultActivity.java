/*
 * Screen shown after a node has been created. Its continue handler sets the reload flag, closes
 * the creation screens including AddWiFiActivity, then closes itself. The static
 * resultActivityContext holds the current instance and is cleared on destroy only by that same
 * instance.
 */
package com.lanvavik.app.activity.nodecreation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.utility.AvatarUtils;

import io.fluenzity.app.R;

public class AddWiFiResultActivity extends BaseActivity {
    private static Context resultActivityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wifi_result);
        ButterKnife.bind(this);
        // The up arrow is hidden, so continueButton is the way out that closes the whole creation
        // flow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.wifi_added));
        resultActivityContext =this;
    }
    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one.
        if (resultActivityContext == this) resultActivityContext = null;
        super.onDestroy();
    }

    public void continueButton(View v){
        AvatarUtils.getInstance().reloadNodes = true;
        // AddWiFiActivity stays open under this screen until this call closes it.
        AddWiFiActivity.finishActivity();
        HomeMobileNodeActivity.finishCurrent();
        OpenNodeSelectionActivity.finishCurrent();
        PlaceListActivity.finishCurrent();
        PublicPlaceSelectionActivity.finishCurrent();
        PublicPrivateNodeActivity.finishCurrentActivity();
        finish();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
