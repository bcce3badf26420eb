/*
 * Lists nearby places fetched from the places web service around a latitude and longitude taken
 * from the starting intent, with three fixed entries at the top, and filters them by name as the
 * user types. onCreate reads the coordinates and builds the list and adapter over the shared items
 * list. loadPlaces then sends a GET request whose callback parses the JSON "results" array into
 * allItems on the UI thread via showResults. items, which the adapter shows, is rebuilt from the
 * defaults plus allItems after each load or text change. Tapping a place starts AddWiFiActivity
 * for a result, and a result code of 1 closes this screen too.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.adapter.PlaceListAdapter;
import com.lanvavik.app.custom.DividerItemDecoration;
import com.lanvavik.app.handler.ApiClient;
import com.lanvavik.app.handler.CodeDataCallback;
import com.lanvavik.app.handler.HttpRequestHandler;
import com.lanvavik.app.model.PlaceItem;
import com.lanvavik.app.utility.AppConstants;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to show the list of nearby places to select one for a new node
 */
@Deprecated
public class PlaceListActivity extends BaseActivity implements TextWatcher, PlaceListAdapter.PlaceItemClickListener {
    @BindView(R.id.rv_list)
    RecyclerView rv_list;

    @BindView(R.id.et_search)
    AutoCompleteTextView et_search;

    private PlaceListAdapter adapter;
    /**
     * What the adapter displays; the same list object is handed to the adapter, so it is always
     * cleared and refilled in place, never replaced.
     */
    private ArrayList<PlaceItem> items;
    /**
     * Every place parsed from the last response, without the default entries; filtering reads from
     * this list.
     */
    private ArrayList<PlaceItem> allItems;

    /**
     * Most recently created instance until it is destroyed, used only by finishCurrent().
     */
    private static Context currentActivity;

    /**
     * Both stay 0.0 when the intent has no extras, and Bundle.getDouble also returns 0.0 for a
     * missing key.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_list);
        ButterKnife.bind(this);

        //Setup actionbar
        getSupportActionBar().setTitle(getResources().getString(R.string.place_list_activity_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();

        if (b != null) {
            latitude = b.getDouble("latitude");
            longitude = b.getDouble("longitude");
            Log.i("TAG", "PlaceListActivity: location OK: " + latitude + ", " + longitude);
        } else {
            Log.i("TAG", "PlaceListActivity: no location");
        }

        // Both lists must exist before setupRecyclerView, because the adapter is built around
        // items.
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        setupRecyclerView();
        loadPlaces(false);
        currentActivity = this;
    }

    private void setupRecyclerView() {
        //Setup recycler view for empty list
        et_search.addTextChangedListener(this);
        adapter = new PlaceListAdapter(getActivity(), items, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv_list.setLayoutManager(mLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, 0));
        rv_list.setAdapter(adapter);
        // Built after onCreate has read latitude and longitude, so it holds the intent's
        // coordinates, or 0,0 without them.
        adapter.location = buildLocation();
    }

    private Location buildLocation() {
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    @Override
    public void onItemClick(PlaceItem i, int pos) {
        openPlace(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is used, by openPlace; when the started screen returns result code 1
        // this screen finishes as well, and other codes leave it open.
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
        }
    }

    private void openPlace(PlaceItem i) {
        Intent intent = new Intent(getActivity(), AddWiFiActivity.class);
        // The whole PlaceItem goes as the ITEM extra, so PlaceItem has to be a type an Intent can
        // carry.
        intent.putExtra("ITEM", i);
        startActivityForResult(intent, 1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Rebuilt from scratch on every edit: the defaults first, then either all places (empty
        // text) or the case-insensitive name matches.
        items.clear();
        items.addAll(getDefaultPlaces());

        //hides special sections while filtering
        if (s.length() != 0) {
            for (PlaceItem item : allItems) {
                // Entries in allItems marked isSection or isHomeWifi are never tested, though the
                // fixed defaults added above still appear.
                if (!(item.isSection || item.isHomeWifi)) {
                if(item.getName().toLowerCase().contains(s.toString().toLowerCase())){

                    items.add(item);

                    //stop once the list holds more than 10 entries
                    if (items.size() > 10){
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

    /**
     * Returns a new list on each call with "Private", "Home/Celular WiFi" (carrying the current
     * coordinates) and "Public", in that order, so every rebuild gets fresh objects.
     */
    public List<PlaceItem> getDefaultPlaces() {
        List<PlaceItem> defaultPlaces = new ArrayList<PlaceItem>();
        defaultPlaces.add(new PlaceItem("Private"));
        defaultPlaces.add(new PlaceItem("Home/Celular WiFi", true, latitude, longitude));
        defaultPlaces.add(new PlaceItem("Public"));

        return defaultPlaces;
    }

    /**
     * Stops with an error dialog when offline; otherwise it shows a progress dialog and issues the
     * request, whose callback dismisses that dialog before anything else.
     */
    private void loadPlaces(boolean online) {
        // online is not used
        if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
            showError("Error", getString(R.string.error_internet));
            return;
        }
        showProgress("Loading...");

        StringBuilder url = new StringBuilder();
        url.append(AppConstants.placesUrl);
        // The query uses the same coordinates as the adapter's Location, so a missing intent extra
        // yields a search around 0,0.
        url.append(HttpRequestHandler.buildNearbyParams(latitude, longitude));

        ApiClient.getInstance().get(url.toString(), new CodeDataCallback() {
            @Override
            public void onResult(int statusCode, final Object result) {
                dismissProgress();
                if (statusCode == 200) {
                    // Parsing and the list update are posted to the UI thread; the error branch
                    // calls showError directly on whichever thread delivers the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResults((String) result);
                        }
                    });
                } else {
                    // On a status other than 200 the result is cast to String and shown as the
                    // error text.
                    showError("Error", (String) result);
                }
            }
        });
    }

    private void showResults(String result) {
        // Cleared first: a null response leaves only the default entries, and a parse error keeps
        // whatever places were read before it failed.
        allItems.clear();

        if (result != null) {
            JSONArray JSONResponse = null;

            try {
                // Expects a JSON object with a "results" array; each element becomes a PlaceItem
                // through its JSON constructor.
                JSONResponse = new JSONObject(result).getJSONArray("results");

                int placeCount = JSONResponse.length();
                JSONObject objectInArray = null;

                PlaceItem item;
                for (int i = 0; i < placeCount; i++) {
                    objectInArray = JSONResponse.getJSONObject(i);
                    item = new PlaceItem(objectInArray);
                    allItems.add(item);
                }
            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                    showError("Error", e.getLocalizedMessage());
                }
            }
        }

        // Runs even after an error, so the list shows at least the three default rows.
        items.clear();
        items.addAll(getDefaultPlaces());
        items.addAll(allItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one.
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    /**
     * Closes the latest live instance; does nothing when there is none.
     */
    public static void finishCurrent() {
        if (currentActivity != null)
            ((Activity) currentActivity).finish();
    }
}
