/*
 * Lets the user pick contacts who use the app and sends a request to create a named group from
 * their phone numbers. onCreate sets the static views, projection and instance, then
 * FilterContacts queries the local Horizon_Users table, maps each number to a contact id and fills
 * the list with a ContactsCheckboxAdapter. Ticking a row adds one of that contact's app-user
 * numbers to numbersList, through a popup when there is not exactly one; unticking removes the
 * contact's numbers. The Next button opens AlertDialogNameGroup, whose Confirm normalises and
 * parses the numbers and passes them to CreateGroup, which sends the request through
 * CreateGroupDataMessageUploader.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.GroupCommands;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateGroupActivity extends FragmentActivity implements LoaderCallbacks<Cursor>
{
	
	private static final String logTag = CreateGroupActivity.class.getName();
	/**
	 * These views and the adapter are static so the static FilterContacts can reach them; onCreate
	 * assigns them, and a later instance overwrites an earlier one's values.
	 */
	protected static ContactsCheckboxAdapter contactsCheckboxAdapter;
	protected static CreateGroupActivity instance;
	protected static EditText editTextDummy;
	protected static Drawable defaultContactImage;
	protected static ListView listViewContacts;
	protected static Button buttonBack;
	protected static Button buttonNext;
	/**
	 * Phone numbers currently chosen for the group, one per ticked contact; AddNumbers appends,
	 * RemoveNumbers deletes, and the Next button and CreateNewGroup refuse to proceed while it is
	 * empty.
	 */
	protected List<String> numbersList;
	/**
	 * Title bar view that the number-choice popup in AddNumbers is anchored to.
	 */
	public static View anchorView;
	protected static Locale userLocale = Locale.getDefault();
	
    // Provider 
    protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;

	protected static String sortKey;
	
    // Sort order for the contacts query
    protected static final String sortOrder = "display_name COLLATE LOCALIZED ASC";
    /**
     * Set in onCreate according to the API level; _ID must stay the first column because
     * getItemViewType reads column 0 as the contact id.
     */
    protected static String[] projection = null;
    /**
     * Sentinel ids compared against column 0 in getItemViewType to mark a row as a header instead
     * of a contact.
     */
    protected static final int FAVOURITE_HEADER_INDEX = -999;
    protected static final int CONTACTS_HEADER_INDEX = -888;
    protected static String[] selectionArgs = null;
    protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
    
    protected static String Text_Error;
    protected static String Text_Finish;
    protected static String Text_Group_Name;
    protected static String Text_Enter_A_Group_Name;
    protected static String Error_Enter_Group_Name;
    protected static String Error_Select_Members;
    protected static String Text_Select_Number;
	
	protected static final Handler messageHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	
        }
	};
	
	@Override
	public void onPause()
	{
		// The Next button forces the soft keyboard open with SHOW_FORCED, which keeps it up until
		// hidden explicitly, so it is hidden here when the activity leaves the foreground.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}
	
	protected static CreateGroupActivity GetInstance()
	{
		return instance;
	}
	
	/**
	 * onCreateLoader rewrites this value when the device locale equals simplified Chinese.
	 */
	protected static String constraint = "";
	/**
	 * Lists only contacts owning a number stored in Horizon_Users. The activity argument only
	 * supplies the outer instance for the inner adapter class.
	 */
	protected static void FilterContacts(CreateGroupActivity activity, String constraint)
	{

		String selection;
		Cursor cursor;
        AppDb ad = null;
        SQLiteDatabase sqlt = null;
        
        try
        {
			String contactID;
			long contactIdLong;
			String number;

			// Contact ids are built as a comma list: if Horizon_Users numbers map to contacts 12
			// and 40, the loop yields "12, 40, ", the trailing ", " is cut, and the selection
			// becomes " _id IN (12, 40)". Numbers with no matching contact (id not above -1) are
			// skipped; with none left the selection reads "_id IN ()".
			ad = new AppDb();
			sqlt = ad.getWritableDatabase();

			contactID = "";
			
			String userQuery = "SELECT * FROM Horizon_Users";
			Cursor cursorAppUser = sqlt.rawQuery(userQuery, null);
		    int columnNumber = cursorAppUser.getColumnIndex("Number");

			while (cursorAppUser.moveToNext())
			{
		        number = cursorAppUser.getString(columnNumber);
				contactIdLong = Session.GetContactIdFromPhoneNumber(number);
				if (contactIdLong > -1)
					contactID += contactIdLong + ", ";
			}
			cursorAppUser.close();

			if (contactID.endsWith(", "))
				contactID = contactID.substring(0, contactID.length() - 2);
			selection = " " + Contacts._ID + " IN (" + contactID + ")";
				
			// Returns before querying when no activity instance is set; the finally block still
			// closes the database.
			if (GetInstance() == null)
			{				
				Session.logMessage(logTag, "Activity was null");
				return;
			}
			
			cursor = GetInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

			// The adapter is an inner class, so it is built through the passed activity as outer
			// instance; its selection array is sized to this cursor's row count.
			contactsCheckboxAdapter = activity.new ContactsCheckboxAdapter(GetInstance(), cursor);
			listViewContacts.setAdapter(contactsCheckboxAdapter);
        }
        catch(Exception ex)
        {
        	Session.logMessage(logTag, "Exception getting app users", ex);
        }
        finally
        {
        	// Runs on success, on the early return and on exceptions, so the database and its
        	// helper are closed in every case.
        	if(sqlt != null && sqlt.isOpen())
        		sqlt.close();
        	if(ad != null)
        		ad.close();
        }
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_chooser);

		// Must be set before any row is ticked, because AddNumbers anchors its popup to it.
		anchorView = (View)findViewById(R.id.relativeLayoutTitleBar);
		
		defaultContactImage = getResources().getDrawable(R.drawable.default_avatar);
		// A new list for each activity, so selections never carry over between visits.
		numbersList = new ArrayList<String>();
		
	    // Before API 11, which added the sort-key column, the projection leaves it out, and sortKey
	    // falls back to the display name.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	    {
	    	sortKey = Contacts.DISPLAY_NAME;
		    projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
	    }
	    else
	    {
	    	sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
		    projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, sortKey };
	    }
	    
		// Assigned before FilterContacts runs, since FilterContacts quits early while GetInstance
		// returns null.
		instance = this;
		
		editTextDummy = (EditText)findViewById(R.id.editTextDummy);
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonNext = (Button)findViewById(R.id.buttonNext);
		listViewContacts = (ListView)findViewById(R.id.listViewContacts);
		listViewContacts.setTextFilterEnabled(true);
		listViewContacts.requestFocus();
		
		// Cached in static fields so the inner dialog classes and static helpers can use them
		// without a Context.
		Text_Error = getResources().getString(R.string.Error_Error);
		Text_Finish = getResources().getString(R.string.Text_Finish);
		Text_Group_Name = getResources().getString(R.string.Text_Group_Name);
		Text_Enter_A_Group_Name = getResources().getString(R.string.Text_Enter_A_Group_Name);
		Error_Enter_Group_Name = getResources().getString(R.string.Error_Enter_Group_Name);
		Error_Select_Members = getResources().getString(R.string.Error_Select_Members);

		buttonBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CreateGroupActivity.this.finish();
			}
		});
		
		buttonNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialogNameGroup dialog;
				
				// The naming dialog only opens once at least one number is selected; the keyboard
				// is then forced up through the dummy field's window token so the name can be
				// typed at once.
				if (numbersList.size() > 0)
				{
					dialog = new AlertDialogNameGroup(instance, Text_Group_Name, Text_Enter_A_Group_Name);
					dialog.Show();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);					
				}
				else
					MainActivity.ShowErrorDialog(instance, Text_Error, Error_Select_Members);
			}
		});

		// The loader callbacks only create a bare Loader; the list itself is filled by
		// FilterContacts, not by onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	
		// Runs last because it needs listViewContacts, projection and instance, all set above.
		FilterContacts(GetInstance(), constraint);
	}
	
	protected void ShowSelectNumberDialog(String[] nNumbers)
	{
		ArrayList<Boolean> seletedItems = new ArrayList<Boolean>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Text_Select_Number);
        
        builder.setMultiChoiceItems(nNumbers, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) 
			{
				if (isChecked) 
				{
					// If the user checked the item, add it to the selected items
					seletedItems.add(indexSelected, isChecked);
				} 
				else if (seletedItems.contains(indexSelected)) 
				{
					// Else, if the item is already in the array, remove it 
					seletedItems.remove(Integer.valueOf(indexSelected));
				}

			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		
        	}
        });
	}
	
	
	/**
	 * The request is a GROUP_MANAGEMENT DbMessage addressed to GroupCommands.AdminGroupNumber and
	 * carrying the group name; the member numbers go in the GroupMessage, which is attached before
	 * Execute is called. Errors are logged, not shown.
	 */
	protected void CreateGroup(String nGroupName, ArrayList<Long> memberList)
	{

		try
		{
			GroupMessage groupMessage = new GroupMessage((byte)0, memberList);
			DbMessage createGroupRequest = new DbMessage(GroupCommands.AdminGroupNumber, 1, "", MessageType.GROUP_MANAGEMENT, null, 255, false, null, nGroupName, 0);
			CreateGroupDataMessageUploader sendMessage = new CreateGroupDataMessageUploader(CreateGroupActivity.this, createGroupRequest);
			sendMessage.AttachGroupMessage(groupMessage);
            sendMessage.Execute();
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}
	
	
	/**
	 * Name-entry dialog. Confirm closes the dialog and finishes the activity only when
	 * CreateNewGroup returns true; otherwise the dialog stays open so the user can correct the
	 * name.
	 */
	class AlertDialogNameGroup extends AlertDialogEntry
	{
		public AlertDialogNameGroup(Activity activity, String title, String text)
		{
			super(activity, title, text);
			// buttonOk is inherited from AlertDialogEntry; only its label changes here.
			buttonOk.setText(Text_Finish);
		}
		
		@Override
		public void Confirm()
		{
			String value = this.editTextValue.getText().toString();

			if (CreateNewGroup(value))
			{
				MainActivity.ShowMessageWithOk("Create group request sent.");
				if (editTextValue != null)
				{
					InputMethodManager imm = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
				}			

				super.Confirm();
				CreateGroupActivity.this.finish();
			}
			
		}

		/**
		 * Returns true only when a request was actually sent. A null or empty name, or an empty
		 * numbersList, shows an error dialog and returns false.
		 */
		protected boolean CreateNewGroup(String nGroupName)
		{
			boolean result = false;
			if (nGroupName == null || nGroupName.equalsIgnoreCase(""))
				MainActivity.ShowErrorDialog(weakActivity.get(), Text_Error, Error_Enter_Group_Name);
			else
			{
				if (numbersList.size() > 0)
				{
					String temp;
					ArrayList<Long> memberList = new ArrayList<Long>();
				
					// Each number passes through ApplyDiallingRules and is then parsed as a Long;
					// numbers that fail to parse are logged and skipped. With three numbers of
					// which one fails, two members are sent and the result is true; if all fail,
					// the result is false with no error dialog.
					for(int i= 0; i < numbersList.size(); i++)
					{
						try
						{
							temp = ServerHub.callDetails.ApplyDiallingRules(numbersList.get(i));
							Long number = Long.parseLong(temp);
							memberList.add(number);
						}
						catch(NumberFormatException ex)
						{
							Session.logMessage(logTag, "Invalid Group Member Number", ex);
						}
					}
					
					if (memberList.size() > 0)
					{
						CreateGroup(nGroupName, memberList);
						result = true;
					}
				}
				else
				{
					MainActivity.ShowErrorDialog(weakActivity.get(), Text_Error, Error_Select_Members);
				}
			}
			return result;
		}
	}
	
	/**
	 * Pairs a phone row's type column (DATA2) with its number (DATA1).
	 */
	class ContactNumber
	{
		private final String type;
		private final String number;

		public ContactNumber(String nType, String nNumber)
		{
			type = nType;
			number = nNumber;
		}
		public String GetType()
		{
			return type;
		}
		public String GetNumber()
		{
			return number;
		}	
	}
	
	public class ContactsCheckboxAdapter extends CursorAdapter
	{
        protected LayoutInflater layoutInflater;
        protected Context context;
		/**
		 * Tick state per cursor position, kept here so recycled row views show the right checkbox
		 * in bindView.
		 */
		protected boolean[] selectedRow;
		protected List<String> selectedContacts = new ArrayList<String>();
		
		public ContactsCheckboxAdapter(Context nContext, Cursor nCursor)
		{
			
			super(nContext, nCursor, false);
			selectedRow = new boolean[nCursor.getCount()];
			layoutInflater = LayoutInflater.from(nContext);
			context = nContext;
		}
        
		@Override
		public int getViewTypeCount()
		{
	        // Two view types, matching the values of RowType.
	        return RowType.values().length;
		}
		
		/**
		 * Only numbers for which Session.IsAppUser is true are considered. With exactly one, it is
		 * added at once and the row is marked selected; with any other count, a popup lists the
		 * numbers. The caller has already ticked the checkbox, but selectedRow and numbersList
		 * change only when a number is picked.
		 */
		protected void AddNumbers(long contactId, int position)
		{
			String type;
			String number;
			
			Cursor phones = getContentResolver().query(
			        Phone.CONTENT_URI, 
			        null, 
			        Data.CONTACT_ID + " = " + contactId, 
			        null,
			        null);
			
			List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
			List<String> contactStrings = new ArrayList<String>();
			if (phones != null && phones.getCount() > 0)
			{
				while (phones.moveToNext())
				{
					type = phones.getString(phones.getColumnIndex(Data.DATA2));
					number = phones.getString(phones.getColumnIndex(Data.DATA1));	
					if(Session.IsAppUser(number))
					{
						contactNumbers.add(new ContactNumber(type, number));
						contactStrings.add(number);
					}
				}

				if (phones != null && !phones.isClosed())
					phones.close();
					
				if (contactStrings.size() >= 0)
				{
					if (contactStrings.size() == 1)
					{
						String selectedNumber = contactStrings.get(0);
						numbersList.add(selectedNumber);
						selectedRow[position] = true;
					}
					else
					{
						// Several app-user numbers: let the user pick one
						ArrayAdapter<String> numberList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contactStrings);
			        	final ListPopupWindow numberPopup = new ListPopupWindow(context);
			    		numberPopup.setAnchorView(CreateGroupActivity.anchorView);
			    		numberPopup.setAdapter(numberList);
			    		// Outside touches are ignored, and the item listener below dismisses the
			    		// popup after a pick.
			    		numberPopup.setForceIgnoreOutsideTouch(true);
						
			    		numberPopup.setOnItemClickListener(new OnItemClickListener()
			    		{
			    			@Override
			    			public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id)
			    			{
			    				String selectedNumber = contactStrings.get(itemPosition);
			    				numbersList.add(selectedNumber);
			    				selectedRow[position] = true;
			    				numberPopup.dismiss();
			    			}
			    		});
			    		numberPopup.show();
					}
				}			
			}
		}

		/**
		 * Removes every number stored for the contact, app user or not, from numbersList.
		 * List.remove drops one occurrence per number, and numbers never added are no-ops. The row
		 * is unmarked only when the contact has phone rows.
		 */
		protected void RemoveNumbers(long contactId, int position)
		{
			String type;
			String number;
			
			Cursor phones = getContentResolver().query(
			        Phone.CONTENT_URI, 
			        null, 
			        Data.CONTACT_ID + " = " + contactId, 
			        null,
			        null);
			
			List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
			List<String> contactStrings = new ArrayList<String>();
			if (phones != null && phones.getCount() > 0)
			{
				while (phones.moveToNext())
				{
					type = phones.getString(phones.getColumnIndex(Data.DATA2));
					number = phones.getString(phones.getColumnIndex(Data.DATA1));							
					contactNumbers.add(new ContactNumber(type, number));
					contactStrings.add(number);
				}

				if (phones != null && !phones.isClosed())
					phones.close();
										
				selectedRow[position] = false;
				
				for(int i = 0; i < contactStrings.size(); i++)
				{
					String selectedNumber = contactStrings.get(i);
					numbersList.remove(selectedNumber);
				}
			}			
		}
    
        @Override
        public int getItemViewType(int position) 
        {
        	Cursor cursor = getCursor();
        	// Moves the adapter's cursor and reads column 0, the _ID in the projection, to decide
        	// between header and list item.
        	cursor.moveToPosition(position);
        	long contactId = cursor.getLong(0);
        	if (contactId == CONTACTS_HEADER_INDEX || contactId == FAVOURITE_HEADER_INDEX)
                return RowType.HEADER_ITEM.ordinal();
        	else
                return RowType.LIST_ITEM.ordinal();
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            ViewHolder holder = new ViewHolder();
    		View view;
    		// Every view is inflated as a contact list item and tagged LIST_ITEM, whatever
    		// getItemViewType reports.
    		view = layoutInflater.inflate(R.layout.contacts_checkbox_list_item, parent, false);
	        holder.rowType = RowType.LIST_ITEM;
            
            holder.relativeLayoutContact = (RelativeLayout)view.findViewById(R.id.linearLayoutContact);
            holder.textViewContactDisplayName = (TextView)view.findViewById(R.id.textViewContactDisplayName);
            holder.textViewContactId = (TextView)view.findViewById(R.id.textViewContactId);
            holder.checkboxSelected = (CheckBox)view.findViewById(R.id.checkboxSelected);
            view.setTag(holder);
            return view;
        }

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) 
        {
    		
            final ViewHolder viewHolder = (ViewHolder)view.getTag();

            // Captured as a final value so the click listeners below update the right selectedRow
            // entry and contact.
            final int position = cursor.getPosition();
    	
            final int nameColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
    		final int idColumnIndex = cursor.getColumnIndex(Contacts._ID);
    	    	
    	    final String name = cursor.getString(nameColumnIndex);
    		final long contactId = cursor.getLong(idColumnIndex);
    		
    		if (viewHolder.rowType == RowType.HEADER_ITEM)
    		{
    			TextView textViewHeaderText;
    			
    			textViewHeaderText = (TextView)view.findViewById(R.id.textViewHeaderText);
    			textViewHeaderText.setText(name);
    		}
    		else
    		{
				viewHolder.textViewContactDisplayName.setText(name);
				viewHolder.textViewContactId.setText(new StringBuilder().append(contactId).toString());
				
				boolean isChecked = selectedRow[position];
				viewHolder.checkboxSelected.setChecked(isChecked);
					
				viewHolder.relativeLayoutContact.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Clicking the row toggles the box in code; setChecked does not invoke the
						// checkbox's OnClickListener, so AddNumbers or RemoveNumbers runs only
						// once.
						if (viewHolder.checkboxSelected.isChecked())
						{
							viewHolder.checkboxSelected.setChecked(false);
							RemoveNumbers(contactId, position);
						}
						else
						{
							viewHolder.checkboxSelected.setChecked(true);
							AddNumbers(contactId, position);
						}
					}
				});				
						
    			viewHolder.checkboxSelected.setOnClickListener(new OnClickListener()
    			{
    				@Override
    				public void onClick(View v) 
    				{
    					// A CheckBox toggles itself before its click listener runs, so isChecked
    					// already reports the new state here.
    					if (viewHolder.checkboxSelected.isChecked())
    						AddNumbers(contactId, position);
    					else
    						RemoveNumbers(contactId, position);
    				}
    			});  
    		}
        }
	}
    
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)  
	{
    	// For the simplified Chinese locale, a % is inserted after every character except the
    	// last, so "abc" becomes "a%b%c".
    	if (userLocale.equals(chineseLocale))
    		constraint = constraint.replaceAll(".(?!$)", "$0%");

    	return new Loader<Cursor>(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
	
    public enum RowType
    {
        LIST_ITEM, HEADER_ITEM;
    }
    
    /**
     * Holds a row's child views, stored with setTag in newView and read back in bindView instead
     * of searching for them again.
     */
    public class ViewHolder
    {
        public RowType rowType;
        public ImageView imageViewUser;
        public ImageView imageViewContact;
        public RelativeLayout relativeLayoutContact;
        public TextView textViewContactDisplayName;
        public TextView textViewContactId;
        public CheckBox checkboxSelected;
    }
	
	/**
	 * Sends the create-group request; onPostExecute only defers to the parent uploader.
	 */
	public class CreateGroupDataMessageUploader extends DataMessageUploader
	{
		public CreateGroupDataMessageUploader(Activity nParentActivity, DbMessage nDbMessage)
		{
			super(nParentActivity, nDbMessage);
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
		}
	}
}
