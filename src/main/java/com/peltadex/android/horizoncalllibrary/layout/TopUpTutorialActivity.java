/*
 * Shows the top-up coach mark from the shared coach-marks layout and hides the other coach mark.
 * The welcome text is localized in place through Session.localize, and tapping either the coach
 * mark or the finish button closes the screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class TopUpTutorialActivity extends StatisticsActivity implements View.OnClickListener
{
	{
		// An instance initializer sets the inherited field before onCreate runs.
		activityType = "R1";
	}
	
	protected RelativeLayout topUpCoachMark;
	protected RelativeLayout coachMark1;
	protected TextViewTutorial welcomeText;
	protected Button finishButton;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The overlay and the finish button share this listener, so the view id decides what
		// happens, and any other id is ignored.
		if(id == ResourceIds.IdRes.topUpCoachMark || id == ResourceIds.IdRes.buttonFinish)
		{
			finish();
		}

	}

	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(ResourceIds.LayoutRes.coach_marks);
		topUpCoachMark = (RelativeLayout)findViewById(ResourceIds.IdRes.topUpCoachMark);
		topUpCoachMark.setVisibility(View.VISIBLE);
		coachMark1 = (RelativeLayout)findViewById(ResourceIds.IdRes.coachMark1);
		coachMark1.setVisibility(View.GONE);
		welcomeText = (TextViewTutorial)findViewById(ResourceIds.IdRes.topUpTextViewWelcome);
		
		finishButton = (Button)findViewById(ResourceIds.IdRes.buttonFinish);
		// The text already set in the layout is passed to Session.localize and replaced by the
		// result.
		String text = welcomeText.getText().toString();
		welcomeText.setText(Session.localize(text));
		welcomeText.setVisibility(View.VISIBLE);
		
		topUpCoachMark.setOnClickListener(this);
		finishButton.setOnClickListener(this);

	}
	
	protected void onResume() {
		super.onResume();
	}
}
