/*
 * Sends a text message as SMS. When the new messaging preference is on, Execute hands the text to
 * a DataMessageUploader of type 2 with any duration, and this task is not started. Otherwise it
 * runs itself: doInBackground checks login, connectivity and credit, then posts the SMS to the
 * server. The base class reports the resulting code.
 */
package com.peltadex.android.horizoncall.uploader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.network.ServerHub;

public class SMSUploader extends AbstractUploader<Void, String, Integer>
{
	protected int duration = 0;

	public SMSUploader(Activity activity, long rowId, String destinationExt, String message, String from)
	{
		super(activity, rowId, destinationExt, message, from);
	}

	@SuppressLint("NewApi")
	@Override
	public void Execute(Void... params)
	{
		// On the new path the status, dialog and screen refresh come from the
		// DataMessageUploader's onPostExecute, because this task never executes.
		boolean useNewMessagingType = Preferences.getBoolean(Preference.UseNewMessagingType);
		if(useNewMessagingType == true)
		{
			DataMessageUploader u = new DataMessageUploader(weakActivity.get(), rowId, destinationExt, message, (byte) 2, null, from);
			if(this.duration > 0)
			{
				u.AddDuration(duration);
			}
			u.Execute();
		}
		else
		{
			// From API 11 the task runs on the shared thread-pool executor, so it runs in parallel
			// instead of on the platform's default serial executor.
			if (Build.VERSION.SDK_INT >= 11) //3.0 Honeycomb 
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	        else
	    		super.execute(params);
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Not logged in, offline and any exception before the server reply all return -2, which
		// the base class shows as no connection.
		int retval = -2;
		try
		{																
			if(Session.IsLoggedIn() == false || Session.IsOnline() == false)
			{
				return retval;
			}
			
			// The cost is based on the message's byte length in the default charset; running out
			// of credit returns -4 before anything is sent.
			float msgCost = ServerHub.userInfo.GetSendSMSCost(message.getBytes().length);
			boolean isOut = ServerHub.userInfo.IsOutOfMessageCreditOutgoing(msgCost);
			if(isOut == true)
			{
				return -4;
			}
			
			final String tmpTerminalID = Preferences.getString(Preference.TerminalID);
			final long tmpBillingID = Preferences.getLong(Preference.BillingID);
			final String destUserextStr2 = Session.RemoveInvalidLongDigits(destinationExt);
			
			final long destUserext = Long.parseLong(destUserextStr2);
			
			retval = Session.Server.PutUserSMS(tmpTerminalID, tmpBillingID, destUserext, message);
		}
		catch(Exception ex)
		{
			Session.logMessage("SMSUploader", "Error sending message to " + destinationExt, ex);
			return retval;
		}
		finally
		{
			isRunning = false;
		}
		return retval;
	}
	
	public void AddDuration(int duration)
	{
		this.duration = duration;
	}
}
