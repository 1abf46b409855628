/*
 * Finds a photo for one contact on a background thread and puts it in an ImageView, provided that
 * view still shows the same item. doInBackground takes the contact id, loadContactPhoto tries the
 * contact's phone numbers in turn, and onPostExecute hands the bitmap to showPhoto. The view is
 * held through a WeakReference, and the tag captured at construction is compared again before
 * drawing, so a reused view does not receive another contact's photo.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;

import java.lang.ref.WeakReference;

/**
 *  Loads a selected contacts' photo. Performs changes on UI elements.
 */
public class ContactPhotoLoader extends BaseActivityTask
{
    private final WeakReference<ImageView> imageViewRef;
    private final String viewTag;
    
    public ContactPhotoLoader(Activity activity, ImageView imageView)
    {
    	super(activity, false);
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        // The tag is saved as text, or as an empty string when absent, so showPhoto can detect
        // that the view now shows another item.
        this.viewTag = imageView.getTag() == null ? "" : imageView.getTag().toString();
    }    
    
    
    /**
     * Queries the phone rows for the first id. For each number it tries a lookup by the normalized
     * number, then by its alternate form, then the photo stored for the contact id, and returns
     * the first bitmap found. Numbers that do not normalize to a long are skipped, any other
     * exception ends the search with null, and an open cursor is closed on every path.
     */
    protected Bitmap loadContactPhoto(Long... contactId) 
    {
    	Cursor phones = null;
    	
        try
        {
	    	// The id is appended directly into the selection text, and only the first vararg is
	    	// used.
	    	phones = ((Activity) weakActivity.get()).getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	    			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId[0], null, null);  
		    if (phones != null && phones.getCount() > 0)
		    {
		    	String phoneNumber;
		    	Bitmap bitmap;	    	
		        
	        	// Iterate through all the numbers and retrieve the photo
	            while (phones.moveToNext())
	            {
	    	    	phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    	    	try
	    			{
	    	    		String phoneNumberFormatted = Session.normalizePhoneNumber(phoneNumber);
	    				long phoneNumberLong = Long.parseLong(phoneNumberFormatted);
	    	    	
		                bitmap = Session.decodePhoto(Session.lookupPhoto(GetActivity(), phoneNumberLong));
						if (bitmap == null) 
			            {
							// Retry with the alternate form of the number
			            	bitmap = Session.decodePhoto(Session.lookupPhoto(GetActivity(), Session.toAlternateNumber(phoneNumberLong)));	            	
			            }
						if (bitmap == null) 
						{        	
							// Fall back to the photo stored for the contact id
				        	bitmap = Session.loadContactPhoto(GetActivity(), contactId[0].longValue(), true, true);  
			            }
			            if (bitmap != null) 
			            {
			            	return bitmap;
			            }
	    			}
	    			catch(NumberFormatException e)
	    			{
	    				// Skip numbers that cannot be parsed
	    			}
	            }
		    }
        }
        catch (Exception e)
        {
        }     
        finally
        {
	        if (phones != null && !phones.isClosed()) 
	        {
	            phones.close();
	        }  
        }
        
        return null;
    }  
    
    
	/**
	 * Once the image is processed, associates it to the imageView
	 */
    protected void showPhoto(Bitmap image) 
    {
    	// The photo is set only if the task is not cancelled, the view still exists and its
    	// current tag matches the saved one, ignoring case. A view with no tag never matches, even
    	// if it also had none at construction.
    	if(!this.isCancelled() && 
    			(this.imageViewRef != null) && 
    			(this.imageViewRef.get() != null) && 
    			(this.imageViewRef.get().getTag() != null) && 
    			(this.imageViewRef.get().getTag().toString() != null) && 
    			this.imageViewRef.get().getTag().toString().equalsIgnoreCase(this.viewTag) )
    	{
    		final ImageView imageView = this.imageViewRef.get();
    		final Bitmap photo = image;
    		final Activity current = (Activity) weakActivity.get();
    		if (photo != null && current != null) 
    		{
    			// The bitmap is posted to the activity's UI thread, so this method can be called
    			// from a background thread.
    			current.runOnUiThread(new Runnable() 
    			{
    			    public void run() 
    			    {			    	
    			    	imageView.setImageBitmap(photo);
    			    }
    			});
    		}
    	}
    }
    
    @Override
	protected Object doInBackground(Object... contactId) {		
		// A first argument that is not a Long throws ClassCastException here.
		return this.loadContactPhoto((Long) contactId[0]); // the task runs on a raw base: the id comes in an Object[]
	}
	
    @Override
	protected void onPostExecute(Object result) {
		this.showPhoto((Bitmap)result);
	}

}
