/*
 * Mutable holder for a network's SSID and its signal value, filled through two setters.
 */
package com.lanvavik.app.model;

public class BriefWiFiInfo {
    public String ssid;
    public int rssiPercentage;

    public void setSsid(String s) {
        ssid = s;
    }

    public void setRssi(int rssi) {
        rssiPercentage = rssi;
    }
}
