/*
 * Lets the user pick a phone contact and add that number to a conference call. The
 * contacts-provider loader only acts as a trigger: when it finishes, filterContacts queries the
 * app's own Contacts table and installs a ContactCursorAdapter, which places one alphabetic header
 * before each non-empty section and builds a tappable side index. Tapping a row reads the
 * contact's numbers; an invite dialog then starts CreateConferenceTask, whose joinConference
 * reuses or creates a conference, sends the join request and finishes the screen. Views, search
 * state and the current instance are static fields shared by all of these.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.dialog.DeleteContactDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.reply.ConferenceJoinRequest;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Screen for adding a contact to a conference; the nested adapter, dialogs and task reach its
 * views and state through the static fields below rather than through an instance reference.
 */
public class ConferenceAddContactActivity extends Activity implements LoaderManager.LoaderCallbacks {
	private static final String TAG = ConferenceAddContactActivity.class.getName();
	/**
	 * Set in onCreate; the dialogs, the background task and UI-thread posts all use it as their
	 * Activity.
	 */
	private static ConferenceAddContactActivity instance;
	
	/**
	 * Not read or written by any method here.
	 */
	private static List<String> selectedNames = new ArrayList<String>();

	
	protected static ListView contactsListView;
	protected static LinearLayout filterLayout;
	protected static EditText filterEditText;
	protected static LinearLayout sideIndexLayout;

	protected static String searchText = "";
	/**
	 * When true, the next text-change callback is ignored and clears this flag, so setText calls
	 * made by the code itself do not schedule a search.
	 */
	protected static boolean skipTextChange = true;
	protected static boolean textChanged = false;
	/**
	 * Filled from the ExtraIsLineCall intent extra in onResume; being static, it keeps its last
	 * value when a later intent has no such extra.
	 */
	protected static boolean isLineCall = false;
	
	protected static Button backButton;
	protected static Button clearSearchButton;
	protected static Button cancelSearchButton;
	public static View titleBar;

	/**
	 * Decoded once per process and reused by every new row in newView until bindView sets the real
	 * image.
	 */
	protected static Bitmap defaultAvatar;

	protected static int lightBlueColor;
	protected static int listRowBackgroundColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        // Must be set before anything below runs, because adapter callbacks and dialogs
        // dereference instance.
        instance = this;
        setContentView(R.layout.conference_add_contact);
        isBusy = false;
        // Arms the one-shot skip so a programmatic setText on the filter box does not count as
        // user typing.
        skipTextChange = true;


    	titleBar = findViewById(R.id.linearLayoutTitleBar);
		// Static cache: the bitmap is decoded only on the first creation of this activity.
		if (defaultAvatar == null) {
			defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}

		contactsListView = (ListView)this.findViewById(R.id.listViewContacts );
		// Keeps the list from showing the framework fast-scroll thumb; the custom side index built
		// by updateSideIndex handles letter jumps.
		contactsListView.setTextFilterEnabled(true);
		contactsListView.requestFocus();	
		contactsListView.setFastScrollEnabled(false);
		contactsListView.setFastScrollAlwaysVisible(false);
		
		sideIndexLayout = (LinearLayout)findViewById(R.id.linearLayoutSideIndex);
		currentSideIndexLayout = (LinearLayout)findViewById(R.id.linearLayoutSideIndex);
		noContactsLayout = (RelativeLayout)findViewById(R.id.relativeLayoutNoContacts);
		
		lightBlueColor = getResources().getColor(R.color.LightBlue);
		listRowBackgroundColor = getResources().getColor(R.color.ListViewRowBackground);
		
		filterLayout = (LinearLayout)this.findViewById(R.id.linearLayoutFilter);
		filterEditText = (EditText)this.findViewById(R.id.editTextFilter);


		// Starts loader 0; onCreateLoader builds the provider query and onLoadFinished runs the
		// first filterContacts call.
		this.getLoaderManager().initLoader(0, null, this);
		

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}						
		});
		
		// Raising the keyboard on focus and hiding it on focus loss keeps the soft keyboard tied
		// to the filter box.
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					showKeyboard();
				} else {
					hideKeyboard();
				}
			}
		});
		
		filterEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {			
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// User typing marks textChanged, shows the clear button only while the text is
				// non-empty, and debounces the query through scheduleSearch.
				if ( !skipTextChange) {
					textChanged = true;
					if ( s.toString().length() == 0 ) {
						clearSearchButton.setVisibility(View.GONE);
					}
					else {
						clearSearchButton.setVisibility(View.VISIBLE);
					}
					scheduleSearch();	
				} else {
					// One skipped change re-arms normal handling, so only the single programmatic
					// edit that follows a reset is swallowed.
					skipTextChange = false;
				}
			}			
		});
		
		clearSearchButton = (Button)findViewById(R.id.buttonClearSearch);
		clearSearchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				filterEditText.setText("");
			}						
		});
		cancelSearchButton = (Button)findViewById(R.id.buttonCancelSearch);
		cancelSearchButton.setVisibility(View.GONE);
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Restores the last search text into the box before the query is built, so the loader and
		// the visible filter agree.
		filterEditText.setText(searchText);
		selectionArgs = new String[]{"%" + searchText + "%"};

		// The placeholder is bound to "%" + searchText + "%", so "an" matches any name that
		// contains "an"; rows outside visible groups are excluded.
		String selection = "in_visible_group='1' AND display_name LIKE ?";
		
		// Rows come back sorted case-insensitively by display name.
		return new CursorLoader(this, contactsUri, PROJECTION,  selection, selectionArgs, "display_name COLLATE NOCASE ASC");
	}


	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loaded cursor is cast but not read; finishing the load just triggers filterContacts
		// on the app database.
		onContactsLoaded(loader, (Cursor)data);
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the cursor held by the shared contacts adapter, if one exists, so the loader can
		// release its data.
		if ( AppContext.contactsAdapter != null) {
			AppContext.contactsAdapter.swapCursor(null);
		}
	}
	
	@Override
	public void onPause() {
		// Armed before clearing the box, so the setText("") below does not schedule a search;
		// searchText keeps its last value.
		skipTextChange = true;
		filterEditText.setText("");
		filterEditText.clearFocus();
		isBusy = false;
		// Hides the keyboard when the window comes back instead of reopening it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		super.onPause();
	}

	@Override
    protected void onResume() {
      super.onResume();
      // The extra is read on every resume, so a new intent delivered to this instance can switch
      // line-call mode.
      Bundle extras = getIntent().getExtras(); 
      if (extras != null) {
    	  if(getIntent().hasExtra("ExtraIsLineCall"))
		  {
    		  // Static, so createConferenceForMembers in the nested adapter sees this value.
    		  ConferenceAddContactActivity.isLineCall = extras.getBoolean("ExtraIsLineCall");
		  }
      }

    }

	private static boolean isBusy = false;

	
	public void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
		// Uses the stored searchText rather than the loader's cursor; a fresh adapter replaces
		// whatever the list held.
		filterContacts(searchText, true, false);
	}	

	@SuppressWarnings("deprecation")
	protected void filterContacts(String filterText, boolean resetAdapter, boolean reset) {
		// Returns at once when the shared activity reference is missing, so no query runs and the
		// list is left unchanged.
		if (AppContext.getActivity() == null) {
			Session.logDebug(TAG, "Activity was null");
			return;
		}
		
		
		if (noContactsLayout !=  null) {
			// When the contact database flag is off, only the empty-state layout shows and no
			// query runs.
			if (false == Settings2.getBoolean(SettingKey.IsContactDbAvailable)) {
				noContactsLayout.setVisibility(View.VISIBLE);
				return;
			} else {
				noContactsLayout.setVisibility(View.GONE);
			}
		}
		
		// Example: filter "ann" becomes pattern "%ANN%", then lower(?) turns it into "%ann%" in
		// SQL; SQLite's LIKE ignores ASCII case by default.
		String tmp = filterText.toUpperCase(Locale.getDefault());
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			String pattern = "%" + tmp + "%";
			// Only rows with IsAppUser = 0 are listed, ordered by SortName with the localized
			// collation so the section indexer sees names in order.
			Cursor cur = db.rawQuery("SELECT * FROM Contacts WHERE (SortName LIKE lower(?)" + 
					" OR DisplayName LIKE lower(?)) AND IsAppUser = 0  ORDER BY SortName COLLATE LOCALIZED ASC;", new String[]{pattern, pattern});
		
			// The constructor builds the section tables and side index from this cursor, so the
			// cursor must be open and positioned-independent here.
			ContactCursorAdapter currentAdapter = new ContactCursorAdapter(this, cur);
			

			if (contactsListView != null) {
				Object oldAdapter = contactsListView.getAdapter();
				// The new adapter is installed before the old cursor is closed, so the list never
				// holds an adapter backed by a closed cursor.
				contactsListView.setAdapter(currentAdapter);
				// Closes the previous adapter's cursor unless it is the same object, so repeated
				// searches do not pile up open cursors.
				if (oldAdapter instanceof CursorAdapter) {
					Cursor oldCursor = ((CursorAdapter) oldAdapter).getCursor();
					if (oldCursor != null && oldCursor != cur) {
						oldCursor.close();
					}
				}

				// Rebuilds the side index now that contactsListView points at this adapter, whose
				// header positions the index taps jump to.
				currentAdapter.updateSideIndex();
			}
		} catch (Exception e) {
			Session.logDebug(TAG, "Error getting contcats");
		}
	}
	
 
	protected static void showKeyboard() {
		// Does nothing when the filter box or the shared activity is missing; otherwise forces the
		// keyboard on and tells AppContext.
		if (filterEditText !=  null && AppContext.getActivity() != null) {
			((InputMethodManager) AppContext.getActivity().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(filterEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			AppContext.onKeyboardShown();
		}
	}


	protected static void hideKeyboard() {
		// Mirror of showKeyboard: hides the keyboard from the filter box's window and reports it
		// to AppContext.
		if (filterEditText !=  null&& AppContext.getActivity() != null) {
			((InputMethodManager) AppContext.getActivity().getSystemService(INPUT_METHOD_SERVICE)).
			hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
			AppContext.onKeyboardHidden();
		}
	}
	

	/**
	 * Delayed search: each text change replaces the pending message, so the
	 * filter runs once typing pauses.
	 */
	protected final Handler searchHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if ( filterEditText != null ) {
				// Reads the live text at fire time, so only the final state after a burst of
				// keystrokes is searched.
				searchText = filterEditText.getText().toString();
			}
			// Passing true rebuilds the adapter; textChanged goes in as the reset flag.
			filterContacts(searchText, true, textChanged);
		}
	};
	
	
	/**
	 * Example: keys at 0, 200 and 400 ms each cancel the queued message, so a single search runs
	 * at about 733 ms.
	 */
	protected void scheduleSearch() {
		// The message is obtained but not yet queued, so the removeMessages call below cannot
		// cancel it.
		Message msg = Message.obtain(searchHandler, 30001, "");
		searchHandler.removeMessages(30001);
		searchHandler.sendMessageDelayed(msg, 333);
	}
	
	
	/**
	 * Cursor adapter for the contacts list with alphabetic section headers.
	 */
	
	protected static LinearLayout currentSideIndexLayout;
	/**
	 * Shown by filterContacts instead of the list when the contact database is not available.
	 */
	protected static RelativeLayout noContactsLayout;

	/**
	 * Adapter whose list positions mix cursor rows with one header per non-empty section. Example:
	 * cursor rows Adam(0), Anna(1), Bob(2) give list positions 0=header A, 1=Adam, 2=Anna,
	 * 3=header B, 4=Bob.
	 */
	public static class ContactCursorAdapter extends CursorAdapter implements SectionIndexer {
		private final String TAG = ContactCursorAdapter.class.getName();
		/**
		 * Set by getView on each item request: true when no recycled view was passed in, which
		 * makes bindView load the photo synchronously.
		 */
		boolean loadPhotoDirectly = false;
		/**
		 * Set on the first newView and only used to add a debug log in bindView.
		 */
		protected boolean newViewCreated = false;
		
		
		/**
		 * Indexer used for the conversions between sections and cursor positions.
		 */
		private AlphabetIndexer alphabetIndexer;
		/**
		 * A map of section IDs to the list positions of their headers.
		 */
		private Map<Integer, Integer> sectionPositions;
		
		/**
		 * The number of headers that come before each section.
		 */
		private SparseIntArray sectionOffsets;
		
		/**
		 * The IDs of the sections that have at least one contact.
		 */
		private int[] sectionIds;
		
		/**
		 * A {@link LayoutInflater} initialized for the current {@link Context}.
		 */
		protected LayoutInflater inflater;

		
		
		/**
		 * With a null cursor no inflater or section tables are built, so the index and count
		 * methods that read them need a non-null cursor.
		 */
		public ContactCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
			if (c != null) {
				// Get LayoutInflater
				inflater = LayoutInflater.from(context);	
				
				// Instantiate the Section Indexer class's sectionIds and sectionPositions arrays
				buildSections(c);

			}
	        
		}

		protected ProgressDialog progressDialog;
		
		/**
		 * Sends a create-group request on a one-off executor and blocks the calling thread on
		 * future.get() until it answers. OK, KeepOpen and CloseSocket all count as success; the
		 * group ID is parsed as a long, stored as "+" plus the number, and returned. Any failure,
		 * including a non-numeric ID, returns 0.
		 */
		protected long createConference(final String groupName, final List<Long> conferenceGroupMembers) {
			try {
				final GroupAdminNodeRequest groupAdminNodeRequest = 
						new GroupAdminNodeRequest(GroupAction.CreateGroup, groupName, conferenceGroupMembers);

				// Wraps the send so a thrown exception turns into ReplyStatus.Error on the request
				// instead of failing the Future.
				Callable<GroupAdminNodeRequest> adminRequestCall = new Callable<GroupAdminNodeRequest>() {

					GroupAdminNodeRequest pending = groupAdminNodeRequest;
			    	
			    	public GroupAdminNodeRequest sendRequest() {
			    		try {

					    	pending.setStatus(pending.send());

						} catch (Exception e) {
							pending.setStatus(ReplyStatus.Error);
						}
						return pending;
			    	}

			        public GroupAdminNodeRequest call() {
			        	return sendRequest();
			        }
			    };
			    
			    // shutdown lets the single queued task finish and then frees the thread; the get
			    // below still waits for the result.
			    ExecutorService adminService = Executors.newSingleThreadExecutor(); 
			    Future<GroupAdminNodeRequest> future = adminService.submit(adminRequestCall);
			    adminService.shutdown();
			    GroupAdminNodeRequest resp = future.get();
			    
			    if (progressDialog != null && progressDialog.isShowing()) {
			    	progressDialog.dismiss();
			    }
			    
				// Any other status, including the Error set above, skips to return 0.
				if (resp.getStatus() == ReplyStatus.OK ||
					resp.getStatus() == ReplyStatus.KeepOpen ||
					resp.getStatus() == ReplyStatus.CloseSocket) {
					
					Session.logDebug(TAG, "Group created: " + resp.toString());
					try {
						String confStr = resp.getGroupId();
						long conference = Long.parseLong(confStr);
						// Stored with a leading plus sign, e.g. group ID "4711" is stored as
						// "+4711".
						ConferenceSupport.setConferenceNumber("+" + conference);
						
						return conference;
					} catch (Exception e) {
						Session.logError(TAG, "not a long", e);
					}
					
				}						
			} catch (Exception e) {
				Session.logError(TAG, "Error getting group members.", e);
			}		
			return 0;
		} 
		
		/**
		 * In line-call mode every member ID other than the current user's is removed from the list
		 * passed in; with no members left, no request is sent and 0 is returned.
		 */
		protected long createConferenceForMembers(String name, List<Long> users, List<String> usersDisplayNames) {
			long currentUserId = Settings2.getLong(SettingKey.UserExt);
			// For a line call only the current user is kept in the member list
			if(isLineCall)
			{
				// Example: users [5, 9, 7] with current user 9 leave [9]; with no 9 present the
				// list empties.
				for(int i=0;i< users.size();i++)
				{
					if(users.get(i).longValue() != currentUserId)
					{
						users.remove(i);
						// Steps back after remove(int) so the element shifted into slot i is
						// checked too.
						i--;
					}
				}
				
			}
			long conference = 0;
			if(users.size()> 0)
			{
				conference=createConference(name, users);
			} 
			
			return conference;
		}
		
		
		/**
		 * Clears and refills the side-index layout with one TextView per section that has a
		 * header, each tagged with its header's list position. Runs from buildSections and again
		 * from filterContacts; clearing first avoids duplicate letters.
		 */
		protected void updateSideIndex() {
			if (currentSideIndexLayout != null)
				currentSideIndexLayout.removeAllViews();
			Object[] sectionIndexers = alphabetIndexer.getSections();
			// With no sections, the side index stays empty and currentSideIndexLayout is pointed
			// back at the activity's side-index view.
			if ( sectionIds.length == 0 ) {
				currentSideIndexLayout = sideIndexLayout;
			} else {
				 // Walks every letter of the indexer alphabet; letters with no contacts have no
				 // entry in sectionPositions and get no view.
				 for (int i = 0; i < alphabetIndexer.getSections().length; i++) {
					Integer sectionPosition = sectionPositions.get(i);
					if ( sectionPosition != null ) {
						TextView tempView = (TextView)inflater.inflate(R.layout.side_index_item, null);
						
						String currentSection = sectionIndexers[i].toString();
						// The tag holds the header's adjusted list position, e.g. 3 for B in the
						// class example, which the click handler scrolls to.
						tempView.setTag(sectionPosition);
						tempView.setText(currentSection);
						
						tempView.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { 
								int sectionPos =  (Integer)((TextView)v).getTag(); 
								// setSelection on the shared static list jumps so the header is at
								// the top.
								contactsListView.setSelection(sectionPos);				        
							} 
						});				
						tempView.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(final View v, MotionEvent event) {
								// Highlights on press; any other touch action restores the row
								// color 500 ms later through a scheduled one-off executor posting
								// back to the UI thread.
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									v.setBackgroundColor(lightBlueColor);								
								} else {
									ScheduledExecutorService restoreService = Executors.newSingleThreadScheduledExecutor();
									restoreService.schedule(new Runnable() {
										@Override
										public void run() {
											AppContext.getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													v.setBackgroundColor(listRowBackgroundColor);
												}
											});

										}
									}, 500, TimeUnit.MILLISECONDS);
									restoreService.shutdown();
								}
								// Returning false leaves the event unconsumed, so the click
								// listener still fires.
								return false;	
							}
						});
						if (currentSideIndexLayout != null) {
							currentSideIndexLayout.addView(tempView);
						}
					}
				}
			}
		}
		
		/**
		 * Reads all phone numbers of the contact from the contacts provider; one number goes
		 * straight to the invite dialog, several are offered in a popup anchored to the title bar.
		 * A contact with no numbers gets no UI.
		 */
		protected void selectPhoneNumber(Activity activity, final String contactId) {
			
		    
		    // contactId comes from String.valueOf(long) in bindView, so the selection is a numeric
		    // comparison.
		    Cursor cur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		    		 null, 
		             ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+contactId, null, null); 
		    
		    final List<String> phoneNums = new ArrayList<String>();
		    
		    // A null or empty cursor skips both dialogs and falls through to closing the cursor.
		    if ( cur != null && cur.getCount() > 0 ) {
		      while ( cur.moveToNext() ) {
		    	  String phoneNum = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER )) ;
		    	  phoneNums.add(phoneNum);
		      }
		      
		      if(phoneNums.size() >= 0)
		      {
		    	 if(phoneNums.size() == 1)
		    	 {
		    		 showInviteDialog(phoneNums.get(0));
		    	 }
		    	 else
		    	 {
			    		// The popup lists numbers in cursor order; the chosen position indexes
			    		// back into phoneNums.
			    		final ArrayAdapter adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1, phoneNums);
						final ListPopupWindow popup = new ListPopupWindow(activity);
						popup.setAnchorView(titleBar);
						popup.setAdapter(adapter);
						popup.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
									final String phoneNum = phoneNums.get(position);	
									showInviteDialog(phoneNum);									
									popup.dismiss();
								} 
						});
						popup.show();	    	 } 
		      }
		    }
		    // The cursor is closed in all cases after reading; the popup keeps its own list of
		    // strings.
		    if (cur != null && !cur.isClosed()) {
		    	cur.close();
		    }

		}
		
		/**
		 * Builds the position tables from the cursor's SortName column. Example with Adam, Anna,
		 * Bob: first rows {A:0, B:2}, offsets {A:0, B:1}, sectionIds [A, B], and adjusted header
		 * positions {A:0, B:3}.
		 */
		protected void buildSections(Cursor c) {
			// The alphabet string defines the section numbers: index 0 for names outside A–Z, then
			// A=1 through Z=26.
			alphabetIndexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("SortName"), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			sectionPositions = new TreeMap<Integer, Integer>();
			sectionOffsets = new SparseIntArray();

			// Populate the section position mappings with the position of each section
			for (int i = super.getCount() - 1; i >= 0; i--) {
				// Walking backward means the last write for each section is its smallest row, i.e.
				// the first contact of that section.
				sectionPositions.put(alphabetIndexer.getSectionForPosition(i), i);
			}
			
			// Initialize sectionIds based on the size of the sectionPositions Map
			sectionIds = new int[sectionPositions.keySet().size()];
			// TreeMap keys come out in ascending order, so offset equals the number of non-empty
			// sections before section i, i.e. the number of headers above it.
			int offset = 0;
			// Also fills sectionIds in ascending section order, which getSectionForPosition's
			// linear scan relies on.
			for (Integer i : sectionPositions.keySet()) {
				sectionOffsets.put(i, offset);
				sectionIds[offset] = i;
				offset++;
			}

			// Readjust the sectionPosition mappings to account for section offsets
			for (Integer i : sectionPositions.keySet()) {
				// Shifting each first-row position by the headers before it turns it into the list
				// position of that section's header.
				sectionPositions.put(i, sectionPositions.get(i) + sectionOffsets.get(i));
			}
			
			// Runs inside the constructor, after inflater is set, because updateSideIndex inflates
			// the index items.
			updateSideIndex();
		} 
		
		/**
		 * Uses the static activity instance as the dialog's owner.
		 */
		protected void showInviteDialog(String number) {
			InviteDialog inviteDialog = new InviteDialog(instance, number);
			inviteDialog.setCancelable(true);
			inviteDialog.show3();
		}

		/**
		 * Returning false makes ListView consult isEnabled per position, which disables the header
		 * rows.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Runs off the UI thread from CreateConferenceTask. A remote number starting with "00999"
		 * is taken as an existing conference; otherwise a new one is created from the current
		 * members. The contact number is converted to a dial number, a join request is sent, the
		 * contact is added as a participant and both screens close.
		 */
		protected  void  joinConference( final String contactNumber) {
			try {
				
				// The remote number of the current call decides whether a conference already
				// exists.
				String currentParticipant = AppState.NumberFormatter.getRemoteNumber();
				
				List<String> participants = new ArrayList<String>();
				participants.add(contactNumber);
				long conferenceDialString = -1;
				// An existing conference number is used directly, otherwise a new conference is created
				if(currentParticipant.startsWith("00999"))
				{
					try
					{
						// A non-numeric value leaves conferenceDialString at -1 and the join
						// request is still sent with it.
						conferenceDialString = Long.parseLong(currentParticipant);
					}catch ( NumberFormatException e) {
						// the conference number stays -1
					}
					
				}else
					{
					// participants is passed along but only the member ID list goes into the
					// create request.
					conferenceDialString = createConferenceForMembers("Conference",ConferenceSupport.getMemberIds(), participants);
					// Only a positive ID counts as created; createConference returns 0 on failure.
					if(conferenceDialString > 0)
					{
						CallActivity.reportCallStatsToServer(conferenceDialString, AppState.NumberFormatter.getCallId(), AppState.NumberFormatter.getCallStats());
					}else {
						// Shows the error and stops before any join request is sent.
						AppContext.showError(instance, "Conference", "Unable to create conference!");
						return;
					}

				}
					
				String userNumberToDial = "-1";
				long dialNumber = -1;
			
				try {
					// Any dial number that does not parse as a long shows the invalid-number
					// message on the UI thread and stops before joining.
					userNumberToDial = Session.toDialNumber(contactNumber);
					dialNumber = Long.parseLong(userNumberToDial);
					
				}   catch ( NumberFormatException e) {
					instance.runOnUiThread(new Runnable() {
						public void run() {
	            	       AppContext.showMessage(instance, Strings.numberNotValid);
						}
					});
					return;
				}
				// Carries the current call ID, the conference number, 0f, the contact's dial
				// number and the join-line message type.
				ConferenceJoinRequest joinReq = new ConferenceJoinRequest(AppState.NumberFormatter.getCallId(),conferenceDialString,0f,dialNumber,MessageType.ClientJoinConferenceLine);
				Session.logDebug(TAG, joinReq.toString());
				joinReq.send();
				
				// The participant is recorded with a "00" prefix on the dial number, e.g.
				// "4915..." becomes "004915...".
				Contact newConferenceUser = new Contact("00" + userNumberToDial, true);
				ConferenceSupport.addParticipant(newConferenceUser);
				// Closes the participants screen and this one after the join request is sent.
				ConferenceUsersActivity.closeActivity();
				instance.finish();
			} catch (Exception e) {
				Session.logError(TAG, "Error Selecting Contact", e);
			}

		}
		
	 	/**
		 * Binds the contact row at the cursor position to the given view.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newViewCreated stays true after the first inflation, so this log fires for every
			// later bind too.
			if (newViewCreated) {
				Session.logDebug(TAG, "Binding to a new view");
			}
			int pos = cursor.getPosition();
			Session.logDebug(TAG, pos + ": bindView()");
			
			// The holder was attached by newView; reading it avoids repeated findViewById calls.
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			
			int idColumn = cursor.getColumnIndex("ContactID");
			int displayColumn = cursor.getColumnIndex("DisplayName");
			int sortNameColumn = cursor.getColumnIndex("SortName");
			int isUserColumn = cursor.getColumnIndex("IsAppUser");
			int isContactColumn = cursor.getColumnIndex("IsSystemContact");

			long id = cursor.getLong(idColumn);
			String displayName = cursor.getString(displayColumn);
			String sortName = cursor.getString(sortNameColumn);
			int isUser = cursor.getInt(isUserColumn);
			int isContact = cursor.getInt(isContactColumn);

			boolean newIsUser = false;
			if ( isUser == 0 ) {
				newIsUser = false;
			} else {
				newIsUser = true;
			}
			final String contactId = String.valueOf(id);
		
			
			// newView always sets LIST_ITEM, so rows bound here take the contact branch; headers
			// come from getView instead.
			if (holder.type == ViewType.HEADER_ITEM) {
				// Set header layout text
				TextView headerTextView = (TextView)view.findViewById(R.id.textViewHeaderText);
				headerTextView.setText(displayName);
			} else {
				// Set Contact Display Name

				holder.photoView.setImageBitmap(Session.getNameAvatar(displayName));
				// The tag is replaced on every bind, so each bind gives the photo view a new tag.
				holder.photoView.setTag("R" + new Random(System.currentTimeMillis()));
				// Set by getView: freshly inflated rows fetch the photo synchronously, with the
				// name avatar as fallback; recycled rows keep the name avatar and start a
				// ContactPhotoLoader.
				if (loadPhotoDirectly) {
					Bitmap contactPhoto = Session.getContactPhoto(AppContext.getActivity(), id, true, true);
					if ( contactPhoto == null ) {
						holder.photoView.setImageBitmap(Session.getNameAvatar(displayName));
					} else {
						holder.photoView.setImageBitmap(contactPhoto);					
					}
					
					if ( newIsUser == true ) {
						holder.userBadgeView.setVisibility(View.VISIBLE);
					} else {
						holder.userBadgeView.setVisibility(View.INVISIBLE);
					}
				} else {
					// The badge shows for any non-zero IsAppUser value.
					if ( newIsUser == true ) {
						holder.userBadgeView.setVisibility(View.VISIBLE);
					} else {
						holder.userBadgeView.setVisibility(View.INVISIBLE);
					}					
					// Only non-negative IDs start an asynchronous photo load.
					if (id > -1) {
						new ContactPhotoLoader(instance, 
								holder.photoView).execute(Long.valueOf(id));
					}
				} 
				holder.displayNameView.setText(displayName);
				holder.contactIdView.setText(contactId);
				// Bind onClick handler to row so user retrieve the user selected phone numbers

				holder.rowLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						// contactId is captured per bind, so a recycled row opens the numbers of
						// the contact it currently shows.
						selectPhoneNumber(instance, contactId);
					}					
				});
				// Long-press opens the delete dialog for this contact; returning true stops the
				// normal click from also firing.
				holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v){
						DeleteContactDialog dialog = new DeleteContactDialog(
								AppContext.getActivity(), "", Strings.deleteContactMessage, contactId);
						dialog.show3();
						return true;
					}
				});	
			}
		}

				
		/**
		 * Adds one slot per section header. Example: 3 cursor rows in sections A and B give 3 + 2
		 * = 5 positions.
		 */
		@Override
		public int getCount() {
			// Total count should equal the total amount of items in the cursor
			// as well as the list of section titles
			int total;
			// An empty cursor yields 0, so the list requests no positions and the section lookups
			// never run on an empty table.
			if(super.getCount() != 0)
				total = super.getCount() + sectionIds.length;
			else
				total = 0;
			
			return total;
		}

		@Override
		public Object getItem(int position) {	
			
			Object retVal = null;
			// Headers return null. Example: position 4 lies in section B, offset 1, so cursor row
			// 4 − 1 − 1 = 2 (Bob) is returned.
			if (getItemViewType(position) == 0) { // Item is of type ListView.ITEM_VIEW_TYPE_ITEM
				// If the position provided is a ListView item, return the ListView item at that position
				retVal = super.getItem(position - sectionOffsets.get(getSectionForPosition(position)) - 1);
			} 
		
			return retVal;
		}

		@Override
		public int getItemViewType(int position) {
			// A position is a header exactly when it equals its own section's header position.
			// Example: position 3 → section B → header 3, so type 1; position 1 → section A →
			// header 0, so type 0.
			int retVal = 0;
			// If the position provided is associated with a section header position, return the header type
			if (position == this.getPositionForSection(this.getSectionForPosition(position))) {
				retVal = 1;
			} 
			return retVal;
		}

		/**
		 * Returns the list position of a section's header. For a section that has contacts, the
		 * header found in the scan is the indexer's first row for that section plus its header
		 * offset; for a letter with no contacts, the indexer's position is used with offset 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			int sectionPosition = 0;
			// -1 is the absent-key default, telling present sections apart from empty letters.
			if (sectionOffsets.get(section,-1) != -1) {
				int i = 0;
				// Stops at the first listed section not below the requested one; for a present
				// section this is itself.
				for (int j = sectionIds.length; i < j; i++) {
					if (section <= sectionIds[i])
						break;
				}
				// Past the last section the header position is getCount().
				if (i == sectionIds.length) {
					sectionPosition = getCount();
				} else {
					int position = alphabetIndexer.getPositionForSection(sectionIds[i]);
					int offset = sectionOffsets.get(sectionIds[i]);
					sectionPosition = position + offset; 
				}
	 		} else {
	 			// For letters with no contacts, sectionOffsets.get returns 0, so the raw indexer
	 			// position is returned.
	 			int position = alphabetIndexer.getPositionForSection(section);
	 			int offset = sectionOffsets.get(section);
	 			sectionPosition = position + offset;
	 		}
			
			return sectionPosition;
		}

		/**
		 * Scans sectionIds while the position is at or after each header. Example: position 4
		 * passes headers 0 and 3, so i ends at 2 and sectionIds[1] (B) is returned; positions
		 * before the first header map to the first section.
		 */
		@Override
		public int getSectionForPosition(int position) {
			// Store the current indexed section as the first item
			int i = 0;
			// Iterate across the size of the sectionIds array to determine the position of the first item
			for (int j = sectionIds.length;
					i < j && position >= sectionPositions.get(sectionIds[i]);
					i++);
			// Return the item from the sectionIds array (nearest section index)
			return sectionIds[(i == 0) ? i : i - 1];
		}	
		
		/**
		 * Exposes the indexer's full alphabet, so section numbers from getSectionForPosition index
		 * into it directly.
		 */
		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}		

		
		/**
		 * Headers are built here from contact_list_header; items are mapped back to cursor rows
		 * and handed to CursorAdapter.getView, which calls newView or bindView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retVal = null;
			
			Session.logDebug(TAG, position + ": getView()");

			// getViewTypeCount returns 2, so ListView only offers a recycled view of the same
			// type.
			if (getItemViewType(position) == 1) { //Item is of type ListView.ITEM_VIEW_TYPE_HEADER_ITEM
				// If the position provided is a header item, return a header view
				if (convertView != null) { // A view doesn't need to be inflated
					// Assign the view to the method's return value
					retVal = convertView;
				} else { // A view needs to be inflated
					// Inflate a new header view and assign it to the method's return value
					retVal = inflater.inflate(R.layout.contact_list_header, parent, false);
				}
		
				TextView headerTextView = (TextView)retVal.findViewById(R.id.textViewHeaderText);

				// The header text is the section's letter from the indexer alphabet.
				headerTextView.setText((String) getSections()[this.getSectionForPosition(position)]);
				
			} else { // the position provided is a list item as determined when getItemViewType(int) was called
				if (convertView != null) { // A view doesn't need to be inflated
					// Assign the view to the method's return value
					retVal = convertView;
				} else { // A view needs to be inflated
					retVal = null;
				}
				// Must be set before super.getView, which calls bindView and reads this flag.
				loadPhotoDirectly = convertView == null;
				// Removes the headers above and the section's own header, e.g. list position 2 → 2
				// − 0 − 1 = cursor row 1.
				int actual = position - sectionOffsets.get(getSectionForPosition(position)) - 1;
				// A negative row has no cursor entry, so null is returned instead of a view.
				if (actual > -1) {
					retVal = super.getView(actual, retVal, parent);
				} else {
					retVal = null;
				}
			}	
			// Return the ListView item/header view
			return retVal;
		}	

		/**
		 * One type for contact rows (0) and one for headers (1), matching getItemViewType.
		 */
		@Override
		public int getViewTypeCount() {
			// Return the count of all available item views
			return 2;
		}

		/**
		 * Headers are not clickable; all other positions are enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean retVal = true;
			// If this item position corresponds to a section header position, disable it
			if (getItemViewType(position) == 1) {
				retVal = false;
			}
			return retVal;
		}
		
		/**
		 * Prompt offered after a number is chosen: Cancel closes it, the refer-charge button swaps
		 * to ChargeWarningDialog, and the invite button goes through dismissDialog, which starts
		 * the conference task.
		 */
		public class InviteDialog extends BaseDialog {
			
			protected Button cancelButton;
			protected Button referChargeButton;
			protected Button inviteUserButton;
			protected String number;
			
		      /**
		       * The empty title and message strings are passed to BaseDialog; number is kept for
		       * the task.
		       */
		      public InviteDialog(Activity activity, String number) {
                  super(activity, "", "");
                  this.number = number;             
			}

		      /**
		       * Listeners are attached only when the base class returns a view; the button IDs
		       * must exist in the layout from getLayoutId.
		       */
		      @Override
			  protected View createView(){
		    	  
			      View view = super.createView();
			      if(view != null)
			      {
			    	  cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			    	  cancelButton.setOnClickListener(new View.OnClickListener()
			    	  {
			    		  public void onClick(View v)
			    		  {
			    			  closeDialog();
			    		  }
			    	  });
			    	  
			    	  referChargeButton = (Button) view.findViewById(R.id.buttonReferCharge);
			    	   inviteUserButton = (Button) view.findViewById(R.id.buttonInviteUser);
			    	  
			    	  // Closes this prompt first so only the charge warning stays on screen.
			    	  referChargeButton.setOnClickListener(new View.OnClickListener()
			    	  {
			    		  public void onClick(View v)
			    		  {
			    			  closeDialog();
			    			  showChargeWarning();
			    		  }
			    	  });
			    	  inviteUserButton.setOnClickListener(new View.OnClickListener()
			    	  {
			    		  public void onClick(View v)
			    		  {

			    			  // Routes through the overridden dismissDialog below, which starts
			    			  // the join.
			    			  dismissDialog();
			    		  }
			    	  });
			    	  
			      }
			      
			      return view;
			  }
		      
		      /**
		       * Opened with the activity instance as owner and the same number.
		       */
		      protected void showChargeWarning() {
		  		ChargeWarningDialog chargeDialog = new ChargeWarningDialog(
	    				ConferenceAddContactActivity.instance,this.number); 

		  		chargeDialog.setCancelable(true);
		  		chargeDialog.show3();
		  	}
			  
		      /**
		       * Layout inflated by BaseDialog for this prompt.
		       */
		      @Override
		  	protected int getLayoutId() { return R.layout.abbey_dialog_prompt_conference_charges ;}
		      
		      /**
		       * Dismisses the underlying dialog without starting the conference task.
		       */
		      public void closeDialog()
		      {
			     this.dialog.dismiss();
		      }
			  
	 	      @Override
	 	      public boolean dismissDialog()
	 	      {
	 	    	 // Closes the dialog first, then starts CreateConferenceTask with this number on
	 	    	 // the activity instance.
	 	    	 super.dismissDialog();
	 	    	 CreateConferenceTask conferenceTask = new CreateConferenceTask(instance,true);
	 	    	 conferenceTask.Execute(new String[]{this.number});
	 	    	 return true;
	 	      }
		}
		/**
		 * Warning shown before referring a number: its title combines the charge text with the
		 * formatted number, and both of its buttons only close it. Its dismissDialog override
		 * starts the conference task.
		 */
		public class ChargeWarningDialog extends BaseDialog {
			

			protected Button cancelButton;
			protected Button backButton;
			protected String warning;
			protected String number;
			/**
			 * titleView is written in the constructor, so the base constructor must have created
			 * it.
			 */
			public ChargeWarningDialog(Activity activity, String number) {
		          super(activity, "", "");
		          warning = activity.getResources().getString(R.string.Text_Conference_Refer_Charge_Warning);
		          this.number = number;
		          String pick = Session.formatNumber(this.number, false);
		          this.titleView.setText(warning + " "+ pick);

		    }
			
		      @Override
			  protected View createView(){
		    	  
			      View view = super.createView();
			      if(view != null)
			      {
			    	  cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			    	  cancelButton.setOnClickListener(new View.OnClickListener()
			    	  {
			    		  public void onClick(View v)
			    		  {
			    			  closeDialog();
			    		  }
			    	  });
			    	  
			    	  backButton = (Button) view.findViewById(R.id.buttonBack);
			    	  
			    	  backButton.setOnClickListener(new View.OnClickListener()
			    	  {
			    		  public void onClick(View v)
			    		  {
			    			  closeDialog();
			    		  }
			    	  });
			    	  
			      }
			      
			      return view;
			  }

		      @Override
			  	protected int getLayoutId() { return R.layout.abbey_dialog_refer_conference_charges;}
		      
		      public void closeDialog()
		      {
			     this.dialog.dismiss();
		      }
			  
	 	      /**
	 	       * Shows the dialog directly rather than through the base implementation.
	 	       */
	 	      @Override
	 	      public void show3()
			  {
					this.dialog.show();
			  }

	 	      /**
	 	       * Unlike InviteDialog, the task is started before the base dismiss runs.
	 	       */
	 	      @Override
	 	      public boolean dismissDialog()
	 	      {
	 	    	// The number from the warning is passed to joinConference through the task.
	 	    	CreateConferenceTask conferenceTask = new CreateConferenceTask(instance,true);
	 	    	conferenceTask.Execute(new String[]{this.number});
	 	    	return super.dismissDialog();
	 	      }
		}	

		/**
		 * Runs joinConference for the first parameter; the boolean passed to the base class is
		 * true at both call sites.
		 */
		protected class CreateConferenceTask extends BaseActivityTask<String, Object, Object> { 
			
			public CreateConferenceTask(Activity activity,boolean showIt) { 
	            super (activity, showIt);
	        }
			
	        /**
	         * Takes only params[0]; joinConference catches its own exceptions, and the method
	         * always returns null.
	         */
	        @Override
	        protected Object doInBackground(String[] params) {
	        	String number = params[0];
	            // joinConference finishes the activity itself on success, so nothing follows it
	            // here.
	            joinConference(number);
	    		return null;
	        }
		}	
		
		/**
		 * Inflates a contact row and caches its subviews in a ContactViewHolder tag; bindView
		 * fills them in afterwards.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Flag used only for bindView's debug log.
			newViewCreated = true;
			int pos = cursor.getPosition();
			Session.logDebug(TAG, pos + ": newView()");

			
			ContactViewHolder holder = new ContactViewHolder();

			long contactId = cursor.getLong(0);
			View retview = inflater.inflate(R.layout.contacts_list_item, parent, false);
			// Every view made here is a list item; header views are inflated separately in
			// getView.
			holder.type = ViewType.LIST_ITEM;
			holder.rowLayout = (RelativeLayout)retview.findViewById(R.id.linearLayoutContact);
			holder.displayNameView = (TextView)retview.findViewById(R.id.textViewContactDisplayName);
			holder.contactIdView = (TextView)retview.findViewById(R.id.textViewContactId);
			holder.photoView = (ImageView)retview.findViewById(R.id.imageViewContact);
			holder.userBadgeView = (ImageView)retview.findViewById(R.id.imageViewUser);
			// Starts with the shared default avatar and a hidden badge until bindView sets the
			// real values.
			holder.photoView.setImageBitmap(defaultAvatar);
			holder.userBadgeView.setVisibility(View.INVISIBLE);
			retview.setTag(holder);			
			
			
			return retview;	
		}

	}
	
	/**
	 * Marks what kind of row a holder belongs to; bindView checks it.
	 */
	public enum ViewType {
    	LIST_ITEM, 
    	HEADER_ITEM
    }
	/**
	 * Cached row subviews kept in the row's tag so bindView avoids repeated lookups.
	 */
	public static class ContactViewHolder {
		public RelativeLayout rowLayout;
		public TextView displayNameView;
		public TextView contactIdView;
		public ImageView photoView;	
		public ImageView userBadgeView;
		public ViewType type;
	}
	
	/**
	 * Queried by the loader in onCreateLoader; only the load's completion is used.
	 */
	protected static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Rebuilt in onCreateLoader from searchText each time a loader is created.
	 */
	protected static String[] selectionArgs = null;

  
	/**
	 * Columns read from the contacts provider.
	 */

	private static final String[] PROJECTION = {
		"_id",
		"display_name"
	};


	/**
	 * Column names of the app's Contacts table; filterContacts itself selects all columns with *.
	 */
	protected static String[] sqlColumns = {"_id", "DisplayName",  "SortName", "IsAppUser"};

	protected static Locale defaultLocale = Locale.getDefault();
	protected static Locale simplifiedChineseLocale = Locale.SIMPLIFIED_CHINESE;

}
