package com.lanvavik.app.model;

public class CityItem {
    private String city;
    private int idCity;

    private String hotspots = "7062 WiFi hotspots";

    public CityItem() {
    }

    public CityItem(String city) {
        this.city = city;
    }

    public CityItem(String city, int idCity) {
        this.city = city;
        this.idCity = idCity;
    }

    public String getCity() {

        return city;
    }

    public String getHotspots() {
        return hotspots;
    }

    public int getIdCity() {
        return idCity;
    }
}
