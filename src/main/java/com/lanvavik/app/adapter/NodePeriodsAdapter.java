/*
 * Lists a Node's shortened periods, one dayitem row each, with the day on the left view and the
 * time range on the right, both formatted by the period itself using the given Context.
 */
package com.lanvavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvavik.app.model.Node;

import io.fluenzity.app.R;

public class NodePeriodsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private Node node;

    public NodePeriodsAdapter(Context context, LayoutInflater inflater, Node node) {
        this.context = context;
        this.inflater = inflater;
        this.node = node;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.dayitem, null);

        TextView tvDayName = (TextView) view.findViewById(R.id.left);
        TextView tvDayPeriods = (TextView) view.findViewById(R.id.rigth);

        // The position comes from getCount, so it indexes the same shortened list as long as the
        // node's periods don't change in between.
        tvDayName.setText(node.getPeriodsShorted().get(position).getUserFormatDay(context));
        tvDayPeriods.setText(node.getPeriodsShorted().get(position).getUserFormatRange(context));

        return view;
    }

    public int getCount() {
        // A null shortened list counts as empty, so the list shows no rows instead of throwing.
        if (node.getPeriodsShorted() != null) {
            return node.getPeriodsShorted().size();
        }
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public void onClick(View v) {
    }

}
