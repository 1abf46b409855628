/*
 * Shows a gift popup with a two-step open: the first tap on the present, title, open text or
 * background plays the open animation, hides the top present and changes the open text, and the
 * next tap opens the gift centre screen and finishes. The close text finishes the popup at any
 * time. The opened flag carries the state between taps.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;

public class AdvertPopupActivity extends StatisticsActivity {

	protected static final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
		}
	};
	
	protected RelativeLayout mainLayout;
	protected TextView titleView;
	protected TextView openButton;
	protected TextView closeButton;
	protected ImageView topPresentImage;
	protected ImageView bottomPresentImage;
	
	protected Animation openGiftAnimation;
	protected Animation slideDownAnimation;
	protected Animation slideDownAwayAnimation;
	protected Animation slideInLeftAnimation;
	protected Animation slideInRightAnimation;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	/**
	 * Static, reloaded from resources in each onCreate before any tap can use it.
	 */
	protected static String goToGiftCentreText;

	public static final String className = AdvertPopupActivity.class.getName();
	public static String CHOOSE_CONTACT_EXTRA = "EXTRA_CHOOSE_CONTACT";

	{
		// An instance initializer, so activityType is set again for every popup instance.
		activityType = "H1";
	}

	/**
	 * false until the first tap; it decides whether openGift animates or moves on to the gift
	 * centre.
	 */
	protected boolean opened = false;
	
	
	protected void openGift() {
		if(!opened) {
			// The view is set to GONE right after its animation starts.
			topPresentImage.startAnimation(openGiftAnimation);
			topPresentImage.setVisibility(View.GONE);
			
			openButton.setText(goToGiftCentreText);
			
			opened = true;
		} else {
			AppContext.openScreen(AppContext.giftCentreScreen);
			this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.LayoutRes.advert_popup);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && this.getIntent().hasExtra(CHOOSE_CONTACT_EXTRA)) {
			extras.getBoolean(CHOOSE_CONTACT_EXTRA);
		}
		
		goToGiftCentreText = getResources().getString(ResourceIds.StringRes.Text_Go_To_Gift_Centre);
		
		mainLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.relativeLayoutMain);
		titleView = (TextView) findViewById(ResourceIds.IdRes.textViewTitle);
		openButton = (TextView) findViewById(ResourceIds.IdRes.textViewOpen);
		closeButton = (TextView) findViewById(ResourceIds.IdRes.textViewClose);
		topPresentImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewPresentTop);
		bottomPresentImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewPresentBottom);
		
		openGiftAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.open_gift);
		slideDownAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_slide_down);
		slideDownAwayAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_slide_down_away);
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_slide_in_left);
		slideInRightAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_slide_in_right);
		fadeInAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.quick_message_fade_out);
		
		// All five tap targets call openGift, so a tap anywhere moves the two-step sequence
		// forward.
		topPresentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGift();
			}			
		});
		
		bottomPresentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGift();
			}			
		});
				
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGift();
			}			
		});

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGift();
			}			
		});
		
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGift();
			}			
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the popup without opening the gift, whatever the state.
				finish();
			}			
		});

	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
}
