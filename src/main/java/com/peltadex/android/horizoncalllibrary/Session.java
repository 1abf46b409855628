package com.peltadex.android.horizoncalllibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.feature.NewItemPayload;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;
import com.peltadex.android.horizoncalllibrary.support.CalendarEntry;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The library's static state and helpers: logging, identity and brand, call and audio state,
 * number and contact helpers, and the conversation, message and key operations on the library's
 * DatabaseHelper. It is no Application: its context is the running app's, handed to init by the
 * app (or by the library's home when it starts first).
 */
public class Session {
	private static final String TAG = Session.class.getName();
	/** Dates in Horizon_Users and the secure-key store are written in this pattern. */
	public static final String DB_DATE_FORMAT = DateFormatter.DatabaseFormat;

	public static Context context;
	public static boolean debugEnabled = true;

	// ----- identity and brand, read from the package and the resources by refreshIdentity

	public static String appName = "", brandName = "", brand = "", GeName = "", clientId = "", clientInfo = "",
			customHeaderPrefix = "", packageName = "", appPackage = "", appVersion = "", AppVersion = "",
			appVersionName = "", storePlatform = "", countryIso = "", serverUrl = "", keyServerHost = "";
	public static final String clientType = "Android";
	public static int appVersionCode;
	/** The activation port setting the JSON requests are sent with. */
	public static String PortSetting = "";
	/** Node address used while no node or server address is known. */
	public static final String FALLBACK_ADDRESS = "127.0.0.1";
	public static int screenWidth, screenHeight;
	public static String appUserLabel = "", horizonUserLabel = "";
	/** Service numbers ("+..." form) and the names shown for them. */
	public static final Map<String, String> serviceNames = new HashMap<String, String>();
	public static int licenceStatus = -1;
	public static String licenceTimeStamp;

	// ----- account modes

	public static boolean restrictedMode, limitedMode, transferDisabled, hideAppFriendToggle, showAllContacts,
			synchronizeHidden;

	/**
	 * Takes the running app's context; the app calls this at its start and the library's home
	 * calls it too. Calls with the context already held change nothing.
	 */
	public static synchronized void init(Context appContext) {
		Context app = appContext.getApplicationContext();
		if (app == context)
			return;
		context = app;
		if (app instanceof Application)
			AppContext.track((Application) app);
		refreshIdentity();
	}

	public static Context getContext() {
		if (context == null && AppContext.currentActivity != null)
			init(AppContext.currentActivity);
		return context;
	}

	public static Context getAppContext() {
		return getContext();
	}

	public static Context getInstance() {
		return getContext();
	}

	/** Re-reads name, version, brand, hosts and modes, e.g. after provisioning changed the account. */
	public static void refreshIdentity() {
		Context c = getContext();
		packageName = appPackage = c.getPackageName();
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(packageName, 0);
			appVersion = AppVersion = appVersionName = info.versionName;
			appVersionCode = info.versionCode;
		} catch (Exception e) {
			logError(TAG, "No package info", e);
		}
		appName = c.getString(R.string.app_name);
		brandName = brand = GeName = clientId = clientInfo = customHeaderPrefix = appName;
		storePlatform = c.getString(R.string.Preference_Store_Platform);
		PortSetting = c.getString(R.string.activation_port);
		serverUrl = "http://" + c.getString(R.string.media_server) + "/";
		keyServerHost = c.getString(R.string.restful_host);
		appUserLabel = horizonUserLabel = appName;
		countryIso = c.getResources().getConfiguration().locale.getCountry();
		screenWidth = c.getResources().getDisplayMetrics().widthPixels;
		screenHeight = c.getResources().getDisplayMetrics().heightPixels;
		restrictedMode = c.getResources().getBoolean(R.bool.isShrinkWrapped);
		limitedMode = !Settings2.getBoolean(SettingKey.AlreadyConfigured);
		transferDisabled = !Settings2.getBoolean(SettingKey.AllowCallTransfer);
		hideAppFriendToggle = restrictedMode;
		synchronizeHidden = restrictedMode;
		isLimitedMode = limitedMode;
		isGuestAccount = !isActivated();
		showAllContacts = !restrictedMode;
	}

	/** Replaces the app name placeholder in a text from the resources. */
	public static String formatText(String text) {
		return text == null ? null : text.replace("$AppName$", appName);
	}

	public static String formatAppText(String text) {
		return formatText(text);
	}

	public static String localize(String text) {
		return formatText(text);
	}

	public static String ReplaceAppName(String text) {
		return formatText(text);
	}

	public static String brand(String text) {
		return formatText(text);
	}

	public static String prepareInviteText(String text) {
		return formatText(text);
	}

	protected static String welcomeText;

	public static void setWelcomeText(String text) {
		welcomeText = formatText(text);
	}

	// ----- logging

	public static void logDebug(String tag, String message) {
		if (debugEnabled)
			Log.d(tag, String.valueOf(message));
	}

	public static void log(String tag, String message) {
		logDebug(tag, message);
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void logError(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void logError(String tag, String message, Throwable e) {
		Log.e(tag, String.valueOf(message), e);
	}

	public static void logException(String tag, String message, Throwable e) {
		logError(tag, message, e);
	}

	public static void logMessage(String tag, String message) {
		logDebug(tag, message);
	}

	public static void logMessage(String tag, String message, Throwable e) {
		logError(tag, message, e);
	}

	// ----- device and network state

	protected static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo n = activeNetwork();
		return n != null && n.isConnected();
	}

	public static boolean isNetworkAvailable() {
		return isConnected();
	}

	public static boolean IsOnline() {
		return isConnected();
	}

	public static boolean isConnecting() {
		NetworkInfo n = activeNetwork();
		return n != null && n.isConnectedOrConnecting() && !n.isConnected();
	}

	/** True on mobile data (where the app holds back large content). */
	public static boolean hasGprs() {
		NetworkInfo n = activeNetwork();
		return n != null && n.isConnected() && n.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** Below 15 % and not charging. */
	public static boolean isBatteryLow() {
		Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return false;
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged == 0 && level >= 0 && scale > 0 && level * 100 < scale * 15;
	}

	public static boolean isRegistered() {
		return Settings2.getBoolean(SettingKey.AlreadyConfigured);
	}

	public static boolean isActivated() {
		return isRegistered() && Settings2.getLong(SettingKey.UserExt) != 0;
	}

	public static boolean isAccountActive() {
		return isActivated() && !limitedMode;
	}

	/** A screen that needs an account tells the user to sign in when there is none. */
	public static boolean checkSession(Activity activity) {
		if (isActivated())
			return true;
		AppContext.showMessage(activity, AppContext.signInPrompt);
		return false;
	}

	/** Coming back to the front: registration is refreshed if the connection came back meanwhile. */
	public static void resumeSession() {
		if (isConnected() && !Settings2.getBoolean(SettingKey.RegisterRefreshCompleted))
			AppContext.refreshRegistration();
	}

	public static boolean isSettingsLocked() {
		return getContext().getResources().getBoolean(R.bool.isShrinkWrapped);
	}

	/** Devices with known echo problems keep their built-in echo settings. */
	public static boolean isEchoConfigLocked() {
		return DeviceQuirks.isProblemDevice();
	}

	protected static long startedAt = System.currentTimeMillis();

	/** The first 30 seconds after the process starts. */
	public static boolean isStartingUp() {
		return System.currentTimeMillis() - startedAt < 30000;
	}

	/** Advert popups (mode 1) are shown only while sponsor offers are on. */
	public static int getAdvertDisplayMode() {
		return Settings2.getBoolean(SettingKey.ShowSponsorOffers) ? 1 : 0;
	}

	/** Credit transfers to app users go as messages when the account may send them. */
	public static boolean useSipMessaging(String accountId) {
		return isAppUser(accountId) && isActivated();
	}

	// ----- busy and sync flags

	protected static boolean busy, synchronizing, contactsRebuilding, contactSyncActive;
	public static boolean contactCheckStarted, isOffline;

	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean value) {
		busy = value;
	}

	public static boolean isSynchronizing() {
		return synchronizing || contactsRebuilding || contactSyncActive;
	}

	public static void setSynchronizing(boolean value) {
		synchronizing = value;
	}

	public static void setContactsRebuilding(boolean value) {
		contactsRebuilding = value;
		contactSyncActive |= value;
	}

	public static void setContactSyncActive(boolean value) {
		contactSyncActive = value;
		if (!value)
			contactsRebuilding = false;
	}

	// ----- numbers

	/**
	 * The number as digits: separators go, a leading "+" (or "%2B") becomes "00", letters are
	 * dropped. National numbers stay national. "+44 (20) 7946-0000" gives "00442079460000".
	 */
	public static String normalizeNumber(String number) {
		if (number == null)
			return "";
		String n = number.trim().replace("%2B", "+");
		if (n.startsWith("+"))
			n = "00" + n.substring(1);
		return n.replaceAll("[^0-9]", "");
	}

	/**
	 * A number held as a long has lost its "00": it is taken as international when it starts with
	 * the country code, else as national and given the country code.
	 */
	public static long normalizeNumber(long number) {
		String cc = String.valueOf(Settings2.getInt(SettingKey.CountryCode));
		String n = String.valueOf(number);
		if (number <= 0 || cc.equals("0") || n.startsWith(cc))
			return number;
		return Long.parseLong(cc + n);
	}

	public static String normalizePhoneNumber(String number) {
		return normalizeNumber(number);
	}

	/**
	 * A phone number shown as "+44..." (international) or as dialled; with national set, numbers
	 * of the user's own country are shown with the trunk "0". Text that is no number is returned
	 * as it is.
	 */
	public static String formatNumber(String text, boolean national) {
		if (text == null || !text.trim().matches("[+]?[0-9 ()\\-]{3,}"))
			return text;
		String n = normalizeNumber(text);
		String own = "00" + Settings2.getInt(SettingKey.CountryCode);
		if (national && !own.equals("000") && n.startsWith(own))
			return "0" + n.substring(own.length());
		return n.startsWith("00") ? "+" + n.substring(2) : n;
	}

	public static String formatExtension(long extension) {
		return formatNumber("00" + extension, false);
	}

	public static String digitsOnly(String text) {
		return text == null ? "" : text.replaceAll("[^0-9]", "");
	}

	public static String extractDigits(String text) {
		return digitsOnly(text);
	}

	public static String toNumericString(String number) {
		return digitsOnly(normalizeNumber(number));
	}

	/** Drops the characters a number is written with ("+", spaces, dashes, brackets, dots). */
	public static String stripNumber(String text) {
		return text == null ? "" : text.replaceAll("[+\\s\\-().]", "");
	}

	/** Filter text keeps letters; a number in it loses its separators. */
	public static String cleanFilterText(String text) {
		String t = text == null ? "" : text.trim();
		return t.matches("[0-9 ()\\-.]+") ? stripNumber(t) : t;
	}

	/** The number as the node dials it: international digits without the "00". */
	public static String toDialNumber(String number) {
		String n = normalizeNumber(number);
		return n.startsWith("00") ? n.substring(2) : String.valueOf(normalizeNumber(Long.parseLong(n)));
	}

	public static String toMessagingNumber(String number) {
		return "00" + toDialNumber(number);
	}

	public static String decodeNumber(String number) {
		return formatNumber(toMessagingNumber(number), false);
	}

	public static String toCallerId(String number) {
		return toDialNumber(number);
	}

	public static long parseNumber(String number) {
		try {
			return Long.parseLong(toDialNumber(number));
		} catch (Exception e) {
			return -1;
		}
	}

	/** The device contact an app user's number belongs to, as the other user lists take it; -1 for none. */
	public static long parseContactNumber(String number) {
		return getContactId(number);
	}

	public static String getNumberKey(String number) {
		return toDialNumber(number);
	}

	public static long toAlternateNumber(long number) {
		return normalizeNumber(number);
	}

	/** Numbers the node can reach: 6 to 15 digits once normalised. */
	public static boolean isValidNumber(String number) {
		int digits = toNumericString(number).replaceFirst("^00", "").length();
		return digits >= 6 && digits <= 15;
	}

	/** Mobile numbers as the contacts' phone type says; without a contact, any valid number. */
	public static boolean isMobileNumber(String number) {
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.TYPE },
					ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { number }, null);
			if (c != null && c.moveToFirst())
				return c.getInt(0) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} catch (Exception e) {
			logError(TAG, "Phone type lookup failed", e);
		} finally {
			if (c != null)
				c.close();
		}
		return isValidNumber(number);
	}

	/** Service numbers and short codes (fewer than 6 digits). */
	public static boolean isSpecialNumber(String number) {
		if (number == null)
			return false;
		return serviceNames.containsKey(number) || serviceNames.containsKey(formatNumber(number, false))
				|| (!number.contains("@") && toNumericString(number).length() < 6);
	}

	public static boolean isSavedNumber(String number) {
		return getContactId(number) > -1;
	}

	/** Unknown and withheld callers (no digits) are not listed as missed calls. */
	public static boolean isIgnoredNumber(String number) {
		return digitsOnly(number).length() == 0 || digitsOnly(number).matches("0+");
	}

	// ----- number aliases (Aliass: Alias -> UserExt)

	public static void mapNumber(long alias, long userExt) {
		SQLiteDatabase db = db();
		db.delete("Aliass", "Alias=?", new String[] { String.valueOf(alias) });
		ContentValues v = new ContentValues();
		v.put("Alias", alias);
		v.put("UserExt", userExt);
		db.insert("Aliass", null, v);
	}

	/** The extension an alias stands for, or the number itself. */
	public static long resolveNumber(long alias) {
		long ext = queryLong("SELECT UserExt FROM Aliass WHERE Alias=?", String.valueOf(alias));
		return ext > 0 ? ext : alias;
	}

	public static long toExtension(long number) {
		return resolveNumber(number);
	}

	public static long convertNumber(Long number) {
		return resolveNumber(number);
	}

	/** The number an extension was mapped from, or the extension itself. */
	public static long fromExtension(long extension) {
		long alias = queryLong("SELECT Alias FROM Aliass WHERE UserExt=?", String.valueOf(extension));
		return alias > 0 ? alias : extension;
	}

	public static long toPhoneNumber(long extension) {
		return fromExtension(extension);
	}

	// ----- database helpers

	protected static SQLiteDatabase db() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	protected static long queryLong(String sql, String... args) {
		Cursor c = null;
		try {
			c = db().rawQuery(sql, args);
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} catch (Exception e) {
			logError(TAG, "Query failed: " + sql, e);
			return -1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	protected static String queryString(String sql, String... args) {
		Cursor c = null;
		try {
			c = db().rawQuery(sql, args);
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			logError(TAG, "Query failed: " + sql, e);
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	protected static boolean exec(String sql, Object... args) {
		try {
			db().execSQL(sql, args);
			return true;
		} catch (Exception e) {
			logError(TAG, "Statement failed: " + sql, e);
			return false;
		}
	}

	protected static String now() {
		return new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).format(new Date());
	}

	// ----- app users (Horizon_Users, Users_Contact_ID)

	/** The form numbers are stored in: "00" and the international digits. */
	protected static String storedNumber(String number) {
		String n = normalizeNumber(number);
		if (n.length() == 0)
			return n;
		return n.startsWith("00") ? n : "00" + toDialNumber(n);
	}

	/** Returns true when the number was not yet an app user. */
	public static boolean addAppUser(String number) {
		String n = storedNumber(number);
		if (n.length() == 0 || isAppUser(n))
			return false;
		ContentValues v = new ContentValues();
		v.put("Number", n);
		v.put("Date", now());
		v.put("Status", 0);
		return db().insert("Horizon_Users", null, v) != -1;
	}

	public static boolean isAppUser(String number) {
		return number != null && queryLong("SELECT _id FROM Horizon_Users WHERE Number=?", storedNumber(number)) > 0;
	}

	public static boolean isHorizonUser(String number) {
		return isAppUser(number);
	}

	public static boolean isAppUserNumber(String number) {
		return isAppUser(number);
	}

	public static boolean isKnownUser(long number) {
		return isAppUser("00" + number);
	}

	public static List<String> getAppUserNumbers() {
		List<String> numbers = new ArrayList<String>();
		Cursor c = db().rawQuery("SELECT Number FROM Horizon_Users", null);
		try {
			while (c.moveToNext())
				numbers.add(NumberFormatter.format(c.getString(0)));
		} finally {
			c.close();
		}
		return numbers;
	}

	/** Records that the contact has an app user number and marks it in the contacts table. */
	public static void updateContact(Activity activity, long number) {
		long contactId = getContactId("+" + number);
		if (contactId < 0)
			return;
		exec("INSERT INTO Users_Contact_ID (ContactID) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM Users_Contact_ID WHERE ContactID=?)",
				contactId, contactId);
		exec("UPDATE Contacts SET IsAppUser=1 WHERE ContactID=?", contactId);
	}

	public static boolean isAppContact(long contactId) {
		return queryLong("SELECT _id FROM Users_Contact_ID WHERE ContactID=?", String.valueOf(contactId)) > 0;
	}

	/** Online status 1 or 0, stamped with the time it was learnt. */
	public static void setOnlineStatus(String number, int status) {
		ContentValues v = new ContentValues();
		v.put("Date", now());
		v.put("Status", status);
		db().update("Horizon_Users", v, "Number=?", new String[] { storedNumber(number) });
	}

	/** The first of the numbers with a stored time; the index is its online status. */
	public static CalendarEntry getLastSeen(String[] numbers) {
		CalendarEntry entry = null;
		for (String number : numbers) {
			Cursor c = db().rawQuery("SELECT Date, Status FROM Horizon_Users WHERE Number=?",
					new String[] { storedNumber(number) });
			try {
				if (c.moveToFirst() && c.getString(0) != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).parse(c.getString(0)));
					return new CalendarEntry(cal, c.getInt(1));
				}
				entry = new CalendarEntry(null, 0);
			} catch (ParseException e) {
				logError(TAG, "Stored date was invalid", e);
			} finally {
				c.close();
			}
		}
		return entry;
	}

	public static CalendarEntry getLastOnline(String[] numbers) {
		return getLastSeen(numbers);
	}

	public static void refreshStatus(String number) {
		addAppUser(number);
	}

	public static void refreshContact(String number) {
		contactNameCache.remove(number);
		contactIdCache.remove(number);
	}

	/** The status text the contact's app user shares, from the contacts table. */
	public static String getStatusText(String contactId) {
		String status = queryString("SELECT SocialStatus FROM Contacts WHERE ContactID=?", contactId);
		return status == null ? "" : status;
	}

	public static String getPresence(String number) {
		return getStatusText(String.valueOf(getContactId(number)));
	}

	// ----- device contacts

	public static final Map<String, Long> contactIdCache = Collections.synchronizedMap(new HashMap<String, Long>());
	public static final Map<String, String> contactNameCache = Collections.synchronizedMap(new HashMap<String, String>());
	public static final Map<String, Long> contactIdsByNumber = Collections.synchronizedMap(new HashMap<String, Long>());
	public static boolean contactPickerPending;
	public static final int contactRequestCode = 10001;

	/** Looks the number up as written, then in "+" and "00" form. Returns [id, name] or null. */
	protected static String[] lookupContact(String number) {
		if (number == null || number.length() == 0 || number.contains("@"))
			return null;
		String n = normalizeNumber(number);
		String intl = n.startsWith("00") ? "+" + n.substring(2) : n;
		for (String form : new String[] { number, intl, n }) {
			Cursor c = null;
			try {
				c = getContext().getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(form)),
						new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
						null, null, null);
				if (c != null && c.moveToFirst())
					return new String[] { c.getString(0), c.getString(1) };
			} catch (Exception e) {
				logError(TAG, "Contact lookup failed", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		return null;
	}

	/** The device contact's id, or -1. */
	public static long getContactId(String number) {
		String[] contact = lookupContact(number);
		return contact == null ? -1 : Long.parseLong(contact[0]);
	}

	public static long lookupContactId(String number) {
		return getContactId(number);
	}

	public static long findContactId(String number) {
		return getContactId(number);
	}

	public static long getContactIdForNumber(String number) {
		return getContactId(number);
	}

	public static long lookupCallerId(long number) {
		return getContactId("00" + number);
	}

	public static String getContactIdString(String number) {
		return String.valueOf(getContactId(number));
	}

	public static Long getCachedContactId(String number) {
		return contactIdCache.get(number);
	}

	public static String getCachedContactName(String number) {
		return contactNameCache.get(number);
	}

	public static String getCachedName(String number) {
		return contactNameCache.get(number);
	}

	/** The device contact's name, or null. */
	public static String getContactName(String number) {
		String[] contact = lookupContact(number);
		return contact == null ? null : contact[1];
	}

	/** The contact's name, else the number (formatted when asked). */
	public static String getDisplayName(String number, boolean formatted) {
		String name = getContactName(number);
		if (name != null)
			return name;
		return formatted ? formatNumber(number, false) : number;
	}

	public static String getContactName(String number, boolean formatted) {
		return getDisplayName(number, formatted);
	}

	public static String lookupContactName(String number, boolean formatted) {
		return getDisplayName(number, formatted);
	}

	public static String getContactNameById(long contactId) {
		if (contactId < 0)
			return null;
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
					new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			logError(TAG, "Contact name lookup failed", e);
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public static String getContactName(long contactId) {
		return getContactNameById(contactId);
	}

	/** A conversation's own name (a group's), else its contact's name or number. */
	public static String getConversationName(String address) {
		String name = queryString("SELECT Chats.PrettyName FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=?",
				storedAddress(address));
		return name != null && name.length() > 0 ? name : getDisplayName(address, true);
	}

	/** The user id (extension) of an app user's number, else "". */
	public static String getUserId(String number) {
		return isAppUser(number) ? toDialNumber(number) : "";
	}

	public static String toUserId(String number) {
		return getUserId(number);
	}

	public static long toUserId(Long number) {
		return resolveNumber(number);
	}

	public static String getStaffId(String number) {
		return getUserId(number);
	}

	public static String getAccountNumber(String number) {
		return getUserId(number);
	}

	public static String getContactReference(String number) {
		return getUserId(number);
	}

	public static boolean contactExists(Context context, String number) {
		return getContactId(number) > -1;
	}

	public static boolean isSystemContact(long contactId) {
		return queryLong("SELECT IsSystemContact FROM Contacts WHERE ContactID=?", String.valueOf(contactId)) == 1;
	}

	public static boolean isFavorite(long contactId) {
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
					new String[] { ContactsContract.Contacts.STARRED }, null, null, null);
			return c != null && c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/** Adds a row to the contacts table being rebuilt (Contacts_New); favourites sort first. */
	public static void addContact(long contactId, String displayName, String sortName, boolean favourite) {
		ContentValues v = new ContentValues();
		v.put("ContactID", contactId);
		v.put("DisplayName", displayName);
		v.put("SortName", sortName == null ? "" : sortName.toLowerCase(Locale.getDefault()));
		v.put("IsAppUser", isAppContact(contactId) ? 1 : 0);
		v.put("IsSystemContact", favourite ? 1 : 0);
		db().insert("Contacts_New", null, v);
	}

	public static void commitContacts() {
		DatabaseHelper.replaceContactsTable(db());
		setContactsRebuilding(false);
	}

	/** The contact's first phone number, for a contact that changed in the device's book. */
	public static String getContactDetails(int contactId) {
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) },
					null);
			return c != null && c.moveToFirst() ? c.getString(0) : "";
		} finally {
			if (c != null)
				c.close();
		}
	}

	/** Replaces the contact's row in the contacts table. */
	public static void saveContact(long contactId, String displayName, String sortName, String number, boolean favourite) {
		db().delete("Contacts", "ContactID=?", new String[] { String.valueOf(contactId) });
		ContentValues v = new ContentValues();
		v.put("ContactID", contactId);
		v.put("DisplayName", displayName);
		v.put("SortName", sortName == null ? "" : sortName.toLowerCase(Locale.getDefault()));
		v.put("IsAppUser", isAppContact(contactId) || isAppUser(number) ? 1 : 0);
		v.put("IsSystemContact", favourite ? 1 : 0);
		db().insert("Contacts", null, v);
		refreshContact(number);
	}

	public static void removeContact(String contactId) {
		db().delete("Contacts", "ContactID=?", new String[] { contactId });
		db().delete("Users_Contact_ID", "ContactID=?", new String[] { contactId });
	}

	// ----- conversations (Groups: one row per address; Chats: its state; Messages: its items)

	/**
	 * Conversation addresses are stored with "00" numbers (a number as the node sends it, or a
	 * group's id, gains the "00" the conversation screen opens it with); e-mail addresses as they are.
	 */
	public static String storedAddress(String address) {
		if (address == null)
			return "";
		if (address.contains("@") || !address.trim().matches("[+]?[0-9 ()\\-]+"))
			return address;
		return NumberFormatter.toInternational(normalizeNumber(address));
	}

	/** Groups._id of the conversation with address, or -1. */
	public static long getGroupId(String address) {
		return queryLong("SELECT _id FROM Groups WHERE Number=?", storedAddress(address));
	}

	/** Groups._id of the conversation, created with its chat row when it does not exist yet. */
	public static long getConversationDbId(String address) {
		long id = getGroupId(address);
		if (id > -1)
			return id;
		ContentValues g = new ContentValues();
		g.put("Number", storedAddress(address));
		id = db().insert("Groups", null, g);
		ContentValues chat = new ContentValues();
		chat.put("UserID", ownUserRow());
		chat.put("GroupID", id);
		chat.put("Date", now());
		chat.put("NewTextMessages", 0);
		chat.put("NewVoicemails", 0);
		chat.put("UnsentMessages", 0);
		db().insert("Chats", null, chat);
		return id;
	}

	/** Users._id of this account, which the conversation list selects chats by. */
	protected static long ownUserRow() {
		String ext = String.valueOf(Settings2.getLong(SettingKey.UserExt));
		long id = queryLong("SELECT _id FROM Users WHERE Number=?", ext);
		if (id > -1)
			return id;
		ContentValues v = new ContentValues();
		v.put("Number", ext);
		return db().insert("Users", null, v);
	}

	public static long findConversation(String address) {
		return getConversationDbId(address);
	}

	/** The numeric id of a conversation address (its international number or group id), or -1. */
	public static long getConversationId(String address) {
		String n = storedAddress(address);
		try {
			return Long.parseLong(n.startsWith("00") ? n.substring(2) : n);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String getConversationAddress(String address) {
		return storedAddress(address);
	}

	public static String getGroupNumber(long groupId) {
		return queryString("SELECT Number FROM Groups WHERE _id=?", String.valueOf(groupId));
	}

	public static long getNumberForConversation(long groupId) {
		return parseNumber(getGroupNumber(groupId));
	}

	/** The chats of the conversation with numeric id conversationId. */
	protected static final String CHATS_OF = "GroupID IN (SELECT _id FROM Groups WHERE Number=? OR Number=?)";

	protected static String[] chatsOf(long conversationId) {
		return new String[] { "00" + conversationId, String.valueOf(conversationId) };
	}

	public static void setLastSeenDate(long conversationId, String date) {
		ContentValues v = new ContentValues();
		v.put("LatestSeenReceived", date);
		db().update("Chats", v, CHATS_OF, chatsOf(conversationId));
	}

	/** A reply from the conversation moves it to the top of the list. */
	public static void setLastReceivedDate(long conversationId, String date) {
		ContentValues v = new ContentValues();
		v.put("Date", date);
		db().update("Chats", v, CHATS_OF, chatsOf(conversationId));
	}

	public static void setLastActivity(long groupId, String date) {
		ContentValues v = new ContentValues();
		v.put("Date", date);
		db().update("Chats", v, "GroupID=?", new String[] { String.valueOf(groupId) });
	}

	public static void setLastReceived(long groupId, String date) {
		setLastActivity(groupId, date);
	}

	public static void updateConversationDate(long groupId, String date) {
		setLastActivity(groupId, date);
	}

	public static String getLastSeen(long groupId) {
		return queryString("SELECT LatestSeenReceived FROM Chats WHERE GroupID=?", String.valueOf(groupId));
	}

	public static boolean hasLastSeen(long groupId) {
		return getLastSeen(groupId) != null;
	}

	/** The conversation's status line (a delivery or typing state the sender reported). */
	public static void setConversationStatus(long groupId, String status) {
		ContentValues v = new ContentValues();
		v.put("FromLabel", status);
		db().update("Chats", v, "GroupID=?", new String[] { String.valueOf(groupId) });
	}

	/** The permissions hash the sender's conversation metadata carries. */
	public static void setConversationHash(long conversationId, String hash) {
		ContentValues v = new ContentValues();
		v.put("UserPermissions", hash);
		db().update("Chats", v, CHATS_OF, chatsOf(conversationId));
	}

	/** Private (hidden) conversations; a message from their party brings them back. */
	public static boolean isHidden(String address) {
		return queryLong("SELECT Chats.IsPrivate FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number IN (?, ?)",
				storedAddress(address), "00" + digitsOnly(address)) == 1;
	}

	public static void setConversationState(String address, boolean hidden, boolean metadataChanged) {
		ContentValues v = new ContentValues();
		v.put("IsPrivate", hidden ? 1 : 0);
		if (metadataChanged)
			v.put("NewMetaDataSent", 0);
		db().update("Chats", v, "GroupID=?", new String[] { String.valueOf(getGroupId(address)) });
	}

	public static void restoreConversation(String address) {
		setConversationState(address, false, false);
	}

	/** Recounts the conversation's unread texts and voicemails from its messages. */
	public static void refreshConversation(String address) {
		long groupId = getGroupId(address);
		if (groupId < 0)
			return;
		String g = String.valueOf(groupId);
		exec("UPDATE Chats SET NewTextMessages=(SELECT COUNT(*) FROM Messages WHERE GroupID=? AND Is_New=1 AND Type<>?), "
				+ "NewVoicemails=(SELECT COUNT(*) FROM Messages WHERE GroupID=? AND Is_New=1 AND Type=?) WHERE GroupID=?",
				g, MessageType.VoiceMail.getCode(), g, MessageType.VoiceMail.getCode(), g);
		AppContext.refreshBadges();
	}

	public static int getNewMessageCount(long groupId) {
		return (int) Math.max(0, queryLong("SELECT COUNT(*) FROM Messages WHERE GroupID=? AND Is_New=1", String.valueOf(groupId)));
	}

	/** Unread items of all conversations, for the conversations tab's badge. */
	public static int getUnreadTotal() {
		return (int) Math.max(0, queryLong("SELECT SUM(NewTextMessages + NewVoicemails) FROM Chats"));
	}

	public static boolean markUnread(long groupId) {
		return exec("UPDATE Messages SET Is_New=1 WHERE _id=(SELECT MAX(_id) FROM Messages WHERE GroupID=? AND Direction=0)", groupId)
				&& exec("UPDATE Chats SET NewTextMessages=NewTextMessages+1 WHERE GroupID=?", groupId);
	}

	public static void markAllAsRead() {
		exec("UPDATE Messages SET Is_New=0");
		exec("UPDATE Chats SET NewTextMessages=0, NewVoicemails=0");
		AppContext.refreshBadges();
	}

	public static boolean deleteConversation(long groupId) {
		String[] g = { String.valueOf(groupId) };
		try {
			db().delete("Messages", "GroupID=?", g);
			db().delete("Chats", "GroupID=?", g);
			db().delete("Groups", "_id=?", g);
			return true;
		} catch (Exception e) {
			logError(TAG, "Delete conversation failed", e);
			return false;
		}
	}

	/** Conversations ticked in the list for delete or mark-read. */
	public static final Set<Long> displayedItems = Collections.synchronizedSet(new HashSet<Long>());

	public static void deleteSelectedConversations() {
		synchronized (displayedItems) {
			for (Long groupId : displayedItems)
				deleteConversation(groupId);
			displayedItems.clear();
		}
	}

	public static void clearSelection() {
		displayedItems.clear();
	}

	/** Numbers with missed calls not yet looked at. */
	public static final Set<String> unreadCalls = Collections.synchronizedSet(new HashSet<String>());

	public static void clearUnreadCalls(String number) {
		unreadCalls.remove(storedAddress(number));
		AppContext.refreshBadges();
	}

	/**
	 * A call with the number ended: its conversation moves up the list; a missed call is listed in
	 * the recent calls and stays marked until looked at.
	 */
	public static void addCallLog(String number, boolean missed, boolean notify) {
		long groupId = getGroupId(number);
		if (groupId > -1)
			setLastActivity(groupId, now());
		if (missed) {
			unreadCalls.add(storedAddress(number));
			exec("INSERT INTO Recent_Calls (Type, Number, Duration, Units, Data_Used) VALUES ('Missed', ?, 0, 0, 0)", number);
		}
		if (notify)
			AppContext.refreshBadges();
	}

	/** A finished call in the recent calls; a missed one stays marked until looked at. */
	public static void addCallRecord(CallRecord record) {
		exec("INSERT INTO Recent_Calls (Type, Number, Duration, Units, Data_Used) VALUES (?, ?, ?, ?, ?)",
				record.getTypeName(), record.getNumber(), record.getDuration(), record.getUnits(), record.getDataUsed());
		long groupId = getGroupId(record.getNumber());
		if (groupId > -1)
			setLastActivity(groupId, now());
		if (CallType.MISSED.getText().equals(record.getTypeName()))
			unreadCalls.add(storedAddress(record.getNumber()));
		AppContext.refreshBadges();
	}

	// ----- messages

	/** The chat of the message row keeps count of its messages not yet sent. */
	public static void setFailureCount(long rowId, int count) {
		exec("UPDATE Chats SET UnsentMessages=? WHERE GroupID=(SELECT GroupID FROM Messages WHERE _id=?)", count, rowId);
	}

	public static boolean setMessageStatus(long rowId, int status) {
		return exec("UPDATE Messages SET Status=? WHERE _id=?", status, rowId);
	}

	protected static final Set<Long> pendingMessages = Collections.synchronizedSet(new HashSet<Long>());

	public static void setPending(long rowId, boolean pending) {
		if (pending)
			pendingMessages.add(rowId);
		else
			pendingMessages.remove(rowId);
	}

	public static boolean setMessageNew(int rowId, boolean isNew) {
		return exec("UPDATE Messages SET Is_New=? WHERE _id=?", isNew ? 1 : 0, rowId);
	}

	/** Marks an advert message as seen. */
	public static boolean markMessage(int rowId) {
		return setMessageNew(rowId, false);
	}

	public static boolean deleteMessage(long rowId) {
		String[] id = { String.valueOf(rowId) };
		db().delete("Adverts", "fMessageID=?", id);
		return db().delete("Messages", "_id=?", id) > 0;
	}

	/** The message row an advert belongs to, or 0. */
	public static int getMessageIdForAdvert(long advertId) {
		return (int) Math.max(0, queryLong("SELECT fMessageID FROM Adverts WHERE AdvertID=?", String.valueOf(advertId)));
	}

	public static void setVoicemailFile(long rowId, String fileName) {
		exec("UPDATE Messages SET Reference=? WHERE _id=?", fileName, rowId);
	}

	/** A voicemail about to be saved starts unread. */
	public static void prepareVoicemail(long voicemailId) {
		exec("UPDATE Messages SET Is_New=1 WHERE _id=?", voicemailId);
	}

	/** The sender recalled the message (the node's id): its text gives way to the recall notice. */
	public static boolean onMessageRecalled(long messageId) {
		return exec("UPDATE Messages SET Message=?, Type=?, Status=-1 WHERE MessageId=?", Strings.recalledMessageText,
				MessageType.Text.getCode(), messageId);
	}

	/** A sent message's row takes the id the node gave it, the one its recipient keeps. */
	public static void setNodeMessageId(long rowId, long messageId) {
		exec("UPDATE Messages SET MessageId=? WHERE _id=?", messageId, rowId);
	}

	public static boolean messageIdExists(long messageId) {
		return queryLong("SELECT _id FROM Messages WHERE MessageId=?", String.valueOf(messageId)) > -1;
	}

	public static boolean hasMessage(String messageKey) {
		return queryLong("SELECT _id FROM Messages WHERE LinkID=?", messageKey) > -1;
	}

	/** The newest message header the node delivered; the next fetch starts after it. */
	public static long getGreatestHeaderId() {
		return Math.max(0, queryLong("SELECT MAX(HeaderId) FROM HeaderId"));
	}

	public static void recordHeaderId(long headerId) {
		exec("INSERT INTO HeaderId (HeaderId) VALUES (?)", headerId);
	}

	public static long lastTypingMessageId, lastPacketTime;
	public static int lastDeliveryStatus = -1;
	public static String lastDeliveryConversation = "";

	public static void recordTypingMessageId(Long messageId) {
		lastTypingMessageId = messageId;
	}

	public static void setLastPacketTime(long time) {
		lastPacketTime = time;
	}

	protected static final Set<Long> handledPackets = Collections.synchronizedSet(new HashSet<Long>());

	public static boolean isPacketHandled(Long packetId) {
		return handledPackets.contains(packetId);
	}

	public static void markPacketHandled(Long packetId) {
		handledPackets.add(packetId);
	}

	protected static final Map<Long, Long> dataDates = Collections.synchronizedMap(new HashMap<Long, Long>());

	/** The node's date an uploaded data item was stored on. */
	public static void setDataDate(long dataId, long date) {
		dataDates.put(dataId, date);
	}

	/** Route replies by request id, newest last. */
	public static final Map<Long, Long> routedMessages = Collections.synchronizedMap(new HashMap<Long, Long>());

	public static void messageRouted(long requestId, long timestamp) {
		routedMessages.put(requestId, timestamp);
	}

	/** Message routes pushed for a caller, kept until the call is set up. */
	public static final Map<Long, String> messageRoutes = Collections.synchronizedMap(new HashMap<Long, String>());

	public static void addMessageRouting(Long caller, String routing) {
		messageRoutes.put(caller, routing);
	}

	protected static final Map<Long, Integer> sendersSeen = Collections.synchronizedMap(new HashMap<Long, Integer>());

	public static void trackSender(long sender) {
		Integer n = sendersSeen.get(sender);
		sendersSeen.put(sender, n == null ? 1 : n + 1);
	}

	// ----- groups

	public static boolean isGroupNumber(String address) {
		return address != null && queryString("SELECT PrettyName FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=? AND PrettyName IS NOT NULL",
				storedAddress(address)) != null;
	}

	/** The group's members as stored with its details (UserPermissions of its chat). */
	public static String getGroupMembers(String groupAddress) {
		String members = queryString("SELECT Chats.UserPermissions FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=?",
				storedAddress(groupAddress));
		return members == null ? "" : members;
	}

	public static String getGroupName(byte[] groupKey) {
		String name = queryString("SELECT Chats.PrettyName FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=?",
				storedAddress(new String(groupKey)));
		return name == null ? "" : name;
	}

	/** Groups created on the node this account administers are the account's own. */
	public static boolean isGroupAdmin(String nodeHost) {
		return nodeHost != null && nodeHost.equals(String.valueOf(Settings2.getLong(SettingKey.NodeID)));
	}

	public static boolean isEncryptionEnabled(String address) {
		return Settings2.getBoolean(SettingKey.AllowSecureMessaging) && getSecureKey(address) != null;
	}

	// ----- secure messaging keys (held for the session, keyed by "00" + number)

	protected static final Map<String, String> secureKeys = Collections.synchronizedMap(new HashMap<String, String>());
	protected static final Map<String, Date> keyExpiry = Collections.synchronizedMap(new HashMap<String, Date>());
	protected static final Map<String, String> keyVersions = Collections.synchronizedMap(new HashMap<String, String>());
	/** Key request results (the key server's answer or the error) by "00" + number. */
	protected static final Map<String, String> sessionValues = Collections.synchronizedMap(new HashMap<String, String>());
	protected static final Set<String> secureNumbers = Collections.synchronizedSet(new HashSet<String>());

	protected static String keyOf(String number) {
		return number == null ? "" : storedNumber(number);
	}

	/** The conversation key, while it has not expired. */
	public static String getSecureKey(String number) {
		String k = keyOf(number);
		Date expiry = keyExpiry.get(k);
		if (expiry != null && expiry.before(new Date())) {
			secureKeys.remove(k);
			keyExpiry.remove(k);
		}
		return secureKeys.get(k);
	}

	public static void saveEncryptionKey(String number, String key, Date expiry) {
		secureKeys.put(keyOf(number), key);
		if (expiry != null)
			keyExpiry.put(keyOf(number), expiry);
		else
			keyExpiry.remove(keyOf(number));
	}

	public static void storeEncryptionKey(String number, String key) {
		saveEncryptionKey(number, key, null);
	}

	/** Marks the number secure (its calls and messages are encrypted) or not. */
	public static void setEncryptionKeyState(String number, boolean secure, boolean refresh) {
		if (secure)
			secureNumbers.add(keyOf(number));
		else
			secureNumbers.remove(keyOf(number));
		if (refresh)
			refreshConversation(number);
	}

	public static boolean isSecureNumber(String number) {
		return secureNumbers.contains(keyOf(number)) && getSecureKey(number) != null;
	}

	/** The parties of the secure conversation with the number, each with the key its data is encrypted under; empty without a key. */
	public static ArrayList<Participant> getParticipants(String number) {
		ArrayList<Participant> parties = new ArrayList<Participant>();
		String key = getSecureKey(number);
		if (key != null)
			parties.add(new Participant(key));
		return parties;
	}

	public static void setEncryptionKeyVersion(String number, String version) {
		keyVersions.put(keyOf(number), version);
	}

	public static void cacheKeyVersion(String number, String version) {
		setEncryptionKeyVersion(number, version);
	}

	/** The key version received for the number; null until one arrived. */
	public static String getCachedKey(String number) {
		return keyVersions.get(keyOf(number));
	}

	public static void removeCachedKey(String number) {
		keyVersions.remove(keyOf(number));
		secureKeys.remove(keyOf(number));
	}

	public static void removeKeyCache(String number) {
		removeCachedKey(number);
	}

	public static String getSessionValue(String key) {
		return sessionValues.get(key);
	}

	public static void putSessionValue(String key, String value) {
		sessionValues.put(key, value);
	}

	public static void setKeyResponse(String key, String response) {
		putSessionValue(key, response);
	}

	public static void setKeyError(String key, String error) {
		putSessionValue(key, error);
	}

	/** A failed key exchange leaves the conversation unsecured and tells the user. */
	public static void reportEncryptionError(String userId, String message) {
		setEncryptionKeyState("00" + userId, false, false);
		putSessionValue("00" + userId, message);
		logWarning(TAG, message);
	}

	// ----- call state

	public static AudioManager audioManager;
	public static final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			logDebug(TAG, "Audio focus: " + focusChange);
		}
	};
	/** Plays and stops ring tones off the UI thread. */
	public static final AsyncPlayer ringtonePlayer = new AsyncPlayer(TAG);
	public static boolean callInProgress, callRejected, callRestored, videoActive, isCalling, forceLowQuality,
			dialpadVisible;
	public static double credit, callBalance, callCost, callRate;
	public static int callMetricPrimary, callMetricSecondary, callMetricTertiary;
	/** -1 until the server picked how call progress media is played. */
	public static int progressMediaMode = -1;
	public static String averagePacketLoss = "0.00";
	public static float dialledRateQuality0, dialledRateQuality1, dialledRateDefault, receivedRateQuality0,
			receivedRateQuality1, receivedRateDefault;

	protected static boolean inCall, callPending, callActive, callFinished = true;
	protected static String pendingCallNumber = "", callerId = "";
	protected static int savedAudioMode = AudioManager.MODE_NORMAL;
	protected static boolean savedSpeaker;

	public static boolean isInCall() {
		return inCall;
	}

	public static boolean IsCallInProgress() {
		return callInProgress;
	}

	public static void setInCall(boolean value) {
		inCall = value;
		callInProgress = inCall || callActive;
	}

	public static boolean isCallActive() {
		return callActive;
	}

	public static void setCallActive(boolean value) {
		callActive = value;
		callInProgress = inCall || callActive;
	}

	public static void setCallFinished(boolean value) {
		callFinished = value;
	}

	/** Set up but not yet connected. */
	public static boolean isCallStarting() {
		return inCall && !callActive && !callFinished;
	}

	public static void setCallPending(boolean value) {
		callPending = value;
	}

	/** A call waits to be taken up again by the call screen. */
	public static boolean hasIncomingCall() {
		return callPending;
	}

	public static boolean isCallPending(String number) {
		return callPending && normalizeNumber(number).equals(normalizeNumber(pendingCallNumber));
	}

	/** Only one call at a time, and only with a network. */
	public static boolean canStartCall() {
		return !callActive && isConnected();
	}

	public static void prepareOutgoingCall(String number) {
		pendingCallNumber = number == null ? "" : number;
		callRejected = false;
		callFinished = false;
		callRestored = false;
	}

	public static void setCallerId(String id) {
		callerId = id;
	}

	/** Remembers the audio state a ringing or call screen changes, for releaseAudio. */
	public static void acquireAudio(AudioManager am) {
		savedAudioMode = am.getMode();
		savedSpeaker = am.isSpeakerphoneOn();
	}

	public static void releaseAudio(AudioManager am) {
		if (am == null)
			return;
		am.setMode(savedAudioMode);
		am.setSpeakerphoneOn(savedSpeaker);
	}

	/** The user's audio settings: a microphone some devices mute must stay on. */
	public static void applyAudioSettings(AudioManager am) {
		if (Settings2.getBoolean(SettingKey.ForceUnmutedMic) || DeviceQuirks.needsUnmutedMic())
			am.setMicrophoneMute(false);
	}

	public static void applyCallAudio(AudioManager am) {
		acquireAudio(am);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(false);
		applyAudioSettings(am);
	}

	public static void restoreAudio(AudioManager am) {
		releaseAudio(am);
		am.setMicrophoneMute(false);
	}

	/** Speex encoder quality (0-10) for a call quality choice: 0 low, 1 medium, 2 high, 3 highest. */
	public static int getSpeexQuality(int quality) {
		switch (quality) {
		case 0:
			return 3;
		case 1:
			return 5;
		case 2:
			return 8;
		default:
			return quality > 2 ? 10 : 3;
		}
	}

	public static int toSpeexQuality(int quality) {
		return getSpeexQuality(quality);
	}

	/** A sponsor's (advert's) remaining credit in units. */
	public static float getSponsorCredit(long sponsorId) {
		return Math.max(0, queryLong("SELECT CurrentBalance FROM Adverts WHERE AdvertID=?", String.valueOf(sponsorId)));
	}

	public static void updateSponsorCredit(long sponsorId, int remaining) {
		exec("UPDATE Adverts SET CurrentBalance=?, BalanceUpdateTimestamp=CURRENT_TIMESTAMP WHERE AdvertID=?", remaining, sponsorId);
	}

	/**
	 * The balance, in hundredths, a call billed to the number is paid from: the account's credit
	 * for the user's own numbers; 0 for any other number.
	 */
	public static long getBalance(String number) {
		String digits = normalizeNumber(number);
		for (String own : CallerIdNumbers.getAll()) {
			if (normalizeNumber(own).equals(digits))
				return Math.round(AppState.AppSettings.getCredit() * 100.0);
		}
		return 0;
	}

	/** The number last dialled from the dialpad. */
	public static String lastNumberDialled = "";

	public static void recordDial(String number) {
		lastNumberDialled = number;
	}

	public static boolean deleteRecentCall(String number) {
		return db().delete("Recent_Calls", "Number=?", new String[] { number }) > 0;
	}

	protected static int callCount;

	/** Calls in the recent calls list. */
	public static void updateCallCount() {
		callCount = (int) Math.max(0, queryLong("SELECT COUNT(*) FROM Recent_Calls"));
	}

	public static int getCallCount() {
		return callCount;
	}

	// ----- avatars and pictures

	protected static final int AVATAR_SIZE = 128;
	protected static final int[] AVATAR_COLOURS = { 0xFF1E88E5, 0xFF43A047, 0xFFF4511E, 0xFF8E24AA, 0xFF00897B,
			0xFF6D4C41 };

	/** A round avatar with the name's initials (or the number's last digits) on a colour of its own. */
	public static Bitmap createTextAvatar(String name) {
		String text = initials(name);
		Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(AVATAR_COLOURS[Math.abs(String.valueOf(name).hashCode()) % AVATAR_COLOURS.length]);
		canvas.drawCircle(AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(AVATAR_SIZE * (text.length() > 2 ? 0.3f : 0.4f));
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f + bounds.height() / 2f, paint);
		return bitmap;
	}

	/** "Ann Lee" gives "AL", "+44 7700 900123" gives "123", "" gives "?". */
	public static String initials(String name) {
		String n = name == null ? "" : name.trim();
		if (n.length() == 0)
			return "?";
		if (n.matches("[+0-9 ()\\-]+")) {
			String d = digitsOnly(n);
			return d.substring(Math.max(0, d.length() - 3));
		}
		String[] words = n.split("\\s+");
		String text = words[0].substring(0, 1);
		if (words.length > 1)
			text += words[words.length - 1].substring(0, 1);
		return text.toUpperCase(Locale.getDefault());
	}

	public static Bitmap createNameAvatar(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap createLetterAvatar(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getLetterAvatar(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getNameAvatar(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getNameBitmap(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap createNameBitmap(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getAvatar(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getAvatarForName(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getPlaceholderBitmap(String name) {
		return createTextAvatar(name);
	}

	public static Bitmap getDefaultContactPhoto(String name) {
		return createTextAvatar(name);
	}

	/** The picture cut to a circle (square pictures keep their centre). */
	public static Bitmap roundBitmap(Bitmap source) {
		if (source == null)
			return null;
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (source.getWidth() - size) / 2, top = (source.getHeight() - size) / 2;
		canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new RectF(0, 0, size, size), paint);
		return out;
	}

	public static Bitmap toRoundBitmap(Bitmap source) {
		return roundBitmap(source);
	}

	public static Bitmap getRoundedBitmap(Bitmap source) {
		return roundBitmap(source);
	}

	public static Bitmap toAvatar(Bitmap source) {
		return roundBitmap(source);
	}

	public static Bitmap toAvatarBitmap(Bitmap source) {
		return roundBitmap(source);
	}

	public static Bitmap formatAvatar(Bitmap source) {
		return roundBitmap(source);
	}

	public static Bitmap prepareAvatar(Bitmap source) {
		return roundBitmap(source);
	}

	/** A blurred copy for backgrounds: scaled down, then up with filtering, three times over. */
	public static Bitmap blurBitmap(Activity activity, Bitmap source) {
		if (source == null)
			return null;
		Bitmap out = source;
		for (int i = 0; i < 3; i++) {
			Bitmap small = Bitmap.createScaledBitmap(out, Math.max(1, source.getWidth() / 8),
					Math.max(1, source.getHeight() / 8), true);
			out = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
		}
		return out;
	}

	public static Bitmap createBackground(Activity activity, Bitmap source) {
		return blurBitmap(activity, source);
	}

	/** The device contact's photo, the full size one when asked; round when asked. */
	public static Bitmap loadContactPhoto(Activity activity, long contactId, boolean highRes, boolean round) {
		if (activity == null || contactId < 0)
			return null;
		InputStream in = null;
		try {
			in = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), highRes);
			Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
			return round ? roundBitmap(bitmap) : bitmap;
		} catch (Exception e) {
			logError(TAG, "Contact photo failed", e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	public static Bitmap loadContactPhoto(Activity activity, long contactId) {
		return loadContactPhoto(activity, contactId, false, false);
	}

	public static Bitmap getContactPhoto(Activity activity, long contactId, boolean highRes, boolean round) {
		return loadContactPhoto(activity, contactId, highRes, round);
	}

	/** The contact's photo, else the picture the app user with userId shared. */
	public static Bitmap loadContactPicture(Activity activity, long contactId, boolean highRes, boolean round, long userId) {
		Bitmap bitmap = loadContactPhoto(activity, contactId, highRes, round);
		return bitmap != null ? bitmap : loadProfilePicture(activity, userId);
	}

	public static Bitmap findContactPhoto(Activity activity, long contactId, boolean highRes, boolean round, long userId) {
		return loadContactPicture(activity, contactId, highRes, round, userId);
	}

	/** Where an app user's shared picture is kept; the own one is profile_picture.png. */
	protected static String profilePicturePath(long userExt) {
		boolean own = userExt == Settings2.getLong(SettingKey.UserExt);
		return StoragePaths.getProfileDirectory() + (own ? "profile_picture" : String.valueOf(userExt)) + ".png";
	}

	public static String lookupPhoto(Activity activity, long userExt) {
		String path = profilePicturePath(userExt);
		return new File(path).exists() ? path : null;
	}

	public static Bitmap decodePhoto(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static Bitmap loadProfilePicture(Activity activity, long userExt) {
		return decodePhoto(lookupPhoto(activity, userExt));
	}

	public static Bitmap loadUserPicture(Activity activity, long userExt) {
		return loadProfilePicture(activity, userExt);
	}

	public static Bitmap loadPhotoByKey(Activity activity, long number) {
		return loadProfilePicture(activity, resolveNumber(number));
	}

	public static Bitmap loadNumberImage(Activity activity, long number) {
		return loadPhotoByKey(activity, number);
	}

	public static Bitmap LoadProfilePhoto(Activity activity, int which) {
		return loadProfilePicture(activity, Settings2.getLong(SettingKey.UserExt));
	}

	/** Keeps the picture as the user's shared picture. */
	public static boolean updateContactPicture(Activity activity, long userExt, String path, String kind) {
		String target = profilePicturePath(userExt);
		return new File(path).getAbsolutePath().equals(new File(target).getAbsolutePath()) || copyFile(path, target);
	}

	protected static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			new File(to).getParentFile().mkdirs();
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			logError(TAG, "Copy failed: " + from, e);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/** The own picture changed: it is kept and sent with the conversations' metadata. */
	public static void uploadProfilePicture(Activity activity, long userExt, String path, String kind) {
		if (updateContactPicture(activity, userExt, path, kind))
			markMetaDataNeedsToBeSent();
	}

	/** Name, status or picture changed: every conversation sends the new profile again. */
	public static void updateProfile(Activity activity, long userExt, String picturePath, String status, String name) {
		if (picturePath != null)
			updateContactPicture(activity, userExt, picturePath, "CONTACT");
		markMetaDataNeedsToBeSent();
	}

	public static void saveProfile() {
		markMetaDataNeedsToBeSent();
		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
		AppContext.refreshRegistration();
	}

	public static void refreshProfile() {
		AppContext.refresh();
	}

	/** A contact changed their picture: the kept copy goes, so the new one is fetched. */
	public static void requestProfileImage(long userExt) {
		new File(profilePicturePath(userExt)).delete();
	}

	public static void markMetaDataNeedsToBeSent() {
		exec("UPDATE Chats SET NewMetaDataSent=0");
	}

	// ----- files

	/** The file behind a document, media or file Uri, or null. */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String[] doc = DocumentsContract.getDocumentId(uri).split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority) && doc.length > 1)
				return "primary".equalsIgnoreCase(doc[0]) ? Environment.getExternalStorageDirectory() + "/" + doc[1] : null;
			if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					return dataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(doc[doc.length - 1])), null, null);
				} catch (NumberFormatException e) {
					return doc.length > 1 && doc[0].equals("raw") ? doc[1] : null;
				}
			}
			if ("com.android.providers.media.documents".equals(authority) && doc.length > 1) {
				Uri media = "image".equals(doc[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: "video".equals(doc[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
								: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				return dataColumn(context, media, "_id=?", new String[] { doc[1] });
			}
			return null;
		}
		return DateFormatter.getPath(context, uri);
	}

	protected static String dataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, args, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public static String getRealPath(Context context, Uri uri) {
		return getPathFromUri(context, uri);
	}

	public static String GetKitKatPathFromURI(Context context, Uri uri) {
		return getPathFromUri(context, uri);
	}

	public static String getDocumentPath(Context context, Uri uri) {
		return getPathFromUri(context, uri);
	}

	/** Copies the database file to the storage directory (for support). */
	public static boolean exportDatabase() {
		return copyFile(getContext().getDatabasePath("Database").getAbsolutePath(),
				StoragePaths.getStorageDirectory() + "Database.db");
	}

	public static void storePhoneNumber(Activity activity, String number) {
		try {
			Settings2.setLong(SettingKey.PhoneNumber, Long.parseLong(toDialNumber(number)));
		} catch (NumberFormatException e) {
			logError(TAG, "Not a phone number: " + number, e);
		}
	}

	// ----- badges, features and playback marks

	/** The view's "new" highlight (UI_Highlights) is cleared once the item was opened. */
	public static void clearNewItemBadge(int uiId) {
		exec("DELETE FROM UI_Highlights WHERE uiId=?", uiId);
	}

	public static void markFeatureSeen(int uiId) {
		clearNewItemBadge(uiId);
	}

	public static void dispatchMenu(int id) {
		clearNewItemBadge(id);
	}

	/** Clears the counting badges (type 2 and 3). */
	public static void clearBadgeCount() {
		exec("DELETE FROM UI_Highlights WHERE BadgeType IN (2, 3)");
	}

	protected static final Map<Integer, Integer> playbackStates = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	protected static final Map<Integer, Integer> playbackProgress = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	/** The playing state of a message's audio; -1 clears it. */
	public static void setPlaybackState(int messageId, int state) {
		if (state < 0)
			playbackStates.remove(messageId);
		else
			playbackStates.put(messageId, state);
	}

	public static void setPlaybackState(int messageId, boolean playing) {
		setPlaybackState(messageId, playing ? 1 : -1);
	}

	public static void setMessagePlaying(int messageId, boolean playing) {
		setPlaybackState(messageId, playing);
	}

	public static void setPlaybackProgress(int messageId, int progress) {
		if (progress < 0)
			playbackProgress.remove(messageId);
		else
			playbackProgress.put(messageId, progress);
	}

	// ----- stickers and gifs

	public static boolean[] gifDownloaded = new boolean[0];

	public static boolean allGifsDownloaded() {
		for (boolean downloaded : gifDownloaded)
			if (!downloaded)
				return false;
		return true;
	}

	/** Stores or replaces a sticker set's JSON; returns true when it was stored before. */
	public static boolean saveStickerSet(String setId, String json, boolean owned) {
		boolean existing = queryLong("SELECT _id FROM StickerSet WHERE SticketSetID=?", setId) > -1;
		ContentValues v = new ContentValues();
		v.put("SticketSetID", setId);
		v.put("JSON", json);
		v.put("Owned", owned ? 1 : 0);
		if (existing)
			db().update("StickerSet", v, "SticketSetID=?", new String[] { setId });
		else {
			v.put("Downloaded", 0);
			db().insert("StickerSet", null, v);
		}
		return existing;
	}

	public static boolean AddOrUpdateStickerSet(String setId, String json) {
		return saveStickerSet(setId, json, getStickerSetPurchased(setId) == 1);
	}

	public static void setStickerSetDownloaded(String setId, boolean downloaded) {
		exec("UPDATE StickerSet SET Downloaded=? WHERE SticketSetID=?", downloaded ? 1 : 0, setId);
	}

	public static void SetStickerSetDownloaded(String setId, boolean downloaded) {
		setStickerSetDownloaded(setId, downloaded);
	}

	/** Downloaded and, when given, owned. */
	public static void setStickerSetState(String setId, boolean downloaded, Boolean owned) {
		setStickerSetDownloaded(setId, downloaded);
		if (owned != null)
			exec("UPDATE StickerSet SET Owned=? WHERE SticketSetID=?", owned ? 1 : 0, setId);
	}

	public static int getStickerSetDownloaded(String setId) {
		return (int) Math.max(0, queryLong("SELECT Downloaded FROM StickerSet WHERE SticketSetID=?", setId));
	}

	public static int getStickerSetPurchased(String setId) {
		return (int) Math.max(0, queryLong("SELECT Owned FROM StickerSet WHERE SticketSetID=?", setId));
	}

	/** Stores or replaces a sticker's JSON; returns true when it was stored before. */
	public static boolean saveSticker(String setId, String stickerId, String json) {
		String[] key = { setId, stickerId };
		boolean existing = queryLong("SELECT _id FROM Stickers WHERE fStickerSetID=? AND StickerIDinSet=?", key) > -1;
		ContentValues v = new ContentValues();
		v.put("fStickerSetID", setId);
		v.put("StickerIDinSet", stickerId);
		v.put("JSON", json);
		if (existing)
			db().update("Stickers", v, "fStickerSetID=? AND StickerIDinSet=?", key);
		else
			db().insert("Stickers", null, v);
		return existing;
	}

	public static boolean AddOrUpdateSticker(String setId, String stickerId, String json) {
		return saveSticker(setId, stickerId, json);
	}

	// ----- the messages screen's conversation state

	public static boolean isSearchActive, suppressTyping, launchingExternalActivity, isGuestAccount, isLimitedMode;
	public static final int requestCodeAddContact = 10002;
	/** Names shown for e-mail conversations, by address. */
	public static final Map<String, String> emailDisplayNames = Collections.synchronizedMap(new HashMap<String, String>());

	public static long getChatId(String address) {
		return queryLong("SELECT Chats._id FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=?",
				storedAddress(address));
	}

	public static long getConversationRowId(String address) {
		return getGroupId(address);
	}

	/** A group's own name, or null for conversations without one. */
	public static String getChatName(String address) {
		String name = queryString("SELECT Chats.PrettyName FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Groups.Number=?",
				storedAddress(address));
		return name == null || name.length() == 0 ? null : name;
	}

	public static String getUserExt(String address) {
		return String.valueOf(resolveNumber(parseNumber(address)));
	}

	public static String getNumberTag(String address) {
		return toDialNumber(address);
	}

	public static Long getContactKey(String number) {
		return parseNumber(number);
	}

	/** In a one-to-one conversation the title names the sender already. */
	public static boolean hideMemberNames(String address) {
		return !isGroupNumber(address);
	}

	public static String getGroupMemberList(String groupAddress) {
		return getGroupMembers(groupAddress);
	}

	public static String getGroupUri(String groupAddress) {
		return getGroupMembers(groupAddress);
	}

	/** A group this account is no longer a member of takes no more messages. */
	public static boolean isBlocked(String address) {
		String members = isGroupNumber(address) ? getGroupMembers(address) : "";
		String ext = String.valueOf(Settings2.getLong(SettingKey.UserExt));
		return members.length() > 0 && !Pattern.compile("(^|\\D)(00)?" + ext + "(\\D|$)").matcher(members).find();
	}

	/** Service numbers cannot be answered. */
	public static boolean isReadOnlyConversation(String address) {
		return isSpecialNumber(address);
	}

	public static boolean isSecureConversation(String address) {
		return isSecureNumber(address);
	}

	public static boolean isSecureChat(String address) {
		return isSecureNumber(address);
	}

	public static void setSecureState(String address, boolean secure, boolean refresh) {
		setEncryptionKeyState(address, secure, refresh);
	}

	public static void clearSecureSession(String address) {
		sessionValues.remove(keyOf(address));
		secureNumbers.remove(keyOf(address));
	}

	public static void removeSecureKeys(String address) {
		removeCachedKey(address);
	}

	/** Sending waits while a contact check or sync holds the connection. */
	public static boolean isSendingBlocked() {
		return isBusy();
	}

	public static boolean isOnWifi() {
		NetworkInfo n = activeNetwork();
		return n != null && n.isConnected() && n.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Last seen is shown while the user shares typing and seen states and the chat has one. */
	public static boolean isLastSeenEnabled(long groupId) {
		return Settings2.getBoolean(SettingKey.SendTypingAndSeen) && hasLastSeen(groupId);
	}

	/** Only app users report when they were last seen. */
	public static boolean isLastSeenHidden(String number) {
		return !isAppUser(number);
	}

	public static boolean hasOnlineStatus(String number) {
		return queryLong("SELECT Status FROM Horizon_Users WHERE Number=?", storedNumber(number)) == 1;
	}

	public static boolean registerNumber(String number) {
		return addAppUser(number);
	}

	public static CalendarEntry parseStoredDate(String[] numbers) {
		CalendarEntry entry = getLastSeen(numbers);
		return entry != null ? entry : new CalendarEntry(null, 0);
	}

	public static String lookupNumber(Long contactId) {
		return getContactDetails(contactId.intValue());
	}

	public static boolean isContact(Activity activity, String number) {
		return contactExists(activity, number);
	}

	public static Bitmap avatarFromText(String text) {
		return createTextAvatar(text);
	}

	public static Bitmap createInitialsAvatar(String text) {
		return createTextAvatar(text);
	}

	public static Bitmap loadContactThumbnail(Activity activity, long contactId, boolean highRes, boolean round) {
		return loadContactPhoto(activity, contactId, highRes, round);
	}

	public static String resolveText(String text) {
		return formatText(text);
	}

	public static void hideFeature(int uiId) {
		clearNewItemBadge(uiId);
	}

	public static void setUnreadCount(long groupId, int count) {
		exec("UPDATE Chats SET NewTextMessages=? WHERE GroupID=?", count, groupId);
	}

	public static void updateUnreadCount(long groupId, int change) {
		exec("UPDATE Chats SET NewTextMessages=MAX(0, IFNULL(NewTextMessages, 0) + ?) WHERE GroupID=?", change, groupId);
	}

	public static void setPendingCount(long groupId, int count) {
		exec("UPDATE Chats SET UnsentMessages=? WHERE GroupID=?", count, groupId);
	}

	public static void setSendSms(long groupId, int messageType, boolean useSms) {
		exec("UPDATE Chats SET UseSMS=? WHERE GroupID=?", useSms ? 1 : 0, groupId);
	}

	public static void saveConversationState(long groupId, int unreadCount, boolean useSms) {
		exec("UPDATE Chats SET NewTextMessages=?, UseSMS=? WHERE GroupID=?", unreadCount, useSms ? 1 : 0, groupId);
	}

	/** New messages of the conversation count as read up to date. */
	public static void setLastReadDate(long groupId, String date) {
		exec("UPDATE Messages SET Is_New=0 WHERE GroupID=? AND Date<=?", groupId, date);
	}

	public static void setTimedMessageSeconds(String address, int seconds) {
		exec("UPDATE Chats SET TTLDuration=? WHERE GroupID=?", seconds, getConversationDbId(address));
	}

	/** Recounts every conversation's unread texts and voicemails from its messages. */
	public static void resetUnreadCount() {
		byte voicemail = MessageType.VoiceMail.getCode();
		exec("UPDATE Chats SET NewTextMessages=(SELECT COUNT(*) FROM Messages WHERE Messages.GroupID=Chats.GroupID AND Is_New=1 AND Type<>?), "
				+ "NewVoicemails=(SELECT COUNT(*) FROM Messages WHERE Messages.GroupID=Chats.GroupID AND Is_New=1 AND Type=?)",
				voicemail, voicemail);
	}

	/** Before leaving for another app the counters the list shows are brought up to date. */
	public static void saveState() {
		resetUnreadCount();
	}

	public static void updateUnreadBadge() {
		AppContext.refreshBadges();
	}

	/** Group membership changed: the group's details are sent again and its view redrawn. */
	public static void refreshGroup(long groupId, boolean notify) {
		exec("UPDATE Chats SET NewMetaDataSent=0 WHERE GroupID=?", groupId);
		refreshConversation(getGroupNumber(groupId));
	}

	public static void addGroupMembers(long groupId, boolean notify) {
		refreshGroup(groupId, notify);
	}

	protected static final String[] STYLE_COLUMNS = { "ConversationAvatar", "ConversationListBackground",
			"ConversationListTextColour", "ConversationListBorderColour", "ConversationBackground",
			"ConversationTitlebarBackground", "ConversationTitlebarTextColour", "ConversationBubbleFromBackground",
			"ConversationBubbleFromTextColour", "ConversationBubbleToBackground", "ConversationBubbleToTextColour",
			"IncomingMessageTone", "IncomingCallTone" };

	/** Sets one of the conversation's style values (a Style column), creating its style row. */
	public static boolean setConversationProperty(String address, String property, String value) {
		if (!java.util.Arrays.asList(STYLE_COLUMNS).contains(property))
			return false;
		long groupId = getConversationDbId(address);
		long styleId = queryLong("SELECT StyleID FROM Chats WHERE GroupID=?", String.valueOf(groupId));
		if (styleId <= 0) {
			ContentValues style = new ContentValues();
			style.putNull("ConversationAvatar");
			styleId = db().insert("Style", null, style);
			exec("UPDATE Chats SET StyleID=? WHERE GroupID=?", styleId, groupId);
		}
		return exec("UPDATE Style SET " + property + "=? WHERE _id=?", value, styleId);
	}

	public static String getConversationImage(String address) {
		return queryString("SELECT Style.ConversationAvatar FROM Style, Chats WHERE Style._id=Chats.StyleID AND Chats.GroupID=?",
				String.valueOf(getGroupId(address)));
	}

	// ----- the messages screen's message rows

	public static String getMessageReference(int rowId) {
		return queryString("SELECT Reference FROM Messages WHERE _id=?", String.valueOf(rowId));
	}

	public static String getAttachmentPath(int rowId) {
		return getMessageReference(rowId);
	}

	public static String getMessageFileName(int rowId) {
		return getMessageReference(rowId);
	}

	public static String getVoicemailFileName(long rowId) {
		return getMessageReference((int) rowId);
	}

	/** Seconds of the voicemail's recording, 0 when it cannot be read. */
	public static long getVoicemailDuration(int rowId) {
		String file = getMessageReference(rowId);
		if (file == null || !new File(file).exists())
			return 0;
		android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
		try {
			retriever.setDataSource(file);
			String ms = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
			return ms == null ? 0 : Long.parseLong(ms) / 1000;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/** The message's date in milliseconds, 0 when unknown. */
	public static long getMessageDate(int rowId) {
		String date = queryString("SELECT Date FROM Messages WHERE _id=?", String.valueOf(rowId));
		try {
			return date == null ? 0 : new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static long getMessageId(int rowId) {
		return Math.max(0, queryLong("SELECT MessageId FROM Messages WHERE _id=?", String.valueOf(rowId)));
	}

	public static boolean deleteTimedMessage(int rowId) {
		return deleteMessage(rowId);
	}

	public static boolean deleteAdvert(long rowId) {
		return deleteMessage(rowId);
	}

	public static boolean setChatStatus(long rowId, int status) {
		return setMessageStatus(rowId, status);
	}

	/** Status 9 marks a message the recipient was invited with. */
	public static boolean markInvited(long rowId) {
		return setMessageStatus(rowId, 9);
	}

	public static String getStickerInfo(String setId, String stickerId) {
		return queryString("SELECT JSON FROM Stickers WHERE fStickerSetID=? AND StickerIDinSet=?", setId, stickerId);
	}

	/** Audio of messages plays at the ear: the mode is kept to be restored afterwards. */
	public static void prepareAudioMode(AudioManager am) {
		acquireAudio(am);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public static void restoreAudioMode(AudioManager am) {
		releaseAudio(am);
	}

	// ----- stored messages (Messages rows of their conversation)

	/** The content of secure messages by the LinkID of their row, held only while the app runs. */
	protected static final Map<Integer, CallInfoImpl> encryptedMessages = Collections.synchronizedMap(new HashMap<Integer, CallInfoImpl>());

	/**
	 * Stores the message in address's conversation (created when new); returns its row id, -1 when it
	 * could not be stored. An unread received message counts as new in its chat, and the chat
	 * moves to the message's date. A secure message's row is an Encrypted one whose text and
	 * LinkID are the key of its content: getEncryptedMessage gives the content back while the app
	 * runs, and the conversation screen drops the row once it is gone.
	 */
	protected static long writeMessage(CallInfo message, String address, String sender, boolean secure) {
		try {
			long groupId = getConversationDbId(address);
			String date = message.getDate() == null ? now() : message.getDate();
			ContentValues v = new ContentValues();
			v.put("GroupID", groupId);
			v.put("Direction", message.getDirection());
			v.put("Message", message.getMessage());
			v.put("Type", message.getType());
			v.put("Date", date);
			v.put("Data2", message.getDate2() == null ? date : message.getDate2());
			v.put("Status", message.getStatus());
			v.put("Is_New", message.isNew() ? 1 : 0);
			v.put("Reference", message.getReference());
			v.put("Reference2", sender);
			v.put("MessageId", message.getMessageId());
			v.put("HeaderId", message.getHeaderId());
			v.put("Is_CarbonCopy", message.isCarbonCopy() ? 1 : 0);
			v.put("AckCount", 0);
			v.put("TTLDuration", message.getExpiration());
			v.put("TTLTimeStamp", "");
			if (secure) {
				CallInfoImpl content = (CallInfoImpl) message;
				int key = System.identityHashCode(content);
				encryptedMessages.put(key, content);
				v.put("Type", MessageType.Encrypted.getCode());
				v.put("Message", String.valueOf(key));
				v.put("LinkID", String.valueOf(key));
				v.put("Reference", "");
			}
			long rowId = db().insert("Messages", null, v);
			if (rowId > -1 && message.isNew() && (message.getDirection() == 0 || message.getDirection() == 2))
				exec(message.getType() == MessageType.VoiceMail.getCode()
						? "UPDATE Chats SET NewVoicemails=IFNULL(NewVoicemails, 0)+1 WHERE GroupID=?"
						: "UPDATE Chats SET NewTextMessages=IFNULL(NewTextMessages, 0)+1 WHERE GroupID=?", groupId);
			setLastActivity(groupId, date);
			return rowId;
		} catch (Exception e) {
			logError(TAG, "Message not stored: " + message, e);
			return -1;
		}
	}

	public static long saveMessage(CallInfo message, boolean secure) {
		return writeMessage(message, message.getNumber(), message.getReference2(), secure);
	}

	/** Filed under the conversation its key names (an address as GroupAction encodes it). */
	public static long saveConversationMessage(ConversationRecord message, byte[] conversationKey, boolean secure) {
		return writeMessage(message, new String(conversationKey), message.getReference2(), secure);
	}

	/** A one-to-one message is filed under its sender (reference2), any other under its number's conversation. */
	public static long insertConversationMessage(ConversationRecord message, boolean oneToOne, boolean secure) {
		return writeMessage(message, oneToOne ? message.getReference2() : message.getNumber(), message.getReference2(), secure);
	}

	public static long storeMessage(CallInfo message, boolean secure) {
		return saveMessage(message, secure);
	}

	public static long insertMessage(CallInfo message, boolean secure) {
		return saveMessage(message, secure);
	}

	/**
	 * A message of a group, or a group's notice (created, members or admins changed): the group's
	 * name (a name that is the group's own address names nothing) and members (GroupAction's
	 * "memberId=permission" list; null leaves them) are kept with its conversation.
	 */
	public static long saveMessage(CallInfo message, String groupName, String members, boolean secure) {
		ContentValues v = new ContentValues();
		if (groupName != null && groupName.length() > 0 && !storedAddress(groupName).equals(storedAddress(message.getNumber())))
			v.put("PrettyName", groupName);
		if (members != null)
			v.put("UserPermissions", members);
		if (v.size() > 0)
			db().update("Chats", v, "GroupID=?", new String[] { String.valueOf(getConversationDbId(message.getNumber())) });
		return saveMessage(message, secure);
	}

	public static long insertMessage(ConversationRecord message, String groupName, String members, boolean secure) {
		return saveMessage(message, groupName, members, secure);
	}

	public static long createGroupConversation(CallInfo message, String groupName, String members, boolean secure) {
		return saveMessage(message, groupName, members, secure);
	}

	public static long saveGroupMessage(ConversationRecord message, String groupName, boolean secure) {
		return saveMessage(message, groupName, null, secure);
	}

	public static long storeGroupMessage(ConversationRecord message, String groupName, boolean secure) {
		return saveGroupMessage(message, groupName, secure);
	}

	public static long insertGroupMessage(ConversationRecord message, String groupName, boolean secure) {
		return saveGroupMessage(message, groupName, secure);
	}

	/**
	 * A member's message a group relayed; its number is the group's address (groupKey). Group
	 * details ("name;owner;members", with GroupDetails messages) give the group's name and members.
	 */
	public static long saveGroupMessage(ConversationRecord message, byte[] groupKey, String details, boolean secure) {
		String[] fields = details == null || details.length() == 0 ? new String[0] : details.split(";", -1);
		return saveMessage(message, fields.length > 0 ? fields[0] : null, fields.length > 2 ? fields[2] : null, secure);
	}

	public static CallInfoImpl getEncryptedMessage(Integer key) {
		return encryptedMessages.get(key);
	}

	public static Bitmap getContactPhoto(Activity activity, long contactId) {
		return loadContactPhoto(activity, contactId);
	}

	/** The number of a conversation as the node dials it (its address without "00"). */
	public static String getNumberForConversation(String address) {
		return String.valueOf(getConversationId(address));
	}

	/** A delivery state the screen saw (1 delivered, 0 none) as the conversation's status. */
	public static void setConversationStatus(long groupId, int status) {
		setConversationStatus(groupId, String.valueOf(status));
	}

	public static void setConversationStatus(String address, int status) {
		setConversationStatus(getGroupId(address), String.valueOf(status));
	}

	/** The device contact of an international number (without its "00"), or -1. */
	public static long getContact(long number) {
		return lookupCallerId(number);
	}

	/** Something new the node told of: its screen's badge marks it new (UI_Highlights badge type 1). */
	public static void addNewItem(NewItemPayload item) {
		exec("INSERT INTO UI_Highlights (uiId, BadgeType, Received) VALUES (?, 1, ?)", item.getItemType(), now());
	}

	/** An activated account with no credit is asked to top up (where the brand makes topping up a must). */
	public static boolean shouldShowTopUp() {
		return AppState.AppSettings.getBalance() == 0f && isActivated();
	}

	// ----- the incoming call

	public static final IncomingCallHandler callHandler = new IncomingCallHandler();
}
