/*
 * Holds one place for list display, either parsed from a place-search JSON object or built
 * directly as a section header or home-wifi entry. The JSON constructor fills the public fields,
 * and the getters return "" instead of null for string fields. The distance methods build an
 * android Location from the stored latitude and longitude and measure it against a given position
 * or against HomeFragment.lastLocation.
 */
package com.lanvavik.app.model;

import android.location.Location;

import com.lanvavik.app.activity.HomeFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceItem implements Serializable {

	public List<String> types;
	public String place_id, name, vicinity, icon;
	public double location_lat, location_long;
	public boolean isSection, isHomeWifi;

	/**
	 * Section-header entry: only the title and isSection are set, so list code can tell headers
	 * apart from places, and the coordinates stay 0.0.
	 */
	public PlaceItem(String title) {
		this.name = title;
		this.isSection = true;
	}
	public PlaceItem(String title, boolean isHomeWifi) {
		this.name = title;
		this.isHomeWifi = isHomeWifi;
	}
	public PlaceItem(String name, boolean isHomeWifi, double location_lat, double location_long){
		this.name = name;
		this.isHomeWifi = isHomeWifi;
		this.location_lat = location_lat;
		this.location_long = location_long;
	}
	/**
	 * Each key is read only when present, and a missing key leaves the field at null or 0.0. Keys
	 * are read in a fixed order, so one failure, such as a "geometry" without "location", is
	 * printed and stops the rest: name and vicinity then stay unset.
	 */
	public PlaceItem(JSONObject json) {
		try {
			if (json.has("types")) {
				types = new ArrayList<>();
				JSONArray typesItems = json.getJSONArray("types");
				for (int i = 0; i < typesItems.length(); i++)
					types.add(typesItems.getString(i));
			}

			if (json.has("place_id"))
				place_id = json.getString("place_id");

			if (json.has("icon"))
				icon = json.getString("icon");

			if (json.has("geometry")){
				JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
				location_lat = location.getDouble("lat");
				location_long = location.getDouble("lng");
			}

			if (json.has("name"))
				name = json.getString("name");

			if (json.has("vicinity"))
				vicinity = json.getString("vicinity");

		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	/**
	 * Uses an empty provider name because the Location only carries coordinates for distance math.
	 */
	public Location getLocation(){
		Location locationB = new Location("");
		locationB.setLatitude(getLat());
		locationB.setLongitude(getLng());
		return locationB;
	}
	public String getTitle() {
		return (name) != null ? name : "";
	}
	public String getName() {
		return (name) != null ? name : "";
	}

	public String getDesc() {
		return (vicinity) != null ? vicinity : "";
	}

	public String getImgLink() {
		return (icon) != null ? icon : "";
	}

	public boolean isSection() {
		return isSection;
	}

	public boolean isHomeWifi() {
		return isHomeWifi;
	}

	public double getLat(){
		return location_lat;
	}
	public double getLng(){
		return location_long;
	}
	/**
	 * Truncates the distance to whole metres and adds a separator, so 152.8 m becomes "152 m | ".
	 * A null currentPos throws inside the try, and the result is then "".
	 */
	public String getDistanceInMeter(Location currentPos){
		String result = "";
		try{
			int valueResult = 0;
			Location oldPosition = new Location("");
			oldPosition.setLatitude(getLat());
			oldPosition.setLongitude(getLng());

			valueResult = (int) currentPos.distanceTo(oldPosition);

			result = valueResult + " m | ";
		} catch (Exception e){}

		return result;
	}
	public List<String> getTypes(){
		return types;
	}

	public void setTypes(List<String> types){
		// Copies the given list, so later changes by the caller do not reach this item. A null
		// argument throws.
		this.types = new ArrayList<>(types);
	}

	/**
	 * Rounds to the nearest metre, so 152.5 m gives 153. HomeFragment.lastLocation must be
	 * non-null before this is called.
	 */
	public Integer getDistanceToCallPosition() {

		return Math.round(HomeFragment.lastLocation.distanceTo(getLocation()));
	}
}
