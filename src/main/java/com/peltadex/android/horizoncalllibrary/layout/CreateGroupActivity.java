/*
 * Shows the device contacts whose numbers appear in the local Horizon_Users table, lets the user
 * tick members, then asks for a group name and sends a CreateGroup request. The views, the current
 * instance and the selected phone numbers live in static fields, so ContactsAdapter, the dialog
 * and the handler all work on the same state. Ticking a row calls selectContact or
 * deselectContact, which add or remove raw phone numbers in selectedMembers. The Next button opens
 * CreateGroupTask, whose validateAndCreate turns those numbers into longs and calls createGroup on
 * a background thread. The Find users button runs ContactsRefreshTask, and when it finishes the
 * handler rebuilds the list on the main thread.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.EntryDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.messaging.MessageTask;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CreateGroupActivity  extends StatisticsActivity implements LoaderManager.LoaderCallbacks{

	public enum ItemType {
		LIST_ITEM,HEADER_ITEM;
	}

	{
		// This instance initializer runs on every construction, so the inherited activityType is
		// already set when onCreate reaches the base class.
		activityType = "B1";
	}

	/**
	 * Assigned only in onCreate. The handler and the click listeners read it instead of holding
	 * their own activity reference.
	 */
	protected static CreateGroupActivity  instance = null;
	protected static Button backButton;
	protected static Button nextButton;
	protected static Button findUsersButton;
	protected static ListView contactsListView;
	protected static EditText dummyEditText;
	protected static String sortKeyColumn;
	protected static String[] projection;
	private static final String TAG = CreateGroupActivity.class.getName();
	/**
	 * Holds phone numbers exactly as read from the contacts provider. Because it is static it
	 * outlives a single screen, and it is cleared only after validateAndCreate has built a member
	 * list.
	 */
	protected static List<String> selectedMembers = new ArrayList<String>();
	public static View titleBar;

	protected static String finishText;
	protected static String groupNameText;
	protected static String enterGroupNameText;
	protected static String errorText;
	protected static String selectMembersText;

	/**
	 * Starts empty and is only changed by onCreateLoader. The handler passes it as the filter
	 * argument to refreshContactList.
	 */
	protected static String searchText = "";
	protected static Locale deviceLocale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;


	/**
	 * Bound to the main looper, so a message sent from a background task causes the list to be
	 * rebuilt on the UI thread. The message contents are ignored.
	 */
	protected static final  Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			CreateGroupActivity.refreshContactList(CreateGroupActivity .getInstance(),searchText);
		}


	};
	protected static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	protected static String[] selectionArgs = null;
	protected static ContactsAdapter contactsAdapter;

	protected static CreateGroupActivity getInstance() {
		return instance;
	}

	/**
	 * Reads every Number from Horizon_Users and maps each one to a contact id with
	 * Session.getContactId, dropping ids of -1 or lower. The remaining ids become an IN filter on
	 * the contacts query, sorted by display name. Any exception is logged and the current adapter
	 * stays in place.
	 */
	public static void refreshContactList(CreateGroupActivity activity,String filter) {
		try{
			String selection = "";
			final Cursor c = DatabaseHelper.getInstance().getWritableDatabase().rawQuery("SELECT * FROM Horizon_Users", null);
			int numberColumnIndex = c.getColumnIndex("Number");
			while (c.moveToNext()) {
				String phone = c.getString(numberColumnIndex);
				long id = Session.getContactId(phone);
				if(id > -1){
					selection += id + ", ";
				}
			}
			c.close();

			// Drops the trailing separator. For example, ids 12 and 34 build "12, 34, ", which is
			// trimmed to "12, 34" and then wrapped as " _id IN (12, 34)".
			if (selection.endsWith(", ")) {
				selection = selection.substring(0, selection.length() -2);
			}

			selection = " _id IN (" + selection + ")";
			// The query needs the activity's content resolver. Without an instance the list is
			// left unchanged.
			if(instance == null){
				Session.logDebug(TAG, "Activity was null");
			}
			else{
				final Cursor cursor = instance.getContentResolver().query(contactsUri, projection, selection,  selectionArgs , Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				// ContactsAdapter is an inner class and needs an enclosing activity. selectContact
				// and deselectContact use that activity's content resolver.
				contactsAdapter =  activity.new ContactsAdapter(instance,cursor);
				contactsListView.setAdapter(contactsAdapter);
			}
		}
		catch(Exception ex){
			Session.logError(TAG, "Exception getting app users", ex);
		}
	}


	/**
	 * Sends a CreateGroup request on a single-thread executor and handles its reply on a worker
	 * thread, so the calling (UI) thread does not wait for it. A failed request is shown in a toast
	 * and creates no conversation; an exception is logged.
	 */
	protected void createGroup(final String groupName,final List<Long> members) {
		new Thread(new Runnable() {@Override public void run() {
		try {

			final GroupAdminNodeRequest request = new GroupAdminNodeRequest(GroupAction.CreateGroup,groupName, members);
			// A single-thread pool runs the one request. shutdown lets that submitted task finish,
			// and no further work can be queued.
			final ExecutorService pool = Executors.newSingleThreadExecutor();
			final Future<GroupAdminNodeRequest> result = pool.submit(new Callable<GroupAdminNodeRequest>() {
				private final GroupAdminNodeRequest r = request;

				// Any exception thrown by send becomes ReplyStatus.Error, so result.get returns a
				// request object instead of throwing for a send failure.
				public GroupAdminNodeRequest sendRequest() {
					try{
						r.setStatus(r.send());
					}
					catch(Exception ex){
						r.setStatus(ReplyStatus.Error);
					}
					return r;
				}

				public GroupAdminNodeRequest call() {
					return sendRequest();
				}
			});

			pool.shutdown();
			// Blocks only this worker thread until the reply arrives.
			final GroupAdminNodeRequest response = result.get();

			// OK, KeepOpen and CloseSocket all count as success. Any other status is shown as a
			// failure and leaves no local trace.
			if (response.getStatus() == ReplyStatus.OK || response.getStatus() == ReplyStatus.KeepOpen || response.getStatus() == ReplyStatus.CloseSocket) {
				String date = DateFormatter.format(Calendar.getInstance());
				long transID = Clock.now();
				final CallInfo conversationRecord= new ConversationRecord(response.getGroupId(), 1, Strings.GroupRecordName,MessageType.GroupDetails.getCode(), date, date, 0xFF, true, "", "",transID, 0L, false, null, 0);
				boolean createdByAdmin = Session.isGroupAdmin(response.getGroupId());

				// The returned conversation id ties the MessageTask below to the locally stored
				// group conversation.
				long conversationID = Session.createGroupConversation(conversationRecord, groupName, GroupAction.encode(response.getUserPermissions()),createdByAdmin);
				Map<Long,Integer> priority = response. getUserPermissions();
				boolean isProUser = Session.isGroupAdmin(conversationRecord.getId());
				
				final MessageTask mT = new MessageTask(CreateGroupActivity.this,conversationID,conversationRecord,transID,Settings2.getNumber(SettingKey.UserExt), GroupAction.CreateGroup, priority,isProUser);
            	
				// getGroupId must parse as a long. Otherwise the outer catch logs it, and the
				// conversation stays created but no group message is sent.
				mT.setGroupId(Long.valueOf(response.getGroupId()));
			 	mT.setGroupName(groupName);
				mT.send();
				Session.logDebug(TAG,"Group created: " + response.toString());

			} 
			else {
				AppContext.showToast("Unable to create group!");
			}
		}
		catch (Exception ex) {
			Session.logError(TAG,"Error getting group members.",ex);
		}
		}}).start();

	}
	
	/**
	 * Dialog that asks for the group name. Confirming it validates the input, starts creation and
	 * closes the activity.
	 */
	class CreateGroupTask extends EntryDialog{
		public CreateGroupTask(Activity mContext,String title, String message ) {
			super(mContext, title,message);
			// The constructor puts finishText into the hidden dummy field that onCreate's Next
			// handler uses as the keyboard anchor.
			dummyEditText.setText(finishText);
		}

		@Override
		public void  show2(){
			if(valueField != null)
			{
				// Hides the soft keyboard from the entry field before the dialog is shown.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);

			}
			super.show2();
		}

		@Override
		public boolean dismissDialog(){
			// The dialog and the activity close only when validation passes. On failure the dialog
			// stays open with an error message, and the method returns true in every case.
			if(validateAndCreate(valueField.getText().toString())){
				AppContext.showToast("Create group request sent.");
				if(valueField != null)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);

				}
				super.dismissDialog();
				finish();
			}
			return true;

		}


		/**
		 * An empty name stops here. Otherwise proceed depends only on selectedMembers being
		 * non-empty, not on how many numbers parse.
		 */
		protected boolean validateAndCreate(String groupName){
			boolean proceed = false;
			boolean valid = true;

			if(StringUtils.isNullOrEmpty(groupName)){
				AppContext.showMessage(activityRef.get(), "Error", "Please enter a group name");
				valid = false;
				proceed = false;
			}

			if(valid){
				if(selectedMembers.size() > 0){
					proceed = true;

					List<Long> members = new ArrayList<Long> ();

					for(int i = 0; i < selectedMembers.size(); i ++){
						try{
							// Each number is normalized and parsed as a long. A number that does
							// not parse is logged and skipped, so if two are selected and one
							// fails, the group is requested with one member.
							long member = Long.parseLong( AppState.NumberFormatter.normalize(selectedMembers.get(i)));
							members.add(member);
						}
						catch(NumberFormatException nfe){
							Session.logError(TAG, "Invalid Group Member Number", nfe);

						}
					}

					// createGroup runs only if at least one number parsed. The selection is
					// cleared either way.
					if(members.size() > 0){
						createGroup(groupName,members);
					}
					selectedMembers.clear();

				}
				else{
					AppContext.showMessage(activityRef.get(), "Error", "You must select at least one group member");
					proceed = false;
				}
			}

			return proceed;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the UI strings once per creation into the static fields that the dialog and the
		// Next handler read.
		finishText = getResources().getString(ResourceIds.StringRes.Text_Finish);
		groupNameText = getResources().getString(ResourceIds.StringRes.Text_Group_Name);
		enterGroupNameText = getResources().getString(ResourceIds.StringRes.Text_Enter_A_Group_Name);
		errorText = getResources().getString(ResourceIds.StringRes.Error_Error);
		selectMembersText = getResources().getString(ResourceIds.StringRes.Error_Select_Members);

		setContentView(ResourceIds.LayoutRes.contacts_chooser);
		titleBar = findViewById(ResourceIds.IdRes.linearLayoutTitleBar);
		// Before API 11, which added SORT_KEY_PRIMARY, the display name is the sort key. Later
		// levels also request SORT_KEY_PRIMARY in the projection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
			sortKeyColumn = Phone.DISPLAY_NAME;
			projection = new String[] { 
					Phone._ID, 
					Phone.DISPLAY_NAME
			};
		} else {        
			sortKeyColumn = Phone.SORT_KEY_PRIMARY;
			projection = new String[] { 
					Phone._ID, 
					Phone.DISPLAY_NAME, 
					sortKeyColumn
			};
		}
		// Must be set before refreshContactList runs at the end of onCreate, which does nothing
		// while instance is null.
		instance = this;
		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		nextButton = (Button) findViewById(ResourceIds.IdRes.buttonNext);
		findUsersButton = (Button) findViewById(ResourceIds.IdRes.buttonFindUsers);
		contactsListView = (ListView)findViewById(ResourceIds.IdRes.listViewContacts);
		contactsListView.setTextFilterEnabled(true);
		contactsListView.requestFocus();
		dummyEditText = (EditText) findViewById(ResourceIds.IdRes.editTextDummy);
		backButton.setOnClickListener(new OnClickListener() { 

			@Override 
			public void onClick(View v) {
				finish();

			}
		} );

		nextButton.setOnClickListener(new OnClickListener() { 

			@Override 
			public void onClick(View v) {
				// The name dialog opens only when at least one number is selected. The keyboard is
				// forced open using the dummy field's window token.
				if(selectedMembers.size() > 0){
					final CreateGroupTask task = new CreateGroupTask(instance,groupNameText,enterGroupNameText);
					task.show3();
			    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    mgr.toggleSoftInputFromWindow(dummyEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				}
				else{
					AppContext.showError(instance, errorText, selectMembersText);


				}

			}
		} );

		findUsersButton.setOnClickListener(new OnClickListener() { 

			@Override 
			public void onClick(View v) {
				// When this refresh stops its animation, ContactsRefreshTask posts to the handler,
				// which reloads the list.
				final ContactsRefreshTask task = new ContactsRefreshTask(instance,true,true);
				task.Execute(new String[0]);

			}
		} );

		// Triggers onCreateLoader. The list itself is filled by the direct refreshContactList call
		// that follows.
		getLoaderManager().initLoader(0, null, this);
		refreshContactList(getInstance(),searchText);
	}

	/**
	 * BulkContactCheckerTask subclass whose only change is to request a list refresh when the
	 * refresh animation stops.
	 */
	class ContactsRefreshTask extends BulkContactCheckerTask{

		public ContactsRefreshTask(Activity mContext,
				boolean userInitiated, boolean manuallyTriggered) {
			super(mContext, userInitiated, manuallyTriggered, null);
		}


		@Override
		protected void stopRefreshAnimation(){
			super.stopRefreshAnimation();
			CreateGroupActivity.handler.sendMessage(new Message());

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Only an exact match with zh_CN rewrites the filter. The regex appends % after every
		// character except the last, so "abc" becomes "a%b%c".
		if (deviceLocale.equals(chineseLocale)) {
			searchText = searchText.replaceAll(".(?!$)", "$0%");
		}

		// The returned base Loader does no loading of its own.
		return new Loader<Cursor>(this);

	}



	public void onContactsLoaded(Loader<Cursor> loader, final Cursor cursor) {

	}



	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onContactsLoaded(loader,(Cursor) data);

	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onPause(){
		// Requests a hidden keyboard before pausing, so it is not shown again when the screen
		// returns.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		super.onPause();
	}

	class PhoneEntry {
		private final String type;
		private final String number;

		public PhoneEntry(String type,String number) {
			this.type = type;
			this.number = number;
		}

	}   
	/**
	 * Caches the row's child views. newView attaches it as the view tag and bindView reads it
	 * back.
	 */
	public class ViewHolder  
	{
		public ItemType itemType;
		public RelativeLayout row;
		public TextView nameView; 
		public TextView idView;
		public ImageView photoView;
		public CheckBox checkBox;
	}    


	/**
	 * CursorAdapter over the contacts query with automatic requery turned off. Tick state is
	 * stored per cursor position, not inside the row views.
	 */
	public class ContactsAdapter extends CursorAdapter  {


		protected boolean[] checkedStates;
		protected LayoutInflater inflater;
		protected Context context;
		protected List<String> selectedNames = new ArrayList<String>();
		public ContactsAdapter(Context context, Cursor cursor) {
			super(context, cursor,false);
			// Sized to the row count at construction. It is indexed by cursor position, so a new
			// cursor needs a new adapter, as refreshContactList builds.
			checkedStates = new boolean[cursor.getCount()];
			inflater = LayoutInflater.from(context);
			this.context = context;

		}


		/**
		 * Looks up every phone row for the contact and keeps only numbers that
		 * Session.isValidNumber accepts. With exactly one valid number, that number is added at
		 * once. Otherwise a popup anchored to titleBar lists the numbers, and only the one tapped
		 * is added and recorded in checkedStates.
		 */
		protected void selectContact(final long contactId,final int position){
			Cursor phones = CreateGroupActivity.this.getContentResolver().query(Phone.CONTENT_URI,null,Phone.CONTACT_ID + " = " +contactId, null, null);
			List<PhoneEntry> entries = new ArrayList<PhoneEntry>();
			List<String> numbers = new ArrayList<String>();
			if(phones != null && phones.getCount() > 0) {
				while (phones.moveToNext())
				{
					String phoneType = phones.getString(phones.getColumnIndex(Phone.TYPE));
					String phoneNo = phones.getString(phones.getColumnIndex(Phone.NUMBER));
					if(Session.isValidNumber(phoneNo)){
						entries.add(new PhoneEntry(phoneType,phoneNo));
						numbers.add(phoneNo);
					}
				}
				if(phones != null && !phones.isClosed()) phones.close();
				if(numbers.size() >= 0){
					if(numbers.size() == 1){
						String number = numbers.get(0);
						selectedMembers.add(number);
						checkedStates[position] = true;
					}
					else{
						// more than one usable number: let the user pick which one to add
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_list_item_1,numbers);
						final ListPopupWindow popupWindow = new ListPopupWindow(context);
				        popupWindow.setAnchorView(titleBar);
				        popupWindow.setAdapter(adapter);
				        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int selectedPosition, long id) {
	
				            	String number = numbers.get(selectedPosition);
				            	selectedMembers.add(number);
								checkedStates[position] = true;
								popupWindow.dismiss();
				            }
				        });
				        popupWindow.show();

					}
				}
			}
		}

		/**
		 * Removes every number stored for the contact, valid or not. List.remove(Object) drops
		 * only the first match per number. checkedStates is cleared only when the contact has at
		 * least one phone row.
		 */
		protected void deselectContact(final long contactId,final int position){
			Cursor phones = CreateGroupActivity.this.getContentResolver().query(Phone.CONTENT_URI,null,Phone.CONTACT_ID + " = " +contactId, null, null);
			List<PhoneEntry> entries = new ArrayList<PhoneEntry>();
			List<String> numbers = new ArrayList<String>();
			if(phones != null && phones.getCount() > 0) {
				while (phones.moveToNext())
				{
					String phoneType = phones.getString(phones.getColumnIndex(Phone.TYPE));
					String phoneNo = phones.getString(phones.getColumnIndex(Phone.NUMBER));
					entries.add(new PhoneEntry(phoneType,phoneNo));
					numbers.add(phoneNo);
				}
				if(phones != null && !phones.isClosed()) phones.close();
				checkedStates[position] = false;
				for(int i = 0; i < numbers.size(); i ++){
					String number = numbers.get(i);
					selectedMembers.remove(number);
				}
			}
		}
		

		@Override
		public void bindView(final View linearLayout,Context arg1, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) linearLayout.getTag();
			// The cursor position is the key into checkedStates, and each click listener created
			// below captures it.
			final int position = cursor.getPosition();
			final int nameColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			int idColumnIndex = cursor.getColumnIndex(Phone._ID);
			String name = cursor.getString(nameColumnIndex);
			final long id = cursor.getLong(idColumnIndex);

			// Header rows only show the name as header text and get no click handling.
			if(holder.itemType == ItemType.HEADER_ITEM){
				TextView mTextView = (TextView) linearLayout.findViewById(ResourceIds.IdRes.textViewHeaderText);
				mTextView.setText(name);
			}
			else{
				holder.photoView.setTag("R"+ new Random(System.currentTimeMillis()));


				// The view first shows a bitmap generated from the name, then ContactPhotoLoader
				// is started with the contact id.
				holder.photoView.setImageBitmap(Session.createNameBitmap(name));
				(new ContactPhotoLoader((Activity)context, holder.photoView)).execute(id);


				holder.nameView.setText(name); 
				holder.idView.setText("" + id); 
				// Recycled row views carry stale checkbox state, so it is restored from
				// checkedStates on every bind.
				final boolean checked = checkedStates[position];
				holder.checkBox.setChecked(checked);
				holder.row.setOnClickListener(new OnClickListener(){ 

					@Override 
					public void onClick(View v) {
						// A tap on the row does not toggle the checkbox itself, so the code flips
						// it here and then updates the selection to match.
						if(holder.checkBox.isChecked()){
							holder.checkBox.setChecked(false);
							deselectContact(id,position);
						}
						else{
							holder.checkBox.setChecked(true);
							selectContact(id,position);
						}
					}} );

				holder.checkBox.setOnClickListener( new OnClickListener() { 

					@Override 
					public void onClick(View v) {
						// A CheckBox has already toggled when its click listener runs, so
						// isChecked gives the new state.
						if(holder.checkBox.isChecked()){
							selectContact(id,position);
						}
						else{
							deselectContact(id,position);
						}
					}
				} );

			}
		}

		@Override
		public int getItemViewType(int position) {
			final Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			final long contactID = cursor.getLong(0);//column 0 is contact ID
			// Contact ids -888 and -999 in column 0 mark header rows. Every other id is a normal
			// contact row.
			if(contactID == -888 || contactID == -999) return ItemType.HEADER_ITEM.ordinal();
			return ItemType.LIST_ITEM.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			// Returns two, one view type for each ItemType constant, matching the ordinals
			// returned by getItemViewType.
			return ItemType.values().length;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			ViewHolder holder = new ViewHolder();
			View view = inflater.inflate(ResourceIds.LayoutRes.contacts_checkbox_list_item, viewGroup, false);
			holder.itemType = ItemType.LIST_ITEM;
			holder.row = (RelativeLayout)view.findViewById(ResourceIds.IdRes.linearLayoutContact);
			holder.nameView = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactDisplayName);
			holder.idView = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactId);
			holder.photoView = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewContact);
			holder.checkBox = (CheckBox)view.findViewById(ResourceIds.IdRes.checkboxSelected);
			view.setTag(holder);
			return view;
		}

	}

}
