/*
 * Carries device and install details as a Serializable set of boxed fields, read and written only
 * through getters and setters, with no checks or derived values. Every field starts null and stays
 * null until its setter is called, so a reader must treat each value as possibly absent. If it is
 * serialized by field name, as Gson does by default, the underscore names become the keys, and
 * renaming a field changes its key.
 */
package com.lanvavik.app.model;

import java.io.Serializable;

public class ServiceObject implements Serializable{

    private String installation_id;
    private Integer version_number;
    private Integer android_version_number;
    /**
     * has_sim and rooted are Integer rather than Boolean, so callers store numbers, and null means
     * not set.
     */
    private Integer has_sim;
    private Integer rooted;
    private String language;
    private String country_code;
    private String timezone;
    /**
     * lat and lng are boxed Double, so null, not zero, marks a missing position; zero is a real
     * coordinate.
     */
    private Double lat;
    private Double lng;
    private Integer user_id;
    private String scan_results;
    private String connection_info;
    private String dchp_info;
    /**
     * Unlike the other fields, this one is camel-case and its accessors drop the "is", giving
     * getEmulator and setEmulator.
     */
    private Boolean isEmulator;
    private String referrer;
    private String meta;
    private String tethering_bssid;

    public String getInstallation_id() {
        return installation_id;
    }

    public void setInstallation_id(String installation_id) {
        this.installation_id = installation_id;
    }

    public Integer getVersion_number() {
        return version_number;
    }

    public void setVersion_number(Integer version_number) {
        this.version_number = version_number;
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

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Integer getRooted() {
        return rooted;
    }

    public void setRooted(Integer rooted) {
        this.rooted = rooted;
    }

    public Integer getAndroid_version_number() {
        return android_version_number;
    }

    public void setAndroid_version_number(Integer android_version_number) {
        this.android_version_number = android_version_number;
    }

    public String getScan_results() {
        return scan_results;
    }

    public void setScan_results(String scan_results) {
        this.scan_results = scan_results;
    }

    public Integer getHas_sim() {
        return has_sim;
    }

    public void setHas_sim(Integer has_sim) {
        this.has_sim = has_sim;
    }

    public String getConnection_info() {
        return connection_info;
    }

    public void setConnection_info(String connection_info) {
        this.connection_info = connection_info;
    }

    public String getDchp_info() {
        return dchp_info;
    }

    public void setDchp_info(String dchp_info) {
        this.dchp_info = dchp_info;
    }

    /**
     * Returns the boxed Boolean, which is null until set; unboxing it into a boolean without a
     * null check throws NullPointerException.
     */
    public Boolean getEmulator() {
        return isEmulator;
    }

    public void setEmulator(Boolean emulator) {
        // The parameter name differs from the field name, so the assignment needs no "this".
        isEmulator = emulator;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getTethering_bssid() {
        return tethering_bssid;
    }

    public void setTethering_bssid(String tethering_bssid) {
        this.tethering_bssid = tethering_bssid;
    }
}
