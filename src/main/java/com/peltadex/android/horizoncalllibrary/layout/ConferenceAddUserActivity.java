/*
 * Lists the phone contacts that match numbers stored in the local Horizon_Users table, lets the
 * user check some of them, and starts a conference call with the chosen numbers. loadContacts maps
 * each stored number to a contact id and shows those contacts through ContactsAdapter. Checking or
 * unchecking a row looks up that contact's phone numbers and adds them to or removes them from the
 * static selectedUsers list. The add button runs ConferenceStartTask, whose startConference
 * creates a group, starts the call and sends one join request per selected number. Most state is
 * static and reached through instance, so onCreate must set instance and projection before
 * loadContacts runs; a finished contacts refresh posts to the main-thread handler, which reloads
 * the list.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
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

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.ConferenceJoinRequest;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The raw LoaderCallbacks type is implemented, so onLoadFinished receives a plain Object and casts
 * it to Cursor itself.
 */
public class ConferenceAddUserActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks
{	
	{
		activityType = "P1";
	}

	protected static Button backButton;
	protected static Button nextButton;
	protected static Button findUsersButton;
	protected static Button addUserButton;
	/**
	 * Replaced on every loadContacts call; onResume clears its selected flags.
	 */
	protected static ContactsAdapter contactsAdapter;
	protected static ListView contactsList;
	protected static EditText dummyEditText;
	protected static String finishText;
	protected static String errorText;
	protected static String selectUserText;
	protected static String addingStatusText;
	protected static String sortKey;
	protected static String[] projection;
	/**
	 * Set in onCreate to the most recently created screen; loadContacts, the handler and the click
	 * listeners all reach the activity through it.
	 */
	private static ConferenceAddUserActivity instance;
	private static final String className = ConferenceAddUserActivity.class.getName();	
	protected ProgressDialog progressDialog;
	/**
	 * Holds phone numbers exactly as the contacts provider returns them, one entry per pick, so a
	 * number picked twice is stored twice; they are converted to numeric form only when a
	 * conference starts.
	 */
	protected static List<String> selectedUsers = new ArrayList<String>();
	public static View titleBar;
	/**
	 * Shared by onCreate and the handler as the argument to loadContacts; onCreateLoader may
	 * rewrite it for the Chinese locale.
	 */
	protected static String searchText = "";
	/**
	 * Set in onResume only when the intent carries the extra, otherwise keeps its value from an
	 * earlier visit.
	 */
	protected static boolean isLineCall = false; 
	protected static Locale defaultLocale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

    /**
     * Bound to the main looper, so loadContacts, which calls setAdapter, runs on the UI thread
     * even when the refresh task posts from elsewhere; the message content is ignored.
     */
    protected static final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message inputMessage) {
            // Reload the contact list once a refresh has finished
            loadContacts(getInstance(), searchText);
        }
    };

	protected static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Stays null: the selection string already holds the contact ids as literals.
	 */
	protected static String[] selectionArgs = null;

	protected static ConferenceAddUserActivity getInstance()
	{
		return instance;
	}

    public static void loadContacts(ConferenceAddUserActivity activity, String searchText)
    {
    	try
    	{
    		SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
    		// These are the participants already held by ConferenceSupport.
    		List<Contact> contacts = ConferenceSupport.getContacts();
			String where = " WHERE ";
			for(int i = 0; i < contacts.size(); i++)
			{
				where += "Number<>'" + contacts.get(i).getNumber() + "'";
				if (i < (contacts.size() - 1))
				{
					where += " AND ";
				}
			}
			// The filter above is built but the query reads all users
			String rawQuery = "SELECT * FROM Horizon_Users" + "";
			Cursor c = database.rawQuery(rawQuery, null);
			int numberColumn = c.getColumnIndex("Number");
			String ids = "";
			// Each stored number is mapped to a contact id; numbers with no matching contact come
			// back as -1 and are dropped.
			while (c.moveToNext()) 
			{
				String number = c.getString(numberColumn);
				long id = Session.lookupContactId(number);
			    if (id > -1)
			    {
			    	ids += id + ", ";
			    }
			}
			if (ids.endsWith(", "))
			{
				// For example ids 12 and 40 give "12, 40, " in the loop and "12, 40" after
				// trimming, so the selection below becomes " _id IN (12, 40)".
				ids = ids.substring(0, ids.length() - 2);
			}
			String selection = " _id IN (" + ids + ")";
			
			// Without a live activity there is no content resolver, so the list keeps whatever
			// adapter it already had.
			if (instance == null)
			{
				Session.logDebug(className, "Activity was null");
			}
			else
			{
	    		// Rows are sorted by display name with the device's localized collation;
	    		// projection and selectionArgs come from onCreate and the static fields.
	    		Cursor cursor = instance.getContentResolver().query(
	    				contactsUri, 
	    				projection,
	    				selection,
	    				selectionArgs,
	    				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	    		// The new adapter sizes its selected array to this cursor, so every row starts
	    		// unchecked.
	    		contactsAdapter = activity.new ContactsAdapter(instance, cursor);
				contactsList.setAdapter(contactsAdapter);
			}
    	}
    	catch(Exception ex)
    	{
    		// Any failure, including a database or provider error, is only logged and the list is
    		// left unchanged.
    		Session.logError(className, "Exception getting app users", ex);
    	}
    }
	/**
	 * Builds the member list for a new group and returns the group id from createGroup, or 0 when
	 * nothing was selected or no member remains.
	 */
	protected long createGroupFromSelection(String name, List<Long> members)
	{
		long accountNumber = Settings2.getLong(SettingKey.UserExt);
		// For a line call only the user's own extension stays. With members [5, 100, 7] and
		// extension 100 the loop removes 5 and 7 and leaves [100]; stepping i back after each
		// removal keeps the next element from being skipped.
		if (isLineCall)
		{
			for(int i = 0; i < members.size(); i++)
			{
				if (members.get(i) != accountNumber)
				{
					members.remove(i);
					i--;
				}
			}
		}
		
		// With no selection no request is sent and 0 is returned.
		if (selectedUsers.size() > 0)
		{
			for( int i = 0; i < selectedUsers.size(); i++)
			{
				try
				{
					String formattedNumber = NumberFormatter.formatNumber(selectedUsers.get(i));
					// A number that does not parse after formatting is logged and left out, and
					// the rest are still added.
					members.add(Long.parseLong(formattedNumber));
				}
				catch(NumberFormatException e)
				{
					Session.logError(className, "Invalid Group Member Number", e);
				}
			}

			if (members.size() > 0)
			{
				return createGroup(name, members);
			}
		}
		return 0;
	}
	
	/**
	 * Sends a CreateGroup request and returns the new group id, or 0 on any failure, so callers
	 * test for a value above 0.
	 */
	protected long createGroup(String name, List<Long> members)
	{
		try
		{
			final GroupAdminNodeRequest request = new GroupAdminNodeRequest(GroupAction.CreateGroup, name, members);
			Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>()
			{
				public GroupAdminNodeRequest sendRequest()
				{
					try
					{
						ReplyStatus status = request.send();
						request.setStatus(status);
					}
					catch(Exception e)
					{
						// Any exception from send becomes an Error status, so the future always
						// yields a request object rather than failing.
						request.setStatus(ReplyStatus.Error);
					}
					return request;
				}

				@Override
				public GroupAdminNodeRequest call() throws Exception 
				{
					return sendRequest();
				}
			};
			
			// The request runs on its own thread; shutdown lets the submitted task finish and then
			// ends the thread, while future.get blocks the caller until the reply arrives.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<GroupAdminNodeRequest> future = executor.submit(callable);
			executor.shutdown();
			GroupAdminNodeRequest response = future.get();
			
			// The dialog is dismissed before the status check, so it closes on failure as well as
			// success.
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				progressDialog.dismiss();
			}
			
			// OK, KeepOpen and CloseSocket all count as a created group.
			if (response.getStatus() == ReplyStatus.OK || 
			  response.getStatus() == ReplyStatus.KeepOpen ||
			  response.getStatus() == ReplyStatus.CloseSocket) 
			{
				Session.logDebug(className, "Group created: " + response.toString());
				
				try
				{
					long conferenceCallId = Long.parseLong(response.getGroupId());
					// The id is stored with a leading plus sign, so group id 4821 becomes "+4821".
					ConferenceSupport.setConferenceNumber("+" + conferenceCallId);
					return conferenceCallId;
				}
				catch(Exception e)
				{
					Session.logError(className, "not a long", e);
				}
			}
		}
		catch (Exception e)
		{
			Session.logError(className, "Error getting group members.", e);
		}
		return 0;
	}
	
	/**
	 * Runs startConference through the BaseActivityTask machinery, with a dialog when showDialog
	 * is true.
	 */
	protected class ConferenceStartTask extends BaseActivityTask
	{
		public ConferenceStartTask(Activity activity, boolean showDialog)
		{
			super(activity, showDialog);
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			// startConference returns nothing; any result is reported through alerts and by
			// closing screens.
			startConference();
			return null;
		}
	}
	
	/**
	 * Sends a join request for each selected user, records each as a contact, then closes
	 * ConferenceUsersActivity and this screen. Accounts whose local number starts with "00999"
	 * skip group creation and use their own number as the conference id, keeping -1 if it does not
	 * parse. If the group cannot be created, an alert is shown and nothing is sent. If a number
	 * fails to normalize, an error is shown and the method returns, after the earlier users in the
	 * list have already been sent join requests and added.
	 */
	public void startConference()
	{
		if (selectedUsers.size() > 0)
		{
			long conferenceId = 0;
			String defaultAccount = NumberFormatter.getLocalNumber();
			if (!defaultAccount.startsWith("00999"))
			{
				List<Long> members = ConferenceSupport.getMemberIds();
				conferenceId = createGroupFromSelection("Conference", members);
				if (conferenceId > 0)
				{
					// The call is started before any join request is sent.
					CallActivity.startConferenceCall(conferenceId, NumberFormatter.getAccountId(), NumberFormatter.getAccountPin());
				}
				else
				{
					AppContext.showAlert(this, "Conference", "Unable to create conference!");
					return;
				}
			}
			else
			{
				conferenceId = -1;
				try
				{
					conferenceId = Long.parseLong(defaultAccount);
				}
				catch(NumberFormatException ex)
				{}
			}
			
			long member = 0;
			MessageType type;
			// Every join request carries a duration of 0.
			float duration = 0;
			
			for(int i = 0;i < selectedUsers.size(); i++)
			{
				String number = selectedUsers.get(i);
				String formattedNumber = "";
				try
				{
					// A number that fails here stops the loop; requests already sent stay sent.
					formattedNumber = Session.normalizeNumber(number);
					member = Long.parseLong(formattedNumber);
				}
				catch(NumberFormatException ex)
				{
					AppContext.showError(this, Strings.invalidNumber);
					return;
				}
				
				type = MessageType.ClientJoinConferencePhone;
				ConferenceJoinRequest request = new ConferenceJoinRequest(
						NumberFormatter.getAccountId(),
						conferenceId,
						duration,
						member,
						type);
				Session.logDebug(className, request.toString());
				// The result of send is not checked, so each user is added as a participant either
				// way.
				request.send();

				// The contact is stored with a "00" prefix in front of the normalized number, so
				// "123" becomes "00123".
				Contact contact = new Contact("00" + formattedNumber, true);
				ConferenceSupport.addParticipant(contact);
			}
			// The users screen is closed first, then this one.
			ConferenceUsersActivity.closeActivity();
			finish();
		}
		else
		{
			AppContext.showAlert(this, "Conference", "Please select a user");
		}
	}
	   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Strings are cached in static fields so the click listeners can use them without a
		// resource lookup.
		finishText = getResources().getString(StringRes.Text_Finish);
		errorText = getResources().getString(StringRes.Error_Error);
		selectUserText = getResources().getString(StringRes.Text_Please_Select_A_Number);
		addingStatusText = getResources().getString(StringRes.Text_Conference_Status_Adding);
		
		setContentView(LayoutRes.conference_add_user);
		titleBar = findViewById(IdRes.linearLayoutTitleBar);

        sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;

        // _ID must stay first: getItemViewType reads column 0 as the contact id.
        projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                sortKey
        };

		// Must be set before loadContacts below, which queries through instance and only logs when
		// it is null.
		instance = this;
        
		backButton = (Button)findViewById(IdRes.buttonBack);
		nextButton = (Button)findViewById(IdRes.buttonNext);
		findUsersButton = (Button)findViewById(IdRes.buttonFindUsers);
		addUserButton = (Button)findViewById(IdRes.buttonAddUser);

		contactsList = (ListView)findViewById(IdRes.listViewContacts);

        contactsList.setTextFilterEnabled(true);
        contactsList.requestFocus();

        dummyEditText = (EditText)findViewById(IdRes.editTextDummy);

		backButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
                finish();
            }
        });
		
		addUserButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	// This check is repeated in startConference, which shows its own alert when the
            	// list is empty.
            	if (selectedUsers.size() > 0)
            	{
            		ConferenceStartTask task = new ConferenceStartTask(instance, true);
            		task.Execute();
            	}
            	else
            	{
            		AppContext.showAlert(instance, errorText, selectUserText);
            	}
            }
        });
		
		findUsersButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {

				// When the refresh stops its animation, ContactsRefreshTask posts to the handler,
				// which reloads the list.
				new ContactsRefreshTask(instance, true, true).Execute(new String[0]);

            }
        });


        getLoaderManager().initLoader(0, null, this);
        // The list is filled at once from the current searchText, without waiting for the loader.
        loadContacts(ConferenceAddUserActivity.getInstance(), searchText);
	}
	
	/**
	 * The ordinals, 0 and 1, serve as the adapter's view type ids.
	 */
	public enum ContactItemType
	{
		LIST_ITEM,
		HEADER_ITEM
	}
	
	/**
	 * Built once per row view in newView and kept in the view's tag so bindView can skip lookups.
	 */
	public class ContactViewHolder
	{
		public ContactItemType type;
		public RelativeLayout contactLayout;
		public TextView nameView;
		public ImageView photoView;
		public TextView idView;
		public CheckBox checkBox;
	}
	
	@SuppressWarnings("deprecation")
	public class ContactsAdapter extends CursorAdapter
	{
		/**
		 * One flag per cursor position; bindView reads it to set each box, and the select and
		 * deselect methods write it.
		 */
		protected boolean[] selected;
		protected LayoutInflater inflater;
		protected Context context;

		@SuppressWarnings("deprecation")
		public ContactsAdapter(Context context, Cursor cursor) 
		{
			// Automatic requery is off, so the cursor only changes when loadContacts installs a
			// new adapter.
			super(context, cursor, false);
			selected = new boolean[cursor.getCount()];
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		protected List<String> numbers = new ArrayList<String>();

		/**
		 * Keeps only the contact's numbers that Session.isValidNumber accepts. With exactly one,
		 * it is selected at once. With several, a popup anchored to the title bar lets the user
		 * choose, and the row is marked selected only after an item is picked. With none, nothing
		 * is selected and the row's box is cleared again.
		 */
		protected void selectContactNumbers(final long id, final int position)
		{
            ContentResolver cr = ConferenceAddUserActivity.this.getContentResolver();
            // Reads every phone row for the contact; the id is a long, so it goes straight into
            // the selection string.
            Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);

            List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
            final List<String> numberList = new ArrayList<String>();

            // When the contact has no phone rows nothing changes, and the box the tap checked
            // stays checked until the rows are bound again.
            if (phones != null && phones.getCount() > 0)
            {
            	while (phones.moveToNext()) 
            	{
            		String type = phones.getString(phones.getColumnIndex(Phone.TYPE));
            		String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
            		if (Session.isValidNumber(phoneNumber))
            		{
            			ContactNumber contactNumber = new ContactNumber(type, phoneNumber);
            			contactNumbers.add(contactNumber);
            			numberList.add(phoneNumber);
            		}
            	}
            	
    			if (phones != null && !phones.isClosed()) 
    			{
    				phones.close();
    			}

    			if (numberList.size() > 0)
    			{
                	// A single valid number is added without asking.
                	if (numberList.size() == 1)
                	{
                		String number = numberList.get(0);
                		selectedUsers.add(number);
                		selected[position] = true;
                	}
                	else
                	{
                        // Let the user pick one of the contact's numbers
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
                        		android.R.layout.simple_list_item_1, numberList);

                        final ListPopupWindow popupWindow = new ListPopupWindow(context);
                        // The popup hangs from the title bar, not from the tapped row.
                        popupWindow.setAnchorView(ConferenceAddUserActivity.titleBar);
                        popupWindow.setAdapter(adapter); 

                        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int item, long id) 
                            {
                            	// The item index matches numberList, since the popup adapter was
                            	// built from that same list.
                            	String number = numberList.get(item);
                            	selectedUsers.add(number);
                            	selected[position] = true;
                            	popupWindow.dismiss();
                            }
                        });
                        popupWindow.show();
                	}
            	}
    			else
    			{
    				// Nothing to select: binding the rows again from selected clears the tapped box.
    				notifyDataSetChanged();
    			}
            }
		}
		
		/**
		 * Removes every phone number of the contact from the selection, whether or not it was
		 * valid when added, and clears the row's flag.
		 */
		protected void deselectContactNumbers(final long id, final int position)
		{
            ContentResolver cr = ConferenceAddUserActivity.this.getContentResolver();
            Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);

            List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
            List<String> numberList = new ArrayList<String>();

            if (phones != null && phones.getCount() > 0)
            {
            	while (phones.moveToNext()) 
            	{
            		String type = phones.getString(phones.getColumnIndex(Phone.TYPE));
            		String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
        			ContactNumber contactNumber = new ContactNumber(type, phoneNumber);
        			contactNumbers.add(contactNumber);
        			numberList.add(phoneNumber);
            	}
            	
    			if (phones != null && !phones.isClosed()) 
    			{
    				phones.close();
    			}
    			
    			// The flag is cleared only when the query returned rows; otherwise the selection
    			// is left as it was.
    			selected[position] = false;
    			for(int i = 0; i < numberList.size(); i++)
    			{
					String number = numberList.get(i);
                	// List.remove(Object) drops one occurrence per number, so a number that was
                	// added twice keeps one entry.
                	selectedUsers.remove(number);
    			}
            }
		}
		
        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
			// The holder was stored by newView; its type decides which branch binds the row.
			final ContactViewHolder holder = (ContactViewHolder)view.getTag();
			
			//Bind the row
            final int position = cursor.getPosition();
            final int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            final int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            final String name = cursor.getString(nameColumn);
            final long numbersId = cursor.getLong(idColumn);
            
            if (holder.type == ContactItemType.HEADER_ITEM)
            {
                TextView headerText = (TextView) view.findViewById(IdRes.textViewHeaderText);
                headerText.setText(name);
            }
            else
            {
	            holder.nameView.setText(name);
	            holder.idView.setText("" + numbersId);
	            // The box is always set from selected, so a box changed by a tap is reset on the
	            // next bind if the flag was not updated.
	            boolean checked = selected[position];
	            holder.checkBox.setChecked(checked);
	            holder.contactLayout.setOnClickListener(new android.view.View.OnClickListener() 
	        	{
	                @Override
	                public void onClick(View v) 
	                {
                		// A tap on the row changes the box by hand before acting, since the box
                		// does not receive that click.
                		if (holder.checkBox.isChecked()) 
                		{
                			holder.checkBox.setChecked(false);
                			deselectContactNumbers(numbersId, position);
		                } 
		                else 
		                {
		                	holder.checkBox.setChecked(true);
		                	selectContactNumbers(numbersId, position);
		                }
	                }
	            });

	            holder.checkBox.setOnClickListener(new android.view.View.OnClickListener() 
	        	{
                    @Override
                    public void onClick(View v) 
                    {
	            		// The widget has already toggled itself when this runs, so isChecked gives
	            		// the new state.
	            		if (holder.checkBox.isChecked()) 
	            		{
	                    	selectContactNumbers(numbersId, position);
		                } 
		                else 
		                {
		                	deselectContactNumbers(numbersId, position);
		                }
                    }
                });
	            
	            holder.photoView.setTag("R" + new Random(System.currentTimeMillis()));
	            // A placeholder is shown at once, and ContactPhotoLoader then loads the photo for
	            // this contact id into the same view.
	            Bitmap bitmap = Session.getPlaceholderBitmap(name);
	            holder.photoView.setImageBitmap(bitmap);
	            ContactPhotoLoader task = new ContactPhotoLoader(instance, holder.photoView);
	            task.execute(numbersId);
			}
        }
        
        @Override
        public int getItemViewType(int position) 
        {
            // This moves the adapter's shared cursor; column 0 is _ID because of the projection
            // order set in onCreate.
            Cursor c = getCursor();
            c.moveToPosition(position);
            long id = c.getLong(0);
            // Rows with these ids are section headers
            if (id == -888 || id == -999)
            {
            	return ContactItemType.HEADER_ITEM.ordinal();
            }
            else
            {
            	return ContactItemType.LIST_ITEM.ordinal();
            }
        }

        @Override
        public int getViewTypeCount() 
        {
        	// Returns 2, which covers the ordinals 0 and 1 that getItemViewType returns.
        	return ContactItemType.values().length;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            ContactViewHolder holder = new ContactViewHolder();
            // Every row view is inflated from the checkbox layout, with LIST_ITEM recorded as its
            // type.
            View view = inflater.inflate(LayoutRes.contacts_checkbox_list_item, parent, false);
            holder.type = ContactItemType.LIST_ITEM;
            holder.contactLayout = (RelativeLayout) view.findViewById(IdRes.linearLayoutContact);
            holder.nameView = (TextView) view.findViewById(IdRes.textViewContactDisplayName);
            holder.photoView =  (ImageView) view.findViewById(IdRes.imageViewContact);
            holder.idView = (TextView) view.findViewById(IdRes.textViewContactId);
            holder.checkBox = (CheckBox)view.findViewById(IdRes.checkboxSelected);
            view.setTag(holder);
            return view;
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// In the Chinese locale a wildcard follows every character but the last, so "abc" becomes
		// "a%b%c".
		if (defaultLocale.equals(chineseLocale))
		{
			// Put a wildcard after every character but the last
			searchText = searchText.replaceAll(".(?!$)","$0%");
		}
		return new Loader<Cursor>(this);
	}

	public void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Passes the cursor to onContactsLoaded, which does nothing with it.
		onContactsLoaded(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}


	/**
	 * Pairs the Phone.TYPE value, read as text, with the raw number; only selectContactNumbers and
	 * deselectContactNumbers build these.
	 */
	class ContactNumber
    {
    	private final String label;
    	private final String number;
    	public ContactNumber(String l, String n)
    	{
    		label = l;
    		number = n;
    	}
    }

	class ContactsRefreshTask extends BulkContactCheckerTask
	{
		public ContactsRefreshTask(Activity activity, boolean showProgress, boolean async)
		{
			// The last constructor argument is passed as null.
			super(activity, showProgress, async, null);
		}

		@Override
		protected void stopRefreshAnimation()
		{
			super.stopRefreshAnimation();
			// The empty message only wakes the handler, which reloads the contacts with the
			// current searchText.
			handler.sendMessage(new Message());
		}
	}

	@Override
	public void onPause()
	{
		// Hides the soft keyboard for when the window is next shown.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		final Bundle bundle = getIntent().getExtras();

		if(bundle != null){
			// When the extra is missing, isLineCall keeps its previous static value.
			if (getIntent().hasExtra("ExtraIsLineCall")){
				isLineCall = bundle.getBoolean("ExtraIsLineCall");
			}
		}
		// Start each visit with no selection, and the rows' boxes bound again to show none.
		selectedUsers.clear();
		if (contactsAdapter != null)
		{
			Arrays.fill(contactsAdapter.selected, false);
			contactsAdapter.notifyDataSetChanged();
		}
	}

}
