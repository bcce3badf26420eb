/*
 * Holds one wallet transaction parsed from a JSON object, keeping every field as text that
 * defaults to "", so the getters can call equals without a null check. Most getters turn the text
 * "null" into "" or "0". The two value getters reformat the amount through DecimalFormat: one with
 * up to 16 decimals and a ZTY suffix, the other with exactly two.
 */
package com.lanvavik.app.model;


import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class WalletTransItem implements Serializable {
	public String addressFrom = "";
	public String addressTo = "";
	public String date = "";
	public String extraConcept = "";
	public String hash = "";
	public String id = "";
	public String idAddressFrom = "";
	public String idAddressTo = "";
	public String idConcept = "";
	public String idPayment = "";
	public String idStatus = "";
	public String status = "";
	public String nonce = "";
	public String value = "";
	public String description = "";
	public String formatted_date = "";
	public String value_fiat = "";
	public String payment_value_fiat= "";
	public String addressFromName= "";
	public String addressToName= "";
	public String formatted_date_availability= "";

	/**
	 * Creates an entry carrying only a description, with all other fields empty.
	 */
	public WalletTransItem(String concept){
		description = concept;
	}

	public WalletTransItem(JSONObject object) {
		// Keys are copied only when present, in this order. If a getString throws, the rest are
		// skipped and the exception is printed, so earlier fields keep their parsed text and later
		// ones stay empty.
		try {

			if(object.has("addressFrom")) {
				this.addressFrom = object.getString("addressFrom");
			}
			if(object.has("addressTo")) {
				this.addressTo = object.getString("addressTo");
			}
			if(object.has("date")) {
				this.date = object.getString("date");
			}
			if(object.has("formatted_date")) {
				this.formatted_date = object.getString("formatted_date");
			}
			if(object.has("formatted_date_availability")) {
				this.formatted_date_availability = object.getString("formatted_date_availability");
			}
			if(object.has("extraConcept")) {
				this.extraConcept = object.getString("extraConcept");
			}
			if(object.has("hash")) {
				this.hash = object.getString("hash");
			}
			if(object.has("id")) {
				this.id = object.getString("id");
			}
			if(object.has("idAddressFrom")) {
				this.idAddressFrom = object.getString("idAddressFrom");
			}
			if(object.has("idAddressTo")) {
				this.idAddressTo = object.getString("idAddressTo");
			}
			if(object.has("idConcept")) {
				this.idConcept = object.getString("idConcept");
			}
			if(object.has("idPayment")) {
				this.idPayment = object.getString("idPayment");
			}
			if(object.has("idStatus")) {
				this.idStatus = object.getString("idStatus");
			}
			if(object.has("status")) {
				this.status = object.getString("status");
			}
			if(object.has("nonce")) {
				this.nonce = object.getString("nonce");
			}
			if(object.has("value")) {
				this.value = object.getString("value");
			}
			if(object.has("value_fiat")) {
				this.value_fiat = object.getString("value_fiat");
			}
			if(object.has("description")) {
				this.description = object.getString("description");
			}
			if(object.has("payment_value_fiat")) {
				this.payment_value_fiat = object.getString("payment_value_fiat");
			}
			if(object.has("addressFromName")) {
				this.addressFromName = object.getString("addressFromName");
			}
			if(object.has("addressToName")) {
				this.addressToName = object.getString("addressToName");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getConcept(){
		if (!this.description.equals("null")) {
			return this.description ;
		} else {
			return "";
		}
	}

	public String getidConcept(){
		// The text "null" is reported as id "0", while an absent key still gives "".
		if (!this.idConcept.equals("null")) {
			return this.idConcept ;
		} else {
			return "0";
		}
	}

	public String getExtraConcept(){
		if (!this.extraConcept.equals("null")) {
			return this.extraConcept ;
		} else {
			return "";
		}
	}

	public String getDate(){
		if (!this.formatted_date.equals("null")) {
			return this.formatted_date ;
		} else {
			return "";
		}
	}

	public String getDateAvailability(){
		if (!this.formatted_date_availability.equals("null")) {
			return this.formatted_date_availability ;
		} else {
			return "";
		}
	}

	/**
	 * The value must parse as a number. An empty value, for example when the key was absent, gives
	 * "0" like "null".
	 */
	public String getValue(){
		if (!this.value.equals("null") && !this.value.isEmpty()) {
			// For example "2.50" gives "2.5 ZTY" and "3.0" gives "3 ZTY".
			return devolvercondecimales(this.value) + " ZTY";
		} else {
			return "0";
		}
	}

	public String getValue2decimals(){
		if (!this.value.equals("null")) {
			// Unlike getValue, an empty value reaches the formatter, fails to parse and yields
			// "0.00".
			return devolver2decimalesString(this.value);
		} else {
			return "0";
		}
	}

	public String getValueFiat(){
		// Returned as received, without formatting.
		if (!this.value_fiat.equals("null")) {
			return this.value_fiat;
		} else {
			return "0";
		}
	}

	public String getAddressFrom(){
		if (!this.addressFrom.equals("null")) {
			return this.addressFrom ;
		} else {
			return "";
		}
	}

	public String getAddressTo(){
		if (!this.addressTo.equals("null")) {
			return this.addressTo ;
		} else {
			return "";
		}
	}

	public String getHash(){
		if (!this.hash.equals("null")) {
			return this.hash ;
		} else {
			return "";
		}
	}


	public String getStatus(){
		if (!this.status.equals("null")) {
			return this.status ;
		} else {
			return "";
		}
	}

	public String getPayment_value_fiat(){
		// Unlike getValueFiat, the text "null" becomes "" here, not "0".
		if (!this.payment_value_fiat.equals("null")) {
			return this.payment_value_fiat ;
		} else {
			return "";
		}
	}

	public String getAddressFromName(){
		if (!this.addressFromName.equals("null")) {
			return this.addressFromName ;
		} else {
			return "";
		}
	}

	public String getAddressToName(){
		if (!this.addressToName.equals("null")) {
			return this.addressToName ;
		} else {
			return "";
		}
	}

	private String devolvercondecimales(String importe){
		// Throws NumberFormatException for text that is not a number; the caller filters out only
		// "null" and "".
		Double num = Double.valueOf(importe);
		DecimalFormat format = new DecimalFormat("#.#");
		// Allows up to 16 fraction digits instead of the single one in the pattern, while trailing
		// zeros are still dropped.
		format.setMaximumFractionDigits(16);
		String result = format.format(num);
		// Some default locales write the decimal separator as a comma; the pattern has no
		// grouping, so replacing commas with dots only normalises that separator.
		result = result.replace(",",".");
		return result;
	}

	private String devolver2decimalesString(String importe){
		// Always two fraction digits, e.g. "3" becomes "3.00".
		DecimalFormat formato = new DecimalFormat("0.00");
		Double num = 0.00;
		try {
			num = Double.valueOf(importe);
		} catch (Exception e){
			// A parse failure is logged to Crashlytics and formatting continues with 0, giving
			// "0.00".
			com.crashlytics.android.Crashlytics.logException(e);
		}
		String result = formato.format(num);
		result = result.replace(",",".");
		return result;
	}
}
