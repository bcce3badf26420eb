/*
 * Shows two choices for a new node and checks the network before acting on either. onCreate binds
 * the two button layouts and their labels, and onResume clears both highlights so the screen
 * starts unselected each time it comes back to the front. The first choice needs a Wi-Fi
 * connection and opens the public place selection screen; the second accepts Wi-Fi or mobile data
 * and opens HomeMobileNodeActivity. A static reference to the live instance lets other code close
 * this screen through finishCurrentActivity.
 */
package com.lanvavik.app.activity.nodecreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
 * Lets the user choose whether the new node is public or private.
 */
public class PublicPrivateNodeActivity extends BaseActivity {

	/**
	 * Holds the most recently created instance, so the static finishCurrentActivity can close it
	 * without a reference. It is set in onCreate and cleared in onDestroy.
	 */
	private static Context currentActivity;

	@BindView(R.id.button1)
	RelativeLayout button1;
	@BindView(R.id.button2)
	RelativeLayout button2;

	@BindView(R.id.b1text)
	TextView button1Text;
	@BindView(R.id.b2text)
	TextView button2Text;

	/**
	 * Index of the highlighted choice: -1 for none, 0 for the first, 1 for the second; the click
	 * handlers set it and onResume puts it back to -1.
	 */
	private int selectedButton = -1;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_public_private_node);
		// Binding has to follow setContentView, because the four view fields are looked up in the
		// inflated layout and stay null until then.
		ButterKnife.bind(this);

		// getSupportActionBar is used without a null check, so the activity's theme must provide
		// an action bar.
		getSupportActionBar().setTitle(getResources().getString(R.string.place_list_activity_title));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Overwrites any earlier instance, so finishCurrentActivity closes only the newest one.
		currentActivity = this;

	}

	public void button1Click(View view){
		// Connectivity is checked before the network type, so an offline device gets the internet
		// error rather than the Wi-Fi one. Example: connected over mobile data gives the no-Wi-Fi
		// error and leaves both highlights unchanged.
		int networkType = NetworkUtils.getNetworkType(getActivity());
		if (!NetworkUtils.isConnectedToNetwork(this.getActivity())) {
			showError(
					"Error",
					getString(R.string.error_internet));

		} else {
			if (networkType != NetworkUtils.wifiNetworkType) {

				showError(
						"Error",
						getString(R.string.error_no_wifi));
			} else {
				// The highlight is set before the next screen starts; onResume clears it when the
				// user returns.
				selectedButton = 0;
				setButtonHighlighted(true,button1Text,button1);
				setButtonHighlighted(false,button2Text,button2);
				openPlaceSelection();
			}
		}

	}


	@Override
	public void onBackPressed(){
		super.onBackPressed();

	}

	public void button2Click(View view){
		int networkType = NetworkUtils.getNetworkType(getActivity());
		// Unlike the first choice, a connection reported as either Wi-Fi or mobile passes; being
		// connected over any other type still shows the internet error.
		if (!NetworkUtils.isConnectedToNetwork(this.getActivity())
                || (networkType != NetworkUtils.wifiNetworkType
                && networkType != NetworkUtils.mobileNetworkType)) {
            showError(
                    "Error",
                    getString(R.string.error_internet));

		} else {
            selectedButton = 1;
            setButtonHighlighted(false, button1Text, button1);
            setButtonHighlighted(true, button2Text, button2);
            Intent intent = new Intent(this, HomeMobileNodeActivity.class);
            startActivity(intent);
        }

	}


	/**
	 * Opens the public place selection screen.
	 */
	private void openPlaceSelection() {
		Intent intent = new Intent(this, PublicPlaceSelectionActivity.class);
		startActivity(intent);
	}

	/**
	 * Selected draws the solid primary-color background with bold white text; unselected draws the
	 * bordered background with normal black text. The Boolean is unboxed in the if, so passing
	 * null would throw.
	 */
	private void setButtonHighlighted(Boolean selected, TextView text, RelativeLayout layout){
		if (selected){
			layout.setBackground(getResources().getDrawable(R.drawable.solidprimarycolor));
			text.setTypeface(null, Typeface.BOLD);
			text.setTextColor(Color.WHITE);
		}else{
			layout.setBackground(getResources().getDrawable(R.drawable.layoutborder));
			text.setTypeface(null, Typeface.NORMAL);
			text.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void onDestroy() {
		// A newer instance may already have replaced this one.
		if (currentActivity == this) currentActivity = null;
		super.onDestroy();
	}

	/**
	 * Does nothing while no instance is alive.
	 */
	public static void finishCurrentActivity(){
		// The cast holds because onCreate is the only place that assigns this field, and it stores
		// the activity itself.
		if (currentActivity != null)
			((Activity) currentActivity).finish();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Resetting here covers the return from either next screen, so no choice stays highlighted
		// after back navigation.
		selectedButton = -1;
		setButtonHighlighted(false,button1Text,button1);
		setButtonHighlighted(false,button2Text,button2);
	}
}
