/*
 * Builds a map marker for a network node from a JSON object that may use either of two key
 * layouts. It serves the position as an osmdroid GeoPoint or a "lat,long" string, picks a pin
 * drawable by type, and checks the node against the current network name. The constructor reads
 * keys in a fixed order, so where both layouts are present the later key wins.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.graphics.drawable.Drawable;


import io.fluenzity.app.R;

import java.io.Serializable;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

@Deprecated
public class WifiMarkerItemDelete implements Serializable {
	public String item_id;
	/**
	 * Stays "Free" unless the JSON has a cost key.
	 */
	public String cost = "Free";
	public String icon;
	public int type_id;
	public double location_lat;
	public double location_long;
	public String node_place;
	public String node_name;
	public double distance;
	public String name;
	public String password;
	public String category;
	public String bssid;

	public WifiMarkerItemDelete(JSONObject object) {
		try {
			// Parsing stops at the first key with the wrong type; fields read before it keep their
			// values and the rest keep their defaults.
			if(object.has("id")) {
				this.item_id = object.getString("id");
			}
			if(object.has("icon")) {
				this.icon = object.getString("icon");
			}
			if(object.has("type_id")) {
				this.type_id = object.getInt("type_id");
			}
			if(object.has("geometry")) {
				final JSONObject location = object.getJSONObject("geometry")
						.getJSONObject("location");
				this.location_lat = location.getDouble("lat");
				this.location_long = location.getDouble("lng");
			}

			// Top-level lat and lng override the values from geometry.location when both are
			// present.
			if(object.has("lat")) {
				this.location_lat = object.getDouble("lat");
			}
			if(object.has("lng")) {
				this.location_long = object.getDouble("lng");
			}

			if(object.has("address")) {
				this.node_place = object.getString("address");
			}

			if(object.has("bssid")) {
				this.bssid = object.getString("bssid");
			}
			// idNode replaces any id read above, in the same way that type replaces type_id,
			// node_name replaces ssid and node_place replaces address.
			if(object.has("idNode")) {
				this.item_id = object.getString("idNode");
			}
			if(object.has("ssid")) {
				this.node_name = object.getString("ssid");
			}
			if(object.has("name")) {
				this.name = object.getString("name");
			}
			if(object.has("password")) {
				this.password = object.getString("password");
			}
			if(object.has("category")) {
				this.category = object.getString("category");
			}
			if(object.has("distance")) {
				this.distance = object.getDouble("distance");
			}

			if(object.has("type")) {
				this.type_id = object.getInt("type");
			}
			if(object.has("cost")) {
				this.cost = object.getString("cost");
			}

			if(object.has("node_name")) {
				this.node_name = object.getString("node_name");
			}
			if(object.has("node_place")) {
				this.node_place = object.getString("node_place");
			}
			if(object.has("password")) {
				this.password = object.getString("password");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getLat() {
		return this.location_lat;
	}

	public double getLong() {
		return this.location_long;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(this.getLat(), this.getLong());
	}

	/**
	 * Joins latitude and longitude with a comma, e.g. 1.5 and 2.0 give "1.5,2.0".
	 */
	public String getLatLongForNav() {
		return this.location_lat + "," + this.location_long;
	}

	public String getNodeName() {
		if (this.node_name != null) {
			// Strips double quotes, so the stored text "Home" with its quotes gives Home.
			return this.node_name.replace("\"", "");
		} else {
			return "";
		}
	}

	public String getNodeAddress() {

		return this.node_place;

	}

	public String getCost() {
		return this.cost;
	}

	public String getPassword() {
		return this.password;
	}

	/**
	 * Collect the Drawable object depending of the item type.
	 *
	 * @param context
	 *            invoking object context
	 */
	public Drawable getPinMarker(final Context context) {
		Drawable preReserved = context.getResources().getDrawable(
				R.mipmap.map_pin_blue);
		// Types 0, 1 and 2 map to blue, green and purple pins; any other type keeps the blue pin
		// loaded above.
		switch (this.type_id) {
		case 0:
			preReserved = context.getResources().getDrawable(
					R.mipmap.map_pin_blue);
			break;
		case 1:
			preReserved = context.getResources().getDrawable(
					R.mipmap.map_pin_green);
			break;
		case 2:
			preReserved = context.getResources().getDrawable(
					R.mipmap.map_pin_purple);
			break;

		default:
			break;
		}

		return preReserved;
	}

	/**
	 * Convenient method to determine if the WIFI-NODE is the current one,
	 * comparing against the quoted network name.
	 */
	public boolean isSameWifiNode(String realWifiName) {
		// The current name is expected wrapped in double quotes; e.g. node name Home matches the
		// quoted text home, whatever its case.
		return (realWifiName != null
				&& this.node_name != null && realWifiName.equalsIgnoreCase("\"" + this.node_name + "\""));
	}

}
