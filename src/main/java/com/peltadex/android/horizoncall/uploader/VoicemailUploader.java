/*
 * Sends one outbox voicemail file to the server in the background for the given entry's recipient
 * and reports the outcome as an integer code. The constructor fills the inherited from and
 * filePath fields from the entry. doInBackground then checks the session, the sender's credit and
 * the destination before it uploads. The codes are -2 for not logged in, offline or failed, -4 for
 * out of credit, and -5 when the destination check returns 3; any other value is the server's
 * upload result.
 */
package com.peltadex.android.horizoncall.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;

import java.io.File;

public class VoicemailUploader extends AbstractFileUploader<Void, String, Integer>
{
	public VoicemailUploader(Activity act, long id, VoicemailEntry voicemail, String filename)
	{
		super(act,id, voicemail.getTo(), AppStrings.Text_Voicemail,filename);
		from = voicemail.getFrom();
		filePath = FileSystem.GetUserVoicemailOutboxDir() + voicemail.getFilename();
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Stays -2 if an exception is thrown before an upload result is assigned.
		int retval = -2;
		try
		{
			
			if (!Session.IsLoggedIn() || !Session.IsOnline())
				return -2;

			File file = new File(filePath);
			
			// The cost depends on the file size in bytes, and File.length gives 0 for a file that
			// is not in the outbox.
			float cost = ServerHub.userInfo.GetSendVoicemailCost(file.length());
			
			if (ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost))
				return -4;
			
			final String destinationNumber = Session.RemoveInvalidLongDigits(destinationExt);
			// Throws NumberFormatException if the cleaned number is empty or not numeric, and the
			// catch below turns that into -2.
			final long ext = Long.parseLong(destinationNumber);
			final String termId = Preferences.getString(Preference.TerminalID);
			final long billingId = Preferences.getLong(Preference.BillingID);
			
			int result = Session.Server.CheckUserExt(termId, billingId, ext);
			
			if(result == 3)
				return -5;
			
			if (!GroupTextMessage.IsGroupMessage("" + ext))
				retval = Session.Server.PutUserVoicemail(termId, billingId, ext, filePath);
			else
				retval = Session.Server.PutUserVoicemail(termId, billingId, ext, filePath);
		}
		catch(Exception ex)
		{
			Session.logMessage("VoicemailUploader", "Error sending voicemail to " + destinationExt, ex);
		}
		finally
		{
			// Cleared on every path, early returns included, so the uploader no longer reports
			// itself as running.
			isRunning = false;
		}
		return retval;
	}

}
