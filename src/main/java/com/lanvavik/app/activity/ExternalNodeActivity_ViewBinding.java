package com.lanvavik.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

/**
 * Binds 22 views. Several field names differ from their ids: signalText is textView27, image is
 * iv_logo, navigation is navigationbutton, connectButton is external_conn, wifiImage is
 * wifi_signal and lastConnectionText is small. Renaming an id in the layout means changing the
 * matching line here.
 */
public class ExternalNodeActivity_ViewBinding implements Unbinder {
  private ExternalNodeActivity target;

  public ExternalNodeActivity_ViewBinding(ExternalNodeActivity target, View source) {
    this.target = target;

    target.signalText = Utils.a(source, R.id.textView27, "field 'signalText'", TextView.class);
    target.signalLayout = Utils.a(source, R.id.signalLayout, "field 'signalLayout'", RelativeLayout.class);
    target.image = Utils.a(source, R.id.iv_logo, "field 'image'", ImageView.class);
    target.title = Utils.a(source, R.id.title, "field 'title'", TextView.class);
    target.subTitle = Utils.a(source, R.id.subtitle, "field 'subTitle'", TextView.class);
    target.distance = Utils.a(source, R.id.distance, "field 'distance'", TextView.class);
    target.navigation = Utils.a(source, R.id.navigationbutton, "field 'navigation'", RelativeLayout.class);
    target.connectButton = Utils.a(source, R.id.external_conn, "field 'connectButton'", Button.class);
    target.calendar = Utils.a(source, R.id.calendar, "field 'calendar'", RelativeLayout.class);
    target.list = Utils.a(source, R.id.list, "field 'list'", ListView.class);
    target.positive = Utils.a(source, R.id.positive, "field 'positive'", RelativeLayout.class);
    target.neutral = Utils.a(source, R.id.neutral, "field 'neutral'", RelativeLayout.class);
    target.negative = Utils.a(source, R.id.negative, "field 'negative'", RelativeLayout.class);
    target.negativeText = Utils.a(source, R.id.negative_text, "field 'negativeText'", TextView.class);
    target.neutralText = Utils.a(source, R.id.neutral_text, "field 'neutralText'", TextView.class);
    target.positiveText = Utils.a(source, R.id.positive_text, "field 'positiveText'", TextView.class);
    target.upload = Utils.a(source, R.id.upload, "field 'upload'", TextView.class);
    target.download = Utils.a(source, R.id.download, "field 'download'", TextView.class);
    target.ping = Utils.a(source, R.id.ping, "field 'ping'", TextView.class);
    target.bwText = Utils.a(source, R.id.bw_text, "field 'bwText'", TextView.class);
    target.wifiImage = Utils.a(source, R.id.wifi_signal, "field 'wifiImage'", ImageView.class);
    target.lastConnectionText = Utils.a(source, R.id.small, "field 'lastConnectionText'", TextView.class);
  }

  /**
   * May run only once; a second call throws. It clears the same 22 fields the constructor sets, so
   * a view added to one list must be added to the other.
   */
  @Override
  public void unbind() {
    ExternalNodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signalText = null;
    target.signalLayout = null;
    target.image = null;
    target.title = null;
    target.subTitle = null;
    target.distance = null;
    target.navigation = null;
    target.connectButton = null;
    target.calendar = null;
    target.list = null;
    target.positive = null;
    target.neutral = null;
    target.negative = null;
    target.negativeText = null;
    target.neutralText = null;
    target.positiveText = null;
    target.upload = null;
    target.download = null;
    target.ping = null;
    target.bwText = null;
    target.wifiImage = null;
    target.lastConnectionText = null;
  }
}
