/*
 * Holds one call's ids, UDP endpoint, phone number and sponsored-call data. Also turns dialled and
 * inbound numbers into a 00-prefixed international form.
 */
package com.peltadex.android.horizoncall.support;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.protocol.ResolvedAlias;

public class CallDetails {
	
	public long cid;
	public long sessionId;	
	protected String udpIp;
	public int udpPort;
	
	/**
	 * Defaults to "0" until a number is set; setters store it after ReplaceInvalidDigits.
	 */
	protected String phoneNumber = "0";
	
	public byte cidType; 
	public byte quality;
	
	protected int advertMessageID; 
	protected long advertID;
	
	/**
	 * Static, so one value is shared by every call.
	 */
	public static byte conversationId = -1;
	
	public final static byte MultiplexedCaller = 0;
	public final static byte MultipexedCallee  = 1;
	
	public CallDetails() {}
	
	public void SetSponsoredCall(int messageId, long advertId){
		advertMessageID = messageId;
		advertID = advertId;
	}
	
	public boolean IsSponsoredCall(){
		// A call counts as sponsored only while advertID is positive; ResetSponsoredCall sets it
		// back to 0.
		return advertID > 0;
	}
	
	public void ResetSponsoredCall(){
		advertMessageID = 0;
		advertID = 0;
	}

	public long GetAdvertMessageID(){
		return advertMessageID;
	}
	
	public long GetAdvertID(){
		return advertID;
	}
	
	public void SetPhoneNumber(long num) {
		this.SetPhoneNumber(String.valueOf(num));
	}
	
	public void SetPhoneNumber(String num){
		this.phoneNumber = Session.ReplaceInvalidDigits(num);
	}
	
	public String GetPhoneNumber() {
		return this.phoneNumber; 
	};
	
	public void SetUDPIP(String udpIp){
		this.udpIp = udpIp;
	}
	
	public void SetUDPPort(int udpPort){
		this.udpPort = udpPort; 
	}
	
	public String GetUDPIP() {
		return udpIp;
	}
	
	public int GetUDPPort() {
		return udpPort;
	}
	
	/**
	 * Uses the CountryCode and AreaCode preferences to turn a dialled number into 00-prefixed
	 * international form. The first matching prefix rule wins, and an empty input is returned
	 * unchanged.
	 */
	public String ApplyDiallingRules(String num) {
		
		int countryCode;
		int areaCode;
	
		String newNumber = "";
		if (num.equalsIgnoreCase("")) {
			newNumber = num;
			return newNumber;
		}
		
		
		newNumber = num;
		
		newNumber = Session.ReplaceInvalidDigits(newNumber);
		
		countryCode = Preferences.getInt(Preference.CountryCode);
		areaCode = Preferences.getInt(Preference.AreaCode);
		
		// With country code 0, the number is returned after only invalid digits are replaced.
		if (countryCode == 0) {
			//No country code has been selected. Just dial number as is.
		} else if (newNumber.startsWith("999")) {
			newNumber = "00" + newNumber;
		} else if (newNumber.startsWith("+")) {
			// "+4420..." becomes "004420...". The plus is escaped because replaceFirst takes a
			// regex.
			newNumber = newNumber.replaceFirst("\\+", "00");
		} else if (newNumber.startsWith("##")) {
			//Resolve Alias
			String terminalId = Preferences.getString(Preference.TerminalID);
			long billingId = Preferences.getLong(Preference.BillingID);
			// "##" must be tested before "#"; a number such as "##abc" would otherwise lose only
			// its first "#". The rest is resolved through the server, and only status 200 replaces
			// it.
			newNumber = newNumber.replaceFirst("##", "");
			ResolvedAlias alias = Session.Server.ResolveAlias(terminalId, billingId, newNumber);			
			if (alias.GetStatus() == 200){
				newNumber = alias.GetNumber();
				// A resolved "9944..." becomes "0044..."; the length check keeps "99" alone
				// unchanged.
				if (newNumber.startsWith("99") && newNumber.length() > 2){
					newNumber = "00" + newNumber.substring(2);
				}
			}
		} else if (newNumber.startsWith("#")) {
			newNumber = newNumber.replaceFirst("#", "");
		} else if (newNumber.startsWith("00")) {
			//Do Nothing
		} else if (countryCode == 1) {
			//North America
			if (newNumber.startsWith("011")) {
				// With country 1, "01144..." becomes "0044..." and "1212..." becomes "001212...".
				newNumber = newNumber.replaceFirst("011", "00");
			} else if (newNumber.startsWith("1")) {
				newNumber = "00" + newNumber;
			} else if (newNumber.length() < 10) {
				//Within North America, prefix the area code
				newNumber = "001" + areaCode + newNumber;
			} else {
				newNumber = "001" + newNumber;
			}
		} else if ((countryCode == 7 || countryCode == 375 || countryCode == 370) && newNumber.startsWith("8") ) {
			//Trunk prefix 8 special rule
			newNumber = newNumber.replaceFirst("8", "00" + countryCode);
		} else if (countryCode == 36 && newNumber.startsWith("06")) {
			newNumber = newNumber.replaceFirst("06", "0036");
		} else if (newNumber.startsWith("0")){ 
			// For country 44, "020..." becomes "004420..."; without a leading 0, "2071..." becomes
			// "00442071...".
			newNumber = newNumber.replaceFirst("0", "00"+countryCode);
		} else {
			newNumber = "00" + countryCode + newNumber;
			
		}
		return newNumber;
	}
	
	/**
	 * Cleans an inbound number and gives it an international prefix. "#44..." becomes "+44..." and
	 * "44..." becomes "0044...". Numbers starting with 0, + or ## are left as they are.
	 */
	public String CompleteInboundPhoneNumber(String phoneNumber) throws IllegalArgumentException {
		if (phoneNumber == null)
			throw new IllegalArgumentException("Phone number cannot be null.");
		
		String newPhoneNumber = phoneNumber;
		newPhoneNumber = Session.ReplaceInvalidDigits(newPhoneNumber);
		
		if (newPhoneNumber.startsWith("#") && !newPhoneNumber.startsWith("##")) {
			newPhoneNumber = newPhoneNumber.replaceFirst("#", "+");
		}
		
		if (!newPhoneNumber.startsWith("0") && !newPhoneNumber.startsWith("+") && !newPhoneNumber.startsWith("00") && !newPhoneNumber.startsWith("##"))
			newPhoneNumber = "00" + newPhoneNumber;
		
		return newPhoneNumber;
	}

}
