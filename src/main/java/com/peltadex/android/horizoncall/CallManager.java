/*
 * Runs a sticky Android service that keeps one shared registration worker going, follows
 * connectivity changes and stores location fixes. onCreate records the start time and the location
 * manager. Each onStartCommand fills in a default server address, creates the worker if absent,
 * fires the wake-up alarm receiver and registers the connectivity receiver, plus the GPS and
 * network listeners when EnableTracking is on. Connectivity broadcasts create the worker or tell
 * it whether a network is available, and each fix is weighed against every provider's last known
 * fix before it is stored. Most state is static, so other classes use it without binding, and
 * onDestroy tears it down.
 */
package com.peltadex.android.horizoncall;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.peltadex.android.horizoncall.asynctask.LocationUpdateTask;
import com.peltadex.android.horizoncall.asynctask.LoginThread;
import com.peltadex.android.horizoncall.asynctask.RegistrationThread;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MoreActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;

import java.util.Calendar;
import java.util.List;

public class CallManager extends Service
{ 	
	//Constants
	public static final int DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES = 100;

	private static final String logTag = CallManager.class.getName();
	/**
	 * Sentinel kept in currentNetwork while no network is active, chosen so it cannot be mistaken
	 * for a ConnectivityManager type such as TYPE_MOBILE (0).
	 */
	protected static final int NO_NETWORK = -1;

	/**
	 * UpdateLocation matches these provider names, ignoring case, to turn a fix's provider into
	 * the numeric code it stores under GPSProvider.
	 */
	protected static final String ProviderGPS = "gps";
	protected static final String ProviderNetwork = "network";
	protected static final String ProviderPassive = "passive";
	
	protected static final String ProviderFused = "fused";
	protected static final String ProviderHybrid = "hybrid";
	
	
	public static boolean isAppHidden;
	
	//Threads	
	
	protected static LoginThread loginThread;
	
	//Variables
	protected static long lastActive;
	/**
	 * Set in onCreate and read by GetTimestamp and GetStartTime, so it is null until the service
	 * has been created.
	 */
	protected static Calendar startTime;
	/**
	 * Counts calls to SetReregisterTimestamp for the life of the process; because it is static, it
	 * is not reset when the service is destroyed and recreated.
	 */
	protected static int timesRegistered = 0;
	protected static Calendar registerTimestamp;
	
	/**
	 * The single registration worker shared by the service and the connectivity receiver.
	 * onStartCommand or a connectivity broadcast creates it when it is null, and onDestroy shuts
	 * it down and clears it so the next start builds a fresh one.
	 */
	protected static RegistrationThread registrationThread;

	/**
	 * Holds the ConnectivityManager type of the active network, or NO_NETWORK, as last reported to
	 * connectionReceiver.
	 */
	protected static int currentNetwork = NO_NETWORK;
	
	protected static boolean LocationChanged = false;
	protected static boolean isStarted;
	
	/**
	 * Assigned in onCreate and used by the static listeners, RegisterTrackers and
	 * UnregisterTrackers, which therefore need the service to have been created first.
	 */
	protected static LocationManager CallManagerLocationManager;

	protected PendingIntent pendingIntent;

	private BroadcastReceiver alarmReceiver;

	//Functions
	
	public static void SetReregisterTimestamp()
	{
		// The counter and the stamp change together, so GetTimestamp shows the latest registration
		// time next to how many registrations there have been.
		timesRegistered++;
		
		registerTimestamp = Calendar.getInstance();
	}

	/**
	 * Builds "<last registration time> (<service start time> - <count>)" from the local time of
	 * day of each Calendar; after the third registration it ends in " - 3)".
	 */
	public static String GetTimestamp()
	{
		return new StringBuilder(
				String.valueOf(Convert.GetLocalTimeOnly(
						registerTimestamp)))
						.append(" (")
						.append(Convert.GetLocalTimeOnly(
								startTime))
								.append(" - ")
								.append(timesRegistered)
								.append(")").toString();
	}
	
	public static void SetShouldRegister(boolean value)
	{
		// A request made before the worker exists is dropped, not queued.
		if (registrationThread != null)
		{
			registrationThread.SetShouldRegister(value);
		}
	}
	
	
	public class LocalBinder extends Binder
	{
		public CallManager getService()
		{
			return CallManager.this;
		}	
	}

	/**
	 * Returns true only when the worker exists and is RUNNING, and in that case also asks the
	 * worker to ping and refreshes the settings screen. A null, PENDING or FINISHED worker gives
	 * false.
	 */
	public static boolean CheckRegisterThreadStatus()
	{
		boolean result = false;
		
		if (registrationThread == null)
		{
			Session.logMessage(logTag, "RegistrationThread was null!");
		}
		else
		{
			AsyncTask.Status rStatus = registrationThread.getStatus();
			
			if ((rStatus != AsyncTask.Status.PENDING) && (rStatus != AsyncTask.Status.FINISHED))
			{
				if (rStatus == AsyncTask.Status.RUNNING)
				{
					Session.logMessage(logTag, "Status RegistrationThread: Running fine.");
					
					RegistrationThread.SetShouldPing();
					
					SettingsActivity.UpdateScreen();
					
					result = true;
				}
				else
				{
					Session.logMessage(logTag, "Status RegistrationThread: Unknown!");
				}
			}
		}

		return result;
	}

	public static void SetLocationChanged(boolean value)
	{
		LocationChanged = value;

		Session.logMessage(logTag, "Location changed set to " + value);			
	}

	public static boolean HasLocationChanged()
	{
		return LocationChanged;
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * With no active network it records NO_NETWORK, shows the warning and marks the worker
	 * offline. With a network it records the type and either creates and starts the worker or
	 * marks the existing one online.
	 */
	protected BroadcastReceiver connectionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{	
				Session.logMessage(logTag, "Connection Update Received...");

				ConnectivityManager connectivity =
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo info =
						connectivity.getActiveNetworkInfo();
			
				// getActiveNetworkInfo returns null when nothing is connected, so this branch is
				// the offline case.
				if (info == null)
				{
					currentNetwork = NO_NETWORK;					

					Session.logMessage(logTag, "No active networks found. Disconnecting polling socket.");

					MainActivity.ShowConnectionWarning(true);
					
					if (registrationThread != null)
					{
						registrationThread.SetNetworkAvailable(false);
					}
				}
				else
				{
					currentNetwork = info.getType();
					
					Session.logMessage(logTag, "Connected to " + info.getTypeName());

					if (info.getType() == ConnectivityManager.TYPE_WIFI)
					{

					}
					
					else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
					{

					}

					Session.logMessage(logTag, "Connecting...");

					Session.logMessage(logTag, "New Connection->");
					
					// A missing worker is created and started here from the main activity's
					// instance; an existing one is only told the network is back.
					if (registrationThread == null)
					{
						Session.logMessage(logTag, "Creating the socket->");

						registrationThread = new RegistrationThread(MainActivity.getInstance());				
						registrationThread.Execute();
					}
					else
					{
						Session.logMessage(logTag, "Reconnecting->");

						registrationThread.SetNetworkAvailable(true);
					}
				}				
			}
			catch(Exception e)
			{				
				// Any failure in the handler shows the connection warning, sets the user status to
				// -2 and refreshes the settings screen.
				MainActivity.ShowConnectionWarning(true);

				Session.logMessage("BroadcastReceiver", "onReceive", e);

				ServerHub.userInfo.SetUserStatus(-2);
				
				SettingsActivity.UpdateScreen();
			}
		}
	};

	/**
	 * Online only when an active network exists and reports both available and connected; an
	 * active network that is still connecting gives false.
	 */
	public boolean IsOnline()
	{
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
	    {
	        return true;
	    }

	    return false;
	}

	public static void UpdateLastActive()
	{
		lastActive = System.currentTimeMillis();
	}

	public static long GetLastActive()
	{
		// Reports 0 while logged out, so callers see no activity time outside a session.
		return !Session.IsLoggedIn() ? 0 : lastActive;
	}
	
	/**
	 * Sets the EnableTracking preference to false whenever TrackingAllowed is off; otherwise it
	 * sets it to true exactly when the network or GPS provider is enabled.
	 */
	protected void EnableTracking()
	{
		if (!Preferences.getBoolean(Preference.TrackingAllowed))
		{
			Preferences.setBoolean(Preference.EnableTracking, false);
		}
		else
		{
			LocationManager lManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			if (lManager == null)
			{
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
			
			boolean networkEnabled = lManager.
					isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			boolean gpsEnabled = 
				lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			
			if ((networkEnabled) || (gpsEnabled))
			{
				Preferences.setBoolean(Preference.EnableTracking, true);
			}
			else
			{
				Preferences.setBoolean(Preference.EnableTracking, false);			
			}
		}
	}


	/**
	 * Static listener for GPS updates. It passes each fix through GetBestLocation, so a newer and
	 * more accurate last-known fix from another provider can be stored instead.
	 */
	protected static final LocationListener gpsListener = new LocationListener()
	{
		public void onLocationChanged(Location pLocation)
		{
			Session.logMessage(logTag, "GPS Update Received!");
			
			UpdateLocation(GetBestLocation(CallManagerLocationManager, pLocation));
		}

		public void onProviderDisabled(String provider)
		{
			// Tracking is switched off only when both the network and the GPS provider are now
			// off, or when there is no location manager; losing just one of them keeps it on.
			if (!IsTrackingEnabled())
			{
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
		}

		public void onProviderEnabled(String provider)
		{
			Session.logMessage(logTag, "ProviderEnabled " + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: "  + status);
		}
	};
	
	/**
	 * Handles fixes from the network provider the same way gpsListener handles GPS fixes.
	 */
	protected static final LocationListener networkListener = new LocationListener()
	{
		public void onLocationChanged(Location pLocation)
		{
			Session.logMessage(logTag, "Network Update Received!");
			
			UpdateLocation(GetBestLocation(CallManagerLocationManager, pLocation));
		}

		public void onProviderDisabled(String provider)
		{
			if (!IsTrackingEnabled())
			{
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
		}

		public void onProviderEnabled(String provider)
		{
			Session.logMessage(logTag, "ProviderEnabled " + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: "  + status);
		}
	};

	/**
	 * Stores the fix in preferences, refreshes the details screen, logs it and then starts a
	 * LocationUpdateTask after every value has been written; a null fix is only logged.
	 */
	protected static void UpdateLocation(Location pLocation)
	{
		if (pLocation == null)
		{
			Session.logMessage(logTag, "Location was null!");
		}
		else
		{
			String tmpProvider = pLocation.getProvider();
			float sAccuracy = pLocation.getAccuracy();
			// Latitude, longitude and altitude are doubles in Location and are narrowed to float
			// because they are saved with setFloat.
			float sLatitude = (float)pLocation.getLatitude();
			float sLongitude = (float)pLocation.getLongitude();
			float sBearing = pLocation.getBearing();
			float sAltitude = (float)pLocation.getAltitude();
			
			float sSpeed = pLocation.getSpeed();

			// The fix's own time, not the current time, is formatted as GMT for the log line.
			long now = pLocation.getTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			String time = Convert.GetGMTString(calendar);
			
			// Provider codes: gps 0, network 1, passive 2, fused 3, hybrid 4, anything else -1. A
			// provider named "GPS" also gives 0 because the match ignores case.
			int provider = -1;
			if (tmpProvider.equalsIgnoreCase(ProviderGPS))
			{
				provider = 0;
			}
			else if (tmpProvider.equalsIgnoreCase(ProviderNetwork))
			{
				provider = 1;
			}
			else if (tmpProvider.equalsIgnoreCase(ProviderPassive))
			{
				provider = 2;
			}
			else if (tmpProvider.equalsIgnoreCase(ProviderFused))
			{
				provider = 3;
			}
			else if (tmpProvider.equalsIgnoreCase(ProviderHybrid))
			{
				provider = 4;
			}
			
			Preferences.setInt(Preference.GPSProvider, provider);
			Preferences.setFloat(Preference.GPSLatitude, sLatitude);
			Preferences.setFloat(Preference.GPSLongitude, sLongitude);
			
			Preferences.setFloat(Preference.GPSAccuracy, sAccuracy);
			Preferences.setFloat(Preference.GPSBearing, sBearing);
			Preferences.setFloat(Preference.GPSSpeed, sSpeed);
			Preferences.setFloat(Preference.GPSAltitude, sAltitude);
			
			MoreActivity.UpdateScreenFromThread();
			
			Session.logMessage(
					logTag,
					new StringBuilder(
							String.valueOf(tmpProvider))
							.append(": ")
							.append(sLatitude)
							.append(", ")
							.append(sLongitude)
							.append(" (")
							.append(sAccuracy)
							.append(") ")
							.append(sBearing)
							.append(" @ ")
							.append(sSpeed)
							.append(" [")
							.append(time)
							.append("]")
							.toString());
			
			LocationUpdateTask locationUpdate = new LocationUpdateTask();
			locationUpdate.Execute();
		}
	}

	/**
	 * True when the shared location manager exists and at least one of the network and GPS
	 * providers is enabled; false before onCreate has set the manager.
	 */
	protected static boolean IsTrackingEnabled()
	{
		boolean retVal = false;
		
		if (CallManagerLocationManager != null)
		{
			boolean networkEnabled = CallManagerLocationManager.
					isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			boolean gpsEnabled = 
					CallManagerLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if ((networkEnabled) || (gpsEnabled))
			{
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Starts from the given fix, which must be non-null, and walks every provider's last known
	 * fix. It takes a fix only if it is both newer and has a smaller accuracy radius than the
	 * current best. Example: a given fix at 1000 ms with 50 m is replaced by one at 1200 ms with
	 * 20 m; a later one at 1300 ms with 30 m is then rejected, since 30 is not below 20.
	 */
	protected static Location GetBestLocation(LocationManager locationManager,
			Location location)
	{
		long bLastTime = location.getTime();
		float bAccuracy = location.getAccuracy();
		Location bestLocation = location;
		
		
		List<String> allProviders = locationManager.getAllProviders();
		
		for (String tmpProvider : allProviders)
		{
			Location tmpLoc = locationManager.getLastKnownLocation(tmpProvider);
			
			if (tmpLoc != null)
			{
				float accuracy = tmpLoc.getAccuracy();
				long lastTime = tmpLoc.getTime();
				
				if ((lastTime > bLastTime) && (accuracy < bAccuracy))
				{
					bestLocation = tmpLoc;
					bAccuracy = accuracy;
					bLastTime = lastTime;
				}
			}
		}

        return bestLocation;
    }

	/**
	 * Registers for connectivity broadcasts first, then starts location listening only if
	 * EnableTracking is on. Failures are logged, and if the first registration throws, the
	 * trackers are not registered.
	 */
	protected void RegisterReceivers()
	{
		try
		{
			this.registerReceiver(
					this.connectionReceiver, 
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					
			if (Preferences.getBoolean(Preference.EnableTracking))
			{
				RegisterTrackers();
			}
		}
		
		catch(Exception e)
		{
			Session.logMessage(logTag, "RegisterReceiver", e);
		}
	}

	/**
	 * Reads the minimum distance in metres from TrackingUpdateInterval and uses
	 * DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES (100) when the value is zero, unset or negative. Both
	 * providers get a minimum time of 0, so only distance throttles updates. Needs the location
	 * manager set by onCreate.
	 */
	public static void RegisterTrackers()
	{
		int MINIMUM_DISTANCE_UPDATE_METRES = Preferences.getInt(Preference.TrackingUpdateInterval);
		
		if (MINIMUM_DISTANCE_UPDATE_METRES <= 0)
		{
			MINIMUM_DISTANCE_UPDATE_METRES = DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES;
		}
		
		CallManagerLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				0,
				MINIMUM_DISTANCE_UPDATE_METRES, gpsListener);

		CallManagerLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
				0, 
				MINIMUM_DISTANCE_UPDATE_METRES, networkListener);
	}

	public static void UnregisterTrackers()
	{
		CallManagerLocationManager.removeUpdates(gpsListener);
		CallManagerLocationManager.removeUpdates(networkListener);		
	}

	/**
	 * The location listeners are removed only after the connectivity receiver has been
	 * unregistered without error; any failure is just logged.
	 */
	protected void UnRegisterReceivers()
	{		
		try
		{
			this.unregisterReceiver(this.connectionReceiver);

			UnregisterTrackers();
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "Unable to unregister ConnectionReceiver", e);
		}
	}
	
	/**
	 * Starts a new LoginThread for the given activity unless one is running; a pending or finished
	 * thread is replaced by a new instance, not restarted.
	 */
	public void Login(Activity pActivity)
	{
		if (loginThread != null)
		{
			if (loginThread.getStatus() != AsyncTask.Status.RUNNING)
			{
				loginThread = new LoginThread(pActivity);
				loginThread.Execute();
			}
		}
		else
		{
			loginThread = new LoginThread(pActivity);
			loginThread.Execute();
		}
	}

	/**
	 * Register and Unregister both do nothing until the worker exists.
	 */
	public void Register()
	{
		if (registrationThread != null)
		{
			registrationThread.SetShouldRegister(true);
		}
	}
	
	public void Unregister()
	{
		if (registrationThread != null)
		{
			registrationThread.Unregister();
		}
	}

	public static boolean IsStarted()
	{
		return isStarted;
	}

	public static Calendar GetStartTime()
	{
		return startTime;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Records the start time and the location manager used by the static tracking methods; a
	 * failure here is only logged.
	 */
	@Override
	public void onCreate()
	{
		try
		{
			startTime = Calendar.getInstance();

			CallManagerLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		catch (Exception e)
		{        	
			Session.logMessage(logTag, "Create CallService Failed.", e);
		}
	}

	/**
	 * Registers the alarm receiver only the first time, since alarmReceiver stays non-null until
	 * onDestroy, but sends its broadcast on every call, so each onStartCommand fires it once.
	 */
	protected void StartWakeUpReceiver()
	{
		//Register the alarm receiver and fire it once
		IntentFilter intentFilter = new IntentFilter("com.peltadex.android.horizoncall.AlarmReceiver");
	
		if (alarmReceiver == null)
		{
			alarmReceiver = new AlarmReceiver();
			registerReceiver(alarmReceiver, intentFilter);
		}
		
		Intent intent = new Intent("com.peltadex.android.horizoncall.AlarmReceiver");
		sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			String ipAddress = Preferences.getString(Preference.ServerIP);
			
			// Preferences.getString returns an empty string for a missing key, so the empty check
			// is what fills in the default server address on first start.
			if ((ipAddress == null) || (ipAddress.equalsIgnoreCase("")))
			{
				Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			}
			
			// The worker is created before the receivers are registered, so a later connectivity
			// broadcast finds it and only updates its network state.
			if (registrationThread == null)
			{
				registrationThread = new RegistrationThread(MainActivity.getInstance());				
				registrationThread.Execute();
			}
						
			StartWakeUpReceiver();		

			RegisterReceivers();

			isStarted = true;
		}
		catch (Exception e)
		{        	
			Session.logMessage(logTag, "Service onStart Failed.", e);
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, and is returned
		// even when the steps above threw.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		try
		{		
			// Clearing the worker lets the next onStartCommand create a fresh one. All steps share
			// one try block, so a failure skips the steps after it.
			if (registrationThread != null)
			{
				registrationThread.Shutdown();
				registrationThread = null;
			}

			if (alarmReceiver != null)
			{
				unregisterReceiver(alarmReceiver);
				alarmReceiver = null;
			}

			UnRegisterReceivers();
			
			isStarted = false;
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Destroying Service Failed:", e);
		}
	}
}
