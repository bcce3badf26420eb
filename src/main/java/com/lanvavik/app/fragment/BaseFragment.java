package com.lanvavik.app.fragment;

import android.os.Bundle;
import android.support.v4.app.i;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.utility.AnalyticsTrackers;

/**
 * Base for app fragments: reports a screen view under the subclass's simple class name, so each
 * subclass is tracked separately. onClick does nothing here; subclasses override it.
 */
public class BaseFragment extends i implements View.OnClickListener {

    h tracker;

    public AppHomeActivity getHomeActivity(){
        // Throws ClassCastException when the host is not an AppHomeActivity.
        return (AppHomeActivity)m();
    }

    protected void sendScreenView(){
        try {
            if(tracker!=null) {
                String name = getClass().getSimpleName();
                tracker.a("~" + name);
                tracker.a(new e.c_2().a());
                Log.i("GA::", name);
            }
        }catch (Exception e){
            Log.e("GA::sendScreenViewHit=", e.toString());
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        try {
            // Any failure here leaves tracker null, so sendScreenView then does nothing.
            tracker = AnalyticsTrackers.getTracker(getHomeActivity());
            sendScreenView();
        }catch (Exception e){
            Log.e("GA::BaseFragment", e.toString());
        }
    }

    @Override
    public void z() {
        super.z();
        // Sent on every z() call, not only once from a().
        sendScreenView();
    }

    @Override
    public void onClick(View view) {

    }
}
