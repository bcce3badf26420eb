/*
 * Builds and holds the list of conversations from a stream of chats. Each chat joins the
 * conversation whose first chat has the same two participants, in either direction. The unread
 * total is the sum of each conversation's count.
 */
package com.lanvavik.app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Conversations {


  private List<Conversation> conversations = new ArrayList<>();

  public Conversation getConversation(int i) {

    return conversations.get(i);
  }

  public int getNotReads(){
    int notReads = 0;
    for(Conversation conversation: conversations){
      notReads += conversation.getNotReads();
    }
    return notReads;
  }

  public int size() {
    return conversations.size();
  }

  public void addChat(Chat chat) {
    // A chat whose origin and destination are the same id is logged and dropped, never stored.
    if(chat.getUser_dest().equals(chat.getUser_origin())){
      Log.e("TAG","addChat: Chat with same user id? " + chat.getUser_dest());
      return;
    }

    Boolean added = true;

        for (Conversation conver : conversations) {
            // Compares with each conversation's first chat in both directions, so A→B and B→A land
            // together. Only the first matching conversation receives the chat.
            if (
            (conver.getUserDestination().equals(chat.getUser_dest()) && conver.getUserOrigin().equals(chat.getUser_origin()) ) ||
            (conver.getUserDestination().equals(chat.getUser_origin()) && conver.getUserOrigin().equals(chat.getUser_dest()) )
            ) {
                added = false;
                conver.addChat(chat);

                break;

        }
    }
    // With no match, a new conversation is seeded with this chat, which keeps chats.get(0) valid
    // for later lookups.
    if (added){
        Conversation conver = new Conversation();
        conver.addChat(chat);
        conversations.add(conver);
    }
  }

  @Override
  public String toString() {
    return "Conversations{" +
            "conversations=" + conversations +
            '}';
  }
}
