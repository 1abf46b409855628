package com.peltadex.android.horizoncalllibrary;

import android.content.SharedPreferences;

/**
 * The library's stored settings, kept in the running app's "UserSettings" preferences (the file
 * the app's Preferences uses, so both see one account). A key is stored in the type of its
 * default (see SettingKey) whichever setter is called, and every getter converts from that type,
 * so getString of a number key gives its digits and getBoolean of a number key is true when it
 * is not 0. An unset key reads as its default.
 */
public class Settings2
{
	private static final String PreferencesString = "UserSettings";
	private static final int PrivateMode = 0;

	private static SharedPreferences getPreference()
	{
		return Session.getContext().getSharedPreferences(PreferencesString, PrivateMode);
	}

	public static Object get(SettingKey key)
	{
		SharedPreferences preferences = getPreference();
		String name = key.name();
		Object value = key.defaultValue;
		if (!preferences.contains(name))
			return value;
		if (value instanceof Boolean)
			return preferences.getBoolean(name, false);
		if (value instanceof Integer)
			return preferences.getInt(name, 0);
		if (value instanceof Long)
			return preferences.getLong(name, 0);
		if (value instanceof Float)
			return preferences.getFloat(name, 0);
		return preferences.getString(name, "");
	}

	public static Object getValue(SettingKey key)
	{
		return get(key);
	}

	public static boolean getBoolean(SettingKey key)
	{
		return toBoolean(get(key));
	}

	public static boolean isEnabled(SettingKey key)
	{
		return getBoolean(key);
	}

	public static String getString(SettingKey key)
	{
		return String.valueOf(get(key));
	}

	public static int getInt(SettingKey key)
	{
		return toNumber(get(key)).intValue();
	}

	public static int getIntSetting(SettingKey key)
	{
		return getInt(key);
	}

	public static long getLong(SettingKey key)
	{
		return toNumber(get(key)).longValue();
	}

	public static long getLongSetting(SettingKey key)
	{
		return getLong(key);
	}

	public static long getNumber(SettingKey key)
	{
		return getLong(key);
	}

	public static float getFloat(SettingKey key)
	{
		return toNumber(get(key)).floatValue();
	}

	public static double getDouble(SettingKey key)
	{
		return toNumber(get(key)).doubleValue();
	}

	/** Stores value converted to the key's type; null stores the default. */
	public static void set(SettingKey key, Object value)
	{
		String name = key.name();
		Object type = key.defaultValue;
		if (value == null)
			value = type;
		SharedPreferences.Editor editor = getPreference().edit();
		if (type instanceof Boolean)
			editor.putBoolean(name, toBoolean(value));
		else if (type instanceof Integer)
			editor.putInt(name, toNumber(value).intValue());
		else if (type instanceof Long)
			editor.putLong(name, toNumber(value).longValue());
		else if (type instanceof Float)
			editor.putFloat(name, toNumber(value).floatValue());
		else
			editor.putString(name, String.valueOf(value));
		editor.commit();
	}

	public static void put(SettingKey key, Object value)
	{
		set(key, value);
	}

	public static void saveSetting(SettingKey key, Object value)
	{
		set(key, value);
	}

	public static void setBoolean(SettingKey key, boolean value)
	{
		set(key, value);
	}

	public static void putBoolean(SettingKey key, boolean value)
	{
		set(key, value);
	}

	public static void setString(SettingKey key, String value)
	{
		set(key, value);
	}

	public static void putString(SettingKey key, String value)
	{
		set(key, value);
	}

	public static void setInt(SettingKey key, int value)
	{
		set(key, value);
	}

	public static void putInt(SettingKey key, int value)
	{
		set(key, value);
	}

	public static void setLong(SettingKey key, long value)
	{
		set(key, value);
	}

	public static void setFloat(SettingKey key, float value)
	{
		set(key, value);
	}

	public static void putFloat(SettingKey key, float value)
	{
		set(key, value);
	}

	public static void remove(SettingKey key)
	{
		getPreference().edit().remove(key.name()).commit();
	}

	/**
	 * Switches stored under a built name, such as "NotificationsEnabled" plus a conversation
	 * number. They are on until switched off.
	 */
	public static boolean getBooleanByName(String name)
	{
		return getPreference().getBoolean(name, true);
	}

	public static void setBooleanByName(String name, boolean value)
	{
		getPreference().edit().putBoolean(name, value).commit();
	}

	public static boolean getBoolean(String name)
	{
		return getBooleanByName(name);
	}

	public static boolean getFlag(String name)
	{
		return getBooleanByName(name);
	}

	public static void setFlag(String name, boolean value)
	{
		setBooleanByName(name, value);
	}

	public static boolean isKeyEnabled(String name)
	{
		return getBooleanByName(name);
	}

	private static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		String text = String.valueOf(value).trim();
		return text.equalsIgnoreCase("true") || text.equals("1");
	}

	/** Numbers pass through, booleans give 1 or 0, text is parsed and gives 0 when it is no number. */
	private static Number toNumber(Object value)
	{
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		String text = String.valueOf(value).trim();
		try
		{
			return Long.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return Double.valueOf(text);
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}
}
