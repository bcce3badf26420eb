/*
 * Models an opening period as an open and a close PeriodTime. Some checks compare raw day and time
 * values (equals, isFullDay), while others compare Dates from PeriodTime.getDate (isReverse,
 * isOverlay) and turn any exception into false. isOverlay only compares periods that open on the
 * same day, and the user-format methods read their labels from app resources.
 */
package com.lanvavik.app.model.periods;

import android.content.Context;
import android.util.Log;

import io.fluenzity.app.R;

import java.io.Serializable;
import java.util.Date;

public class Period implements Serializable {


    public Period() {}

    public Period(PeriodTime close, PeriodTime open) {
        this.close = close;
        this.open = open;
    }

    public Boolean isFullDay() {
        // True for one whole day across midnight, e.g. open day 6 at 0000 and close day 0 at 0000,
        // since dayPlusOne wraps 6 to 0 and gives -1 above 6.
        Boolean full = close.getDay() == dayPlusOne(open.getDay()) && open.getTime().equals("0000") && close.getTime().equals("0000");
        Log.i("TAG", "isFullDay: "+toString()+"  "+full);
        return  full;
    }

    public Boolean isFullDayWithinDay() {
        Boolean full = close.getDay() == open.getDay() && open.getTime().equals("0000") && close.getTime().equals("2359");
        Log.i("TAG", "isFullDay: "+toString()+"  "+full);
        return  full;
    }


    public void reverse() {
        PeriodTime tmp = close;
        close = open;
        open = tmp;
    }

    // True when the close time lies before the open time, e.g. open day 3 at 0000, close day 2 at 0000
    public Boolean isReverse() {
        try {
            // Any 0000-to-0000 pair returns false before dates are compared, e.g. open day 3 and
            // close day 2 at 0000 both.
            if (getClose().getTime().equals("0000") && getOpen().getTime().equals("0000")) {
                return false;
            }
            // getDate puts day 0 after day 6, so open day 6 at 2200 with close day 0 at 0200 is
            // not reverse, while open day 3 at 1700 with close day 3 at 0900 is.
            Boolean isReverse = getClose().getDate().before(getOpen().getDate()) && !(getOpen().getDate() == getClose().getDate());
            Log.i("TAG", "isReverse(): "+isReverse + " "+toString());
            return isReverse;
        } catch (Exception e) {
            return false;
        }
    }

    public void switchPeriods() {
        PeriodTime temp = getOpen();
        open = close;
        close = temp;
    }

    public Boolean isOverlay(Period checkPeriod, Boolean isModifyPeriod) {

        if (checkPeriod.getOpen().getDay() != getOpen().getDay()) {
            return false;
        }

        boolean isOverlay;
        if (this.equals(checkPeriod)) {
            Log.i("TAG", "isOverlay() eq true ");

            isOverlay = true;
        }
        else {
            try {
                Date min = this.getOpen().getDate();
                Date max = this.getClose().getDate();
                Date check = checkPeriod.getOpen().getDate();

                // Only the check period's open time is tested. Outside modify mode a check opening
                // exactly at this close also counts, e.g. this 0900-1700 and a check opening at
                // 1700 overlap when adding but not when modifying.
                if (isModifyPeriod) {
                    isOverlay =  (check.after(min)  && check.before(max)) ||  min.equals(check);
                } else {
                    isOverlay =  (check.after(min)  && check.before(max)) ||  min.equals(check) || max.equals(check);
                }

                Log.i("TAG", "isOverlay() "+isOverlay+"-> min: " + min + " max: " + max + " check: " + check);

            } catch (Exception e) {
                Log.e("TAG", "isOverlay() "+e.toString(), e);
                isOverlay = false;
            }
        }
        Log.i("TAG", "isOverlay(): "+isOverlay + toString() + "\n" + checkPeriod.toString());
        return  isOverlay;
    }

    public Boolean dayExists(int day) {
        return open.getDay() == day;
    }


    private int dayPlusOne(int day) {
        if (day < 6) {
            return day + 1;
        } else if (day == 6) {
            return 0;
        } else {
            return -1;
        }
    }

    public String getUserFormatDay(Context context) {
        try {
            // Indexes week_days by the open day; any failure, such as an index outside the array,
            // gives "-".
            return context.getResources().getStringArray(R.array.week_days)[open.getDay()];
        } catch (Exception e) {
            return  "-";
        }
    }

    public String getUserFormatRange(Context context) {
        String time = open.getTimeUserFormat()+ "-" +close.getTimeUserFormat();
        // Only the times are checked, so 00:00-00:00 shows the all-day label whatever the two days
        // are.
        if(time.equals("00:00-00:00") || time.equals("00:00-23:59")) {
            time = context.getString(R.string.all_day);
        }
        return time;

    }

    private PeriodTime close;

    private PeriodTime open;


    public PeriodTime getClose() {
        return close;
    }

    public void setClose(PeriodTime close) {
        this.close = close;
    }

    public PeriodTime getOpen() {
        return open;
    }

    public void setOpen(PeriodTime open) {
        this.open = open;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Period) {
            Period checkPeriod = (Period) obj;
            // Equal when open and close both match by day and by time string.
            if (checkPeriod.getOpen().getDay() == this.getOpen().getDay() && checkPeriod.getOpen().getTime().equals(this.getOpen().getTime())) {
                if (checkPeriod.getClose().getDay() == this.getClose().getDay() && checkPeriod.getClose().getTime().equals(this.getClose().getTime())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Period{" +
                "close=" + close +
                ", open=" + open +
                '}';
    }
}
