/*
 * Hosts the messaging screen's fragments. On creation it either reopens the messages view or shows
 * the conversation list when the user has stored chats. The fragment manager and a visibility flag
 * live in static fields so that static helpers called from elsewhere can add, pop or clear
 * fragments. Those helpers do nothing once onDestroy has cleared the manager.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.support.StartType;

public class MessageConversationsFragmentActivity extends FragmentActivity {
	private static final String logTag = "MessageContactsActivityGroup";
	public static Activity instance;
	/**
	 * Set in onCreate and nulled in onDestroy, so every static helper here checks it for null
	 * before use.
	 */
	protected static  FragmentManager fragmentManager = null;
	private static final String MessagesActivityTag = "TagMessagesActivity";
	private static final String ConversationFragmentTag = "TagConversationFragment";
	protected static final String CreatedFromParent = "CreateFromParent";
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";
	
	protected static final String SAVE_FRAGMENTTOSHOW = "SAVE_FRAGMENTTOSHOW";
	
	/**
	 * Being static, the value carries over between instances in the same process; saved state
	 * overrides it only when the key is present.
	 */
	protected static boolean ShowMessages = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		fragmentManager = getSupportFragmentManager();
		
		setContentView(R.layout.contact_fragment_display);
		
		if ( savedInstanceState != null && savedInstanceState.containsKey(SAVE_FRAGMENTTOSHOW)) {
			ShowMessages = savedInstanceState.getBoolean(SAVE_FRAGMENTTOSHOW);
		}
		
		// If the flag is false and no chats exist, no fragment is added and the inflated layout is
		// shown as is.
		if ( ShowMessages ) {
			MainActivity.ShowMessageActivity(MessagesActivity.GetContactUserext(), StartType.NONE, null, null, StartType.ANONYMOUS_OFF);
		} else if ( HasConversations() )  {
			
			ShowConversationsFragment();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored inverted: true means the messages view was visible when state was saved, so a
		// recreated activity reopens it.
		if ( MessagesActivity.IsHidden ) {
			outState.putBoolean(SAVE_FRAGMENTTOSHOW, false);
		} else {
			outState.putBoolean(SAVE_FRAGMENTTOSHOW, true);
		}
		
	}

	/**
	 * The messages tag is checked first, so it wins when both fragments are attached.
	 */
	public static Fragment GetVisibleFragment(FragmentManager fragmentManager){
	    Fragment fragment = fragmentManager.findFragmentByTag(MessagesActivityTag);
	    if (fragment == null) {
	    	fragment = fragmentManager.findFragmentByTag(ConversationFragmentTag);
	    }
	    
	    return fragment;
	}
	
	public void ShowConversations(View view) {
		ShowConversationsFragment();
	}

	public static boolean PopBackStack() {
		// Returns false when the back stack is empty, leaving the caller to handle back itself;
		// the pop itself runs asynchronously.
		if ( fragmentManager != null && fragmentManager.getBackStackEntryCount() >= 1 ) {
			fragmentManager.popBackStack();
			return true;
		} 
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Cleared before super so static callers stop touching the manager of a destroyed
		// activity.
		fragmentManager = null;
		super.onDestroy();
	}
	
	public static void ShowConversationsFragment() {
		if ( fragmentManager != null ) {
			Session.logMessage(logTag, "BackStack Count: " + fragmentManager.getBackStackEntryCount());
			
			FragmentTransaction fragtrans = fragmentManager.beginTransaction();
			Fragment ConverstationsFragment = fragmentManager.findFragmentByTag(ConversationFragmentTag);
			// Either branch attaches a new fragment instance. No back stack entry is added, so
			// PopBackStack cannot undo this.
			if ( ConverstationsFragment == null ) {
				fragtrans.add(R.id.fragment_content, new MessageConversationsFragment(), ConversationFragmentTag);
			} else {
				fragtrans.replace(R.id.fragment_content, new MessageConversationsFragment(), ConversationFragmentTag);
			}
			// Lets static callers commit even after state has been saved, at the cost that this
			// change may be lost if the activity is recreated.
			fragtrans.commitAllowingStateLoss();
		}
	}

	// True when the current user has at least one chat stored in the database
	protected boolean HasConversations () {
		SQLiteDatabase Db = null;
		
		try {
			AppDb Appdb = new AppDb();
			Db = Appdb.getWritableDatabase();
			
			// Joins chats to users and keeps rows whose user number equals the stored extension; a
			// single match is enough.
			String query = "SELECT * "
				      + "FROM Chats, Users "
				      + "WHERE Users.Number=" + Preferences.getLong(Preference.UserExt) + " AND Chats.UserID=Users._id";
			
			Cursor cursor = Db.rawQuery(query, null);
		 	
			try {
				// moveToFirst returns false for an empty result, which falls through to return
				// false.
				if ( cursor.moveToFirst() ) {
					return true;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
        	// Any failure is logged and treated as having no conversations.
        	Session.logMessage("Session", "SaveNumberToDb Exception", ex);
        } finally {
            // Runs after the early return true as well, so the database is closed on every path.
            if ( Db != null && Db.isOpen() ) {
            	Db.close();
            }
        }
		
		return false;
	}
	public static void ClearBackStack() {
		if ( fragmentManager != null ) {
			// A null name with the inclusive flag pops every entry on the back stack.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}
