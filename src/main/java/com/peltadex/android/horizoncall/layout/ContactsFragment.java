/*
 * Shows the device's visible contacts as an alphabetical list, with a letter header before each
 * group and a tappable side index, plus a grid of starred contacts; tapping a row opens a contact
 * screen. The loader started in onActivityCreated acts only as a trigger: onLoadFinished, and each
 * edit of the filter box after a debounce through messageHandler, call FilterContacts.
 * FilterContacts queries the contacts provider itself, matches names by prefix (with pinyin and
 * initials for Chinese names), sorts them into a MatrixCursor and installs fresh adapters.
 * ContactsAdapter then places section headers over that cursor and rebuilds the side index. Views,
 * adapters, the fragment instance and the search text all live in static fields, so the static
 * methods work only after onCreateView has filled them, and each new view overwrites them.
 */
package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltadex.android.horizoncall.ChineseToPinYin;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncall.language.PinYin;
import com.peltadex.android.horizoncall.language.UnicodeGBK2Alpha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String logTag = ContactsFragment.class.getName();
	/**
	 * Search text read from the filter box when the debounced message is handled; onCreateLoader
	 * writes it back into the box and into selectionArgs, and onLoadFinished filters with it.
	 * Being static, it outlives a single fragment instance.
	 */
	protected static String constraint = "";

	/**
	 * The static view and adapter fields below are assigned in onCreateView and FilterContacts and
	 * are shared with the static helpers, so every static method that touches them needs a created
	 * view first.
	 */
	protected static ListView listViewContacts;
	protected static GridView gridviewFavourites;

	protected static ContactsAdapter contactsAdapter;
	protected static FavouritesAdapter favouritesAdapter;

	protected static ContactsFragment instance;

	protected static LoaderManager.LoaderCallbacks<Cursor> callBack;
	protected static LinearLayout linearLayoutDefaultSideIndex;
	protected static LinearLayout linearLayoutSideIndex;

	protected static int colourPressed;
	protected static int colourReleased;
	protected static Drawable defaultContactImage;

	protected static EditText editTextFilter;
	protected static Button buttonClearSearch;
	protected static LinearLayout linearLayoutFilter;

	protected static final String SORT_NAME = "contacts_sort_name";
	protected static final int CONTACTS_HEADER_INDEX = -888;
	protected static final int FAVOURITE_HEADER_INDEX = -999;

	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Case-insensitive ascending order on the primary display name, or on DISPLAY_NAME before
	 * Honeycomb where the primary column is unavailable.
	 */
	@SuppressLint("InlinedApi")
	protected static final String sortOrder = String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME ) + " COLLATE NOCASE ASC";

	/**
	 * Column 0 is the contact id and column 1 the display name; FilterContacts reads rows by these
	 * two indexes.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] Projection =
	{
		ContactsContract.Contacts._ID,
		String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME )
	};

	/**
	 * Limits results to contacts in visible groups whose name matches a LIKE pattern, so each
	 * query using it must pass exactly one selection argument.
	 */
	@SuppressLint("InlinedApi")
	private static final String Selection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.IN_VISIBLE_GROUP + "=" + "'1'" + " AND " + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" : ContactsContract.Contacts.IN_VISIBLE_GROUP + "=" + "'1'" + " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

	/**
	 * Built in onCreateLoader as "%constraint%"; the starred query in FilterContacts reuses it, so
	 * favourites are narrowed by the text present when the loader was created rather than by the
	 * current search.
	 */
	protected static String selectionArgs[];
	/**
	 * Column names of the sorted MatrixCursor, set in onCreate. The adapter's indexer reads the
	 * third column, and bindView finds the id and name columns by these names.
	 */
	protected static String[] sortProjection;

	protected static Locale userLocale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

    /**
     * Starting loader 0 here, after onCreateView, guarantees that editTextFilter exists when
     * onCreateLoader writes into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = this.getLoaderManager();
        loaderManager.initLoader(0, null, this);
    }

	/**
	 * Inflates the layout, records this fragment as the shared instance and wires the static view
	 * fields; the filter box and the clear button both lead into the debounced Filter path.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.contacts, container, false);

		instance = this;

		listViewContacts = (ListView) view.findViewById(R.id.listViewContacts);
		listViewContacts.setTextFilterEnabled(true);
		listViewContacts.requestFocus();
		listViewContacts.setFastScrollEnabled(true);

		// Both fields start as the same layout; DisplayIndex falls back to the default one when
		// there are no sections to show.
		linearLayoutDefaultSideIndex = (LinearLayout) view.findViewById(R.id.linearLayoutSideIndex);
		linearLayoutSideIndex = (LinearLayout) view.findViewById(R.id.linearLayoutSideIndex);

		colourPressed = getResources().getColor(R.color.LightBlue);
		colourReleased = getResources().getColor(R.color.Grey);

		// Keeping the fast-scroll thumb always visible needs API 11, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			listViewContacts.setFastScrollAlwaysVisible(true);
		}

		gridviewFavourites = (GridView) view.findViewById(R.id.gridviewFavourites);

		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);

		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		// Every text change, including ones made by code with setText, schedules a debounced
		// search through Filter.
		editTextFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
				Filter();
			}
		});

		buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
		// Clearing the text fires the watcher, so the list is refiltered with an empty search,
		// which shows all contacts.
		buttonClearSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				editTextFilter.setText("");
			}
		});

		return view;
	}

	/**
	 * Focus is cleared and the window's soft input state set to hidden before the keyboard is
	 * dismissed, so the filter box does not bring the keyboard back when the window returns.
	 */
	@Override
    public void onPause()
    {
		editTextFilter.clearFocus();
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		HideKeyboard();

        super.onPause();
    }

	/**
	 * Returns false before the view exists; VISIBLE and INVISIBLE both count as shown, only GONE
	 * counts as hidden.
	 */
	public static boolean IsSearchVisible()
	{
		boolean result = false;
		if(linearLayoutFilter != null)
		{
			if(linearLayoutFilter.getVisibility() != View.GONE)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Gets the input service from MessageConversationsFragment.activity and uses toggle with
	 * SHOW_FORCED, which flips the keyboard's current state rather than only opening it.
	 */
	protected static void ShowKeyboard()
	{
		if(editTextFilter != null)
		{
		    InputMethodManager imm = (InputMethodManager) MessageConversationsFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}

	protected static void HideKeyboard()
	{
		if (editTextFilter != null)
		{
		    InputMethodManager imm = (InputMethodManager) MessageConversationsFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
		}
	}

	/**
	 * Opening clears the screen for search by hiding the dialpad, icons, user options and status
	 * bar, then animates the bar in and focuses the box with the keyboard. Closing animates it
	 * out, and the setText("") also triggers a refilter through the watcher. It dereferences
	 * linearLayoutFilter directly, so onCreateView must have run.
	 */
	public static void ToggleShowSearch()
	{
		if(!IsSearchVisible())
		{
			MainActivity.HideDialpadIfVisible();
			MainActivity.HideIconsDuringSearch();

			if(MainActivity.IsUserOptionsVisible())
			{
				MainActivity.HideUserOptions();
			}

			MainActivity.HideStatusBar();

			linearLayoutFilter.startAnimation(MainActivity.AnimShowSearch);
			linearLayoutFilter.setVisibility(View.VISIBLE);
			editTextFilter.requestFocus();
			ShowKeyboard();
		}
		else
		{
			linearLayoutFilter.startAnimation(MainActivity.AnimHideSearch);
			linearLayoutFilter.setVisibility(View.GONE);
			editTextFilter.setText("");
			HideKeyboard();

			MainActivity.ShowIconsAfterSearch();
			MainActivity.ShowStatusBar();
		}
	}

	protected static ContactsFragment GetInstance()
	{
		return instance;
	}

	/**
	 * Goes through the same debounce as typing, so the refresh happens TypingWait after the call,
	 * not at once.
	 */
	public static void RefreshContacts()
	{
		Filter();
	}

	/**
	 * Reads the filter box at delivery time and ignores the message payload, so the search always
	 * uses the latest text. A BadHanyuPinyinOutputFormatCombination is swallowed, and the contacts
	 * list then keeps its previous adapter.
	 */
	protected static final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			constraint = editTextFilter.getText().toString();
			try
			{
				Session.logMessage(logTag, "Search started!" );
				FilterContacts(GetInstance(), constraint, true);
			} catch (BadHanyuPinyinOutputFormatCombination e1) {}
		}
	};

	protected static void Filter()
	{
		if(editTextFilter != null)
		{
			// Debounce: only the last change within 250 ms triggers a search
			Message message = Message.obtain(messageHandler, Session.FILTER_TEXT_CHANGED, editTextFilter.getText().toString());
			// Dropping any pending message before posting the new one restarts the wait on each
			// keystroke; keys typed 100 ms apart with a longer TypingWait give a single search,
			// TypingWait after the last key.
			messageHandler.removeMessages(Session.FILTER_TEXT_CHANGED);
			messageHandler.sendMessageDelayed(message, Session.TypingWait);
		}
	}

	/**
	 * The instance parameter is used only to construct inner-class objects, while the activity is
	 * taken from GetInstance(). An empty search turns off name filtering; otherwise names are
	 * matched by prefix against the search upper-cased in the default locale.
	 */
	protected static void FilterContacts(ContactsFragment instance, String search, boolean useConstraintSearch) throws BadHanyuPinyinOutputFormatCombination
	{
	    boolean performSearch = false;
	    String compareText = "";

		performSearch = search.equalsIgnoreCase("") ? false : true;
		compareText = search.toUpperCase(Locale.getDefault());

		String favouriteSelection, normalSelection;
		// Splits contacts on the starred column: starred ones fill the favourites grid and the
		// rest fill the main list, so no contact appears in both.
		favouriteSelection = ContactsContract.CommonDataKinds.Phone.STARRED + "=" + "'1'" + " AND " + Selection;
		normalSelection = ContactsContract.CommonDataKinds.Phone.STARRED + "=" + "'0'" + " AND " + Selection;

		String[] filterArgs;
        // A LIKE pattern of "%%" matches every non-null name, so the main query returns all
        // visible unstarred contacts and the name filtering happens in the loop below.
        filterArgs = new String[] { "%%" };

		if( GetInstance() == null || GetInstance().getActivity() == null)
		{
			Session.logMessage(logTag, "Activity was null");
			return;
		}

		Cursor favouritesCursor = GetInstance().getActivity().getContentResolver().query(uri, Projection, favouriteSelection, selectionArgs, sortOrder);
		Cursor contactsCursor = GetInstance().getActivity().getContentResolver().query(uri, Projection, normalSelection, filterArgs, sortOrder);

        // The favourites grid gets a new adapter only when no search is active; during a search it
        // keeps its old adapter and the new cursor is closed below. The old cursor is closed only
        // after the grid holds the new adapter, so the grid is never left bound to a closed
        // cursor.
        if(!performSearch || favouritesCursor == null)
        {
			FavouritesAdapter oldFavouritesAdapter = favouritesAdapter;
			favouritesAdapter = instance.new FavouritesAdapter(GetInstance().getActivity(), favouritesCursor);
			gridviewFavourites.setAdapter(favouritesAdapter);
			if(oldFavouritesAdapter != null && oldFavouritesAdapter.getCursor() != null)
			{
				oldFavouritesAdapter.getCursor().close();
			}
        }

		// Visibility follows the count of the new starred query even when that cursor was not
		// installed.
		if(favouritesCursor.getCount() == 0)
        {
            gridviewFavourites.setVisibility(View.GONE);
        }
        else
        {
            gridviewFavourites.setVisibility(View.VISIBLE);
        }

        if(performSearch && favouritesCursor != null)
        {
            favouritesCursor.close();
        }

        ArrayList<AndroidContact> contactList = new ArrayList<AndroidContact>(contactsCursor.getCount());

        // build new contacts adapter based on sorted array list
		MatrixCursor sortedCursor = new MatrixCursor(sortProjection);

		while(contactsCursor.moveToNext())
		{
			String id = contactsCursor.getString(0);
			String contactName = contactsCursor.getString(1);
            String searchingName = contactName;

            // For names ChineseToPinYin flags, the sort key becomes the pinyin conversion, and a
            // search matches if the pinyin, the original name or the initials start with it.
            // Example: initials "ZS" and search "Z" match through the initials even if the pinyin
            // starts differently. With no search, hasPrefix stays true and no row is skipped.
            if(ChineseToPinYin.ContainsPinYin(contactName))
            {
            	searchingName = ChineseToPinYin.ConvertPinyin(contactName);
                String initials = ChineseToPinYin.GetInitials(contactName);
                boolean hasPrefix = true;
                if(performSearch)
                {
                    // Check for the search text in the initials, starting from the beginning of the phrase.
                    // This is because Pinyin can have partial matches, eg. 'd' for zhang -> d => (zhang, dang, ding, deng, duan, dong, etc.)
                    // Normally the first letter matches better.
                    Pattern p = Pattern.compile("^" + Pattern.quote(compareText), Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(initials);
                    hasPrefix = m.find();
                }
                if(!searchingName.toUpperCase(Locale.getDefault()).startsWith(compareText) && !contactName.toUpperCase(Locale.getDefault()).startsWith(compareText) && !hasPrefix)
                {
                    continue;
                }
            }
            else
            {
                // Here the sort key is the name itself, so both checks compare the same string;
                // without a search no row is skipped.
                if(performSearch && !searchingName.toUpperCase(Locale.getDefault()).startsWith(compareText) && !contactName.toUpperCase(Locale.getDefault()).startsWith(compareText))
                {
                	continue;
                }
            }

            contactList.add(instance.new AndroidContact(id, contactName, searchingName));
		}
		contactsCursor.close();

        // Sorting by the upper-cased key places Chinese names among Latin ones by their pinyin,
        // using plain code-unit order rather than locale collation.
        Collections.sort(contactList, instance.new ContactComparator());

        // Rows must be added in sorted order, because AlphabetIndexer searches the SORT_NAME
        // column assuming it is sorted.
        for (int i = 0; i < contactList.size(); i++)
        {
        	AndroidContact current = contactList.get(i);
        	sortedCursor.addRow(new String[] {current.GetID(), current.GetDisplayName(), current.GetSortName()});
        }

        // As with favourites, the old cursor is closed only after the list has switched to the new
        // adapter.
        ContactsAdapter oldContactsAdapter = contactsAdapter;
        contactsAdapter = instance.new ContactsAdapter(GetInstance().getActivity(), sortedCursor);
        listViewContacts.setAdapter(contactsAdapter);
        if(oldContactsAdapter != null && oldContactsAdapter.getCursor() != null)
        {
            oldContactsAdapter.getCursor().close();
        }
	}

	/**
	 * Converts the query to pinyin once, then keeps, in input order, the contacts that Contains
	 * accepts; an empty list gives an empty result.
	 */
	public static ArrayList<Contact> Search(String collection, ArrayList<Contact> contacts)
	{
		ArrayList<Contact> result = new ArrayList<Contact>();

		// Transform the search to pinyin
		String pinyinSearch = PinYin.getPinYin(collection);

		for(Contact c : contacts)
		{
			if(Contains(c, pinyinSearch))
			{
				result.add(c);
			}
		}

		return result;
	}

	/**
	 * Returns false when either the name or the search is empty. Searches shorter than 6
	 * characters first try a prefix match on the name's initials; if that fails, or for longer
	 * searches, the search is looked for anywhere in the name's pinyin. Example: "zs" and "zhang"
	 * try initials first, "zhangs" only the pinyin. Pattern.quote keeps regex characters in the
	 * search literal.
	 */
	public static boolean Contains(Contact contact, String search)
	{
	    boolean result = false;
	    if(!TextUtils.isEmpty(contact.GetName()) && !TextUtils.isEmpty(search))
	    {
	    	if(search.length() < 6)
	        {
	            String initials = UnicodeGBK2Alpha.getSimpleCharsOfString(contact.GetName());

	            Pattern p = Pattern.compile("^" + Pattern.quote(search), Pattern.CASE_INSENSITIVE);
	            Matcher m = p.matcher(initials);
	            result = m.find();
	        }

			if(!result)
			{
				Pattern pattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(PinYin.getPinYin(contact.GetName()));
                result = matcher.find();
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// sortProjection names the second column DISPLAY_NAME_PRIMARY on every version, which is
		// the name that ContactsAdapter.bindView looks up in the MatrixCursor.
		defaultContactImage = getResources().getDrawable(R.drawable.default_avatar);
        sortProjection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, SORT_NAME };
	}

	/**
	 * Writing the saved constraint back into the box also schedules a debounced search through the
	 * watcher. The returned loader uses the same query as the main list but with the constraint as
	 * a LIKE substring.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		editTextFilter.setText(constraint);
		selectionArgs = new String[]{ "%" + constraint + "%" };
		return new CursorLoader(getActivity(), uri, Projection, Selection, selectionArgs, sortOrder);
	}

	/**
	 * The loader's cursor is not used; the load only signals that FilterContacts should run its
	 * own queries with the current constraint.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
 		try
		{
			FilterContacts(this, constraint, true);
		} catch (BadHanyuPinyinOutputFormatCombination e) {}
	}

	/**
	 * swapCursor detaches each adapter's cursor without closing it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if(contactsAdapter != null)
		{
			contactsAdapter.swapCursor(null);
		}
		if(favouritesAdapter != null)
		{
			favouritesAdapter.swapCursor(null);
		}
	}

	 /**
	  * Sorting record for one contact row; the sort key is upper-cased in the default locale on
	  * construction, so it cannot be null.
	  */
	 class AndroidContact
	 {
		 protected String id;
		 protected String displayName;
		 protected String sortName;

		 public AndroidContact(String id, String displayName, String sortName)
		 {
			this.id = id;
			this.displayName = displayName;
			this.sortName = sortName.toUpperCase(Locale.getDefault());
		}

		 public String GetID()
		 {
			 return id;
		 }
		 public String GetSortName()
		 {
			 return sortName;
		 }
		 public String GetDisplayName()
		 {
			 return displayName;
		 }
	 }

	 /**
	  * Same shape as AndroidContact but used by Search and Contains, which match against the
	  * display name from GetName.
	  */
	 class Contact
	 {
		 protected String id;
		 protected String displayName;
		 protected String sortName;

		 public Contact(String id, String displayName, String sortName)
		 {
			this.id = id;
			this.displayName = displayName;
			this.sortName = sortName.toUpperCase(Locale.getDefault());
		}

		 public String GetID()
		 {
			 return id;
		 }
		 public String GetSortName()
		 {
			 return sortName;
		 }
		 public String GetName()
		 {
			 return displayName;
		 }
	 }

     /**
      * Orders by the already upper-cased sort keys with String.compareTo, so "#" entries and
      * digits come before letters.
      */
     public class ContactComparator implements Comparator<AndroidContact>
     {
         @Override
         public int compare(AndroidContact contact0, AndroidContact contact1)
         {
             return contact0.GetSortName().compareTo(contact1.GetSortName());
         }
     }
     /**
      * Wraps the sorted MatrixCursor and inserts one header row before each section that has
      * contacts, so list positions run ahead of cursor positions by the headers above them. It
      * implements SectionIndexer for the fast-scroll thumb and builds the side index as it is
      * created.
      */
     public class ContactsAdapter extends CursorAdapter implements SectionIndexer
     {
    	private final String logTag = ContactsAdapter.class.getName();

 		private static final int FLAG_NONE = 0;
 		/**
 		 * Two view types let the ListView recycle header and contact rows separately, so getView
 		 * never receives a recycled view of the other kind.
 		 */
 		private static final int TYPE_COUNT = 2;
 		private static final int TYPE_NORMAL = 0;
 		private static final int TYPE_HEADER = 1;

	    /**
	     * Alphabet for AlphabetIndexer: section 0 is "#", sections 1 to 26 are A to Z.
	     */
	    protected static final String Sections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    protected static final String ThaiAlpahabet = "\u0e01\t\u0e02\u0e03\u0e04\u0e05\u0e06\t\u0e07\u0e08\u0e09\u0e0a\u0e0b\u0e0c\u0e0d\u0e0e\u0e0f\u0e10\u0e11\u0e12\u0e13\u0e14\u0e15\u0e16\u0e17\u0e18\u0e19\u0e1a\u0e1b\u0e1c\u0e1d\u0e1e\u0e1f\u0e20\t\u0e21\u0e22\u0e23\u0e24\u0e25\u0e26\u0e27\u0e28\u0e29\u0e2a\u0e2b\u0e2c\u0e2d\u0e2e\u0e2f\u0e30\u0e40\t\u0e41\u0e42\u0e43\u0e44\u0e45\u0e46";
	    protected static final String RussianAlphabet = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

	     protected LayoutInflater layoutInflater;
	     private Map<String, Integer> mapIndex;
	     private AlphabetIndexer indexer;
	     /**
	      * Maps each used section to the list position of its header row once CreateList has
	      * shifted it; sectionToOffset holds the number of headers above each used section.
	      */
	     private Map<Integer, Integer> sectionToPosition;
	     private SparseIntArray sectionToOffset;
	     /**
	      * Used section numbers in ascending order, as read from the TreeMap keys.
	      */
	     private int[] usedSectionNumbers;

         public ContactsAdapter(Context context, Cursor cursor)
         {
         	super(context, cursor, FLAG_NONE);

         	if(cursor != null)
         	{
         		layoutInflater = LayoutInflater.from(context);
         		CreateList(cursor);
         	}
         }

         /**
          * Maps each first character to the index of the first string that starts with it, in
          * first-seen order; every string must be non-empty.
          */
         protected void GetIndexList(String[] contacts)
         {
        	 mapIndex = new LinkedHashMap<String, Integer>();
        	 for (int i = 0; i < contacts.length; i++)
        	 {
        		 String ch = contacts[i].substring(0, 1);
        		 if (mapIndex.get(ch) == null)
        		 {
        			 mapIndex.put(ch, i);
        		 }
        	 }
         }

         /**
          * Example with sort keys ADAM, ALEX, BEN, CARL at cursor positions 0 to 3: first
          * positions {A:0, B:2, C:3}, offsets {A:0, B:1, C:2}, so the shifted headers sit at list
          * positions 0, 3 and 5, giving header A, ADAM, ALEX, header B, BEN, header C, CARL.
          */
         protected void CreateList(Cursor cursor)
         {
        	indexer = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow(SORT_NAME), Sections);
 			sectionToPosition = new TreeMap<Integer, Integer>();
 			sectionToOffset = new SparseIntArray();

 			/**
 			 * Record the first cursor position of each section. Walking the
 			 * cursor in reverse order leaves the lowest position for each section.
 			 */

 			int count = super.getCount();

 			for (int i = count - 1; i >= 0; i--)
 			{
 				sectionToPosition.put(indexer.getSectionForPosition(i), i);
 			}

 			// number of headers above each used section
 			int i = 0;
 			usedSectionNumbers = new int[sectionToPosition.keySet().size()];

 			for (Integer sectionNum : sectionToPosition.keySet())
 			{
 				sectionToOffset.put(sectionNum, i);
 				usedSectionNumbers[i] = sectionNum;
 				++i;
 			}

 			// shift each section's start position by the headers above it
 			for (Integer sectionNum : sectionToPosition.keySet())
 			{
 				sectionToPosition.put(sectionNum, sectionToPosition.get(sectionNum) + sectionToOffset.get(sectionNum));
 			}

 			DisplayIndex();
         }

 		@Override
 		public int getCount()
 		{
 			// Cursor rows plus one header per used section; for the example in CreateList that is
 			// 4 + 3 = 7. The zero check also keeps usedSectionNumbers from being read when the
 			// adapter was built without a cursor and the array is still null.
 			return  super.getCount() != 0 ? super.getCount() + usedSectionNumbers.length : 0;
 		}

 		@Override
 		public Object getItem(int position)
 		{
 			 Object result = null;

 			 // Header rows have no item. For a contact, the cursor position is the list position
 			 // minus the headers above its section minus its own header; BEN at list position 4 in
 			 // section B maps to 4 − 1 − 1 = 2.
 			 if(getItemViewType(position) == TYPE_NORMAL)
 			 {
 				 // If there is a section above we subtract an empty item since we don't want to count that.
                 result = super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
            }
 			 return result;
 		}

 		@Override
 		public int getPositionForSection(int section)
 		{
 			// A used section maps to its header: the first cursor row of B is 2, plus 1 header
 			// above, gives 3. A section past the last used one returns getCount(), the end of the
 			// list.
 			int result = -1;
 			// A section that is not in use has no recorded offset. The search then stops at the
 			// next used section and returns the position of its header.
 			if(sectionToOffset.get(section, -1) == -1)
 			{
 				int i;
 	 			int maxLength = usedSectionNumbers.length;
 	 			// should be few iterations so we do a linear search
 	 			for (i = 0; i < maxLength; i++)
 	 			{
 	 				if(section <= usedSectionNumbers[i])
 	 				{
 	 					break;
 	 				}
 	 			}
 	 			result = i == maxLength ? getCount() : indexer.getPositionForSection(usedSectionNumbers[i]) + sectionToOffset.get(usedSectionNumbers[i]);
 			}
 			else
 			{
 				result = indexer.getPositionForSection(section) + sectionToOffset.get(section);
 			}

 			return result;
 		}

 		/**
 		 * Returns an alphabet index, not an index into usedSectionNumbers. With headers at 0, 3
 		 * and 5, position 4 stops at 5 and returns B, and a position past the last header falls
 		 * through to the last section. At least one used section is needed.
 		 */
 		@Override
 		public int getSectionForPosition(int position)
 		{
 			// find the first section that has a bigger position, then use the
 			// previous one
 			int i;
 			int maxLength = usedSectionNumbers.length;
 			// should be few iterations so we do a linear search
 			for (i = 0; i < maxLength; i++)
 			{
 				if (position < sectionToPosition.get(usedSectionNumbers[i]))
 				{
 					break;
 				}
 			}

 			// A position before the first header still resolves to the first used section.
 			if (i == 0)
 			{
 				i = 1;
 			}

 			return usedSectionNumbers[i - 1];
 		}

 		/**
 		 * All 27 letters are offered to fast scroll, including unused ones, which
 		 * getPositionForSection sends to the next used header.
 		 */
 		@Override
 		public Object[] getSections()
 		{
 			// Return the actual alphabet as a list of section headers.
 			return indexer.getSections();
 		}

 		/**
 		 * A row is a header exactly when it sits at the header position of its own section; each
 		 * call runs two linear scans over the used sections.
 		 */
 		@Override
 		public int getItemViewType(int position)
 		{
 			return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL;
 		}

 		@Override
 		public int getViewTypeCount()
 		{
 			return TYPE_COUNT;
 		}

 		/**
 		 * Header rows show the section letter from the full alphabet; contact rows are converted
 		 * to cursor positions before CursorAdapter.getView moves the cursor and calls newView or
 		 * bindView.
 		 */
 		@Override
 		public View getView(final int position, View convertView, ViewGroup parent)
 		{
 			View result = null;
 			if (getItemViewType(position) == TYPE_HEADER)
 			{
 				if(convertView == null)
 				{
 					convertView = layoutInflater.inflate(R.layout.contact_list_header, parent, false);
 				}
 				TextView txtContent = (TextView) convertView.findViewById(R.id.textViewHeaderText);
 				txtContent.setText((String) getSections()[getSectionForPosition(position)]);
 				result = convertView;
 			}
 			else
 			{
 				result =  super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
 			}
 			return result;
 		}

 		@Override
 		public boolean areAllItemsEnabled()
 		{
 			return false;
 		}

 		/**
 		 * Header rows cannot be clicked or selected, which is why areAllItemsEnabled reports
 		 * false.
 		 */
 		@Override
 		public boolean isEnabled(int position)
 		{
 			return getItemViewType(position) != TYPE_HEADER;
 		}

 		/**
 		 * Rebuilds the side strip with one letter per used section, in alphabet order, each tagged
 		 * with its header's list position so a tap scrolls there. With no used sections the strip
 		 * is only cleared and the field points back at the default layout.
 		 */
 		protected void DisplayIndex()
 		{
 			if(linearLayoutSideIndex != null)
 			{
 				linearLayoutSideIndex.removeAllViews();
 			}

 			Object[] sections = indexer.getSections();
 			if (usedSectionNumbers.length == 0)
 			{
 				linearLayoutSideIndex = linearLayoutDefaultSideIndex;
 			}
 			else
 			{
 				for (int i = 0; i < indexer.getSections().length; i++)
 				{
 					Integer position = sectionToPosition.get(i);
 					if (position != null)
 					{
 						TextView textView = (TextView) layoutInflater.inflate(R.layout.side_index_item, null);
 						String letter = sections[i].toString();

 						textView.setTag(position);
 						textView.setText(letter);

 						textView.setOnClickListener(new View.OnClickListener()
 						{
 							 @Override
 							 public void onClick(View view)
 							 {
 								 TextView selectedIndex = (TextView) view;
 								 int selectedPosition = (Integer) selectedIndex.getTag();
 								 listViewContacts.setSelection(selectedPosition);
 							 }
 						});

 						// Shows the pressed colour on ACTION_DOWN and the released colour on any
 						// other action. Returning false lets the click listener still fire.
 						textView.setOnTouchListener(new View.OnTouchListener()
 						{
 							@Override
 							public boolean onTouch(View v, MotionEvent event)
 							{
 								if (event.getAction() == MotionEvent.ACTION_DOWN)
 								{
 									v.setBackgroundColor(colourPressed);
 								}
 								else
 								{
 									v.setBackgroundColor(colourReleased);
 								}
 								return false;
 							}
 						});
 						linearLayoutSideIndex.addView(textView);
 					}
 			   }
 			}
 		}

         /**
          * Every row made here is a contact row: it starts with the default picture and the user
          * badge hidden, and caches its child views in the tag for bindView.
          */
         @Override
         public View newView(Context context, Cursor cursor, ViewGroup parent)
         {
         	ViewHolder viewHolder = new ViewHolder();

         	cursor.getLong(0);
             View view = layoutInflater.inflate(R.layout.contacts_list_item, parent, false);

             viewHolder.rowType = RowType.LIST_ITEM;
             viewHolder.relativeLayoutContact = (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
             viewHolder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
             viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
             viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
             viewHolder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);
             viewHolder.imageViewContact.setImageDrawable(defaultContactImage);
             viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

             view.setTag(viewHolder);

             return view;
         }

         /**
          * Reads the id and name by column name from the sorted cursor. The picture and badge are
          * reset before the image task starts, so a recycled row never shows the previous
          * contact's image while the new one loads.
          */
         @Override
         public void bindView(View view, Context context, Cursor cursor)
         {
        	ViewHolder viewHolder = (ViewHolder)view.getTag();

        	int displayNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
        	int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);

        	String displayName = cursor.getString(displayNameColumn);
 			final long rawId = cursor.getLong(idColumn);

 			if (viewHolder.rowType == RowType.HEADER_ITEM)
 			{
 				TextView txtContent = (TextView) view.findViewById(R.id.textViewHeaderText);
 				txtContent.setText(displayName);
 			}
 			else
 			{
	 			String random = "R" + new Random(System.currentTimeMillis());

	 			viewHolder.imageViewContact.setTag(random);
	 			viewHolder.imageViewContact.setImageDrawable(defaultContactImage);
				viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

				// Only non-negative ids start an image task; the task gets both image views and
				// the default picture.
				if(rawId > -1)
				{
					// Try to see if this person is an associated horizon user by trying to load the image
					BitmapLoaderHorizonUserTask loader = new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage);
					loader.Execute(new Long[] { rawId });
				}

	 			viewHolder.textViewContactDisplayName.setText(displayName);
	         	viewHolder.textViewContactId.setText(String.valueOf(rawId));

	         	// Copies are captured so the click listener opens the contact bound now, even
	         	// after the row is recycled.
	         	final String passedName = displayName;
	         	viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
	         	{
					@Override
					public void onClick(View clickedView)
					{
						ShowContact(String.valueOf(rawId), passedName);
					}
				});
 			}
         }

         /**
          * Passes the id and name under ARG_CONTACT_ID and ARG_CONTACT_NAME and starts
          * ViewContactActivity through the enclosing fragment; any failure, such as the fragment
          * no longer being attached, is logged instead of thrown.
          */
         private void ShowContact(String contactID, String contactName)
         {
             try
             {
            	Bundle args = new Bundle();
         		args.putString("ARG_CONTACT_ID", contactID);
         		args.putString("ARG_CONTACT_NAME", contactName);

			    Intent intent = new Intent(mContext, ViewContactActivity.class);
			    intent.putExtras(args);
			    startActivity(intent);
             }
             catch (Exception e)
             {
            	 Session.logMessage(logTag, "Error Selecting Contact", e);
             }
         }
     }

     public enum RowType
     {
    	 LIST_ITEM,
    	 HEADER_ITEM
     }

     /**
      * Per-row cache of child views stored in the row's tag, so bindView avoids repeated
      * findViewById calls.
      */
     public class ViewHolder
     {
      	public RowType rowType;
      	public RelativeLayout relativeLayoutContact;
      	public TextView textViewContactDisplayName;
        public TextView textViewContactId;
        public ImageView imageViewContact;
        public ImageView imageViewUser;
     }

     /**
      * Plain adapter for the starred grid with no headers or index; it binds rows the same way as
      * ContactsAdapter. Every position reports a null item and id 0.
      */
     public class FavouritesAdapter extends CursorAdapter
     {
 		private static final int FLAG_NONE = 0;

 		protected LayoutInflater layoutInflater;

         public FavouritesAdapter(Context context, Cursor cursor)
         {
         	super(context, cursor, FLAG_NONE);

         	if(cursor != null)
         	{
         		layoutInflater = LayoutInflater.from(context);
         	}
         }

 		@Override
 		public int getCount()
 		{
 			return super.getCount();
 		}

 		@Override
 		public Object getItem(int position)
 		{
 			Object result = null;
            return result;
 		}
 		@Override
 		public long getItemId(int position)
 		{
 			return 0;
 		}

         /**
          * Unlike the list rows, the default picture is set only in bindView.
          */
         @Override
         public View newView(Context context, Cursor cursor, ViewGroup parent)
         {
         	ViewHolderFavourite viewHolder = new ViewHolderFavourite();

         	cursor.getLong(0);
             View view = layoutInflater.inflate(R.layout.contacts_favourite_item, parent, false);

             viewHolder.rowType = RowType.LIST_ITEM;
             viewHolder.relativeLayoutFavouriteContact = (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
             viewHolder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
             viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
             viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
             viewHolder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);

            view.setTag(viewHolder);

            return view;
         }

         @Override
         public void bindView(View view, Context context, Cursor cursor)
         {
        	ViewHolderFavourite viewHolder = (ViewHolderFavourite) view.getTag();

        	int displayNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
        	int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);

        	String displayName = cursor.getString(displayNameColumn);
 			final long rawId = cursor.getLong(idColumn);

 			if (viewHolder.rowType == RowType.HEADER_ITEM)
 			{
 				TextView txtContent = (TextView) view.findViewById(R.id.textViewHeaderText);
 				txtContent.setText(displayName);
 			}
 			else
 			{
	 			// As in the list adapter, the picture and badge are reset before the image task
	 			// runs so recycled tiles do not show a previous contact.
	 			String random = "R" + new Random(System.currentTimeMillis());

	 			viewHolder.imageViewContact.setTag(random);
	 			viewHolder.imageViewContact.setImageDrawable(defaultContactImage);
	 			viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

				if(rawId > -1)
				{
					// Try to see if this person is an associated horizon user by trying to load the image
					BitmapLoaderHorizonUserTask loader = new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage);
					loader.Execute(new Long[] { rawId });
				}

	 			viewHolder.textViewContactDisplayName.setText(displayName);
	         	viewHolder.textViewContactId.setText(String.valueOf(rawId));

	         	final String passedName = displayName;

	         	viewHolder.relativeLayoutFavouriteContact.setOnClickListener(new View.OnClickListener()
	         	{
					@Override
					public void onClick(View clickedView)
					{
						ShowContact(String.valueOf(rawId), passedName);
					}
				});
 			}
         }


         /**
          * Same launch as the list adapter's ShowContact: the id and name go in the bundle and
          * failures are logged.
          */
         private void ShowContact(String contactID, String contactName)
         {
             try
             {
            	Bundle args = new Bundle();

         		args.putString("ARG_CONTACT_ID", contactID);
         		args.putString("ARG_CONTACT_NAME", contactName);

			    Intent intent = new Intent(mContext, ViewContactActivity.class);
			    intent.putExtras(args);
			    startActivity(intent);
             }
             catch (Exception e)
             {
            	 Session.logMessage(logTag, "Error Selecting Contact", e);
             }
         }
     }

     /**
      * Tag cache for a favourite tile, matching ViewHolder but with the grid's own contact layout
      * field.
      */
     public class ViewHolderFavourite
     {
      	public RowType rowType;
      	public RelativeLayout relativeLayoutFavouriteContact;
      	public TextView textViewContactDisplayName;
        public TextView textViewContactId;
        public ImageView imageViewContact;
        public ImageView imageViewUser;
     }

}
