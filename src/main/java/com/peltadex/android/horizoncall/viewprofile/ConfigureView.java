/*
 * Applies a list of view profiles to the children of one row view, matching each profile to a
 * child by its view id.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.view.View;

import java.util.ArrayList;

public class ConfigureView
{
	protected View rowView;
	protected ArrayList<BaseViewProfile> viewProfiles;

	public ConfigureView(View rowView, ArrayList<BaseViewProfile> viewProfiles) throws IllegalArgumentException
	{
		if(rowView==null)
			throw new IllegalArgumentException("Row View cannot be null.");
		if(viewProfiles==null||viewProfiles.size()==0)
			throw new IllegalArgumentException("View Profiles cannot be null or empty.");
		
		this.rowView = rowView;
		this.viewProfiles = viewProfiles;
	}
	
	public void Run()
	{
		View child;
		for(BaseViewProfile viewProfile : viewProfiles)
		{
			child = rowView.findViewById(viewProfile.viewId);
			// Ids that are not found in this row are skipped silently, so one profile list can
			// serve rows that lack some children.
			if(child!=null)
				viewProfile.Configure(child);
		}
	}
}
