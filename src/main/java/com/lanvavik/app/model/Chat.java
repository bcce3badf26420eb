/*
 * Serializable chat message between two user ids, holding a send timestamp in milliseconds plus
 * read and server-acknowledgement flags. Besides getters and setters, it formats the send time for
 * display against TrueTime's clock. It also checks whether the current User sent the message, and
 * consults the "ignored" SharedPreferences to see whether either participant is ignored.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.instacart.library.truetime.TrueTime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Chat implements Serializable {



  private String id;



  private String user_origin;


  private String user_dest;


  private String msg;


  /**
   * Epoch milliseconds. getUserFormatHour unboxes it, so it must be set before the time is
   * formatted.
   */
  private Long origin_timestap;

  


  private Integer isRead;


  /**
   * New messages start at 0 until a setter changes it.
   */
  private Integer server_ack = 0;

    public String getId() {
        return id;
    }


  /**
   * Falls back to the device clock already held in inputDate whenever TrueTime.now() throws.
   */
  public String getUserFormatHour(){
      Date inputDate = new Date();
      try{
          inputDate = TrueTime.now();
      } catch(Exception e){
          Log.e("TAG",e.toString(), e);
      }

      Date msgDate = new Date(origin_timestap);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        cal.setTime(inputDate);
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        cal2.setTime(msgDate);
        // Compares only the day of the year in Europe/Paris time, so the same calendar day in
        // different years also counts as the same day. When the days differ, the result gains a
        // "dd MMM " prefix formatted in the default time zone and locale.
        Boolean sameDay = cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        SimpleDateFormat curFormater;
        String dateObj = "";
        if (!sameDay) {
            curFormater = new SimpleDateFormat("dd MMM ", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(msgDate);
            dateObj = curFormater.format(calendar.getTime());
        }

      // Uses the Date getters in the default time zone. Hours are not padded and minutes are
      // padded by hand, so 9:05 gives "9:05" and 14:30 gives "14:30".
      if(msgDate.getMinutes()<10) {
          return dateObj + "" + msgDate.getHours() + ":0" + msgDate.getMinutes();
      }else {
          return dateObj + "" + msgDate.getHours() + ":" + msgDate.getMinutes();
      }

  }

  public Boolean isCurrentUserOrigin(Context context) {


            User user = User.getInstance(context);
            // Compares with the current user's id as text. A null user_origin throws here rather
            // than returning false.
            if (user_origin.equals(user.getUserId().toString())) {
                return true;
            } else{
              return false;
            }

  }


    /**
     * Looks up both participant ids as boolean keys in the private "ignored" preferences. Either
     * one set to true makes the chat ignored, and missing keys count as false.
     */
    public Boolean isIgnored(Context context){

        SharedPreferences prefs =
                context.getSharedPreferences("ignored", Context.MODE_PRIVATE);

        Boolean isOriginIgnored = prefs.getBoolean(user_origin, false);
        Boolean isDestIgnored = prefs.getBoolean(user_dest, false);

        if(isOriginIgnored || isDestIgnored){
            return true;
        }

        return false;

    }

    public void setId(String id) {
        this.id = id;
    }

  public String getUser_origin() {
    return this.user_origin;
  }

  public void setUser_origin(String user_origin) {
    this.user_origin = user_origin;
  }

  public String getUser_dest() {
    return this.user_dest;
  }

  public void setUser_dest(String user_dest) {
    this.user_dest = user_dest;
  }

  public String getMsg() {
    return this.msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public Long getOrigin_timestap() {
    return this.origin_timestap;
  }

  public void setOrigin_timestap(Long origin_timestap) {
    this.origin_timestap = origin_timestap;
  }

  public Integer getIsRead() {
    return this.isRead;
  }

  public void setIsRead(Integer isRead) {
    this.isRead = isRead;
  }

  public Integer getServer_ack() {
    return this.server_ack;
  }

  public void setServer_ack(Integer server_ack) {
    this.server_ack = server_ack;
  }

  @Override
  public String toString() {
    return "Chat{" +
            "id='" + id + '\'' +
           ", user_origin='" + user_origin + '\'' +
            ", user_dest='" + user_dest + '\'' +
            ", msg='" + msg + '\'' +
            ", origin_timestap=" + origin_timestap +

            ", isRead=" + isRead +
            ", server_ack=" + server_ack +
            '}';
  }
}
