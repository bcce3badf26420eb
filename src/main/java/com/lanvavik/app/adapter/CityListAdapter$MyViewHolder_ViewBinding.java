/*
 * Attaches each view of a city-list row to the matching field of its holder, and detaches them
 * again. The constructor looks up eight ids in the row view and stores the typed views on the
 * holder. unbind() then nulls those fields and its own target reference, so the holder can be
 * released and a second unbind fails.
 */
package com.lanvavik.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cunoraz.gifview.library.GifView;

import io.fluenzity.app.R;

public class CityListAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private CityListAdapter.MyViewHolder target;

  public CityListAdapter$MyViewHolder_ViewBinding(CityListAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the quoted field if the id is absent from
    // the row or the view is of another class, so a layout mismatch surfaces when the row is
    // built.
    target.layout_item = Utils.findRequiredViewAsType(source, R.id.layout_item, "field 'layout_item'", LinearLayout.class);
    target.iv_logo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'iv_logo'", ImageView.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_desc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tv_desc'", TextView.class);
    target.btn_download = Utils.findRequiredViewAsType(source, R.id.btn_download, "field 'btn_download'", ImageButton.class);
    target.iv_tick = Utils.findRequiredViewAsType(source, R.id.iv_tick, "field 'iv_tick'", ImageView.class);
    target.iv_loader = Utils.findRequiredViewAsType(source, R.id.iv_loader, "field 'iv_loader'", GifView.class);
    target.deleteimage = Utils.findRequiredViewAsType(source, R.id.deleteimage, "field 'deleteimage'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CityListAdapter.MyViewHolder target = this.target;
    // Reading and clearing target before nulling the fields makes unbind single-use: a second call
    // finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout_item = null;
    target.iv_logo = null;
    target.tv_name = null;
    target.tv_desc = null;
    target.btn_download = null;
    target.iv_tick = null;
    target.iv_loader = null;
    target.deleteimage = null;
  }
}
