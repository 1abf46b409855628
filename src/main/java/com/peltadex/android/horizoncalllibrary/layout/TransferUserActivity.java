/*
 * Lists contacts that can receive a transferred call and sends a transfer request for the one the
 * user picks. loadContacts gathers contact ids from the local database, queries the system
 * contacts for them and installs a fresh ContactAdapter. Ticking a row resolves the contact's
 * phone numbers into the static selectedNumbers list. Once that list holds a number, a
 * TransferCallTask calls transferSelected, which sends a TransferRequest and closes the screen.
 * Static fields hold the live instance and its views so the handler and tasks can reach them, and
 * onDestroy clears them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.reply.TransferRequest;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TransferUserActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks {
	
	{
		activityType = "R3";
	}

	/**
	 * Replaced on every load, and the previous adapter's cursor is closed after the swap.
	 */
	protected static ContactAdapter contactAdapter;
	protected static Button backButton;
	protected static Button nextButton;
	protected static Button findUsersButton;
	protected static Button transferUserButton;
	protected static ListView contactsList;
	protected static String finishText;
	protected static String errorText;
	protected static String pleaseSelectText;
	protected static String transferText;
	/**
	 * Anchor for the number-picker popup opened in selectContact.
	 */
	public static View titleBar;
	protected static String sortKey;
	protected static String[] projection; 
	/**
	 * Set in onCreate and cleared when that activity is destroyed. Static helpers use it to reach
	 * the activity.
	 */
	private static TransferUserActivity activeInstance;
	private static final String logTag = TransferUserActivity.class.getName();
	/**
	 * Shared by all instances and adapters. selectContact fills it, deselectContact and every
	 * resume empty it, and transferSelected uses only its first entry.
	 */
	protected static List<String> selectedNumbers = new ArrayList<String>();
	/**
	 * Used as the filter when contacts are loaded, and onCreateLoader may rewrite it for the
	 * simplified Chinese locale.
	 */
	protected static String searchText = "";
	protected static boolean isLineCall = false; 
	/**
	 * Captured once when the class loads, so a later change of the default locale is not seen
	 * here.
	 */
	protected static Locale locale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
	
	/**
	 * Finishes whichever instance is registered as active, and does nothing when none is.
	 */
	public static void closeActivity()
	{
		if(activeInstance != null)
		{
			activeInstance.finish();
		}
	}
	
	/**
	 * Bound to the main looper, so the reload runs on the UI thread whatever thread posts the
	 * message. Every message reloads with the current searchText.
	 */
	protected final static Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			loadContacts(getActivity(), searchText);
		}
	};
	
	protected static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	protected static String[] selectionArgs = null;

	/**
	 * Works in two passes. First it builds a comma-separated id list from the local database. In
	 * line mode the ids come from Contacts rows whose SortName or DisplayName contains searchText
	 * ("an" becomes the pattern "%an%"). Otherwise they come from every Horizon_Users row, whose
	 * Number is turned into an id by Session.parseContactNumber. Then it asks the contacts
	 * provider for those ids, sorted by display name. Any exception is logged, and the list is
	 * left unchanged.
	 */
	public static void loadContacts(TransferUserActivity activity, String searchText)
	{
		try
		{

			SQLiteDatabase sqldb = DatabaseHelper.getInstance().getWritableDatabase();

			boolean lineTransfer = Settings2.getBoolean(SettingKey.AllowCallTransferLine);
			Cursor mCursor = null;
			int idIndex;
			String contactIdList = "";

			if(lineTransfer)
			{
				String pattern = "%" + searchText + "%";
				mCursor = sqldb.rawQuery("SELECT * FROM Contacts WHERE (SortName LIKE lower(?) OR DisplayName LIKE lower(?)) ORDER BY SortName COLLATE LOCALIZED ASC;", new String[] { pattern, pattern });
				idIndex = mCursor.getColumnIndex("ContactID");
			}
			else 
			{
				mCursor = sqldb.rawQuery("SELECT * FROM Horizon_Users",null);
				idIndex = mCursor.getColumnIndex("Number");
			}

			long id = -1;

			while(mCursor.moveToNext())
			{
				if(lineTransfer)
				{
					id = mCursor.getInt(idIndex);
				}
				else 
				{
					id = Session.parseContactNumber(mCursor.getString(idIndex));
				}

				// Ids below zero are skipped.
				if(id > -1)
				{
					contactIdList += id +", ";
				}				
			}
			mCursor.close();

			// Drops the trailing separator, so ids 3 and 7 turn "3, 7, " into "3, 7".
			if(contactIdList.endsWith(", "))
			{
				contactIdList = contactIdList.substring(0,contactIdList.length()-2);
			}

			String selection = " " + ContactsContract.Contacts._ID + " IN (" + contactIdList + ")";

			// The query and the adapter context use the registered instance rather than the
			// activity argument, which only supplies the outer instance for the new adapter.
			if(getActivity() == null)
			{
				Session.logDebug(logTag, "Activity was null");
			}
			else 
			{
				Cursor cursor = getActivity().getContentResolver().query(contactsUri,projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

				ContactAdapter oldAdapter = contactAdapter;
				contactAdapter = activity.new ContactAdapter(getActivity(), cursor);

				// The new adapter is attached before changeCursor(null) closes the old adapter's
				// cursor, so the list never binds from a closed cursor.
				contactsList.setAdapter(contactAdapter);
				if(oldAdapter != null) { oldAdapter.changeCursor(null); }
			}
		}
		catch(Exception e)
		{
			Session.logError(logTag, "Exception getting app users", e);
		}

	}

	protected static TransferUserActivity getActivity()
	{
		return activeInstance;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For simplified Chinese a % is placed after every character but the last, so "ab" becomes
		// "a%b" and a LIKE pattern can match other characters between them. The rewrite changes
		// the static searchText in place.
		if (locale .equals(chineseLocale)) {
			searchText = searchText.replaceAll(".(?!$)", "$0%");
		}
		return new Loader<Cursor>(this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader,(Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
	}

	/**
	 * Holds one row's child views so bindView need not look them up again, and newView stores it
	 * as the row view's tag.
	 */
	public class ViewHolder {
		public RowType type;
		public RelativeLayout rowLayout;
		public TextView nameView;
		public ImageView photoView;
		public TextView idView;
		public CheckBox checkBox;
	}

	class PhoneNumberEntry {

		private final String name;
		private final String number;

		public PhoneNumberEntry(String nameParam, String numberParam) {
			name = nameParam;
			number = numberParam;
		}

	}

	public class ContactAdapter extends CursorAdapter {

		protected LayoutInflater inflater;
		protected Context context;
		protected boolean[] checkedStates;
		protected List<String> pendingNumbers = new ArrayList<String>(); 

		/**
		 * autoRequery is off. checkedStates has one slot per cursor row and starts all false, so
		 * each adapter created by loadContacts begins with no ticks.
		 */
		public ContactAdapter(Context context, Cursor c) {
			super(context,c,false);
			checkedStates = new boolean[ c.getCount()];
			inflater=LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * In line mode only the contact's first phone row is used. Otherwise only mobile numbers
		 * are kept. With no numbers nothing is selected and the row's box is cleared again. With
		 * exactly one, it is added and the row is marked checked, and the caller starts the
		 * transfer. With several, a popup anchored on the title bar opens, and the pick there
		 * starts the transfer.
		 */
		protected void selectContact(final long contactId, final int position)
		{
			Cursor phones = TransferUserActivity.this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

			boolean lineTransfer = Settings2.getBoolean(SettingKey.AllowCallTransferLine);
			boolean appUser = true;
			
			if(lineTransfer)
			{
				appUser = Session.isAppContact(contactId);
			}
			
			List<PhoneNumberEntry> contacts = new ArrayList<PhoneNumberEntry>();
			final List<String> numbers = new ArrayList<String>();

			String type = "";
			String number  = "";

			if(phones != null && phones.getCount() > 0)
			{
				while (phones.moveToNext()) { 

					type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					PhoneNumberEntry entry = null;

					if(!lineTransfer && Session.isMobileNumber(number))
					{
						entry = new PhoneNumberEntry(type, number);
						contacts.add(entry);
						numbers.add(number);
					}
					else if(lineTransfer)
					{
						entry = new PhoneNumberEntry(type, number);
						contacts.add(entry);
						numbers.add(number);
						break;
					}
				}

				// The cursor is closed right after reading, and the check at the end covers a
				// cursor with no rows, which skips this block.
				if(phones != null && ! phones.isClosed()) { phones.close(); }

				if(numbers.size() < 1)
				{
					// Nothing to select: binding the rows again from checkedStates clears the tapped box.
					notifyDataSetChanged();
				}
				else if(numbers.size() == 1)
				{
					String selectedNumber = numbers.get(0); 

					selectedNumbers.add(selectedNumber);
					checkedStates[position] = true;
				}
				else 
				{
					// Copied into a final local so the popup listener can use it.
					final boolean isAppUser = appUser;
					ArrayAdapter<String> adapter =
							new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1, numbers);

					final ListPopupWindow popup = new ListPopupWindow(this.context);

					popup.setAnchorView(titleBar);
					popup.setAdapter(adapter);
					popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int itemPosition, long id) {

							String selectedNumber = numbers.get(itemPosition);

							selectedNumbers.add(selectedNumber);
							checkedStates[position] = true;
							popup.dismiss();

							// The picked number was just added, so the list is non-empty here, and
							// the transfer starts with the flag computed for this contact.
							if(selectedNumbers != null && selectedNumbers.size() > 0)
							{
								new TransferCallTask(activeInstance, true, !isAppUser).Execute();
							}
						}
					});

					popup.show();
				}
			}
			if(phones != null && ! phones.isClosed()) { phones.close(); }
		}

		/**
		 * Removes every phone number of the contact from selectedNumbers, not only mobile ones,
		 * and List.remove drops one occurrence per number. The row's checked state is cleared only
		 * when the contact has at least one phone row.
		 */
		protected void deselectContact(long contactId, int position) {

			Cursor phones = TransferUserActivity.this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

			List<PhoneNumberEntry> contacts = new ArrayList<PhoneNumberEntry>();
			final List<String> numbers = new ArrayList<String>();

			String type = "";
			String number  = "";

			if(phones != null && phones.getCount() > 0)
			{
				while (phones.moveToNext()) { 

					type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					PhoneNumberEntry entry = new PhoneNumberEntry(type, number);
					contacts.add(entry);
					numbers.add(number);
				}

				if(phones != null && ! phones.isClosed()) { phones.close(); }

				checkedStates[position] = false;

				for(int i = 0; i < numbers.size(); i++)
				{
					String selectedNumber = numbers.get(i); 

					selectedNumbers.remove(selectedNumber);
				}
			}
			if(phones != null && ! phones.isClosed()) { phones.close(); }
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder)view.getTag();
			// The cursor position doubles as the index into checkedStates, so ticks follow list
			// positions rather than contact ids.
			final int position = cursor.getPosition();

			final int displayNameIndex =
					cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			final int idIndex =
					cursor.getColumnIndex(ContactsContract.Contacts._ID);

			final String displayName = cursor.getString(displayNameIndex);

			final long contactId = cursor.getLong(idIndex);

			if(holder.type == RowType.HEADER_ITEM)
			{
				TextView textView = (TextView)view.findViewById(ResourceIds.IdRes.textViewHeaderText);
				textView.setText(displayName);
			}
			else 
			{


				holder.nameView.setText(displayName);
				holder.idView.setText(contactId+"");

				final boolean checked = checkedStates[position];

				// Restores the tick from checkedStates, because a recycled row view may still show
				// the state of the row it showed before.
				holder.checkBox.setChecked(checked);

				// Listeners are created on every bind so they capture this row's contactId and
				// position, not those of the row the view showed last.
				holder.rowLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						// A row tap toggles the box itself and then acts like the checkbox
						// listener: unticking deselects, and ticking selects and starts the
						// transfer once a number is held.
						if(holder.checkBox.isChecked())
						{
							holder.checkBox.setChecked(false);
							deselectContact(contactId, position);
						}
						else 
						{
							holder.checkBox.setChecked(true);
							selectContact(contactId, position);
							
							if(selectedNumbers != null && selectedNumbers.size() > 0)
							{
								boolean lineTransfer = Settings2.getBoolean(SettingKey.AllowCallTransferLine);
								boolean appUser = true;
								
								if(lineTransfer)
								{
									 appUser = Session.isAppContact(contactId);
								}
								
								new TransferCallTask(activeInstance, true, !appUser).Execute();
							}
						}
					}
				});

				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v) {

						// A CheckBox toggles itself before its click listener runs, so isChecked
						// here already gives the new state.
						if(holder.checkBox.isChecked())
						{

							selectContact(contactId,position);

							if(selectedNumbers != null && selectedNumbers.size() > 0)
							{
								boolean lineTransfer = Settings2.getBoolean(SettingKey.AllowCallTransferLine);
								boolean appUser = true;
								
								if(lineTransfer)
								{
									 appUser = Session.isAppContact(contactId);
								}
								
								new TransferCallTask(activeInstance, true, !appUser).Execute();
							}
						}
						else
						{

							deselectContact(contactId, position);	
						}
					}
				});

				holder.photoView.setTag("R"+new Random(System.currentTimeMillis()));

				// An avatar generated from the display name shows at once, and ContactPhotoLoader
				// then works on the same image view for this contact id.
				Bitmap nameBitmap = Session.getAvatar(displayName);
				holder.photoView.setImageBitmap(nameBitmap);

				new ContactPhotoLoader(activeInstance,holder.photoView).execute(Long.valueOf(contactId));
			}
		}

		@Override
		public int getItemViewType(final int position) {
			final RowType type;

			Cursor c = getCursor();

			// Column 0 is _ID, the first entry of projection, and rows whose id is -888 or -999
			// count as headers.
			c.moveToPosition(position);

			long c_id = c.getLong(0);

			if(c_id == -888 || c_id == -999)
			{
				type = RowType.HEADER_ITEM;
			}
			else 
			{
				type = RowType.LIST_ITEM;
			}

			return type.ordinal();
		}

		/**
		 * Must cover every ordinal that getItemViewType returns, and RowType has two values, so
		 * the ordinals are 0 and 1.
		 */
		public int getViewTypeCount()
		{
			return RowType.values().length;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = inflater.inflate(ResourceIds.LayoutRes.contacts_checkbox_list_item, parent,false);

			// Every inflated row is tagged as a list item.
			holder.type = RowType.LIST_ITEM;		

			holder.rowLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.linearLayoutContact);
			holder.nameView = (TextView) view.findViewById(ResourceIds.IdRes.textViewContactDisplayName);
			holder.photoView = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewContact);
			holder.idView = (TextView) view.findViewById(ResourceIds.IdRes.textViewContactId);
			holder.checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.checkboxSelected);

			view.setTag(holder);

			return view;
		}
	}

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}	

	/**
	 * Callers pass as isLineTransfer whether the contact is reached on a phone line, that is line
	 * transfer is allowed and the contact is no app user. This value goes to transferSelected.
	 */
	protected class TransferCallTask extends BaseActivityTask { 

		private boolean isLineTransfer = false;

		public TransferCallTask(Activity activity, boolean progressBar, boolean isLineTransfer) {
			super(activity, progressBar);
			this.isLineTransfer = isLineTransfer;
		}

		/**
		 * Calls transferSelected with the flag captured at construction and returns no result.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			transferSelected(isLineTransfer);
			return null;
		}
	}

    /**
     * When the refresh animation stops, an empty message to the handler reloads the contact list
     * on the main thread.
     */
    class RefreshUsersTask extends BulkContactCheckerTask {
        public RefreshUsersTask(Activity activity, boolean progressBar, boolean showResults) {
            super(activity, progressBar, showResults, null);
        }
        @Override
		protected void stopRefreshAnimation() {
        	super.stopRefreshAnimation();
			handler.sendMessage(new Message());
        }
    }
	/**
	 * Only the first selected number is used, and spaces and hyphens are stripped before parsing,
	 * so "0 12-34" becomes "01234". The other request fields come from settings, the current call
	 * state and AppState.NumberFormatter. The isLineCall parameter, not the static field of that
	 * name, goes into the request. After send, closeActivity finishes the registered instance and
	 * finish closes this one. With nothing selected, a message asks the user to pick someone.
	 */
	public void transferSelected(boolean isLineCall) {

		if(selectedNumbers.size() > 0)
		{
			long user = Settings2.getLong(SettingKey.UserExt);
			String sessionId = AppState.NumberFormatter.getSessionId();
			short protocolVersion = (short)AppState.NumberFormatter.getProtocolVersion();
			short revision = (short)AppState.NumberFormatter.getProtocolRevision();
			byte callFlags = AppState.NumberFormatter.callFlags;
			long timestamp = AppState.NumberFormatter.getTimestamp();
			String number = selectedNumbers.get(0);
			number = number.replaceAll(" ", "");
			number = number.replaceAll("-", "");
			long dstUser = AppState.parseNumber(number);
			byte callType = AppState.NumberFormatter.callType;
			long callInstanceId = AppState.NumberFormatter.callSequence;
			
			byte callQuality = (byte)Settings2.getInt(SettingKey.CallQuality);
			byte callState = CallActivity.getCallState();

			TransferRequest transfer = new TransferRequest(this, user, sessionId, protocolVersion, revision, callFlags, timestamp, dstUser, callType, callInstanceId, callQuality, callState, isLineCall);
			transfer.send();
			closeActivity();
			finish();
		}
		else
		{
			AppContext.showMessage(this, "Transfer", "Please select a user");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishText = getResources().getString(ResourceIds.StringRes.Text_Finish);
		errorText = getResources().getString(ResourceIds.StringRes.Error_Error);
		pleaseSelectText = getResources().getString(ResourceIds.StringRes.Text_Please_Select_A_Number);
		transferText = getResources().getString(ResourceIds.StringRes.Text_Transfer_Call);
		setContentView(ResourceIds.LayoutRes.transfer_user);
		titleBar = findViewById(ResourceIds.IdRes.linearLayoutTitleBar);
		sortKey = "sort_key";
		// loadContacts reads these three columns from the provider, and _ID must stay first
		// because getItemViewType reads column 0.
		projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, sortKey};
		// Registered before the loadContacts call below, which reaches the activity through
		// getActivity() and skips the provider query when it is null.
		activeInstance = this;
		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		nextButton= (Button) findViewById(ResourceIds.IdRes.buttonNext);
		findUsersButton = (Button) findViewById(ResourceIds.IdRes.buttonFindUsers);
		transferUserButton = (Button) findViewById(ResourceIds.IdRes.buttonTransferUser);
		contactsList = (ListView) findViewById(ResourceIds.IdRes.listViewContacts);
		contactsList.setTextFilterEnabled(true);
		contactsList.requestFocus();
		ConferenceAddUserActivity.dummyEditText = (EditText)findViewById(ResourceIds.IdRes.editTextDummy);


		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
		
		findUsersButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				// The empty array is the task's argument list, and the reload happens later
				// through RefreshUsersTask and the handler.
				new RefreshUsersTask(activeInstance, true, true).Execute(new String[0]);			
			}
		});

		getLoaderManager().initLoader(0, null, this);
		loadContacts(getActivity(), searchText);

	}

	@Override
	public void onPause(){
		// Requests a hidden soft keyboard for when this window next gets focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only the registered instance clears the statics, so an older instance destroyed after a
		// newer one was created leaves the newer one's views alone. changeCursor(null) closes the
		// adapter's cursor.
		if(activeInstance == this)
		{
			activeInstance = null;
			if(contactAdapter != null) { contactAdapter.changeCursor(null); }
			contactAdapter = null;
			contactsList = null;
			titleBar = null;
			backButton = null;
			nextButton = null;
			findUsersButton = null;
			transferUserButton = null;
		}
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// isLineCall keeps its last value when the extra is absent.
			if(getIntent().hasExtra("ExtraIsLineCall"))
			{
				isLineCall = extras.getBoolean("ExtraIsLineCall");
			}
		}
		
		// Every resume starts with an empty selection list, so numbers picked before a pause are
		// dropped.
		selectedNumbers.clear();

	}

}
