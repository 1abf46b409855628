/*
 * Gives typed static access to one private SharedPreferences file keyed by Preference names. Every
 * call fetches the store through Session.getContext(), so a context must exist first. Every write
 * commits at once, so the value is on disk before the setter returns.
 */
package com.peltadex.android.horizoncall;

import android.content.SharedPreferences;

public class Preferences
{
	private static final String PreferencesString = "UserSettings";
	/**
	 * 0 is the value of Context.MODE_PRIVATE, so only this app can open the file.
	 */
	private static final int PrivateMode = 0;
	
	public static final int MaxQuality = 3;
	
	private static SharedPreferences getPreference()
	{
		return Session.getContext().getSharedPreferences(PreferencesString,
				PrivateMode);
	}

	/**
	 * Missing keys read as false, an empty string or 0. A key must be read with the type it was
	 * written with, or the SharedPreferences getter throws ClassCastException.
	 */
	public static boolean getBoolean(Preference preference)
	{
		return getPreference().getBoolean(preference.toString(), false);
	}
	
	public static String getString(Preference preference)
	{
		return getPreference().getString(preference.toString(), "");
	}
	
	public static int getInt(Preference preference)
	{
		return getPreference().getInt(preference.toString(), 0);
	}
	
	public static long getLong(Preference preference)
	{
		return getPreference().getLong(preference.toString(), 0);
	}
	
	public static float getFloat(Preference preference)
	{
		return getPreference().getFloat(preference.toString(), 0);
	}
	
	public static void setBoolean(Preference rule, boolean value)
	{
		getPreference().edit().putBoolean(rule.toString(), value).commit();
	}
	
	public static void setString(Preference rule, String value)
	{
		getPreference().edit().putString(rule.toString(), value).commit();
	}
	
	public static void setInt(Preference rule, int value)
	{
		getPreference().edit().putInt(rule.toString(), value).commit();
	}
	
	public static void setLong(Preference rule, long value)
	{
		getPreference().edit().putLong(rule.toString(), value).commit();
	}
	
	public static void setFloat(Preference rule, float value)
	{
		getPreference().edit().putFloat(rule.toString(), value).commit();
	}
	
	public static void setDefaultValues()
	{
	}
	
	/**
	 * Removes every key in the file, so all getters return their defaults afterwards.
	 */
	public static void reset()
	{
		getPreference().edit().clear().commit();
	}
}
