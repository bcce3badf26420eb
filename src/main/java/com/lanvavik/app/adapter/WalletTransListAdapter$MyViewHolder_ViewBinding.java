/*
 * Connects each view field of a WalletTransListAdapter.MyViewHolder to its view in the row layout
 * and disconnects them again. The constructor looks up nine views by id and type from the given
 * source view, and unbind sets the same nine fields back to null.
 */
package com.lanvavik.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class WalletTransListAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private WalletTransListAdapter.MyViewHolder target;

  public WalletTransListAdapter$MyViewHolder_ViewBinding(WalletTransListAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws an exception naming the field if the id is missing or
    // the view has another type, so the row layout must contain all nine ids with these types.
    target.layout_item = Utils.findRequiredViewAsType(source, R.id.mainlayout, "field 'layout_item'", RelativeLayout.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.title, "field 'tv_name'", TextView.class);
    target.tv_date = Utils.findRequiredViewAsType(source, R.id.description, "field 'tv_date'", TextView.class);
    target.tv_cost_1 = Utils.findRequiredViewAsType(source, R.id.textView41, "field 'tv_cost_1'", TextView.class);
    target.iv_wallet_qr = Utils.findRequiredViewAsType(source, R.id.image, "field 'iv_wallet_qr'", ImageView.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'loader'", ProgressBar.class);
    target.node_name = Utils.findRequiredViewAsType(source, R.id.node_name, "field 'node_name'", TextView.class);
    target.mb = Utils.findRequiredViewAsType(source, R.id.mb, "field 'mb'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
  }

  @Override
  public void unbind() {
    WalletTransListAdapter.MyViewHolder target = this.target;
    // A second unbind finds target already null and throws, so unbind can be called only once per
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout_item = null;
    target.tv_name = null;
    target.tv_date = null;
    target.tv_cost_1 = null;
    target.iv_wallet_qr = null;
    target.loader = null;
    target.node_name = null;
    target.mb = null;
    target.time = null;
  }
}
