/*
 * Looks up the three text views b1text, b2text and b3text by id under the given root and assigns
 * them to OpenNodeSelectionActivity's fields, failing at once if any is missing or is not a
 * TextView. unbind() clears the fields and the target reference; calling it twice throws
 * IllegalStateException.
 */
package com.lanvavik.app.activity.nodecreation;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class OpenNodeSelectionActivity_ViewBinding implements Unbinder {
  private OpenNodeSelectionActivity target;

  public OpenNodeSelectionActivity_ViewBinding(OpenNodeSelectionActivity target, View source) {
    this.target = target;

    target.b1text = Utils.findRequiredViewAsType(source, R.id.b1text, "field 'b1text'", TextView.class);
    target.b2text = Utils.findRequiredViewAsType(source, R.id.b2text, "field 'b2text'", TextView.class);
    target.b3text = Utils.findRequiredViewAsType(source, R.id.b3text, "field 'b3text'", TextView.class);
  }

  @Override
  public void unbind() {
    OpenNodeSelectionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.b1text = null;
    target.b2text = null;
    target.b3text = null;
  }
}
