/*
 * Profile that sets an ImageButton's background to a drawable resource when the button is shown.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;
import android.widget.ImageButton;

public class ImageButtonProfile extends BaseViewProfile
{
	protected int icon;

	/**
	 * Height and width are not stored, and as with the two-argument form icon stays 0, so applying
	 * the profile removes the background.
	 */
	public ImageButtonProfile(int viewId, int visibility, int height, int width) throws IllegalArgumentException
	{
		super(viewId, visibility);
	}

	public ImageButtonProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId,visibility);
	}
	
	public ImageButtonProfile(int viewId, int visibility, int icon) throws IllegalArgumentException
	{
		super(viewId,visibility);
		this.icon = icon;
	}
	
	@Override
	public void ApplyAttributes(View view)
	{
		((ImageButton) view).setBackgroundResource(icon);
	}

}
