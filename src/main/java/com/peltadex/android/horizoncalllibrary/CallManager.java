package com.peltadex.android.horizoncalllibrary;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;

import java.util.Calendar;

public class CallManager extends Service {
	private final static String TAG = CallManager.class.getName();

	public static boolean isRunning = false;

	protected static boolean serviceRunning = false;

	protected static Calendar lastUpdate;

	protected static LocationManager locationManager;
	
	public static RegistrationTask socketTask = null;

	private AlarmReceiver alarmReceiver;

	/** The call being routed (pushed calls fill it in before the ringing screen opens). */
	public static final NumberFormatter current = AppState.NumberFormatter;
	
	protected static long lastLocationMillis;
	
	protected static int rejoinCount = 0;
	
	protected static Calendar lastRegistration;
	
	public static boolean rebuildContacts = false;
	
	public static boolean rebuildFlag = false;
	
	public static int contactCount = 0;
	
	private static int registerCount = 0;
	
	private static int registerLimit = 1;
	
	protected static int networkType = -1; // -1 = no active network
	
	protected static boolean gpsActive = false;

	protected static Location bestLocation(LocationManager lm, Location l) {
		long currentBestTime = l.getTime();
		float currentBestAccuracy = l.getAccuracy();

		for (String s : lm.getAllProviders()) {
			Location lb = lm.getLastKnownLocation(s);
			if (lb == null)
				continue;

			float ba = lb.getAccuracy();
			long bt = lb.getTime();

			/** Compare times of the locations delivered by each provider. */
			if (bt > currentBestTime) {
				/** Check accuracy. If older provider is more accurate,
				 * stop updating. Update only if newer provider is more
				 * accurate.
				 */
				if (ba < currentBestAccuracy) {
					currentBestTime = bt;
					currentBestAccuracy = ba;
					l = lb;
				}
			}
		}

		return l;
	}

	static public void markRejoin() {
		rejoinCount++;
		lastRegistration = Calendar.getInstance();
	}

	protected static void handleLocation(Location l) {
		if (l == null) {
			Session.logDebug(TAG, "Location was null!");
		}
		else {
			String p = l.getProvider();
			float a = l.getAccuracy();
			float la = (float) l.getLatitude();
			float ln = (float) l.getLongitude();
			float ba = l.getBearing();
			float sp = l.getSpeed();
			float alt = (float) l.getAltitude();
			long t = l.getTime();

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);

			String d = com.peltadex.android.horizoncalllibrary.support.DateFormatter.format(c);

			int pval = -1;
			if (p.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
				pval = 0;
			}
			else if (p.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				pval = 1;
			}
			else if (p.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
				pval = 2;
			}
			else if (p.equalsIgnoreCase("fused")) {
				pval = 3;
			}
			else if (p.equalsIgnoreCase("hybrid")) {
				pval = 4;
			}

			Settings2.putInt(SettingKey.GPSProvider, pval);
			Settings2.putFloat(SettingKey.GPSLatitude, la);
			Settings2.putFloat(SettingKey.GPSLongitude, ln);
			Settings2.putFloat(SettingKey.GPSAccuracy, a);
			Settings2.putFloat(SettingKey.GPSBearing, ba);
			Settings2.putFloat(SettingKey.GPSSpeed, sp);
			Settings2.putFloat(SettingKey.GPSAltitude, alt);

			Session.logDebug(TAG, p + ": " + la + ", " + ln + " (" + a + ") " + ba + " @ " + sp + " [" + d + "]");
			
			CallManager.setRegistered(true);
		}
	}

	public static void setRegistered(boolean b) {
		if (socketTask != null)
			socketTask.setAutoRegister(b);
	}
	
	public static boolean isRegistrationRunning() {
		boolean ret = false;

		if (socketTask == null) {
			Session.logDebug(TAG, "RegistrationThread was null!");
		}
		else {
			AsyncTask.Status s = socketTask.getStatus();

			if (s != AsyncTask.Status.PENDING && s != AsyncTask.Status.FINISHED) {
				if (s == AsyncTask.Status.RUNNING) {
					Session.logDebug(TAG, "Status RegistrationThread: Running fine.");
					RegistrationTask.requestRefresh();
					SettingsFragment.requestScreenUpdate();
					ret = true;
				} else {
					Session.logDebug(TAG, "Status RegistrationThread: Unknown!");
				}
			}
		}

		return ret;
	}
	
	/** The caller hung up before the call was taken: no call waits any more. */
	public static void onCallCancelled() {
		Session.setCallPending(false);
		Session.setInCall(false);
	}

	/** A post-call advert was followed: the registration refresh takes that reason to the node. */
	public static void onPostCallAdClick() {
		AppContext.refreshRegistration();
	}

	public static void updateLastUpdate() {
		lastLocationMillis = System.currentTimeMillis();
	}

	protected static boolean hasEnabledProvider() {
		boolean ret = false;
		if (locationManager != null) {
			boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (netEnabled || gpsEnabled) {
				ret = true;
			}
		}
		return ret;
	}

	protected static final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			Session.logDebug(TAG, "GPS Update Received!");
			handleLocation(bestLocation(locationManager, l));
			
		}

		@Override
		public void onProviderDisabled(String p) {
			if (!hasEnabledProvider()) {
				Settings2.putBoolean(SettingKey.EnableTracking, false);
			}
		}

		@Override
		public void onProviderEnabled(String p) {
			Session.logDebug(TAG, "ProviderEnabled " + p);
		}

		@Override
		public void onStatusChanged(String p, int status, Bundle b) {
			Session.logDebug(TAG, "StatusChanged for " + p + " - Status: " + status);
		}
	};

	protected static final LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			Session.logDebug(TAG, "Network Update Received!");
			handleLocation(bestLocation(locationManager, l));
			
		}

		@Override
		public void onProviderDisabled(String p) {
			if (!hasEnabledProvider()) {
				Settings2.putBoolean(SettingKey.EnableTracking, false);
			}

		}

		@Override
		public void onProviderEnabled(String p) {
			Session.logDebug(TAG, "ProviderEnabled " + p);

		}

		@Override
		public void onStatusChanged(String p, int status, Bundle b) {
			Session.logDebug(TAG, "StatusChanged for " + p + " - Status: " + status);
		}
	};
	
	private ContentObserver contactObserver = new ContactObserver();
	private class ContactObserver extends ContentObserver {
	    public ContactObserver() {
	        super(null);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        
	        try { 
			
				if (Session.isStartingUp() == false) {
						// The Contact Sync Adapter can cause this to happen multiple times if multiple phones are added
						if (countContacts() != -1) {
						
							SystemClock.sleep(1000);
		
			        		String where = ContactsContract.RawContacts.DIRTY + "=?";
							Cursor cursor = getContentResolver().query(
									ContactsContract.RawContacts.CONTENT_URI, 
									new String[] { 	ContactsContract.RawContacts.CONTACT_ID, 
													ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, 
													ContactsContract.RawContacts.DIRTY },
									where, new String[] { String.valueOf(1) }, null);
							
				    		while (cursor.moveToNext()) {
				    			
				    			int cid = cursor.getInt(0);
				    			
				    			if (cid > 0) {
					    			
				    				Session.logDebug(TAG, "Contact " + cid + " Added or Modified, updating/inserting our entry");
						    		
						    		String name = cursor.getString(1);
									String tmpStrippedName = "";
									
									if (PhoneNumberHelper.isPhoneNumber(name) == true) {
										// Strip field if it's a phone number
										try {
											tmpStrippedName = PhoneNumberHelper.stripNumber(name);
										} catch (com.google.i18n.phonenumbers.NumberParseException e2) {
											// Whatever... Nothing we can do about this
										}
									} else {
										tmpStrippedName = name;
									}
					
									Session.saveContact(cid, name, tmpStrippedName, Session.getContactDetails(cid), false);
									DialpadFragment.refreshAdapter();
		
				    			} 
				    			else {
				    				Session.logDebug(TAG, "Contact ID " + cid + " MAY have been deleted, setting rebuild flag");
				    				rebuildContacts = true;
				    				rebuildFlag = true;
									// The contacts table will need to be rebuilt
				    			}
		
							}
				    		cursor.close();
				    		
						}
				}
	        } catch (Exception e) {
    			Session.logDebug(TAG, "Failed to add or update contact, following ContentObserver trigger. " + e);
    		}
	    }
	}

	public int countContacts() {
        Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            int count = cursor.getCount();
            return count;
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
	
	static public void startLocationUpdates() {
		int du = Settings2.getInt(SettingKey.TrackingUpdateInterval);
		float dd = 100; // 100m
		if(du > 0) {
			dd = du;
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, dd, gpsListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, dd, networkListener);
	}
	
	static public void stopLocationUpdates() {
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);

	}

	protected BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			try {
				Session.logDebug(TAG, "Connection Update Received...");
				boolean disconnect = true;
				
				ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni == null) {
					networkType = -1; // -1 = no active network
					Session.logDebug(TAG, "No active networks found. Disconnecting polling socket.");
					if (socketTask != null) {
						socketTask.setConnected(false);
					}
				} else {
					networkType = ni.getType();
					Session.logDebug(TAG,"Connected to " + ni.getTypeName());
					disconnect = false;
										
					int rejoinPause = Settings2.getInt(SettingKey.RejoinPause);

					Session.logDebug(TAG,"Connecting...");
					
					Session.logDebug(TAG,"New Connection->");
					if(Session.isRegistered() && !Rejoiner.isRejoining()) {
						Rejoiner.setRejoining(true);
						Session.logDebug(TAG,"Wifi state change detected.  Triggering rejoin in " + rejoinPause + " seconds ...");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Rejoiner.rejoin();
							}
						}, rejoinPause * 1000);
					}
				}
				
				if (disconnect == false) {

					if (socketTask == null) {
						Session.logDebug(TAG,"Creating the socket->");

						socketTask = new RegistrationTask();
						socketTask.Execute();
					}
					else {
						Session.logDebug(TAG,"Reconnecting->");
						socketTask.setConnected(true);
					}
				}
			} catch (Exception e) {
				Session.logError("BroadcastReceiver", "onReceive", e);
				AppState.AppSettings.setStatus(-2);
				SettingsFragment.requestScreenUpdate();
			}
		}
	};

	static public void startRegistration() {
		socketTask = new RegistrationTask();
		socketTask.Execute();
	}

	static public boolean isServiceRunning() {
		return serviceRunning;
	}

	protected void registerConnectionReceiver() {
		try {
			// Connection receiver
			registerReceiver(connectionReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

			// Tracking
			if (Settings2.getBoolean(SettingKey.EnableTracking)) {
				startLocationUpdates();
				

			}
		} catch (Exception e) {
			Session.logError(TAG, "RegisterReceiver", e);
		}
	}

	protected void unregisterConnectionReceiver() {
		try {
			unregisterReceiver(connectionReceiver);
			stopLocationUpdates();
		} catch (Exception e) {
			Session.logError(TAG, "Unable to unregister ConnectionReceiver", e);
		}
	}

	protected void registerAlarmReceiver() {
		IntentFilter filter = new IntentFilter("com.example.android.voiceapp.AlarmReceiver");
		if (alarmReceiver == null) {
			alarmReceiver = new AlarmReceiver();
			registerReceiver(alarmReceiver, filter);
		}
		this.sendBroadcast(new Intent("com.example.android.voiceapp.AlarmReceiver"));
	}

	public class LocalBinder extends Binder {
		public CallManager getService() {
			return CallManager.this;
		}
	}
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		try {
			
			lastUpdate = Calendar.getInstance();
			
			// Setup GPS tracking
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			Session.logError(TAG, "Create CallService Failed.", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (socketTask != null) {
				socketTask.stop();
				socketTask = null;
			}
			if (alarmReceiver != null) {
				unregisterReceiver(alarmReceiver);
				alarmReceiver = null;
			}
			unregisterConnectionReceiver();
			getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
			serviceRunning = false;
			
		} catch (Exception e) {
			Session.logError(TAG, "Destroying Service Failed:", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			String tmpIP = Settings2.getString(SettingKey.ServerIP);
	
			if(StringUtils.isNullOrEmpty(Settings2.getString(SettingKey.ServerIPFailover))) {
				Settings2.putString(SettingKey.ServerIPFailover, AppState.defaultServerIpFailover);
			}
			
			if(StringUtils.isNullOrEmpty(tmpIP)) {
				Settings2.putString(SettingKey.ServerIP, AppState.defaultServerIp);
			}
			
			if (socketTask == null) {
				socketTask = new RegistrationTask();
				socketTask.Execute();
			}
			
			getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver); // a repeated start watches once
			getApplicationContext().getContentResolver().registerContentObserver(
			        ContactsContract.Contacts.CONTENT_URI, true, contactObserver);	
			
			contactCount = countContacts();
			
			registerAlarmReceiver();
			
			registerConnectionReceiver();
			

			serviceRunning = true;
		} catch (Exception e) {
			Session.logError(TAG, "Service onStart Failed.", e);
		}
		
		return START_STICKY;
		
	}
	
}
