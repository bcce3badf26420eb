/*
 * Attaches the six views of a conversation row to its holder and detaches them again. The
 * constructor finds each view by id in the row and stores it, typed, on the holder. unbind() nulls
 * the same fields and its target, so it works only once. The holder looks up mainLayout itself,
 * and this class does not touch it.
 */
package com.lanvavik.app.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fluenzity.app.R;

public class ConversationsAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private ConversationsAdapter.MyViewHolder target;

  public ConversationsAdapter$MyViewHolder_ViewBinding(ConversationsAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", CircleImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    // The unread counter comes from textView35 and the date, below, from textView34; the field
    // names differ from the ids.
    target.notReadsCounter = Utils.findRequiredViewAsType(source, R.id.textView35, "field 'notReadsCounter'", TextView.class);
    target.notReadsView = Utils.findRequiredViewAsType(source, R.id.notReadLayout, "field 'notReadsView'", RelativeLayout.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.textView34, "field 'date'", TextView.class);
  }

  @Override
  public void unbind() {
    ConversationsAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.description = null;
    target.notReadsCounter = null;
    target.notReadsView = null;
    target.date = null;
  }
}
