package com.vk.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for query strings, digests and PackageManager lookups.
 */
public class PackageUtils {

	/**
	 * Parses query string and puts it to map.
	 *
	 * @param query of URL
	 * @return map, containing parameters
	 */
	public static Map<String, String> parseQueryString(String query) {
		// A null query yields null rather than an empty map.
		if (query == null) {
			return null;
		}
		// Values are not URL-decoded. An empty query gives one entry, "" to "". A repeated key
		// keeps its last value.
		String[] arrayParams = query.split("&");
		HashMap<String, String> params = new HashMap<String, String>(arrayParams.length);
		for (String param : arrayParams) {
			// Only the text between the first and second '=' is kept, so "a=b=c" maps a to b, and
			// a bare "a" maps to "".
			String[] pair = param.split("=");
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return params;
	}

	public static String md5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte[] messageDigest = md.digest();

			StringBuilder sb = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// The mask stops negative bytes from widening to ffffffxx, and the padding turns
				// 0x0a into "0a". The result is 32 lowercase hex digits.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				sb.append(h);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Returns array of hex-encoded sha1 hash of signatures, associated with package specified
	 * @param context  context to get signing information
	 * @param packageName checking package name
	 * @return array of hashes or null if error occurs
	 */
	public static String[] getSignatureHashes(Context context, String packageName) {
		try {
			if (context == null || context.getPackageManager() == null)
				return null;
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			assert info.signatures != null;
			String[] hashes = new String[info.signatures.length];
			int i = 0;
			for (Signature signature : info.signatures) {
				MessageDigest md;
				// "SHA" selects SHA-1. The hashes keep the order of the signatures array, one per
				// signature.
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				hashes[i++] = bytesToHex(md.digest());
			}
			return hashes;
		} catch (Exception e) {
			return null;
		}
	}

	private static String bytesToHex(byte[] bytes) {
		// Signum 1 reads the bytes as unsigned. A width of two digits per byte keeps leading
		// zeros, so a 20-byte SHA-1 gives 40 uppercase digits.
		BigInteger bigInt = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bigInt);
	}

	/**
	 * Check installation app with packageName param on device
	 *
	 * @param context     context to get PackageManager
	 * @param packageName packageName of needed app
	 * @return true if the app is installed, else return false
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {

		PackageManager pm = context.getPackageManager();

		boolean app_installed = false;
		try {
			assert pm != null;
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Check app availability by intentName param on device
	 *
	 * @param context    context to get PackageManager
	 * @param intentName intent target
	 * @return true if suitable app is installed, else return false
	 */
	public static boolean isIntentAvailable(Context context, String intentName) {

		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(intentName);

		assert packageManager != null;
		List<ResolveInfo> resolveInfo =
				packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	/**
	 * Gets the application name by its context
	 * @param context context
	 * @return application name
	 */
	public static String getAppName(Context context) {
		try {
			Context appContext = context.getApplicationContext();
			assert appContext != null;
			PackageManager packageManager = appContext.getPackageManager();
			assert packageManager != null;
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			// A null ApplicationInfo yields "(unknown)", while any exception yields null.
			return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		} catch (Exception ignored) {
			return null;
		}

	}
}
