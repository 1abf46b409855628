/*
 * Collects a short text message and hands it to QuickContactChooserActivity. onCreate loads the
 * animations, wires the send and cancel buttons, slides the edit area in and opens the keyboard
 * after 500 ms. It also prefills the input from "EXTRA_TEXT" when present. Sending non-blank text
 * hides the keyboard, slides the input away, opens the chooser with the text under "messageText"
 * through the static instance, and finishes this screen. Cancel hides the keyboard and finishes.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuickMessageActivity extends StatisticsActivity implements OnClickListener
{
	protected Animation slideDownAnim;
	protected Animation slideDownAwayAnim;
	protected Animation slideInLeftAnim;
	protected Animation slideInRightAnim;
	protected Animation fadeInAnim;
	protected Animation fadeOutAnim;

	protected RelativeLayout enterMessageLayout;
	protected TextView sendButtonLabel;
	protected Button cancelButton;
	protected LinearLayout editLayout;
	protected EditText messageInput;

	protected String messageText;

	/**
	 * Set in onCreate; openContactChooser reads the message text through it and starts the chooser
	 * from it.
	 */
	public static QuickMessageActivity instance;

	{
		activityType = "G";
	}

	public static void openContactChooser()
	{
		Intent i = new Intent(AppContext.context, QuickContactChooserActivity.class);
		// A fresh bundle holds only the message text; no extras of this activity are forwarded.
		Bundle b = new Bundle();
		b.putString("messageText", instance.getMessageText());
		i.putExtras(b);

		instance.startActivity(i);
	}

	public String getMessageText()
	{
		return messageText;
	}

	protected void animateViewDown(View v, long startDelay)
	{
		// Uses one shared Animation object, so its start offset is whatever the latest call set.
		slideDownAnim.setStartOffset(startDelay);
		v.setAnimation(slideDownAnim);
		v.animate().setStartDelay(startDelay).start();
	}

	protected void animateViewUp(View v, long startDelay)
	{
		slideDownAwayAnim.setStartOffset(startDelay);
		v.setAnimation(slideDownAwayAnim);
		v.animate().setStartDelay(startDelay).start();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		messageText = "";
		instance = this;
		setContentView(LayoutRes.quick_messages);

		slideDownAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_down);
		slideDownAwayAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_down_away);
		slideInLeftAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_in_left);
		slideInRightAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_in_right);
		fadeInAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_fade_out);

		enterMessageLayout = (RelativeLayout) findViewById(IdRes.enterMessageLayout);
		// Hides the layout when the slide-away ends, so it does not reappear once the animation
		// stops.
		slideDownAwayAnim.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				enterMessageLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation){}

			@Override
			public void onAnimationStart(Animation animation){}

		});

		messageInput = (EditText) findViewById(IdRes.editTextQuickMessage);
		final Activity activity = this;
		sendButtonLabel = (Button) findViewById(IdRes.buttonSendQuickMessage);
		sendButtonLabel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				messageText = messageInput.getText().toString();

				// Whitespace-only input counts as empty: messageText is reset to "" and nothing
				// else happens.
				if (StringUtils.hasText(messageText))
				{
					final InputMethodManager imm = (InputMethodManager)  ((Activity)activity). getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

					animateViewUp(enterMessageLayout, 500);

					// The chooser is started from a single worker thread that ends after this
					// task, while finish() runs at once on the UI thread. The start and the finish
					// are therefore not ordered relative to each other.
					ExecutorService executor = Executors.newSingleThreadExecutor();
				    executor.execute(new Runnable() {
						@Override
						public void run()
						{
							openContactChooser();
	                    }
				    });
					executor.shutdown();
					finish();
				}
				else
				{
					messageText = "";
				}
			}
		});

		cancelButton = (Button) findViewById(IdRes.buttonCancelQuickMessage);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final InputMethodManager imm = (InputMethodManager)  ((Activity)activity). getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
			    
				finish();
			}
		});

		editLayout = (LinearLayout) findViewById(IdRes.linearLayoutEditQuickMessage);
		// The edit area slides down after a one second delay.
		animateViewDown(editLayout, 1000);

		// A forced keyboard show is scheduled 500 ms ahead; shutdown() still lets this already
		// scheduled delayed task run under the executor's default policy.
		ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
		s.schedule(new Runnable(){
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) ((Activity)activity). getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(messageInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		}, 500, TimeUnit.MILLISECONDS);
		s.shutdown();
		
		// Unlike the contact chooser, a missing extras bundle is allowed here; only "EXTRA_TEXT"
		// is used, to prefill the input.
		final Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			if (extras.containsKey("EXTRA_TEXT"))
			{
				String text = extras.getString("EXTRA_TEXT");

				messageInput.setText(text);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Of the two ids checked, only buttonNext2 has an effect; it closes the screen.
		final int id = v.getId();

		if(id == IdRes.buttonSendQuickMessage){}
		else if(id == IdRes.buttonNext2)
		{
			finish();
		}
	}
}
