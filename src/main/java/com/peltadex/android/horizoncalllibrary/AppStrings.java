package com.peltadex.android.horizoncalllibrary;

/**
 * Texts of the library's older screens (settings, registration, stickers), under the names the
 * app's AppStrings gives them.
 */
public class AppStrings
{
	public static final String Text_Registered = "Registered";
	public static final String Text_Not_Registered = "Not registered";
	public static final String Text_Active = "Active";
	public static final String Text_No_DNS = "Server name could not be resolved";
	public static final String Text_Friendly_Name = "Your name";
	public static final String Text_Profile_Picture = "Profile picture";
	public static final String Text_Record_Greeting = "Voicemail greeting";
	public static final String Text_Record_New_Greeting = "Record a new greeting?";
	public static final String Text_Default_Sticker = "Sticker";
	public static final String Error_Invalid_Country_Code = "Invalid country code";
}
