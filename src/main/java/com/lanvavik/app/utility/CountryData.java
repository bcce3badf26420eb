/*
 * Loads two JSON assets into static fields: a country-code table chosen by the device's default
 * language, and a country-to-cities table. init must run before countryCodes or countryCities are
 * read. Only the first init call loads anything, and later calls are ignored while the instance
 * exists.
 */
package com.lanvavik.app.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public class CountryData {

    /**
     * Each stays null if its asset cannot be opened or parsed. These objects are shared static
     * state, reachable without going through init.
     */
    public static JSONObject countryCodes;
    public static JSONObject countryCities;

    private static CountryData instance;
    private Context appContext;

    public static void init(Context context) {
        if (instance == null) {
            instance = new CountryData(context);
        }
    }

    private CountryData(Context context) {
        appContext = context;
        loadCountryCodes(appContext);
        loadCountryCities(appContext);
    }

    private void loadCountryCodes(Context context) {
        String jsonData = null;
        try {
            String filename;
            // Only the language "es" selects the Spanish table; any other language, for example
            // "fr", uses the English file.
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("es")) {
                filename = "code_country.es.json";
            } else {
                filename = "code_country.en.json";
            }
            AssetManager mngr = context.getAssets();
            InputStream in = mngr.open(filename);
            // The value from available() is used as the whole asset length, and the file is read
            // in one call into a buffer of that size.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            jsonData = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If reading failed, jsonData is still null. A null or malformed string fails to parse,
        // the exception is logged, and countryCodes keeps its previous value.
        try {
            countryCodes = new JSONObject(jsonData);
        } catch (Exception e) {
            Log.e("CountryPicker", e.toString());
        }
    }

    private void loadCountryCities(Context context) {
        String jsonData = null;
        try {
            AssetManager mngr = context.getAssets();
            InputStream in = mngr.open("codeCountryToCities.json");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            jsonData = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Failure is handled the same way as in loadCountryCodes: the error is logged and
            // countryCities is left as it was.
            countryCities = new JSONObject(jsonData);
        } catch (Exception e) {
            Log.e("CountryPicker", e.toString());
        }
    }
}
