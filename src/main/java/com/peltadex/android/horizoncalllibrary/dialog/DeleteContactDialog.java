/*
 * Confirm dialog whose confirm step deletes one contact from the device contacts provider, removes
 * it from the session and reruns the contacts search, then closes itself.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.net.Uri;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;

public class DeleteContactDialog extends ConfirmDialog
{
	private static final String TAG = DeleteContactDialog.class.getName();
	
	private final String contactId;
	
	public DeleteContactDialog( Activity activity, String title, String message, String id)
	{
		super( activity, title, message);
		contactId = id;
	}
	
	@Override
	public boolean dismissDialog()
	{
		boolean success = true;
		
		try
		{
			// The id is appended as a path segment, so id 42 gives the contacts content URI ending
			// in /42.
			Uri contactUri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, contactId);
			AppContext.getContext().getContentResolver().delete( contactUri, null, null);
			Session.removeContact( contactId);
			ContactsFragment.resetAndSearch();
		}
		catch ( Exception e)
		{
			Session.logError( TAG, "Error while deleting contact", e);
			success = false;
		}
		finally
		{
			// Runs on success and failure alike. The method returns false only if a step above
			// threw, and any steps after the failing one are skipped.
			if (  activityRef.get() != null && !activityRef.get().isFinishing() && dialog != null)
			{
				dialog.dismiss();
			}
		}
		
		return success;
	}
}
