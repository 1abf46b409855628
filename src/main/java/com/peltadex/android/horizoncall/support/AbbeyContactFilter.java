/*
 * A compound view for choosing a phone number. It combines a text field, a contact-name label and
 * a list of suggested contacts. Each text change starts a SearchContactsTask, and that task's
 * Filter call debounces the search through messageHandler. After the pause, the handler queries
 * phone numbers that contain the typed text and shows the sorted results in a new ContactsAdapter.
 * Tapping a suggestion writes its name and number back into the view and hides the list.
 * InsertChar, RemoveChar and SetText edit the field at the cursor and show the list again. The
 * views, adapter and dialog sit in static fields, so all instances share whatever the latest Init
 * set.
 */
package com.peltadex.android.horizoncall.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncall.layout.ContactsFragment;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.protocol.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class AbbeyContactFilter extends LinearLayout {
	/**
	 * Static copy of the context passed to Init, read by the clipboard listener and by the static
	 * search code.
	 */
	protected static Context Context;
	protected static TextView textViewContactName;
	protected static EditText editTextFilterContact; 
	/**
	 * Cursor position computed by InsertChar and RemoveChar; SetText clamps it to 0..text length
	 * before placing the cursor.
	 */
	protected int selectedIndex = 0;
	protected static ListView listViewContacts;
	protected static ContactsAdapter contactsAdapter;
	
	//Filter Stuff
	protected static String[] projection;
	protected static String sortKey; 
	/**
	 * Holds the text read by messageHandler at the moment the debounced search runs.
	 */
	protected static String constraint = ""; 
	protected static final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
	protected static final String WildCard = "%";
	protected static String[] selectionArgs = null;
	
	//Mandarin Conversion Stuff
	protected static Locale userLocale = Locale.getDefault();
	
	/**
	 * Debounce delay in milliseconds; Filter waits this long after the latest change before
	 * searching.
	 */
	protected static int TypingWait = 333;
	/**
	 * Longest text length the text watcher has seen; deleting characters never lowers it.
	 */
	protected static int digitsEntered = 0;
	
	/**
	 * Placeholder avatar set on every list row before its bitmap task starts.
	 */
	protected static Drawable defaultContactImage; 
	
	public AbbeyContactFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skips Init in the layout editor, where resources and content providers are not
		// available.
		if (!isInEditMode())
			Init(context);
	}
	
	@TargetApi(16)
	protected void Init(Context context) {
		Context = context;
		
		defaultContactImage = getResources().getDrawable(R.drawable.default_avatar);

		sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
		
		projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				sortKey
		};
		
		// The dialog cannot be cancelled by back or outside touches; only the dismiss calls in
		// onPostExecute and NewFilterContacts close it.
		searchContactsProgressDialog = new ProgressDialog(context);
		searchContactsProgressDialog.setMessage(context.getResources().getString(R.string.Text_Please_Wait));
		searchContactsProgressDialog.setIndeterminate(true);
		searchContactsProgressDialog.setCancelable(false);
		searchContactsProgressDialog.setCanceledOnTouchOutside(false);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.abbey_contact_filter, this, true);
		
		textViewContactName = (TextView) findViewById(R.id.textViewContactName);  
		editTextFilterContact = (EditText) findViewById(R.id.editTextFilterContact);
		listViewContacts = (ListView) findViewById(R.id.listViewFilteredContacts);
		
		// With true, this only attaches the touch listener; the field keeps its normal input type
		// and keyboard.
		AllowTouchPhoneNumber(true);
		
		editTextFilterContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) Context.getSystemService(Context.CLIPBOARD_SERVICE);
				// Pastes only clipboard text shorter than 19 characters, after
				// ReplaceInvalidDigits cleans it. Setting the text fires the watcher, which starts
				// a new search.
				if (clipboard.hasText() && clipboard.getText().length() < 19) {
					String pastedText = Session.ReplaceInvalidDigits(clipboard.getText().toString());          			
					editTextFilterContact.setText(pastedText);
					textViewContactName.setText("");
				}
				// Returning true consumes the long click whether or not anything was pasted.
				return true;
			}
		});		
		
		listViewContacts.setTextFilterEnabled(true);
		listViewContacts.requestFocus();
		
		editTextFilterContact.setOnKeyListener(new OnKeyListener() {
						
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Session.logMessage("AbbeyContactFiler", event.getCharacters());
			    // Returning false lets the key continue to the field's normal handling after it is
			    // logged.
			    return false;
			}
		});
		
		editTextFilterContact.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			    String phoneNumber = editTextFilterContact.getText().toString();
			    int textLength = phoneNumber.length();
			    if (textLength > digitsEntered)
			    	digitsEntered = textLength;
			    
				// An AsyncTask instance can run only once, so each change builds a new task.
				SearchContactsTask task = new SearchContactsTask(Context);
				task.execute(new String[] { phoneNumber });
			}
			
		});
	}
	
	/**
	 * Posts to the main looper, so the delayed dialog is shown on the UI thread.
	 */
	protected final static Handler showProgressHandler = new Handler(Looper.getMainLooper());
	protected final static int showProgressDelay = 1000; // Time in millis to wait before progress begins
														 // e.g. if get results before delay passes then progress will not be shown
	protected static final Runnable showProgressRunnable = new Runnable() {
      public void run() {
          if (searchContactsProgressDialog != null)
	  			searchContactsProgressDialog.show();
         }
    };
		  
    protected static ProgressDialog searchContactsProgressDialog;
	class SearchContactsTask extends AsyncTask<String, Void, Integer> {
		protected Context context;
		
		SearchContactsTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// Shows the dialog only if the search has not cleared this runnable within 1000 ms.
			showProgressHandler.postDelayed(showProgressRunnable, showProgressDelay);
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			String constraint = params[0];
			// Filter only queues a delayed message, so this returns almost at once with a null
			// result.
			Filter(constraint);
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs soon after the task starts, usually before the dialog has appeared.
			// NewFilterContacts does the dismissal that follows a real search.
			if (searchContactsProgressDialog != null)
				searchContactsProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press on the view clears the displayed contact name before normal key handling.
		SetContactName("");
		return super.onKeyDown(keyCode, event);
	}
	
	public String GetText() {
		return editTextFilterContact.getText().toString();
	}
	
	public void SetContactName(String name) {
		textViewContactName.setText(name);
	}
	
	/**
	 * Inserts at the cursor and moves the cursor past the new character. For example, text "123"
	 * with the cursor at 1 and c '9' gives "1923" with the cursor at 2.
	 */
	public void InsertChar(char c) {
		String text = editTextFilterContact.getText().toString();
		selectedIndex = editTextFilterContact.getSelectionStart();
		int arrayEnd = text.length();
		// Clamps a cursor past the end of the text so substring cannot throw.
		if (selectedIndex > arrayEnd )
			selectedIndex = arrayEnd;
		
		String tmp1 = text.substring(0, selectedIndex);
		String tmp2 = text.substring(selectedIndex, arrayEnd );
		text = tmp1 + c + tmp2;
		selectedIndex++;
		
		SetText(text);
	}
	
	/**
	 * Deletes the character before the cursor. For example, "123" with the cursor at 2 gives "13"
	 * with the cursor at 1.
	 */
	public void RemoveChar() {
		String text = GetText();
		if (text.length() == 0) 
			return;
		
		selectedIndex = editTextFilterContact.getSelectionStart();
		// getSelectionStart can be -1 when the field has no selection; this treats that as the
		// start of the text.
		if (selectedIndex < 0)
			selectedIndex = 0;
		
		int arrayEnd = text.length();
		if (selectedIndex > arrayEnd )
			selectedIndex = arrayEnd;
		
		String tmp1 = text.substring(0, selectedIndex);
		int start = 0;
		int end = tmp1.length()-1;
		// With the cursor at 0, tmp1 is empty and end stays 0, so nothing is removed and SetText
		// clamps selectedIndex from -1 back to 0.
		if (end < 0)
			end = 0;
		
		tmp1 = (String) tmp1.subSequence(start, end);
		String tmp2 = text.substring(selectedIndex, text.length());
		
		text = tmp1 + tmp2;
		selectedIndex--; 
		
		SetText(text);
	}
	
	/**
	 * Replaces the whole text, which fires the text watcher and so a new search. Also clears the
	 * contact name, puts the cursor at the clamped selectedIndex and makes the suggestion list
	 * visible.
	 */
	public void SetText(String text) {
		SetContactName("");
		editTextFilterContact.setText(text);
		
		if (selectedIndex < 0)
			selectedIndex = 0;
		
		int arrayEnd = text.length();
		// The clamp keeps setSelection within 0..text length, as setSelection requires.
		if (selectedIndex > arrayEnd )
			selectedIndex = arrayEnd;
		
		editTextFilterContact.setSelection(selectedIndex);
		listViewContacts.setVisibility(View.VISIBLE);
		
	}
	
	public void SetTextColour(int textColour) {
		editTextFilterContact.setTextColor(textColour);
		textViewContactName.setTextColor(textColour);
	}
	
	// Debounces typing: only the last change within TypingWait triggers a search
	protected void Filter(String constraint) {
		// The new message is obtained before older ones are removed, so only it survives in the
		// queue. Typing "1", "2", "3" within 333 ms each leaves a single search.
		Message filterMessage = Message.obtain(messageHandler, Session.FILTER_TEXT_CHANGED, constraint);
		messageHandler.removeMessages(Session.FILTER_TEXT_CHANGED);
		messageHandler.sendMessageDelayed(filterMessage, TypingWait);
	}
	
	@SuppressLint("NewApi")
	public void AllowTouchPhoneNumber(boolean allow){
		if (editTextFilterContact != null) {
			if (!allow){
				editTextFilterContact.setInputType(InputType.TYPE_NULL);
				editTextFilterContact.setRawInputType(InputType.TYPE_CLASS_TEXT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					editTextFilterContact.setTextIsSelectable(true);
			}
			editTextFilterContact.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					editTextFilterContact.setCursorVisible(true);
					// Returning false leaves the touch to the field's normal handling, such as
					// cursor placement.
					return false;
				}
			});
		} 
	}
	
	/**
	 * Runs the search for whatever debounced message survives.
	 */
	protected final static Handler messageHandler = new Handler() {
		@Override
    public void handleMessage(Message msg) {
        // Reads the field's current text rather than msg.obj, so the search always matches what is
        // on screen when the delay ends.
        constraint = editTextFilterContact.getText().toString();
        try {
			NewFilterContacts(Context, constraint);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
    }

	};
	
	/**
	 * Returns every phone row whose number, with spaces removed, matches constraint as a SQL LIKE
	 * pattern. If the query or a row read throws, the error is logged and the rows gathered so far
	 * are returned. A failed query therefore yields an empty list.
	 */
	public static ArrayList<Contact> MatchContacts(Context context, String constraint) {
		ArrayList<Contact> c = new ArrayList<Contact>();
		
		
		Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone._ID,			
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
			ContactsContract.CommonDataKinds.Phone.NUMBER,
		};
		
		// Strips spaces inside SQLite, so "555 1234" matches the pattern "%5551%".
		String selection = "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ', '')" + " LIKE ?";
		String[] selectionArgs = new String[] { String.valueOf(constraint) };
		
		Cursor contacts = context.getContentResolver().query(phoneUri, projection, selection, selectionArgs, null);
		try {
			int idColumn = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			int nameColumn = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int numberColumn = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	
			if (contacts.moveToFirst()) {
				do {
					long id = contacts.getLong(idColumn);
					String name = contacts.getString(nameColumn);
					String number = contacts.getString(numberColumn);
					
					c.add(new Contact(id, name, number));
					
				} while (contacts.moveToNext());
			}
		} catch (Exception e) {
			Session.logMessage("AbbeyContactFilter", "Exception", e);
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (contacts != null && !contacts.isClosed())
				contacts.close();
		}
		
		return c;
	}
	
	/**
	 * Builds and shows the suggestion list for c, then cancels the pending progress dialog and
	 * dismisses any dialog already shown.
	 */
	protected static void NewFilterContacts(Context context, String c) throws BadHanyuPinyinOutputFormatCombination {
		ArrayList<Contact> suggestedContacts = new ArrayList<Contact>();
		
		String filter;
		// A non-empty c becomes "%c%", a substring match; "12" becomes "%12%". An empty c is
		// passed through without wildcards.
		if (c == null || c.equalsIgnoreCase(""))
			filter = c;
		else
			filter = WildCard + c + WildCard;
		
		suggestedContacts = MatchContacts(context, filter);
			
		// Sorts by Contact's natural ordering before the list is shown.
		Collections.sort(suggestedContacts);
		// A fresh adapter replaces the list contents on every search instead of updating the old
		// one.
		contactsAdapter = new ContactsAdapter(context, suggestedContacts);
		listViewContacts.setAdapter(contactsAdapter);
		
		if (showProgressHandler != null)
			showProgressHandler.removeCallbacks(showProgressRunnable);
		
		if (searchContactsProgressDialog != null)
  			searchContactsProgressDialog.dismiss();
	}
	
	/**
	 * Adapter for the suggestion rows; each row shows a contact's name, number, id and avatar.
	 */
	public static class ContactsAdapter extends ArrayAdapter<Contact> {

		protected LayoutInflater layoutInflater;
		public class ViewHolder {
			public RelativeLayout relativeLayoutContact;
			public TextView textViewDisplayName; 
			public TextView textViewPhoneNumber;
			public TextView textViewContactId;
			public ImageView imageViewContact;
			public ImageView imageViewUser; 
			public ContactsFragment.RowType rowType;
		}

		ViewHolder viewHolder = new ViewHolder();

        public ContactsAdapter(Context context, List<Contact> contacts) {
                super(context, R.layout.suggested_contacts_list_item, contacts);
                layoutInflater = LayoutInflater.from(context);
        }


        @Override
        public int getViewTypeCount() {
                // Declares one view type per RowType value.
                return ContactsFragment.RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
        	// Every row reports LIST_ITEM, so recycled views always come from the same layout.
        	return ContactsFragment.RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // Reuses a recycled row when one is given; otherwise it inflates
            // suggested_contacts_list_item.
            if (convertView == null)
                convertView = layoutInflater.inflate(R.layout.suggested_contacts_list_item, parent, false);
            
            viewHolder.relativeLayoutContact = (RelativeLayout) convertView.findViewById(R.id.linearLayoutContact);
            viewHolder.textViewDisplayName = (TextView) convertView.findViewById(R.id.textViewDisplayName);
            viewHolder.textViewPhoneNumber = (TextView) convertView.findViewById(R.id.textViewPhoneNumber);
            viewHolder.textViewContactId = (TextView) convertView.findViewById(R.id.textViewContactId);
            viewHolder.imageViewContact = (ImageView) convertView.findViewById(R.id.imageViewContact);
            viewHolder.imageViewUser = (ImageView) convertView.findViewById(R.id.imageViewUser);
            
            final Contact currentContact = super.getItem(position);
            long cid = currentContact.GetId();
            final String displayName = currentContact.GetName(); 
            final String phoneNumber = currentContact.GetNumber(); 
                        
            viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
            // Resets the avatar and hides the user image before loading, so a recycled row does
            // not show the previous contact's pictures.
            viewHolder.imageViewContact.setImageDrawable(defaultContactImage);
            viewHolder.imageViewUser.setVisibility(ImageView.INVISIBLE); 
            
            // Starts an avatar load only for ids of 0 or more.
            if (cid > -1) {
                BitmapLoaderHorizonUserTask bitmapTask = new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage);
                bitmapTask.Execute(new Long[] { cid });
            }
            
            viewHolder.textViewContactId.setText(cid + ""); 
            viewHolder.textViewDisplayName.setText(displayName);
            viewHolder.textViewPhoneNumber.setText(phoneNumber);
            
            // The click listener is reattached on every bind, so a recycled row always selects its
            // current contact.
            viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	SetContactNumber(phoneNumber, displayName); 
                }
			});
            
            return convertView;
        }

        /**
         * Setting the field text fires the text watcher and a new search, but the list stays
         * hidden. Only SetText makes it visible again.
         */
        protected void SetContactNumber(String phoneNumber, String DisplayName){
    		textViewContactName.setText(DisplayName);
    		editTextFilterContact.setText(phoneNumber);
    		listViewContacts.setVisibility(View.INVISIBLE); 
        }
	}

};
