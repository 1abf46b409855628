/*
 * Profile that sets a TextView's text when the view is shown.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;
import android.widget.TextView;

public class TextViewProfile extends BaseViewProfile
{
	protected String message;
	
	/**
	 * Leaves message null, so setText receives null when the view is configured.
	 */
	public TextViewProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId, visibility);	
	}

	public TextViewProfile(int viewId, int visibility, String message) throws IllegalArgumentException
	{
		super(viewId,visibility);
		this.message=message;
	}
	
	@Override
	public void ApplyAttributes(View view)
	{
		((TextView) view).setText(message);
	}

}
