/*
 * Extends the contact photo loader so the same background pass also checks whether any of the
 * contact's phone numbers belongs to an app user. A second image view is then shown or hidden to
 * match. doInBackground loads the photo through the parent and then stores the result of
 * CheckNumbers in show. onPostExecute lets the parent place the photo before it sets the badge's
 * visibility.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;

import com.peltadex.android.horizoncall.Session;

public class BitmapLoaderHorizonUserTask extends BitmapLoaderTask {

	protected ImageView imageViewUser;
	protected boolean show = false;
	
	public BitmapLoaderHorizonUserTask(Activity activity, ImageView imageViewContact,
			ImageView imageViewUser, Drawable defaultImage) {
		super(activity, imageViewContact, defaultImage);
		this.imageViewUser = imageViewUser;
	}
	
	@Override
	protected Void doInBackground(Long... contactId) {
		super.doInBackground(contactId);		
		// Only the first contact id is checked, the same one the parent used for the photo.
		show = CheckNumbers(contactId[0]);
				 
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(imageViewUser != null) {
			// INVISIBLE rather than GONE keeps the badge's space in the layout, so rows line up
			// whether it shows or not.
			if(show)
				imageViewUser.setVisibility(View.VISIBLE);
			else
				imageViewUser.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Reads the contact's phone rows and returns true at the first number that Session.IsAppUser
	 * accepts. It returns false when the activity is gone, the query gives no cursor, no number
	 * matches, or an exception is thrown. The finally block closes the cursor on each of these
	 * paths.
	 */
	public boolean CheckNumbers(long contactId) {
		Cursor phones = null;
		boolean show = false;
		try {
			if(ActivityNotNull()) {
				phones = GetActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
				if(phones != null) {
					while (phones.moveToNext()) {
						String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						if(Session.IsAppUser(number)) {
							show = true;
							break;
						}
					}
				} else {				
					return false;
				}
			} else {				
				return false;
			}	
		} catch(Exception ex) {
			show = false;
		} finally {
			if(phones != null && !phones.isClosed())
				phones.close();
		}
		return show;
	}
	
}
