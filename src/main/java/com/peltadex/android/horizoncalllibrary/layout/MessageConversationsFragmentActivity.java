/*
 * Hosts the message conversations screen in one or two fragment containers, depending on whether
 * the device is a tablet. onCreate stores the fragment manager, the containers and the tablet flag
 * in static fields, so that the static showConversationFragment can run from outside this
 * activity. That method must not be called before onCreate has set these fields. On a fresh start
 * the conversation list is shown only when the user has at least one chat in the local database.
 * When a saved flag is restored, the current conversation section is started instead.
 * onSaveInstanceState writes that flag according to whether MessagesActivity is still loading.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.support.ActionType;

public class MessageConversationsFragmentActivity extends StatisticsActivity{
	static {
		// Runs once when the class is loaded. onCreate assigns the same value again for every
		// instance, before super.onCreate.
		activityType = "A";
	}

	/**
	 * Holds the most recently created instance. onDestroy compares against it so that only the
	 * latest instance clears the shared fragment manager.
	 */
	public static Activity activity = null;
	protected static FrameLayout leftContainer = null;
	protected static FrameLayout rightContainer = null;
	protected static boolean isTablet = false;
	protected static FragmentManager fragmentManager = null;
	
	//Keep a copy of the fragment to show after we have called the onPause method during rotation etc
	
	protected static boolean showFragmentOnRestore = false;

	/**
	 * Does nothing while fragmentManager is null, which is before the first onCreate and after the
	 * latest instance is destroyed. On a tablet both branches do the same thing: they reveal the
	 * right container and add a DialpadFragment to the bottom container, but only once per tag. On
	 * a phone a ConversationsFragment is added to the top container, or it replaces the one
	 * already tagged there.
	 */
	public static void showConversationFragment(){
		if(fragmentManager != null){
			Session.logDebug("MessageContactsActivityGroup", "BackStack Count: " + fragmentManager.getBackStackEntryCount());
			FragmentTransaction ft = fragmentManager.beginTransaction();
	
			Fragment fragment = fragmentManager.findFragmentByTag("TagConversationFragment");
			
			if (fragment == null){
				if(isTablet){
					rightContainer.setVisibility(View.VISIBLE);
					DialpadFragment fragment2 = new DialpadFragment();
					if(fragmentManager.findFragmentByTag("TagMessagesActivity") == null){
						ft.add(ResourceIds.IdRes.fragment_content_bottom, fragment2, "TagMessagesActivity");
					}
				} else{
					fragment = new ConversationsFragment();
					ft.add(ResourceIds.IdRes.fragment_content_top, fragment, "TagConversationFragment");
				}
			} else {
				if(isTablet){
					rightContainer.setVisibility(View.VISIBLE);
					DialpadFragment fragment2 = new DialpadFragment();
					if(fragmentManager.findFragmentByTag("TagMessagesActivity") == null){
						ft.add(ResourceIds.IdRes.fragment_content_bottom, fragment2, "TagMessagesActivity");
					}
			
				} else{
					fragment = new ConversationsFragment();
					ft.replace(ResourceIds.IdRes.fragment_content_top, fragment, "TagConversationFragment");
				}
			}
			
			// Allows the commit even after the activity's state has been saved, at the cost of
			// losing this change if the activity is later restored from that state.
			ft.commitAllowingStateLoss();
		}
    }

	public void ShowConversations(View view) {
		showConversationFragment();
    }
	
	
	/**
	 * Joins Chats to Users for the user's own extension read from settings, and returns true as
	 * soon as one row exists. Any exception, including a database or query failure, is logged and
	 * reported as false.
	 */
	protected boolean hasChats(){
		try{
			SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
			//We need to find out if the user has any messages
			String queryString = "SELECT * FROM Chats, Users WHERE " +
						"Users.Number=" + Settings2.getString(SettingKey.UserExt) + " " +
						"AND Chats.UserID=Users._id";
			Cursor cursor = database.rawQuery(queryString, null);
			try{
				//If we have a message
				if(cursor.moveToFirst()){
					return true;
				}
			} finally {
				// The finally block still closes the cursor when the early return true is taken.
				cursor.close();
			}
		} catch (Exception exception) {
			Session.logException("Session", "SaveNumberToDb Exception", exception);
   		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityType = "A";
		super.onCreate(savedInstanceState);
		activity = this;

		// The fragment manager, tablet flag and containers are set before any call to
		// showConversationFragment, because that method reads all of them.
		fragmentManager = getFragmentManager();
		
		isTablet = getResources().getBoolean(ResourceIds.BoolRes.isTablet);
	
		setContentView(ResourceIds.LayoutRes.contact_fragment_display);
		
		leftContainer = (FrameLayout) findViewById(ResourceIds.IdRes.fragment_content_top);
		rightContainer = (FrameLayout) findViewById(ResourceIds.IdRes.fragment_content_bottom);
		
		//	If we are coming back from being paused
		if(savedInstanceState != null && savedInstanceState.containsKey("SAVE_FRAGMENTTOSHOW")){
			// The flag restored here is the one written by onSaveInstanceState: true unless
			// MessagesActivity was loading at save time.
			showFragmentOnRestore = savedInstanceState.getBoolean("SAVE_FRAGMENTTOSHOW");
		} else {
			showFragmentOnRestore = false;
		}

		//OK we now know which fragment we will be showing.
		if(showFragmentOnRestore){
			// A restore resumes the current conversation directly, without adding the conversation
			// list.
			AppContext.startSection(MessagesActivity.getConversationId(),
					ActionType.MESSAGE, null, null);
		} else{
			if(hasChats()){
				showConversationFragment();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A newer instance that has already replaced activity keeps its fragment manager. The
		// static activity reference itself is not cleared here.
		if(activity == this){
			fragmentManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(MessagesActivity.isLoading){
			outState.putBoolean("SAVE_FRAGMENTTOSHOW", false);
		} else {
			outState.putBoolean("SAVE_FRAGMENTTOSHOW", true);
		}
	}
}
