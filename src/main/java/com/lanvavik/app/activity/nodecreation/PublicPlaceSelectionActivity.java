/*
 * Lets the user pick a nearby public place for a new node from a list fetched around
 * HomeFragment.lastLocation, or tick a checkbox and type a name for a public WiFi instead.
 * onCreate binds the views, sets up the list and the checkbox, and then loadPlaces requests nearby
 * places. showResults keeps those within a distance of 100, sorts them nearest first and shows
 * them. Typing filters the shown list by name unless the checkbox is ticked. Both paths end in
 * AddWiFiActivity with nodeType "1" and a name extra; tapping a listed place also sends the place
 * and its place_id.
 */
package com.lanvavik.app.activity.nodecreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.adapter.PublicPlaceListAdapter;
import com.lanvavik.app.custom.DividerItemDecoration;
import com.lanvavik.app.handler.ApiClient;
import com.lanvavik.app.handler.CodeDataCallback;
import com.lanvavik.app.handler.HttpRequestHandler;
import com.lanvavik.app.model.PlaceItem;
import com.lanvavik.app.utility.AppConstants;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to select a nearby public place for a new node, or to name a public WiFi directly
 */
public class PublicPlaceSelectionActivity extends BaseActivity implements TextWatcher, PublicPlaceListAdapter.PublicPlaceItemClickListener {

    @BindView(R.id.rv_list)
    RecyclerView rv_list;

    @BindView(R.id.et_search)
    AutoCompleteTextView et_search;

    @BindView(R.id.checkBox)
    CheckBox checkBox;

    @BindView(R.id.continue_button)
    Button continueButton;

    private PublicPlaceListAdapter adapter;
    private ArrayList<PlaceItem> items;
    /**
     * The places kept and sorted from the last response; the text filter reads from this list.
     */
    private List<PlaceItem> allItems;

    /**
     * A copy of HomeFragment.lastLocation's coordinates taken at each load; being static, it is
     * shared by all instances.
     */
    private static Location location;

    /**
     * The latest created instance, cleared in onDestroy only if it is still this one; read by
     * finishCurrent().
     */
    private static Context currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_place_selection);
        ButterKnife.bind(this);

        getSupportActionBar().setTitle(getResources().getString(R.string.place_list_activity_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        items = new ArrayList<>();
        allItems = new ArrayList<>();
        setupRecyclerView();
        setupCheckBox();
        loadPlaces(false);
        currentActivity = this;
    }

    private void setupCheckBox() {
        // Runs before the listener is attached, so it triggers no callback.
        checkBox.setChecked(false);
        continueButton.setVisibility(View.GONE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking fills in a preset name, which fires afterTextChanged (it returns early
                // because the box is already checked). It then calls continueClick, which goes
                // straight to AddWiFiActivity because the preset name is longer than two
                // characters.
                if (isChecked) {
                    et_search.setText("WiFi p\u00fablico");
                    continueClick(null);
                    // When the user comes back to this screen the button is visible, so an edited
                    // name can be sent.
                    continueButton.setVisibility(View.VISIBLE);
                    et_search.setHint(getString(R.string.set_name));
                } else {
                    // Unticking hides the button but keeps the typed text, and the list is not
                    // filtered again until the text changes.
                    continueButton.setVisibility(View.GONE);
                    et_search.setHint(getString(R.string.search));
                }
            }
        });
    }

    /**
     * view may be null, as when the checkbox listener calls it, and is not read. Names of three or
     * more characters go on with nodeType "1": for example "ab" (2) shows the no-name error and
     * "abc" (3) proceeds.
     */
    public void continueClick(View view) {
        if (et_search.getText().toString().length() > 2) {
            Intent i = new Intent(this, AddWiFiActivity.class);

            Bundle b = new Bundle();
            b.putString("nodeType", "1");
            b.putString("name", et_search.getText().toString());
            i.putExtras(b);
            startActivity(i);
        } else {
            showError("Error", getString(R.string.error_no_name));
        }
    }

    private void setupRecyclerView() {
        //Setup recycler view for empty list
        et_search.addTextChangedListener(this);
        adapter = new PublicPlaceListAdapter(getActivity(), items, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_list.setLayoutManager(mLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, 0));
        rv_list.setAdapter(adapter);
        // Shares the HomeFragment.lastLocation object itself, not the copy that loadPlaces makes.
        adapter.location = HomeFragment.lastLocation;
    }

    @Override
    public void onItemClick(PlaceItem i, int pos) {
        openPlace(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
        }
    }

    /**
     * putExtras merges the bundle into the intent, so the place extra added first is kept next to
     * the name and place_id strings.
     */
    private void openPlace(PlaceItem i) {

        Intent intent = new Intent(this, AddWiFiActivity.class);

        Bundle b = new Bundle();
        b.putString("nodeType", "1");
        intent.putExtra("place", i);

        b.putString("name", i.name);
        b.putString("place_id", i.place_id);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the checkbox is ticked the field holds a free-text name rather than a search, so
        // the list is left unchanged.
        if(checkBox.isChecked()){
            return;
        }
        // Unlike PlaceListActivity there are no default rows; filtering works on allItems only.
        items.clear();
        //hides special sections while filtering
        if (s.length() != 0) {
            for (PlaceItem item : allItems) {
                if (!(item.isSection || item.isHomeWifi)) {
                    if (item.getName().toLowerCase().contains(s.toString().toLowerCase())) {

                        // items starts empty here, so the 11th match ends the loop and at most 11
                        // places are listed.
                        items.add(item);

                        //stop once the list holds more than 10 entries
                        if (items.size() > 10) {
                            break;
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            items.addAll(allItems);
            //just clean if nothing to filter
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private void loadPlaces(boolean online) {
        // Any exception, for example when HomeFragment.lastLocation is null, is logged and the
        // progress dismissed.
        try {
            // online is not used
            if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
                showError("Error", getString(R.string.error_internet));
                return;
            }
            showProgress(getString(R.string.loading));

            // The static location gets the same coordinates that go into the request URL below.
            location = new Location("");
            location.setLatitude(HomeFragment.lastLocation.getLatitude());
            location.setLongitude(HomeFragment.lastLocation.getLongitude());

            StringBuilder url = new StringBuilder();
            url.append(AppConstants.placesUrl);
            url.append(HttpRequestHandler.buildNearbyParams(HomeFragment.lastLocation.getLatitude(), HomeFragment.lastLocation.getLongitude()));

            Log.i("TAG", "Places request: " + url.toString());

            // The callback dismisses the progress dialog first, parses on the UI thread on status
            // 200, and otherwise shows the response text as the error.
            ApiClient.getInstance().get(url.toString(), new CodeDataCallback() {
                @Override
                public void onResult(int statusCode, final Object result) {
                    dismissProgress();
                    if (statusCode == 200) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResults((String) result);
                            }
                        });
                    } else {
                        showError("Error", (String) result);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            dismissProgress();
        }
    }

    private void showResults(String result) {
        Log.i("TAG", "handleWSResponse: " + result);
        // Cleared first: a null result leaves the list empty, and a parse error keeps the places
        // read before the failure.
        allItems.clear();

        if (result != null) {
            JSONArray JSONResponse = null;

            try {
                JSONResponse = new JSONObject(result).getJSONArray("results");

                int placeCount = JSONResponse.length();
                JSONObject objectInArray = null;

                PlaceItem item;
                for (int i = 0; i < placeCount; i++) {
                    objectInArray = JSONResponse.getJSONObject(i);
                    item = new PlaceItem(objectInArray);
                    //keep only places with a distance of at most 100
                    if(item.getDistanceToCallPosition() <= 100) {
                        allItems.add(item);
                    }
                }

                //nearest places first
                Collections.sort(allItems, (f1, f2) -> f1.getDistanceToCallPosition().compareTo(f2.getDistanceToCallPosition()));

            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                    showError("Error", e.getLocalizedMessage());
                }
            }
        }

        // Runs even after a parse error, so whatever was collected is still shown.
        items.clear();
        items.addAll(allItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one.
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    public static void finishCurrent() {
        // Does nothing while no instance is alive.
        if (currentActivity != null)
            ((Activity) currentActivity).finish();
    }
}
