/*
 * Runs a registration wizard that swaps one fragment at a time into a single container. There are
 * four screens: start (step 0), phone entry (step 1), code entry (step 2) and details (step 3).
 * The static step tracks which screen is showing so that Back can walk one screen backward. A
 * two-minute countdown is kept in a static field so it survives activity recreation. On each tick
 * it pushes the remaining time to the phone and code fragments. Those fragments and other callers
 * drive the wizard through the static instance, which is set in onCreate and cleared in onDestroy.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

public class NewRegisterActivity extends StatisticsActivity {
	{
		// An instance initializer, so it runs for every new activity object before onCreate.
		activityType = "G1";
	}

	protected static RegisterTimer registerTimer = null;
	protected static NewRegisterActivity instance = null;
	protected static int step = 0;
	public static String pendingPhone = "";
	public static String phoneNumber = "";
	private static boolean secondaryFlow = false;
	
	/**
	 * Read once, when the class is initialised, so AppContext must already have its instance by
	 * the time this class is first used.
	 */
	protected final static boolean isShrinkWrapped = AppContext.getInstance().getResources().getBoolean(ResourceIds.BoolRes.isShrinkWrapped);

	/**
	 * Skips the toast when the activity is null or finishing.
	 */
	public static void showToast(Activity activity, int id){
		if(activity != null && !activity.isFinishing()){
			Toast result = Toast.makeText(activity, id, Toast.LENGTH_LONG); 
			result.setDuration(Toast.LENGTH_LONG);
			result.show();
		}
	}

	/**
	 * Does nothing without a live instance. Forward moves use slide_in_left/slide_out_right and
	 * backward moves use slide_in_right/slide_out_left; the zeros leave the pop animations unset.
	 */
	protected static void replaceFragment(Fragment fragment, String tag, boolean forward){
		if(instance != null){
			FragmentManager fragmentManager = instance.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if(forward){
				fragmentTransaction.setCustomAnimations(ResourceIds.TransitionRes.slide_in_left, ResourceIds.TransitionRes.slide_out_right, 0, 0);
				fragmentTransaction.replace(ResourceIds.IdRes.frameLayoutRegister, fragment, tag);
			} else {
				fragmentTransaction.setCustomAnimations(ResourceIds.TransitionRes.slide_in_right, ResourceIds.TransitionRes.slide_out_left, 0, 0);
				fragmentTransaction.replace(ResourceIds.IdRes.frameLayoutRegister, fragment, tag);
			}
			// A plain commit throws IllegalStateException if it runs after the activity's state
			// has been saved.
			fragmentTransaction.commit();		
		}
	}
	
	
	/**
	 * Also passes the number on to the code-entry fragment's text.
	 */
	public static void setPhoneNumber(String number){
		phoneNumber = number;
		RegisterCodeFragment.setCodeText(phoneNumber);
	}
	
	public static void setSecondaryFlow(boolean flag){
		secondaryFlow = flag;
	}
	
	/**
	 * 120000 ms with a 1000 ms interval gives about 120 ticks over two minutes. running becomes
	 * true only when the first tick arrives, not when start is called, and onFinish sets it back
	 * to false.
	 */
	protected static class RegisterTimer extends CountDownTimer {
		protected boolean running = false;
		protected Activity activity = null;
		
		public RegisterTimer(Activity instance){
			super(120000, 1000);
			activity = instance;
		}
		
		public boolean isRunning(){
			return running;
		}
		
		@Override
		public void onFinish() {
			running = false;
			// activity is rebound by onCreate when the activity is recreated. If it is null, the
			// fragments are not touched when the timer ends.
			if(activity != null){
				RegisterFragment.resetNextButton();
				RegisterCodeFragment.showResendButton();
			}
		}

		@Override
		public void onTick(long remaining) {
			running = true;
			// Shrink-wrapped builds still count down but show no remaining time.
			if(activity != null && !isShrinkWrapped){
				RegisterFragment.updateTimer(remaining);
				RegisterCodeFragment.showCountdown(remaining);
			}
		}
	}
	
	/**
	 * Bound to the main looper, so the timer is created and started on the UI thread whichever
	 * thread calls startCountdown. Any earlier timer is cancelled first, so at most one counts
	 * down.
	 */
	protected static final Handler countdownStarter = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(registerTimer != null){
				registerTimer.cancel();
			}
			registerTimer = new RegisterTimer(instance);
			registerTimer.start();
		}
	};

	public static boolean isTimerActive(){
		if(instance == null) return false;
		
		// Relies on registerTimer being non-null, which onCreate guarantees before instance is
		// set.
		return registerTimer.isRunning();
	}
	
	/**
	 * Ignored when there is no live instance or while a countdown is already ticking.
	 */
	public static void startCountdown(){
		if(instance != null){
			if(!isTimerActive()){
				countdownStarter.sendMessage(new Message());
			}
		}
	}
	
	public static void goHome(){
		// Recorded even when there is no instance. The home screen is launched without finishing
		// this activity.
		Settings2.setBoolean(SettingKey.HasSeenWelcomeScreen, true);
		if(instance != null){
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			instance.startActivity(intent);
		}
	}
	
	public static void finishRegistration(){
		if(instance != null){
			instance.finish();
		}
	}
	
	/**
	 * The no-argument Handler uses the looper of the thread that first loads this class. It needs
	 * RegisterCodeFragment.nextButton to have been set.
	 */
	public static final Handler performClickHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RegisterCodeFragment.nextButton.performClick();
		}
	};
		
	public void showStartScreen(boolean forward) {
		RegisterStartFragment registerStartFragment = new RegisterStartFragment();
		replaceFragment(registerStartFragment, "RegisterStartFragmentTag", forward);
		step = 0;
	}
	
	protected void showRegisterOneDefault() {
		showRegisterOne(true);
	}
	
	public void showRegisterOne(boolean forward) {
		RegisterFragment registerOneFragment = new RegisterFragment();
		// The static flags are set on the fragment classes before the fragment is shown, so the
		// new fragment can read them as it is created.
		RegisterFragment.setForgottenPin(secondaryFlow);
		replaceFragment(registerOneFragment, "RegisterOneFragmentTag", forward);
		step = 1;
	}
	
	public void showRegisterTwo(boolean forward) {
		RegisterCodeFragment registerTwoFragment = new RegisterCodeFragment();
		RegisterCodeFragment.setSkipSms(secondaryFlow);
		replaceFragment(registerTwoFragment, "RegisterTwoFragmentTag", forward);
		step = 2;
	}

	public void showRegisterThree(boolean forward) {
		RegisterDetailsFragment registerThreeFragment = new RegisterDetailsFragment();
		replaceFragment(registerThreeFragment, "RegisterThreeFragmentTag", forward);
		step = 3;
	}
	
	
	@Override
	public void onBackPressed() {
		// For example, on step 2 Back shows the phone-entry screen with the backward animation and
		// sets step to 1. Any step value outside 0 to 3 falls through to the default behaviour.
		if(step == 0){
			goHome();
			return;
		}
		if(step == 1){
			showStartScreen(false);
			return;
		}
		if(step == 2){
			showRegisterOne(false);
			return;
		}
		if(step == 3){
			// An already configured user reached the details screen directly from onCreate, so
			// Back leaves the wizard instead of going to the code screen.
			if(Settings2.getBoolean(SettingKey.AlreadyConfigured)){
				finish();
				return;
			}
			showRegisterTwo(false);
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.new_register);
		instance = this;
		// A countdown still ticking from a previous instance is kept, and only its activity is
		// rebound, so the remaining time carries across recreation. Otherwise a fresh, unstarted
		// timer replaces it.
		if(registerTimer != null && registerTimer.isRunning()){
			registerTimer.activity = this;
		} else {
			if(registerTimer != null){
				registerTimer.cancel();
			}
			registerTimer = new RegisterTimer(this);
		}
		Session.setWelcomeText(getResources().getString(ResourceIds.StringRes.Text_Welcome));
		
		// Picks the first screen: configured with IsV2 goes to details, configured without it goes
		// to phone entry, a registration in progress goes to code entry, the landing preference
		// goes to the start screen, and anything else goes to phone entry.
		if(Settings2.getBoolean(SettingKey.AlreadyConfigured)){
			if(Settings2.getBoolean(SettingKey.IsV2)){
				showRegisterThree(true);
			} else {
				showRegisterOne(true);
			}
		} else if(Settings2.getBoolean(SettingKey.RegisterInProgress)){
			showRegisterTwo(true);
		} else if(getResources().getBoolean(ResourceIds.BoolRes.Preference_Should_Show_Landing)){
			showStartScreen(true);
		} else {
			showRegisterOne(true);
		}
	}
	
	@Override
	public void onPause() {
		if(registerTimer != null){
			// The timer is cancelled only when the activity is really finishing, so a pause for
			// rotation keeps the countdown alive.
			if(this.isFinishing()){
				registerTimer.cancel();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if no newer instance has replaced it.
		if(instance == this){
			instance = null;
		}
		super.onDestroy();
	}

}
