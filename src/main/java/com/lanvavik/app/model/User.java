/*
 * Keeps one shared User object and static fields that cache the logged-in user's values. Each
 * getter reads its value from KeyStoreUtils under a fixed key on first use and returns the cached
 * copy afterwards. Because the cache is static, every caller sees the same values until cleanCache
 * clears them, and the next getter call then reads the store again.
 */
package com.lanvavik.app.model;

import android.content.Context;

import com.lanvavik.app.utility.KeyStoreUtils;

public class User {

	private static User instance = null;

	private static Boolean isUserLoggedNow = null;
	private static Integer userId = null;
	private static String accessToken = null;
	private static String name = null;
	private static String level = null;
	private static String email = null;
	private static String addressWallet = null;
	private static String balance = null;

	public String password;
	public String image;

	public Context mContext;

	/**
	 * Return the current instance of user model.
	 *
	 * @param context
	 *            : context used to read the stored user values
	 */
	public static User getInstance(Context context) {
		// The first context passed is kept; later calls return the same object and ignore their
		// context.
		if (instance == null)
			instance = new User(context);
		return instance;
	}

	/**
	 * Avoid default creations
	 */
	private User() {

	}

	private User(Context context) {
		mContext = context;
	}

	/**
	 * Clear cache of user.
	 */
	public static void cleanCache() {
		isUserLoggedNow = null;
		userId = null;
		accessToken = null;
		name = null;
		email = null;
		balance = null;
		addressWallet = null;
	}

	public Integer getUserId() {
		try {
			if (userId == null) {
				// A missing or non-numeric stored value makes parseInt throw, so 0 is returned and
				// userId stays null, to be read again on the next call.
				userId = Integer.parseInt(KeyStoreUtils.getValue(mContext,
						"ksWe2xUserId"));
			}
			return userId;
		} catch (Exception e) {
			return 0;
		}
	}

	public String getAddressWallet() {
		if (addressWallet == null) {
			addressWallet = KeyStoreUtils
					.getValue(mContext, "ksWe2xAddressWallet");
		}
		return addressWallet;
	}

	public String getBalance() {
		if (balance == null) {
			balance = KeyStoreUtils.getValue(mContext, "ksWe2xBalanceWallet");
		}
		return balance;
	}

	public String getAccessToken() {
		if (accessToken == null) {
			accessToken = KeyStoreUtils.getValue(mContext,
					"ksWe2xAccessToken");
		}
		return accessToken;
	}

	public boolean isCurrentUser() {
		if (isUserLoggedNow == null) {
			// Counts as logged in only when the stored status text is exactly "4"; the result is
			// cached until cleanCache.
			isUserLoggedNow = KeyStoreUtils.getValue(mContext,
					"ksWe2xUserManagementStatus").equals("4");
		}
		return isUserLoggedNow;
	}

	public void setName(final String name) {
		// Changes only the cached value; after cleanCache, getName reads the stored name again.
		User.name = name;
	}

	public String getName() {
		if (name == null) {
			name = KeyStoreUtils.getValue(mContext, "ksWe2xUserName");
		}
		return name;
	}

	public String getLevel() {
		if (level == null) {
			return "";
		} else {
			return level;
		}
	}

	public String getEmail() {
		if (email == null) {
			email = KeyStoreUtils.getValue(mContext, "ksWe2xEmail");
		}
		return email;
	}

	public String getPassword() {
		if (password == null)
			return "";
		else
			return password;
	}

	public String getImage() {
		String url = "";
		try {
			// Builds the avatar URL with the user id and access token as query parameters, e.g.
			// userId=0 when no id is stored.
			url = "https://user-service.example/api/v1/avatar?userId="
					+ this.getUserId() + "&accessToken=" + getAccessToken();
		} catch (Exception e) {
			url = null;
		}
		return url;
	}
}
