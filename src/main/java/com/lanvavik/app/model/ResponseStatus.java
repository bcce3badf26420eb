/*
 * Parses a server response string into a JSONObject and keeps its "status" value, and isSuccess
 * checks that value against "OK" ignoring case. The parsing constructor never sets
 * response_message, so getErrMessage returns "Server error." unless a caller fills that field.
 */
package com.lanvavik.app.model;

import org.json.JSONObject;

@Deprecated
public class ResponseStatus {

	public String status;
	public String response_message;
	public JSONObject jsonObject;

	public ResponseStatus() {
	}

	public ResponseStatus(String response) {
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.has("status"))
				this.status = jsonObject.getString("status");

		} catch (Exception e) {
            e.printStackTrace();
		}
	}


	public boolean isSuccess() {
		return status != null && status.equalsIgnoreCase("OK");
	}

	public String getErrMessage() {
		return (response_message != null && response_message.length() > 0) ? this.response_message : "Server error.";
	}
}
