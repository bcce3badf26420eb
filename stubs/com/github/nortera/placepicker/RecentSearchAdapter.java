// Stand-in for a class of the place-picker library com.github.nortera.placepicker (jitpack only, no registry serves it).
package com.github.nortera.placepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of recent places: the description with the history icon before it.
 */
public class RecentSearchAdapter extends BaseAdapter {

    private final Context context;
    private final int iconRes;
    private List<RecentSearch> items = new ArrayList<>();

    public RecentSearchAdapter(Context context, int iconRes) {
        this.context = context;
        this.iconRes = iconRes;
    }

    public void setItems(List<RecentSearch> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RecentSearch getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getItem(position).getDescription());
        text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return convertView;
    }
}
