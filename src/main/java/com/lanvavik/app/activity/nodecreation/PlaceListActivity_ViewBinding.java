/*
 * Assigns PlaceListActivity's RecyclerView and search field from the views under the given root by
 * id, failing at once if either is missing or of the wrong type. unbind() nulls both fields and
 * drops the target, and a repeated call throws IllegalStateException.
 */
package com.lanvavik.app.activity.nodecreation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class PlaceListActivity_ViewBinding implements Unbinder {
  private PlaceListActivity target;

  public PlaceListActivity_ViewBinding(PlaceListActivity target, View source) {
    this.target = target;

    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AutoCompleteTextView.class);
  }

  @Override
  public void unbind() {
    PlaceListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv_list = null;
    target.et_search = null;
  }
}
