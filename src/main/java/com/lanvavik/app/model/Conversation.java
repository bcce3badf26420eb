/*
 * Groups the Chat messages between the current user and one other user, and derives list-row
 * values from them. These are the unread count, a last-activity label, the hours since a received
 * message and the other participant's id. Most methods read chats.get(0), so they need at least
 * one chat. Conversations guarantees this by creating a Conversation only together with its first
 * chat. The other user comes from the cached ExternalUserLocation when one is set, otherwise from
 * ExternalUserLocation.getUser.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.lanvavik.app.handler.ServerApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

  private ExternalUserLocation otherUser;

  /**
   * Kept in insertion order, so index 0 is the chat that was added first.
   */
  private List<Chat> chats = new ArrayList<>();

  /**
   * Hours since the first chat of this conversation addressed to the current user
   * @return the hours, or 9999999 when there is no such chat
   */
  public long getHoursSinceLastChat(Context context){

      User user = User.getInstance(context);

      List<Chat> copyChats = new ArrayList<Chat>();

      for(Chat chat: chats){
          if(chat.getUser_dest().equals(user.getUserId().toString())){
              copyChats.add(chat);
          }
      }


    Date now = new Date();

    if(copyChats!= null && copyChats.size()>0){
      // Takes the earliest-added chat that was sent to the current user. For example, a timestamp
      // 7,200,000 ms old gives 2. Integer division truncates, so 119 minutes gives 1.
      Chat chat = copyChats.get(0);

      long diff = now.getTime() - chat.getOrigin_timestap();

      return diff/1000/60/60;
    } else{
      return 9999999;
    }
  }

  public String getLastDateUserFormat(){
      Chat  chat = chats.get(0);
      Long now = new Date().getTime();
      // A chat newer than 86,400,000 ms (24 hours) shows its time-of-day label. An older one shows
      // its date as dd/MM.
      if(now - chat.getOrigin_timestap() < 86400000) {
          return chat.getUserFormatHour();
      }else{
          return DateFormat.format("dd/MM", new Date( chat.getOrigin_timestap())) + "";

      }
  }

  public int getNotReads(){
    int notReads = 0;

    for(Chat chat: chats){
      // getIsRead is unboxed here, so every chat needs isRead set. 0 counts as unread and any
      // other value as read.
      if(chat.getIsRead() == 0){
        notReads++;
      }
    }

    return notReads;
  }

  public ExternalUserLocation getOtherUser(Context context) {

    // A looked-up user is not stored back into otherUser, so each call without a cached value
    // looks the user up again.
    if(otherUser!= null){
        return otherUser;
    }


      ExternalUserLocation user = ExternalUserLocation.getUser(getOtherUserId(context), context);


    return user;
  }

  public void setOtherUser(ExternalUserLocation otherUser) {
    this.otherUser = otherUser;
  }

  public void downloadUser(Context context){
      Log.i("TAG","downloadUser 1");
      if(otherUser == null){
          Log.i("TAG","downloadUser 2");
          // Parses the other user's id as an int, so a non-numeric id throws
          // NumberFormatException. The reply handler ignores the message.
          ServerApi.getUser(Integer.parseInt(getOtherUserId(context)), context, new Handler() {
          @Override
          public void handleMessage(Message message) {


          }
      });

      }else{
          Log.i("TAG","downloadUser null");
      }
  }

  /**
   * Decides from the first chat. If the current user is its destination, the other user is the
   * origin. Otherwise the other user is the destination.
   */
  public String getOtherUserId(Context context) {
      Chat chat = chats.get(0);
      User user = User.getInstance(context);
      if(user.getUserId().toString().equals(chat.getUser_dest())){
          return chat.getUser_origin();
      } else {
          return chat.getUser_dest();
      }
  }


  public Chat getChat(int i) {

    return chats.get(i);
  }

  public int size() {

    return chats.size();
  }

  public void addChat(Chat chat) {

    this.chats.add(chat);
  }



  public String getUserOrigin() {

    return chats.get(0).getUser_origin();
  }

    public String getUserDestination() {

        return chats.get(0).getUser_dest();
    }

  @Override
  public String toString() {
    return "Conversation{" +
            "otherUser=" + otherUser +
            ", chats=" + chats +
            '}';
  }
}
