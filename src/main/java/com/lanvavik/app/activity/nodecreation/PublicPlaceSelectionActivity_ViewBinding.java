/*
 * Wires PublicPlaceSelectionActivity's four view fields (the list, the search box, the continue
 * button and the checkbox) to the views with those ids under the given root, failing at once if
 * any is missing or of another type. unbind() drops the target reference and nulls the fields; a
 * second call throws IllegalStateException, so it may run only once per binding.
 */
package com.lanvavik.app.activity.nodecreation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class PublicPlaceSelectionActivity_ViewBinding implements Unbinder {
  private PublicPlaceSelectionActivity target;

  public PublicPlaceSelectionActivity_ViewBinding(PublicPlaceSelectionActivity target,
      View source) {
    this.target = target;

    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", AutoCompleteTextView.class);
    target.continueButton = Utils.findRequiredViewAsType(source, R.id.continue_button, "field 'continueButton'", Button.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    PublicPlaceSelectionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv_list = null;
    target.et_search = null;
    target.continueButton = null;
    target.checkBox = null;
  }
}
