/*
 * Walks the user through five coach-mark panels stacked in one layout, with one shown at a time.
 * onCreate binds the panels, their next and skip buttons and two tutorial text views, and loads
 * the shared animations. It then formats the welcome text through Session and starts the welcome
 * text sliding down after one second and the first body text sliding in after four. Every panel
 * and button sends its click to onClick, which matches the view id and either advances one step or
 * finishes the activity. Moving forward hides the current panel, shows the next one and fades in
 * that panel's forward button.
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
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class TutorialActivity extends StatisticsActivity implements OnClickListener
{
	{
		// Runs as each instance is made, so onCreate records this screen's own type.
		activityType = "P";
	}
	
	protected RelativeLayout coachMark1Layout;
	protected Button nextButton1;
	protected Button skipButton1;
	protected RelativeLayout coachMark2Layout;
	protected Button nextButton2;
	protected Button skipButton2;
	protected RelativeLayout coachMark3Layout;
	protected Button nextButton3;
	protected Button skipButton3;
	protected RelativeLayout coachMark4Layout;
	protected Button nextButton4;
	protected Button skipButton4;
	protected RelativeLayout coachMark5Layout;
	protected Button finishButton;
	
	
	protected TextViewTutorial welcomeTextView;
	protected TextViewTutorial textView1;

	
	
	
	
	protected Animation slideDownAnimation;
	protected Animation slideInLeftAnimation;
	protected Animation slideInRightAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	
	/**
	 * startAnimation plays the fade at once on the button that switchView has just made visible,
	 * unlike the slide helpers, which wait for a start offset.
	 */
	protected void fadeIn(View inView)
	{
		inView.startAnimation(fadeInAnimation);
	}
	
	/**
	 * The Animation instance is shared, so each call rewrites its start offset; delay is in
	 * milliseconds. setAnimation only schedules the animation for the view's next draw rather than
	 * starting it now. onCreate passes 1000, so the welcome text drops in after one second.
	 */
	protected void slideDown(View inView, long delay)
	{
		slideDownAnimation.setStartOffset(delay);
		inView.setAnimation(slideDownAnimation);
		
		inView.animate().setStartDelay(delay).start();
	}
	
	/**
	 * GONE rather than INVISIBLE takes the old panel out of layout and stops it receiving taps, so
	 * only the new panel can move the flow on.
	 */
	protected void switchView(View outView, View inView)
	{
		outView.setVisibility(View.GONE);
		inView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses the same scheduling as slideDown; onCreate passes 4000, so the first body text slides
	 * in three seconds after the welcome text starts.
	 */
	protected void slideInRight(View inView, long delay)
	{
		slideInRightAnimation.setStartOffset(delay);
		inView.setAnimation(slideInRightAnimation);
		
		inView.animate().setStartDelay(delay).start();
	}

	@Override
	public void onClick(View inView) 
	{
		// A panel and its next button share each branch, so tapping anywhere on panel 1 works the
		// same as pressing next 1.
		int id = inView.getId();
		
		if (id == IdRes.coachMark1 || id == IdRes.buttonNext1)
		{
			switchView(coachMark1Layout, coachMark2Layout);
			fadeIn(nextButton2);
		}
		else if (id == IdRes.coachMark2 || id == IdRes.buttonNext2)
		{
			switchView(coachMark2Layout, coachMark3Layout);
			fadeIn(nextButton3);
		}
		else if (id == IdRes.coachMark3 || id == IdRes.buttonNext3)
		{
			switchView(coachMark3Layout, coachMark4Layout);
			fadeIn(nextButton4);
		}
		else if (id == IdRes.coachMark4 || id == IdRes.buttonNext4)
		{
			switchView(coachMark4Layout, coachMark5Layout);
			// Panel 5 carries the finish button instead of a next button, so this is the last
			// forward step.
			fadeIn(finishButton);
		}
		else if (id == IdRes.buttonSkip1 || id == IdRes.buttonSkip2
				|| id == IdRes.buttonSkip3 || id == IdRes.buttonSkip4)
		{
			finish();
		}
		else if (id == IdRes.coachMark5 || id == IdRes.buttonFinish)
		{
			finish();
		}
		
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the lookups below, or findViewById finds nothing and the
		// listener calls later fail on null views.
		setContentView(LayoutRes.coach_marks);
		
		coachMark1Layout = (RelativeLayout)findViewById (IdRes.coachMark1);
		coachMark2Layout = (RelativeLayout)findViewById (IdRes.coachMark2);
		coachMark3Layout = (RelativeLayout)findViewById (IdRes.coachMark3);
		coachMark4Layout = (RelativeLayout)findViewById (IdRes.coachMark4);
		coachMark5Layout = (RelativeLayout)findViewById (IdRes.coachMark5);
		
		skipButton1 = (Button) findViewById(IdRes.buttonSkip1);
		skipButton2 = (Button) findViewById(IdRes.buttonSkip2);
		skipButton3 = (Button) findViewById(IdRes.buttonSkip3);
		skipButton4 = (Button) findViewById(IdRes.buttonSkip4);
		
		welcomeTextView = (TextViewTutorial)findViewById(IdRes.textViewWelcome);
		textView1 = (TextViewTutorial)findViewById(IdRes.textView1);
		
		
		nextButton1 = (Button) findViewById(IdRes.buttonNext1);
		nextButton2 = (Button) findViewById(IdRes.buttonNext2);
		nextButton3 = (Button) findViewById(IdRes.buttonNext3);
		nextButton4 = (Button) findViewById(IdRes.buttonNext4);
		
		
		finishButton = (Button)findViewById (IdRes.buttonFinish);


		
		slideDownAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_down);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_in_left);
		slideInRightAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_slide_in_right);
		fadeInAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, AnimRes.tutorial_fade_out);
	

		// Reads the text the layout supplied and writes it back through Session.formatText, so the
		// screen shows the formatted form rather than the raw resource.
		String welcomeText = welcomeTextView.getText().toString();
		welcomeTextView.setText(Session.formatText(welcomeText));
		
		
		slideDown(welcomeTextView, 1000);
		slideInRight(textView1, 4000);

		// Every view gets this activity as its listener, and onClick tells them apart by id alone.
		skipButton1.setOnClickListener(this);
		skipButton2.setOnClickListener(this);
		skipButton3.setOnClickListener(this);
		skipButton4.setOnClickListener(this);
		
		
		coachMark1Layout.setOnClickListener(this);
		nextButton1.setOnClickListener(this);
		
		coachMark2Layout.setOnClickListener(this);
		nextButton2.setOnClickListener(this);
		
		coachMark3Layout.setOnClickListener(this);
		nextButton3.setOnClickListener(this);
		
		coachMark4Layout.setOnClickListener(this);
		nextButton4.setOnClickListener(this);
		
		coachMark5Layout.setOnClickListener(this);
		finishButton.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
