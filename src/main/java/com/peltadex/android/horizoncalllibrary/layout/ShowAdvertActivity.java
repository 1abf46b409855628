/*
 * Shows a full-screen advert with its remaining units, expiry text and image, and can offer a call
 * button that unlocks after a five-second countdown. onCreate binds the views into static fields
 * and wires both buttons, and onResume fills them from the launching intent's extras. When the
 * showCall extra is true, onResume starts the countdown through showCallButton. startCountdown
 * chains one-second fades until zero sets callEnabled, and a tap on the enabled call button goes
 * through placeCall and closes the screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.manager.AppState;

import java.io.File;

public class ShowAdvertActivity extends StatisticsActivity {

	/**
	 * Set from resources in onCreate and shown on the call button once the countdown reaches zero.
	 */
	public static String callText;
	protected int startingUnits;
	protected int currentUnits;
	protected String imageFile;
	protected String expiration;
	protected int messageId;
	protected long advertId;
	protected boolean showCall;
	/**
	 * Stays false until startCountdown reaches zero, and the call button's click handler does
	 * nothing while it is false.
	 */
	protected boolean callEnabled = false;

	/**
	 * These are static, so every instance shares them, and onDestroy clears them only while they
	 * still belong to the instance being destroyed.
	 */
	protected static ImageView advertImage;
	protected static Button cancelButton;
	protected static TextView unitsValue;
	protected static TextView expirationView;
	protected static LinearLayout buttonSeparator;
	protected static Button callButton;

	{
		// An instance initializer sets the inherited field, so it holds this value before onCreate
		// runs.
		activityType = "O";
	}

	/**
	 * onResume reads the extras under these names, so a launcher must use the same keys for its
	 * values to be picked up.
	 */
	public static String messageIdKey = "EXTRA_MESSAGE_ID";
	public static String advertIdKey = "EXTRA_ADVERT_ID";
	public static String startingUnitsKey = "EXTRA_STARTING_UNITS";
	public static String currentUnitsKey = "EXTRA_CURRENT_UNITS";
	public static String imageFileKey = "EXTRA_IMAGE_FILE";
	public static String expirationKey = "EXTRA_EXPIRATION";
	public static String showCallKey = "EXTRA_SHOW_CALL";

	public void showCallButton()
	{
		buttonSeparator.setVisibility(View.VISIBLE);
		callButton.setVisibility(View.VISIBLE);
		// Calling is disabled again until a fresh five-second countdown ends, even if an earlier
		// countdown had already finished.
		callEnabled = false;
		startCountdown(callButton,5);
	}

	public void placeCall(int messageId, long advertId)
	{
		// When placeAppCall returns true the call is handled there, and nothing below runs.
		if (AdvertActivity.placeAppCall(this, messageId, advertId))
			return;

		// Otherwise the advert is marked consumed and the call screen is started with the number
		// from AppState.NumberFormatter, with the static flags on CallActivity and Session set
		// before startActivity.
		AppState.NumberFormatter.markAdvertConsumed(messageId, advertId);
		Intent intent = new Intent(this,CallActivity.class); 
		intent.putExtra("PhoneNumber", AppState.NumberFormatter.getPhoneNumber());
		intent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		CallActivity.createCallExtra = true;
		Session.setCallPending(true);
		startActivity(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.show_advert_fullscreen);
		callText = getResources().getString(ResourceIds.StringRes.Text_Call);

		//Get User Interface References
		advertImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewAdvert);
		cancelButton = (Button) findViewById(ResourceIds.IdRes.buttonCancel);
		unitsValue = (TextView) findViewById(ResourceIds.IdRes.textViewUnitsValue);
		expirationView = (TextView) findViewById(ResourceIds.IdRes.textViewExpirationDate);
		buttonSeparator = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutButtonSeperator);
		callButton = (Button) findViewById(ResourceIds.IdRes.buttonCall);

		//Set Click Listeners
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps made before the countdown finishes are ignored.
				if(callEnabled == true)
				{
				placeCall(messageId,advertId);
				finish();
				}
			}

		});
	}

	protected void onResume() {
		super.onResume();
		// Extras are read on every resume. A field keeps its previous value when its key is
		// absent. If showCall is true, each resume shows the button again, disables calling and
		// restarts the countdown.
		Bundle extras = getIntent().getExtras();

		// hasExtra is false when the intent carries no extras, so extras is only dereferenced when
		// it is non-null.
		if (getIntent().hasExtra(startingUnitsKey)) {
			startingUnits = extras.getInt(startingUnitsKey);
		}

		if(getIntent().hasExtra(currentUnitsKey)) 
		{
			currentUnits = extras.getInt(currentUnitsKey);
			// Units arrive in hundredths, so 250 is shown as 2.5.
			float decimalUnits = (float)currentUnits/100;
			unitsValue.setText(String.valueOf(decimalUnits));	
		}

		if(getIntent().hasExtra(imageFileKey)) 
		{
			imageFile = extras.getString(imageFileKey);
			File file = new File(imageFile);
			// When the file is missing, the image already on screen stays in place.
			if(file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				advertImage.setImageBitmap(bitmap);
			}
		}

		if(getIntent().hasExtra(ShowAdvertActivity.expirationKey)) 
		{
			expiration =  extras.getString(ShowAdvertActivity.expirationKey);
			expirationView.setText(expiration);
		}

		if (getIntent().hasExtra(messageIdKey)) {
			messageId = extras.getInt(messageIdKey);
		}

		if (getIntent().hasExtra(advertIdKey)) {
			advertId = extras.getLong(advertIdKey);
		}

		if(getIntent().hasExtra(showCallKey)) {
			showCall =  extras.getBoolean(showCallKey);
			if(showCall == true)
			{
				showCallButton();
			}
		}
	}

	protected void onDestroy() {
		// Only the instance whose image view is still in the static field clears them, so
		// references set by a newer instance survive the destroy of an older one.
		if (advertImage == findViewById(ResourceIds.IdRes.imageViewAdvert)) {
			advertImage = null;
			cancelButton = null;
			unitsValue = null;
			expirationView = null;
			buttonSeparator = null;
			callButton = null;
		}
		super.onDestroy();
	}

	/**
	 * Each step shows the remaining seconds and runs a 1000 ms fade, and the end listener calls
	 * this again with one second less. Starting at 5, the button reads 5, 4, 3, 2 and 1, then
	 * shows callText after about five seconds and enables calling.
	 */
	private void startCountdown(final Button button, final int seconds)
	{  

		if (seconds == 0)
		{
			button.setText(callText);
			callEnabled = true;
		}
		else 
		{
			button.setText(String.valueOf(seconds));

			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(1000); //You can manage the blinking time with this parameter
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					startCountdown(button, seconds-1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
			button.startAnimation(anim);
		}
	}
}
