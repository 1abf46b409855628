/*
 * Lists device contacts limited to ids gathered from the app's own database and lets the user pick
 * one phone number. loadContacts turns rows of Horizon_Users, or of Contacts when
 * Session.showAllContacts is set, into an _id IN (...) filter. It then queries the contacts
 * provider with that filter and binds the cursor to ContactsAdapter. Tapping a row looks up that
 * contact's phone numbers and keeps the ones belonging to app users, or all of them when every
 * contact is shown. A single match is chosen at once; otherwise a popup list lets the user choose.
 * The chosen number starts a ContactActionTask with the launching intent's extras, and the
 * activity finishes. onCreate must set instance, projection and contactList before loadContacts
 * runs, because loadContacts reads them through static fields. A loader is also initialised, but
 * the list never takes its cursor.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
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
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class QuickAllContactsChooserActivity extends StatisticsActivity  implements
LoaderManager.LoaderCallbacks<Cursor> {

	{
		// An instance initializer, so it runs for every new activity object before onCreate.
		activityType = "E";
	}

	protected static QuickAllContactsChooserActivity getInstance(){
		return instance;
	}
	
	protected static QuickAllContactsChooserActivity instance = null;
	protected static ContactsAdapter contactsAdapter = null;
	public static View titleBar = null;
	protected static Button backButton = null;
	protected static ListView contactList = null;
	protected static EditText dummyEditText = null;
	protected static String finishText = null;
	protected static String groupNameLabel = null;
	protected static String enterGroupNamePrompt = null;
	protected static String errorTitle = null;
	protected static String selectMembersError = null;

	/**
	 * Both fields are set in onCreate according to API level, and the provider query in
	 * loadContacts uses the projection.
	 */
	protected static String sortColumn = null;

	protected static String[] projection = null;
	
	private static final String logTag = QuickAllContactsChooserActivity.class.getName();

	/**
	 * Static, so it keeps its value across instances, and onCreateLoader may rewrite it in place.
	 */
	protected static String searchText = "";
	
	protected static Locale defaultLocale = Locale.getDefault();
	protected static Locale simplifiedChineseLocale = Locale.SIMPLIFIED_CHINESE;

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}
	
	/**
	 * Created in newView and stored as the row view's tag, where bindView reads it back.
	 */
	public class ContactViewHolder {
		public TextView displayName = null;
		public TextView contactId = null;
		public ImageView photo = null;
		public CheckBox checkBox= null;
		public RelativeLayout rowLayout = null;
		public RowType rowType = null;
	}
	
    protected static final Uri contactsUri = Contacts.CONTENT_URI;

    /**
     * Stays null because the ids are written straight into the filter, which leaves no ?
     * placeholders to fill.
     */
    protected static String[] selectionArgs = null;
	
	public void loadContacts(QuickAllContactsChooserActivity instance, String searchText){
		try {
			SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();


			String filter = "";
			Cursor c = null;

			// For example, ids 12 and 40 build "12, 40, ", which is trimmed to "12, 40" and
			// becomes " _id IN (12, 40)". With no ids the parentheses are empty.
			if(!Session.showAllContacts){
				c = database.rawQuery("SELECT * FROM Horizon_Users", null);
				int numberIndex = c.getColumnIndex("Number");
				while(c.moveToNext()){
					long id = Session.getContactIdForNumber(c.getString(numberIndex));
					// A negative id, meaning the number has no device contact, is left out of the
					// filter.
					if(id > -1){
						filter += id + ", ";
					}
				}
				if(filter.endsWith(", ")){
					filter = filter.substring(0, filter.length()-2);
				}
			} else {
				c = database.rawQuery("SELECT * FROM Contacts", null);
				int numberIndex = c.getColumnIndex("ContactID");
				while(c.moveToNext()){
					// A ContactID value that is not numeric throws here, and the outer catch then
					// abandons the whole load.
					long id = Long.valueOf(c.getString(numberIndex));
					if(id > -1){
						filter += id + ", ";
					}
				}
				if(filter.endsWith(", ")){
					filter = filter.substring(0, filter.length()-2);
				}
			}
			
			c.close();
			filter = " _id IN (" + filter + ")";
			
			if(getInstance() == null){
				Session.logDebug(logTag, "Activity was null");
			} else{
				// Sorts by display name with the LOCALIZED collation. Only rows whose _id is in
				// the filter are returned.
				Cursor cursor = getInstance().getContentResolver().query(contactsUri, projection, filter, selectionArgs, "display_name COLLATE LOCALIZED ASC");
				// The inner adapter class needs an outer instance. The intent's extras passed here
				// are later handed to ContactActionTask when a number is chosen.
				contactsAdapter = instance.new ContactsAdapter(getInstance(), cursor, getIntent().getExtras());
				contactList.setAdapter(contactsAdapter);
			}
		} catch (Exception exception){
			// Any failure is logged and leaves the list with whatever adapter it had before.
			Session.logException(logTag, "Exception getting app users", exception);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finishText = getResources().getString(ResourceIds.StringRes.Text_Finish);
		groupNameLabel = getResources().getString(ResourceIds.StringRes.Text_Group_Name);
		enterGroupNamePrompt = getResources().getString(ResourceIds.StringRes.Text_Enter_A_Group_Name);
		errorTitle = getResources().getString(ResourceIds.StringRes.Error_Error);
		selectMembersError = getResources().getString(ResourceIds.StringRes.Error_Select_Members);
		
		setContentView(ResourceIds.LayoutRes.quick_all_contacts_chooser);
		titleBar = findViewById(ResourceIds.IdRes.linearLayoutTitleBar);
		
		// Only API level 7 gets the two-column projection. Every other level also projects
		// SORT_KEY_PRIMARY.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
			sortColumn = Contacts.DISPLAY_NAME;
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME};
		} else {
			sortColumn = Contacts.SORT_KEY_PRIMARY;
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, sortColumn};
		}

		// Set before loadContacts, which queries through getInstance() and only logs when that is
		// null.
		instance = this;
		
		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		contactList = (ListView) findViewById(ResourceIds.IdRes.listViewAllQuickContacts);
		contactList.setTextFilterEnabled(true);
		contactList.requestFocus();
		dummyEditText = (EditText) findViewById(ResourceIds.IdRes.editTextDummy);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
		
		getLoaderManager().initLoader(0, null, this);
		
		// Runs synchronously on the UI thread, and onCreate returns only after the provider query
		// is done.
		loadContacts(getInstance(), searchText);
	}
	
	/**
	 * Pairs a phone type label with its number for one row of a contact's phone list.
	 */
	class PhoneEntry {
	    private final String label;
	    private final String number;

	    public PhoneEntry(String label, String number) {
	        this.label = label;
	        this.number = number;
	    }
	}

	
	public class ContactsAdapter extends CursorAdapter
    {
        protected LayoutInflater inflater = null;
    	protected Bundle extras = null;
    	protected Context context = null;
    	protected List<String> numbers = new ArrayList<String>();
        
		public ContactsAdapter(Context context, Cursor cursor, Bundle extras) {
			super(context, cursor, false);
        	this.extras = extras;
            this.inflater   = LayoutInflater.from(context);
            this.context = context;
		}
		
		/**
		 * The task gets the application context rather than this activity, and this activity is
		 * finished right after the task starts.
		 */
		private void selectNumber(String number){
			ContactActionTask selectContactTask = new ContactActionTask(extras, number, AppContext.appContext);

			selectContactTask.start();
			finish();
		}
		
		/**
		 * Matches Phone rows on CONTACT_ID and keeps a number only when it belongs to an app user
		 * or every contact is shown. A single kept number is selected at once. Otherwise the kept
		 * numbers appear in a black popup anchored to the title bar.
		 */
		protected void showNumberPicker(long contactId, final int rowNum){
			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(Phone.CONTENT_URI, null,Phone.CONTACT_ID + " = " + contactId, null, null);
			
			List<PhoneEntry> prettyNumbers = new ArrayList<PhoneEntry>();
		    // Declared final so the popup's click listener can read it, and the list shares its
		    // positions with the popup's adapter.
		    final List<String> numbers = new ArrayList<String>();
			
			if (cur != null && cur.getCount() > 0) {

				while (cur.moveToNext()) {
					// DATA2 is the phone type column of a Phone row.
					String typeText = cur.getString(cur.getColumnIndex(Phone.DATA2));
					String phone = cur.getString(cur.getColumnIndex(Phone.NUMBER));

					if(Session.isAppUserNumber(phone) || Session.showAllContacts){
						PhoneEntry entry = new PhoneEntry(typeText, phone);
						prettyNumbers.add(entry);
						numbers.add(phone);
					}
				}

				if (cur != null && !cur.isClosed()) {
					  cur.close();
				}

				if (numbers.size() < 0) return;

				if (numbers.size() == 1) {
					String number = numbers.get(0);
					selectNumber(number);
				} else {
					ArrayAdapter<String> numbersAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, numbers);

					final ListPopupWindow popup = new ListPopupWindow(context);
					popup.setAnchorView(titleBar);
					popup.setAdapter(numbersAdapter);
					ColorDrawable colorDrawable = new ColorDrawable();
					colorDrawable.setColor(Color.BLACK);
					popup.setBackgroundDrawable(colorDrawable);
					popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// Position indexes straight into numbers, because the popup's adapter
							// was built on that same list.
							String number = numbers.get(position);
							selectNumber(number);
							popup.dismiss();
						}
					});
					popup.show();
				}
			} else if (cur != null) {
				cur.close();
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached by newView, so every recycled row view carries one.
			final ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
			
			// Captured as a final value so the click listener keeps this row's position and id
			// after the cursor moves on.
			final int rowPos = cursor.getPosition();
			
			int displayNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
			final int idIndex = cursor.getColumnIndex(Contacts._ID);
			String displayName = cursor.getString(displayNameIndex);
			
			final long contactId = cursor.getLong(idIndex);

			// A header row only sets its title text; a list row gets a name, an id, a photo and a
			// click handler.
			if(viewHolder.rowType == RowType.HEADER_ITEM){
				TextView titleView = (TextView)view.findViewById(ResourceIds.IdRes.textViewHeaderText);
				titleView.setText(displayName);
			} else{
				// The default photo is shown first, and ContactPhotoLoader then fills the same
				// ImageView asynchronously for this contact id.
				Bitmap photo = Session.getDefaultContactPhoto(displayName);

				viewHolder.displayName.setText(displayName);
				viewHolder.contactId.setText("" + contactId);
				viewHolder.photo.setImageBitmap(photo);
				viewHolder.photo.setTag("R"+(new Random(System.currentTimeMillis())));
			
				ContactPhotoLoader contactPhotoLoader = new ContactPhotoLoader(instance, viewHolder.photo);
				contactPhotoLoader.execute(contactId);
				
				viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showNumberPicker(contactId, rowPos);
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
	        // Moves the adapter's own cursor to the requested position. Column 0 is _ID in both
	        // projections, and the row type is returned as its ordinal: 0 for a list item, 1 for a
	        // header.
	        int itemViewType = 0;
	        
	        Cursor cursor = this.getCursor();
    		cursor.moveToPosition(position);
    		long contactId = cursor.getLong(0);
    		
    		// Header rows carry these reserved ids
    		if(contactId == -888L || contactId == -999L){
    			itemViewType = RowType.HEADER_ITEM.ordinal();
    		} else{
    			itemViewType = RowType.LIST_ITEM.ordinal();
    		}
	    	return itemViewType;
	    }

	    @Override
	    public int getViewTypeCount() {
	        // Returns 2, which must stay above every value getItemViewType can return.
	        return RowType.values().length;
	    }
	    
	    @Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	ContactViewHolder viewHolder = new ContactViewHolder();

        	// Rows use the checkbox layout, but the checkbox is hidden because picking a contact
        	// happens through a row tap.
        	View view = inflater.inflate(ResourceIds.LayoutRes.contacts_checkbox_list_item, parent, false);
        	
			viewHolder.rowType = RowType.LIST_ITEM;
        	viewHolder.rowLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.linearLayoutContact);
			viewHolder.displayName = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactDisplayName);
			viewHolder.contactId = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactId);
			viewHolder.photo = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewContact);
			viewHolder.checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.checkboxSelected);
			viewHolder.checkBox.setVisibility(View.GONE);
            view.setTag(viewHolder);
            
            return view;
		}
    }

	// Loader results are not used; the list is filled by loadContacts
	public void handleCursor(Loader<Cursor> loader, Cursor data){
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Applies only when the default locale captured at class load is Simplified Chinese.
		if(defaultLocale.equals(simplifiedChineseLocale)){
			// Put a wildcard after every character but the last
			searchText = searchText.replaceAll(".(?!$)", "$0%");
		}

		Loader<Cursor> loader = new Loader<Cursor>(this);
		
		return loader;
	    
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
	}
	
	@Override
	public void onPause() {
		// Sets the soft keyboard's state to hidden for this window before the activity is paused.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}
	
}
