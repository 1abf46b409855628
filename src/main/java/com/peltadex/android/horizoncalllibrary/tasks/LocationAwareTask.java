/*
 * Waits for a position fix while a progress dialog is shown. onPreExecute registers GPS and
 * network listeners, doInBackground polls the last known locations once a second, and
 * onPostExecute cleans up and reports failures. The listeners and fetchLastKnownLocation write
 * latitude and longitude while holding the task's lock. The shared finished flag ends the polling
 * loop when set by cleanUp, the back key or an accepted fix. An accepted fix is also saved to
 * Settings2 as floats.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;

public abstract class LocationAwareTask extends BaseActivityTask
{
    private final static String logTag = LocationAwareTask.class.getName();
    static public String mapsUrlBase = "https://maps.google.com/maps?";
    protected static int zoomLevel = 17;
    protected static final String mapsLabel = Strings.mapsLabel;
    /**
     * Set in onPreExecute; it stays null if the activity was already gone then.
     */
    public LocationManager locationManager;
    public LocationUpdateListener gpsListener;
    public LocationUpdateListener networkListener;
    /**
     * Set true by cleanUp, by the back key and by an accepted fix; once true, the listeners stop
     * updating the coordinates.
     */
    protected boolean finished = false;
    protected ProgressDialog progressDialog = null;
    /**
     * Zero until a listener or an accepted fix writes them.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;
    protected boolean gpsEnabled = false;
    protected boolean networkEnabled = false;

    public LocationAwareTask(Activity activity)
    {
        super(activity, false);
    }

    /**
     * Waits for the GPS to locate.
     * Respects user cancellation request while waiting.
     * Returns 1 on success or -1 or 0 on failure. 0 indicates the wait was interrupted.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        // Returns -1 only when both the GPS and the network provider are off.
        int returnCode = -1;
        if (!gpsEnabled && !networkEnabled)
        {
            return returnCode;
        }
        // Wait until a location is found, or the task is finished.
        while (true)
        {
            try
            {
                // finished is set by cleanUp, by the back key or once a fix is accepted. It still
                // yields 1 even though no fix was found.
                if (finished)
                {
                    returnCode = 1;
                    break;
                }
                if (fetchLastKnownLocation())
                {
                    returnCode = 1;
                    break;
                }
                // Polls once per second; the listeners only update coordinates, so the loop ends
                // through fetchLastKnownLocation, finished or an interrupt.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                Session.logError(logTag, "Error in Thread.sleep", ex);
                returnCode = 0;
                break;
            }
        }
        return returnCode;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        handleResult((Integer) result);
    }

    protected void handleResult(Integer result)
    {
        // cleanUp runs first, so the dialog is dismissed and updates stop before any message; a
        // result of 1 shows nothing here.
        cleanUp();
        if (result == -1)
        {
            // Location Service is off.
            AppContext.showMessage(GetActivity(), Strings.locationServiceOff);
        }
        else if (result == 0)
        {
            // The wait was interrupted.
            AppContext.showMessage(GetActivity(), Strings.locationNotFound);
        }
    }

    protected boolean fetchLastKnownLocation()
    {
        Location gpsLocation = null;
        Location networkLocation = null;
        boolean returnVal = false;
        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastKnown = null;

        // When both providers have a location, the newer one by getTime wins, even if the older
        // one is more accurate.
        if (networkLocation != null && gpsLocation != null)
        {
            if (networkLocation.getTime() > gpsLocation.getTime())
            {
                lastKnown = networkLocation;
                Session.logDebug(logTag, "Network used based on time.");
            }
            else
            {
                lastKnown = gpsLocation;
                Session.logDebug(logTag, "GPS used based on time.");
            }
        }
        else if (networkLocation == null && gpsLocation == null)
        {
            Session.logDebug(logTag, "No info available.");
            return false;
        }
        else if (networkLocation == null)
        {
            lastKnown = gpsLocation;
            Session.logDebug(logTag, "GPS used as no network available.");
        }
        else if (gpsLocation == null)
        {
            lastKnown = networkLocation;
            Session.logDebug(logTag, "Network used as no GPS available.");
        }

        // Example: a GPS fix at time 1000 with accuracy 30 and a network fix at time 2000 with
        // accuracy 500. The network fix is newer, fails the under-100 test, and the call returns
        // false although the GPS fix would pass. A fix with either coordinate exactly 0 is also
        // rejected.
        if (lastKnown.getLatitude() != 0 && lastKnown.getLongitude() != 0)
        {
            Session.logDebug(logTag, "Accuracy was " + lastKnown.getAccuracy());
            if (lastKnown.hasAccuracy() && lastKnown.getAccuracy() < 100)
            {
                synchronized (this)
                {
                    latitude = lastKnown.getLatitude();
                    longitude = lastKnown.getLongitude();
                    finished = true;
                }
                // Stored as floats, which keep about seven significant digits, so 51.5074123 may
                // be saved as 51.507412.
                float latF = (float) latitude;
                float longF = (float) longitude;
                Settings2.setFloat(SettingKey.GPSLatitude, latF);
                Settings2.setFloat(SettingKey.GPSLongitude, longF);
                returnVal = true;
            }
        }
        return returnVal;
    }

    /**
     * Does the clean up required.
     */
    protected void cleanUp()
    {
        // Setting finished first lets the polling loop exit on its next pass; each listener is
        // removed only if it was registered.
        finished = true;
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        if (gpsListener != null)
        {
            locationManager.removeUpdates(gpsListener);
        }
        if (networkListener != null)
        {
            locationManager.removeUpdates(networkListener);
        }
    }

    @Override
    protected void onCancelled()
    {
        Session.logDebug(logTag, "Cancelled by user.");
        cleanUp();
    }

    /**
     * Sets up the services to query the GPS or Network in the background.
     * Sets a cancellation listener so a button can call cancel.
     *
     */
    @Override
    protected void onPreExecute()
    {
        // Without an activity nothing is set up, so both enabled flags stay false and
        // doInBackground returns -1 at once.
        Context activity = (Context) weakActivity.get();
        if (activity == null)
        {
            return;
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A failing isProviderEnabled call is logged and leaves its flag false, so that provider
        // is neither listened to nor counted as enabled.
        try
        {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "GPS is disabled.", ex);
        }

        try
        {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "Network is disabled.", ex);
        }

        if (gpsEnabled)
        {
            gpsListener = new LocationUpdateListener();
            // Zero minimum time and distance ask for every update the provider delivers.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        }
        if (networkEnabled)
        {
            networkListener = new LocationUpdateListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }

        // The user should have some visual indication that we are waiting for
        // GPS from the beginning - in case there is some massive delay or the
        // GPS isn't working.
        progressDialog = new ProgressDialog(activity);
        // Allow the user to cancel the locating.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean returnVal = false;
                // If the user hits the back button, cancel it.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // finished is set before cancel, so the polling loop stops on its next check
                    // even if the interrupt does not reach the sleep; returning true consumes the
                    // key.
                    finished = true;
                    cancel(true);
                    returnVal = true;
                }
                return returnVal;
            }
        });
        progressDialog.setMessage(Strings.locatingMessage);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog is not dismissed on its own, and the back key is handled
        // only by the key listener above.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Records each update under the task's lock, but does not check accuracy and does not end the
     * wait; only fetchLastKnownLocation accepts a fix.
     */
    public class LocationUpdateListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            try
            {
                synchronized (LocationAwareTask.this)
                {
                    // Once finished is set, later updates are ignored, so an accepted fix is not
                    // overwritten.
                    if (!finished)
                    {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }
            }
            catch (Exception ex)
            {
                Session.logError(logTag, "onLocationChanged error", ex);
            }

        }

        /**
         * Provider state changes are only logged; they do not change gpsEnabled or networkEnabled.
         */
        @Override
        public void onProviderDisabled(String provider)
        {
            Session.logDebug("OnProviderDisabled", "OnProviderDisabled");

        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Session.logDebug("onProviderEnabled", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Session.logDebug("onStatusChanged", "onStatusChanged");

        }
    }
}
