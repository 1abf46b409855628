/*
 * Profile that sets an AnimationDrawable as a LinearLayout's background and starts it when the
 * layout is shown; with no animation it changes only the visibility.
 */
package com.peltadex.android.horizoncall.viewprofile;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutAnimationProfile extends BaseViewProfile
{
	AnimationDrawable animation;

	public LinearLayoutAnimationProfile(int viewId, int visibility) throws IllegalArgumentException
	{
		super(viewId, visibility);
	}

	public LinearLayoutAnimationProfile(int viewId, int visibility, AnimationDrawable animation) throws IllegalArgumentException
	{
		super(viewId, visibility);
		this.animation = animation;
	}

	@Override
	@SuppressLint("NewApi")
	public void ApplyAttributes(View view)
	{
		if(animation!=null)
		{
			// setBackground exists from API 16, so older devices use setBackgroundDrawable, and
			// this branch is why the lint check is suppressed.
			if (android.os.Build.VERSION.SDK_INT >=16)
				((LinearLayout) view).setBackground(animation);
			else
				((LinearLayout) view).setBackgroundDrawable(animation);
			
			animation.start();
		}
	}

}
