/*
 * Drives a dialpad screen that shows recent calls, a numeric keypad with a typed-number filter, a
 * text search box and optional ads, holding nearly all views and state in static fields so static
 * methods called from listeners and other classes can change the screen. onCreateView inflates the
 * layout, binds views and wires every listener, and onResume rebinds the same static view fields
 * from getView(), sets instance and resets the search state before loading recents. Recents come
 * from the Recent_Calls table in loadRecents, filtered by callTypeFilter and searchText and shown
 * through a RecentsAdapter in an expandable list. Keypad taps go through appendDigit into
 * contactFilter, which switches the screen between search mode (enterSearch) and the recents list
 * (exitSearch), while the call button goes to startCall. Static methods that touch views need
 * onCreateView and onResume to have run first, or their fields are still null.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.RecentsAdapter;
import com.peltadex.android.horizoncalllibrary.support.TabOrder;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
@SuppressLint("DrawAllocation")
public class DialpadFragment extends Fragment {
	/**
	 * Set in onResume; static methods that call instance.getActivity() need onResume to have run
	 * at least once.
	 */
	private static DialpadFragment instance;
	private static final String LOG_TAG = DialpadFragment.class.getName();
	/**
	 * Both replaced on every loadRecents call; the new cursor is handed to a new RecentsAdapter.
	 */
	private static DatabaseHelper dbHelper = null;
	private static Cursor recentsCursor = null;
	/**
	 * Built once from the default_avatar drawable through Session.toAvatar, in onCreateView or
	 * onResume, and shared by every fragment instance.
	 */
	public static Bitmap defaultAvatar;

	private static PatchedExpandableListView recentsList;
	private static RelativeLayout noRecentsLayout;
	private static ImageView noRecentsImage;
	private static RecentsAdapter recentsAdapter;
	private static AdView recentsBannerAd;
	private static NativeExpressAdView recentsNativeExpressAd;	
	/**
	 * Holds the number typed on the keypad; its text is what the call, hash, message and
	 * add-contact buttons read.
	 */
	protected static DialpadFragmentAbbeyContactFilter contactFilter;		
	
	// Views	    	    
    protected static String adUrl;
    protected static RelativeLayout dialpadLayout;
    protected static ToggleButton settingsToggle;
    protected static ImageView settingsBadgeNew;
    protected static TextView settingsBadge;
	protected static LinearLayout optionsLayout;
	protected static TextView badgeText;
    protected static ToggleButton searchToggle;
	protected static ToggleButton missedToggle;
	protected static Button deleteRecentsButton;
	protected static Button startConversationButton;
	protected static LinearLayout tabShowKeypadLayout;
	protected static ImageView tabShowKeypadImage;
	protected static TextView tabShowKeypadTitle;
    protected static LinearLayout tabsDialpadLayout;    	
    protected static LinearLayout filterLayout;
    protected static EditText filterEdit;
    protected static Button clearSearchButton;
    protected static Button cancelSearchButton;
    protected static Button callButton;  
    protected static LinearLayout keypadLayout;
    protected static LinearLayout recentsLayout;    
    
    /**
     * Set to true by enterSearch and to false by exitSearch.
     */
    protected static boolean searchActive = false;
	/**
	 * Text from filterEdit; loadRecents wraps it in % for a LIKE match, so the empty string
	 * matches every number.
	 */
	protected static String searchText = "";
    /**
     * Either "Missed" or ""; wrapped in % like searchText, so "" matches every call type.
     */
    protected static String callTypeFilter = "";
    
    public static long lastDialTime = -1L;
    /**
     * Set by the call button; the next hideKeyboard call clears it and schedules a delayed tab
     * unlock.
     */
    public static boolean keyboardHidePending = false;
    /**
     * Bound to the main looper so requestUiUpdate can be called from any thread; every message,
     * whatever it holds, only reruns updateCallButton.
     */
    static final Handler uiHandler =
			new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg) 
				{				
					DialpadFragment.updateCallButton();
				}
			};
    /**
     * Redraws the list from the adapter's current cursor without querying the database again.
     */
    public static void refreshAdapter()
    {
    	if (recentsAdapter != null && instance.getActivity() != null)
    	{
	    	recentsAdapter.notifyDataSetChanged();
	    	if (instance != null)
	    	{
	    		recentsLayout.invalidate();
	    	}
    	}
    }
    /**
     * Id 25 is what the settings toggle sends, and it hides both settings badges; every id, 25
     * included, is then passed to Session.dispatchMenu.
     */
    public static void onMenuAction(int id)
    {    	    
		switch(id)
    	{    		    		
	    	case 25:
	    		settingsBadgeNew.setVisibility(View.GONE);
	    		settingsBadge.setVisibility(View.GONE);
	    		break;
	    	default:
	    		break;
    	}
		Session.dispatchMenu(id);
    }
    protected static void setRecentsVisible(boolean visible)
    {
    	if (visible)
    	{
    		recentsLayout.setVisibility(View.VISIBLE);
    	}else
    	{
    		recentsLayout.setVisibility(View.GONE);
    	}
    }
    /**
     * Animates the options layout in against the settings toggle and shows the missed-calls
     * toggle; hideOptions does the reverse.
     */
    protected static void showOptions()
    {
    	AppContext.animateIn(settingsToggle, optionsLayout, null);
    	missedToggle.setVisibility(View.VISIBLE);
    }
    /**
     * Static form of handleCountryCode used by dial(): when the CountryCode setting is 0 it shows
     * the country prompt with code 1 and returns true, so the caller does not place the call.
     */
    private static boolean handleDialed(String dialed)
    {
    	boolean dialedIntl = false;
		if (Settings2.getInt(SettingKey.CountryCode) == 0)
		{								
			AppContext.showCountryPrompt(AppContext.getCurrentActivity(), 1);
			AppState.numberFormatter.normalize(dialed);
			dialedIntl = true;
		}
		return dialedIntl;
    }
    protected static void hideOptions()
    {
    	AppContext.animateOut(settingsToggle, optionsLayout, null);
    	missedToggle.setVisibility(View.GONE);
    }
    /**
     * Does nothing until onCreateView has bound optionsLayout.
     */
    protected static void toggleOptions()
    {
    	if (optionsLayout != null)
    	{
	    	if (optionsLayout.getVisibility() == View.VISIBLE)
	    	{
	    		showOptions();
	    	}else
	    	{
	    		hideOptions();
	    	}
    	}
    }

	/**
	 * Returns the keypad's visibility after the switch, or GONE when no keypad is bound.
	 */
	public static int toggleKeypad() {
		if (keypadLayout == null) {
			return View.GONE;
		}
		if (isKeypadHidden()) {
			showKeypad();
		} else {
			hideKeypad();
		}
		return keypadLayout.getVisibility();
	}

    /**
     * An unbound keypad counts as hidden.
     */
    public static boolean isKeypadHidden(){
    	return keypadLayout == null || (keypadLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * Switches the tab's icon and label to the show-keypad state; the soft keyboard is hidden even
     * when no keypad is bound.
     */
    public static void hideKeypad(){
    	if (keypadLayout != null){
	    	keypadLayout.setVisibility(View.GONE);
	    	AppContext.onKeypadCollapsed();
	    	AppContext.setIcon(tabShowKeypadImage, AppContext.showKeypadIcon);
	    	tabShowKeypadTitle.setText(AppContext.showKeypadLabel);
    	}
    	hideKeyboard();
    }
    /**
     * Only the tab label changes here; the icon is left as it is.
     */
    public static void showKeypad(){
    	if (keypadLayout != null){
	    	keypadLayout.setVisibility(View.VISIBLE);
	    	AppContext.onKeypadExpanded();
	    	tabShowKeypadTitle.setText(AppContext.hideKeypadLabel);	    	
    	}

    	hideKeyboard();
    }
    /**
     * Also notifies the adapter so recent-call rows redraw with the new badge state.
     */
    public static void refreshBadges()
    {
    	AppContext.UpdateNewItemBadges(DialpadFragment.settingsBadgeNew);    	    	
    	AppContext.UpdateNewItemBadges(DialpadFragment.settingsBadge);
    	if (recentsAdapter != null)
    	{
    		recentsAdapter.notifyDataSetChanged();
    	}
    }
    /**
     * Makes loadRecents match Type LIKE '%Missed%'.
     */
    public static void showMissedCalls()
	{
		callTypeFilter = "Missed";		
		loadRecents();			
	}
	public static void showAllCalls()
	{
		callTypeFilter = "";
		loadRecents();			
	}	
	
    /**
     * Locks the tabs, switches the box to numeric input and forces the soft keyboard through
     * toggleSoftInputFromWindow with SHOW_FORCED.
     */
    protected static void showFilterInput()
    {
    	if (filterEdit != null)
    	{
    		AppContext.lockTabs();
	    	filterEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputMethodManager imm =  (InputMethodManager)AppContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

	    	imm.toggleSoftInputFromWindow(filterEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    	}
    }
    /**
     * When keyboardHidePending is set it is cleared and AppContext.unlockTabs is run 500 ms later
     * on a one-shot executor thread; shutdown() stops new tasks, but the already scheduled one
     * still runs under the executor's default policy before the thread ends.
     */
    protected static void hideKeyboard()
    {
    	if (filterEdit != null)
    	{
    		if (keyboardHidePending)
    		{
    			keyboardHidePending = false;    			
    			ScheduledExecutorService unlockTimer = Executors.newSingleThreadScheduledExecutor();
    			unlockTimer.schedule(new Runnable(){
    		        @Override
    		        public void run() 
    		        {
    		        	AppContext.unlockTabs();
    		        }
    			}, 500, TimeUnit.MILLISECONDS );
    			unlockTimer.shutdown();
    		}
    		InputMethodManager imm = (InputMethodManager) AppContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    		imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
    	}
    }
	/**
	 * Opening the search box hides the options, toggles and keypad, then exitSearch hides the
	 * typed-number row and unlocks the tabs, and only afterwards does showFilterInput lock them
	 * again; swapping those two calls would leave the tabs unlocked while searching.
	 */
	public static void toggleFilter()
	{		
		if (!isFilterVisible())
		{		
			// Show filter
			optionsLayout.setVisibility(View.GONE);
			settingsToggle.setVisibility(View.GONE);
			missedToggle.setVisibility(View.GONE);
			hideKeypad();
			filterLayout.setVisibility(View.VISIBLE);
			filterEdit.requestFocus();				
			exitSearch();	
			showFilterInput();			
		}else
		{
			// Closing unlocks the tabs only when the typed-number row is hidden; clearing the text
			// fires the watcher, which reloads recents with an empty search.
			hideKeyboard();			
			settingsToggle.setVisibility(View.VISIBLE);
			missedToggle.setVisibility(View.VISIBLE);
			showKeypad();	
			if (tabsDialpadLayout.getVisibility() != View.VISIBLE)
			{
				AppContext.unlockTabs();
			}
			filterLayout.setVisibility(View.GONE);
			filterEdit.setText("");			
		}				
	}
	/**
	 * INVISIBLE counts as visible; only GONE is treated as hidden.
	 */
	public static boolean isFilterVisible()
	{
		return filterLayout != null && filterLayout.getVisibility() != View.GONE;
	}
	/**
	 * Only shows the delete confirmation; the rows are removed in
	 * DeleteRecentsDialog.dismissDialog.
	 */
	public static void startBackgroundTask()
	{	
		DeleteRecentsDialog confirm = new DeleteRecentsDialog(AppContext.deleteDialogActivity, AppContext.deleteDialogTitle, AppContext.deleteDialogMessage);		
		confirm.show3();
	}	
	// Clear all of the recent calls
	protected static void clearRecents()
	{
		// A null where clause deletes every row; showAllCalls then reloads with an empty type
		// filter and missedToggle is unchecked to match.
		DatabaseHelper db = DatabaseHelper.getInstance();
		SQLiteDatabase sql = db.getWritableDatabase();		
		sql.delete("Recent_Calls", null, null);
		loadRecents();		
		DialpadFragment.showAllCalls();
		missedToggle.setChecked(false);		
	}
	/**
	 * Does nothing until recentsList is bound; any exception is logged and swallowed.
	 */
	public static void refreshRecents()
	{
		try{
			if (recentsList != null)
			{		
				AppContext.prepareRecents();
				loadRecents();
				if (recentsAdapter != null && instance.getActivity() != null)
				{
					recentsAdapter.notifyDataSetChanged();
				}
			}
		}catch(Exception ex)
		{
			Session.logError(LOG_TAG, "Exception updating screen", ex);
		}	
	}
	/**
	 * Skipped until callButton is bound; the empty message only makes uiHandler run
	 * updateCallButton on the main thread.
	 */
	public static void requestUiUpdate()
	{
		if (callButton != null)
		{
			try
			{
				Message lTextMessage = new Message();				
				uiHandler.sendMessage(lTextMessage);
			}catch(Exception ex)
			{
				Session.logError("KeypadActivity", "Exception updating screen.", ex);
			}
		}			
	}							
	/**
	 * Picks the in-call or idle background from Session.isInCall().
	 */
	protected static void updateCallButton()
	{
		if (Session.isInCall())
		{            	
			callButton.setBackgroundResource(ResourceIds.LayoutRes.dialpad_incall);
		}else
		{
			callButton.setBackgroundResource(ResourceIds.DrawableRes.tab_dialpad_call);
		}
	}   
	/**
	 * Detaches the old adapter, then groups rows by number, type and hour, newest first, up to 100
	 * groups, with COUNT(*) giving the calls merged into each group. The interval is Date in epoch
	 * seconds floored to the hour by integer division: 7265 / 3600 = 2, times 3600 = 7200, so
	 * calls at 7265 and 10700 fall in one group while one at 7199 goes to 3600.
	 */
	protected static void loadRecents()
	{			
		try
		{				
			recentsList.setAdapter((BaseExpandableListAdapter)null);
			// Order matches the two placeholders: the type pattern first, then the number pattern.
			String filter[] = {"%" + callTypeFilter + "%", "%" + searchText +"%"};
			dbHelper = DatabaseHelper.getInstance();				
			recentsCursor = dbHelper.getReadableDatabase().rawQuery("SELECT _id, Type, Number, Date, Duration, Units, Data_Used, COUNT(*),  datetime((strftime('%s',Date) / 3600) * 3600, 'unixepoch') interval " + 
					" FROM Recent_Calls WHERE Type LIKE ? AND Number LIKE ? GROUP BY Number, Type, interval ORDER BY Date DESC LIMIT 100", filter);
			
			// With no rows and no search text the no-recents panel and keypad show and the list
			// hides; with no rows during a search the layouts are left as they are.
			if (recentsCursor.getCount() == 0)
			{			
				if (StringUtils.isEmpty(searchText))
				{
					noRecentsLayout.setVisibility(View.VISIBLE);
					keypadLayout.setVisibility(View.VISIBLE);
					setRecentsVisible(false);
				}
			}else
			{
				noRecentsLayout.setVisibility(View.GONE);
				setRecentsVisible(true);
				// With rows, an open search box makes the screen leave number search, otherwise
				// the keypad is shown.
				if (filterLayout.getVisibility() == View.VISIBLE)
				{
					exitSearch();
				}else
				{
					keypadLayout.setVisibility(View.VISIBLE);
				}
			}				
			// The adapter is only built while the fragment is attached; otherwise the list keeps
			// the null adapter set above.
			if (instance.getActivity() != null)
			{
				recentsAdapter = new RecentsAdapter(instance.getActivity(), instance.getActivity(), recentsCursor);									
				recentsList.setAdapter(recentsAdapter);
			
				// Keeps one group open at a time by collapsing the last expanded group; the first
				// expansion passes -1 to collapseGroup, and a new listener, with lastExpanded back
				// at -1, is attached on every reload.
				recentsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
			        int lastExpanded = -1;  
			        @Override  
			        public void onGroupExpand(int groupPosition) 
			        {
			        	if (lastExpanded != groupPosition)
			        	{
			        		recentsList.collapseGroup(lastExpanded);  
			        	}
			            lastExpanded = groupPosition;  
			        }  
			    });
			}
				
		} catch (Exception ex)
		{
			Session.logError(LOG_TAG, "Error contacting Db", ex);
		}								
	}
	/**
	 * Hides recents, shows the keypad, the call and delete row and the typed number, and locks the
	 * tabs. With one child or none, which is the footer alone or an empty list, the no-recents
	 * panel is hidden too.
	 */
	protected static void enterSearch()
	{				
		searchActive = true;
		setRecentsVisible(false);
		keypadLayout.setVisibility(View.VISIBLE);
		if (recentsList.getChildCount() <= 1)
		{
			noRecentsLayout.setVisibility(View.GONE);
		}
		tabsDialpadLayout.setVisibility(View.VISIBLE);		
		contactFilter.setVisibility(View.VISIBLE);
		AppContext.lockTabs();
	}
	/**
	 * Caches string resources in static fields. The second setVolumeControlStream call replaces
	 * the first, so hardware volume keys on this activity adjust STREAM_MUSIC.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		long startMs = System.currentTimeMillis();
		super.onCreate(savedInstanceState);	
		
		adUrl = getResources().getString(ResourceIds.StringRes.ad_url);
		callText = getResources().getString(ResourceIds.StringRes.Text_Call);		
		backText = getResources().getString(ResourceIds.StringRes.Text_Back);
		
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);		
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Log.d("onCreate()", (System.currentTimeMillis() - startMs) + "ms");		
	}
	protected static String callText;
    protected static String backText;    

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {    	
    	long onCreateViewMs = System.currentTimeMillis();		
        View view = inflater.inflate(ResourceIds.LayoutRes.dialpad, container, false);		        
                
        dialpadLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutDialpad);
                                     
        final Button key1 = (Button) view.findViewById(ResourceIds.IdRes.button1);
        final Button key2 = (Button) view.findViewById(ResourceIds.IdRes.button2);
        final Button key3 = (Button) view.findViewById(ResourceIds.IdRes.button3);
        final Button key4 = (Button) view.findViewById(ResourceIds.IdRes.button4);
        final Button key5 = (Button) view.findViewById(ResourceIds.IdRes.button5);
        final Button key6 = (Button) view.findViewById(ResourceIds.IdRes.button6);
        final Button key7 = (Button) view.findViewById(ResourceIds.IdRes.button7);
        final Button key8 = (Button) view.findViewById(ResourceIds.IdRes.button8);
        final Button key9 = (Button) view.findViewById(ResourceIds.IdRes.button9);
        final Button keyStar = (Button) view.findViewById(ResourceIds.IdRes.buttonAsterisk);
        final Button key0 = (Button) view.findViewById(ResourceIds.IdRes.button0);
        final Button keyHash = (Button) view.findViewById(ResourceIds.IdRes.buttonHash);
                                      
        final Button addPersonButton = (Button)view.findViewById(ResourceIds.IdRes.buttonAddPerson);
                                       
        tabShowKeypadLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutTabShowKeypad);
		tabShowKeypadImage = (ImageView)view.findViewById(ResourceIds.IdRes.tabShowKeypadImageView);
		tabShowKeypadTitle = (TextView)view.findViewById(ResourceIds.IdRes.tabShowKeypadTextViewTitle);
        
        tabsDialpadLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutTabsDialpad);
                           
        callButton = (Button)view.findViewById(ResourceIds.IdRes.tabDialpadCall);
        final Button tabDeleteButton = (Button)view.findViewById(ResourceIds.IdRes.tabDialpadDelete);
                
        keypadLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutKeypad);
        
        recentsLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutRecents);
                    
        // Soft keyboard is disabled for the number filter so the on-screen keypad is its only
        // input.
        contactFilter = (DialpadFragmentAbbeyContactFilter)view.findViewById(ResourceIds.IdRes.viewAbbeyContactFilter);
        contactFilter.setSoftKeyboardAllowed(false);        
        if (DialpadFragment.defaultAvatar == null)
        {                                          		
        	DialpadFragment.defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(getResources(),ResourceIds.DrawableRes.default_avatar));		
        }
           
        filterLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFilter);
    	filterEdit = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilter);
        clearSearchButton = (Button)view.findViewById(ResourceIds.IdRes.buttonClearSearch);    
        cancelSearchButton = (Button)view.findViewById(ResourceIds.IdRes.buttonCancelSearch);
                           
        noRecentsLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutNoRecents);        
               
        recentsList = (PatchedExpandableListView) view.findViewById(ResourceIds.IdRes.expandableListViewRecents);
        recentsList.setVerticalScrollBarEnabled(false);
        recentsList.setHorizontalScrollBarEnabled(false); 
                
        // Tapping the no-recents panel opens the contacts tab, except while a call is in progress.
        noRecentsLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!Session.callInProgress)
				{
					AppContext.openTab(TabOrder.getInstance().getContactsTab());
				}
			}            	
        });
                
        // The footer is inflated with no parent and always opens the contacts tab, even during a
        // call.
        View footerView = inflater.inflate(ResourceIds.LayoutRes.recents_list_footer, null);
        footerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				AppContext.openTab(TabOrder.getInstance().getContactsTab());
			}
        });
        recentsList.addFooterView(footerView); 
                        
        deleteRecentsButton = (Button)view.findViewById(ResourceIds.IdRes.buttonDeleteRecents);                                                                                                  
        startConversationButton = (Button)view.findViewById(ResourceIds.IdRes.buttonStartConversation);                                       
                                     
        searchToggle = (ToggleButton)view.findViewById(ResourceIds.IdRes.toggleButtonSearch);                             
        missedToggle = (ToggleButton)view.findViewById(ResourceIds.IdRes.toggleButtonShowCallsMissed);        
        DialpadFragment.settingsToggle = (ToggleButton)view.findViewById(ResourceIds.IdRes.toggleButtonSettings);
        settingsBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.toggleButtonSettingsBadgeNew);
        settingsBadge = (TextView)view.findViewById(ResourceIds.IdRes.toggleButtonSettingsBadge);        
        optionsLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptions);                                
        
        filterLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFilter);
    	// The search row hides itself as soon as it loses focus.
    	filterLayout.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					filterLayout.setVisibility(View.GONE);
				}
			}
    	});                     
    	
    	filterEdit = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilter);
    	// Starts as capital-letter text input; showFilterInput later switches it to numbers.
    	filterEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		filterEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {			
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Every keystroke stores the text and requeries, so the list and its adapter
					// are rebuilt on each change.
					searchText = s.toString();
					DialpadFragment.loadRecents();			
				}
		     });
    	clearSearchButton = (Button)view.findViewById(ResourceIds.IdRes.buttonClearSearch);
    	clearSearchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {		
				// Emptying the text fires the watcher, which reloads recents with no search text.
				filterEdit.setText("");
			}
    		
    	});                  
    	cancelSearchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleFilter();			
			}
    	});
    	
		DialpadFragment.settingsToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DialpadFragment.toggleOptions();
				DialpadFragment.onMenuAction(25);
			}
		});
		
		tabShowKeypadLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DialpadFragment.toggleKeypad();				
			}
		}); 
		searchToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DialpadFragment.toggleFilter();				
			}
		});                               
                                       
		// Shows the options first, then the confirmation that clears every recent call.
		deleteRecentsButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				DialpadFragment.showOptions();				
				DialpadFragment.startBackgroundTask();				
			}                	
		});
		startConversationButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				String dialed = DialpadFragment.contactFilter.getFilterText();	 
				// Needs at least 3 characters; if the country prompt appears (calledFrom 2), no
				// conversation is opened.
				if (dialed.length() >= 3)
				{

					if (!handleCountryCode(v, dialed, 2))
					{
						AppContext.openConversation(dialed, ActionType.MESSAGE, null, null);
					}
				}				
			}                	
		});
       
        missedToggle.setOnClickListener(new OnClickListener()
		{
            public void onClick(View v) 
            {       
            	// Reads the checked state after the click has flipped it.
            	if (missedToggle.isChecked())
                {
            		DialpadFragment.showMissedCalls();            		 
                }else
                {
                    DialpadFragment.showAllCalls();                   
                }
            }
        });
                                                                                 
        key1.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	// Each digit key records its own event, then appendDigit sends a DTMF tone when in
            	// a call and inserts the digit.
            	AppContext.trackEvent(AppContext.key1);
                appendDigit('1');
            }
        });
        
        key2.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key2);
                appendDigit('2');
            }
        });
        
        key3.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key3);
                appendDigit('3');
            }
        });
        
        key4.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key4);
                appendDigit('4');
            }
        });
        
        key5.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key5);
                appendDigit('5');
            }
        });
        
        key6.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key6);
                appendDigit('6');
            }
        });
        
        key7.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key7);
                appendDigit('7');
            }
        });
        
        key8.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key8);
                appendDigit('8');
            }
        });
        
        key9.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {    
            	AppContext.trackEvent(AppContext.key9);
                appendDigit('9');
            }
        });
        keyStar.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.keyStar);
                appendDigit('*');
            }
        });
        
        keyStar.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				// A long press on star acts like a tap; returning true consumes it so no click
				// follows.
				AppContext.trackEvent(AppContext.keyStar);               
                appendDigit('*');
				return true;
			}
		});
        
        key0.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	AppContext.trackEvent(AppContext.key0);
                appendDigit('0');
            }
        });
        
        keyHash.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {      
               // Unregistered users get a sign-in prompt and no digit. During a call '#' is sent
               // as a tone and typed. Otherwise '#' is typed only when StringUtils.isDialable
               // rejects the current text or the text is exactly "#"; in any other case the key
               // does nothing.
               if (!Session.isRegistered())
               {
            	   AppContext.promptSignIn(DialpadFragment.this, "", AppContext.signInPrompt);
               }
               else if (Session.isInCall())
               {
            	   	AppContext.trackEvent(AppContext.keyHash);
	                appendDigit('#');
               }else
               {            	            	           
            		final String dialed = contactFilter.getFilterText();	                        		
            		if (!StringUtils.isDialable(dialed) || dialed.equalsIgnoreCase("#"))
            		{
            			AppContext.trackEvent(AppContext.keyHash);
            			appendDigit('#');
            		}                
               }                	                            
            }
        });
        
        addPersonButton.setOnClickListener(new OnClickListener()
		{
            public void onClick(View v) 
            {                  
                String filter = contactFilter.getFilterText();
                insertContact(filter, v);
            }
        });
        
        callButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	// Set before startCall so the next hideKeyboard call schedules the tab unlock.
            	keyboardHidePending = true;
            	startCall(contactFilter.getFilterText(), v);
            }
        });
        
        tabDeleteButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	deleteDigit();
            }
        });
        
        // Long click on 0 inserts '+' character
        key0.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				// sendDtmf returns early for '+', so no tone is played, and no event is tracked
				// for this press.
				appendDigit('+');
				return true;                    
			}
		});
        // Long click clears the number and leaves search.
        tabDeleteButton.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				AppContext.trackEvent(AppContext.keyDelete);  
				// Clears the whole number at once rather than one character at a time as
				// deleteDigit does.
				contactFilter.setFilterText("");
				exitSearch();
				return true;                    
			}
		});
        
        view.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	// Capture clicks on the keypad, so lower screen doesn't activate.            	
            }
        }); 		
		
		// Ads are only bound and loaded when the ShowGoogleAds setting is on; otherwise both ad
		// fields stay null.
		if (Settings2.isEnabled(SettingKey.ShowGoogleAds))
		{			
			recentsBannerAd = (AdView)view.findViewById(ResourceIds.IdRes.recentsBannerAd);
	    	AdRequest adRequest = new AdRequest.Builder().build(); 	    	
	    	recentsBannerAd.loadAd(adRequest);        	
	    	recentsBannerAd.setAdListener(new AdListener()
	        {
	        	// onAdLoaded() makes the banner visible. Before that, the layout keeps it hidden.
	        	@Override
	        	public void onAdLoaded()
	        	{
	        		super.onAdLoaded();
	        		recentsBannerAd.setVisibility(View.VISIBLE);
	        	}
	        	// onAdLeftApplication() marks the registration refresh as not completed and records the banner as
	        	// the refresh reason. Only then does the manager handle the click.
	        	@Override
	        	public void onAdLeftApplication()
	        	{        		
	        		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	        		RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdRecentsBannerClick);
					AppContext.handleAdClick();
	        	}
	        });
	    	
	    	recentsNativeExpressAd = (NativeExpressAdView)view.findViewById(ResourceIds.IdRes.recentsNativeExpressAd);
	    	AdRequest nativeAdRequest = new AdRequest.Builder().build(); 	    	
	    	recentsNativeExpressAd.loadAd(nativeAdRequest);        	
	    	recentsNativeExpressAd.setAdListener(new AdListener()
	        {
	        	@Override
	        	public void onAdLoaded()
	        	{
	        		super.onAdLoaded();
	        		recentsNativeExpressAd.setVisibility(View.VISIBLE);
	        		// noRecentsImage is bound only in onResume, so it can still be null when the
	        		// ad loads.
	        		if (noRecentsImage != null)
	        		{
	        			noRecentsImage.setVisibility(View.GONE);
	        		}
	        	}
	        	// Same as the banner's onAdLeftApplication(), but records the native ad as the refresh reason.
	        	@Override
	        	public void onAdLeftApplication()
	        	{        		
	        		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	        		RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdRecentsNativeClick);
					AppContext.handleAdClick();
	        	}
	        });
		}		
    	long onCreateViewExecTime = (System.currentTimeMillis() - onCreateViewMs);
    	Log.d(LOG_TAG, "onCreateView() total execution time: " + onCreateViewExecTime + "ms");
        return view;
    }    
    
   
    
	/**
	 * '*' maps to 10, '#' to 11, and '+' is dropped with no tone. For a digit the char widens to
	 * its code point, so '7' gives 55 - 48 = 7. A tone is only sent during a call.
	 */
	protected void sendDtmf(final char digit)
    {
    	int dtmfValue;    	
    	if (digit == '*')
    	{
    		dtmfValue = 10;
    	}else if (digit == '#')
    	{
    		dtmfValue = 11;
    	}else if (digit == '+')
    	{
    		return;
    	}else
    	{
    		dtmfValue =  Integer.valueOf(digit) - '0';
    	}
    	    	    	
    	if (Session.isInCall())
    	{
			CallActivity.sendDtmfTone(dtmfValue);
    	}
    	
    }
	/**
	 * Tries a short code first, then the country-code check, and places the call only when both
	 * return false; there is no session check or Session.recordDial here, unlike startCall.
	 */
	public void dial(String dialed)
	{
		if (!AppContext.tryShortCode(null, this, dialed) && !handleDialed(dialed))
		{								
			AppContext.placeCall(AppContext.getCurrentActivity(), dialed, true);				
		}
	}
	/**
	 * Hides the soft keyboard before the fragment pauses.
	 */
	@Override
	public void onPause()
	{
		hideKeyboard();		
		super.onPause();
	}
	/**
	 * Sets instance and rebinds every static view field to this fragment's view tree, so static
	 * methods act on the views now on screen. The touch-scroll listener that hides the keypad is
	 * attached only here.
	 */
	@Override
	public void onResume()
	{
    	long onResumeMs = System.currentTimeMillis();		
		super.onResume();
		instance = this;
		
		tabShowKeypadLayout = (LinearLayout)getView().findViewById(ResourceIds.IdRes.linearLayoutTabShowKeypad);
		tabShowKeypadImage = (ImageView)getView().findViewById(ResourceIds.IdRes.tabShowKeypadImageView);
		tabShowKeypadTitle = (TextView)getView().findViewById(ResourceIds.IdRes.tabShowKeypadTextViewTitle);
        
        tabsDialpadLayout = (LinearLayout)getView().findViewById(ResourceIds.IdRes.linearLayoutTabsDialpad);
                           
        callButton = (Button)getView().findViewById(ResourceIds.IdRes.tabDialpadCall);
        final Button tabDeleteButton = (Button)getView().findViewById(ResourceIds.IdRes.tabDialpadDelete);
                
        keypadLayout = (LinearLayout)getView().findViewById(ResourceIds.IdRes.linearLayoutKeypad);
        
        recentsLayout = (LinearLayout)getView().findViewById(ResourceIds.IdRes.linearLayoutRecents);
                    
        contactFilter = (DialpadFragmentAbbeyContactFilter)this.getView().findViewById(ResourceIds.IdRes.viewAbbeyContactFilter);
        contactFilter.setSoftKeyboardAllowed(false);        
        if (DialpadFragment.defaultAvatar == null)
        {                                          		
        	DialpadFragment.defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(getResources(),ResourceIds.DrawableRes.default_avatar));		
        }
           
        filterLayout = (LinearLayout)getView().findViewById(ResourceIds.IdRes.linearLayoutFilter);
    	filterEdit = (EditText)getView().findViewById(ResourceIds.IdRes.editTextFilter);
        clearSearchButton = (Button)getView().findViewById(ResourceIds.IdRes.buttonClearSearch);    
        cancelSearchButton = (Button)getView().findViewById(ResourceIds.IdRes.buttonCancelSearch);
                           
        noRecentsLayout = (RelativeLayout)getView().findViewById(ResourceIds.IdRes.relativeLayoutNoRecents);        
        noRecentsImage = (ImageView)getView().findViewById(ResourceIds.IdRes.imageViewNoRecents);                
               
        recentsList = (PatchedExpandableListView) getView().findViewById(ResourceIds.IdRes.expandableListViewRecents);
        recentsList.setVerticalScrollBarEnabled(false);
        recentsList.setHorizontalScrollBarEnabled(false);
        recentsList.setOnScrollListener(new AbsListView.OnScrollListener(){
        	public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) 
        	{
        		if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
        		{
        			hideKeypad();
        		}
        	}
        	public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3){}
        });       
		
		badgeText = (TextView)getView().findViewById(ResourceIds.IdRes.textViewBadge);
		
		NotificationHelper.clearNotifications();				
		
		if (filterEdit != null)
    	{
    		filterEdit.setText("");
    	}
		
		if (contactFilter != null)
    	{
    		contactFilter.setFilterText("");
    	}
		// enterSearch then exitSearch leaves search off with the recents list visible, the
		// typed-number row and filter hidden and the tabs unlocked; enterSearch also hides the
		// no-recents panel when the list has at most one child, before loadRecents decides again.
		showKeypad();
		enterSearch();
		exitSearch();		
		optionsLayout.setVisibility(View.GONE);
		startConversationButton.setVisibility(View.GONE);
		missedToggle.setVisibility(View.VISIBLE);		
		loadRecents();
		Session.dialpadVisible = true;
		updateCallButton();
		callQuality = Settings2.getInt(SettingKey.CallQuality);
		// Closes the search box if it was left open.
		if (isFilterVisible())
		{
			toggleFilter();
		}     
		refreshBadges();
		Log.d("onResume()", (System.currentTimeMillis() - onResumeMs) + "ms");
	}
    protected int callQuality; 
    /**
     * Needs a valid session. During a call it only starts CallActivity to resume the call; the
     * dial checks below do not run.
     */
    protected void startCall(String dialed, View v)
    {
    	if (Session.checkSession(getActivity()))
    	{
	    	if (Session.isInCall())
	    	{
	    		Intent callIntent = new Intent(v.getContext(), CallActivity.class);
	    		callIntent.putExtra("ResumeCall", true);
	    		startActivity(callIntent);
	    		return;
	    	}                
	        // The length check reads contactFilter rather than the dialed argument; the call
	        // button passes that same text. Fewer than 3 characters does nothing.
	        int filterLength = contactFilter.getFilterText().length();
	        if (filterLength >= 3)
	        {
	          
	    		// Service code 0000389 followed by a number sets the DTX skip value
	    		if (dialed.startsWith("0000389"))
	    		{    					    					
	    			// replace removes every occurrence of the code: "000038940" leaves "40", which
	    			// is stored as DtxSkip and shown back; empty or non-numeric leftovers show the
	    			// current DtxSkip value instead.
	    			String msPerSample = dialed.replace("0000389", "");	    			
	    			if (StringUtils.isEmpty(msPerSample))
	    			{	    							    							    				
	    				contactFilter.setFilterText("" + Settings2.getInt(SettingKey.DtxSkip));
	    			}else
	    			{
	    				try
	    				{
	    					int msPerSampleInt = Integer.parseInt(msPerSample);
	    					
	    					Settings2.setInt(SettingKey.DtxSkip, msPerSampleInt);
		    				
	    					contactFilter.setFilterText(msPerSample);
	    					
	    					
	    				}catch(NumberFormatException ex)
	    				{    					    					
	    					contactFilter.setFilterText("" + Settings2.getInt(SettingKey.DtxSkip));	    					
	    				}
	    			}
	    		}
	    		else if (!AppContext.tryShortCode(null, this, dialed) && !handleCountryCode(v, dialed, 1))
	    		{						
		    		AppContext.placeCall(getActivity(), dialed, true);
		    		Session.recordDial(contactFilter.getFilterText());
	    		}   
	        }
    	}
    }	   
    /**
     * Returns true when the CountryCode setting is 0, after showing the country prompt, and
     * callers then skip their action; calledFrom is passed to the prompt, 1 from the call button
     * and 2 from the message button.
     */
    protected boolean handleCountryCode(View v, String dialed, int calledFrom)
    {
    	boolean dialedIntl = false;
		if (Settings2.getInt(SettingKey.CountryCode) == 0)
		{								
			AppContext.showCountryPrompt(getActivity(), calledFrom);
			AppState.numberFormatter.normalize(dialed);
			dialedIntl = true;
		}
		return dialedIntl;
    }
    protected void appendDigit(final char digit)
    {
    	// The tone is sent before the length check, so during a call a key still sounds when the
    	// number is already at maxDigits.
    	sendDtmf(digit);
    	contactFilter.setVisibility(View.VISIBLE);          	    	
    	// With maxDigits at 20 a 20-character number takes no more input. After an insert an empty
    	// result leaves search mode and any other result enters it.
    	if (contactFilter.getFilterText().length() < maxDigits)
		{                		
			contactFilter.insertChar(digit);
			if (StringUtils.isEmpty(contactFilter.getFilterText()))
			{
				exitSearch();
			}else
			{
				enterSearch();
			}	    	                  	    						 					                    		    								    			
		}    	
    }    
    
    /**
     * Shows recents, hides the call and delete row and the typed number, and unlocks the tabs.
     */
    protected static void exitSearch()
	{
		searchActive = false;
		setRecentsVisible(true);
		tabsDialpadLayout.setVisibility(View.GONE);    		
		contactFilter.setVisibility(View.GONE);
		AppContext.unlockTabs();
	}
	/**
	 * Its constructor resets missedToggle's label; clearing happens in dismissDialog.
	 */
	protected static class DeleteRecentsDialog extends ConfirmDialog
	{    		
		public DeleteRecentsDialog(Activity context, String title, String msg)
		{		    		
			super(context, title, msg);				    					    			    
			missedToggle.setText(AppContext.missedCallsLabel);				
		}		    
		@Override
		public void show2()
		{
			super.show2();
		}
		@Override
		public boolean dismissDialog()
		{    			
			// Clears every recent call before the base class dismisses the dialog.
			clearRecents();
			return super.dismissDialog();
		}
	}		
	/**
	 * Largest number of characters appendDigit allows in contactFilter.
	 */
	protected int maxDigits = 20;
    protected void deleteDigit()
    {
    	// After removing one character, an empty number leaves search mode and any other text
    	// stays in it.
    	AppContext.trackEvent(AppContext.keyDelete);       	    	  	    	       	    	
		contactFilter.deleteChar();			
		if (StringUtils.isEmpty(contactFilter.getFilterText()))
    	{
    		exitSearch();
    	}else
    	{
    		enterSearch();
    	}
		
    }    
    /**
     * Does nothing during a call. Session.contactPickerPending is set before the platform
     * insert-contact screen is launched with the number prefilled, and it is only launched when
     * some app can handle the intent; the result comes back under Session.contactRequestCode.
     */
    protected void insertContact(String number, View view)
    {
    	if (!Session.isInCall())
    	{
	    	Session.contactPickerPending = true;
	    	Intent insert = new Intent(Intent.ACTION_INSERT);
	        insert.setType(ContactsContract.Contacts.CONTENT_TYPE);
	        insert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
	        if (AppContext.canHandleIntent(insert))
	    	{
	        	startActivityForResult(insert, Session.contactRequestCode); 
	    	}
    	}
    } 
    
    
    /**
     * Constructed from the layout XML through the (Context, AttributeSet) constructor and reached
     * through the static contactFilter field.
     */
    public static class DialpadFragmentAbbeyContactFilter extends AbbeyContactFilter
    {
		public DialpadFragmentAbbeyContactFilter(Context context, AttributeSet attrs) {
			super(context, attrs);
		}				
		
		@Override
		protected void onFilterUpdated()
		{
			// Any text hides the missed, options and settings controls as INVISIBLE, so they keep
			// their space. Empty text brings the toggles back, shows the no-recents panel when the
			// adapter has no rows, and sets the minimize_dialpad background on the recents tab
			// icon.
			if(getFilterText().length()>0)
			{
				missedToggle.setVisibility(View.INVISIBLE);
				DialpadFragment.optionsLayout.setVisibility(View.INVISIBLE);
				DialpadFragment.settingsToggle.setVisibility(View.INVISIBLE);
			}
			else
			{
				missedToggle.setVisibility(View.VISIBLE);
				DialpadFragment.settingsToggle.setVisibility(View.VISIBLE);
				if (recentsAdapter != null && recentsAdapter.isEmpty()) 
				{
					noRecentsLayout.setVisibility(View.VISIBLE);
					setRecentsVisible(false);
				}
				
				View tabcontentview = AppContext.tabHost.getTabWidget().getChildAt(TabOrder.getInstance().getRecentsTab());
				View icon = tabcontentview.findViewById(ResourceIds.IdRes.imageView);
				Drawable tabbackground = getResources().getDrawable(ResourceIds.DrawableRes.minimize_dialpad);
				icon.setBackground(tabbackground);
			}
			
			// Four or more characters show the start-conversation button, although its click
			// handler accepts three.
			if(getFilterText().length()>3)
			{
				startConversationButton.setVisibility(View.VISIBLE);
			}
			else
			{
				startConversationButton.setVisibility(View.INVISIBLE);
			}				
		}		
		
		/**
		 * Scrolling the filter's list collapses the keypad.
		 */
		@Override
		protected void onListScrolled()
		{
			hideKeypad();
		}
    }
}
