/*
 * Holds application-wide static values: a places search base URL, two relative request paths, a
 * reachability host, Wi-Fi network details, a font file name and a mutable enabled flag. It also
 * provides two factories for fixed option lists.
 */
package com.lanvavik.app.utility;

import java.util.ArrayList;
import java.util.Arrays;

public class AppConstants {

    public static String placesUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";

    public static String nodesPath = "v1/nodes/nearbysearch/json?";

    public static String usersPath = "v1/users/nearbysearch/json?";

    public static String googleUrl = "http://www.google.com";

    public static String wifiSsid = "TP-LINK_8970";

    public static String wifiPassword = "WIFI_PASSWORD_PLACEHOLDER";

    public static String fontFileName = "apple_chancery.ttf";

    public static boolean enabled;

     /**
      * Builds a new mutable list on each call, so a caller can change it without affecting later
      * calls.
      */
     public static ArrayList<String> getPaymentMethods() {
        ArrayList<String> paymentMethods = new ArrayList<>(Arrays.asList("Bitcoin", "Ethereum",
                "Card", "Bank"));
        return paymentMethods;
    }

    public static ArrayList<String> getWalletNames() {
        ArrayList<String> walletNames = new ArrayList<>(Arrays.asList("USD wallet", "EUR wallet ",
                "BTC wallet", "ETH wallet"));
        return walletNames;
    }

}
