/*
 * Shows a sequence of welcome pages as fragments inside one frame of a host activity, which is
 * reached through a static instance. onCreate sets the layout, stores the instance, shows the
 * first page and records the welcome screen as seen. The static show methods add a page with an
 * enter and exit animation pair chosen by next. markSeenAndFinish records the flag again and
 * closes the host, and a back press uses it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.TransitionRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

public class WelcomeActivity extends StatisticsActivity
{
	{
		activityType = "V";
	}
	
	/**
	 * Cleared in onDestroy only while it still points at the destroyed activity, so a newer
	 * instance set by its own onCreate is kept.
	 */
	private static WelcomeActivity instance = null;
	
	/**
	 * Saves the flag even when no activity is live, so the screen counts as seen either way.
	 */
	protected static void markSeenAndFinish()
	{
		Settings2.setBoolean(SettingKey.HasSeenWelcomeScreen, true);
		
		if (instance != null)
		{
			instance.finish();
		}
	}
	
	protected static void showFragment(Fragment fragment, String tag, boolean next)
	{
		// instance must already be set by onCreate. add stacks the fragment over those in the
		// frame and removes only an earlier one with the same tag. 0, 0 means no pop animations.
		FragmentManager fragmentManager = instance.getFragmentManager();
		
		fragmentManager.executePendingTransactions();
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// Looked up after pending transactions are flushed, so a page added moments ago with the
		// same tag is found and removed instead of being duplicated.
		Fragment frag = fragmentManager.findFragmentByTag (tag);
		
		if (frag != null)
		{
			fragmentTransaction.remove (frag);
		}
		
		// next only chooses between the two enter and exit animation pairs; the add itself is the
		// same in both branches.
		if (next)
		{
		    fragmentTransaction.setCustomAnimations (TransitionRes.slide_in_left, TransitionRes.slide_out_right, 0, 0);
		    
		    fragmentTransaction.add (IdRes.frameLayoutWelcome, fragment, tag);
		}
		else 
		{
			fragmentTransaction.setCustomAnimations (TransitionRes.slide_in_right, TransitionRes.slide_out_left, 0, 0);
			
			fragmentTransaction.add (IdRes.frameLayoutWelcome, fragment, tag);
		}
		
		fragmentTransaction.commit();
	}
	
	public static void showWelcomeOne(boolean next)
	{
		showFragment (new WelcomeFragment(), "WelcomeOneFragmentTag", next);
	}
	
	public static void showWelcomeTwo(boolean next)
	{
		showFragment (new WelcomeTwoFragment(), "WelcomeTwoFragmentTag", next);
	}
	
	public static void showWelcomeThree(boolean next)
	{
		showFragment (new WelcomeThreeFragment(), "WelcomeThreeFragmentTag", next);
	}
	
	@Override
	public void onBackPressed()
	{
		// Records the flag and finishes before the default back handling runs.
		markSeenAndFinish();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.welcome);
		
		instance = this;
		
		Session.formatText(getResources().getString(StringRes.Text_Welcome));
		
		showWelcomeOne (true);
		
		// The flag is saved as soon as the first page is shown, so leaving by any route still
		// counts as seen.
		Settings2.setBoolean(SettingKey.HasSeenWelcomeScreen, true);
	}
}
