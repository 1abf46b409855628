package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;

public abstract class FetchCoordinatesTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer> {

	private static final String logTag = FetchCoordinatesTask.class.getName();
	public static String geoPrefix = "https://maps.google.com/maps?";
	protected static int zoom = 17;
	protected static String label = "My Location";
	protected boolean quit = false;
	protected ProgressDialog progDialog = null;
	public double latitude = 0;
	public double longitude = 0;
	protected static final int SUCCESS = 1;
	protected static final int NOT_AVAILABLE = -1;
	protected static final int FAILED = 0;
    protected boolean gpsEnabled = false;
    protected boolean networkEnabled = false;
    public LocationManager locationManager = null;
    public SendLocationListener gpsSendLocationListener = null;
    public SendLocationListener networkSendLocationListener = null;
    protected static final float RequiredAccuracy = 100;
	protected static final long Timeout_Nanos = 1 * 60 * 1000000000L;
	
	public FetchCoordinatesTask(Activity activity) {
		super(activity, false);
	}

	@Override
	protected void onPreExecute() {
		// Nothing is set up if the activity is gone, and locationManager then stays null.
		Context context = weakActivity.get();
		if (context != null) {
	        locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        
	    	// If a provider check throws, that provider stays treated as disabled.
	    	try{
	    		gpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	} catch(Exception e)
	    	{
	    		Session.logMessage(logTag, "GPS is disabled.", e);
	    	}
	    	try {
		    	networkEnabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	} catch (Exception e)
	    	{
	    		Session.logMessage(logTag, "Network is disabled.", e);
	    	}
	        if(gpsEnabled)
	        {
				gpsSendLocationListener = new SendLocationListener();
				// A minimum time and distance of 0 ask for every update the provider delivers.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsSendLocationListener);
	        }
	        if( networkEnabled )
	        {
				networkSendLocationListener = new SendLocationListener();
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkSendLocationListener);
	        }
			progDialog = new ProgressDialog(context);
			progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back sets quit so the polling loop stops, and cancels the task.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						quit = true;
						FetchCoordinatesTask.this.cancel(true);
						result = true;
					}
					return result;
				}
			});
			progDialog.setMessage(AppStrings.Text_Get_Location);
			progDialog.setIndeterminate(true);
			// Not cancelable, so back does not simply close the dialog; the key listener above
			// turns it into a task cancel.
			progDialog.setCancelable(false);
			progDialog.show();
		}
	}

	// Poll the last known location until it is accurate enough
	@Override
	protected Integer doInBackground(String... params) {
		// Only the GPS setting decides this. If only the network provider is on, the result is
		// NOT_AVAILABLE. The loop polls once a second until a fix passes GetLastKnownLocation,
		// quit is set, or Timeout_Nanos passes, which ends with FAILED.
		if( gpsEnabled )
		{
			long start = System.nanoTime();
			while( !quit )
			{
				if( System.nanoTime() - start > Timeout_Nanos )
					return FAILED;
				try
				{
					if(!GetLastKnownLocation())
					{
						Thread.sleep(1000);
					}
					else
					{
						break;
					}
				}catch(InterruptedException e)
				{
					// An interrupt, as from cancel(true), ends with FAILED.
					Session.logMessage(logTag, "Error in Thread.sleep", e);
					return FAILED;
				}
			}
		}
		else
			return NOT_AVAILABLE;
		return SUCCESS;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs for every result, so the dialog is dismissed and both listeners are removed.
		Cancel();
		if (result == NOT_AVAILABLE) {
			// Turn on GPS
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Text_Turn_On_GPS);
		} else if (result == SUCCESS) {
		} else if (result == FAILED) {
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Text_GPS_Unavailable);
		}
	}

    public class SendLocationListener implements LocationListener{

        @Override
        public void onLocationChanged(Location loc) {
             try{
                    latitude = loc.getLatitude();
                    longitude = loc.getLongitude();
               } catch (Exception e) {
            	   Session.logMessage(logTag, "onLocationChanged error", e);
               }
        }
   

		@Override
		public void onProviderDisabled(String provider) {
			Session.logMessage("OnProviderDisabled", "OnProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Session.logMessage("onProviderEnabled", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Session.logMessage("onStatusChanged", "onStatusChanged");
		}
    }
    

    
	/**
	 * Takes the newer of the network and GPS fixes by time. It accepts the fix only when it
	 * reports an accuracy under 100 metres, and only then copies it into latitude and longitude.
	 */
	protected boolean GetLastKnownLocation()
	{
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location loc = null;
		if( networkLocation != null && gpsLocation != null)
		{
			if( networkLocation.getTime() > gpsLocation.getTime() )
			{
				//Use network
				loc = networkLocation;
				Session.logMessage(logTag, "Network used based on time.");
			}
			else
			{
				//Use GPS
				loc = gpsLocation;
				Session.logMessage(logTag, "GPS used based on time.");
			}
		}
		else if ( networkLocation == null && gpsLocation == null)
		{
			//Neither is available
			Session.logMessage(logTag,"No info available.");
			return false;
		}
		else if( networkLocation == null )
		{
			//Use GPS
			Session.logMessage(logTag, "GPS used as no network available.");
			loc = gpsLocation;
		}
		else if( gpsLocation == null )
		{
			//Use Network
			Session.logMessage(logTag, "Network used as no GPS available.");
			loc = networkLocation;
		}
		
		// A coordinate of exactly 0 counts as no fix, so a point on the equator or the prime
		// meridian is rejected.
		if( loc.getLatitude() == 0 || loc.getLongitude() == 0 )
			return false;
		
		Session.logMessage(logTag,  "Accuracy was " + loc.getAccuracy()	);
		if( loc.hasAccuracy() && loc.getAccuracy() < RequiredAccuracy)
		{
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			return true;
		}
		
		return false;
	}

	@Override
	protected void onCancelled()
	{
		Session.logMessage(logTag, "Cancelled by user.");
		Cancel();
	}
	protected void Cancel()
	{
		// Set first so the polling loop in doInBackground ends.
		quit = true;
	    if (progDialog != null)
	    	progDialog.dismiss();
		if(gpsSendLocationListener!=null)
			locationManager.removeUpdates(gpsSendLocationListener);
		if(networkSendLocationListener!=null)
			locationManager.removeUpdates(networkSendLocationListener);	
	}
}
