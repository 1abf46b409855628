package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;

import java.util.ArrayList;

/**
 * Reads the phone numbers of each visible contact and sends the ones that parse as numbers to the
 * server as candidate extensions.
 */
public class FindAppUsersTask extends AbstractWeakReferenceAsyncTask<Void, Void, Void> {

	private static final String logTag = FindAppUsersTask.class.getName();
	
	public FindAppUsersTask(Activity activity )
	{
		super(activity, true);
	}
	int totalContacts = 0;
	int contactsChecked = 0;
	int newUsersFound = 0;
	@Override
	protected Void doInBackground(Void... args)
	{
		CheckContacts();
		return null;
	}
	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);
		
	}
	
	protected void CheckContacts()
	{
		if(!super.ActivityNotNull())
			return;

		Cursor cursor = null;
		Cursor tempCursor = null;

		try {
			String selectionString = null;
			String sortOrder = null;
			String sortKey;
			String[] selectionArgs = null;
			String[] projection = null;  
			// On API level 5 the display name is the sort key. Later levels use SORT_KEY_PRIMARY
			// and also project it.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR)
			{
				sortKey = ContactsContract.Contacts.DISPLAY_NAME;
				String[] temp = {ContactsContract.Contacts._ID};
				projection = temp;
			}
			else
			{
				sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
				String[] temp = {ContactsContract.Contacts._ID, sortKey};
				projection = temp;
			}

			// LIKE '%' matches any non-null key, so every contact in a visible group with a sort
			// key is kept.
			selectionString = "in_visible_group='1' AND lower("
					+ sortKey + ") LIKE lower('%')";
			cursor = GetActivity().getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection,
					selectionString, selectionArgs,
					sortOrder);

			totalContacts = cursor.getCount();
			int contactId = 0;
			while (cursor.moveToNext()) {
				Session.logMessage(logTag, "Checking ID: " + contactId);
				Session.logMessage(logTag, "Checked " + contactsChecked + " of " + totalContacts);
				contactId = cursor.getInt(0);
				tempCursor = GetActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + contactId, null,
						null);
				// A failed phone query ends the whole scan, not just this contact.
				if (tempCursor == null)
					return;
				
				String terminalId = Preferences.getString(Preference.TerminalID);
				long billingId = Preferences.getLong(Preference.BillingID);
				ArrayList<Long> userExts = new ArrayList<Long>();
				while (tempCursor.moveToNext()) {

					String phoneNumber = tempCursor
							.getString(tempCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					Session.logMessage(logTag, "Checking Number: " + phoneNumber);
					// Numbers that still don't parse as a long after ReplaceInvalidDigits are
					// logged and skipped.
					phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
					long userExt = -1;
					try
					{
						userExt = Long.parseLong(phoneNumber);
						userExts.add(userExt);
					}
					catch(Exception e)
					{
						Session.logMessage(logTag, "Unable to convert " + phoneNumber + " to type long.", e);
					}
				}
				tempCursor.close();
				// The server is asked only when at least two numbers parsed for this contact.
				if( userExts.size() > 1 )
				{
					Session.Server.CheckUserExts(terminalId, billingId, userExts);
				}
				contactsChecked++;
			}
		} catch (Exception e) {
			Session.logMessage(logTag, "Failed to get contact numbers.", e);
		}  finally {
			// Closes whichever cursors are still open, including after the early return.
			if (tempCursor != null && !tempCursor.isClosed())
				tempCursor.close();
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

}
