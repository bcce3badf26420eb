/*
 * Holds one network node record: its location, owner ids, network identifiers, rating counts,
 * speeds and a weekly opening schedule kept as a list of Period objects. The schedule methods keep
 * that list ordered by opening day. New entries go in before the first later day. The cleaning
 * methods turn reversed periods back, merge overlapping ones, drop zero-length or extra full-day
 * entries and re-sort, restarting by recursion after each change. Device helpers match this node
 * by SSID or BSSID against WifiManager and ConnectivityManager state, and a private "nodes"
 * SharedPreferences file records, per user, which networks were joined through the app.
 */
package com.lanvavik.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvavik.app.activity.HomeFragment;
import com.lanvavik.app.model.periods.Period;
import com.lanvavik.app.model.periods.PeriodTime;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class Node implements Serializable, Cloneable {

    /**
     * 90 * 24 = 2160 hours. A node whose last connection is older than this, or unknown, counts as
     * inactive in matchFilter and getPinMarker. Being transient, it is left out of both Java
     * serialization and Gson output.
     */
    private final transient int HOURS_TO_INACTIVE = 90 * 24;
    private Integer idNode, idTip;

    private String name, address, type, password;
    private String ssid, bssid;
    private String imei;
    private Integer user_id;
    private Integer userId;
    private Double lat, lng;
    /**
     * Weekly schedule, kept in ascending order of each period's opening day by addPeriod and
     * addNewPeriodToDay. Several methods below rely on that order, so direct edits through
     * setPeriods or getPeriods should preserve it.
     */
    private List<Period> periods;

    private List<String> establishment_types;
    private Integer to_share_monthly;

    private String place_id;
    private Integer num_dislikes, num_likes, num_neutral;
    /**
     * Seconds since the epoch: getHoursSinceLastConnection multiplies it by 1000 to build a Date.
     */
    private Integer last_connected_at;
    private Long download_speed, upload_speed;
    private Long ping_time;
    private Integer num_connections;
    private Double distance;
    private int is_open;
    /**
     * A null value means isNotCaptive() returns true.
     */
    private Credentials credentials;
    /**
     * Transient, so neither Java serialization nor Gson carries it; a deserialized node starts
     * with its default instead of a stored value.
     */
    public transient Boolean calendarEdited = false;
    /**
     * Written by the background thread in getAddrFromLocation and then delivered to the caller's
     * Handler. Until that thread runs, it keeps its initial value.
     */
    private String addrResponse = "-1";

    /**
     * Starts with seven full-day periods, one per day 0 to 6, so a new node is open all week until
     * its schedule is edited.
     */
    public Node() {
        periods = new ArrayList<>();
        setAllPeriodsEnabled();
    }

    /**
     * Stores each argument as given. The periods list is kept by reference, so the caller and this
     * node share it. Unlike the no-argument constructor, this one does not fill in a default
     * schedule.
     */
    public Node(Integer idNode, Integer idTip, String name, Integer num_connections, String address, String type, int is_open, String password,
                Credentials credentials, String ssid, String bssid, String imei, Integer user_id, Integer userId, Double lat, Double lng,
                List<Period> periods, List<String> establishment_types, Integer to_share_monthly,
                String place_id, Integer num_dislikes, Integer num_likes, Integer num_neutral,
                Integer last_connected_at, Long download_speed, Long upload_speed, Long ping_time,
                Double distance, Boolean calendarEdited) {
        this.idNode = idNode;
        this.idTip = idTip;
        this.name = name;
        this.num_connections = num_connections;
        this.address = address;
        this.type = type;
        this.is_open = is_open;
        this.password = password;
        this.credentials = credentials;
        this.ssid = ssid;
        this.bssid = bssid;
        this.imei = imei;
        this.user_id = user_id;
        this.userId = userId;
        this.lat = lat;
        this.lng = lng;
        this.periods = periods;
        this.establishment_types = establishment_types;
        this.to_share_monthly = to_share_monthly;
        this.place_id = place_id;
        this.num_dislikes = num_dislikes;
        this.num_likes = num_likes;
        this.num_neutral = num_neutral;
        this.last_connected_at = last_connected_at;
        this.download_speed = download_speed;
        this.upload_speed = upload_speed;
        this.ping_time = ping_time;
        this.distance = distance;
        this.calendarEdited = calendarEdited;
    }

    /**
     * Marks a network as joined through the app under the key SSID + user id.
     * isNodeConnectedFromAppStatic reads the same form of key, so the two should be used as a
     * pair.
     */
    public void setNodeAsConnected(Context context, String ssid) {
        User user = User.getInstance(context);
        SharedPreferences nodePreferences = context.getSharedPreferences("nodes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = nodePreferences.edit();
        editor.putBoolean(ssid + user.getUserId(), true);
        editor.apply();
    }

    /**
     * Same flag as the overload above, but keyed by BSSID + user id, which is the key
     * isNodeConnectedFromApp reads. apply() writes asynchronously, so a read right after still
     * sees the in-memory value.
     */
    public void setNodeAsConnected(Context context) {
        User user = User.getInstance(context);
        SharedPreferences nodePreferences = context.getSharedPreferences("nodes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = nodePreferences.edit();
        editor.putBoolean(getBssid() + user.getUserId(), true);
        Log.i("TAG", "nodePreferences.set " + getBssid() + user.getUserId());
        editor.apply();
    }

    public Boolean isNotCaptive() {
        return credentials == null;
    }

    /**
     * Looks up the SSID-based key written by setNodeAsConnected(Context, String). Any failure, for
     * example while getting the user, is logged and reported as not connected.
     */
    public static boolean isNodeConnectedFromAppStatic(Context context, String ssid) {
        try {
            User user = User.getInstance(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("nodes", Context.MODE_PRIVATE);
            String key = ssid + user.getUserId();
            return sharedPreferences.getBoolean(key, false);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
            return false;
        }
    }

    /**
     * Returns 1 to 4 for a node found in the last scan results, or 0 when there is no context, no
     * WifiManager, no matching BSSID or any exception. BSSIDs are compared case-insensitively.
     */
    public int getNodeSignal(Context context) {
        try {
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return 0;
                } else {
                    for (ScanResult scanResult : wifiManager.getScanResults()) {
                        if (scanResult.BSSID.toUpperCase().equals(this.getBssid().toUpperCase())) {
                            Log.i("TAG", "getNodeSignal level: " + scanResult.level);
                            // calculateSignalLevel with 4 levels yields 0..3. Adding one keeps 0
                            // free to mean not found; for example, a result at level 2 gives 3.
                            return (WifiManager.calculateSignalLevel(scanResult.level, 4) + 1);
                        }
                        Log.i("TAG", "getNodeSignal not eq: " + scanResult.BSSID + " -> " + this.getBssid());
                    }
                    return 0;
                }
            }
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Nodes of type "3" are always reported as connected. Other nodes check the BSSID-based key
     * written by setNodeAsConnected(Context). A null type or bssid throws, which is caught and
     * gives false.
     */
    public boolean isNodeConnectedFromApp(Context context) {
        try {
            if (this.getType().equals("3")) {
                return true;
            }
            User user = User.getInstance(context);
            SharedPreferences nodePreferences = context.getSharedPreferences("nodes", Context.MODE_PRIVATE);
            String key = this.getBssid() + user.getUserId();
            Log.i("TAG", "nodePreferences.get " + key);
            return nodePreferences.getBoolean(key, false);
        } catch (Exception e) {
            Log.e("TAG", e.toString());
            return false;
        }
    }

    /**
     * Object.clone is shallow, so the copy shares this node's periods list, credentials and
     * establishment types with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * On a mobile connection, only type "3" nodes match. On Wi-Fi, the node matches when its SSID
     * equals the name NetworkUtils reports. Any other network type gives false.
     */
    public Boolean actualConnectedToThisNode(Activity activity) {
        if (NetworkUtils.getNetworkType(activity) == NetworkUtils.mobileNetworkType && this.getType().equals("3")) {
            return true;
        } else if (NetworkUtils.getNetworkType(activity) == NetworkUtils.wifiNetworkType) {
            String actualSsid = NetworkUtils.getConnectedWifiName(activity);
            return this.getSsid().equals(actualSsid);
        } else {
            return false;
        }
    }

    /**
     * Compares the userId field, not user_id, with the current user. A null userId throws inside
     * the try and ends in false.
     */
    public Boolean isOfActualUser(Context context) {
        try {
            User user = User.getInstance(context);
            return user.isCurrentUser() && this.getUserId().equals(user.getUserId());
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);
        }
        return false;
    }

    /**
     * The checks run in order: mobileShow shows everything, then hideInactiveShow hides nodes with
     * unknown or over-2160-hour inactivity, and otherwise wifiShow decides. For example, with
     * mobileShow false, hideInactiveShow true and 3000 hours since the last connection, the node
     * is hidden whatever wifiShow says.
     */
    public Boolean matchFilter(Boolean wifiShow, Boolean mobileShow, Boolean hideInactiveShow, Boolean hideEuropeShow) {
        Long hoursSinceLastConnection = getHoursSinceLastConnection();
        if (mobileShow) {
            return true;
        } else if (hideInactiveShow && (hoursSinceLastConnection == null || hoursSinceLastConnection > HOURS_TO_INACTIVE)) {
            return false;
        } else return wifiShow.booleanValue();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Runs the geocoder on a new thread, because getFromLocation blocks. The first address line of
     * the first result becomes the text. If there is no result, get(0) throws, and like any other
     * failure this falls back to the "distance" string plus the formatted distance.
     */
    public void getAddrFromLocation(final Activity context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(getLat(), getLng(), 1);
                    addrResponse = addresses.get(0).getAddressLine(0);
                } catch (Exception e) {
                    Log.e("TAG", e.toString(), e);
                    addrResponse = context.getString(R.string.distance) + ": " + getDistanceToCallPositionUserFormat();
                } finally {
                    // The finally block delivers the text on success and on failure alike, posting
                    // through the UI thread. A null handler or activity skips delivery, and the
                    // result then stays only in addrResponse.
                    if (handler != null && context != null) {
                        context.runOnUiThread(() -> {
                            Message message = new Message();
                            message.obj = addrResponse;
                            handler.sendMessage(message);
                        });
                    }
                }
            }
        };
        thread.start();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    /**
     * Builds a 0000-to-next-day-0000 period and inserts it before the first period whose opening
     * day is later, keeping day order. For example, with opening days [0, 1, 3] and day 2, it
     * lands at index 2. If no later day exists, it is appended.
     */
    public Period addNewPeriodToDay(int day) {
        Period period = getFullDayPeriod(day);
        for (int i = 0; i < this.periods.size(); i++) {
            int dayOfPeriod = this.periods.get(i).getOpen().getDay();
            if (dayOfPeriod > day) {
                periods.add(i, period);
                Log.i("TAG", "addNewPeriodClick.full: period added at: " + i + " because: " + dayOfPeriod + " > " + day);
                return period;
            }
        }
        periods.add(period);
        return period;
    }

    /**
     * Delegates to Period.isReverse for each entry and stops at the first match. An empty schedule
     * gives false.
     */
    public Boolean somePeriodIsReverse() {
        for (Period period : getPeriods()) {
            if (period.isReverse())
                return true;
        }
        return false;
    }

    /**
     * Same test limited to one day's periods, using the filtered copy from getPeriodsOfDay.
     */
    public Boolean somePeriodIsReverse(int day) {
        for (Period period : getPeriodsOfDay(day)) {
            if (period.isReverse())
                return true;
        }
        return false;
    }

    /**
     * Normalises one day: it turns reversed periods back, merges the first overlapping pair found
     * and restarts, then removes a zero-length period (open date equal to close date) and
     * restarts, and finally re-sorts the whole list. Any exception is logged, and the schedule is
     * left as far as it got.
     */
    public void clealPeriodsOfDay(int day) {
        try {
            List<Period> periodsOfDay = getPeriodsOfDay(day);
            for (Period period : periodsOfDay) {
                if (period.isReverse())
                    period.reverse();
            }

            // i and j count positions so that a period is never compared with itself. Merging
            // changes the node's list, not this filtered copy, so the scan stops and the method
            // starts over on fresh data.
            if (periodsOfDay != null && periodsOfDay.size() != 0) {
                int i = 0;
                loop:
                for (Period period : periodsOfDay) {
                    i++;
                    int j = 0;
                    for (Period period2 : periodsOfDay) {
                        j++;
                        if (i != j && period.isOverlay(period2, false)) {
                            mergePeriods(period, period2);
                            clealPeriodsOfDay(day);
                            break loop;
                        }
                    }
                }
            }
            // Zero-length periods are dropped only when the day still has more than one period, so
            // a day never loses its last entry here.
            if (periodsOfDay != null && periodsOfDay.size() > 1) {
                for (Period period : periodsOfDay) {
                    if (period.getOpen().getDate().equals(period.getClose().getDate())) {
                        periods.remove(period);
                        clealPeriodsOfDay(day);
                        return;
                    }
                }
            }
            shortPeriods();
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    /**
     * Sorts the node's list in place by opening day. Within one day, full-day periods move after
     * the others, and the rest are ordered by opening date. For example, for day 2 the entries
     * [0000-0000, 0900-1200] become [0900-1200, 0000-0000]. A comparison that throws is logged and
     * treated as equal.
     */
    private void shortPeriods() {
        Collections.sort(this.periods, new Comparator<Period>() {
            @Override
            public int compare(Period o1, Period o2) {
                try {
                    Integer o1Day = o1.getOpen().getDay();
                    Integer o2Day = o2.getOpen().getDay();
                    if (o1Day.intValue() == o2Day.intValue()) {
                        if (isFullDayComp(o1)) return 1;
                        else if (isFullDayComp(o2)) return -1;
                        else {
                            return o1.getOpen().getDate().compareTo(o2.getOpen().getDate());
                        }
                    } else return o1Day.compareTo(o2Day);
                } catch (Exception e) {
                    Log.e("TAG", e.toString(), e);
                    return 0;
                }
            }
        });
    }

    /**
     * For each day 0 to 6 that has more than one period, drops the last one if it is a full-day
     * entry, then rescans from day 0. A full-day entry is therefore kept only when it is the only
     * period of its day. This relies on the list order reaching getPeriodsOfDay.
     */
    private void cleanLastPeriodOfDay() {
        for (int i = 0; i < 7; i++) {
            List<Period> periodsOfDayList = getPeriodsOfDay(i);
            if (periodsOfDayList.size() > 1) {
                Period lastPeriodOfDay = periodsOfDayList.get(periodsOfDayList.size() - 1);
                if (isFullDayComp(lastPeriodOfDay)) {
                    periods.remove(lastPeriodOfDay);
                    cleanLastPeriodOfDay();
                }
            }
        }
    }

    /**
     * Whole-schedule version of clealPeriodsOfDay. It turns reversed periods back, drops extra
     * trailing full-day entries, merges overlapping pairs across all days, and removes zero-length
     * periods, restarting after each change. ignoreSomePeriods is passed through to
     * Period.isOverlay.
     */
    public void cleanPeriods(Boolean ignoreSomePeriods) {
        Log.i("TAG", "cleanPeriods: " + periods.toString());
        for (int i = 0; i < 7; i++) {
            for (Period period : getPeriodsOfDay(i)) {
                if (period.isReverse()) {
                    period.reverse();
                    Log.i("TAG", "cleanPeriods.reverse: " + period);
                }
            }
        }
        cleanLastPeriodOfDay();
        if (periods != null && periods.size() != 0) {
            int i = 0;
            loop:
            for (Period period : periods) {
                i++;
                int j = 0;
                for (Period period2 : periods) {
                    j++;
                    // Each merge is followed by a recursive restart and an immediate break. The
                    // outer for-each never resumes over the list it just changed.
                    if (i != j && period.isOverlay(period2, ignoreSomePeriods)) {
                        mergePeriods(period, period2);
                        cleanPeriods(ignoreSomePeriods);
                        break loop;
                    }
                }
            }
        }
        if (periods != null)
            if (periods.size() != 0) {
                try {
                    for (Period period : periods) {
                        // Removing during a for-each is followed by a break, so the iterator is
                        // not used again after the list changes. The recursive call rescans what
                        // remains.
                        if (period.getOpen().getDate().equals(period.getClose().getDate())) {
                            periods.remove(period);
                            cleanPeriods(ignoreSomePeriods);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
    }

    /**
     * Replaces two periods with one that spans from the earlier open to the later close. The new
     * period goes at per1's old index, or at the end if that index is now past the end. For
     * example, with per1 at 2 and per2 at 1 in a list of 4, two entries remain, 2 + 1 > 2, so it
     * is appended.
     */
    private void mergePeriods(Period per1, Period per2) {
        Log.i("TAG", "cleanPeriods.mergePeriods: " + per1.toString() + " " + per2.toString());
        int position = periods.indexOf(per1);
        periods.remove(per1);
        periods.remove(per2);

        Period newPeriod = new Period();

        if (position + 1 > periods.size()) {
            periods.add(newPeriod);
        } else {
            periods.add(position, newPeriod);
        }

        newPeriod.setOpen(getMin(per1.getOpen(), per2.getOpen()));
        newPeriod.setClose(getMax(per1.getClose(), per2.getClose()));
    }

    /**
     * A PeriodTime with a null date counts as missing, so the other argument wins. When the dates
     * are equal, b is returned.
     */
    private PeriodTime getMax(PeriodTime a, PeriodTime b) {
        if (a.getDate() == null) return b;
        if (b.getDate() == null) return a;
        if (a.getDate().getTime() > (b.getDate().getTime())) return a;
        else return b;
    }

    /**
     * Mirror of getMax. A null date yields the other argument, and on a tie b is returned.
     */
    private PeriodTime getMin(PeriodTime a, PeriodTime b) {
        if (a.getDate() == null) return b;
        if (b.getDate() == null) return a;
        if (a.getDate().getTime() < (b.getDate().getTime())) return a;
        else return b;
    }

    /**
     * Works on a filtered copy, so the removals here never touch the node's schedule. It can drop
     * the day's last period when removeLast is set, and then a trailing full-day period, but only
     * while more than one would remain. It then runs the overlap test with ignoreSomePeriods set
     * to true.
     */
    public Boolean periodsHaveOverlayIgnoreFullDay(int dayNumber, Boolean removeLast) {
        List<Period> periods = getPeriodsOfDay(dayNumber);
        if (removeLast)
            if (periods.size() > 1) {
                periods.remove(periods.size() - 1);
            }

        if (periods.size() > 1) {
            Period lastPeriod = periods.get(periods.size() - 1);
            if (lastPeriod.getOpen().getTime().equals("0000") && (lastPeriod.getClose().getTime().equals("2359") || lastPeriod.getClose().getTime().equals("0000"))) {
                periods.remove(periods.size() - 1);
                Log.i("TAG", "periodsHaveOverlayIgnoreFullDay: removed " + lastPeriod.toString());
            } else {
                Log.i("TAG", "periodsHaveOverlayIgnoreFullDay: NOT removed " + lastPeriod.toString());
            }
        }
        return periodsHaveOverlay(periods, true);//Return true if one period has overlay with another
    }

    public Boolean periodsHaveOverlay(int dayNumber) {
        List<Period> periods = getPeriodsOfDay(dayNumber);
        return periodsHaveOverlay(periods, false);//Return true if one period has overlay with another
    }

    /**
     * Compares each pair of distinct positions with Period.isOverlay. The inner break only ends
     * the current row of comparisons, but response stays true once set. A null or empty list gives
     * false.
     */
    private Boolean periodsHaveOverlay(List<Period> periods, Boolean ignoreSomePeriods) {

        Boolean response = false;
        if (periods == null || periods.size() == 0) {
            Log.i("TAG", "periodsHaveOverlay: periods == null || periods.size() == 0");
            response = false;
        } else {
            int i = 0;
            for (Period period : periods) {
                i++;
                int j = 0;
                for (Period period2 : periods) {
                    j++;
                    if (i != j && period.isOverlay(period2, ignoreSomePeriods)) {
                        response = true;
                        break;
                    }
                }
            }
        }
        Log.i("TAG", "periodsHaveOverlay: " + response);

        return response;
    }

    /**
     * Returns a new list holding the periods that open on dayOfWeek, in schedule order. Adding to
     * or removing from it leaves the node unchanged, but the Period objects are shared, so
     * changing one does change the schedule.
     */
    public List<Period> getPeriodsOfDay(int dayOfWeek) {
        List<Period> periods = new ArrayList<>();
        for (Period p : this.periods) {
            if (p.getOpen().getDay() == dayOfWeek) periods.add(p);
        }
        Log.i("TAG", "getPeriodsOfDay: " + periods.toString());
        return periods;
    }

    /**
     * Full day means opening at "0000" and closing at "2359" or "0000". Either closing form is
     * accepted because getFullDayPeriod and setAllPeriodsEnabled close at next-day "0000".
     */
    private boolean isFullDayComp(Period period) {
        return period.getOpen().getTime().equals("0000") && (period.getClose().getTime().equals("2359") || period.getClose().getTime().equals("0000"));
    }

    /**
     * Removes one matching period, breaks before the iterator is used again, and recurses. The
     * recursion depth equals the number of periods on that day.
     */
    public void removeAllPeriodsOfDay(int i) {
        Log.i("TAG", "removeAllPeriodsOfDay: " + i);
        for (Period period : periods) {
            if (period.getOpen().getDay() == i) {
                periods.remove(period);
                removeAllPeriodsOfDay(i);
                break;
            }
        }
    }

    /**
     * Needs every period to be full-day and exactly seven of them. An empty schedule passes the
     * loop but fails the size check.
     */
    public Boolean allTimeEnabled() {
        for (Period period : this.periods) {
            if (!period.isFullDay())
                return false;
        }
        return this.periods.size() == 7;
    }

    /**
     * Clears the day first, so the result is exactly one full-day period in day order.
     */
    public void addFullDay(int day) {
        removeAllPeriodsOfDay(day);

        addNewPeriodToDay(day);
    }

    public void addPeriod(Period period) {
        for (int i = 0; i < this.periods.size(); i++) {
            int currentDay = this.periods.get(i).getOpen().getDay();
            if (currentDay > period.getOpen().getDay()) {
                this.periods.add(i, period);
                return;
            }
        }
        // No later day found: append at the end
        this.periods.add(period);
    }

    /**
     * Removes only the first equal period, and only if one is present. The break stops iteration
     * right after the list changes.
     */
    public void removePeriod(Period period) {
        for (Period periodAux : this.periods) {
            if (periodAux.equals(period)) {
                this.periods.remove(period);
                break;
            }
        }
    }

    public String getPeriodsDebugString() {
        String response = "";
        for (Period period : this.periods) {
            response = response + period.toString() + "\n";
        }
        return response;
    }

    public Boolean dayHasSomePeriod(int day) {
        for (Period period : periods) {
            if (period.dayExists(day))
                return true;
        }
        return false;
    }

    /**
     * Counts distinct opening days. True only when all periods share one day, so an empty schedule
     * gives false.
     */
    public Boolean onlyIsOneDayInPeriods() {
        List<Integer> daysInPeriods = new ArrayList<>();
        for (Period period : periods) {
            if (!daysInPeriods.contains(period.getOpen().getDay())) {
                daysInPeriods.add(period.getOpen().getDay());
            }
        }
        return daysInPeriods.size() == 1;
    }

    /**
     * Sorts the node's own list in place, since getPeriods returns the field itself. Day 0 is
     * mapped to 7 so it sorts last: days [0, 1, 6] come out as [1, 6, 0]. This order differs from
     * the one shortPeriods and the insert methods keep.
     */
    public List<Period> getPeriodsShorted() {
        List<Period> periods = getPeriods();
        Collections.sort(periods, new Comparator<Period>() {
            @Override
            public int compare(Period lhs, Period rhs) {
                Integer lhsOpenDay = lhs.getOpen().getDay();
                Integer rhsOpenDay = rhs.getOpen().getDay();

                Integer lhsDayOfWeek = lhsOpenDay == 0 ? 7 : lhsOpenDay;
                Integer rhsDayOfWeek = rhsOpenDay == 0 ? 7 : rhsOpenDay;

                return lhsDayOfWeek.compareTo(rhsDayOfWeek);
            }
        });
        return periods;
    }

    public List<Period> getPeriods() {
        return this.periods;
    }

    public void setPeriods(List<Period> periods) {
        this.periods = periods;
    }

    public List<String> getEstablishment_types() {
        return establishment_types;
    }

    /**
     * Creates the list on first use, so adding works even when Gson left the field null.
     */
    public void addEstablishment_types(String establishment_types) {
        if (this.establishment_types == null) this.establishment_types = new ArrayList<>();
        this.establishment_types.add(establishment_types);
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this node. A null argument
     * throws from the ArrayList constructor.
     */
    public void setEstablishment_types(List<String> establishment_types) {
        this.establishment_types = new ArrayList<>(establishment_types);
    }

    public Integer getTo_share_monthly() {
        return to_share_monthly;
    }

    /**
     * Divides the stored value by 1024; for example, 2048 gives 2.0. A null value throws on
     * unboxing, which is caught, logged and returned as null.
     */
    public Float getTo_share_monthlyGB() {
        try {
            return (float) to_share_monthly / 1024;
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            return null;
        }
    }

    public void setTo_share_monthly(Integer to_share_monthly) {
        this.to_share_monthly = to_share_monthly;
    }

    public String getNode_imei() {
        return imei;
    }

    public void setNode_imei(String node_imei) {
        this.imei = node_imei;
    }

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }


    /**
     * Joins the coordinates with a comma; for example, lat 59.9 and lng 10.7 give "59.9,10.7".
     * Null coordinates appear as "null".
     */
    public String getLatLongForNav() {
        return this.getLat() + "," + this.getLng();
    }

    /**
     * Unboxes lat and lng, so a node without coordinates throws here and in getLocationFormat.
     */
    public GeoPoint getGeoPoint() {
        return new GeoPoint(this.getLat(), this.getLng());
    }

    /**
     * Treats last_connected_at as Unix seconds and converts the elapsed milliseconds to whole
     * hours by integer division. For example, a timestamp 7,200 seconds ago gives 7,200,000 ms and
     * then 2. A null timestamp throws on unboxing and returns null, which callers read as
     * inactive.
     */
    public Long getHoursSinceLastConnection() {
        Long hours;
        try {
            Date date = new Date(last_connected_at * 1000L);
            Date now = new Date();

            Log.i("TAG", "now: " + now.toString());
            Log.i("TAG", "date: " + date.toString());
            long milis = now.getTime() - date.getTime();
            Log.i("TAG", "getHoursSinceLastConnection.milis(): " + milis);

            hours = milis / 1000 / 60 / 60;
            Log.i("TAG", "getHoursSinceLastConnection.hours(): " + hours);
        } catch (Exception e) {
            Log.i("TAG", "getHoursSinceLastConnection(): " + e.toString());
            hours = null;
        }
        return hours;
    }

    /**
     * Starts blue, switches to green for types "0", "1" and "2", and finally turns purple for an
     * inactive node whatever its type. For example, a type "1" node last seen 2200 hours ago gets
     * a purple pin.
     */
    public Drawable getPinMarker(Context context) {
        Resources res = context.getResources();
        Drawable d = res.getDrawable(R.mipmap.map_pin_blue);
        if (type.equals("0") || type.equals("1") || type.equals("2")) {
            d = res.getDrawable(R.mipmap.map_pin_green);
        }

        /*Purple markers show the nodes that have not been connected through the app for a certain amount of time*/
        if (this.getHoursSinceLastConnection() == null || this.getHoursSinceLastConnection() > HOURS_TO_INACTIVE) {
            d = res.getDrawable(R.mipmap.map_pin_purple);
        }
        return d;
    }

    /**
     * Configured SSIDs are stored in quotes, so the quotes are stripped before comparing; for
     * example, "\"Cafe\"" becomes Cafe. Only the first match counts.
     */
    public Boolean existsNetworkInSystem(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration network : configuredNetworks) {
            if (this.getSsid().equals(network.SSID.replace("\"", ""))) {
                Log.i("TAG", "existsNetworkInSystem: true");
                return true;
            }
            Log.i("TAG", "existsNetworkInSystem: " + network.SSID + "!=" + this.getSsid());
        }
        Log.i("TAG", "existsNetworkInSystem: false");
        return false;
    }

    /**
     * Removes the first configured network whose unquoted SSID equals this node's and returns
     * WifiManager's result. No match gives false, and any exception is logged and reported as
     * true.
     */
    public Boolean deleteNetworkConfigurationInSystem(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration network : configuredNetworks) {
                if (this.getSsid().equals(network.SSID.replace("\"", ""))) {
                    return wifiManager.removeNetwork(network.networkId);
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
            return true;
        }
    }

    /**
     * Uses updateNetwork on the matching configuration as a probe: a result other than -1 is taken
     * to mean the app may change it. An exception on the matching entry, or no match at all, gives
     * false.
     */
    public Boolean canDeleteNetworkConfigurationInSystem(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration network : configuredNetworks) {
            try {
                if (this.getSsid().equals(network.SSID.replace("\"", ""))) {
                    int i = wifiManager.updateNetwork(network);
                    Boolean result = i != -1;
                    Log.i("TAG", "canDeleteNetworkConfigurationInSystem: " + result);
                    return result;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        //Other wifi, not the node
        return false;
    }

    public Location getLocationFormat() {
        Location location = new Location("");
        location.setLatitude(this.getLat());
        location.setLongitude(this.getLng());
        return location;
    }

    /**
     * Both conditions must hold: the connected Wi-Fi name equals this SSID, and the Wi-Fi network
     * is connected while some active network exists. The SSID is read before the connectivity
     * check, so a null name from NetworkUtils would throw here.
     */
    public Boolean deviceConnectedToNode(Context context) {
        Boolean equalSsid = NetworkUtils.getConnectedWifiName(context).equals(this.getSsid());
        Boolean typeConnection = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                typeConnection = true;
            }
        }
        return typeConnection && equalSsid;
    }

    /**
     * Distance in metres from the given point to this node, rounded to the nearest whole metre.
     */
    public Integer getDistanceTo(final double lat, final double lng) {
        Location location = new Location("");
        location.setLongitude(lng);
        location.setLatitude(lat);

        return Math.round(location.distanceTo(this.getLocationFormat()));
    }

    /**
     * Under 10,000 m it returns whole metres, and from there on whole kilometres, with no unit in
     * either case. For example, 12,400 m gives "12" and 850 m gives "850". Without a known last
     * location it returns "-".
     */
    public String getDistanceToCallPositionUserFormat() {
        if (HomeFragment.lastLocation != null) {
            Float distance = HomeFragment.lastLocation.distanceTo(this.getLocationFormat());
            if (distance < 10000) {
                return Math.round(distance) + "";
            } else {
                return Math.round(distance / 1000) + "";
            }
        } else {
            return "-";
        }
    }

    /**
     * Uses the same location as the method above but always in metres, and returns 0 when no
     * location is known.
     */
    public Integer getDistanceToCallPositionInMeters() {
        if (HomeFragment.lastLocation != null) {
            Float distance = HomeFragment.lastLocation.distanceTo(this.getLocationFormat());
            return Math.round(distance);
        } else {
            return 0;
        }
    }

    /**
     * Uses HomeFragment.previousLocation rather than lastLocation and assumes 4000 m per hour:
     * minutes = metres * 60 / 4000. For example, 1000 m gives "15 min". At 10,000 m or more, or
     * without a location, it returns an empty string.
     */
    public String getMinutesToNode() {
        if (HomeFragment.previousLocation != null) {
            Float distance = HomeFragment.previousLocation.distanceTo(this.getLocationFormat());
            if (distance < 10000) {
                return Math.round(distance * 60 / 4000) + " min";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The period closes at "0000" on the following day. For day 6 that is day 0, via dayPlusOne.
     */
    private Period getFullDayPeriod(int openDay) {
        Period response = new Period();
        PeriodTime open = new PeriodTime(openDay, "0000");
        PeriodTime close = new PeriodTime(dayPlusOne(openDay), "0000");
        response.setOpen(open);
        response.setClose(close);
        return response;
    }

    /**
     * Wraps the week: 0..5 become 1..6, 6 becomes 0, and any other value gives -1.
     */
    private int dayPlusOne(int day) {
        if (day < 6) {
            return day + 1;
        } else if (day == 6) {
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * Replaces the list object itself, so lists obtained earlier from getPeriods no longer reflect
     * the schedule. Each of days 0 to 6 gets one period from 0000 to next-day 0000, and they are
     * added in day order.
     */
    public void setAllPeriodsEnabled() {
        periods = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            Period period = new Period();
            PeriodTime open = new PeriodTime(i, "0000");
            PeriodTime close = new PeriodTime(dayPlusOne(i), "0000");
            period.setOpen(open);
            period.setClose(close);
            periods.add(period);
        }
    }

    /**
     * Same result as allTimeEnabled, with the size checked first.
     */
    public Boolean isAllPeriodsEnabled() {
        if (periods.size() != 7) return false;
        for (Period period : periods) {
            if (!period.isFullDay())
                return false;
        }
        return true;
    }

    public Integer getIdNode() {
        return idNode;
    }

    public void setIdNode(Integer idNode) {
        this.idNode = idNode;
    }

    public Integer getNum_dislikes() {
        return num_dislikes;
    }

    /**
     * Adds the three rating counts; all three must be non-null, or unboxing throws.
     */
    public Integer getNum_reviews() {
        return this.num_dislikes + this.num_likes + this.num_neutral;
    }

    public void setNum_dislikes(Integer num_dislikes) {
        this.num_dislikes = num_dislikes;
    }

    public Integer getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(Integer num_likes) {
        this.num_likes = num_likes;
    }

    public Integer getNum_neutral() {
        return num_neutral;
    }

    public void setNum_neutral(Integer num_neutral) {
        this.num_neutral = num_neutral;
    }

    /**
     * Identity is idNode alone, so two records with the same id are equal whatever their other
     * fields. The other node's idNode must be non-null, or this throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Node) {
            Node node = (Node) o;
            return node.getIdNode().equals(this.getIdNode());
        } else return false;
    }

    public void simplifyPeriods() {
    }

    /**
     * Gson serializes every non-transient field, including password and credentials. The JSON is
     * then passed with random to KeyStoreUtils.encodeString, and its result is returned.
     */
    public String getEncJsonString(Context context, String random) {
        String node = new Gson().toJson(this);
        String encodedString = KeyStoreUtils.encodeString(node, random);
        return encodedString;
    }

    public Integer getLast_connected_at() {
        return last_connected_at;
    }

    public void setLast_connected_at(Integer last_connected_at) {
        this.last_connected_at = last_connected_at;
    }

    @Override
    public String toString() {
        return "Node{" +
                ", idNode=" + idNode +
                "" + idTip +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", type='" + type + '\'' +
                ", is_open=" + is_open +
                ", password='" + password + '\'' +
                ", credentials=" + credentials +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", imei='" + imei + '\'' +
                ", user_id=" + user_id +
                ", userId=" + userId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", establishment_types=" + establishment_types +
                ", to_share_monthly=" + to_share_monthly +
                ", place_id='" + place_id + '\'' +
                ", num_dislikes=" + num_dislikes +
                ", num_likes=" + num_likes +
                ", num_neutral=" + num_neutral +
                ", last_connected_at=" + last_connected_at +
                ", download_speed=" + download_speed +
                ", upload_speed=" + upload_speed +
                ", periods=" + periods +
                '}';
    }

    public Integer getIdTip() {
        return idTip;
    }

    public void setIdTip(Integer idTip) {
        this.idTip = idTip;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }


    public Long getDownload_speed() {
        return download_speed;
    }

    public void setDownload_speed(Long download_speed) {
        this.download_speed = download_speed;
    }

    public Long getUpload_speed() {
        return upload_speed;
    }

    /**
     * Divides bytes-style units by 1,000,000 and prints at most two decimals; for example,
     * 2,500,000 gives "2.5". A null upload_speed throws on unboxing.
     */
    public String getUpload_speed_User_Format() {

        DecimalFormat df = new DecimalFormat("#.##");
        return df.format((float) this.getUpload_speed() / 1000 / 1000) + "";
    }

    /**
     * Same conversion for download_speed; for example, 12,345,678 gives "12.35".
     */
    public String getDownload_speed_User_Format() {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format((float) this.getDownload_speed() / 1000 / 1000) + "";
    }

    public void setUpload_speed(Long upload_speed) {
        this.upload_speed = upload_speed;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public int getIs_open() {
        return is_open;
    }

    public void setIs_open(int is_open) {
        this.is_open = is_open;
    }

    public Integer getNum_connections() {
        return num_connections;
    }

    public void setNum_connections(Integer num_connections) {
        this.num_connections = num_connections;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Long getPing_time() {
        return ping_time;
    }

    public void setPing_time(Long ping_time) {
        this.ping_time = ping_time;
    }
}
