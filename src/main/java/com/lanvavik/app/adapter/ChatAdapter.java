/*
 * Renders each message of a Conversation as one row and places it in the external or the self
 * bubble according to who is involved. onCreateViewHolder inflates a chat item row,
 * onBindViewHolder passes the position to MyViewHolder.bind, and bind reads the Chat at that index
 * and chooses which bubble is visible. setConversation can swap the conversation, and getItemCount
 * follows its size. The current user's id decides the bubble by comparing it with each message's
 * destination and origin.
 */
package com.lanvavik.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.model.Chat;
import com.lanvavik.app.model.Conversation;

import io.fluenzity.app.R;

import junit.framework.Assert;

/**
 * Adapter that shows the messages of a conversation.
 */

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    
    private Context context;
    private Conversation conversation;
    protected NodesListAdapter.NodeItemClickListener listener;
    private android.app.Activity activity;
    /**
     * Compared with equals against each message's destination and origin, so it must match the ids
     * stored in Chat exactly.
     */
    private String currentUser;

    public ChatAdapter(Context context, android.app.Activity activity, Conversation conversation, NodesListAdapter.NodeItemClickListener listener, String currentUser){
        this.context= context;
        this.activity = activity;
        this.conversation = conversation;
        this.listener   = listener;
        this.currentUser = currentUser;
    }

    /**
     * Only replaces the reference; the RecyclerView redraws once the caller issues a notify call.
     */
    public void setConversation(Conversation conversation){
        this.conversation = conversation;
    }

    @Override
    public ChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chatitem, parent, false);

        // Every row is inflated the same way and viewType is ignored, so both bubbles exist in
        // each row and bind hides one of them.
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ChatAdapter.MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.bind(position);

    }

    @Override
    public int getItemCount() {
        // A null conversation would throw here, so the constructor and setConversation need a
        // non-null one.
        return conversation.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.chatTextSelf)
        TextView self_content;
        @BindView(R.id.selfChatHour)
        TextView selfChatHour;
        @BindView(R.id.externalChatHour)
        TextView externalChatHour;
        @BindView(R.id.imageView62)
        ImageView ackImage;
        @BindView(R.id.chatTextExternal)
        TextView external_content;
        @BindView(R.id.selfChat)
        RelativeLayout selfChat;
        @BindView(R.id.externalChat)
        RelativeLayout externalChat;


        public MyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        /**
         * Destination is tested first, so a message whose destination and origin are both the
         * current user goes into the external bubble. Example: dest equal to currentUser shows the
         * external bubble with its text and hour; origin equal to currentUser shows the self
         * bubble plus an ack icon; neither fails the assertion.
         */
        public void bind(final int index) {
            //Configurar las burbujas
            Chat chat = conversation.getChat(index);

            //Si el mensaje es para mí va en la burbuja externa.
            //Si lo he enviado yo, va en la propia.
            if (chat.getUser_dest().equals(currentUser)){
                // Rows are recycled and may have either bubble hidden from an earlier bind, so
                // both visibilities are set on every bind.
                selfChat.setVisibility(View.GONE);
                externalChat.setVisibility(View.VISIBLE);
                external_content.setText(chat.getMsg());
                externalChatHour.setText(chat.getUserFormatHour());
            }else if (chat.getUser_origin().equals(currentUser)) {
                self_content.setVisibility(View.VISIBLE);
                self_content.setText(chat.getMsg());
                selfChat.setVisibility(View.VISIBLE);
                selfChatHour.setText(chat.getUserFormatHour());
                externalChat.setVisibility(View.GONE);

                // A server_ack of 1 shows the check icon; any other value shows the clock.
                if (chat.getServer_ack() == 1) {
                    ackImage.setImageResource(R.drawable.check_blank);
                } else {
                    ackImage.setImageResource(R.drawable.ic_chat_clock);
                }
            }else{
                // Assert.fail throws AssertionFailedError, so a message belonging to neither side
                // stops the bind with an exception instead of leaving the row as it was.
                Assert.fail("El chat no es de ningun usuario");
            }

        }

        @Override
        public void onClick(View view) {
        }


    }
}
