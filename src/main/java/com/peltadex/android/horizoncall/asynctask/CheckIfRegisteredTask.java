/*
 * Asks the server, on a background thread, whether the given contact numbers are registered,
 * passing the stored extension, terminal id and billing id. It publishes one outcome string as
 * progress and returns the server's array as the result.
 */
package com.peltadex.android.horizoncall.asynctask;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

public class CheckIfRegisteredTask extends AbstractAsyncTask<Void, String, long[]> {

	protected Long[] numbersToCheck;
	
	private static final String Unknown = "Unknown";
	private static final String Success = "Success";
	private static final String Failed = "Failed";
		
	public CheckIfRegisteredTask(Long ... contactNumbers) {
		// The varargs array is kept as passed and read later in doInBackground.
		numbersToCheck = contactNumbers;
	}
	
	@Override
	protected long[] doInBackground(Void... params) {
    	long userExt = Preferences.getLong(Preference.UserExt);
    	String terminalId = Preferences.getString(Preference.TerminalID);
    	long billingId = Preferences.getLong(Preference.BillingID);
    	long[] response = Session.Server.CheckIfRegistered(userExt, terminalId, billingId, numbersToCheck);
    	// A null array publishes Failed. Otherwise a first element of -1 publishes Unknown, and
    	// any other value publishes Success. This class has no onProgressUpdate of its own to act
    	// on them.
    	if(response != null) {
    		if(response[0] == -1)    		
    			publishProgress(Unknown);
    		else
    			publishProgress(Success);
    	}
    	else {
    		publishProgress(Failed);
    	}
    	
    	return response;
	}
}
