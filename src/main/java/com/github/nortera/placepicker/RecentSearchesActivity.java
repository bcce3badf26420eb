/*
 * Lists the stored recent place searches and, when one is tapped, records it in history again and
 * hands it back to the calling activity as its result. onCreate reads the history store, fills and
 * attaches the adapter, and sets the click listener, which builds a PlaceResult and passes it to
 * returnResult to pack into the returned intent.
 */
package com.github.nortera.placepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.fluenzity.app.R;

public class RecentSearchesActivity extends android.support.v7.app.AppCompatActivity {

    ListView historyListView;
    RecentSearchAdapter historyAdapter;
    private PlaceHistory historyStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_searches);

        historyStore = PlaceHistory.getInstance(this);
        this.historyAdapter = new RecentSearchAdapter(this, R.drawable.ic_place_history);
        this.historyListView = (ListView) findViewById(R.id.history_list_view);

        // The list shows the history as read at creation time.
        this.historyAdapter.setItems(historyStore.getRecent());
        this.historyListView.setAdapter(this.historyAdapter);

        this.historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get the selected item
                RecentSearch selected = (RecentSearch) parent.getItemAtPosition(position);
                // add to history
                historyStore.addToHistory(selected);
                // create a place result
                PlaceResult result = new PlaceResult(selected.placeId, selected.getDescription(), 0.0d, 0.0d);
                // Only the stored id and description are used, so coordinates are always 0.0 and
                // the caller's latitude and longitude extras read "0.0".
                returnResult(result);
            }
        });

    }

    private void returnResult(PlaceResult result) {
        Intent returnIntent = new Intent();

        // With a null result no result is set, so the caller sees the default cancelled code.
        if (result != null) {
            returnIntent.putExtra("place_picker_result", result);
            returnIntent.putExtra("place_picker_place_id", result.placeId);
            returnIntent.putExtra("place_picker_place_desc", result.description);
            // Coordinates travel as strings, for example 0.0 becomes "0.0".
            returnIntent.putExtra("place_picker_place_latitude", String.valueOf(result.latitude));
            returnIntent.putExtra("place_picker_place_longitude", String.valueOf(result.longitude));
            setResult(android.app.Activity.RESULT_OK, returnIntent);
        }

        // Finishes whether or not a result was set.
        finish();
    }
}
