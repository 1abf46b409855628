package com.peltadex.android.horizoncall.asynctask;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

/**
 * Sends one news request with the third argument set to true. Only a non-200 reply gives false; an
 * exception is logged and still yields true.
 */
public class LocationUpdateTask extends AbstractAsyncTask<Void, String, Boolean>
{

	private static final String logTag = LocationUpdateTask.class.getName();

	@Override
	protected Boolean doInBackground(Void... voids) {

		try {
			Session.logMessage(logTag, "Sending location update:");
			
			String terminalId = Preferences.getString(Preference.TerminalID);
			Long billingId = Preferences.getLong(Preference.BillingID);

			int temp = Session.Server.GetUserNewsMobileGeneric(terminalId, billingId, true);

			if (temp != 200) {
				return false;
			} 
		} catch (Exception e) {
			Session.logMessage(logTag, "SyncTask exception", e);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Session.logMessage(logTag, "Result: " + result);
	}
	
}
