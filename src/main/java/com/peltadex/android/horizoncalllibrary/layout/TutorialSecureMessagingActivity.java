/*
 * Runs a two-panel coach-mark tutorial for secure messaging. onCreate binds both panels with their
 * next and skip buttons, loads the shared animations, and routes all six clickable views to
 * onClick. Tapping panel one or its next button hides that panel, shows panel two and fades in
 * panel two's next button. Any skip button, or panel two or its next button, finishes the
 * activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class TutorialSecureMessagingActivity extends StatisticsActivity implements OnClickListener
{
	{
		// Runs as each instance is made, so onCreate records this screen's own type.
		activityType = "R2";
	}
	
	protected RelativeLayout coachMark1Layout;
	protected Button nextButton1;
	protected Button skipButton1;
	protected RelativeLayout coachMark2Layout;
	protected Button nextButton2;
	protected Button skipButton2;

	protected TextViewTutorial secureMessagingTextView;

	protected Animation slideDownAnimation;
	protected Animation slideInLeftAnimation;
	protected Animation slideInRightAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	
	protected void fadeIn(View inView)
	{
		// startAnimation plays the fade at once, on the button that switchView has just made
		// visible.
		inView.startAnimation(fadeInAnimation);
	}
	
	protected void switchView(View outView, View inView)
	{
		// GONE frees the old panel's space and stops it taking taps, so only the panel now shown
		// can move the flow on.
		outView.setVisibility(View.GONE);
		inView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View inView) 
	{
		int id = inView.getId();
		
		// Panel one and its next button share this branch, so a tap anywhere on the panel advances
		// the tutorial.
		if (id == IdRes.coachMarkSecureMessaging1 || id == IdRes.buttonNextSecureMessaging1)
		{
			switchView(coachMark1Layout, coachMark2Layout);
			fadeIn(nextButton2);
		}
		else if (id == IdRes.buttonSkipSecureMessaging1 || id == IdRes.buttonSkipSecureMessaging2)
		{
			finish();
		}
		else if (id == IdRes.coachMarkSecureMessaging2 || id == IdRes.buttonNextSecureMessaging2)
		{
			finish();
		}
		
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// This must come before the lookups below, since they search this layout; an id missing
		// from it would leave a null field, and the listener call on that field would fail.
		setContentView(LayoutRes.coach_marks_secure_messaging);
		
		coachMark1Layout = (RelativeLayout)findViewById (IdRes.coachMarkSecureMessaging1);
		coachMark2Layout = (RelativeLayout)findViewById (IdRes.coachMarkSecureMessaging2);
		
		skipButton1 = (Button) findViewById(IdRes.buttonSkipSecureMessaging1);
		skipButton2 = (Button) findViewById(IdRes.buttonSkipSecureMessaging2);
		
		secureMessagingTextView = (TextViewTutorial)findViewById(IdRes.textViewSecureMessaging1);
		
		nextButton1 = (Button) findViewById(IdRes.buttonNextSecureMessaging1);
		nextButton2 = (Button) findViewById(IdRes.buttonNextSecureMessaging2);
		
		slideDownAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_down);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_in_left);	
		slideInRightAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_in_right);
		fadeInAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_fade_out);
	
		// Skip buttons on both panels reach the same branch in onClick, which finishes the
		// activity.
		skipButton1.setOnClickListener(this);
		skipButton2.setOnClickListener(this);
		
		coachMark1Layout.setOnClickListener(this);
		nextButton1.setOnClickListener(this);
		
		coachMark2Layout.setOnClickListener(this);
		nextButton2.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
