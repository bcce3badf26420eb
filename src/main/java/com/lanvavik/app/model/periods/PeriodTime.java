/*
 * Holds one weekday index and an HHmm time string, and turns them into display text or into a Date
 * used for ordering.
 */
package com.lanvavik.app.model.periods;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PeriodTime implements Serializable {

    public PeriodTime(Integer day, String time) {
        this.day = day;
        this.time = time;
    }

    private int day; // day index 0-6

    public int getDay() {
        return day;
    }

    public int getDayInJavaFormat() {
        // Maps day 0 to 7 so that getDate orders it after day 6.
        return day == 0 ? 7 : day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    private String time; // 24-hour format HHmm, e.g. 1730 = 17:30

    public String getTime() {
        return time;
    }

    public String getTimeUserFormat() {
        // Needs at least four characters, e.g. "1730" gives "17:30".
        return time.substring(0,2) + ":" + time.substring(2, 4);
    }

    public Calendar getCalendar() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(getDate());
        return instance;
    }

    public Date getDate() {
        try {
            // Parses time and day together, with the day read as day of month: "1730" on day 3
            // becomes "17303", which is 17:30 on day 3 of the formatter's default month. Failures
            // are logged, reported to Crashlytics and give null.
            Date date = new SimpleDateFormat("HHmmd").parse(time + getDayInJavaFormat());
            Log.i("TAG", "getDate: "+time+"-> "+date.toString());
            return date;
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            Crashlytics.logException(e);
            return null;
        }
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "{" +
                "day=" + day +
                ", time='" + time + '\'' +
                '}';
    }
}
