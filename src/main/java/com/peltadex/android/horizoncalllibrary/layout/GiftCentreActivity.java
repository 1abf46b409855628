/*
 * Shows the gift centre: three tabs that each swap their own fragment into
 * R.id.frameLayoutController, a sponsor-offer toggle stored in Settings2, and a back button.
 * onCreate looks up views, colours and labels into static fields. onResume then sets
 * HasUnseenGifts to false, may launch the tutorial once, turns the speakerphone on and wires every
 * listener. While the screen is resumed, proximity readings switch the speakerphone on or off, and
 * onPause unregisters the listener and turns the speaker off. The tab methods need
 * fragmentManager, which is set in onCreate and cleared in onDestroy.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;

public class GiftCentreActivity extends StatisticsActivity implements SensorEventListener {
	{
		// Runs as each instance is made, so onCreate records this screen's own type.
		activityType = "C1";
	}
	
	/**
	 * Views and values are held in static fields, written by each onCreate and shared by every
	 * instance of this activity.
	 */
	protected static Button backButton;
	protected static ToggleButton sponsorToggle;
	protected static AudioManager audioManager;
	protected static int colorBlack;
	protected static int colorRed;
	protected static LinearLayout activeTab;
	protected static LinearLayout completedTab;
	protected static LinearLayout howTab;
	protected static TextView activeText;
	protected static TextView completedText;
	protected static TextView howText;
	protected static String activeLabel;
	protected static String completedLabel;
	protected static String howLabel;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	private static final String TAG = GiftCentreActivity.class.getName(); 

	/**
	 * Set in onCreate and nulled in onDestroy; the three show methods check it, so a tab change
	 * after destruction does nothing.
	 */
	protected static FragmentManager fragmentManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_centre);
		fragmentManager = getFragmentManager();


		// Colours and labels are read once here and reused by selectTab, deselectTab and onResume.
		colorBlack = getResources().getColor(R.color.Black);
		colorRed = getResources().getColor(R.color.Red);
		backButton = (Button)findViewById(R.id.buttonBack);
		sponsorToggle = (ToggleButton)findViewById(R.id.toggleButtonShowSponsors);
		activeTab = (LinearLayout) findViewById(R.id.tabAdvertsActive);
		completedTab = (LinearLayout) findViewById(R.id.tabAdvertsCompleted);
		howTab = (LinearLayout) findViewById(R.id.tabAdvertsHow); 
		
		activeText = (TextView) findViewById(R.id.textViewActive);
		completedText = (TextView) findViewById(R.id.textViewCompleted);
		howText = (TextView) findViewById(R.id.textViewHow);
		
		activeLabel = getResources().getString(R.string.Text_Adverts_Active);
		completedLabel = getResources().getString(R.string.Text_Adverts_Completed);
		howLabel = getResources().getString(R.string.Text_Adverts_How);		
	}
	
	@Override
	protected void onDestroy(){
		fragmentManager = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {   

		// Stops proximity events while the screen is not in front, and turns the speakerphone off
		// so it does not stay on after leaving.
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		if(audioManager != null) {
			audioManager.setSpeakerphoneOn(false);
		}
		audioManager.setSpeakerphoneOn(false);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opening the screen counts as seeing the gifts, so the unseen flag is cleared on each
		// resume.
		Settings2.setBoolean(SettingKey.HasUnseenGifts, false);
		
		AppContext.refresh();
		
		// The call count is refreshed first so the tutorial check below uses the current number.
		Session.updateCallCount();
		int callCount = Session.getCallCount();

		boolean shouldShowTutorial = getResources().getBoolean(R.bool.Preference_Should_Show_Tutorial);

		boolean isTutorialCompleted = Settings2.getBoolean(SettingKey.HasSeenGiftCentreTutorial);		
		
		// The tutorial starts only when all three conditions hold. For example, with 2 calls made,
		// the resource flag true and HasSeenGiftCentreTutorial false, it starts and the flag is
		// stored as true, so later resumes skip it. With 0 calls it waits.
		if (callCount > 0 && shouldShowTutorial && !isTutorialCompleted) {
			startTutorial();
			Settings2.setBoolean(SettingKey.HasSeenGiftCentreTutorial, true);			
		}

		boolean isSponsorOffersEnabled = Settings2.getBoolean(SettingKey.ShowSponsorOffers);

		// Sets the toggle from the stored value on each resume, which keeps it in step with the
		// click handler below that flips the stored value.
		sponsorToggle.setChecked(isSponsorOffersEnabled);

		audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		// Volume keys adjust the voice-call stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The speakerphone starts on; onSensorChanged may then turn it off when the proximity
		// sensor reads 0.
		audioManager.setSpeakerphoneOn(true);

		showActiveAdverts();
		activeText.setText(activeLabel);
		completedText.setText(completedLabel);
		howText.setText(howLabel);
		
		// Each tab listener shows its fragment, then underlines and reddens its own label and
		// resets the other two to plain black.
		activeTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showActiveAdverts();
				selectTab(activeText);
				deselectTab(completedText);
				deselectTab(howText);
				
			}
		});
		
		completedTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showConsumedAdverts();
				deselectTab(activeText);
				selectTab(completedText);
				deselectTab(howText);				
			}
		});
		
		howTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHowAdverts();
				deselectTab(activeText);
				deselectTab(completedText);
				selectTab(howText);				
			}
		});
		
		// Runs the active tab's listener, so each resume reopens on the active tab with matching
		// label styles.
		activeTab.callOnClick();

		// Registered on resume and unregistered in onPause, so readings arrive only while the
		// screen is resumed.
		if(sensorManager != null) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		}

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sponsorToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the inverse of the saved value rather than reading the button, so a saved
				// true becomes false. This matches the button's own state because onResume set the
				// button from the same setting.
				boolean isSponsorOffersEnabled = Settings2.getBoolean(SettingKey.ShowSponsorOffers);
				Settings2.setBoolean(SettingKey.ShowSponsorOffers, !isSponsorOffersEnabled);
			}
		});		
	}
	
	protected void selectTab(TextView textView){
		// setPaintFlags replaces every paint flag with just the underline; deselectTab sets them
		// back to 0.
		textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textView.setTextColor(colorRed);
	}
	
	protected void deselectTab(TextView textView){		
		textView.setPaintFlags(0);
		textView.setTextColor(colorBlack);
	}	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A proximity reading of 0 means something is close to the sensor, so the speaker is turned
	 * off; any other value turns it back on. On devices where DeviceQuirks.isSghM919Device() is
	 * true, the reading is ignored and the window is only forced out of full screen. Any exception
	 * is logged rather than thrown.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try{
			if(DeviceQuirks.isSghM919Device()){
				setForceNotFullscreen(true);
			}
			else{
			
				if (event.values[0] == 0) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					audioManager.setSpeakerphoneOn(true);
				}
			}
		}
		catch(Exception ex){
			Session.logError(TAG, "Proximity Sensor Error.", ex);
		}
	}
	
	/**
	 * Sets one of the two window flags and clears the other, so this method never leaves
	 * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN both set.
	 */
	public void setForceNotFullscreen( boolean forceNotFullscreen )
	{
		if ( forceNotFullscreen )
		{
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}
		else
		{
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
		}
	}
	
	public void startTutorial() {

		startActivity(new Intent(this, GiftCentreTutorialActivity.class));

	}
	
	/**
	 * Whether or not a fragment with this tag exists, the frame's content is replaced by a new
	 * ActiveAdvertsFragment, so each call builds a fresh fragment. The transaction is not added to
	 * the back stack, so the logged count does not grow. commitAllowingStateLoss lets it commit
	 * even after state has been saved, but the change can then be lost if the activity is
	 * restored.
	 */
	public void showActiveAdverts(){

		if (fragmentManager != null) {

			Session.logDebug(TAG, "BackStack Count: " + fragmentManager.getBackStackEntryCount());

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			if (fragmentManager.findFragmentByTag("ActiveAdvertsTag") == null) {
				transaction.replace(R.id.frameLayoutController, new ActiveAdvertsFragment(), "ActiveAdvertsTag");

			} else {
				transaction.replace(R.id.frameLayoutController, new ActiveAdvertsFragment(), "ActiveAdvertsTag");

			}
		
			transaction.commitAllowingStateLoss();
		}
		
	}	

	/**
	 * Works like showActiveAdverts, with a new ConsumedAdvertsFragment under the tag
	 * ConsumedAdvertsTag.
	 */
	public void showConsumedAdverts(){		

		if (fragmentManager != null) {

			Session.logDebug(TAG, "BackStack Count: " + fragmentManager.getBackStackEntryCount());

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			if (fragmentManager.findFragmentByTag("ConsumedAdvertsTag") == null) {
				transaction.replace(R.id.frameLayoutController, new ConsumedAdvertsFragment(), "ConsumedAdvertsTag");
			} else {
				transaction.replace(R.id.frameLayoutController, new ConsumedAdvertsFragment(), "ConsumedAdvertsTag");
			}

			transaction.commitAllowingStateLoss();
		}
		
	}
	
	/**
	 * Works like showActiveAdverts, with a new AdvertsHelpFragment under the tag AdvertsHowTag.
	 */
	public void showHowAdverts(){		

		if (fragmentManager != null) {

			Session.logDebug(TAG, "BackStack Count: " + fragmentManager.getBackStackEntryCount());

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			if (fragmentManager.findFragmentByTag("AdvertsHowTag") == null) {
				transaction.replace(R.id.frameLayoutController, new AdvertsHelpFragment(), "AdvertsHowTag");
			} else {
				transaction.replace(R.id.frameLayoutController, new AdvertsHelpFragment(), "AdvertsHowTag");
			}

			transaction.commitAllowingStateLoss();
		}
		
	}

}
