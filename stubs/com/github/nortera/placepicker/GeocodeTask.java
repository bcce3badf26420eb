// Stand-in for a class of the place-picker library com.github.nortera.placepicker (jitpack only, no registry serves it).
package com.github.nortera.placepicker;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks up a place id at a geocoding url (Google Geocoding JSON: results[0].formatted_address and
 * geometry.location) and hands the PlaceResult, or null on failure, to the listener.
 */
public class GeocodeTask extends AsyncTask<String, Void, PlaceResult> {

    public interface ResultListener {
        void onResult(PlaceResult result);
    }

    private final String apiKey;
    private final String placeId;
    private ResultListener resultListener;

    public GeocodeTask(String apiKey, String placeId) {
        this.apiKey = apiKey;
        this.placeId = placeId;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected PlaceResult doInBackground(String... urls) {
        String url = Uri.parse(urls[0]).buildUpon()
                .appendQueryParameter("place_id", placeId)
                .appendQueryParameter("key", apiKey)
                .build().toString();
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            JSONObject place = new JSONObject(response.body().string()).getJSONArray("results").getJSONObject(0);
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            return new PlaceResult(placeId, place.optString("formatted_address"),
                    location.getDouble("lat"), location.getDouble("lng"));
        } catch (Exception e) {
            Log.e("GeocodeTask", e.toString(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaceResult result) {
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }
}
