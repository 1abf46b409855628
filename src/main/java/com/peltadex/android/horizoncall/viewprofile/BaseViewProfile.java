/*
 * Describes how one child view should be shown: a checked visibility plus attributes that each
 * subclass supplies, applied through Configure.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;

public abstract class BaseViewProfile
{
	protected int viewId;
	protected int visibility;

	public abstract void ApplyAttributes(View view);
	
	public BaseViewProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		if(visibility!=View.VISIBLE &&visibility!=View.GONE&&visibility!=View.INVISIBLE)
			throw new IllegalArgumentException("Invalid visibility value.");
		
		this.viewId = viewId;
		this.visibility = visibility;
	}
	
	/**
	 * Final, so subclasses only supply ApplyAttributes, and attributes are skipped for GONE and
	 * INVISIBLE views.
	 */
	public final void Configure(View view)
	{
		view.setVisibility(visibility);
		if(this.visibility == View.VISIBLE)
		{
			ApplyAttributes(view);
		}
	}
}
