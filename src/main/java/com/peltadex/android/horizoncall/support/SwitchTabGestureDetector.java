/*
 * Turns horizontal flings into tab changes through MainActivity and wraps around between the first
 * and last Tabs constants. Flings that travel mostly vertically are ignored.
 */
package com.peltadex.android.horizoncall.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;

public class SwitchTabGestureDetector extends GestureDetector.SimpleOnGestureListener
{
	private final static String logTag = "SwitchTabGestureDector";
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		try {
			// Vertical travel over 250 pixels means the gesture is not a sideways swipe. When e1
			// or e2 is null this check is skipped, and the getX call below throws into the catch
			// block, which logs the exception.
			if(e1 != null && e2 != null && Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			int selectedTab = MainActivity.GetSelectedTab();

			// A right-to-left swipe of over 120 pixels at more than 200 pixels per second selects
			// the next tab. Moving past TAB_CONTACTS wraps, so 2 becomes 3 and then 0.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				selectedTab++;

				if(selectedTab > Tabs.TAB_CONTACTS)
				{
					selectedTab = Tabs.TAB_RECENTS;
				}

				MainActivity.SwitchTab(selectedTab);
			}
			else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				selectedTab--;

				if(selectedTab < Tabs.TAB_RECENTS)
				{
					selectedTab = Tabs.TAB_CONTACTS;
				}

				MainActivity.SwitchTab(selectedTab);

			}
		} catch (Exception e) {
			Session.logMessage(logTag, "Gesture's gone bad.", e);	
		}

		// Returns false even after switching tabs.
		return false;
	}

}
