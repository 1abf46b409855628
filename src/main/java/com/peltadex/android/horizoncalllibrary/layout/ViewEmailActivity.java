/*
 * Shows one message in three text views. onCreate binds the views and a back button that closes
 * the screen. onResume then fills the views from the launching intent's "ExtraTitle",
 * "ExtraSubject" and "ExtraBody" extras each time the screen comes forward, so it relies on
 * onCreate having bound them first.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class ViewEmailActivity extends StatisticsActivity
{
	{
		// Sets the inherited activityType to "R" before onCreate runs.
		activityType="R"; 
	}
	
	protected static TextView titleView;
	protected static TextView subjectView;
	protected static TextView bodyView;
	protected static Button backButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_email);
		
		titleView =(TextView)findViewById(R.id.textViewTitle);
		subjectView =(TextView)findViewById(R.id.textViewSubject);
		bodyView =(TextView)findViewById(R.id.textViewBody);
		// Lets a long body scroll inside its own view.
		bodyView.setMovementMethod(new ScrollingMovementMethod());
		
		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		
		// A missing extra leaves its view showing the layout's own text.
		if(extras != null)
		{
			if (getIntent().hasExtra("ExtraTitle"))
			{
				String title = extras.getString("ExtraTitle");
				titleView.setText(title);			
			}
			
			if (getIntent().hasExtra("ExtraSubject"))
			{
				String subject = extras.getString("ExtraSubject");
				subjectView.setText(subject);			
			}
			
			if (getIntent().hasExtra("ExtraBody"))
			{
				String body = extras.getString("ExtraBody");
				// HTML ignores plain newlines, so they become <br/> before parsing; "Hi\nBye" then
				// shows on two lines.
				bodyView.setText(Html.fromHtml(body.replace("\n", "<br/>")));			
			}
		}
	}
}
