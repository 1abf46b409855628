/*
 * Profile that sets a LinearLayout's background to a drawable resource when the layout is shown.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutProfile extends BaseViewProfile
{
	protected int icon;
	
	/**
	 * Leaves icon at 0, so applying the profile removes the layout's background.
	 */
	public LinearLayoutProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId, visibility);
	}
	
	public LinearLayoutProfile(int viewId, int visibility, int icon) throws IllegalArgumentException
	{
		super(viewId,visibility);
		this.icon = icon;
	}
	
	@Override
	public void ApplyAttributes(View view)
	{
		((LinearLayout) view).setBackgroundResource(icon);
	}

}
