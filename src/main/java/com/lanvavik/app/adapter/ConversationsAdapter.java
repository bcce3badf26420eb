/*
 * Lists the user's conversations, one row each, showing the other user's avatar, name, last
 * message and unread count, and opens ChatActivity on tap. bind() reads the conversation at the
 * row's position from the Conversations object. When the other user is not yet known locally, it
 * blanks the row and asks ServerApi for that user, then refreshes the whole list once its handler
 * gets a message. setConversations swaps the data without notifying the view.
 */
package com.lanvavik.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.activity.chat.ChatActivity;
import com.lanvavik.app.custom.ImageLoader;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.model.Chat;
import com.lanvavik.app.model.Conversation;
import com.lanvavik.app.model.Conversations;
import com.lanvavik.app.model.ExternalUserLocation;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.AvatarUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fluenzity.app.R;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.MyViewHolder> {

    private Context context;
    private Activity activity;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private Conversations conversations;

    @Override
    public void onBindViewHolder(ConversationsAdapter.MyViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ConversationsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new ConversationsAdapter.MyViewHolder(itemView);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.image)          CircleImageView image;
        @BindView(R.id.title)          TextView title;
        @BindView(R.id.description)    TextView description;
        @BindView(R.id.textView35)     TextView notReadsCounter;
        @BindView(R.id.notReadLayout)  RelativeLayout notReadsView;
        @BindView(R.id.textView34)     TextView date;
        /**
         * Found by id in the constructor rather than through ButterKnife, so unbind() does not
         * clear it.
         */
        private    RelativeLayout      mainLayout;

        public MyViewHolder(final View view) {
            super(view);

            ButterKnife.bind(this, view);

            mainLayout = (RelativeLayout) view.findViewById(R.id.mainlayout);
        }

        @Override
        public void onClick(View v) {
        }

        public void bind(int position) {

            final Conversation conversation = conversations.getConversation(position);
            final ExternalUserLocation user = conversation.getOtherUser(context);

            // A null user means the other participant is not loaded yet. The row is blanked and
            // made unclickable, because a recycled row may still hold another conversation's views
            // and click handler.
            if (user == null) {
                image.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                date.setText("");
                notReadsView.setVisibility(View.INVISIBLE);
                mainLayout.setOnClickListener(null);

                //refresh the list once the missing user has been loaded
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        notifyDataSetChanged();
                    }
                };

                // The other user's id must be numeric text, because parseInt throws otherwise.
                ServerApi.getUser(Integer.parseInt(conversation.getOtherUserId(context)), context, handler);
                return;
            }

            date.setText(conversation.getLastDateUserFormat());

            int notReads = conversation.getNotReads();
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
            // shift.
            if (notReads == 0)  notReadsView.setVisibility(View.INVISIBLE);
            else {
                notReadsView.setVisibility(View.VISIBLE);
                notReadsCounter.setText("" + notReads);
            }

            image.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            title.setText(user.getUsername());

            // Index 0 is treated as the conversation's last chat.
            final Chat lastChat = conversation.getChat(0);

            if(lastChat.isCurrentUserOrigin(context))
                description.setText(context.getString(R.string.me) + " : " + lastChat.getMsg());
            else {
                String username = user.getUsername();
                // Keeps the first word of the other user's name: for "Ana Lopez" the line reads
                // "Ana: hi". With no space, indexOf gives -1, substring throws, and the catch
                // keeps the full name.
                try {
                    int index = user.getUsername().indexOf(" ");
                    username = user.getUsername().substring(0, index);
                }
                catch(Exception e) {
                    //no space in the name: keep the whole name
                }
                description.setText(username + ": " + lastChat.getMsg());
            }

            User currentUser = User.getInstance(context);
            // The avatar request carries the photo reference plus the current user's id and access
            // token as query parameters.
            String parameters = "photo_reference=" + user.getPhoto_reference() +
                                "&userId="         + currentUser.getUserId() +
                                "&accessToken="    + currentUser.getAccessToken();

            String urlWithParams = "https://user-api.example/api/user_avatar?" + parameters;

            // Loads the avatar into image, with options from AvatarUtils that depend on the
            // username.
            ImageLoader.getRequestManager(context).load(urlWithParams).
                    apply(AvatarUtils.getProfileOptions(context, activity, user.getUsername())).
                    into(image);

            // ChatActivity receives the partner and the avatar drawable through its static fields,
            // which are set just before the start. The drawable is whatever image shows at click
            // time.
            mainLayout.setOnClickListener(v -> {
                ChatActivity.avatar  = image.getDrawable();
                ChatActivity.partner = user;
                context.startActivity(new Intent(context, ChatActivity.class));
            });
        }
    }

    public ConversationsAdapter(Context context,
                                Activity activity, Conversations conversations) {
        this.context = context;
        this.activity = activity;
        this.conversations = conversations;
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows the new data only after the caller
     * notifies.
     */
    public void setConversations(Conversations conversations) {
        this.conversations = conversations;
    }

    @Override
    public int getItemCount() {
        return conversations != null ? conversations.size() : 0;
    }
}
