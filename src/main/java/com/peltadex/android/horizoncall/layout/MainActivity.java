/*
 * The app's main screen hosts three swipeable tabs (recent calls, conversations and contacts)
 * under an action bar, with a shared toolbar of dialpad, search, settings and context buttons
 * above them. It also routes incoming intents to the right screen: dialler calls, share requests,
 * notification taps and provisioning links. onCreate fills a large set of static fields (views,
 * animations, localized strings, sounds, the tab adapter) that the static helpers and fragments
 * later read through MainActivity, so most helpers assume onCreate has already run. onResume
 * redirects to registration until setup is done, then replays any pending intent. TabsAdapter
 * keeps the pager, the action bar tabs and the tab colours in step.
 */
package com.peltadex.android.horizoncall.layout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.layout.WebViewActivity;
import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncall.dialogs.AlertDialogError;
import com.peltadex.android.horizoncall.dialogs.AlertDialogFragmentConfirmCancel;
import com.peltadex.android.horizoncall.dialogs.AlertDialogFragmentOk;
import com.peltadex.android.horizoncall.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.ExceptionHandler;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.StartType;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AdvertActivity;
import com.peltadex.android.horizoncalllibrary.layout.SelectTopUpActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.layout.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Activity that owns the tab pager and toolbar. Nearly all of its state is static so fragments,
 * dialogs and other activities can reach it without a reference. That state is valid only after
 * onCreate has run, and each new onCreate overwrites what the previous instance left.
 */
@TargetApi(11)
public class MainActivity extends ActionBarActivity implements RecentsFragment.RefreshListener
{	
	/**
	 * Set at the start of onCreate and returned by getInstance(). Static helpers such as
	 * ShowMessageActivity, HideDialpadIfVisible and CanHandleIntent dereference it without a null
	 * check, so they must not run before the first onCreate.
	 */
	protected static MainActivity instance;
	private static final String logTag = MainActivity.class.getName();
	
	/**
	 * Intent extra keys and an action name read by this activity and by the screens it starts.
	 * EXTRA_GOTOTAB carries a tab index of 0 to 2, which onResume passes to SwitchTab.
	 */
	public static final String EXTRA_CREATE_CALL = "EXTRA_CREATE_CALL";
	public static final String EXTRA_TOKEN = "EXTRA_TOKEN";
	public static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	public static final String ACTION_CREATE_CALL = "ACTION_CREATE_CALL";
	public static final String EXTRA_GOTOTAB = "EXTRA_GO_TO_TAB";
	
	/**
	 * These match the platform's SEND and VIEW actions. onNewIntent compares them
	 * case-insensitively against the incoming action.
	 */
	public static final String ExternalShareMessage = "android.intent.action.SEND";
	public static final String OpenAppFromWebLink = "android.intent.action.VIEW";
	/**
	 * Loaded from resources in onCreate. onNewIntent strips it from a VIEW link before looking for
	 * the provision marker, so it is null until onCreate has run.
	 */
	protected static String AppProtocolLink;
	
	/**
	 * Fragments removed from a provisioning link in this order: the app protocol link first, then
	 * "provision", then "?webtoken=". Whatever text remains becomes the token.
	 */
	protected static final String provision = "provision";
	protected static final String webtoken = "?webtoken=";
	
	/**
	 * Request code passed with ProvisioningActivity in ShowProvisioningIntent.
	 */
	protected static final int AutoProvisionCode = 10001;
	
	/**
	 * Tag under which ShowDialpad adds the dialpad fragment. Every show, hide and toggle path
	 * finds the dialpad again by this tag, so the tag decides whether the dialpad counts as
	 * visible.
	 */
	protected static final String DialpadFragmentTag = "DialpadFragmentTag";
	protected static final String WebViewFragmentTag = "WebViewFragmentTag";
	/**
	 * Bundle key for the selected action bar tab. onSaveInstanceState writes it and onCreate reads
	 * it back, defaulting to 0.
	 */
	protected static final String TAB_SAVE_TAG = "TAB_SAVE_TAG";
	
    /**
     * Operation codes for ShowMessageAskForCountryCode. After the code is saved, 1 starts the
     * parked call again and 2 switches to the conversations tab.
     */
    public static final int OperationCreateCall = 1;
    public static final int OperationCreateMessage = 2;
	/**
	 * Privileged call action that onNewIntent treats the same way as ACTION_CALL and ACTION_DIAL.
	 */
	public static final String ExternalCallMessage = "android.intent.action.CALL_PRIVILEGED";
	public static String MainClassName = "";
	
	/* Dialog and confirm */
	protected static AlertDialogFragmentOk dialogFragmentOk;
	/**
	 * Holds the most recent fragment dialog. ShowMessageWithOk and ShowMessageWithConfirmCancel
	 * check whether it is still visible before creating another one, so only one of each kind is
	 * on screen at a time.
	 */
	protected static AlertDialogFragmentConfirmCancel dialogFragmentConfirmCancel;
	
	/* Widgets and controls in the activity */
	protected static RelativeLayout relativeLayoutMenu;
	/**
	 * The tab pager. Its current item (0 recents, 1 conversations, 2 contacts) decides which
	 * toolbar buttons show and what back and search do.
	 */
	protected static ViewPager viewPager;
	protected static SettingsActivity settingsActivity;
	protected static Button buttonWarning;
	protected static Button buttonQuality;
	protected static ToggleButton toggleButtonKeypad;
	protected static ToggleButton toggleButtonSearch;
	protected static Button buttonAddGroup;
	protected static Button buttonDeleteRecents;
	protected static ToggleButton toggleButtonShowCallsMissed;
	protected static Button buttonShowSettings;
	
	/* Options contained in Settings menu */
	protected static LinearLayout linearLayoutOptionTopUp;
	/**
	 * Rows of the user options panel. The tracker row and its divider are only made visible when
	 * the TrackingAllowed preference is set.
	 */
	protected static LinearLayout linearLayoutOptionMyAccount;
	protected static LinearLayout linearLayoutOptionTracker;
	protected static LinearLayout linearLayoutOptionSettings;
	protected static LinearLayout linearLayoutDividerTracker;
	
	
	/* Animation for show/hide search bar */
	protected static Animation AnimShowSearch;
	protected static Animation AnimHideSearch;
	protected static Animation AnimHideSearchUp;
	
	/* Animation for show/hide user account options */
	protected static Animation AnimShowUserOptions;
	protected static Animation AnimHideUserOptions;
	
	/**
	 * Also assigned by the TabsAdapter constructor. The Change* colour methods expect its three
	 * tabs at indexes 0 to 2.
	 */
	protected static ActionBar actionBar;
	protected static TabsAdapter tabsAdapter;
	public static MainActivity getInstance() { return instance; }
	protected static int scrollsCalled = 0;
	
	/**
	 * Created in onCreate with room for five concurrent streams. Any pool left by an earlier
	 * instance is released first, because the field is static and outlives the activity.
	 */
	protected static SoundPool sounds;
	/**
	 * Sound id returned by SoundPool.load for the registration sound. PlayRegistrationSound passes
	 * it to play().
	 */
	protected static int registerSound;
	protected static int soundPriority = 1;
	
	/* Colours for switching between fragments */
    protected static ColorDrawable colourRecents;
    /**
     * Action bar backgrounds. Each one is paired with the tab that selects it in SetTabColours.
     */
    protected static ColorDrawable colourConversations;
    protected static ColorDrawable colourContacts;
    
    /* Menu options */
    protected static final String MENU_ITEM_TOP_UP = "Credit Top Up";
    /**
     * Top-up title with the current credit appended. SetMenuItemTopUpDisplay rebuilds it each time
     * the menu is prepared.
     */
    protected static String MENU_ITEM_TOP_UP_DISPLAY; 
    protected static final String MENU_ITEM_MY_ACCOUNT = "My Account";
    protected static final String MENU_ITEM_TRACKER = "Tracker";
    protected static final String MENU_ITEM_SETTINGS = "Settings";
    
    /**
     * Localized strings copied from resources in onCreate so static code and dialogs can read
     * them. They stay null until the first onCreate.
     */
    public static String Text_Login;
    public static String Text_OK;
    public static String Text_No_Internet_Connection;
    public static String Text_Erase_Call_History;
    public static String Text_App_Out_Of_Date;
    public static String Text_Application_Out_Of_Date_Message;
    public static String Text_Update;
    public static String Text_Close;
    public static String Error_Wrong_Version;
    public static String Text_Expired;
    public static String Error_Login;
    public static String Error_Session_Expired;
    public static String Error_Wrong_PIN;
    public static String Text_Top_Up;
    public static String Text_My_Account;
    public static String Text_Help;
    
	public static String Text_Cancel;
	public static String Text_Enable;
	public static String Text_Disable;
	public static String Text_Auto_Registration;
	public static String Text_Set_Country_Code;
	public static String Text_CountryCodePrompt;
	public static String Text_CountryAreaCodePrompt;
	public static String Text_Yes;
	public static String Text_No;
	public static String Text_Invite;
	/**
	 * Sound id of the voice prompt that SetCallQuality plays before changing quality.
	 */
	protected int voice_quality;
	
	/* Clears the call logs when the positive button is pressed */
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				ClearCallLogs();
				break;
			default:
				break;
			}
		}
	};
	
	/* Removes the web view fragment if shown. Returns true if it was removed */
	protected boolean HideWebViewFragmentIfVisible(FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(WebViewFragmentTag);
		if(fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Shows or hides the whole menu bar. GONE also gives its layout space to the views below.
	 */
	public static void ShowStatusBar() {
		relativeLayoutMenu.setVisibility(View.VISIBLE);
	}
	
	public static void HideStatusBar() {
		relativeLayoutMenu.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		int curTab = viewPager.getCurrentItem();
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// When the keypad toggle is on but no dialpad fragment is found by tag, nothing happens
		// and the activity stays open.
		if(toggleButtonKeypad.isChecked()) {
			Fragment fragment = GetDialpadFragment(fragmentManager);
			if(fragment != null) {
				HideDialpad(fragmentManager, fragment);
			}
		}
		else if(!HideWebViewFragmentIfVisible(fragmentManager)) {
			if(curTab == 1) { // CONVERSATIONS TAB
				// On tab 1, anything other than a MessageConversationsFragment means another
				// fragment was put in that slot with SetFragment. Back puts a new conversations
				// fragment there instead of leaving the app.
				Fragment fragment = tabsAdapter.getItem(curTab);
				if(fragment instanceof MessageConversationsFragment) {
					if(MessageConversationsFragment.IsSearchVisible()) {
						MessageConversationsFragment.ToggleShowSearch();
						// On this tab the search text is cleared as well as hidden. The contacts
						// and recents branches only hide the bar.
						MessageConversationsFragment.ClearSearch();
						toggleButtonSearch.setChecked(false);
					}
					else {
						super.onBackPressed();
					}
				}
				else {
					MessageConversationsFragment conversationsFragment = new MessageConversationsFragment();
					TabsAdapter.SetFragment(conversationsFragment, curTab);
				}
			}
			else if(curTab == 2) { // CONTACTS TAB
				Fragment fragment = tabsAdapter.getItem(curTab);
				if(fragment instanceof ContactsFragment) {
					if(ContactsFragment.IsSearchVisible()) {
						ContactsFragment.ToggleShowSearch();
						toggleButtonSearch.setChecked(false);
					}
					else {
						super.onBackPressed();
					}
				}
				else {
					ContactsFragment contactsFragment = new ContactsFragment();
					TabsAdapter.SetFragment(contactsFragment, curTab);
				}
			}
			else if(curTab == 0) { // RECENTS TAB
				if(RecentsFragment.IsSearchVisible()) {
					RecentsFragment.ToggleShowSearch();
					toggleButtonSearch.setChecked(false);
				}
				else {
					super.onBackPressed();
				}
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Removes the dialpad if one is found by tag and turns the keypad toggle off. If there is no
	 * dialpad, the transaction is committed empty.
	 */
	protected void ToggleKeypadFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag(DialpadFragmentTag);
		if(fragmentManager != null && fragment != null) {
			fragmentTransaction.remove(fragment);
			toggleButtonKeypad.setChecked(false);
		}
		fragmentTransaction.commit();
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Everything inside the try block (strings, animations, settings, service start, sounds)
		// only logs on failure. Layout and tab setup after the block still run.
		super.onCreate(savedInstanceState);
		
		try {
			
			instance = this;
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(FileSystem.LogFileDir, null));
			
	        // Copies the localized strings into static fields so that static helpers and dialog
	        // classes without a Context can read them.
	        Text_Login = getResources().getString(R.string.Text_Login);
	        Text_Cancel = getResources().getString(R.string.Text_Cancel);
	        Text_Yes = getResources().getString(R.string.Text_Yes);
	        Text_No = getResources().getString(R.string.Text_No);
	        Text_OK  = getResources().getString(R.string.Text_OK);
	        Text_Invite = getResources().getString(R.string.Text_Invite);
	        Text_Enable = getResources().getString(R.string.Text_Enable);
	        Text_Disable = getResources().getString(R.string.Text_Disable);
	        Text_Auto_Registration = getResources().getString(R.string.Text_Auto_Registration);
	        Text_Set_Country_Code = getResources().getString(R.string.Text_Set_Country_Code);
	        Text_CountryCodePrompt = getResources().getString(R.string.Text_CountryCodePrompt);
	        Text_CountryAreaCodePrompt = getResources().getString(R.string.Text_CountryAreaCodePrompt);
	        Text_Top_Up = getResources().getString(R.string.Text_Top_Up);
	        Text_Help = getResources().getString(R.string.Text_Help);
	        Text_My_Account = getResources().getString(R.string.Text_My_Account);
	        Text_No_Internet_Connection = getResources().getString(R.string.Text_No_Internet_Connection);
	        Error_Login = getResources().getString(R.string.Error_Login);
	        Error_Session_Expired = getResources().getString(R.string.Error_Session_Expired);
	        Text_Erase_Call_History = getResources().getString(R.string.Text_Erase_Call_History);
	        Text_App_Out_Of_Date = getResources().getString(R.string.Text_ApplicationOutOfDate);
	        Text_Application_Out_Of_Date_Message = getResources().getString(R.string.Text_ApplicationOutOfDateMessage);
	        Text_Update = getResources().getString(R.string.Text_Update);
	        Text_Close = getResources().getString(R.string.Text_Close);
	        Text_Expired = getResources().getString(R.string.Text_Expired);
	        Error_Wrong_Version = getResources().getString(R.string.Error_Wrong_Version);
	        Error_Wrong_PIN = getResources().getString(R.string.Text_Wrong_PIN);
	        
	        AnimShowSearch = AnimationUtils.loadAnimation(this, R.anim.show_search_up);
	        AnimHideSearch = AnimationUtils.loadAnimation(this, R.anim.hide_search_down);
	        AnimHideSearchUp = AnimationUtils.loadAnimation(this, R.anim.hide_search_up);
	        
	        AnimShowUserOptions = AnimationUtils.loadAnimation(this, R.anim.show_user_options);
	        AnimHideUserOptions = AnimationUtils.loadAnimation(this, R.anim.hide_user_options);
	        
	        MainClassName = getResources().getString(R.string.Preference_Main_Class_Name);
	        
	        /* Check if this app has been installed for the first time */
	        if (!Preferences.getBoolean(Preference.FirstRun)) {
	        	SetDefaultSettings();
	        	Preferences.setBoolean(Preference.FirstRun, true);
	        }
	        else {
	        	VerifySettings();
	        }

	        /* If the service isn't running, force it to start */
			if(!CallManager.IsStarted()) {
				Session.logMessage(logTag, "Warning Starting CallManager!");
				Intent callManager = new Intent(this, CallManager.class);
				startService(callManager);
			}
			
	        if(sounds != null) sounds.release();
	        sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	        // SoundPool.load loads the clip and returns its id at once; play() can only use it
	        // once loading has finished.
	        registerSound = sounds.load(this, R.raw.signal_recover, soundPriority);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Create MainActivity exception", ex);
		}
		
        settingsActivity = new SettingsActivity();
        AppProtocolLink = getString(R.string.app_protocol_link);

        setContentView(R.layout.main);        
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setId(R.id.pager);       	       	
        viewPager.setPageMargin(0);
        viewPager.setPageMarginDrawable(R.color.White);
        // With three pages, an offscreen limit of 2 keeps every tab page alive whichever page is
        // current. That is why the static fragment helpers can reach the fragments of other tabs.
        viewPager.setOffscreenPageLimit(2);
        
        voice_quality = sounds.load(this, R.raw.voice_quality, soundPriority);
                
        colourRecents = new ColorDrawable(getResources().getColor(R.color.TabRecents));
        colourConversations = new ColorDrawable(getResources().getColor(R.color.TabConversations));
        colourContacts = new ColorDrawable(getResources().getColor(R.color.TabContacts));
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        actionBar = getSupportActionBar();
        // Tabs mode plus hiding the title and home icon leaves only the tab strip. The
        // conversations colour matches the tab selected by default below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);       
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(colourConversations);
                
		// The adapter attaches itself to the pager and to the action bar tab listener. The three
		// addTab calls must use positions 0 to 2, because the adapter's fragment array has exactly
		// three slots.
		tabsAdapter = new TabsAdapter(fragmentManager, this, viewPager);
        tabsAdapter.addTab(actionBar.newTab(), RecentsFragment.class, 0, false);
        tabsAdapter.addTab(actionBar.newTab(), MessageConversationsFragment.class, 1, false);
        tabsAdapter.addTab(actionBar.newTab(), ContactsFragment.class, 2, false);
        // Starts on the conversations tab. A saved instance state changes this to the saved tab at
        // the end of onCreate.
        actionBar.setSelectedNavigationItem(1);
        
        /* Get controls */
        buttonWarning = (Button) findViewById(R.id.buttonWarning);
        buttonQuality = (Button) findViewById(R.id.buttonQuality);
        toggleButtonKeypad = (ToggleButton) findViewById(R.id.toggleButtonKeypad);
        toggleButtonSearch = (ToggleButton) findViewById(R.id.toggleButtonSearch);
        buttonAddGroup = (Button) findViewById(R.id.buttonAddGroup);
        buttonDeleteRecents = (Button) findViewById(R.id.buttonDeleteRecents);
        toggleButtonShowCallsMissed = (ToggleButton) findViewById(R.id.toggleButtonShowCallsMissed);
        buttonShowSettings = (Button) findViewById(R.id.buttonShowSettings);
        
        relativeLayoutMenu = (RelativeLayout) findViewById(R.id.relativeLayoutMenu);
        
        linearLayoutOptionTopUp = (LinearLayout) findViewById(R.id.linearLayoutOptionTopUp);
        linearLayoutOptionMyAccount = (LinearLayout) findViewById(R.id.linearLayoutOptionMyAccount);
        linearLayoutOptionTracker = (LinearLayout) findViewById(R.id.linearLayoutOptionTracker);
        linearLayoutOptionSettings = (LinearLayout) findViewById(R.id.linearLayoutOptionSettings);
        linearLayoutDividerTracker = (LinearLayout) findViewById(R.id.linearLayoutDividerTracker);
                
        // The tracker row and its divider stay at their layout visibility unless tracking is
        // allowed.
        if(Preferences.getBoolean(Preference.TrackingAllowed))
        {
        	linearLayoutOptionTracker.setVisibility(View.VISIBLE);
        	linearLayoutDividerTracker.setVisibility(View.VISIBLE);
        }
        
        // The touch listeners only tint the row while it is pressed. They return false so the
        // click listeners set below still receive the tap.
        linearLayoutOptionTopUp.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				OptionPressChangeColour(v, event);
				return false;
			}
		});
        
        linearLayoutOptionMyAccount.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				OptionPressChangeColour(v, event);
				return false;
			}
		});
        
        linearLayoutOptionTracker.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				OptionPressChangeColour(v, event);
				return false;
			}
		});
        
        linearLayoutOptionSettings.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				OptionPressChangeColour(v, event);
				return false;
			}
		});
        
        // Each option row closes the options panel before running its action. HideUserOptions has
        // an empty body, so in practice only the action runs.
        linearLayoutOptionTopUp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideUserOptions();
				CreditTopUp();
			}
		});
        
        linearLayoutOptionMyAccount.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideUserOptions();
				// The pages opened from these rows use MainActivity.getInstance() as the Activity.
				// This is normally the running instance, since onCreate sets it.
				ShowMyAccount(MainActivity.getInstance());
			}
		});
        
        linearLayoutOptionTracker.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideUserOptions();
				ShowTracker(MainActivity.getInstance());
			}
		});
        
        linearLayoutOptionSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HideUserOptions();
				ShowSettings();
			}
		});
        
        buttonWarning.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ShowSettings();
			}
		});
        
        buttonQuality.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each tap moves call quality one step (0, 1, 2, then back to 0) and updates the
				// button's drawable.
				SetCallQuality((Button)v);
			}
		});
        
        /* Dialpad: show or hide */
        toggleButtonKeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ToggleDialpad();	        
            }
        });
                
        /* Search bar: show or hide */
        toggleButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Search is toggled only on the current tab. On tab 1 it only happens when the
            	// slot still holds a conversations fragment and not a page swapped in with
            	// SetFragment.
            	int curTab = viewPager.getCurrentItem();
        		if(curTab == 1) { // CONVERSATIONS TAB
        			Fragment fragment = tabsAdapter.getItem(curTab);
        			if(fragment instanceof MessageConversationsFragment) {
        				MessageConversationsFragment.ToggleShowSearch();
        			}
        		}
        		else if(curTab == 2) { // CONTACTS TAB
        			ContactsFragment.ToggleShowSearch();
        		}
        		else if(curTab == 0) { // RECENTS TAB
        			RecentsFragment.ToggleShowSearch();
        		}   	         
            }
        });
        
        /* Groups: show contacts page for selecting a group */
        buttonAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ShowGroups();							
            }
        });
        
        /* User options: show or hide */
        buttonShowSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ToggleShowUserOptions();
            }
        });
        
        /* Deleting recent calls list */
        buttonDeleteRecents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DeleteRecents();							
            }
        });
        
        /* ToggleButton to show all calls or missed only */
        toggleButtonShowCallsMissed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The toggle's checked state drives both the drawable and the recents filter.
            	// Nothing happens on other tabs, where the button is hidden by ShowContextIcons.
            	int curTab = viewPager.getCurrentItem();
        		Fragment fragment = tabsAdapter.getItem(curTab);
        		if(fragment instanceof RecentsFragment) {
        			RecentsFragment recentsFragment = 
        			(RecentsFragment) fragment;
        			if(toggleButtonShowCallsMissed.isChecked()) {
        				toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed_selected);
        				recentsFragment.ShowMissed();
        			}
        			else {
        				toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
        				recentsFragment.ShowAll();
        			}
        		}
			}
        });
        
        // Restores the tab saved by onSaveInstanceState and overrides the default tab 1 chosen
        // above. A missing key falls back to tab 0.
        if(savedInstanceState != null)
        {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(TAB_SAVE_TAG, 0));
        }
	}
	
	/**
	 * Used while a search bar is open. The settings button is hidden here, but the search toggle
	 * stays visible so the search can be closed again.
	 */
	public static void HideIconsDuringSearch() {
		toggleButtonKeypad.setVisibility(View.GONE);
		buttonDeleteRecents.setVisibility(View.GONE);
		buttonShowSettings.setVisibility(View.GONE);
		buttonAddGroup.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses HideIconsDuringSearch for the current tab. Add group returns only on a real
	 * conversations page, and delete recents only on tab 0. On contacts only the keypad and
	 * settings buttons come back.
	 */
	public static void ShowIconsAfterSearch() {
		toggleButtonKeypad.setVisibility(View.VISIBLE);
		buttonShowSettings.setVisibility(View.VISIBLE);
		
		int curTab = viewPager.getCurrentItem();
		if(curTab == 1) { // CONVERSATIONS TAB
			Fragment fragment = tabsAdapter.getItem(curTab);
			if(fragment instanceof MessageConversationsFragment) {
				buttonAddGroup.setVisibility(View.VISIBLE);
			}
		}
		else if(curTab == 0) { // RECENTS TAB
			buttonDeleteRecents.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Confirming the dialog runs ClearCallLogs through AlertDialogClearCallLogs.Confirm.
	 */
	public void DeleteRecents()
	{
		AlertDialogClearCallLogs alertDialog = new AlertDialogClearCallLogs(this, null, Text_Erase_Call_History);
		alertDialog.Show();		
	}
	
	/**
	 * Deletes every row of the Recent_Calls table, because null selection arguments match all
	 * rows. It then reloads the recents list if that tab is on screen, and resets the missed-only
	 * toggle so the view and the button agree.
	 */
	protected static void ClearCallLogs()
	{
		AppDb appDb = new AppDb();
		appDb.getWritableDatabase().delete("Recent_Calls", null, null);	
		appDb.close();
		
		/* Forces refresh of Recents page */
    	int curTab = viewPager.getCurrentItem();
		Fragment fragment = tabsAdapter.getItem(curTab);		
		if(fragment instanceof RecentsFragment) {
			RecentsFragment recentsFragment = 
			(RecentsFragment) fragment;
			// Reloads the recents list from the now-empty table before ShowAll redraws it.
			RecentsFragment.GetRecentsByType();
			recentsFragment.ShowAll();
		}			
		toggleButtonShowCallsMissed.setChecked(false);
		toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
	}
	
	/**
	 * Picks warning or no warning from the flag. handleMessage is called directly, so the branch
	 * runs at once on the calling thread and the Message carries no data.
	 */
	public static void ShowConnectionWarning(final boolean show)
	{
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				if(show) ShowConnectionWarning();
				else HideConnectionWarning();
			}
		};
		
		handler.handleMessage(new Message());
	}
	
	@Override	
	protected void onPause()	
	{	
		// Tells CallManager that the UI is in the background. Setting contactsChanged makes the
		// session treat contacts as changed when the app comes back.
		CallManager.isAppHidden = true;
		Session.contactsChanged = true;
		
		FragmentManager fragmentManager = getSupportFragmentManager();   // Hide the dialpad when leaving the app
		Fragment fragment = fragmentManager.findFragmentByTag(DialpadFragmentTag);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    // The dialpad never survives leaving the screen. Removing it also resets the keypad toggle
	    // and brings back the context icons for the current tab.
	    if(fragmentManager != null && fragment != null) {
    		fragmentTransaction.remove(fragment);
    		fragmentTransaction.commit();
    		toggleButtonKeypad.setChecked(false);
    		ShowContextIcons();
	    }
	    
		super.onPause();    
	}
	
	/**
	 * Gives pressed feedback: light blue on touch down and white again on touch up. Other motion
	 * events leave the colour as it is.
	 */
	protected void OptionPressChangeColour(View view, MotionEvent event)
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
			break;
		case MotionEvent.ACTION_UP:
			view.setBackgroundColor(Color.WHITE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both warning helpers check for null because they can be called before onCreate has found the
	 * button.
	 */
	protected static void ShowConnectionWarning()
	{		
		if(buttonWarning != null) {
			buttonWarning.setVisibility(Button.VISIBLE);
		}		
	}
	
	protected static void HideConnectionWarning()
	{
		if(buttonWarning != null) {
			buttonWarning.setVisibility(Button.GONE);	
		}		
	}
	
	/**
	 * When the BlockUser preference is set, this hands over to Session.BlockUser.
	 */
	protected void ShouldBlockUserPage() {
		if(Preferences.getBoolean(Preference.BlockUser)) {
			 Session.BlockUser();
		}
	}
	
	/* Readable text for the current user status */
	private static String SetHumanReadableStatus() {
		int status = ServerHub.userInfo.GetUserStatus();
		String text;
		switch(status) {
		case -3:
			text = AppStrings.Text_Invalid_Session;
			break;
		case -2:
			text = AppStrings.Text_Not_Connected;
			break;
		case -1:
			text = AppStrings.Text_No_Connection;
			break;
		case 0:
			text = AppStrings.Text_PreActivation;
			break;
		case 1:
			text = AppStrings.Text_Active;
			break;
		case 2:
			text = AppStrings.Text_Expired;
			break;
		case 3:
			text = AppStrings.Text_Wrong_PIN;
			break;
		case 200:
			text = AppStrings.Text_Registered;
			break;
		case 255:
			text = AppStrings.Text_Not_Registered;
			break;
		default:
			text = "" + status;
			break;
		}
		return text;
	}
	
	/* Example of adding contacts */
	protected void AddContacts()
	{
		int minPhone = 1111111;
		int createContacts = 160;
		
		for(int i = 1;i < createContacts; i++)
		{
			// nextInt(8888888) returns 0 to 8888887. Adding 1111111 gives 1111111 to 9999998, so
			// the suffix always has exactly seven digits.
			int randPhone = new Random().nextInt(8888888) + minPhone;
			String name = RandomName();			
			AddContact(name, "+86951" + randPhone);
		}	
	}
	
	protected String RandomName()
	{
		char[] letters = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		StringBuilder name1 = new StringBuilder();
		StringBuilder name2 = new StringBuilder();
		Random random = new Random();
		int name1Length = random.nextInt(6) + 3;
		int name2Length = random.nextInt(6) + 3;
		
		for (int i = 0; i < name1Length; i++) {
		    char c = letters[random.nextInt(letters.length)];
		    if(i == 0) c = Character.toUpperCase(c);
		    name1.append(c);
		}
			
		for (int i = 0; i < name2Length; i++) {
		    char c = letters[random.nextInt(letters.length)];
		    if(i == 0) c = Character.toUpperCase(c);
		    name2.append(c);
		}
		
		String name = name1 + " " + name2;	    
		return name;
	}
	
	/* Adverts for testing */
	public static void CreateAdverts(Activity activity)
	{
		String advert1 = "10-10-2014 12-26-22_15550100101_0015550100102_18.spx";
		String advert2 = "10-10-2014 12-26-47_15550100101_0015550100102_18.spx";
		String advert3 = "10-10-2014 12-27-10_15550100101_0015550100102_17.spx";
		String advert4 = "10-10-2014 12-27-33_15550100101_0015550100102_20.spx";
		
		CreateAdvert(activity, "Sample Flooring", "Sample Flooring showroom has moved!", "advert4.png", 1000, advert1);
		CreateAdvert(activity, "McDonalds", "The McRib is back!\n\nFor a limited time only $1.99", "advert5.png", 2000, advert2);
		CreateAdvert(activity, "Pita Pit", "The Pita Pit\n\nFresh Thinking\nHealthy Eating\n\nhttp://pitapit.ca/consumer", "advert6.png", 200, advert3);
		CreateAdvert(activity, "Demo Hair Studio", "New Style \"New Attitude\" New You", "advert7.png", 500, advert4);
	}
	
	protected static void CreateAdvert(Activity activity, String from, String message, String imageFile, int credit, String fileName)
	{
		String to = "15550100100";
		String audioFile = FileSystem.LogFileDir + fileName;	
		String imagePath =  FileSystem.LogFileDir + imageFile;
		
		DataMessageUploader upload = new DataMessageUploader(MainActivity.getInstance(), -1L, to, message, (byte) 20, audioFile, "Sponsors", imagePath);
		upload.AddAdvertCredit(credit);
		upload.Execute();
	}
	
	protected void AddContact(String name, String number)
	{
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();

		ops.add(ContentProviderOperation.newInsert(
		ContactsContract.RawContacts.CONTENT_URI)
		.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
		.build());


		// Each data row is optional. With both name and number null, the batch creates only an
		// empty raw contact.
		if (name != null) {
		ops.add(ContentProviderOperation.
		newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(
		ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE,
		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
		.build());
		}


		if (number != null) {
		ops.add(ContentProviderOperation.
		newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE,
		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
		.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
		.build());
		}
		// If applyBatch fails, the error is logged and shown in a short toast instead of being
		// thrown.
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch(Exception ex) {
			Session.logMessage(logTag, "Exception adding contact", ex);
			Toast toast = Toast.makeText(this, "Exception: " + ex.getMessage(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The foreground flag is cleared first, so CallManager sees the app as visible even if the
		// method returns early below.
		CallManager.isAppHidden = false;
		Session.logMessage(logTag, "onResume called");
		
		// The warning button shows for every status except Registered and Active.
		if(ServerHub.userInfo.GetUserStatus() != UserStatus.Registered && ServerHub.userInfo.GetUserStatus() != UserStatus.Active) {
			ShowConnectionWarning();
		}		
		else {
			HideConnectionWarning();
		}
		    		
    	/* Registration num has not been set - go to registration screen */       
		if(!Preferences.getBoolean(Preference.AlreadyConfigured)) {			
	        Intent intent = new Intent(this, RegisterActivity.class);	        
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivity(intent);
	        finish();
	        return;
        }		
		else {
			// Handles the intent that started or last reached the activity. The EXTRA_GOTOTAB
			// switch runs first, then the action is handled by onNewIntent. Setting the intent to
			// null stops a later resume from handling it again.
			Intent intentPending = getIntent();
			if(intentPending != null) {
				Bundle bundle = intentPending.getExtras();
				if (bundle != null) {
					if (getIntent().hasExtra(EXTRA_GOTOTAB)) {
						int tabId = bundle.getInt(EXTRA_GOTOTAB);
						SwitchTab(tabId);
					}
				}				
				onNewIntent(intentPending);
				setIntent(null);
			}
			
	        /* On first run, show the welcome page */
			boolean should_show_welcome = getResources().getBoolean(R.bool.Preference_Should_Show_Welcome);	        
	        if(should_show_welcome && !Preferences.getBoolean(Preference.HasSeenWelcomeScreen)) {
	        	ShowWelcome();
	        }
	        
	        /* Check if this user has been blocked */
	        ShouldBlockUserPage();   
	        
	        // Resets the toolbar every time the activity resumes: closes the dialpad, restores the
	        // context icons and turns off the toggles.
	        PageViewFragmentDisplay();
		}
	}
	
	protected void SetMenuItemTopUpDisplay() {
		// Builds the top-up title from the credit string. For example "12.50" gives "Credit Top Up
		// (12.50)", while exactly "0.00" leaves the plain title.
		String creditDisplay = ServerHub.userInfo.GetCreditDisplay();
		MENU_ITEM_TOP_UP_DISPLAY = MENU_ITEM_TOP_UP;
		if(!creditDisplay.equalsIgnoreCase("0.00")) {
			MENU_ITEM_TOP_UP_DISPLAY = MENU_ITEM_TOP_UP_DISPLAY + " (" + creditDisplay + ")";
		}
	}
	
	/**
	 * Always returns false, so ToggleShowUserOptions always goes to ShowUserOptions and
	 * PageViewFragmentDisplay never calls HideUserOptions.
	 */
	protected static boolean IsUserOptionsVisible() {
		return false;
	}
	
	/**
	 * Clears the search bar and dialpad before opening SettingsActivity, so neither is still open
	 * when the user comes back.
	 */
	protected void ShowUserOptions() {
		HideSearchBarIfVisible();
		HideDialpadIfVisible();
		ShowSettings();
	}
	
	protected static void HideUserOptions() {
	}
	
	/**
	 * Closes the search bar on all three tabs, not only the current one, and clears the toggle so
	 * it matches.
	 */
	protected void HideSearchBarIfVisible() {
		
		if(ContactsFragment.IsSearchVisible()) {
			ContactsFragment.ToggleShowSearch();			
		}
		
		if(MessageConversationsFragment.IsSearchVisible()) {
			MessageConversationsFragment.ToggleShowSearch();
		}
		
		if(RecentsFragment.IsSearchVisible()) {
			RecentsFragment.ToggleShowSearch();
		}
		toggleButtonSearch.setChecked(false);		
	}
	
	protected void HideContextIcons() {
		// INVISIBLE hides these buttons but keeps their layout space, so the toolbar layout does
		// not shift while the dialpad is shown.
		toggleButtonShowCallsMissed.setVisibility(View.INVISIBLE);
		buttonAddGroup.setVisibility(View.INVISIBLE);
		buttonDeleteRecents.setVisibility(View.INVISIBLE);
		buttonShowSettings.setVisibility(View.INVISIBLE);
		toggleButtonSearch.setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * Shows the buttons that suit the current tab and closes that tab's search bar if it is open.
	 * Conversations also clears its search text. Only recents shows the missed-calls toggle and
	 * delete button, and only conversations shows add group.
	 */
	protected static void ShowContextIcons() {
		buttonShowSettings.setVisibility(View.VISIBLE);
		toggleButtonSearch.setVisibility(View.VISIBLE);
		
		int currentTab = viewPager.getCurrentItem();
		if(currentTab == 1) {  // CONVERSATIONS TAB
			if(MessageConversationsFragment.IsSearchVisible()) {
				MessageConversationsFragment.ClearSearch();
				MessageConversationsFragment.ToggleShowSearch();
			}		
			buttonAddGroup.setVisibility(View.VISIBLE);			
			toggleButtonShowCallsMissed.setVisibility(View.GONE);
			buttonDeleteRecents.setVisibility(View.GONE);
		}
		
		else if(currentTab == 2) { // CONTACTS TAB
			if(ContactsFragment.IsSearchVisible()) {
				ContactsFragment.ToggleShowSearch();
			}	
			buttonAddGroup.setVisibility(View.GONE);			
			toggleButtonShowCallsMissed.setVisibility(View.GONE);
			buttonDeleteRecents.setVisibility(View.GONE);
		}
		
		else if(currentTab == 0) { // RECENTS TAB
			if(RecentsFragment.IsSearchVisible()) {
				RecentsFragment.ToggleShowSearch();
			}		
			buttonAddGroup.setVisibility(View.GONE);			
			toggleButtonShowCallsMissed.setVisibility(View.VISIBLE);
			buttonDeleteRecents.setVisibility(View.VISIBLE);
		}
	}

	protected void ToggleShowUserOptions() {
		if(IsUserOptionsVisible()) {
			HideUserOptions();
		}
		else {
			ShowUserOptions();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so the top-up title always shows the latest
		// credit. Each item is added with id and order equal to its index, and every one is set
		// invisible.
		menu.clear();
		
		/* Refresh the credit for this user */
		SetMenuItemTopUpDisplay();		
		String[] menuItems = new String[] { MENU_ITEM_TOP_UP_DISPLAY, MENU_ITEM_MY_ACCOUNT, MENU_ITEM_TRACKER, MENU_ITEM_SETTINGS };		
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);			
			MenuItem item = menu.getItem(i);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings, My Account and Tracker are compared with == against the constant titles.
		// Top-up uses startsWith because its title may carry a credit suffix.
		if(item.getTitle() == MENU_ITEM_SETTINGS) {
			ShowSettings();
		}
		else if(item.getTitle().toString().startsWith(MENU_ITEM_TOP_UP)) {
			CreditTopUp();
		}
		else if(item.getTitle() == MENU_ITEM_MY_ACCOUNT) {
			ShowMyAccount(MainActivity.getInstance());
		}
		else if(item.getTitle() == MENU_ITEM_TRACKER){
			ShowTracker(MainActivity.getInstance());
		}
		else {
			// Returning false means the selection was not handled here.
			return false;
		}
		return true;
	}	
	
	public void ShowWelcome()
	{
		Intent intent = new Intent(this, com.peltadex.android.horizoncalllibrary.layout.WelcomeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens WebViewActivity, passing the URL and title in the EXTRA_URL and EXTRA_TITLE extras.
	 */
	public static void OpenBrowser(Activity activity, String title, String url)
	{
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("EXTRA_URL", url);
		intent.putExtra("EXTRA_TITLE", title);
		activity.startActivity(intent);
	}
	
	protected static void ShowHelp(Activity activity)
	{
		String FaqPage = activity.getResources().getString(R.string.faq_page);		
		OpenBrowser(activity, Text_Help, FaqPage);
	}
	
	/**
	 * The account web pages below all build their URL as account_page plus the page resource,
	 * followed by the user's extension and PIN as query values. For example, extension 123 and PIN
	 * 4567 give "...?cli=123&pin=4567".
	 */
	public static void ShowMyAccount(Activity activity)
	{
		long cli = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String MePage = activity.getResources().getString(R.string.me_page);
		
		OpenBrowser(activity, Text_My_Account, AccountPage + MePage + "?cli=" + cli + "&pin=" + pin);
	}

	protected static void ShowTopUp(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String TopUpPage   = activity.getResources().getString(R.string.topup_page);
		OpenBrowser(activity, Text_Top_Up, AccountPage + TopUpPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	public static void ShowRentNumberPage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String title = activity.getResources().getString(R.string.Text_Purchase_Number);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String PurchaseDIDPage = activity.getResources().getString(R.string.purchase_did_page);
		OpenBrowser(activity, title, AccountPage + PurchaseDIDPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
		
	public static void ShowHistoryPage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String TopUpPage   = activity.getResources().getString(R.string.history_page);
		// The history, rates, share, invite and feedback pages all pass an empty title.
		OpenBrowser(activity, "", AccountPage + TopUpPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	public static void ShowRatesPage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String TopUpPage   = activity.getResources().getString(R.string.rates_page);
		OpenBrowser(activity, "", AccountPage + TopUpPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	public static void ShowSharePage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String TopUpPage   = activity.getResources().getString(R.string.share_page);
		OpenBrowser(activity, "", AccountPage + TopUpPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	public static void ShowInvitePage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String Page   = activity.getResources().getString(R.string.invite_page);
		OpenBrowser(activity, "", AccountPage + Page + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	public static void ShowFeedbackPage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String Page   = activity.getResources().getString(R.string.feedback_page);
		OpenBrowser(activity, "", AccountPage + Page + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	/* Registers again on the running registration thread, as CallManager.Register does */
	public static void triggerReregistration()
	{
		CallManager.SetShouldRegister(true);
	}
	
	protected static void ShowAboutPage(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String Page   = activity.getResources().getString(R.string.about_page);
		String Version = Session.AppVersion;
		// The about page also appends the app version as "&ver=".
		OpenBrowser(activity, "", AccountPage + Page + "?cli=" + userExt + "&pin=" + userPIN + "&ver=" + Version);
	}
	
	protected static void ShowTracker(Activity activity)
	{
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String title = activity.getResources().getString(R.string.Text_Tracker);
		String TrackerPage = activity.getResources().getString(R.string.tracker_page);
		// Unlike the account pages, the tracker URL starts from tracker_page alone, with no
		// account_page prefix.
		OpenBrowser(activity, title, TrackerPage + "?cli=" + userExt + "&pin=" + userPIN);
	}	
	
	protected void CreditTopUp() {
		Intent TopUpIntent = TopUpIntent(this);
		startActivity(TopUpIntent);
	}
	
	/* The library's top-up screens for this user: its balance, and the voucher top-up that credits its account */
	public static Intent TopUpIntent(Context context) {
		AppSettings.current.setBalance(ServerHub.userInfo.GetCreditBalance());
		Settings2.setBoolean(SettingKey.AllowVoucherTopUp, true);
		return new Intent(context, SelectTopUpActivity.class);
	}
	
	public static void PlayRegistrationSound() {
		// Plays only when the user has turned registration sounds on and the pool exists.
		// Arguments: full volume on both channels, priority 1, no loop, normal rate.
		if(Preferences.getBoolean(Preference.RegistrationSound) && sounds != null) {    		
    		sounds.play(registerSound, 1, 1, 1, 0, 1f);
    	}
	}
	
	protected void PlaySound(int soundCode) {
		if(sounds != null) {
			sounds.play(soundCode, 1, 1, 1, 0, 1f);
		}
	}
	
	protected void SetCallQuality(Button callButton) {
		//Play a voice saying "Call quality changed to"
		PlaySound(voice_quality);		
		int quality = Preferences.getInt(Preference.CallQuality);
		// Cycles through three levels. Starting from the default 2, one tap gives (2 + 1) % 3 = 0,
		// and the next gives 1. The button is updated before the value is saved.
		quality = (quality + 1) % 3;
		DisplayCallQuality(callButton, quality);
		Preferences.setInt(Preference.CallQuality, quality);
    }
	
	protected void DisplayCallQuality(Button callButton, int quality) {
		// Any value other than 0 or 1, including out-of-range values, shows the highest quality
		// drawable.
		if(quality == 0)
			callButton.setBackgroundResource(R.drawable.quality_1);
		else if(quality == 1)
			callButton.setBackgroundResource(R.drawable.quality_2);
		else
			callButton.setBackgroundResource(R.drawable.quality_3);
	
    }
	
	protected void DisplayCallQuality(MenuItem item, int quality) {
		if(quality == 0)
			item.setIcon(R.drawable.quality_1);
		else if(quality == 1)
			item.setIcon(R.drawable.quality_2);
		else
			item.setIcon(R.drawable.quality_3);	
    }
	
	public static void ShowMessageActivity(String userext, StartType startType, String filename, String searchString , StartType isAnonymous)
	{	
		Intent intent = new Intent(instance, MessagesActivity.class);
		MessagesActivity.SetStartType(startType);
		
		if(isAnonymous == StartType.ANONYMOUS_ON) MessagesActivity.SetIsAnonymous(true);
		else if(isAnonymous == StartType.ANONYMOUS_OFF) MessagesActivity.SetIsAnonymous(false);
		
		intent.putExtra("ARG_USEREXT", userext);
		if(filename != null) 
			intent.putExtra("ARG_FILENAME", filename);
		
		// The search extra is added only when the string is non-empty, compared case-insensitively
		// with "".
		if(searchString != null && !searchString.equalsIgnoreCase(""))
			intent.putExtra("ARG_SEARCH_STRING", searchString);
			
		instance.startActivity(intent);
	}

	public void UpdateApp()
	{
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);  		        
		String path = Environment.getExternalStorageDirectory().getPath();  
		String apkFilePath = path + "/Download/" +  GetApkName();  
		
		File file = new File(apkFilePath);  
		
		if(file.exists()) {       
			Uri uri = Uri.fromFile(file);  
			promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");  
			/* This starts the installation screen. */
			promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(promptInstall);
			finish();
		}
	}

	protected String GetApkName()
	{
		PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInformation = null;
        try {
        	applicationInformation = packageManager.getApplicationInfo(getPackageName(), 0);
        }
        catch (final PackageManager.NameNotFoundException e) { }        
        final String title = (String)(applicationInformation != null ?
                packageManager.getApplicationLabel(applicationInformation) : "(unknown)");         
		return title + ".apk";
	}
	
	protected Fragment GetDialpadFragment(FragmentManager fragmentManager) {
		return fragmentManager.findFragmentByTag(DialpadFragmentTag);
	}
	
	/**
	 * Clears the search bar and context icons, shows the call quality button, and adds a new
	 * dialpad under DialpadFragmentTag with fades. It does not check for an existing dialpad, so
	 * callers such as ToggleDialpad check first.
	 */
	public void ShowDialpad(FragmentManager fragmentManager) {
		HideSearchBarIfVisible();
		HideContextIcons();
		buttonQuality.setVisibility(View.VISIBLE);
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		Fragment fragment = new DialpadFragment();
		fragmentTransaction.add(R.id.frameLayoutController, fragment, DialpadFragmentTag);
		toggleButtonKeypad.setChecked(true);
		fragmentTransaction.commit();	
	}
	
	/**
	 * Opposite of ShowDialpad: removes the fragment, hides the quality button, turns the toggle
	 * off and restores the context icons for the current tab.
	 */
	protected void HideDialpad(FragmentManager fragmentManager, Fragment fragment) {
		if(fragmentManager != null && fragment != null) {
			buttonQuality.setVisibility(View.GONE);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			fragmentTransaction.remove(fragment);
			toggleButtonKeypad.setChecked(false);
			ShowContextIcons();
			fragmentTransaction.commit();
		}
	}
	
	public static void HideDialpadIfVisible() {
		// Static form of the dialpad hide, reached through getInstance. Unlike HideDialpad it does
		// not restore the context icons; PageViewFragmentDisplay does that itself before calling
		// it.
		FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();   // Hide the dialpad when leaving the page
		Fragment fragment = fragmentManager.findFragmentByTag(DialpadFragmentTag);
	    if(fragmentManager != null && fragment != null) {
	    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    	fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
    		fragmentTransaction.remove(fragment);
    		toggleButtonKeypad.setChecked(false);    		
    		buttonQuality.setVisibility(View.GONE);
    		fragmentTransaction.commit();
	    }
	}
	
	public static void HideIfVisible() {
	}
	
	protected void ToggleDialpad() {
		// Load the dialpad fragment, if already in there, remove on second click
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The tag lookup decides the toggle state, so the dialpad shows on the first tap and goes
		// away on the second.
		Fragment fragment = GetDialpadFragment(fragmentManager);

		if(fragment == null)
			ShowDialpad(fragmentManager);
		else {
			HideDialpad(fragmentManager, fragment);						
		}				
	}
	
	public void ShowStatus()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	public void ShowSettings()
	{		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);		
	}
	
	public void ShowGroups()
	{
		Intent intent = new Intent(this, CreateGroupActivity.class);
		startActivity(intent);
    }
	
	public static int GetSelectedTab()
	{
		int index = viewPager.getCurrentItem();
		return index; 
	}
	
	public static void SwitchTab(int index)
	{	
		MainActivity.getInstance();
		viewPager.setCurrentItem(index);
	}
	
	private void SetDefaultSettings() {
		// Country code and echo cancellation come from build resources. If a resource is missing,
		// the code falls back to 0 and false. A country code of 0 makes PromptForCountryCode ask
		// the user before the first call.
		try {
			int countryCode = getResources().getInteger(R.integer.Preference_Default_Country_Code);			
			Preferences.setInt(Preference.CountryCode, countryCode);
		}
		catch(Exception ex) {
			Session.logMessage(logTag, "Error loading Default Country Code", ex);
			Preferences.setInt(Preference.CountryCode, 0);
		}
		
		try {
			boolean echoCancel = getResources().getBoolean(R.bool.Preference_Default_Echo_Cancel);			
			Preferences.setBoolean(Preference.EchoCancel, echoCancel);
		}
		catch(Exception ex) {
			Session.logMessage(logTag, "Error Loading Echo Cancel value", ex);
			Preferences.setBoolean(Preference.EchoCancel, false);
		}
		
		// Call quality starts at 2, the highest of the three levels that SetCallQuality cycles
		// through.
		Preferences.setInt(Preference.CallQuality, 2);
		Preferences.setBoolean(Preference.AutoRegister, true);
		Preferences.setInt(Preference.DtxSkip, 100);
		Preferences.setBoolean(Preference.RealTimeVoicemail, true);
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, true);
		Preferences.setBoolean(Preference.AutoUploadVoicemails, true);
		Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
		Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);
		Preferences.setInt(Preference.MaxUploadMessageBytes, Session.DEFAULT_MAX_UPLOAD_MESSAGE_BYTES);
	}
	
	private void VerifySettings() {
		/* Check to ensure no Echo values are 0. */
		if(Preferences.getInt(Preference.EchoTailLength) <= 0) {
			Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
		}
		
		if(Preferences.getInt(Preference.EchoDelayBufferSize) <= 0) {
			Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);
		}
		
		if (Preferences.getInt(Preference.MaxUploadMessageBytes) <= 0) {
			Preferences.setInt(Preference.MaxUploadMessageBytes, Session.DEFAULT_MAX_UPLOAD_MESSAGE_BYTES);
		}
		
		// SendSyncPacket is turned on once, with SendSyncPacketSet recording that this has been
		// done, so a later user change is kept. The two settings after this block are forced on
		// every launch.
		if (!Preferences.getBoolean(Preference.SendSyncPacketSet)) {
			Preferences.setBoolean(Preference.SendSyncPacket, true);			
			Preferences.setBoolean(Preference.SendSyncPacketSet, true);
		}
		
		Preferences.setBoolean(Preference.UseNewMessagingType, true);
		
		Preferences.setInt(Preference.CallPrefs, 2);
	}
	
	/**
	 * Maps a page index to its colour scheme: 0 red, 1 orange, 2 purple. Any other index leaves
	 * the colours as they are.
	 */
	protected static void SetTabColours(int position) {
		if(position == 0)
			ChangeRed();
		else if(position == 1) {
			ChangeOrange();
		}
		else if(position == 2) {
			ChangePurple();
		}
	}
	
	protected static void ChangeOrange() {
		// Each colour method first clears the custom view of all three tabs, then sets that
		// colour's layouts and background. It needs exactly three tabs to exist.
		actionBar.getTabAt(0).setCustomView(null);
		actionBar.getTabAt(1).setCustomView(null);
		actionBar.getTabAt(2).setCustomView(null);
		
		actionBar.getTabAt(0).setCustomView(R.layout.tab_recents_orange);
        actionBar.getTabAt(1).setCustomView(R.layout.tab_conversations_orange);
        actionBar.getTabAt(2).setCustomView(R.layout.tab_contacts_orange);
		
		actionBar.setBackgroundDrawable(colourConversations);		
	}
	
	protected static void ChangeRed() {
		actionBar.getTabAt(0).setCustomView(null);
		actionBar.getTabAt(1).setCustomView(null);
		actionBar.getTabAt(2).setCustomView(null);
		
		actionBar.getTabAt(0).setCustomView(R.layout.tab_recents_red);
        actionBar.getTabAt(1).setCustomView(R.layout.tab_conversations_red);
        actionBar.getTabAt(2).setCustomView(R.layout.tab_contacts_red);
		
		actionBar.setBackgroundDrawable(colourRecents);		
	}
	
	protected static void ChangePurple() {
		actionBar.getTabAt(0).setCustomView(null);
		actionBar.getTabAt(1).setCustomView(null);
		actionBar.getTabAt(2).setCustomView(null);
		
		actionBar.getTabAt(0).setCustomView(R.layout.tab_recents_purple);
        actionBar.getTabAt(1).setCustomView(R.layout.tab_conversations_purple);
        actionBar.getTabAt(2).setCustomView(R.layout.tab_contacts_purple);
				
		actionBar.setBackgroundDrawable(colourContacts);		
	}

	/**
	 * Runs whenever the pager starts moving and on every resume. It closes all three keyboards,
	 * restores the context icons and closes the dialpad, then resets both toggles and hides the
	 * quality button.
	 */
	protected static void PageViewFragmentDisplay() {		 
		/* This is a bit of a hack. When swiping between tabs, just hide the misc stuff here. */
		MessageConversationsFragment.HideKeyboard();
		ContactsFragment.HideKeyboard();
    	RecentsFragment.HideKeyboard();
    	
		ShowContextIcons();
    	HideDialpadIfVisible();
    	if(IsUserOptionsVisible()) {    		
    		HideUserOptions(); 		
    	}
    	toggleButtonKeypad.setChecked(false);
    	toggleButtonSearch.setChecked(false);
    	buttonQuality.setVisibility(View.GONE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(TAB_SAVE_TAG, this.getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Pager adapter backed by a static array of three fragments that SetFragment can swap out. It
	 * also listens both ways so pager swipes and action bar tab taps keep each other and the tab
	 * colours in step.
	 */
	public static class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final Activity activity;
		private final ViewPager viewPager;
		/**
		 * Static so SetFragment can run without an adapter reference. The constructor refreshes
		 * it, and each new adapter replaces the old one.
		 */
		protected static FragmentManager fragmentManager;
		private final List<TabInfo> tabs = new ArrayList<TabInfo>();
		protected static TabsAdapter instance;
	
		static final class FragmentStack {
		    List<TabInfo> fragmentStack = new ArrayList<TabInfo>();
		}
		
		/**
		 * Tag object set on each action bar tab. onTabSelected finds the page by comparing this
		 * object's identity, not by index.
		 */
		static final class TabInfo {
		    public final Class<?> clss;
		    public final Bundle args;

		    public TabInfo(Class<?> clazz, Bundle bundle) {
		        clss = clazz;
		        args = bundle;
		    }
		}

		static boolean refreshView = false;
		
		/**
		 * One slot per tab. addTab fills each slot once, and SetFragment can replace a slot's
		 * fragment later. Any position outside 0 to 2 throws.
		 */
		private static Fragment[] fragmentAtIndex = new Fragment[3];
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * Replaces the fragment at a tab position. The old one is removed with
		 * commitAllowingStateLoss so this also works after state has been saved. The new one is
		 * stored in the slot and the adapter is refreshed. A null manager or fragment only logs
		 * and changes nothing.
		 */
		public static void SetFragment(Fragment fragment, int position) {
			/* Some risks if this is called prematurely */
			
			if(fragmentManager == null) {
				Session.logMessage(logTag, "FragmentManager was null");
			}
			else if(fragment == null) {
				Session.logMessage(logTag, "Fragment was null");
			}
			else {				
				Fragment oldFragment = fragmentAtIndex[position];
				if(oldFragment != null) {
					fragmentManager.beginTransaction().remove(oldFragment).commitAllowingStateLoss();
				}				
				fragmentAtIndex[position] = fragment;
				refreshView = true;
				if(instance != null) {
					instance.notifyDataSetChanged();
				}
				else {
					Session.logMessage(logTag, "Instance was null. Activity should be hidden?");
				}
			}
		}
		
		public TabsAdapter(FragmentManager fm, ActionBarActivity ac, ViewPager pager) {
			// Wires itself in as both the pager's adapter and its page change listener, and
			// publishes the action bar and static references used elsewhere.
			super(fm);									
			fragmentManager = fm;
			instance = this;
			activity = ac;			
			MainActivity.actionBar = ac.getSupportActionBar();
			viewPager = pager;
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
		}

		/**
		 * Registers a tab and creates its fragment at once. The position is both the action bar
		 * index and the fragment slot, so it must be 0 to 2.
		 */
		public void addTab(ActionBar.Tab tab, Class<?> clss, int position, boolean current) {

			TabInfo info = new TabInfo(clss, null);
			tab.setTag(info);
			tab.setTabListener(this);
			tabs.add(info);
			MainActivity.actionBar.addTab(tab, position, current);
			fragmentAtIndex[position] = Fragment.instantiate(activity, clss.getName());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentAtIndex[position];
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			
			MainActivity.SetTabColours(pos);			
			actionBar.setSelectedNavigationItem(pos);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any drag or settling start resets the toolbar, so the dialpad, search and keyboards
			// never carry over to another page.
			if(state != ViewPager.SCROLL_STATE_IDLE) {
				MainActivity.PageViewFragmentDisplay();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if(viewPager == null) {
				Session.logMessage(logTag, "ViewPager was null!");
			}
			
			if(tabs == null) {
				Session.logMessage(logTag, "ViewPager was null!");
			}
			
			Object tag = tab.getTag();
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i) == tag) {
					viewPager.setCurrentItem(i);
				}
			}
		}

		@Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		@Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		super.onNewIntent(intent);
		
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		if (action.equalsIgnoreCase(ExternalCallMessage) || action.equalsIgnoreCase(Intent.ACTION_CALL) || (action.equalsIgnoreCase(Intent.ACTION_DIAL))) {
			if (!Session.IsCallInProgress()) {
				HandleCallFromDialler(intent);
			}
		}
		
		else if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
			// For example, AppProtocolLink + "provision?webtoken=abc" is stripped step by step to
			// "abc", which becomes the token. replace removes every occurrence of each marker, not
			// only the first.
			String dataLink = intent.getDataString();
			if (dataLink.contains(AppProtocolLink)) {
				dataLink = dataLink.replace(AppProtocolLink, "");
				if (dataLink.contains(provision)) {
					dataLink = dataLink.replace(provision, "");
					if (dataLink.contains(webtoken)) {
						dataLink = dataLink.replace(webtoken, "");
						String token = dataLink;
						ShowProvisioningIntent(token);
					}
				}
			}
		}
		
		else if (action.equalsIgnoreCase("IMissedCallNotify")) {
			// A missed-call tap resets that contact's missed count when the extension is present,
			// and always opens the recents tab.
			if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
				String userext = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);
				UserNotification.ResetMissedCalls(userext);
			}
			SwitchTab(0);
		}
		
		else if (action.equalsIgnoreCase("INewTextMessageNotify") || action.equalsIgnoreCase("INewVoicemailNotify")) {
			
			// Without an extension the message screen is not opened, and ResetNewMessages is
			// called with an empty extension.
			String userext = "";
			
			if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
				
				 userext = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);	
				 String newContact = ServerHub.callDetails.CompleteInboundPhoneNumber(userext);
				 MainActivity.ShowMessageActivity(newContact, StartType.NONE, null, null, StartType.ANONYMOUS_OFF);
			}
			UserNotification.ResetNewMessages(userext);
		}
		
		else if(action.equalsIgnoreCase("IOngoingCallNotify")) {
			/* Bring the call screen back to the front */
			Intent activityIntent = new Intent(this, CallActivity.class);
			startActivity(activityIntent);
			UserNotification.ClearOngiongCallNotification(this);
		}		
		
		else if (action.equalsIgnoreCase(ACTION_CREATE_CALL)) {
		}
		
		else if (action.equalsIgnoreCase(ExternalShareMessage)) {			
			Bundle extras;
			String mimeType = intent.getType();
			// Shared text is prefixed with a non-empty subject in brackets. For example, subject
			// "Hi" and text "see" give "(Hi) see". A missing subject gives the text alone.
			if (mimeType.startsWith("text/")) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				
				String display = "";
				if (subject != null && !subject.equalsIgnoreCase("")) {
					display += "(" + subject + ") ";
				}
				display += sharedText;
				
				ShowMessageActivity("", StartType.SHARED_MESSAGE, display, null, StartType.ANONYMOUS_ON);
			}
			
			else if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
				extras = intent.getExtras();
				Uri fileUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				if (fileUri != null) {
					String filename = Convert.GetFilePathFromURI(this, fileUri);
					if (filename != null) {
						ShowMessageActivity("", StartType.SHARED_FILE, filename, null, StartType.ANONYMOUS_ON);
					}
				}
			}
		}
	}
	
	public static void ShowProvisioningIntent(String token) {
		/* A call from web browser is resuming the app */
		Intent provisionAppIntent = new Intent(MainActivity.getInstance(), ProvisioningActivity.class);
		provisionAppIntent.putExtra(EXTRA_TOKEN, token);
		provisionAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MainActivity.getInstance().startActivityForResult(provisionAppIntent, AutoProvisionCode);
	}
	
	/* From another application, send a call */
	public void HandleCallFromDialler(Intent intent)
	{
		try {
			// Refuses the call with a message when offline or not logged in, checked in that
			// order.
			if(!Session.IsOnline()) {
				ShowMessageWithOk(Text_No_Internet_Connection);
			} 
			else if(!Session.IsLoggedIn()) {			
				ShowMessageWithOk(Error_Login);
			}
			else {
				// Removes the scheme from the data string. For example, scheme "tel" removes
				// "tel:" so "tel:+15550100" becomes "+15550100", and then invalid digits are
				// replaced.
				String number = intent.getScheme() + ":";			
				String phoneNumber = intent.getDataString().replace(number, "");					
				phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
				
				// If the country code is still unset, the prompt keeps the number and starts the
				// call after the user saves a code. Otherwise the call starts at once.
				if(!PromptForCountryCode(this, phoneNumber, MainActivity.OperationCreateCall)) {
					CreateCall(this, phoneNumber, true);
				}
			}
		}
		catch(Exception ex) { Session.logMessage(logTag, "HandlerCallFromDialler", ex); }
	}
	
	public static void CreateCall(Activity activity, String phoneNumber, boolean sendTransmutation) {
		
		  float creditBal = ServerHub.userInfo.GetCreditBalance();
		  int advertCount = Session.GetActiveAdverts();
		  
		  /* Show adverts if there are any and there is no credit, or sponsor offers are enabled outside a call */
		  if (advertCount > 0 && (creditBal <= 0.00000001f || (Preferences.getBoolean(Preference.ShowSponsorOffers) && !Session.IsCallInProgress()))) {
			   ShowAdverts(activity, phoneNumber, sendTransmutation);
			   return;
		  }
		  
		  Intent callScreen = new Intent(activity, CallActivity.class);
		  callScreen.putExtra("PhoneNumber", phoneNumber);
		  callScreen.putExtra("AllowTransmutation", sendTransmutation);
		  // The static createCall flag tells CallActivity to start a new call instead of showing
		  // an existing one. It must be set before the activity starts.
		  CallActivity.createCall = true;
		  activity.startActivity(callScreen);
	}
	
	protected static void ShowAdverts(Activity activity, String phoneNumber, boolean transmutation) {
		   // Starts AdvertActivity in a new task with the same number and transmutation flag. The
		   // balance is written to the library's shared settings before starting.
		   Intent callAdvertIntent = new Intent(activity, AdvertActivity.class);
		   callAdvertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   callAdvertIntent.putExtra("PhoneNumber", phoneNumber);
		   callAdvertIntent.putExtra("AllowTransmutation", transmutation);
		   callAdvertIntent.putExtra("ExtraAppCall", true); // the app's adverts, and the call on the app's call screen
		   AppSettings.current.setBalance(ServerHub.userInfo.GetCreditBalance()); // whether it is out of credit
		   activity.startActivity(callAdvertIntent);	
	 }
	
	public static void ShowMessageError(String message) {
		ShowMessageWithOk(getInstance(), AppStrings.Error_Error, message);
	}
	
	public static void ShowMessageError(Fragment fragment, String message) {
		ShowMessageWithOk(fragment, AppStrings.Error_Error, message);
	}
	
	public static boolean ShowMessageWithOk(Fragment fragment, String title, String message)
	{
		boolean visible = false;
		// Shows a new OK dialog only if none is visible and the fragment is attached to an
		// activity and manager. The return value tells the caller whether it was shown.
		if((dialogFragmentOk == null || !dialogFragmentOk.isVisible()) && fragment.getActivity() != null && fragment.getFragmentManager() != null) {
			dialogFragmentOk = AlertDialogFragmentOk.newInstance(1);
			dialogFragmentOk.SetTitle(title);
			dialogFragmentOk.SetMessage(message);					
			dialogFragmentOk.show(fragment.getFragmentManager(), "AlertDialogOk");
			visible = true;
		}
		return visible;
	}
	
	/**
	 * Same one-dialog-at-a-time guard as the OK version, for confirm/cancel dialogs.
	 */
	public static boolean ShowMessageWithConfirmCancel(Fragment fragment, String title, String message)
	{
		boolean visible = false;
		if((dialogFragmentConfirmCancel == null || !dialogFragmentConfirmCancel.isVisible()) && fragment.getActivity() != null && fragment.getFragmentManager() != null) {
			dialogFragmentConfirmCancel = AlertDialogFragmentConfirmCancel.newInstance_2(1);
			dialogFragmentConfirmCancel.SetTitle(title);
			dialogFragmentConfirmCancel.SetMessage(message);					
			dialogFragmentConfirmCancel.show(fragment.getFragmentManager(), "AlertDialogConfirmCancel");
			visible = true;
		}
		return visible;
	}
	
	/**
	 * The Activity-based dialog helpers do nothing for a null activity. There is no visibility
	 * guard here, so calls can stack dialogs.
	 */
	public static void ShowMessageWithOk(Activity activity, String message) {
		if(activity != null) {
			AlertDialogOk dialog = new AlertDialogOk(activity, "", message);
			dialog.Show();
		}
	}
	
	public static void ShowMessageWithOk(Activity activity, String title, String message) {
		if(activity != null) {
			AlertDialogOk dialog = new AlertDialogOk(activity, title, message);
			dialog.Show();
		}
	}
	
	public static void ShowErrorDialog(Activity activity, String title, String message) {
		if(activity != null) {
			AlertDialogError dialog = new AlertDialogError(activity, title, message);
			dialog.Show();
		}
	}
	
	public static void ShowMessageConfimCancel(Activity activity, String title, String message) {
		if(activity != null) {
			AlertDialogConfirmCancel dialog = new AlertDialogConfirmCancel(activity, title, message);
			dialog.Show();
		}
	}
	
	public static void ShowMessageEntry(Activity activity, String title, String message) {
		if(activity != null) {
			AlertDialogEntry dialog = new AlertDialogEntry(activity, title, message);
			dialog.Show();
		}
	}
	
	public static void ShowMessageError(Activity activity, String message) {
		ShowMessageWithOk(activity, AppStrings.Error_Error, message);
	}
	
	/**
	 * These forms always use the current instance. The single-argument one uses the fixed title
	 * "Information".
	 */
	public static void ShowTitleMessageWithOk(String title, String message) {
		ShowMessageWithOk(MainActivity.getInstance(), title, message);
	}
	
	public static void ShowMessageWithOk(String message) {
		ShowMessageWithOk(MainActivity.getInstance(), "Information", message);
	}
	
	/* Returns true if prompt was shown */
	public static boolean PromptForCountryCode(Activity activity, String number, int operation) {
		// A stored country code of 0 counts as unset. The number is parked in
		// ServerHub.callDetails so the dialog's button can start the call later. Returns true only
		// when the prompt was shown.
		boolean shown = false;
		if(activity != null) {
			int countryCode = Preferences.getInt(Preference.CountryCode);
			if(countryCode == 0) {
				ShowMessageAskForCountryCode(activity, operation);
				ServerHub.callDetails.SetPhoneNumber(number);
				shown = true;
			}
		}
		return shown;
	}
	
	public static void InviteUser(String number)
	{
		if(MainActivity.getInstance() != null) {
			StringBuilder text = new StringBuilder();
			String SMS_Invite = MainActivity.getInstance().getResources().getString(R.string.Text_SMSInvite);	
			SMS_Invite = Session.ReplaceAppName(SMS_Invite);
			text.append(SMS_Invite);
			text.append(" ");
			text.append(MainActivity.getInstance().getResources().getString(R.string.Text_SMSInvite_Url));		
		
			String message = text.toString();
			
			if(ServerHub.userInfo.SupportsSMS()) {			
				InviteUserInternal(number, message);
			}
			else {
				 InviteUserExternal(number, message);
			}
		}
	}
	
	protected static void InviteUserInternal(String number, String message)
	{
		ShowMessageActivity(number, StartType.SMS_INVITE, message, null, StartType.ANONYMOUS_OFF);
	}
	
	protected static void InviteUserExternal(String number, String message)
	{			
		if(MainActivity.getInstance() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
			intent.putExtra("sms_body", message);
			
			if(CanHandleIntent(intent)) {
				MainActivity.getInstance().startActivity(intent);	
			}		
		}
	}
	
	/* Returns true if prompt was shown */
	public static boolean ShowMessageAskForCountryCode(Activity activity, final int operation)
	{		
		// Builds the country code dialog. The area code field is shown only while the entered
		// country code is 1, and the save button stores both codes before running the pending
		// operation. Always returns true.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.country_code_prompt, null, false);
		
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(layout);
		dialog.setTitle(Text_Set_Country_Code);
		dialog.setCancelable(true);
		
		final TextView textViewPromptText = (TextView) layout.findViewById(R.id.textViewPromptText);
		final EditText editTextAreaCode = (EditText) layout.findViewById(R.id.editTextAreaCode);
		final EditText editTextCountryCode = (EditText) layout.findViewById(R.id.editTextCountryCode);
		Button buttonSetCountryCode = (Button) layout.findViewById(R.id.buttonSetCountryCode);
		
	    // Sets the first prompt from whatever the field holds. An empty field fails to parse,
	    // which is logged and leads to the plain prompt without the area code field.
	    try {    	
	    	long code = Long.parseLong(editTextCountryCode.getText().toString());
	    	if(code == 1) {
	    		textViewPromptText.setText(Text_CountryAreaCodePrompt);
	    		editTextAreaCode.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		textViewPromptText.setText(Text_CountryCodePrompt);
	    		editTextAreaCode.setVisibility(View.GONE);
	    	}
	    }
		catch(Exception ex) {
			Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
			textViewPromptText.setText(Text_CountryCodePrompt);
    		editTextAreaCode.setVisibility(View.GONE);
		}
	    	
		editTextCountryCode.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }			
			@Override
			public void afterTextChanged(Editable s) {
			    try {    	
			    	long code = Long.parseLong(editTextCountryCode.getText().toString());
			    	if(code == 1) {
			    		textViewPromptText.setText(Text_CountryAreaCodePrompt);
		    			editTextAreaCode.setVisibility(View.VISIBLE); 
			    	}
			    	else {
			    		textViewPromptText.setText(Text_CountryCodePrompt);
			    		editTextAreaCode.setVisibility(View.GONE);
			    	}
			    }
				catch(Exception ex) {
					Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
					textViewPromptText.setText(Text_CountryCodePrompt);
		    		editTextAreaCode.setVisibility(View.GONE);
				}
			}
		});
		
		buttonSetCountryCode.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// Leading zeros are removed before parsing. A value that cannot be parsed
					// stores 0, which leaves the country code unset so the next call prompts
					// again.
					int code = Integer.parseInt(Session.RemoveLeadingZeroes(editTextCountryCode.getText().toString()));
					Preferences.setInt(Preference.CountryCode, code);
				}
				catch (Exception ex) {
					Preferences.setInt(Preference.CountryCode, 0);
				}
				
				try {
					int areaCode = Integer.parseInt(Session.RemoveLeadingZeroes(editTextAreaCode.getText().toString()));
					Preferences.setInt(Preference.AreaCode, areaCode);
				}
				catch(Exception ex) {
					Preferences.setInt(Preference.AreaCode, 0);
				}

				 // OperationCreateCall restarts the call with the number parked by
				 // PromptForCountryCode. OperationCreateMessage switches to the conversations tab.
				 // The dialog closes after either one.
				 switch(operation) {
			      case MainActivity.OperationCreateCall:
			    	  MainActivity.CreateCall(MainActivity.getInstance(), ServerHub.callDetails.GetPhoneNumber(), true); 
			    	  break;
			      case MainActivity.OperationCreateMessage: 
			    	  MainActivity.SwitchTab(1);
			    	  break;
			     }
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
		return true;
	}
	
	/**
	 * Asks whether to turn automatic registration back on, and only when the main screen exists.
	 */
	public static void ShowContineAutoRegister() {
		if(MainActivity.getInstance() != null) {
			AlertDialogAutoRegistration dialog = new AlertDialogAutoRegistration(MainActivity.getInstance(), null, Text_Auto_Registration);
			dialog.Show();
		}
	}
		
	/**
	 * Confirm dialog whose confirm button clears the recent call history after the base class
	 * handles the button.
	 */
	protected static class AlertDialogClearCallLogs extends AlertDialogConfirmCancel {	
		public AlertDialogClearCallLogs(Activity activity, String title, String message) {
			super(activity, title, message);
		}
		
		public void Confirm() {
			super.Confirm();
			MainActivity.ClearCallLogs();
		}
		
		public void Cancel() {
			super.Cancel();
		}
	}
	
	/**
	 * Offers to invite a number. Confirm sends the invite; the cancel button is labelled OK and
	 * only closes.
	 */
	protected static class AlertDialogInviteUser extends AlertDialogConfirmCancel {
		protected String number;
		public AlertDialogInviteUser(Activity activity, String title, String message, String number) {
			super(activity, title, message);	
			SetCanCancel(true);
			this.number = number;
			buttonOk.setText(Text_Invite);
			buttonCancel.setText(Text_OK);
		}
		
		public void Confirm() {
			super.Confirm();		
			MainActivity.InviteUser(number);
		}
	}
	
	protected static class AlertDialogAutoRegistration extends AlertDialogConfirmCancel {
		
		public AlertDialogAutoRegistration(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Enable);
			buttonCancel.setText(Text_Disable);
		}
		
		/* Turns automatic registration on and logs in again */
		public void Confirm() {
			super.Confirm();
			Preferences.setBoolean(Preference.AutoRegister, true);
			SettingsActivity.LoginAndReregister();
		}	
	}
	
	/**
	 * Out-of-date dialog. Update opens the store page for Session.PackageName, and Close finishes
	 * the main screen.
	 */
	protected static class AlertDialogWrongVersion extends AlertDialogConfirmCancel {
		
		public AlertDialogWrongVersion(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Update);
			buttonCancel.setText(Text_Close);
		}

		@Override
		public void Confirm() {
			super.Confirm();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + Session.PackageName));
			MainActivity.getInstance().startActivity(intent);
		}
		
		@Override
		public void Cancel() {
			super.Cancel();
			MainActivity.getInstance().finish();
		}
	}
	
	/**
	 * Same as AlertDialogWrongVersion, but Update opens the given URL instead of the store page.
	 */
	protected static class AlertDialogWrongVersionWithUrl extends AlertDialogConfirmCancel {
		protected String url;
			public AlertDialogWrongVersionWithUrl(Activity activity, String title, String message, String url) {
			super(activity, title, message);
			this.url = url;
			buttonOk.setText(Text_Update);
			buttonCancel.setText(Text_Close);
		}

		@Override
		public void Confirm() {
			super.Confirm();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			MainActivity.getInstance().startActivity(intent);
		}
		
		@Override
		public void Cancel() {
			super.Cancel();
			MainActivity.getInstance().finish();
		}
	}

	public static void ShowMessageWithInvite(Activity activity, String userext) {
		if(activity != null) {
			
			// Replaces a leading "00" with "+" for display and for the invite. For example
			// "0044123" becomes "+44123".
			userext = userext.replaceFirst("^00", "+");
			String display = userext + " " + AppStrings.Text_Invalid_Number;
			AlertDialogInviteUser dialog = new AlertDialogInviteUser(activity, AppStrings.Error_Invalid_Voicemail_Title, display, userext);
			dialog.Show();
		}
	}
	
	public static boolean CanHandleIntent(Intent intent)
	{
		PackageManager packageManager = MainActivity.getInstance().getPackageManager();
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo != null) {
			return true;
		} 
		else {
			ShowMessageWithOk(AppStrings.Error_Not_Available);
			return false;
		}
	}
	
	/**
	 * Toasts a string resource for the long duration, and does nothing when the activity is null.
	 */
	public static void ShowToast(Activity activity, int resId) {
		if(activity != null) {
			Toast toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();			
		}
	}
	
	public static void HandleSessionExpired(Activity activity) {
		/* Restart the login on settings page. Show message telling the user to login again */
		SettingsActivity.LoginAfterSessionExpired();
		ShowToast(activity, R.string.Text_Session_Expired_Message);
	}
	
	public static void ShowWrongVersion(Activity activity) {
		if(activity != null) {
			// The title is the app name followed by the localized out-of-date text.
			String title = Session.AppName + " " + Text_App_Out_Of_Date;
			AlertDialogWrongVersion dialog = new AlertDialogWrongVersion(activity, title, Text_Application_Out_Of_Date_Message);
			dialog.Show();
		}
	}
	
	public static void ShowWrongVersionWithUrl(Activity activity, String message, String url) {
		if(activity != null) {
			String title = Session.AppName + " " + Text_App_Out_Of_Date;
			AlertDialogWrongVersionWithUrl dialog = new AlertDialogWrongVersionWithUrl(activity, title, message, url);
			dialog.Show();
		}
	}
	
	@Override
	public void Refresh() {
		/* Calls updated notification from db. Need UI refresh. */
		RecentsFragment fragment = tabsAdapter.getItem(0) instanceof RecentsFragment ? (RecentsFragment) tabsAdapter.getItem(0) : null;
		if(fragment != null) {
			RecentsFragment.UpdateScreen();
		}
	}
}
