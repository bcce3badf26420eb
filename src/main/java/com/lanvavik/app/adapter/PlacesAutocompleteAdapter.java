/*
 * Feeds an autocomplete drop-down with place suggestions fetched over HTTP for the typed text. The
 * Filter's performFiltering runs searchPlaces on the filter's worker thread, which downloads a
 * JSON reply and turns each entry of its results array into a PlaceResult; publishResults then
 * swaps the list in on the main thread. The shared enabled flag lets the owner switch lookups off,
 * and a reply that arrives after the flag is cleared is thrown away. Network failures are reported
 * through alertHelper as an alert and produce no suggestions.
 */
package com.lanvavik.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.handler.AppServerInterceptor;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocompleteAdapter extends BaseAdapter implements Filterable {
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Current suggestions, or null when there are none, which getCount treats as zero rows. It is
     * written only by publishResults and clear.
     */
    private ArrayList<PlaceResult> places;
    /**
     * Checked both before and after each search, so setting it to false stops new lookups and
     * discards replies already in flight.
     */
    public AtomicBoolean enabled;
    public BaseActivity alertHelper;

    /**
     * Throws if the list is null or pos is out of range, so callers should only pass positions
     * below getCount.
     */
    public PlaceResult getPlace(int pos) {
        return places.get(pos);
    }

    public Object getItem(int i) {
        return getPlace(i);
    }

    /**
     * Drops the suggestions without notifying the view; getCount returns 0 from then on until the
     * next result is published.
     */
    public void clear() {
        places = null;
    }

    public PlacesAutocompleteAdapter(Context context, BaseActivity alertHelper, LayoutInflater inflater) {
        this.context = context;
        this.alertHelper = alertHelper;
        this.inflater = inflater;
        enabled = new AtomicBoolean(true);
    }

    public int getCount() {
        if (places != null) {
            return places.size();
        }
        return 0;
    }

    public long getItemId(int position) {
        return 0;
    }

    // Create a view for an item in drop down list
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row is inflated on each call. If filling it fails, the row is returned as
            // inflated, and if inflating fails, convertView is returned instead.
            View view = inflater.inflate(R.layout.autocomplete_item, null);
            try {
                TextView tvName = (TextView) view.findViewById(R.id.textView23);
                TextView tvSuffix = (TextView) view.findViewById(R.id.textView29);
                tvName.setText(places.get(position).name);
                tvSuffix.setText(places.get(position).suffix);
                return view;
            } catch (Exception e) {
                return view;
            }
        } catch (Exception e2) {
            return convertView;
        }
    }

    /**
     * Blocks on the network, so it has to run off the main thread, as performFiltering does. It
     * returns null on a connection or read failure, the full list on success, and null or a partly
     * filled list when the JSON can't be read.
     */
    public ArrayList<PlaceResult> searchPlaces(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The query is URL-encoded as UTF-8 and placed inside square brackets in the path,
            // e.g. the input new york becomes [new+york].
            StringBuilder sb = new StringBuilder("https://" + "geocoder.tilehosting.com" + "/q/["
                    + URLEncoder.encode(input, "utf8") + "].js?key=" + "YOUR_API_KEY");
            // The request URL carries the API key, so only the query is logged
            Log.i("TAG", "osmNames: " + input);
            // The built URL goes through AppServerInterceptor.rewrite before the connection is
            // opened.
            URL url = new URL(AppServerInterceptor.rewrite(sb.toString()));
            conn = (HttpURLConnection) url.openConnection();
            // Read with the platform default charset, in chunks of up to 1024 characters, until
            // the end of the stream.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (Exception e) {
            Log.e("TAG", "osmNames: " + "Error processing Places API URL", e);
            try {
                // The alert tells a missing network apart from a failing service; any error while
                // showing it is logged and not rethrown.
                if (!NetworkUtils.isConnectedToNetwork(context)) {
                    alertHelper.showReview(context.getString(R.string.error_internet_title),
                            context.getString(R.string.no_internet), null);
                } else {
                    alertHelper.showReview(context.getString(R.string.no_service),
                            context.getString(R.string.no_service_description), null);
                }
            } catch (Exception ex) {
                Log.e("TAG", "osmNames: " + e.toString(), ex);
                com.crashlytics.android.Crashlytics.logException(ex);
            }
            return null;
        } finally {
            // Runs on both the success path and the early return.
            if (conn != null) {
                conn.disconnect();
            }
        }

        ArrayList<PlaceResult> resultList = null;
        try {
            Log.d("yo", jsonResults.toString());
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Expects a top-level object with a results array whose entries each have name,
            // name_suffix, lat and lon; lat and lon are read as text and then parsed as doubles.
            JSONArray predsJsonArray = jsonObj.getJSONArray("results");
            resultList = new ArrayList<PlaceResult>(predsJsonArray.length());
            ArrayList<String> osmNames = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(new PlaceResult(predsJsonArray.getJSONObject(i).getString("name"),
                        predsJsonArray.getJSONObject(i).getString("name_suffix"),
                        Double.parseDouble(predsJsonArray.getJSONObject(i).getString("lat")),
                        Double.parseDouble(predsJsonArray.getJSONObject(i).getString("lon"))));
                osmNames.add(predsJsonArray.getJSONObject(i).getString("display_name"));
                Log.i("TAG", "osmNames: " + resultList.get(i));
            }
        } catch (JSONException e) {
            Log.e("TAG", "Cannot process JSON results", e);
        }
        return resultList;
    }

    /**
     * Inner holder for one suggestion: its name, its suffix text and its latitude and longitude.
     */
    public class PlaceResult {
        public String name;
        public String suffix;
        public Double latitude;
        public Double longitude;

        public PlaceResult(String name, String suffix, Double latitude, Double longitude) {
            this.name = name;
            this.suffix = suffix;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @Override
    public synchronized Filter getFilter() {
        Filter filter = new Filter() {
            // A null constraint gives an empty result with count 0 and null values.
            protected synchronized FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    if (enabled.get()) {
                        ArrayList<PlaceResult> places = searchPlaces(constraint.toString());
                        Log.i("TAG", "places.performFiltering.enabled");
                        if (enabled.get()) {
                            // Assign the data to the FilterResults
                            filterResults.values = places;
                            // A failed search returns null, which gives count 0, so publishResults
                            // clears the list.
                            filterResults.count = places == null ? 0 : places.size();
                        } else {
                            filterResults.values = null;
                            filterResults.count = 0;
                            Log.i("TAG", "places.performFiltering.disabled");
                        }
                    } else {
                        filterResults.values = null;
                        filterResults.count = 0;
                        Log.i("TAG", "places.performFiltering.disabled");
                    }
                }
                return filterResults;
            }

            protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
                // Any result with count 0, including a disabled or failed search, clears the list
                // and invalidates the view.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                    places = (ArrayList<PlaceResult>) results.values;
                } else {
                    places = null;
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
