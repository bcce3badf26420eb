/*
 * Builds a fixed eight-row side menu, picking each row's icon and label from its position, and
 * reports each tap by sending the tapped position as an empty message to the Handler the caller
 * gave. Row 0 follows HomeFragment.connectionState: 0 shows add_plus with button_status_0, 1 shows
 * eye with button_status_1, and any other value shows configblack with button_status_2. Rows 1 to
 * 7 always show the same icon and label, and only row 3 shows its separator.
 */
package com.lanvavik.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.custom.ButtonUtils;

import io.fluenzity.app.R;

public class LeftMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Handler handler;
	private Context context;

	public LeftMenuAdapter(LayoutInflater inflater, Context context, Handler handler) {
		this.inflater = inflater;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_left_menu, null);

		final ImageView menuImage = (ImageView) view.findViewById(R.id.menu_image);
		// Padding is reset to zero on every row, and only row 0 then gets 5 pixels on each side
		// below.
		menuImage.setPadding(0, 0, 0, 0);
		TextView menuText = (TextView) view.findViewById(R.id.menu_text);

		RelativeLayout sep = (RelativeLayout) view.findViewById(R.id.separator);

		// Hidden by default and made visible only for position 3 below; INVISIBLE still keeps the
		// separator's space in the row.
		sep.setVisibility(View.INVISIBLE);

		// Each row gets its own Handler that captures its position, so any message reaching it is
		// forwarded to the outer handler as an empty message whose what is that position, e.g. 4
		// for the share row.
		final Handler rowHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handler.sendEmptyMessage(position);
			}
		};

		ButtonUtils.attachTouchFeedback(view, context, rowHandler);

		// Positions 0 to 2 are set in this chain and 3 to 7 in the next one, so no position
		// matches both chains.
		if (position == 0) {
			menuImage.setPadding(5, 5, 5, 5);
			if (HomeFragment.connectionState == 0) {
				menuText.setText(R.string.button_status_0);
				menuImage.setImageResource(R.drawable.add_plus);
			} else {
				if (HomeFragment.connectionState == 1) {
					menuText.setText(R.string.button_status_1);
					menuImage.setImageResource(R.drawable.eye);
				} else {
					menuText.setText(R.string.button_status_2);
					menuImage.setImageResource(R.drawable.configblack);
				}
			}
		} else {
			if (position == 1) {
				menuImage.setImageResource(R.drawable.wifi);
				menuText.setText(R.string.nodes_connections);
			} else {
				if (position == 2) {
					menuImage.setImageResource(R.drawable.download_button);
					menuText.setText(R.string.downloads);
				}
			}
		}

		if (position == 3) {
			sep.setVisibility(View.VISIBLE);
			menuImage.setImageResource(R.drawable.star);
			menuText.setText(R.string.left_menu_4);
		} else {
			if (position == 4) {
				menuImage.setImageResource(R.drawable.share_black);
				menuText.setText(R.string.left_menu_5);
			} else {
				if (position == 5) {
					menuImage.setImageResource(R.drawable.info_solid);
					menuText.setText(R.string.left_menu_6);
				} else {
					if (position == 6) {
						menuImage.setImageResource(R.drawable.help);
						menuText.setText(R.string.reset_help);
					} else {
						if (position == 7) {
							menuImage.setImageResource(R.drawable.documents);
							menuText.setText(R.string.left_menu_7);
						}
					}
				}
			}
		}
		return view;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// Fixed at eight rows, matching positions 0 to 7 handled in getView.
		return 8;
	}
}
