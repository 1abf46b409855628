/*
 * Profile that sets a Button's background to a drawable resource when the button is shown.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;
import android.widget.Button;

public class ButtonProfile extends BaseViewProfile
{
	protected int icon;
	
	/**
	 * Leaves icon at 0, which setBackgroundResource treats as removing the background.
	 */
	public ButtonProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId, visibility);
	}

	public ButtonProfile(int viewId, int visibility, int icon) throws IllegalArgumentException
	{
		super(viewId,visibility);
		this.icon = icon;
	}
	
	@Override
	public void ApplyAttributes(View view)
	{
		((Button) view).setBackgroundResource(icon);
	}

}
