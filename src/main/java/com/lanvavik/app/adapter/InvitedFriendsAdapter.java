/*
 * Shows the username of each WalletFriendsTransItem in the list passed in, one item_invited row
 * per entry, with the row count equal to the list's size.
 */
package com.lanvavik.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvavik.app.model.WalletFriendsTransItem;

import io.fluenzity.app.R;

import java.util.ArrayList;

public class InvitedFriendsAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * Kept as the caller passed it, and read directly by getCount and getView, so later changes to
     * this list show up once the view is refreshed.
     */
    private ArrayList<WalletFriendsTransItem> friends;

    public InvitedFriendsAdapter(LayoutInflater inflater,ArrayList<WalletFriendsTransItem> friends) {
        this.inflater = inflater;
        this.friends = friends;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never reused.
        View view = inflater.inflate(R.layout.item_invited, null);

        TextView title = (TextView) view.findViewById(R.id.title);

        title.setText(friends.get(position).friend_username);

        return view;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public void onClick(View v) {
    }
}
