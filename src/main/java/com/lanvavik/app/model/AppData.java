/*
 * Process-wide singleton that keeps the last known device Location in memory and caches server
 * JSON payloads in PreferenceStore under fixed keys. The save methods store raw strings. The load
 * methods read a string back, parse it as a JSONObject and pass it to the matching
 * JsonResultParser method. If nothing is stored or parsing throws, a load method returns an empty
 * list. The coordinate getters read currLocation, which callers assign directly.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.location.Location;

import com.lanvavik.app.handler.JsonResultParser;
import com.lanvavik.app.utility.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppData {

    /**
     * Created eagerly when the class initializes, so getInstance needs no locking and always
     * returns this one object.
     */
    private static final AppData ourInstance = new AppData();

    public static AppData getInstance() {
        return ourInstance;
    }

    private AppData() {
    }


    /**
     * Assigned from outside the class. It stays null until a location is known, and the getters
     * treat null as no fix.
     */
    public Location currLocation;

    /**
     * Joins latitude and longitude with a comma and no space. For example, 48.85 and 2.35 give
     * "48.85,2.35". Returns an empty string when currLocation is null.
     */
    public String getLatLongForNav(){
        String coord="";
        if( currLocation != null){
            coord = "" + currLocation.getLatitude() +"," + currLocation.getLongitude();
        }
        return coord;
    }

    /**
     * Returns 0 when currLocation is null, which is the same value as a real latitude of 0.
     */
    public double getCurrLat(){
        double coord=0;
        if( currLocation != null){
            coord = currLocation.getLatitude();
        }
        return coord;
    }

    public double getCurrLong(){
        double coord=0;
        if( currLocation != null){
            coord = currLocation.getLongitude();
        }
        return coord;
    }

    /**
     * Stores the string as-is. It is not parsed or checked here.
     */
    public void saveWifiNodeItems(Context context, String wifiNodes){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setString("SAVE_WIFI_NODES_KEY", wifiNodes);
    }

    public void saveCommunityItems(Context context, String communityItems){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setString("SAVE_COMMUNITY_KEY", communityItems);
    }

    /**
     * The stored text must be a JSON object that parseSponsors accepts. A missing or empty value,
     * or any exception while parsing, yields a new empty list.
     */
    public ArrayList<UsrSponsorItem> loadCommunityItems(Context context){

        ArrayList<UsrSponsorItem> trans = new ArrayList<UsrSponsorItem>();

        PreferenceStore preferenceStore = new PreferenceStore(context);

        String transStr = preferenceStore.getString("SAVE_COMMUNITY_KEY");

        if( transStr != null && transStr.length()> 0) {
            try {
                JSONObject jsonObject = new JSONObject(transStr);
                trans = JsonResultParser.parseSponsors(jsonObject);

            } catch (Exception e) {
                trans = new ArrayList<UsrSponsorItem>();
            }
        }

        return trans;
    }


    public void saveWalletItems(Context context, String walletItems){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setString("SAVE_WALLET_KEY", walletItems);
    }

    /**
     * Follows the same pattern as loadCommunityItems, using SAVE_WALLET_KEY and parseWalletTrans.
     */
    public ArrayList<WalletTransItem> loadWalletItems(Context context){

        ArrayList<WalletTransItem> trans = new ArrayList<WalletTransItem>();

        PreferenceStore preferenceStore = new PreferenceStore(context);

        String transStr = preferenceStore.getString("SAVE_WALLET_KEY");

        if( transStr != null && transStr.length()> 0) {
            try {
                JSONObject jsonObject = new JSONObject(transStr);
                trans = JsonResultParser.parseWalletTrans(jsonObject);

            } catch (Exception e) {
                trans = new ArrayList<WalletTransItem>();
            }
        }

        return trans;
    }

    public void saveWalletFriendsItems(Context context, String walletFriendsItems){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setString("SAVE_WALLET_FRIENDS_KEY", walletFriendsItems);
    }

    /**
     * Follows the same pattern, using SAVE_WALLET_FRIENDS_KEY and parseWalletFriendsTrans.
     */
    public ArrayList<WalletFriendsTransItem> loadWalletFriendsItems(Context context){

        ArrayList<WalletFriendsTransItem> trans = new ArrayList<WalletFriendsTransItem>();

        PreferenceStore preferenceStore = new PreferenceStore(context);

        String transStr = preferenceStore.getString("SAVE_WALLET_FRIENDS_KEY");

        if( transStr != null && transStr.length()> 0) {
            try {
                JSONObject jsonObject = new JSONObject(transStr);
                trans = JsonResultParser.parseWalletFriendsTrans(jsonObject);

            } catch (Exception e) {
                trans = new ArrayList<WalletFriendsTransItem>();
            }
        }

        return trans;
    }



}
