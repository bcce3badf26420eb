/*
 * Connects AddWiFiActivity's annotated view fields to the views in a layout and clears them again.
 * The constructor looks up each id in the source view and assigns it to the matching field,
 * failing if a view is missing or has the wrong type. unbind nulls the same fields and may run
 * only once.
 */
package com.lanvavik.app.activity.nodecreation;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class AddWiFiActivity_ViewBinding implements Unbinder {
  private AddWiFiActivity target;

  public AddWiFiActivity_ViewBinding(AddWiFiActivity target, View source) {
    this.target = target;

    // Each lookup names its field in the description, so a missing or mistyped view can be traced
    // to the field that needed it.
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'subtitle'", TextView.class);
    target.password_text = Utils.findRequiredViewAsType(source, R.id.password_text, "field 'password_text'", TextInputLayout.class);
    target.user_text = Utils.findRequiredViewAsType(source, R.id.user_text, "field 'user_text'", TextView.class);
    target.bandwidthText = Utils.findRequiredViewAsType(source, R.id.bandwidthText, "field 'bandwidthText'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordLayout'", RelativeLayout.class);
    target.BWLayout = Utils.findRequiredViewAsType(source, R.id.bw, "field 'BWLayout'", RelativeLayout.class);
    target.calendarLayout = Utils.findRequiredViewAsType(source, R.id.calendar, "field 'calendarLayout'", RelativeLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scrollView'", ScrollView.class);
    target.BWselector1 = Utils.findRequiredViewAsType(source, R.id.selector1, "field 'BWselector1'", RelativeLayout.class);
    target.BWselector2 = Utils.findRequiredViewAsType(source, R.id.selector2, "field 'BWselector2'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    AddWiFiActivity target = this.target;
    // A second unbind finds target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means a later unbind fails fast even though the fields below
    // are cleared on the old target.
    this.target = null;

    target.title = null;
    target.subtitle = null;
    target.password_text = null;
    target.user_text = null;
    target.bandwidthText = null;
    target.seekBar = null;
    target.passwordLayout = null;
    target.BWLayout = null;
    target.calendarLayout = null;
    target.scrollView = null;
    target.BWselector1 = null;
    target.BWselector2 = null;
  }
}
