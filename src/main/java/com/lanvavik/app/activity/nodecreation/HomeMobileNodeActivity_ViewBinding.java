/*
 * Connects HomeMobileNodeActivity's four view fields to the views with matching ids under the
 * given root, and later disconnects them. The constructor fills button1, button2, button1Text and
 * button2Text, failing if a view is absent or of the wrong type. unbind() nulls them again and may
 * run only once.
 */
package com.lanvavik.app.activity.nodecreation;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class HomeMobileNodeActivity_ViewBinding implements Unbinder {
  private HomeMobileNodeActivity target;

  public HomeMobileNodeActivity_ViewBinding(HomeMobileNodeActivity target, View source) {
    this.target = target;

    target.button1 = Utils.findRequiredViewAsType(source, R.id.button1, "field 'button1'", RelativeLayout.class);
    target.button2 = Utils.findRequiredViewAsType(source, R.id.button2, "field 'button2'", RelativeLayout.class);
    target.button1Text = Utils.findRequiredViewAsType(source, R.id.b1text, "field 'button1Text'", TextView.class);
    target.button2Text = Utils.findRequiredViewAsType(source, R.id.b2text, "field 'button2Text'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeMobileNodeActivity target = this.target;
    // A second unbind() call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.button1 = null;
    target.button2 = null;
    target.button1Text = null;
    target.button2Text = null;
  }
}
