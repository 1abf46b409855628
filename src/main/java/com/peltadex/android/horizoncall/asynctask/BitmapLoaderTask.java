/*
 * Loads a contact photo off the UI thread and puts it into an ImageView. It guards against
 * recycled views by keeping the view's tag from construction and comparing it when the result
 * arrives. Any miss, whether the view was reused, the task was cancelled or no photo was found,
 * shows the default drawable. No progress dialog is created.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.peltadex.android.horizoncall.Session;

public class BitmapLoaderTask extends AbstractWeakReferenceAsyncTask<Long, Void, Void> { 

    private final String imageViewId;
    private ImageView imageViewContact;
    private final Drawable defaultImage;
    protected Bitmap bitmap = null;

	public BitmapLoaderTask(Activity activity, ImageView imageViewContact, Drawable defaultImage) {
		super(activity, false);
        this.imageViewContact = imageViewContact;
        // The view must already carry a tag. Its string form identifies which contact the view was
        // showing when the task began.
        this.imageViewId = imageViewContact.getTag().toString();
        this.defaultImage = defaultImage;
	}
	
	@Override
	protected Void doInBackground(Long... contactId) {
		bitmap = Session.LoadContactPhoto(GetActivity(), contactId[0]);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// super.onPostExecute is not called, and with no progress dialog created there is nothing
		// for it to cancel.
		if (imageViewContact != null) {
			// The view has been reused for another contact; do not show this bitmap on it.
			if(!imageViewContact.getTag().toString().equalsIgnoreCase(imageViewId)) {
				imageViewContact.setImageDrawable(defaultImage);
				return;
			}
			// A cancelled task shows the default image even when the photo did load.
			if (this.isCancelled())
                bitmap = null;
			if (bitmap != null)
				imageViewContact.setImageBitmap(bitmap);
			else
				imageViewContact.setImageDrawable(defaultImage);
		}
	}
}
