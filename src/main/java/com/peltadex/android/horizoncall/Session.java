/*
 * Application subclass that keeps process-wide state in static fields and offers static helpers to
 * the rest of the app. That state covers device identity, call and ringing flags, the last dialled
 * number, a billing timestamp and name and ID caches. onCreate stores the instance that getContext
 * returns, reads identity and version values and creates the ServerHub, so helpers that need a
 * Context must not run before it. Most database helpers open their own AppDb, run a query or
 * update on tables such as Messages, Chats, Groups, Adverts, Horizon_Users and Recent_Calls, and
 * close everything in finally. Phone numbers pass through ReplaceInvalidDigits and the
 * ServerHub.callDetails rules before being stored or looked up, and the HTTP client builders
 * attach either a bundled truststore or the platform trust manager.
 */
package com.peltadex.android.horizoncall;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.MessageAdvert;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncall.support.RecentCall;
import com.peltadex.android.horizoncall.support.UserLastSeen;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncall.uploader.SMSUploader;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Session extends Application
{
	public static final long TypingWait = 250;
	/**
	 * Value of System.nanoTime() at the last billable action, written by UpdateLastBillable and
	 * compared by PastMinBillingTime; it only means something relative to another nanoTime reading
	 * in the same process.
	 */
	protected static long LastBillableTimestamp;
	/**
	 * Passphrase for the BKS truststore that LoadHttpClient loads from the raw truststore
	 * resource; it must match the store or KeyStore.load throws.
	 */
	protected static final String Password = "<TRUSTSTORE_PASSWORD>";
	/**
	 * Set as the first step of onCreate; getContext returns it, and GetOldHttpClient needs it to
	 * construct the inner MySSLSocketFactory, so both depend on onCreate having run.
	 */
	public static Session instance;
	/**
	 * Created in onCreate from the server_ip string resource and the BasePort preference.
	 */
	public static ServerHub Server;
	public static double credit;
	private static final String logTag = Session.class.getName();
	public static String AppName;
	public static String PackageName;
	public static String AppVersion;
	public static String IMEI;
	public static String SimNumber;
	/**
	 * Pattern GetUserLastSeen uses to parse the Date column of Horizon_Users; hyphens, not colons,
	 * separate the time fields, so a stored value in any other shape fails to parse and yields an
	 * empty last-seen result.
	 */
	public static final String iso8601Format = "yyyy-MM-dd HH-mm-ss";
	public static final String VoicemailsDateFormat = "dd-MM-yyyy HH-mm-ss";
	public static final int DEFAULT_MAX_UPLOAD_MESSAGE_BYTES = (1024*1024)/2;  // 512 KB
	public static final int FILTER_TEXT_CHANGED = 30001;
	public static int GenericVersion;
	public static String StorePlatform;
	private static boolean DEBUG = false;
	/**
	 * Built in onCreate with this Application as its context, after the identity fields are
	 * filled.
	 */
	public static AppStrings appStrings;
	public static int SelectedCountryCode = -1;
	public static String EnteredSubscriberNumber = "";
	/**
	 * Number-to-name cache read by GetCachedName; keys are matched exactly, so a number formatted
	 * differently from its key finds nothing.
	 */
	public static Map<String,String> NumberNameMap = new HashMap<String,String>();
	/**
	 * Number-to-contact-id cache read by GetCachedID, with the same exact-key matching as
	 * NumberNameMap.
	 */
	public static Map<String,Long> NumberIDMap = new HashMap<String,Long>();
	/**
	 * Literal placeholder that ReplaceAppName swaps for AppName; String.replace treats the dollar
	 * signs literally, not as regex syntax.
	 */
	public static String AppNameReplaceValue = "$AppName$";
	private static boolean callInProgress = false;
	protected static boolean isRinging = false;
	/**
	 * Starts true, so IsCallEnded reports true before any call has been placed.
	 */
	protected static boolean callEnded = true;
	public static boolean CallRejected = false;
	public static boolean contactsChanged = true;
	public static boolean IgnoreBalanceUpdateCheck = false;
	public static boolean isCallMode = true;
	public static final int MaxStreams = 5;
	public static float lowCoef;
	public static float mediumCoef;
	public static float highCoef;
	public static float lowMTCoef;
	public static float mediumMTCoef;
	public static float highMTCoef;
	/**
	 * Holds "##" numbers raw and all others after ApplyDiallingRules; GetLastNumberDialled later
	 * rewrites it in place to drop one leading "00", "+" or "#".
	 */
	protected static String LastNumberDialled = "";
	/**
	 * 0 for single-hash numbers and 1 by default; GetLastNumberDialled prefixes "+" for both
	 * values.
	 */
	protected static byte LastNumberType = 1;
	/**
	 * PastMinBillingTime requires strictly more than this many nanoseconds since the last billable
	 * action.
	 */
	public static final long MIN_BILLING_INTERVAL_NANO_SECONDS = 10000000000L;  // 10 seconds
	public static int PICK_CONTACT_CODE = 10001;

	// Numbers starting with a single '#' are stored as type 0, all others as type 1
	public static void SetLastNumberDialled(String num)
	{
		// Examples: "#500" gives type 0, while "##500" and "0044123" give type 1. A null num
		// throws NullPointerException from startsWith.
		byte typeVal = 1;
		if (num.startsWith("#") && !num.startsWith("##"))
			typeVal = 0;
		SetLastNumberDialled(num, typeVal);
	}

	/**
	 * "##" numbers are kept exactly as typed. Any other number beginning "+9999" is ignored,
	 * leaving the previous value and type in place. Everything else is passed through
	 * ApplyDiallingRules before being stored. The "##" test comes first, so such a number never
	 * reaches the "+9999" test.
	 */
	public static void SetLastNumberDialled(String num, byte DialType)
	{
		if (num.startsWith("##"))
		{
			LastNumberDialled = num;
			LastNumberType = DialType;
		}
		else if (!num.startsWith("+9999"))
		{
			logMessage(logTag, "LastNumberDialled set to " + num + " with type " + DialType);
			LastNumberDialled = ServerHub.callDetails.ApplyDiallingRules(num);
			LastNumberType = DialType;
		}
	}

	/**
	 * Returns "" when nothing is stored, and returns a "##" number unchanged. Otherwise one
	 * leading "00", "+" or "#" is removed from the stored field itself, so later calls see the
	 * stripped value, and type 0 or 1 gets a "+" prefix. Example: stored "0044123" of type 1
	 * leaves "44123" in the field and returns "+44123". Any other type returns the bare digits.
	 */
	public static String GetLastNumberDialled()
	{
		logMessage(logTag, "Getting LastNumberDialled " + LastNumberDialled + " of type " + LastNumberType);
		String Number = "";
		if (LastNumberDialled == null  ||  LastNumberDialled.equalsIgnoreCase(""))
		{
			return Number;
		}
		else if (LastNumberDialled.startsWith("##"))
		{
			Number = LastNumberDialled;
		}
		else
		{
			if (LastNumberDialled.startsWith("00"))
				LastNumberDialled = LastNumberDialled.replaceFirst("00", "");
			else if (LastNumberDialled.startsWith("+"))
				LastNumberDialled = LastNumberDialled.replaceFirst("\\+", "");
			else if (LastNumberDialled.startsWith("#"))
				LastNumberDialled = LastNumberDialled.replaceFirst("#", "");
			Number = LastNumberDialled;

			if (LastNumberType == 1)
				Number = "+" + Number;
			else if (LastNumberType == 0)
				Number = "+" + Number;
		}
		return Number;
	}

	public static void SetCallEnded(boolean value)
	{
		callEnded = value;
	}

	public static boolean IsCallEnded()
	{
		return callEnded;
	}

	public static long GetLastBillable()
	{
		return LastBillableTimestamp;
	}

	/**
	 * Records the current nanoTime; callers pair it with PastMinBillingTime to keep billable
	 * actions at least MIN_BILLING_INTERVAL_NANO_SECONDS apart.
	 */
	public static void UpdateLastBillable()
	{
		logMessage("UPDATE", "Updating last billable action");
		LastBillableTimestamp = System.nanoTime();
	}

	// True if more than MIN_BILLING_INTERVAL_NANO_SECONDS have passed since the last billable action
	public static boolean PastMinBillingTime()
	{
		// Example: a last billable action at 5 s on the nanoTime clock and now at 16 s gives a
		// difference of 11e9 ns, above 10e9, so the result is true. Exactly 10 s gives false
		// because the test is strict. The logged seconds use integer division, so 10.9 s prints as
		// 10.
		logMessage(logTag, "lastTimestamp: " + LastBillableTimestamp);
		logMessage(logTag, "currentTimestamp: " + System.nanoTime());

		long currentTimestamp = System.nanoTime();
		long diff = currentTimestamp - LastBillableTimestamp;
		boolean past = (currentTimestamp - LastBillableTimestamp) > MIN_BILLING_INTERVAL_NANO_SECONDS;
		logMessage("Session", "Can bill? (Last timestamp is more than 10 seconds old): " + past + " time diff was " + (diff/1000000000) + "s");
		return  past;
	}

	/**
	 * Returns null for a number that has no entry in NumberNameMap; no normalisation is applied to
	 * the key here.
	 */
	public static String GetCachedName(String number)
	{
		String cachedValue = NumberNameMap.get(number);
		return cachedValue;
	}

	public static Long GetCachedID(String number)
	{
		Long cachedValue = NumberIDMap.get(number);
		return cachedValue;
	}

	/**
	 * Looks the number up through the contacts PhoneLookup filter URI and returns the _ID of the
	 * first matching contact. Null or empty input, no match, or an IllegalArgumentException from
	 * the cursor all give -1, and the cursor is closed in finally.
	 */
	public static long GetContactIdFromPhoneNumber(String phoneNumber)
	{
		long personID = -1;
		if (phoneNumber == null || phoneNumber.length() == 0)
    	{
    		return personID;
    	}

	    ContentResolver resolver = getContext().getContentResolver();
	    Cursor phoneLookupCursor = null;
	    try
	    {
	    	phoneLookupCursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
	    					new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
	                                          null,
	                                          null,
	                                          null);
	    	if (phoneLookupCursor.moveToFirst())
	    	{
	    		int columnIndex = phoneLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID);
	            personID = phoneLookupCursor.getLong(columnIndex);
	        }
	    }
	    catch (IllegalArgumentException e)
	    {
	    	// Lookup failed; -1 is returned
	    }
	    finally
	    {
	        if (phoneLookupCursor != null)
	        {
	        	phoneLookupCursor.close();
	        }
	    }

	    return personID;
	}

	/**
	 * Sets instance before anything else, so getContext works from the first statement on. It then
	 * fills the static identity fields from resources, TelephonyManager and PackageManager.
	 */
	@Override
	public void onCreate()
	{
		instance = this;
		super.onCreate();

		String iniServerIp = getString(R.string.server_ip);
		int iniBasePort = Preferences.getInt(Preference.BasePort);

		AppName = this.getString(R.string.app_name);
		PackageName = this.getString(R.string.package_name);

		Session.GenericVersion = getResources().getInteger(R.integer.Preference_Generic_Version);
		Session.StorePlatform = getResources().getString(R.string.Preference_Store_Platform);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			IMEI = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10+ refuses the device id to apps: IMEI stays null, as when there is none.
			logMessage(logTag, "Device id refused", e);
		}
		SimNumber = tm.getLine1Number();
		PackageInfo packageInfo;
		PackageManager packageManager = getPackageManager();
		try
		{
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// AppVersion stays null when the package lookup fails; the failure is only logged.
			AppVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			logMessage(logTag, "Couldn't get App Version", e);
		}

		// AppStrings and ServerHub are created only after the identity fields are set, and the
		// library's own Session is initialised last with this Application as its context.
		appStrings = new AppStrings(this);
		Server = new ServerHub(iniServerIp, iniBasePort);
		com.peltadex.android.horizoncalllibrary.Session.init(this);
	}

	public static Context getContext()
	{
		return instance;
	}

	/**
	 * Builds the expired-account URL as account_page + expired_page +
	 * "?cli=<UserExt>&pin=<UserPIN>" from preferences, so ext 1234 and pin 5678 give
	 * "...?cli=1234&pin=5678". It opens that URL through MainActivity.OpenBrowser and then
	 * finishes the main activity if one exists.
	 */
	public static void BlockUser()
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		String title = getContext().getResources().getString(R.string.Text_Top_Up);
		String AccountPage = getContext().getResources().getString(R.string.account_page);
		String ExpiredPage = getContext().getResources().getString(R.string.expired_page);
		MainActivity.OpenBrowser(MainActivity.getInstance(), title, AccountPage + ExpiredPage + "?cli=" + userExt + "&pin=" + pin);
		if (MainActivity.getInstance() != null)
			MainActivity.getInstance().finish();
	}

	/**
	 * Replaces every occurrence of the placeholder in input with the AppName read in onCreate.
	 */
	public static String ReplaceAppName(String input)
	{
		String returnString = input.replace(AppNameReplaceValue, AppName);
        return returnString;
	}

	/**
	 * Checks in order: no network shows the no-internet message, then a NotConnected user status
	 * shows the login error. Only when both checks pass does it return true, without showing
	 * anything.
	 */
	static public boolean CheckConnectivity(Activity parentActivity)
	{
		if (!IsOnline())
		{
			MainActivity.ShowMessageWithOk(parentActivity, AppStrings.Text_No_Internet_Connection);
		}
		else if (ServerHub.userInfo.GetUserStatus() == UserStatus.NotConnected)
		{
			MainActivity.ShowMessageWithOk(parentActivity, AppStrings.Error_Login);
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Online means an active network exists and reports both available and connected; having no
	 * active network counts as offline.
	 */
	public static boolean IsOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
	    {
	        return true;
	    }
	    return false;
	}

	/**
	 * Treats the device as not yet activated when the TerminalID preference is null or empty, or
	 * when BillingID or UserExt is 0. In that case it also resets the user status to 0 and
	 * refreshes the settings screen, so calling it is not read-only.
	 */
	public static boolean IsPreActivation()
	{
		boolean waitingForActivation = false;
		String TerminalID = Preferences.getString(Preference.TerminalID);
		long BillingID = Preferences.getLong(Preference.BillingID);
		long UserExt = Preferences.getLong(Preference.UserExt);
		if (TerminalID == null  ||  TerminalID.equalsIgnoreCase("")  ||  BillingID == 0  ||  UserExt == 0)
		{
			ServerHub.userInfo.SetUserStatus(0);
			SettingsActivity.UpdateScreen();
			waitingForActivation = true;
		}
		return waitingForActivation;
	}

	public static boolean IsCallInProgress()
	{
		return callInProgress;
	}

	public static void SetCallInProgress(boolean value)
	{
		callInProgress = value;
	}

	public static void SetIsRinging(boolean value)
	{
		isRinging = value;
	}

	public static boolean IsRinging()
	{
		return isRinging;
	}

	public static boolean IsAutoRegister()
	{
		return Preferences.getBoolean(Preference.AutoRegister);
	}

	/**
	 * Only Registered and Active count as logged in; NotConnected and every other status return
	 * false. DeleteCallFromDb and DeleteConversationFromDb do nothing unless this returns true.
	 */
	public static boolean IsLoggedIn()
	{
		logMessage(logTag, "Checking if we're logged in...");
		if (ServerHub.userInfo.GetUserStatus() == UserStatus.NotConnected)
		{
			logMessage(logTag, "Userinfo was null. Not logged in.");
			return false;
		}
		else if (ServerHub.userInfo.GetUserStatus() == UserStatus.Registered  ||  ServerHub.userInfo.GetUserStatus() == UserStatus.Active)
		{
			logMessage(logTag, "Still logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
			return true;
		}
		logMessage(logTag, "Not logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
		return false;
	}

	/**
	 * Reads the StyleID column of the Chats row whose _id is chatID, using the caller's open
	 * database, which it leaves open. It returns -1 when that chat row does not exist; only the
	 * cursor is closed here.
	 */
	static protected long GetStyleId(SQLiteDatabase sqlDb, long chatID)
	{
		long styleID = -1;
		Cursor cursor = null;
		try
		{
			String selectStyle = "SELECT StyleID FROM Chats WHERE _id=" + chatID;
			cursor = sqlDb.rawQuery(selectStyle, null);
			if (cursor.moveToFirst())
			{
				int columnIndex = 0;
				styleID = cursor.getInt(columnIndex);
				cursor.close();
			}
			else
				logMessage(logTag, "StyleID not found");
		}
		catch (IllegalArgumentException e)
		{
			// Lookup failed; the current value is returned
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return styleID;
	}

	/**
	 * True when the Style table has a row with this _id; it uses, and leaves open, the caller's
	 * database.
	 */
	static protected boolean StyleExists(SQLiteDatabase sqlDb, long styleID)
	{
		boolean exists = false;
		Cursor cursor = null;
		try
		{
			String selectStyle = "SELECT * FROM Style WHERE _id=" + styleID;
			cursor = sqlDb.rawQuery(selectStyle, null);
			if (cursor.moveToFirst())
			{
				exists = true;
			}
		}
		catch (IllegalArgumentException e)
		{
			// Lookup failed; treated as not existing
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}

	/**
	 * Finds the chat for userExt through GetConversationId, which opens and closes its own AppDb
	 * while this connection stays open, and then finds the chat's style row. An existing Style row
	 * gets the column updated in place. Otherwise a new Style row holding only this column is
	 * inserted and its id is written into the chat's StyleID. Example: chat 7 pointing at Style 3
	 * updates row 3; chat 7 without a style inserts, say, row 12 and sets StyleID to 12.
	 * Exceptions are logged and true is still returned.
	 */
	static public boolean AddStyle(String userExt, String column, String value)
	{
		AppDb appDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			appDb = new AppDb();
			sqlDb = appDb.getWritableDatabase();
			long chatID = GetConversationId(userExt);
			long styleID = GetStyleId(sqlDb, chatID);

			ContentValues updateValues = new ContentValues();
			updateValues.put(column, value);

			if (StyleExists(sqlDb, styleID))
			{
				String[] whereArgs = { Long.toString(styleID) };
				sqlDb.update("Style", updateValues, "_id=?", whereArgs);
			}
			else
			{
				long newStyleID = sqlDb.insert("Style", null, updateValues);
				String[] whereArgs = { Long.toString(chatID) };
				ContentValues chatUpdateValues = new ContentValues();
				chatUpdateValues.put("StyleID", newStyleID);
				sqlDb.update("Chats", chatUpdateValues, "_id=?", whereArgs);
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "AddStyle Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (appDb != null)
				appDb.close();
		}
		return true;
	}

	/**
	 * Normalises the number with ReplaceInvalidDigits and then CompleteInboundPhoneNumber. It
	 * inserts the result into Horizon_Users only if no row with that exact Number exists, binding
	 * the same value to both placeholders. A null Number makes ReplaceInvalidDigits throw, which
	 * is caught and gives false.
	 */
	static public boolean AddNumberToAppUsers(String Number)
	{
		AppDb recentCallsDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			String strippedNumber = ReplaceInvalidDigits(Number);
			String csvFormattedNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(strippedNumber);
			recentCallsDb = new AppDb();
			sqlDb = recentCallsDb.getWritableDatabase();

			String InsertIntoAppUsersTable = "INSERT INTO Horizon_Users (Number) SELECT * FROM (SELECT ?) WHERE NOT EXISTS (SELECT Number FROM " +
					"Horizon_Users WHERE Number = ?) LIMIT 1;)";

			sqlDb.execSQL(InsertIntoAppUsersTable, new Object[] { String.valueOf(csvFormattedNumber), String.valueOf(csvFormattedNumber) });

			return true;
		}
		catch (Exception e)
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (recentCallsDb != null)
				recentCallsDb.close();
		}
	}

	/**
	 * Returns null when the activity is null, the id is negative, the contact has no photo, or
	 * opening or decoding fails. The photo stream is closed after decoding, even if decoding
	 * throws.
	 */
	static public Bitmap LoadContactPhoto(Activity parentActivity, long contactID)
	{
		Bitmap profilePicture = null;

		if (parentActivity != null  &&  contactID >= 0)
		{
			try
			{
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
				InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(parentActivity.getContentResolver(), contactUri);

				if (photoStream != null)
				{
					try
					{
						profilePicture = BitmapFactory.decodeStream(photoStream);
					}
					finally
					{
						photoStream.close();
					}
				}
			}
			catch (Exception ex)
			{
				logMessage(logTag, "Exception loading profile picture.", ex);
			}
		}
		return profilePicture;
	}

	/**
	 * Same insert-if-absent pattern as AddNumberToAppUsers, keyed on ContactID; the long is
	 * concatenated as a quoted literal, so the SQL text holds only digits and an optional minus
	 * sign.
	 */
	static public boolean AddContactIDToAppUsers(long ContactID)
	{
		AppDb appUsersContactIdDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			appUsersContactIdDb = new AppDb();
			sqlDb = appUsersContactIdDb.getWritableDatabase();

			String InsertIntoAppUsersTable = "INSERT INTO Users_Contact_ID (ContactID) SELECT * FROM (SELECT '" + ContactID + "') WHERE NOT EXISTS (SELECT ContactID FROM " +
					"Users_Contact_ID WHERE ContactID = '" + ContactID + "') LIMIT 1;)";

			sqlDb.execSQL(InsertIntoAppUsersTable);

			return true;
		}
		catch (Exception e)
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (appUsersContactIdDb != null)
				appUsersContactIdDb.close();
		}
	}

	/**
	 * True when Users_Contact_ID holds the id. Errors are logged and reported as false, so a
	 * failed query looks the same as a contact who is not a user.
	 */
	static public boolean IsAppUserByContactID(long ContactID)
	{
		AppDb appUsersContactIdDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor AppUserCursor = null;
		try
		{
			appUsersContactIdDb = new AppDb();
			sqlDb = appUsersContactIdDb.getWritableDatabase();

			String CheckAppUserContactIdTable = "SELECT * FROM Users_Contact_ID WHERE ContactID='" + ContactID + "'";
			AppUserCursor = sqlDb.rawQuery(CheckAppUserContactIdTable, null);
			if (AppUserCursor.moveToFirst())
				return true;

			return false;
		}
		catch (Exception e)
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
			return false;
		}
		finally
		{
			if (AppUserCursor != null && !AppUserCursor.isClosed())
				AppUserCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (appUsersContactIdDb != null)
				appUsersContactIdDb.close();
		}
	}

	/**
	 * Normalises the number the same way AddNumberToAppUsers stores it, ReplaceInvalidDigits then
	 * CompleteInboundPhoneNumber, so the Number=? match can find the row. It writes the current
	 * time from Convert.GetGMTString and the status. A number with no row updates nothing and
	 * still returns true.
	 */
	static public boolean UpdateUserLastSeen(String Number, int status)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();
			String csvFormattedNumber = ReplaceInvalidDigits(Number);
			csvFormattedNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(csvFormattedNumber);

			Calendar currentTimeCalendar = Calendar.getInstance();
			String timeStamp = Convert.GetGMTString(currentTimeCalendar);
			ContentValues updateValues = new ContentValues();
			updateValues.put("Date", timeStamp);
			updateValues.put("Status", status);
			String[] whereArgs = { csvFormattedNumber };
			sqlDb.update("Horizon_Users", updateValues, "Number=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageStatus Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Checks each number in order and returns the first result that has a date. If none has one,
	 * the result for the last number is returned. That is null for an empty array or when the last
	 * number is "0", and otherwise an entry with a null date and status 0.
	 */
	static public UserLastSeen GetUserLastSeen(String[] Numbers)
	{
		UserLastSeen numberLastSeen = null;
		for (int Idx = 0; Idx < Numbers.length; Idx++)
		{
			numberLastSeen = GetUserLastSeen(String.valueOf(Numbers[Idx]));
			if (numberLastSeen != null  &&  numberLastSeen.getDate() != null)
				return numberLastSeen;
		}
		return numberLastSeen;
	}

	/**
	 * "0" returns null without a lookup. Other numbers go through ReplaceInvalidDigits and
	 * ApplyDiallingRules and are matched exactly against Horizon_Users. A missing row, a null
	 * Date, a Date not in iso8601Format, or any exception each give an entry with a null date and
	 * status 0; only a parsed date comes back with the stored status.
	 */
	static public UserLastSeen GetUserLastSeen(String Number)
	{
		UserLastSeen numberLastSeen = null;
		if (Number.equalsIgnoreCase("0"))
			return numberLastSeen;

		AppDb recentCallsDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor UserCursor = null;
		try
		{
			recentCallsDb = new AppDb();
			sqlDb = recentCallsDb.getWritableDatabase();

			String strippedNumber = ReplaceInvalidDigits(Number);
			String dialledNumber = ServerHub.callDetails.ApplyDiallingRules(strippedNumber);

			String CheckAppUsersTable = "SELECT Date, Status FROM Horizon_Users WHERE Number=?";
			UserCursor = sqlDb.rawQuery(CheckAppUsersTable, new String[] { String.valueOf(dialledNumber) });
			if (!UserCursor.moveToFirst())
			{
				numberLastSeen = new UserLastSeen(null, 0);
				return numberLastSeen;
			}

			String lastSeenTimeStamp = UserCursor.getString(0);
			if (lastSeenTimeStamp != null)
			{
				int status = UserCursor.getInt(1);
				// Parses in the device's default locale and default time zone.
				SimpleDateFormat inputFormatter = new SimpleDateFormat(iso8601Format, Locale.getDefault());
				Date date = null;
		    	try
		    	{
		    		date = inputFormatter.parse(lastSeenTimeStamp);
		    		Calendar cal = Calendar.getInstance();
		    		cal.setTime(date);
		    		numberLastSeen = new UserLastSeen(cal, status);
		    		return numberLastSeen;
				}
				catch (ParseException e)
				{
					logMessage(logTag, "Value stored was not a valid date", e);
				}
				numberLastSeen = new UserLastSeen(null, 0);
				return numberLastSeen;
			}
			numberLastSeen = new UserLastSeen(null, 0);
		}
		catch (Exception e)
		{
			logMessage(logTag, "Exception thrown when getting LastSeen for user", e);
			numberLastSeen = new UserLastSeen(null, 0);
		}
		finally
		{
			if (UserCursor != null && !UserCursor.isClosed())
				UserCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (recentCallsDb != null)
				recentCallsDb.close();
		}
		return numberLastSeen;
	}

	/**
	 * Uses the same normalisation as GetUserLastSeen, ReplaceInvalidDigits then
	 * ApplyDiallingRules, and returns true when Horizon_Users has that exact Number. A null number
	 * or a query error is logged and gives false.
	 */
	static public boolean IsAppUser(String Number)
	{
		AppDb recentCallsDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor UserCursor = null;
		try
		{
			recentCallsDb = new AppDb();
			sqlDb = recentCallsDb.getWritableDatabase();

			String strippedNumber = ReplaceInvalidDigits(Number);
			String dialledNumber = ServerHub.callDetails.ApplyDiallingRules(strippedNumber);

			String CheckAppUsersTable = "SELECT Number FROM Horizon_Users WHERE Number=?";
			UserCursor = sqlDb.rawQuery(CheckAppUsersTable, new String[] { String.valueOf(dialledNumber) });
			if (UserCursor.moveToFirst())
				return true;

			return false;
		}
		catch (Exception e)
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
			return false;
		}
		finally
		{
			if (UserCursor != null && !UserCursor.isClosed())
				UserCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (recentCallsDb != null)
				recentCallsDb.close();
		}
	}

	/**
	 * Stores Call's number. SQLite's datetime('now') records UTC. The leading null lets the row id
	 * be assigned automatically.
	 */
	static public boolean SaveNumberToDb(RecentCall Call)
	{
		// The VALUES list names no columns, so it depends on Recent_Calls having exactly seven
		// columns in this order: id, type, number, date, duration, units, data used. Every bound
		// value is passed as its String.valueOf form, and any exception gives false.
		AppDb recentCallsDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			recentCallsDb = new AppDb();
			sqlDb = recentCallsDb.getWritableDatabase();

			String sqlCommand =
					"INSERT INTO Recent_Calls VALUES (null, ?, ?, datetime('now'), ?, ?, ?)";

			sqlDb.execSQL(sqlCommand, new Object[] {
					String.valueOf(Call.GetTypeString()),
					String.valueOf(Call.GetNumber()),
					String.valueOf(Call.GetDuration()),
					String.valueOf(Call.GetUnits()),
					String.valueOf(Call.GetDataUsed()) });

			return true;
		}
		catch (Exception e)
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (recentCallsDb != null)
				recentCallsDb.close();
		}
	}

	/**
	 * The number is converted to text and cleaned, then recorded in Recent_Calls as a missed call
	 * with zero duration, units and data. A missed-call notification follows, and it is posted
	 * even if the database write returned false.
	 */
	static public void ShowMissedCall(long PhoneNumber)
	{
		String Number = ReplaceInvalidDigits(String.valueOf(PhoneNumber));
		if (Number == null)
			Number = getContext().getResources().getString(R.string.Text_Unknown);
		SaveNumberToDb(new RecentCall(CallType.MISSED, Number, 0, 0, 0));
		UserNotification.NotifyMissedCall(getContext(), Number);
	}

	/**
	 * Returns false only when the user is not logged in; past that check it returns true even if
	 * the delete threw. The row id is bound as a parameter.
	 */
	static public boolean DeleteCallFromDb(String rowID)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			if (!IsLoggedIn())
				return false;

			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String updateEntry = "DELETE FROM Recent_Calls WHERE _id=?";
			sqlDb.execSQL(updateEntry, new Object[] { rowID });
		}
		catch (Exception e)
		{
			logMessage(logTag, "DeleteCallFromDb Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Deletes the Messages row with this _id and returns true even when the delete fails or no row
	 * matches. Adverts rows that point at the message are not removed here; DeleteAdvertFromDb
	 * does that.
	 */
	static public boolean DeleteMessageFromDb(long rowID)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String updateEntry = "DELETE FROM Messages WHERE _id=" + rowID;
			sqlDb.execSQL(updateEntry);
		}
		catch (Exception e)
		{
			logMessage(logTag, "DeleteMessageFromDb Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Needs a logged-in user and an existing chat, otherwise returns false. It reads the chat's
	 * GroupID, then deletes the Groups row, every Messages row of that group and finally the Chats
	 * row. These run as separate statements with no transaction, so an exception part way leaves
	 * the later rows in place while the method still returns true.
	 */
	static public boolean DeleteConversationFromDb(long conversationID)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor messageCursor = null;
		try
		{
			if (!IsLoggedIn())
				return false;

			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String getMessageId = "SELECT GroupID FROM Chats WHERE _id='" + conversationID + "'";
			messageCursor = sqlDb.rawQuery(getMessageId, null);
			if (!messageCursor.moveToFirst())
				return false;

			int GroupIDCollumn = messageCursor.getColumnIndex("GroupID");
			int GroupID = messageCursor.getInt(GroupIDCollumn);
			String updateEntry = "DELETE FROM Groups WHERE _id=" + GroupID;
			sqlDb.execSQL(updateEntry);
			updateEntry = "DELETE FROM Messages WHERE GroupID=" + GroupID;
			sqlDb.execSQL(updateEntry);
			updateEntry = "DELETE FROM Chats WHERE _id='" + conversationID + "'";
			sqlDb.execSQL(updateEntry);
		}
		catch (Exception e)
		{
			logMessage(logTag, "DeleteChatFromDb Exception", e);
		}
		finally
		{
			if (messageCursor != null && !messageCursor.isClosed())
				messageCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	// Gets the "Reference" column of a row in the "Messages" table
	static public String GetMessageReference(long rowID)
	{
		// Negative ids return null without opening the database, and a missing row also gives
		// null.
		String reference = null;
		if (rowID < 0)
			return null;
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor messageCursor = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();
			messageCursor = sqlDb.rawQuery("SELECT Reference FROM Messages WHERE _id='" + rowID + "'", null);
			if (messageCursor.moveToFirst())
			{
				int ReferenceCollumn = 0;
				reference = messageCursor.getString(ReferenceCollumn);
				return reference;
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "GetMessageReference Exception", e);
		}
		finally
		{
			if (messageCursor != null && !messageCursor.isClosed())
				messageCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return reference;
	}

	/**
	 * Makes sure the user's own UserExt has a Users row and reads its _id, which stays -1 if not
	 * found. It then finds the Groups row whose Number equals the message number exactly, or
	 * creates that group together with a Chats row linking user and group. For a new message with
	 * direction 0 or 2 it adds one to the chat's NewTextMessages, then inserts the message. It
	 * returns the new Messages row id, or -1 when the insert or an earlier step fails.
	 */
	static public long WriteMessageToDb(DbMessage message)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor cursor = null;
		Cursor userCursor = null;
		long rowId = -1;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			long userNumber = Preferences.getLong(Preference.UserExt);
			long userNumberDbId = -1;
			String InsertIntoUsersTable = "INSERT INTO Users (Number) SELECT * FROM (SELECT '" + userNumber + "')" + " WHERE NOT EXISTS (" +
									"SELECT Number FROM Users WHERE Number = '" + userNumber + "'" +
			") LIMIT 1;)";
			sqlDb.execSQL(InsertIntoUsersTable);

			String searchForProfile = "SELECT _id FROM Users WHERE Number=" + userNumber;
			userCursor = sqlDb.rawQuery(searchForProfile, null);
			if (userCursor.moveToFirst())
				userNumberDbId = userCursor.getInt(0);
			userCursor.close();

			long groupID;
			String sqlSelect = "SELECT * FROM Groups WHERE Number=?";
			cursor = sqlDb.rawQuery(sqlSelect, new String[] { String.valueOf(message.GetNumber()) });
			if (cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndex("_id");
				groupID = cursor.getInt(columnIndex);
			}
			else
			{
				String number = message.GetNumber();
				ContentValues updateValues = new ContentValues();
				updateValues.put("Number", number);
				// The new group's Chats row is inserted before UpdateChatNewTextMessages runs
				// below; that method finds no chat, and changes nothing, when a group has none.
				groupID = sqlDb.insert("Groups", null, updateValues);
				ContentValues chatValues = new ContentValues();
				chatValues.put("UserID", userNumberDbId);
				chatValues.put("GroupID", groupID);
				sqlDb.insert("Chats", null, chatValues);
			}
			cursor.close();

			if (message.IsNew())
			{
				// Only new messages with direction 0 or 2 raise the unread counter; other
				// directions are stored without touching it.
				if (message.GetDirection() == 0  ||  message.GetDirection() == 2)
				{
					// UpdateChatNewTextMessages opens its own AppDb while this connection is still
					// open.
					UpdateChatNewTextMessages(groupID, 1);
				}
			}

			ContentValues messageValues = new ContentValues();
			messageValues.put("GroupID", groupID);
			messageValues.put("Direction", message.GetDirection());
			messageValues.put("Message", message.GetMessage());
			messageValues.put("Type", message.GetType());
			messageValues.put("Date", message.GetDate());
			messageValues.put("Data2", message.GetDate2());
			messageValues.put("Status", message.GetStatus());
			messageValues.put("Is_New", Convert.BooleanToInt(message.IsNew()));
			messageValues.put("Reference", message.GetReference());
			messageValues.put("Reference2", message.GetReference2());
			rowId = sqlDb.insert("Messages", null, messageValues);
		}
		catch (Exception e)
		{
			logMessage(logTag, "WriteMessageToDb Exception", e);
		}
		finally
		{
			if (userCursor != null && !userCursor.isClosed())
				userCursor.close();
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return rowId;
	}

	/**
	 * Removes the advert attached to the given Messages row id (fMessageID), not an Adverts _id.
	 * It returns true even when nothing is deleted or the delete fails.
	 */
	static public boolean DeleteAdvertFromDb(long rowID)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String updateEntry = "DELETE FROM Adverts WHERE fMessageID=" + rowID;
			sqlDb.execSQL(updateEntry);
		}
		catch (Exception e)
		{
			logMessage(logTag, "DeleteMessageFromDb Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Negative ids give false without touching the database. Otherwise it sets CurrentBalance and
	 * stamps BalanceUpdateTimestamp with the current wall-clock time in milliseconds; no matching
	 * row still returns true.
	 */
	static public boolean UpdateAdvertCredit(long messageID, int credit)
	{
		if (messageID < 0)
		{
			return false;
		}
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			long timestampMilliseconds = Calendar.getInstance().getTimeInMillis();

			ContentValues updateValues = new ContentValues();
			updateValues.put("CurrentBalance", credit);
			updateValues.put("BalanceUpdateTimestamp", timestampMilliseconds);
			String[] whereArgs = { Long.toString(messageID) };
			sqlDb.update("Adverts", updateValues, "fMessageID=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageStatus Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Counts messages of Type 20 joined to an Adverts row with a positive CurrentBalance; the LIKE
	 * '%%' condition matches any non-null Message. It returns the count, or -1 on an exception.
	 * The inner finally closes the cursor before the outer finally closes the database.
	 */
	static public int GetActiveAdverts()
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String sqlSelect = "SELECT * FROM Messages, Adverts" +
					" WHERE " + AppDb.GetTableColumn("Messages", "Type") + "=20" +
					" AND " + AppDb.GetTableColumn("Messages", "_id") +
					"=" + AppDb.GetTableColumn("Adverts", "fMessageID") +
					" AND " + AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0 " +
					" AND lower(Message) LIKE lower('%%')";

			Cursor AdvertCursor = sqlDb.rawQuery(sqlSelect, null);

			try
			{
				return AdvertCursor.getCount();
			}
			finally
			{
				AdvertCursor.close();
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageStatus Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return -1;
	}

	/**
	 * Inserts one Adverts row; fMessageID must already hold the Messages row id, which
	 * WriteMessageAndAdvertToDb sets. Returns the new row id or -1.
	 */
	static public long WriteAdvertToDb(MessageAdvert advert)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		long rowId = -1;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues messageValues = new ContentValues();
			messageValues.put("fMessageID", advert.GetMessgaeId());
			messageValues.put("AdvertID", advert.GetAdvertId());
			messageValues.put("Duration", advert.GetDuration());
			messageValues.put("TotalBalance", advert.GetStartingCredit());
			messageValues.put("CurrentBalance", advert.GetCurrentCredit());
			messageValues.put("BalanceUpdateTimestamp", advert.GetBalanceUpdateTimestamp());
			messageValues.put("AdvertBanner", advert.GetBannerFilePath());
			messageValues.put("ExpirationDate", advert.GetDisplayExpirationDate());

			rowId = sqlDb.insert("Adverts", null, messageValues);
		}
		catch (Exception e)
		{
			logMessage(logTag, "WriteMessageToDb Exception", e);
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return rowId;
	}

	/**
	 * The message is written first because its row id becomes the advert's fMessageID. If the
	 * message insert fails, -1 is set as the message id and the advert is still written.
	 */
	static public long WriteMessageAndAdvertToDb(DbMessage message, MessageAdvert advert)
	{
		long rowId = WriteMessageToDb(message);
		advert.SetMessageId(rowId);
		WriteAdvertToDb(advert);
		return rowId;
	}

	/**
	 * Negative ids return false; otherwise it sets Cost and returns true even when no row has that
	 * id.
	 */
	static public boolean UpdateMessageCharge(long rowID, int cost)
	{
		if (rowID < 0)
		{
			return false;
		}
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("Cost", cost);
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Messages", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageStatus Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Negative ids return false; otherwise it sets Status and returns true even when no row has
	 * that id.
	 */
	static public boolean UpdateMessageStatus(long rowID, int status)
	{
		if (rowID < 0)
		{
			return false;
		}
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("Status", status);
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Messages", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageStatus Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Has no negative-id check, unlike the charge and status updates; such an id simply matches no
	 * row. The flag is stored through Convert.BooleanToInt, the same form WriteMessageToDb uses
	 * for Is_New.
	 */
	static public boolean UpdateMessageIsNew(long rowID, boolean isNew)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("Is_New", Convert.BooleanToInt(isNew));
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Messages", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateMessageIsNew Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null && sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Replaces the Reference column that GetMessageReference reads, for one message.
	 */
	static public boolean UpdateMessageReference(long rowID, String Reference)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("Reference", Reference);
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Messages", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "WriteMessageToDb Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Runs only when the AutoUploadVoicemails preference is on and the device is online. For each
	 * chat with UnsentMessages above 0, it selects that group's messages with Status 4, joined to
	 * Groups for the recipient number. It starts an uploader chosen by type: 2 uses SMSUploader, 3
	 * and 4 send as image, 5 as video and 9 as file; other types are skipped. It returns false
	 * when gated off, when no chat has unsent messages, or on an exception, and true after the
	 * scan.
	 */
	public static boolean AutoSendUnsentMessages()
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		Cursor ChatCursor = null;
		Cursor MessageCursor = null;
		try
		{
			// Both conditions are checked before any database is opened, so a disabled preference
			// or missing network costs no query.
			if (!Preferences.getBoolean(Preference.AutoUploadVoicemails)  ||  IsOnline() == false)
			{
				return false;
			}

			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			String sqlSelect = "SELECT * FROM Chats WHERE UnsentMessages > 0";
			ChatCursor = sqlDb.rawQuery(sqlSelect, null);
			if (!(ChatCursor.getCount() > 0))
			{
				return false;
			}

			int columnIndex = ChatCursor.getColumnIndex("GroupID");
			while (ChatCursor.moveToNext())
			{
				long groupID = ChatCursor.getLong(columnIndex);
				String query = "SELECT " + AppDb.GetTableColumn("Messages", "_id") + ", " +
									"Number, " +
									"Message, " +
									"Type, " +
									"Reference, " +
									"Reference2" +
									" FROM Messages, Groups" +
									" WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") +
									" AND GroupID=" + groupID +
									" AND Status=4";
				// Each chat gets a new cursor; the previous one is closed at the end of its pass,
				// and finally closes whichever one is still open.
				MessageCursor = sqlDb.rawQuery(query, null);
				while (MessageCursor.moveToNext())
				{
					int MessageRowIdColumn = MessageCursor.getColumnIndex("_id");
					int MessageNumberColumn = MessageCursor.getColumnIndex("Number");
					int MessageMessageColumn = MessageCursor.getColumnIndex("Message");
					int MessageTypeColumn = MessageCursor.getColumnIndex("Type");
					int MessageFileReferenceColumn = MessageCursor.getColumnIndex("Reference");
					int MessageUrlColumn = MessageCursor.getColumnIndex("Reference2");

					long RowID = MessageCursor.getInt(MessageRowIdColumn);
					String Number = MessageCursor.getString(MessageNumberColumn);
					String Message = MessageCursor.getString(MessageMessageColumn);
					int type = MessageCursor.getInt(MessageTypeColumn);
					String reference = MessageCursor.getString(MessageFileReferenceColumn);
					String Url = MessageCursor.getString(MessageUrlColumn);

					AbstractUploader<?, ?, ?> uploader = null;

					if (type == 0  ||  type == 1)
					{
						// No uploader for these types
					}
					else if (type == 2)
					{
						// Uploaders receive MainActivity.getInstance(), the main activity existing
						// at the time of the scan.
						uploader = new SMSUploader(MainActivity.getInstance(), RowID, Number, Message, Url);
					}
					else if (type == 3  ||  type == 4)
					{
						uploader = new DataMessageUploader(MainActivity.getInstance(), RowID, Number, AppStrings.TEXT_IMAGE, (byte) type, reference, Url);
					}
					else if (type == 5)
					{
						uploader = new DataMessageUploader(MainActivity.getInstance(), RowID, Number, AppStrings.TEXT_VIDEO, (byte) type, reference, Url);
					}
					else if (type == 9)
					{
						uploader = new DataMessageUploader(MainActivity.getInstance(), RowID, Number, AppStrings.TEXT_FILE, (byte) type, reference, Url);
					}

					if (uploader != null)
						uploader.Execute();
				}
				MessageCursor.close();
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "GetUnsentMessages Exception", e);
			return false;
		}
		finally
		{
			if (ChatCursor != null && !ChatCursor.isClosed())
				ChatCursor.close();
			if (MessageCursor != null && !MessageCursor.isClosed())
				MessageCursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Completes the number with CompleteInboundPhoneNumber and returns the _id of the first Chats
	 * row whose group has that exact Number. It returns -1 when none exists or the query fails.
	 * The database is opened outside the try, so a failure to open it propagates to the caller.
	 */
	static public long GetConversationId(String number)
	{
		long ConversationId = -1;
		Cursor cursor = null;
		AppDb messagesDb = new AppDb();
		SQLiteDatabase sqlDb = messagesDb.getWritableDatabase();
		try
		{
			String completeNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			String Query = "SELECT Chats._id" +
					" FROM Chats, Groups" +
					" WHERE Groups.Number=?" +
					" AND Chats.GroupID=Groups._id";

			cursor = sqlDb.rawQuery(Query, new String[] { String.valueOf(completeNumber) });
			if (cursor.moveToFirst())
			{
				int columnIndex = 0;
				ConversationId = cursor.getInt(columnIndex);
				cursor.close();
			}
			else
				logMessage(logTag, "GroupID not found");
		}
		catch (Exception e)
		{
			logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (messagesDb != null)
				messagesDb.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
		}
		return ConversationId;
	}

	/**
	 * Resolves the chat through GetConversationId and returns its FromLabel, or null when no chat
	 * row matches. With no chat, the query runs with _id=-1 and finds nothing.
	 */
	static public String GetConversationFrom(String number)
	{
		String conversationFrom = null;
		long ConversationId = GetConversationId(number);
		Cursor cursor = null;
		AppDb messagesDb = new AppDb();
		SQLiteDatabase sqlDb = messagesDb.getWritableDatabase();
		try
		{
			ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			String Query = "SELECT Chats.FromLabel" +
					" FROM Chats" +
					" WHERE Chats._id=" + ConversationId;

			cursor = sqlDb.rawQuery(Query, null);
			if (cursor.moveToFirst())
			{
				int columnIndex = 0;
				conversationFrom = cursor.getString(columnIndex);
			}
			else
				logMessage(logTag, "GroupID not found");
		}
		catch (Exception e)
		{
			logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (messagesDb != null)
				messagesDb.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
		}
		return conversationFrom;
	}

	/**
	 * Writes the label that GetConversationFrom reads, keyed by Chats._id.
	 */
	static public boolean UpdateChatFromField(long rowID, String conversationFrom)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("FromLabel", conversationFrom);
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Chats", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateChatUnsentMessages Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Sets both the UnsentMessages counter read by AutoSendUnsentMessages and the UseSMS flag on
	 * one Chats row, keyed by _id.
	 */
	static public boolean UpdateChatUnsentMessages(long rowID, int unsentMessages, boolean useSMS)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();

			ContentValues updateValues = new ContentValues();
			updateValues.put("UnsentMessages", unsentMessages);
			updateValues.put("UseSMS", useSMS);
			String[] whereArgs = { Long.toString(rowID) };
			sqlDb.update("Chats", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateChatUnsentMessages Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	// An offset of 0 resets the counter, any other value is added to it
	static public boolean UpdateChatNewTextMessages(long groupID, int newMessages)
	{
		// Keyed by GroupID rather than the chat's _id. Examples: stored 3 with +1 gives 4, with 0
		// gives 0, and with -2 gives 1. There is no floor at zero here, so stored 1 with -3 gives
		// -2. Returns false when no chat exists for the group.
		Cursor cursor = null;
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();
			String query = "SELECT * FROM Chats WHERE GroupID=" + groupID;
			cursor = sqlDb.rawQuery(query, null);
			if (cursor.moveToFirst())
			{
				if (cursor != null)
				{
					int columnIndex = cursor.getColumnIndex("NewTextMessages");
					int newTextMessages = cursor.getInt(columnIndex);
					if (newMessages == 0)
						newTextMessages = 0;
					else
						newTextMessages += newMessages;

					ContentValues updateValues = new ContentValues();
					updateValues.put("NewTextMessages", newTextMessages);
					String[] whereArgs = { Long.toString(groupID) };
					sqlDb.update("Chats", updateValues, "GroupID=?", whereArgs);
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateChatNewTextMessages Exception", e);
			return false;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Uses the same reset-or-add rule as UpdateChatNewTextMessages, but clamps the result at 0:
	 * stored 1 with -3 gives -2, which is saved as 0. Returns false when no chat exists for the
	 * group.
	 */
	static public boolean UpdateChatNewVoicemails(long groupID, int newVoicemails)
	{
		Cursor cursor = null;
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();
			String query = "SELECT NewVoicemails FROM Chats WHERE GroupID=" + groupID;
			cursor = sqlDb.rawQuery(query, null);
			if (cursor.moveToFirst())
			{
				if (cursor != null)
				{
					int columnIndex = cursor.getColumnIndex("NewVoicemails");
					int newVoicemailMessages = cursor.getInt(columnIndex);
					if (newVoicemails == 0)
						newVoicemailMessages = 0;
					else
						newVoicemailMessages += newVoicemails;

					if (newVoicemailMessages < 0)
						newVoicemailMessages = 0;

					ContentValues updateValues = new ContentValues();
					updateValues.put("NewVoicemails", newVoicemailMessages);
					String[] whereArgs = { Long.toString(groupID) };
					sqlDb.update("Chats", updateValues, "GroupID=?", whereArgs);
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateChatNewVoicemails Exception", e);
			return false;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	/**
	 * Matches the Chats row whose _id equals the value passed in as groupID, and stores the date
	 * string as given.
	 */
	static public boolean UpdateChatLatestMessageDate(long groupID, String date)
	{
		AppDb messagesDb = null;
		SQLiteDatabase sqlDb = null;
		try
		{
			messagesDb = new AppDb();
			sqlDb = messagesDb.getWritableDatabase();
			ContentValues updateValues = new ContentValues();
			updateValues.put("Date", date);
			String[] whereArgs = { Long.toString(groupID) };
			sqlDb.update("Chats", updateValues, "_id=?", whereArgs);
		}
		catch (Exception e)
		{
			logMessage(logTag, "UpdateChatLatestMessageDate Exception", e);
			return false;
		}
		finally
		{
			if (sqlDb != null  &&  sqlDb.isOpen())
				sqlDb.close();
			if (messagesDb != null)
				messagesDb.close();
		}
		return true;
	}

	static public void UpdateGroupMembers(List<GroupMember> members)
	{
	}

	/**
	 * Routes audio through Bluetooth SCO only when an AudioManager is given and the device has an
	 * enabled Bluetooth adapter; otherwise nothing happens.
	 */
	public static void ActivateBluetooth(AudioManager audioManager)
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (audioManager != null  &&  bluetoothAdapter != null  &&  bluetoothAdapter.isEnabled())
		{
			logMessage(logTag, "Using bluetooth headset!");
			audioManager.startBluetoothSco();
		}
	}

	/**
	 * Stops SCO whenever an AudioManager is given, whether or not Bluetooth was started; a null
	 * manager is only logged.
	 */
	public static void DeactivateBluetooth(AudioManager audioManager)
	{
		if (audioManager != null)
		{
			audioManager.stopBluetoothSco();
		}
		else
		{
			logMessage(logTag, "Bluetooth was not enabled when trying to disable?");
		}
	}

	// Maps a quality selection (0-2) to the configured Speex quality; other values are returned unchanged
	public static int GetRelativeQuality(int quality)
	{
		// Example: 1 returns the CallQuality2 preference, and 7 is returned as 7.
		int MappedQuality = quality;
		switch (quality)
		{
			case 0:
				MappedQuality = Preferences.getInt(Preference.CallQuality1);
				break;
			case 1:
				MappedQuality = Preferences.getInt(Preference.CallQuality2);
				break;
			case 2:
				MappedQuality = Preferences.getInt(Preference.CallQuality3);
				break;
		}
		return MappedQuality;
	}

	/**
	 * Removes every "#" and "*", so "#*12#" becomes "12".
	 */
	public static String RemoveInvalidLongDigits(String input)
	{
		String PhoneNumber = input.replace("#", "");
		PhoneNumber = PhoneNumber.replace("*", "");

        return PhoneNumber;
	}

	/**
	 * When the input starts with "+", every "+" becomes "00". Separators and brackets are then
	 * dropped, the URL-encoded ";", "#", "," and space are dropped, an encoded "+" is decoded, and
	 * letters and dots are removed last. Example: "+12 (345) 678-90" becomes "001234567890".
	 * Because "%2B" is decoded after the "+" rewrite, "%2B12" ends as "+12". Null input throws
	 * IllegalArgumentException.
	 */
	public static String ReplaceInvalidDigits(String input) throws IllegalArgumentException
	{
        if (input == null)
			{
				throw new IllegalArgumentException("Phone number cannot be null.");
			}

		String returnString = input;
		if (!returnString.startsWith("00")  &&  returnString.startsWith("+"))
		{
			returnString = returnString.replace("+", "00");
		}

		returnString = returnString.replace("-", "");
		returnString = returnString.replace(" ", "");
		returnString = returnString.replace(",", "");
		returnString = returnString.replace("/", "");
		returnString = returnString.replace("N", "");
		returnString = returnString.replace("(", "");
		returnString = returnString.replace(")", "");
		returnString = returnString.replace(";", "");

		returnString = returnString.replace("%3B", "");
		returnString = returnString.replace("%23", "");
		returnString = returnString.replace("%2C", "");
		returnString = returnString.replace("%20", "");
		returnString = returnString.replace("%2B", "+");

		// Runs after the encoded sequences are handled, because they contain letters ("%2B",
		// "%2C") that this pattern would otherwise strip, leaving fragments behind.
		returnString = returnString.replaceAll("[A-Za-z.]+", "");
        return returnString;
	}

	public static String RemoveLeadingZeroes(String input)
	{
		// Strips leading zeros, keeping a single zero if the input is made of zeros only
		String regexLeadingZeros = "^0+(?!$)";
		// Examples: "00450" gives "450", "000" gives "0", and "" stays "".
		String OutputString = input.replaceFirst(regexLeadingZeros, "");
		return OutputString;
	}

	/**
	 * A null number gives false without a query, and parentActivity must be non-null. True when
	 * the PhoneLookup filter returns at least one contact.
	 */
	public static boolean ContactExists(Activity parentActivity, String PhoneNumber)
	{
		boolean Exists = false;
		if (PhoneNumber != null)
		{
			Uri ContactLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(PhoneNumber));
	        final String[] mPhoneNumberProjection = {
	        	ContactsContract.PhoneLookup._ID,
	            ContactsContract.PhoneLookup.NUMBER,
	            ContactsContract.PhoneLookup.DISPLAY_NAME
	        };
	        ContentResolver contentResolver = parentActivity.getContentResolver();
	        Cursor phoneLookupCursor = contentResolver.query(ContactLookupUri,
	        		mPhoneNumberProjection,
	        		null,
	        		null,
	        		null);

	        try
	        {
	        	if (phoneLookupCursor.moveToFirst())
	        	{
	                Exists = true;
	            }
	        }
	        finally
	        {
	        	if (phoneLookupCursor != null && !phoneLookupCursor.isClosed())
	            {
	        		phoneLookupCursor.close();
	            }
	        }
		}
		return Exists;
	}

	/**
	 * Reduces the number to bare digits by removing one leading "+", "00", "##" or "#", testing
	 * "##" before "#"; a "00" prefix is also rewritten to "+" in PhoneNumber. Numbers starting
	 * "009991" or "+9991" return "". Otherwise contacts are queried with "+", "00", "#" and "##"
	 * before the digits, stopping at the first match, whose display name TrimToFit cuts to 18
	 * characters. With no match or an exception, the possibly rewritten PhoneNumber is returned.
	 */
	public static String GetNameFromPhoneNumber(String PhoneNumber)
	{
		final ContentResolver cr = getContext().getContentResolver();
		String name = "";

		String regexPrefixNumber = PhoneNumber;

		if (regexPrefixNumber.startsWith("+"))
			regexPrefixNumber = regexPrefixNumber.replaceFirst("\\+", "");
		else if (regexPrefixNumber.startsWith("00"))
		{
			PhoneNumber = PhoneNumber.replaceFirst("00", "+");
			regexPrefixNumber = regexPrefixNumber.replaceFirst("00", "");
		}
		else if (regexPrefixNumber.startsWith("##"))
			regexPrefixNumber = regexPrefixNumber.replaceFirst("##", "");
		else if (regexPrefixNumber.startsWith("#"))
			regexPrefixNumber = regexPrefixNumber.replaceFirst("#", "");

		if (PhoneNumber.startsWith("009991") || PhoneNumber.startsWith("+9991"))
			return name;

		// Example: "0044123" gives the digits "44123" and PhoneNumber "+44123", and the lookups
		// try "+44123", "0044123", "#44123" and "##44123" in that order.
		Uri uriWithPlusPrefix = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+"+regexPrefixNumber));
		Uri uriWith00Prefix = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("00"+regexPrefixNumber));
		Uri uriWithSingleHashPrefix = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("#"+regexPrefixNumber));
		Uri uriWithDoubleHashPrefix = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("##"+regexPrefixNumber));

		Cursor PhonesLookupCursorWithPlus = cr.query(uriWithPlusPrefix, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		Cursor PhonesLookupCursorWith00 = null;
		Cursor PhonesLookupCursorWithSingleHash = null;
		Cursor PhonesLookupCursorWithDoubleHash = null;
		try
		{
			if (PhonesLookupCursorWithPlus.moveToNext())
			{
				String contactData = PhonesLookupCursorWithPlus.getString(PhonesLookupCursorWithPlus.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				name = TrimToFit(contactData, 18);
			}
			else
			{
				PhonesLookupCursorWith00 = cr.query(uriWith00Prefix, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
				if (PhonesLookupCursorWith00.moveToNext())
				{
					String contactData = PhonesLookupCursorWith00.getString(PhonesLookupCursorWith00.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
					name = TrimToFit(contactData, 18);
				}
				else
				{
					PhonesLookupCursorWithSingleHash = cr.query(uriWithSingleHashPrefix, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
					if (PhonesLookupCursorWithSingleHash.moveToNext())
					{
						String contactData = PhonesLookupCursorWithSingleHash.getString(PhonesLookupCursorWithSingleHash.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
						name = TrimToFit(contactData, 18);
					}
					else
					{
						PhonesLookupCursorWithDoubleHash = cr.query(uriWithDoubleHashPrefix, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
						if (PhonesLookupCursorWithDoubleHash.moveToNext())
						{
							String contactData = PhonesLookupCursorWithDoubleHash.getString(PhonesLookupCursorWithDoubleHash.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
							name = TrimToFit(contactData, 18);
						}
						else
						{
							name = PhoneNumber;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logMessage("Name Lookup", "Exception:", ex);
			name = PhoneNumber;
		}
		finally
		{
			if (PhonesLookupCursorWithPlus != null  && !PhonesLookupCursorWithPlus.isClosed())
				PhonesLookupCursorWithPlus.close();
			if (PhonesLookupCursorWith00 != null  && !PhonesLookupCursorWith00.isClosed())
				PhonesLookupCursorWith00.close();
			if (PhonesLookupCursorWithSingleHash != null  && !PhonesLookupCursorWithSingleHash.isClosed())
				PhonesLookupCursorWithSingleHash.close();
			if (PhonesLookupCursorWithDoubleHash != null  && !PhonesLookupCursorWithDoubleHash.isClosed())
				PhonesLookupCursorWithDoubleHash.close();
		}

		return name;
	}

	/**
	 * Compares the requested size plus the native heap in use plus a reserve of max(4 MB, 10% of
	 * maxMemory) against the Java maxMemory. Example: maxMemory 67108864 gives a reserve of
	 * 6710886. A request of 52428800 with 10485760 native bytes sums to 69625446, which is not
	 * below maxMemory, so the result is false. Reaching maxMemory exactly also counts as not
	 * fitting.
	 */
	public static boolean CheckArrayFitsInMemory(long arrayFileByteSize)
	{
		long padReserve;
		long nativeUsed = Debug.getNativeHeapAllocatedSize();
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Try to leave some free space in the heap, whichever is larger - 4 MB or 10% of the maximum heap size
		padReserve = (long) Math.max(4 * 1024 * 1024, maxMemory * 0.1);

		long totalByteArraySize = arrayFileByteSize;

		if (totalByteArraySize + nativeUsed + padReserve >= maxMemory)
		{
			// Not enough free heap
			logMessage(logTag, "!!! Out of Memory !!!");
			return false;
		}
		logMessage(logTag, "HeapPad: " + padReserve + "   RequiredSize: " + totalByteArraySize);
		logMessage(logTag, "NativeHeap: " + nativeUsed + "   MaxMemory: " + maxMemory);
		return true;
	}

	/**
	 * Does nothing unless DEBUG is true, and DEBUG starts false with nothing in this class
	 * changing it. Messages go to logcat at error level and to the SD card log through FileSystem;
	 * a null message logs a fixed text instead.
	 */
	public static void logMessage(String Class, String Message)
	{
		if (DEBUG)
		{
			if (Message == null)
				Log.e(Class, "Logger message was null.");
			else
			{
				Log.e(Class, Message);
				FileSystem.LogMessageToSDCard(Class, Message);
			}
		}
	}

	/**
	 * The fixed fallback text is used only when both Message and the exception's message are null.
	 * A null Message with a non-null exception message is passed on as null, together with the
	 * exception.
	 */
	public static void logMessage(String Class, String Message, Exception ex)
	{
		if (DEBUG)
		{
			if (Message == null  &&  ex.getMessage() == null)
				Log.e(Class, "Logger exception message was null");
			else
			{
				Log.e(Class, Message, ex);
				FileSystem.LogMessageToSDCard(Class, Message, ex);
			}
		}
	}

	/**
	 * Behaves like the Exception overload but takes any Throwable; a call with an Exception
	 * argument resolves to the more specific Exception overload.
	 */
	public static void logMessage(String Class, String Message, Throwable ex)
	{
		if (DEBUG)
		{
			if (Message == null  &&  ex.getMessage() == null)
				Log.e(Class, "Logger exception message was null");
			else
			{
				Log.e(Class, Message, ex);
				FileSystem.LogMessageToSDCard(Class, Message, ex);
			}
		}
	}

	/**
	 * Strings longer than MaxCharacters are cut and get "..." appended, so the result can be three
	 * characters longer than the limit: "abcdefghij" with 5 gives "abcde...".
	 */
	public static String TrimToFit(String Message, int MaxCharacters)
	{
		if (Message.length() > MaxCharacters)
			Message = Message.substring(0, MaxCharacters) + "...";
		return Message;
	}

	/**
	 * Before Honeycomb the client comes from GetOldHttpClient. From Honeycomb on, HTTPS on port
	 * 443 is checked against the bundled BKS truststore opened with Password, and plain HTTP goes
	 * to port 80. Both paths use the browser-compatible hostname verifier and a
	 * ThreadSafeClientConnManager, so one client can serve several threads. Keystore, certificate
	 * and I/O errors are thrown to the caller.
	 */
	public static HttpClient LoadHttpClient(Activity activity) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException
	{
		HttpClient httpClient;
		// Below Honeycomb
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			httpClient = Session.GetOldHttpClient();
		}
		else
		{
			// Honeycomb and above : Build the KeyStore
			KeyStore localTrustStore = KeyStore.getInstance("BKS");
			InputStream in = activity.getResources().openRawResource(R.raw.truststore);
			try
			{
				localTrustStore.load(in, Password.toCharArray());
			}
			finally
			{
				// Closing in finally releases the resource stream even when the truststore
				// password or format is rejected.
				in.close();
			}

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// Built from the loaded store as its trust material, so on this path server
			// certificates must chain to an entry of the bundled truststore.
			SSLSocketFactory socketFactory = new SSLSocketFactory(localTrustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	        schemeRegistry.register(new Scheme("https", socketFactory, 443));

			HttpParams params = new BasicHttpParams();
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params);
		}
		return httpClient;
	}

	/**
	 * Builds an empty default-type keystore for the superclass and takes the first trust manager
	 * of the default TrustManagerFactory initialised with a null keystore, which means the
	 * platform's installed CAs. The parameters set HTTP/1.1 and UTF-8 content, and http and https
	 * are registered on ports 80 and 443. Requires instance to be set, since MySSLSocketFactory is
	 * an inner class of Session.
	 */
	public static HttpClient GetOldHttpClient() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException
	{
		KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The cast relies on the default factory's first trust manager being an X509TrustManager.
        final X509TrustManager trustmanager = (X509TrustManager)tmf.getTrustManagers()[0];

        SSLSocketFactory sf = instance.new MySSLSocketFactory(trustStore, trustmanager);
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
	}

	// SSL socket factory backed by a TLS context that delegates to the given trust manager
	public class MySSLSocketFactory extends SSLSocketFactory
	{
	    /**
	     * Field initialisers run after super(truststore) returns and before the rest of the
	     * constructor body, so this context already exists when the constructor calls init on it.
	     * SSLContext.getInstance can throw NoSuchAlgorithmException, which the constructor
	     * declares.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

		/**
		 * Wraps the given trust manager so that client and server certificate checks are delegated
		 * to it. It then initialises the TLS context with no key managers and the default source
		 * of randomness.
		 */
		public MySSLSocketFactory(KeyStore truststore, final X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	    {
	        super(truststore);

	        TrustManager[] wrapped = new TrustManager[]
	        {
	            new X509TrustManager()
	            {
	            	@Override
	            	public X509Certificate[] getAcceptedIssuers()
	            	{
	            		return null;
	            	}

	            	@Override
		            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	            	{
		            	trustManager.checkClientTrusted(chain, authType);
		            }

	            	@Override
		            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	            	{
		            	trustManager.checkServerTrusted(chain, authType);
		            }
	            }
	        };

	        sslContext.init(null, wrapped, null);
	    }

	    /**
	     * Layered sockets come from the TLS context built in the constructor rather than from the
	     * truststore the superclass received, so certificate checks follow the wrapped trust
	     * manager.
	     */
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	    {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    /**
	     * Unconnected sockets are also created by the same TLS context, keeping both socket paths
	     * on the wrapped trust manager.
	     */
	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}

	/**
	 * Slides the new screen in from the right and the old one out to the left;
	 * overridePendingTransition applies to the transition just requested, so call it right after
	 * startActivity or finish.
	 */
	public static void SetTransitionAnimation(Activity activity)
	{
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
