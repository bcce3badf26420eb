package com.lanvavik.app.model;


import java.io.Serializable;

import org.json.JSONObject;

public class WalletFriendsTransItem implements Serializable {
	public String friend_addressPublic;
	public String friend_userId;
	public String friend_username;

	public WalletFriendsTransItem(String frName){
		friend_username = frName;
	}

	@Override
	public String toString(){
		return friend_username;
	}

	/**
	 * Absent keys leave their field null.
	 */
	public WalletFriendsTransItem(JSONObject object) {
		try {

			if(object.has("public")) {
				this.friend_addressPublic = object.getString("public");
			}
			if(object.has("userId")) {
				this.friend_userId = object.getString("userId");
			}
			if(object.has("username")) {
				this.friend_username = object.getString("username");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFriendAddressPublic(){
		// An unset field or the text "null" is treated as no address.
		if (this.friend_addressPublic != null && !this.friend_addressPublic.equals("null")) {
			return this.friend_addressPublic ;
		} else {
			return "";
		}
	}

	public String getFriendUserId(){
		if (this.friend_userId != null && !this.friend_userId.equals("null")) {
			return this.friend_userId ;
		} else {
			return "0";
		}
	}
	/**
	 * When the username is unset or "null", the fallback is "0", the same as the user id.
	 */
	public String getFriendUsername(){
		if (this.friend_username != null && !this.friend_username.equals("null")) {
			return this.friend_username ;
		} else {
			return "0";
		}
	}

}
