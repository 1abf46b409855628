/*
 * Profile that sets a ProgressBar's progress value when the bar is shown.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarProfile extends BaseViewProfile
{
	protected int progress;
	
	/**
	 * Leaves progress at 0, so a shown bar is set back to 0 each time it is configured.
	 */
	public ProgressBarProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId, visibility);
	}
	
	public ProgressBarProfile(int viewId, int visibility, int progress) throws IllegalArgumentException
	{
		super(viewId,visibility);
		this.progress=progress;
	}
	
	@Override
	public void ApplyAttributes(View view)
	{
		((ProgressBar) view).setProgress(this.progress);
		
	}

}
