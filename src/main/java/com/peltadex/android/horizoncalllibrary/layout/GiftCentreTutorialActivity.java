/*
 * Walks the user through four coach-mark panels in order. onCreate binds the panels, their buttons
 * and the animations, and makes this activity the click listener for all eight views. onClick uses
 * the clicked view's id to decide the step: tapping a panel or its button hides that panel, shows
 * the next one and fades in the next panel's button. The fourth step closes the screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class GiftCentreTutorialActivity extends StatisticsActivity implements OnClickListener {
	{
		// Runs as each instance is made, so onCreate records this screen's own type.
		activityType = "D1";
	}
	
	protected RelativeLayout coachMark1;
	protected RelativeLayout coachMark2;
	protected RelativeLayout coachMark3;
	protected RelativeLayout coachMark4;
	protected Button nextButton1;
	protected TextViewTutorial tutorialText;
	protected Button nextButton2;
	protected Button nextButton3;
	protected Button finishButton;
	
	protected Animation slideDownAnimation;
	protected Animation slideInLeftAnimation;
	protected Animation slideInRightAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_marks_gift_centre);

		coachMark1 = (RelativeLayout) findViewById(R.id.coachMark1);
		coachMark2 = (RelativeLayout) findViewById(R.id.coachMark2);
		coachMark3 = (RelativeLayout) findViewById(R.id.coachMark3);
		coachMark4 = (RelativeLayout) findViewById(R.id.coachMark4);


		tutorialText = (TextViewTutorial) findViewById(R.id.textView1);
		nextButton1 = (Button) findViewById(R.id.buttonNext1);
		nextButton2 = (Button) findViewById(R.id.buttonNext2);
		nextButton3 = (Button) findViewById(R.id.buttonNext3);
		finishButton = (Button) findViewById(R.id.buttonFinish);

		// Animations are loaded once per creation and kept in fields for reuse.
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_down);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_in_left);
		slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_slide_in_right);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_fade_out);

		// Each panel and its button share one listener, so tapping either advances the same step.
		coachMark1.setOnClickListener(this);
		nextButton1.setOnClickListener(this);

		coachMark2.setOnClickListener(this);
		nextButton2.setOnClickListener(this);

		coachMark3.setOnClickListener(this);
		nextButton3.setOnClickListener(this);

		coachMark4.setOnClickListener(this);
		finishButton.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	public void onClick(View v) {
		// The id decides the step. For example, tapping buttonNext1 hides coachMark1, shows
		// coachMark2 and fades in buttonNext2, while coachMark4 or buttonFinish closes the
		// tutorial. Ids from any other view match no branch and do nothing.
		int viewID = v.getId();

		if (viewID == R.id.coachMark1 || viewID == R.id.buttonNext1) {
			switchView(coachMark1, coachMark2);
			startFadeIn(nextButton2);
		} else if (viewID == R.id.coachMark2 || viewID == R.id.buttonNext2) {			
			switchView(coachMark2, coachMark3);
			startFadeIn(nextButton3);
		} else if (viewID == R.id.coachMark3 || viewID == R.id.buttonNext3) {
			switchView(coachMark3, coachMark4);
			startFadeIn(finishButton);
		} else if (viewID == R.id.coachMark4 || viewID == R.id.buttonFinish) {
			finish();
		}

	}

	/**
	 * The same fadeInAnimation object is started on each button in turn.
	 */
	protected void startFadeIn(View view) {
		view.startAnimation(fadeInAnimation);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden panel no longer takes up layout space.
	 */
	protected void switchView(View outView, View inView) {
		outView.setVisibility(View.GONE);
		inView.setVisibility(View.VISIBLE);
	}	

}
