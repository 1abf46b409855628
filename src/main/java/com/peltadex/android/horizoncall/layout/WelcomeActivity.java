/*
 * Runs a welcome screen that shows a sequence of fragments inside one frame layout. onCreate
 * stores the live activity in a static field, which the static Show methods and Close read, so
 * those methods only work after onCreate has run. Each Show method passes a new fragment and its
 * own tag to ShowFragment, which builds a transaction with slide animations. The preference that
 * marks the welcome screen as seen is set both on creation and in Close.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncalllibrary.layout.WelcomeFragment;
import com.peltadex.android.horizoncalllibrary.layout.WelcomeThreeFragment;
import com.peltadex.android.horizoncalllibrary.layout.WelcomeTwoFragment;

public class WelcomeActivity extends FragmentActivity {
	
	
	private static final String WelcomeOneFragmentTag = "WelcomeOneFragmentTag";
	private static final String WelcomeTwoFragmentTag = "WelcomeTwoFragmentTag";
	private static final String WelcomeThreeFragmentTag = "WelcomeThreeFragmentTag";
	private static WelcomeActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		// This must be set before ShowWelcomeOne below, because ShowFragment reads the fragment
		// manager through instance.
		WelcomeActivity.instance = this;

		String welcomeText = getResources().getString(R.string.Text_Welcome);
		Session.ReplaceAppName(welcomeText);

		// Only a fresh start adds the first page; when the activity is recreated, the fragment
		// manager restores whatever was shown.
		if(savedInstanceState == null)
		{
			ShowWelcomeOne();
		}
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
	}
	
	public static void ShowWelcomeOne()
	{
		ShowFragment(new WelcomeFragment(),WelcomeActivity.WelcomeOneFragmentTag);
	}
	
	public static void ShowWelcomeTwo()
	{
		ShowFragment(new WelcomeTwoFragment(),WelcomeActivity.WelcomeTwoFragmentTag);
	}
	
	public static void ShowWelcomeThree()
	{
		ShowFragment(new WelcomeThreeFragment(),WelcomeActivity.WelcomeThreeFragmentTag);
	}
	
	public static void SetPage(int page)
	{

	}
	
	public static void NextPage()
	{

	}

	protected static void ShowFragment(Fragment newFragment, String fragmentTag)
	{
		FragmentManager fragmentManager = instance.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.transition.slide_in_right, R.transition.slide_out_left);
		
		// If a fragment with this tag is already attached, the transaction removes it and does not
		// add the new fragment; otherwise the new fragment is added under the tag.
		Fragment oldFragment = fragmentManager.findFragmentByTag(fragmentTag);
		
		// Was the Old fragment being displayed
		if(oldFragment == null)
		{	
			fragmentTransaction.add(R.id.frameLayoutWelcome, newFragment,fragmentTag);
		}
		else
		{			
			fragmentTransaction.remove(oldFragment);
		}
				
		fragmentTransaction.commit();
	}
	
	
	@Override
	public void onBackPressed() {
		Close();
		super.onBackPressed();
	}
	
	protected static void Close()
	{
	   	Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
	   	if(instance != null)
	   	{	   	
	   		instance.finish();
	   	}		
	}
}
