/*
 * Shows one device contact (name, photo, phone numbers and a last-seen line) and lets the user
 * pick one number to act on. Each onResume reads the contact id and name from the intent extras
 * into static fields. It then queries the contacts provider for the starred flag, photo and
 * numbers, and rebuilds the list adapter. The adapter keeps at most one number selected; the
 * floating-menu buttons and the credit transfer read that choice through GetCheckedNumbers and
 * pass it to MainActivity, mostly finishing afterwards. A background registration check fills
 * isContactOnline, which is index-aligned with contactNumbers and checkNumbers, and turns the
 * status area green or grey.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.CheckIfRegisteredTask;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.MenuPopupItem;
import com.peltadex.android.horizoncall.support.StartType;
import com.peltadex.android.horizoncall.support.UserLastSeen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewContactActivity extends Activity {

	/**
	 * Static, so the id and name survive across instances; onResume overwrites them only when the
	 * intent carries extras.
	 */
	protected static String contactId = null;
	protected static String contactName = null;
	
	/**
	 * Extra keys the caller puts in the starting intent; onResume reads both.
	 */
	public static final String ARG_CONTACT_ID = "ARG_CONTACT_ID";
	public static final String ARG_CONTACT_NAME = "ARG_CONTACT_NAME";

	/**
	 * Request code for the contact editor; when the editor returns, onResume runs again and
	 * reloads the starred state and numbers.
	 */
	private final static int EDIT_CONTACT = 20001;
	
	private static final String logTag = ViewContactActivity.class.getName(); 
	
	protected RelativeLayout relativeLayoutButtonCheckStatus;
	protected LinearLayout linearLayoutRefreshStatus;
	
	protected Button buttonBack;
	protected Button buttonFavourite;
	protected Button buttonEdit;
	protected Button buttonRefreshStatus;
	protected static Button buttonTransferCredit;
	protected EditText editTextDummy;
	protected TextView textViewName;
	protected TextView textViewLastSeen;
	protected ImageView imageViewContact;
	

	/**
	 * Resolved in onCreate and read by ChangeGreen and ChangeGrey; being static, every instance
	 * sees the values loaded last.
	 */
	protected static int ColourBlack;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreenDark;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreyDark;
	
	protected ListView listViewNumbers;
	protected static ViewContactAdapter contactsAdapter;
	
	protected static FloatingMenu floatingMenu;
	protected static LinearLayout linearLayoutFloatingMenu;
	
	/**
	 * One entry per phone row, in cursor order; the adapter works on this same list object.
	 */
	protected ArrayList<ContactNumber> contactNumbers = null;
	
	/**
	 * Dialled forms of contactNumbers parsed to Long, in the same index order, with 0 where
	 * conversion failed; null until onResume finds at least one number, and handed unchanged to
	 * the registration task.
	 */
	protected Long[] checkNumbers = null;
	
	/**
	 * Contacts STARRED value; 0 shows the unselected favourite icon, any other value the selected
	 * one.
	 */
	protected int Starred;
	
	protected String Text_Online;
	protected String Text_Offline;
	protected String Text_Invite;
	protected String Text_Send_Credit_To;
	protected String Text_Please_Select_A_Number;
	
	protected static final int HEADER_INDEX = -888;
	
	/**
	 * Per-row result of the last registration check, aligned with contactNumbers; all false until
	 * a check returns, and null until onResume loads numbers.
	 */
	boolean[] isContactOnline = null;
	
	protected float ROTATE_FROM = 0.0f;
	protected float ROTATE_TO = 1800.0f;
	protected long ANIMATION_DURATION = 1000L;
	
	/**
	 * Spins around its own centre from 0 to 1800 degrees, five full turns, in ANIMATION_DURATION
	 * milliseconds; played once on the refresh button in onCreate.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM,ROTATE_TO,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcontact);
		
		ViewContactActivity.ColourBlack = getResources().getColor(R.color.Black);
		
		ViewContactActivity.ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
		ViewContactActivity.ColourStatusGreenDark = getResources().getColor(R.color.StatusGreenDark);
		ViewContactActivity.ColourStatusGrey = getResources().getColor(R.color.StatusGrey);
		ViewContactActivity.ColourStatusGreyDark = getResources().getColor(R.color.StatusGreyDark);
		
		Text_Online = getResources().getString(R.string.Text_Online);
		Text_Offline = getResources().getString(R.string.Text_Offline);
		Text_Invite = getResources().getString(R.string.Text_Invite);
		Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);
		Text_Please_Select_A_Number = getResources().getString(R.string.Text_Please_Select_A_Number);
		
		this.relativeLayoutButtonCheckStatus = (RelativeLayout) findViewById(R.id.relativeLayoutButtonCheckStatus);
		this.linearLayoutRefreshStatus = (LinearLayout) findViewById(R.id.linearLayoutRefreshStatus);
		
		this.buttonRefreshStatus = (Button) findViewById(R.id.buttonRefreshStatus);
		
		this.rotateAnimation.setDuration(ANIMATION_DURATION);
		this.buttonRefreshStatus.startAnimation(rotateAnimation);
		
		this.buttonBack = (Button) findViewById(R.id.buttonBack);
		this.buttonEdit = (Button) findViewById(R.id.buttonEdit);
		this.buttonFavourite = (Button) findViewById(R.id.buttonFavourite);
		this.editTextDummy = (EditText) findViewById(R.id.editTextDummy);
		this.textViewName = (TextView) findViewById(R.id.textViewName);
		this.textViewLastSeen = (TextView) findViewById(R.id.textViewLastSeen);
		this.listViewNumbers = (ListView) findViewById(R.id.listViewNumbers);
		this.imageViewContact = (ImageView) findViewById(R.id.imageViewContact);
		this.linearLayoutFloatingMenu = (LinearLayout) findViewById(R.id.linearLayoutFloatingMenu);
		
		// Floating Menu
		View parentView = findViewById(android.R.id.content);
		
		// The menu is built over the content root so it can position itself within the whole
		// screen.
		floatingMenu = new FloatingMenu(this, parentView, linearLayoutFloatingMenu);
		floatingMenu.ConfigureMenu(true, true, true, true, true, false, false, true, false);
		
		buttonTransferCredit = (Button) findViewById(R.id.buttonTransferCredit);
		
		this.buttonBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		this.textViewName.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				
			}
		});

		this.floatingMenu.getButtonOptionMessage().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// GetCheckedNumbers returns an empty string after a toast when nothing is
				// selected, so the check below only proceeds with a chosen number.
				String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null, StartType.ANONYMOUS_OFF);
					finish();
				}
			}
		});
		
		this.floatingMenu.getButtonOptionSMS().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					MainActivity.ShowMessageActivity(number, StartType.SMS, null, null, StartType.ANONYMOUS_OFF);
					finish();
				}
			}
		});
		
		this.floatingMenu.getButtonOptionVoicemail().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					MainActivity.ShowMessageActivity(number, StartType.VOICEMAIL, null, null, StartType.ANONYMOUS_OFF);
					finish();
				}
			}
		});
		
		this.floatingMenu.getButtonOptionCamera().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				final String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					// The item order here fixes the positions read below: 0 is take picture, 1 is
					// record video.
					List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
					MenuPopupItem item;
					
					item = new MenuPopupItem(AppStrings.Text_Take_Picture, R.layout.button_menu_camera);
					listItems.add(item);
					
					item = new MenuPopupItem(AppStrings.Text_Record_Video, R.layout.button_menu_video);
					listItems.add(item);
					
					ListView.OnItemClickListener menuClickListener = new ListView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							if (position == 0)
							{
								MainActivity.ShowMessageActivity(number, StartType.TAKE_PICTURE, null, null, StartType.ANONYMOUS_OFF);
							}
							else if (position == 1)
							{
								MainActivity.ShowMessageActivity(number, StartType.TAKE_VIDEO, null, null, StartType.ANONYMOUS_OFF);
							}
							
							// The popup is hidden before finish so it does not outlive the closing
							// screen.
							floatingMenu.HideOptions();
							
							finish();
						}
					};
					
					floatingMenu.ShowOptions(ViewContactActivity.this,R.id.buttonOptionCamera, listItems, menuClickListener, 2);
						
				}
				
			}
		});
		
		this.floatingMenu.getButtonOptionGallery().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				final String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
					MenuPopupItem item;
					
					item = new MenuPopupItem(AppStrings.Text_Select_Image, R.layout.button_menu_camera);
					listItems.add(item);
					
					item = new MenuPopupItem(AppStrings.Text_Select_Video, R.layout.button_menu_video);
					listItems.add(item);
					
					ListView.OnItemClickListener menuClickListener = new ListView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							if (position == 0)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null, StartType.ANONYMOUS_OFF);
							}
							else if (position == 1)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null, StartType.ANONYMOUS_OFF);
							}
							
							floatingMenu.HideOptions();
							finish();
						}
					};
					
					floatingMenu.ShowOptions(ViewContactActivity.this,R.id.buttonOptionGallery, listItems, menuClickListener, 3);
						
				}
				
			}
		});
		
		// Closes this screen without reading the selection.
		this.floatingMenu.getButtonOptionLocation().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// Four choices; the click handler maps positions 0 to 3 in the same order as the items are
		// added.
		this.floatingMenu.getButtonOptionSendFile().setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				final String number = GetCheckedNumbers();
				if (number != null && !number.equalsIgnoreCase(""))
				{
					List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
					MenuPopupItem item;
					
					item = new MenuPopupItem(AppStrings.Text_Select_Image, R.layout.button_menu_gallery);
					listItems.add(item);
					item = new MenuPopupItem(AppStrings.Text_Select_Video, R.layout.button_menu_video_gallery);
					listItems.add(item);
					item = new MenuPopupItem(AppStrings.Text_Select_File, R.layout.button_menu_attach);
					listItems.add(item);
					item = new MenuPopupItem(AppStrings.Text_Location, R.layout.button_menu_location);
					listItems.add(item);
					
					ListView.OnItemClickListener menuClickListener = new ListView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							if (position == 0)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null, StartType.ANONYMOUS_OFF);
							}
							else if (position == 1)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null, StartType.ANONYMOUS_OFF);
							}
							else if (position == 2)
							{
								MainActivity.ShowMessageActivity(number, StartType.SELECT_FILE, null, null, StartType.ANONYMOUS_OFF);
							}
							else if (position == 3)
							{
								MainActivity.ShowMessageActivity(number, StartType.GET_LOCATION, null, null, StartType.ANONYMOUS_OFF);
							}
							
							floatingMenu.HideOptions();
							finish();
						}
					};
					
					floatingMenu.ShowOptions(ViewContactActivity.this,R.id.buttonOptionSendFile, listItems, menuClickListener, 4);
						
				}
				
			}
		});
		
		this.buttonTransferCredit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				String originalNumber = GetCheckedNumbers();
				// Dialling rules convert the chosen number; the dialog shows the number as listed
				// but receives the converted form as its last argument.
				String number = ServerHub.callDetails.ApplyDiallingRules(originalNumber);
				
				if (number != null && !number.equalsIgnoreCase(""))
				{
					AlertDialogEntryCreditTransfer  transferDialog = new AlertDialogEntryCreditTransfer(ViewContactActivity.this, "", Text_Send_Credit_To + originalNumber, number);
					
					transferDialog.Show();
					
					// Forces the soft keyboard open for the dialog, using the dummy edit text only
					// to obtain a window token.
					InputMethodManager imm = (InputMethodManager) ViewContactActivity.this.getSystemService(ViewContactActivity.this.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(ViewContactActivity.this.editTextDummy.getApplicationWindowToken() , InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
		
		// The empty listener makes the content root clickable, so taps on blank space are consumed
		// and do nothing.
		parentView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
			}
		});
		
		// The status area and the refresh button both start a fresh registration check on the
		// current checkNumbers; each tap creates a new task.
		this.relativeLayoutButtonCheckStatus.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				  ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
				  checkIsRegistered.Execute();
				
			}
		});
		
		this.buttonRefreshStatus.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				  ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
				  checkIsRegistered.Execute();
				
			}
		});

		this.buttonFavourite.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				// The star change is written to the provider first, so the refreshed contacts list
				// shows it.
				SetFavouite();
				
				ContactsFragment.RefreshContacts();
				
			}
		});
		
		this.buttonEdit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				long lID;
				
				try{
					// contactId may be null or non-numeric; a parse failure logs and skips the
					// editor.
					lID = Long.parseLong(contactId);
				}catch(Exception ex){
					Session.logMessage(logTag, "Invalid contactId", ex);
					return;
				}
				
				Intent EditContactIntent = new Intent (Intent.ACTION_EDIT);
				
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lID);
		        EditContactIntent.setData(uri);
				
				// Starts only if some activity handles ACTION_EDIT for this contact uri, so a
				// missing editor does nothing.
				if (MainActivity.CanHandleIntent(EditContactIntent))
					startActivityForResult(EditContactIntent, ViewContactActivity.EDIT_CONTACT);
			}
		});
		
	}
	
	/**
	 * Returns the single selected number from the adapter. When the list is empty, no adapter
	 * exists or no row is selected, it shows a toast and returns an empty string, which callers
	 * treat as cancel.
	 */
	protected String GetCheckedNumbers()
	{
		String number = null; 
		if (contactsAdapter != null && listViewNumbers != null && listViewNumbers.getCount() > 0)
		{
			
			number = contactsAdapter.GetCheckedNumbers();
			
		}
		if (number == null)
		{
			Toast.makeText(this,Text_Please_Select_A_Number,Toast.LENGTH_LONG).show();
			number = "";
		}
		
		return number;
	}
	
	/**
	 * Looks up the last-seen record for any of the given numbers and shows it as relative time.
	 * The date is first formatted as yyyy-MM-dd HH-mm-ss because Convert.GetRelativeTime takes
	 * that string; on a ParseException the label keeps its previous text. No record or no date
	 * shows Text_Never.
	 */
	protected void SetLastSeen(String[] numbers)
	{
		UserLastSeen userLastSeen = Session.GetUserLastSeen(numbers);
		
		if (userLastSeen != null && userLastSeen.getDate() != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateStr = dateFormat.format(userLastSeen.getDate().getTime());
			
			String text;
			try {
				text = Convert.GetRelativeTime(dateStr);
			} catch (ParseException ex) {
				Session.logMessage(logTag, "Stored date was invalid" , ex);
				return;
			}
			
			SetLastSeen(text);
		}
		else
			SetLastSeen(AppStrings.Text_Never);
		
	}
	
	protected void SetLastSeen(String strLastSeen)
	{
		this.textViewLastSeen.setText(strLastSeen);
	}
	
	/**
	 * True only when a last-seen record with a date exists and its status is 1; status 0 or any
	 * other value counts as offline.
	 */
	protected boolean AlreadySeenOnline(String[] numbers)
	{
		boolean state = false;
		
		UserLastSeen userLastSeen = Session.GetUserLastSeen(numbers);
		
		if (userLastSeen != null && userLastSeen.getDate() != null)
		{
			state = (userLastSeen.getStatus() == 1);
		}
		
		return state;
	}
	
	/**
	 * Reads STARRED for contactId from the contacts provider. The selection also requires
	 * IN_VISIBLE_GROUP = 1, so a contact outside visible groups, or a missing row, yields 0.
	 * Column index 1 is STARRED because of the projection order.
	 */
	protected int GetStarred()
	{
		String[] projection = new String[]{
				ContactsContract.Contacts._ID,
                ContactsContract.Contacts.STARRED
        };

		  String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "='" +
		                     ("1") + "'" + " AND " + ContactsContract.Contacts._ID + "=?";
		  String[] selectionArgs = new String[] { String.valueOf(contactId) };

		  Cursor c = getContentResolver()
		  .query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs,
		  null); 

		  
		  int starred = 0;
		  if (c != null && c.moveToFirst()) {
		  	starred = c.getInt(1);
		  }
		  // The cursor is closed whether or not a row came back.
		  if (c != null)
		  	c.close();
		
		return starred;
	}
	
	/**
	 * Flips Starred between 0 and 1, updates the button, then writes the new value to the contact;
	 * any nonzero start value becomes 0. A null or non-numeric contactId makes Long.parseLong
	 * throw NumberFormatException out of this method before anything changes.
	 */
	protected void SetFavouite()
	{
		long lID = Long.parseLong(contactId);
		
	    Uri mSelectedContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lID);
	
		ContentValues contactValue = new ContentValues();
		
        Starred = (Starred == 0) ? 1 : 0;

        SetStarredDisplay();       
        
        contactValue.put(ContactsContract.Contacts.STARRED, Starred);
				        
        getContentResolver().update(mSelectedContactUri, contactValue, null, null);
		
	}
	
	protected void SetStarredDisplay()
	{
		 if (Starred == 0)
	        	buttonFavourite.setBackgroundResource(R.drawable.favourite_unselected);
	        else
	        	buttonFavourite.setBackgroundResource(R.drawable.favourite_selected);
	}
	
	/**
	 * Online picks the green pair and offline the grey pair; the status area gets the plain colour
	 * and the refresh strip the Dark one.
	 */
	protected void SetRefreshButtonLayout(boolean online)
	{
		if (online)
		{
			ChangeGreen();
		}
		else
		{
			ChangeGrey();
		}
	}
	
	protected void ChangeGreen()
	{
		this.relativeLayoutButtonCheckStatus.setBackgroundColor(ViewContactActivity.ColourStatusGreen);
		this.linearLayoutRefreshStatus.setBackgroundColor(ViewContactActivity.ColourStatusGreenDark);
	}
	
	protected void ChangeGrey()
	{
		this.relativeLayoutButtonCheckStatus.setBackgroundColor(ViewContactActivity.ColourStatusGrey);
		this.linearLayoutRefreshStatus.setBackgroundColor(ViewContactActivity.ColourStatusGreyDark);
	}
	
	
	
	/**
	 * Reloads everything on every resume, including after the contact editor returns: the id from
	 * the extras, the starred flag, name, photo and numbers, then the list. Starred and name are
	 * set before the id is validated. An invalid id therefore still updates them but returns
	 * before photo and numbers load.
	 */
	@Override
	public void onResume() {
		
		super.onResume();

		
		// extract the extra-data in the Intent
		final Bundle extras = getIntent().getExtras();
		
		String strContactId;
		String strContactName;
		Cursor phones;
		
		// Without extras the previously stored static id and name are reused.
		if(extras != null)
        {
            strContactId = extras.getString(ViewContactActivity.ARG_CONTACT_ID);
            
            strContactName = extras.getString(ViewContactActivity.ARG_CONTACT_NAME);
            
            ViewContactActivity.contactId = strContactId;
            ViewContactActivity.contactName = strContactName;
        }
		
		this.Starred = GetStarred();
		SetStarredDisplay();
		
		this.textViewName.setText(ViewContactActivity.contactName);
		
		// Get photos and put them into the image view
		long contactId;
		
		try {
			// This parse also guarantees that the id concatenated into the phone query below is
			// numeric.
			contactId = Long.parseLong(ViewContactActivity.contactId);
		} catch (NumberFormatException ex) {
			Session.logMessage(logTag, "Invalid ContactID", ex);
			return;
		}
		
		Bitmap b = Session.LoadContactPhoto(this, contactId);
        // With no photo the image view keeps whatever it showed before.
        if (b != null)
     	   this.imageViewContact.setImageBitmap(b);
		
		// Now get the phone Numbers
		phones = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, 
		               CommonDataKinds.Phone.CONTACT_ID + " = " + ViewContactActivity.contactId, null, null);
		
		this.contactNumbers = new ArrayList<ContactNumber>();
				
		// A contact with no phone rows skips the list rebuild, so the list keeps its earlier
		// content.
		if (phones != null && phones.getCount() > 0) 
		{
			this.checkNumbers = new Long[phones.getCount()];
			
			int cnt = 0;
			
            while (phones.moveToNext()) 
            {
                String numberType = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
                String number  = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
               
                this.contactNumbers.add(new ContactNumber(numberType, number));
                
                // A number that fails conversion still fills its slot with 0, keeping checkNumbers
                // aligned with contactNumbers; if the second of three numbers fails, checkNumbers
                // becomes {n1, 0, n3}.
                try {
					this.checkNumbers[cnt] = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(number));
					cnt++;
				} catch (Exception ex) {
					Session.logMessage(logTag, "Number: " + number , ex);
					this.checkNumbers[cnt++] = (long) 0;
				}
            }
		
            if (this.checkNumbers.length > 0)
            {
	            String[] numbers = new String[this.contactNumbers.size()];
	            
	            for (int cnt2 = 0; cnt2 < this.contactNumbers.size(); cnt2++)
	            {
	            	numbers[cnt2] = this.contactNumbers.get(cnt2).GetNumber();
	            	
	            }
	            
	            // A fresh array, all false, sized like checkNumbers so CallContact and the task
	            // can index it by row position.
	            this.isContactOnline = new boolean[this.checkNumbers.length];
	            
	            SetLastSeen(numbers);
	            
	            // The colour reflects the stored last-seen status before any new check runs.
	            SetRefreshButtonLayout(AlreadySeenOnline(numbers));
                            
            }  
            
	        UpdateList();
		}
		
		// The cursor is closed on both the empty and non-empty paths.
		if(phones != null)
        {
        	if(!phones.isClosed())
        	{
        		phones.close();
        	}
        }
	
	}
	
	
	
	/**
	 * Adds the header view only once, because onResume calls this again on every resume, then
	 * installs a new adapter over contactNumbers. The new adapter replaces the static
	 * contactsAdapter, and onResume has just built new ContactNumber objects, so any earlier
	 * selection is gone.
	 */
	protected void UpdateList() {

		 
		if(this.contactNumbers != null && this != null){
			

			LayoutInflater inflater = getLayoutInflater();
			
			View headerView = inflater.inflate(R.layout.viewcontact_headeritem, null);
			
			
				
				if(this.listViewNumbers.getHeaderViewsCount()<1){
					this.listViewNumbers.addHeaderView(headerView);
				}
			
			
			ViewContactActivity.this.contactsAdapter = new ViewContactAdapter(ViewContactActivity.this, R.layout.viewcontact, this.contactNumbers);
			 listViewNumbers.setAdapter(ViewContactActivity.this.contactsAdapter);
		}		
		
	}
	
	/**
	 * type holds the Phone.TYPE column as text; selected marks the one number the user picked,
	 * false until set.
	 */
	class ContactNumber {
		private final String type;
		private final String number;
		private boolean selected;
		
		public ContactNumber(String type, String number) {
			this.type = type;
			this.number = number;
			this.selected = false;
		}
		
		public String GetType() {
			return type;
		}
		
		public String GetNumber() {
			return number;
		}
		
		public void SetSelected(boolean state) {
			this.selected = state;
		}
		
		public boolean GetSelected() {
			return this.selected;
		}
		
	}
	
	/**
	 * Draws each phone number with a checkbox and keeps single selection over the list it was
	 * given. getView inflates a new row on every call and stores that row's views in fields, so
	 * those fields always refer to the row drawn last.
	 */
	public class ViewContactAdapter extends ArrayAdapter<ContactNumber> {
			protected ArrayList<ContactNumber> numbers;
			
			protected ImageView imageViewContact;
			protected TextView textViewType;
			protected TextView textViewNumber;
			protected TextView textViewFree;
			protected TextView textViewPleaseWait;

			protected CheckBox checkBoxUseNumber;
			
			protected int selectedRow = -1;
			
			protected ViewContactActivity activity;
			
			public ViewContactAdapter(ViewContactActivity activity, int textViewResourceId, ArrayList<ContactNumber> phoneNumbers)
			{
				super(activity, textViewResourceId, phoneNumbers);
				this.activity = activity;
				
				this.setNotifyOnChange(true);
				
				numbers = phoneNumbers;
			}
			
			/**
			 * True if any number is a registered app user; false for an empty list.
			 */
			protected boolean IsContactAppUser()
			{
				boolean state = false;
				
				for (ContactNumber number : this.numbers )
				{
					if (Session.IsAppUser(number.GetNumber()) == true)
					{
						state = true;
						break;
					}
				}
				
				return state;
			}
			
			public boolean IsAlreadyChecked()
			{
				boolean state = false;
				
				for (ContactNumber number : this.numbers )
				{
					if (number.GetSelected() == true)
					{
						state = true;
						break;
					}
				}
				
				return state;
			}
			
			/**
			 * Returns the first selected number or null; the check listener keeps at most one row
			 * selected, so the first is the only one.
			 */
			public String GetCheckedNumbers()
			{
				String checkedNumbers = null;
				
				for (ContactNumber number : this.numbers )
				{
					if (number.GetSelected() == true)
					{
						checkedNumbers = number.GetNumber();
						break;
					}
				}
				
				return checkedNumbers;
			}
			
			/**
			 * Preselects only while nothing is selected: app-user numbers get ticked, others stay
			 * unticked. Rows are drawn in turn, so the first app-user row drawn becomes the
			 * selection and later rows find IsAlreadyChecked true. The model is set before the
			 * checkbox, so the change listener sees matching state and returns early.
			 */
			protected void TickHorizonNumbers(ContactNumber number)
			{
				if (IsAlreadyChecked() == false)
				{
					if (Session.IsAppUser(number.GetNumber() ) == true)
					{
						number.SetSelected(true);
						
						checkBoxUseNumber.setChecked(true);
					}
					else
					{
						number.SetSelected(false);
						
						checkBoxUseNumber.setChecked(false);
					}
				}
			}
			
			@Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
				
	        	
				LayoutInflater inflater = (LayoutInflater) ViewContactActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
	            
	            View view = inflater.inflate(R.layout.viewcontact_listitem, parent, false);

	            // Get text views
	            this.textViewType = (TextView) view.findViewById(R.id.textViewType); 
	            this.textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
	            this.textViewFree = (TextView) view.findViewById(R.id.textViewFree);
	            this.textViewPleaseWait = (TextView) view.findViewById(R.id.textViewPleaseWait);  
	            this.checkBoxUseNumber = (CheckBox) view.findViewById(R.id.checkBoxUseNumber);
	            // Returning false lets the checkbox handle the touch normally.
	            this.checkBoxUseNumber.setOnTouchListener(new OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						
						return false;
					}
				});
	            this.checkBoxUseNumber.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    // Attached before the programmatic setChecked calls below, so those calls land
                    // here too; the early return stops them from clearing other rows and
                    // triggering another redraw.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    	// The number already has this state, so nothing needs to change.
                    	if (ViewContactAdapter.this.numbers.get(position).GetSelected() == isChecked)
                    	{
                    		return;
                    	}

                	    // Uncheck all numbers
                    	for (int cnt = 0; cnt < ViewContactAdapter.this.numbers.size(); cnt++)
                    	{
                    		ViewContactAdapter.this.numbers.get(cnt).SetSelected(false);
                    	}
                    	
                    	// And now enable the one that we checked
                    	ViewContactAdapter.this.numbers.get(position).SetSelected(isChecked);
                    	
                    	// Redraws all rows so their checkboxes follow the model. Unchecking the
                    	// selected row leaves none selected, so on redraw TickHorizonNumbers may
                    	// preselect an app-user row again.
                    	notifyDataSetChanged();
                    }

                });

	            ContactNumber contactNumber = numbers.get(position);
	    
	            // if no number is checked then prechoose if applicable
	            TickHorizonNumbers(contactNumber);
	            
	            // Put in the number
				this.textViewNumber.setText(contactNumber.GetNumber());
				
				// The checkbox is set from the model after any preselection, so the row matches
				// the selection.
				if (contactNumber.GetSelected() == true)
					this.checkBoxUseNumber.setChecked(true);
				else
					this.checkBoxUseNumber.setChecked(false);
				
				// Get online status
				GetStatus(position, contactNumber.GetNumber());
				
				// Get the name from the type
				this.textViewType.setText(GetTypeName(contactNumber.GetType(), contactNumber.GetNumber()) );
				
				view.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						// Row taps are ignored while a call is in progress.
						if (Session.IsCallInProgress() == false) {
							OnRowClick(v,
									position);
						}
					}
				});	            
	            
	            return view;
	        }

			protected void GetStatus(int position, String number)
			{
				
			}
	        
			/**
			 * Turns the stored numeric Phone.TYPE text into its localised label; a null or
			 * non-numeric type is logged and yields an empty string.
			 */
			protected String GetTypeName(String type, String number)
			{
				String name = "";
				
				try {
					int nType = Integer.parseInt(type);
					
					name = (String) CommonDataKinds.Phone.getTypeLabel(this.getContext().getResources(), nType, "");
	        		
				} catch (Exception ex) {
					
					Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", ex);
				}
				
				
				return name;
				
			}
	        
	        protected void OnRowClick(View view, int position) {
	        	ContactNumber contactNumber = numbers.get(position);

				// Call the number
				CallContact(view, position, contactNumber.GetNumber() );				
			
	        }
	        
	        /**
	         * Saves the number as last dialled before starting the keypad screen, so that screen
	         * can read it.
	         */
	        protected void ShowKeypad(String number) {
	        	
	        	// Store last dialed num for display in keypad
	        	Session.SetLastNumberDialled(number);
	        	
	        	Intent keypadIntent = new Intent(this.activity, DialpadFragment.class);
	            // Load a new intent
	            ViewContactActivity.this.startActivity(keypadIntent);
	        	
	        }
	        
	        /**
	         * Checks in order: login, call credit, then the country code prompt; a true result
	         * from PromptForCountryCode means it handled the number and no call starts here.
	         * Otherwise allowTransmutation is true only when isContactOnline exists and this row
	         * is false. A row without a check result is still false, so it allows transmutation; a
	         * null array does not.
	         */
	        protected void CallContact(View view, int position, String number)
	        {
	        	if (!Session.IsLoggedIn())
	        	{
	        		MainActivity.ShowMessageError(this.activity, MainActivity.Error_Login);
	        	}
	        	else if (ServerHub.userInfo.IsOutOfCallCredit())
	        	{
	        		MainActivity.ShowMessageError(this.activity, AppStrings.Error_Out_Of_Credit);
	        	}
	        	else if(MainActivity.PromptForCountryCode(this.activity, number, 1))
	        	{
	        		// Done in PrompForCountryCode
	        	}
	        	else
	        	{
		        	boolean allowTransmutation = false;
		        	
		        	// Allow transmutation only when the number is not known to be online
		        	if (ViewContactActivity.this.isContactOnline != null)
		        		if (ViewContactActivity.this.isContactOnline[position] == true)
		        			allowTransmutation = false;
		        		else
		        			allowTransmutation = true;
		        	
	    			MainActivity.CreateCall(this.activity, number, allowTransmutation);
	        	}
				
		       
	        }
	       
	        
		} 
	
	/**
	 * Runs the registration check for checkNumbers and spins the refresh button until results
	 * arrive, then records each number's online state. Results are read by row index, so they must
	 * line up with contactNumbers.
	 */
	public class ViewContactCheckIfRegisteredTask extends CheckIfRegisteredTask {

		protected float ROTATE_FROM = 0.0f;
		protected float ROTATE_TO = 1800.0f;
		/**
		 * Five turns every 3000 ms, repeated until clearAnimation in onPostExecute.
		 */
		protected long ANIMATION_DURATION = 3000L;
		
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM,ROTATE_TO,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		
		public ViewContactCheckIfRegisteredTask(Long... numbers) {
			super(numbers);
			
			this.rotateAnimation.setDuration(ANIMATION_DURATION);
		    this.rotateAnimation.setRepeatCount(Animation.INFINITE);
		}
		
		protected void onPreExecute() {
		      
			super.onPreExecute();
			
			ViewContactActivity.this.buttonRefreshStatus.startAnimation(rotateAnimation);
			
		}
	
		protected void onPostExecute(long[] results) {
	        
			super.onPostExecute(results);
			
			ViewContactActivity.this.buttonRefreshStatus.clearAnimation();
			
			// The spinner has already stopped; a null result leaves status, colours and list as
			// they were.
			if (results == null)
				return;
			
			boolean isOnline = false;
			
			for (int cnt = 0; cnt < contactNumbers.size(); cnt++)
			{
				String number = contactNumbers.get(cnt).GetNumber();
				
				// Any positive result counts as online for that row.
				isContactOnline[cnt] = results[cnt] > 0;
				
				if (results[cnt] > 0)	
				{
					// Stores the dialled Long form from numbersToCheck as text, not the number as
					// listed.
					Session.AddNumberToAppUsers( "" + numbersToCheck[cnt]);
					
					isOnline = true;
					
					Session.UpdateUserLastSeen(number, 1);
					
					// Each online number overwrites the last-seen label, so the last online row in
					// list order wins.
					SetLastSeen( new String[] { number });
				}
				else
				{
					// Only numbers already known as app users get status 0; other numbers get no
					// last-seen update.
					if (Session.IsAppUser(number))
					{
						Session.UpdateUserLastSeen(number, 0);
						
						
					}
				}
				
				Session.GetUserLastSeen(contactNumbers.get(cnt).GetNumber());

			}
			
			// Green if at least one number came back positive, grey otherwise.
			SetRefreshButtonLayout(isOnline);

			// Redraws the rows through the static adapter so they reflect the new app-user data.
			ViewContactActivity.contactsAdapter.notifyDataSetChanged();
			
	    }

		
	}

}
