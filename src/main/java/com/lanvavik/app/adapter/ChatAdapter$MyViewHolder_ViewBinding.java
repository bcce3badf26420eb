/*
 * Attaches the seven bubble views of a ChatAdapter.MyViewHolder to the views in its inflated row,
 * and detaches them again. The constructor assigns each field from source by its id, and unbind
 * sets all seven back to null after clearing its own target, so calling unbind twice throws.
 */
package com.lanvavik.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fluenzity.app.R;

public class ChatAdapter$MyViewHolder_ViewBinding implements Unbinder {
    private ChatAdapter.MyViewHolder target;

    public ChatAdapter$MyViewHolder_ViewBinding(ChatAdapter.MyViewHolder target, View source) {
        this.target = target;

        // A missing id or a wrong view type makes the lookup throw with the field name in the
        // message, so the row layout must contain all seven views.
        target.self_content = Utils.findRequiredViewAsType(source, R.id.chatTextSelf, "field 'self_content'", TextView.class);
        target.selfChatHour = Utils.findRequiredViewAsType(source, R.id.selfChatHour, "field 'selfChatHour'", TextView.class);
        target.externalChatHour = Utils.findRequiredViewAsType(source, R.id.externalChatHour, "field 'externalChatHour'", TextView.class);
        // The acknowledgement icon is found under the id imageView62, which is why the field name
        // and the id differ.
        target.ackImage = Utils.findRequiredViewAsType(source, R.id.imageView62, "field 'ackImage'", ImageView.class);
        target.external_content = Utils.findRequiredViewAsType(source, R.id.chatTextExternal, "field 'external_content'", TextView.class);
        target.selfChat = Utils.findRequiredViewAsType(source, R.id.selfChat, "field 'selfChat'", RelativeLayout.class);
        target.externalChat = Utils.findRequiredViewAsType(source, R.id.externalChat, "field 'externalChat'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        ChatAdapter.MyViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.self_content = null;
        target.selfChatHour = null;
        target.externalChatHour = null;
        target.ackImage = null;
        target.external_content = null;
        target.selfChat = null;
        target.externalChat = null;
    }
}
