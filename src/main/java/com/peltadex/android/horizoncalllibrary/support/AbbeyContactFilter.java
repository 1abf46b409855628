/*
 * Phone-number search box with a live list of matching contacts beneath it, driven either by
 * typing or by insertChar/deleteChar from an on-screen keypad. Every text change starts a
 * ContactSearchTask whose worker posts a message to searchHandler with a 333 ms delay, dropping
 * any message still pending, so a burst of keystrokes ends in a single query. When the message is
 * handled, the current input is cleaned and passed to updateSuggestions, which queries phone
 * contacts with LIKE patterns, sorts them and installs a new ContactAdapter. Tapping a row writes
 * its number into the input and its name into nameView, then hides the list. filterText,
 * highlightColor and several other fields are static, so all instances share them.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
* Search Input view with suggestion list. Allows autofill when matches are
* found; the search runs after a short delay once the text changes.
*/
public class AbbeyContactFilter extends LinearLayout {

    protected EditText filterInput;
    protected TextView nameView;
    protected ListView resultList;
    protected ContactAdapter adapter;
    /**
     * Size of the last query result; only filters of two or more characters update it.
     */
    protected int resultCount = 0;
    protected Context context;
    /**
     * Decoded once on the first initViews call and then kept for the whole process.
     */
    protected static Bitmap defaultAvatar;

    /**
     * Overwritten by every initViews call; highlightMatch reads it to tint matched digits.
     */
    protected static int highlightColor;

    protected static String[] projection;

    protected static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

    protected static String sortKeyColumn;
    /**
     * Last cleaned filter written by searchHandler; highlightMatch reads it, so the highlight
     * follows the query that filled the list, not the live input.
     */
    protected static String filterText = "";
    protected static String[] searchArgs = null;
    /**
     * Caret index carried from insertChar or deleteChar into setFilterText, which clamps it to the
     * new text.
     */
    protected int cursorPosition = 0;
    protected static Locale locale = Locale.getDefault();

    protected ProgressDialog progressDialog;

    protected static int searchDelayMillis = 333;
    /**
     * Longest input length seen by any instance; it only ever grows.
     */
    protected static int maxFilterLength = 0;
    /**
     * Bound to the main looper, so removeCallbacks on it cancels a pending showProgressRunnable
     * post from any thread.
     */
    protected final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Views and listeners are built only at runtime, so the layout editor previews an empty layout
     * without touching resources or contacts.
     */
    public AbbeyContactFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initViews(context);
        }
    }

    /**
     * Inserts at the current selection start, e.g. text "123" with selection 1 and '9' gives
     * "1923", and the caret moves to 2.
     */
    public void insertChar(char chat) {
        String text = filterInput.getText().toString();
        cursorPosition = filterInput.getSelectionStart();
        int len = text.length();
        if (cursorPosition > len) {
            cursorPosition = len;
        }
        String newText = text.substring(0, cursorPosition) + chat + text.substring(cursorPosition, len);
        cursorPosition++;

        setFilterText(newText);
    }

    public void setFilterColor(int color) {
        filterInput.setTextColor(color);
        nameView.setTextColor(color);
    }

    /**
     * Hook called after each suggestion refresh; it is empty here.
     */
    protected void onFilterUpdated() {

    }

    /**
     * The layout must be inflated before the findViewById calls, and filterInput must be found
     * before setSoftKeyboardAllowed, which does nothing while it is null.
     */
    protected void initViews(Context context) {

        this.context = context;

        if (defaultAvatar == null) {
            Bitmap avatar = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_avatar);
            defaultAvatar = Session.toAvatarBitmap(avatar);
        }

        highlightColor = this.getResources().getColor(ResourceIds.ColorRes.TopNavColor);

        sortKeyColumn = ContactsContract.Contacts.SORT_KEY_PRIMARY;
        projection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME, sortKeyColumn
        };

        // The dialog cannot be dismissed by the user; showProgressRunnable shows it, and
        // finishSearch or updateSuggestions close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(ResourceIds.StringRes.Text_Please_Wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(ResourceIds.LayoutRes.abbey_contact_filter, this, true);

        nameView = (TextView) findViewById(ResourceIds.IdRes.textViewContactName);
        filterInput = (EditText) findViewById(ResourceIds.IdRes.editTextFilterContact);
        resultList = (ListView) findViewById(ResourceIds.IdRes.listViewFilteredContacts);

        // Only the start of a finger-driven scroll reaches onListScrolled; flings and programmatic
        // scrolls do not.
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    onListScrolled();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        // With true, only the touch listener that shows the cursor is installed; the input type is
        // left as inflated.
        setSoftKeyboardAllowed(true);

        // Clipboard text shorter than 15 characters replaces the input as digits only and clears
        // the shown name; longer text is ignored.
        filterInput.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager.hasText()) {
                    if (manager.getText().length() < 15) {
                        String pasteData = Session.extractDigits(manager.getText().toString());
                        filterInput.setText(pasteData);
                        nameView.setText("");
                    }
                }
                // Returning true consumes the long press, so the field's default long-press
                // handling never runs.
                return true;
            }

        });
        resultList.setTextFilterEnabled(true);
        resultList.requestFocus();
        filterInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Also fires for programmatic setText and append calls, so setFilterText,
            // selectContact and the long-click paste all start a search.
            @Override
            public void afterTextChanged(Editable s) {
                String text = filterInput.getText().toString();
                if (text.length() > maxFilterLength) {
                    maxFilterLength = text.length();
                }
                // A fresh task is needed each time because an AsyncTask instance can be executed
                // only once.
                ContactSearchTask task = new ContactSearchTask(context);
                // Passing a String[] to the varargs execute makes that array the params array
                // itself, which doInBackground casts back to String[].
                task.execute(new String[] {text});
            }
        });
    }

    public void setContactName(String name) {
        nameView.setText(name);
    }

    /**
    * Enable, or disable the operating system's soft keyboard.
    * @param allowed - boolean, set to true to allow the soft keyboard.
    */
    @SuppressLint("NewApi")
    public void setSoftKeyboardAllowed(boolean allowed) {
        if (filterInput != null) {
            if (!allowed) {
                // An input type of 0 stops the soft keyboard from opening, while the raw text type
                // still lets text be shown and edited.
                filterInput.setInputType(0);
                filterInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

                // setTextIsSelectable exists only from API 11, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    filterInput.setTextIsSelectable(true);
                }
            }
            filterInput.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    filterInput.setCursorVisible(true);
                    // Returning false lets the EditText handle the touch normally after the cursor
                    // is made visible.
                    return false;
                }
            });
        }
    }

    /**
     * Hook called when the user starts a touch scroll of the list; it is empty here.
     */
    protected void onListScrolled() {

    }

    /**
    * Query contacts by number. Returns an ArrayList of Contact objects whose number matches the filter,
    * skipping entries with the same name and number.
    * @param context - used to reach the content resolver.
    * @param filterStr - LIKE pattern for the phone number.
    * @return ArrayList<Contact> - all contacts matching the filterStr string.
    */
    public static ArrayList<Contact> queryContacts(Context context, String filterStr) {

        ArrayList<Contact> matches = new ArrayList<Contact>();
        String number = "";
        String name = "";
        long id = -1;

        Uri uri = Phone.CONTENT_URI;
        String[] requestedFields = new String[] {
            Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER
        };

        String standardPrefixNumber = filterStr;
        String prefixNumber = filterStr;
        // A leading "%" also tries the number with the CountryCode setting prefixed: with filter
        // "%555%" and code 1, the second pattern becomes "%1555%".
        if (prefixNumber.startsWith("%")) {
            String prefix = String.valueOf(Settings2.getValue(SettingKey.CountryCode));
            prefixNumber = prefixNumber.replaceFirst("%", "");
            prefixNumber = prefix + prefixNumber;
            standardPrefixNumber = "%" + prefixNumber;
        }

        // Spaces are stripped from the stored number before matching, so "555 1234" matches
        // "%5551234%".
        String selection = "replace(" + Phone.NUMBER + ", ' ', '') LIKE ? OR replace(" + Phone.NUMBER + ", ' ', '') LIKE ?";
        // A null cursor makes getColumnIndex throw; the catch logs the exception and an empty list
        // is returned.
        Cursor c = context.getContentResolver().query(uri, requestedFields, selection,
                new String[] {filterStr, standardPrefixNumber}, null);
        try {

            int idIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            if (c.moveToFirst()) {
                do {
                    id = c.getLong(idIndex);
                    name = c.getString(nameIndex);
                    number = c.getString(phoneIndex);
                    Contact match = new Contact(id, name, number);

                    // Linear scan of the matches so far; a row is skipped only when both the name
                    // and the normalized number equal an earlier entry.
                    boolean alreadyInList = false;
                    for (Contact contact : matches) {
                        if (match.getName().equals(contact.getName())) {
                            if (Session.normalizePhoneNumber(match.getNumber()).equals(Session.normalizePhoneNumber(contact.getNumber()))) {
                                alreadyInList = true;
                                break;
                            }
                        }
                    }
                    if (!alreadyInList) {
                        matches.add(match);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception err) {
            Session.logException("AbbeyContactFilter", "Exception", err);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return matches;
    }

    /**
     * The worker thread only posts the debounced message; the query itself runs later on
     * searchHandler's thread.
     */
    class ContactSearchTask extends AsyncTask {

        protected Context context;

        ContactSearchTask(Context context) {
            this.context = context;
        }

        protected Integer searchInBackground(String... args) {
            String filterString = args[0];
            sendDelayedSearch(filterString);
            return null;
        }

        /**
         * Runs right after the message is posted, so any progress dialog closes before the delayed
         * query starts.
         */
        protected void finishSearch(Integer matchCount) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onPostExecute(matchCount);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return searchInBackground((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSearch((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * A filter of 0 or 1 character gives an empty list and leaves resultCount unchanged. Longer
     * filters are wrapped in "%" for a substring match and sorted by Contact's natural order.
     */
    protected void updateSuggestions(Context context, String filter) {
        ArrayList<Contact> matches = new ArrayList<Contact>();
        // For example "ab" becomes "%ab%", a substring match anywhere in the space-stripped
        // number.
        if (filter.length() > 1) {
            if (filter != null && filter.equalsIgnoreCase("")) {
                filter = "";
            } else {
                filter = "%" + filter + "%";
            }
            matches = queryContacts(context, filter);
            Collections.sort(matches);
            resultCount = matches.size();
        }

        // A new adapter is installed every time, so a short filter clears the list.
        adapter = new ContactAdapter(context, matches);
        resultList.setAdapter(adapter);

        // Cancels any pending post that would show the progress dialog now that results are in.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(showProgressRunnable);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    protected final Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog is not shown for a finishing Activity, since showing a window on a
            // finishing Activity fails.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
            }
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that builds the view, so messages are
     * handled there and the view updates run on that thread.
     */
    protected final Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Reads the input as it is when the message arrives rather than msg.obj, so the query
            // always uses the latest text; "+15551234" becomes "15551234".
            filterText = filterInput.getText().toString().replace("+", "");
            filterText = Session.cleanFilterText(filterText);
            try {
                if (false) {
                    throw (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination) null;
                }
                updateSuggestions(context, filterText);

                onFilterUpdated();
            } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination err) {
                // Failures while refreshing the suggestions are ignored.
            }
        }
    };

    /**
    * Set the filter text, and position the cursor.
    * @param newText - text to show in the filter input.
    */
    public void setFilterText(String newText) {
        // The name is cleared because edited text no longer belongs to a chosen contact.
        nameView.setText("");
        filterInput.setText(newText);
        // deleteChar can leave the position at -1, so it is raised to 0 before setSelection.
        if (cursorPosition < 0) {
            cursorPosition = 0;
        }
        int len = newText.length();
        if (cursorPosition > len) {
            cursorPosition = len;
        }
        filterInput.setSelection(cursorPosition);
        // Shows the list again after selectContact has hidden it.
        resultList.setVisibility(View.VISIBLE);
    }

    public String getFilterText() {
        String text = filterInput.getText().toString();
        return text;
    }

    /**
     * Called from the worker thread; removing pending messages before queuing the new one means
     * keystrokes 100 ms apart give one search, 333 ms after the last.
     */
    protected void sendDelayedSearch(String text) {

        Message msg = Message.obtain(searchHandler, 30001, text);
        searchHandler.removeMessages(30001);
        searchHandler.sendMessageDelayed(msg, 333L);
    }

    /**
     * Removes the character before the caret: "1234" with caret 2 gives "134" and caret 1.
     */
    public void deleteChar() {
        String text = getFilterText();
        if (text.length() == 0) {
            return;
        }
        cursorPosition = filterInput.getSelectionStart();
        if (cursorPosition < 0) {
            cursorPosition = 0;
        }
        int len = text.length();
        if (cursorPosition > len) {
            cursorPosition = len;
        }
        String newText = text.substring(0, cursorPosition);
        int strLen = newText.length();
        int index = strLen - 1;
        // With the caret at 0 nothing before it is removed, the text stays the same and the
        // position drops to -1, which setFilterText clamps.
        if (index < 0) {
            index = 0;
        }
        CharSequence chrSequence = newText.subSequence(0, index);
        newText = chrSequence.toString() + text.substring(cursorPosition, text.length());
        cursorPosition--;
        setFilterText(newText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        setContactName("");
        return super.onKeyDown(keyCode, event);
    }

    public class ContactAdapter extends ArrayAdapter<Contact> {

        /**
         * One holder is shared and refilled on every getView call; it is never stored on the row,
         * so each bind repeats the view lookups.
         */
        ContactRowHolder holder = new ContactRowHolder();
        protected LayoutInflater inflater;

        public ContactAdapter(Context context, List<Contact> contacts) {
            super(context, ResourceIds.LayoutRes.suggested_contacts_list_item, contacts);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Colours from the start of the number through the end of the match: phone "5551234" with
         * filter "123" tints "555123", indexes 0 to 6.
         */
        protected void highlightMatch(TextView view, String phone) {
            Spannable highlightedText = null;
            int matchEndIndex = phone.indexOf(filterText) + filterText.length();
            // Keeps the span end within the text so setSpan gets a valid range.
            if (matchEndIndex < phone.length() + 1) {
                highlightedText = Spannable.Factory.getInstance().newSpannable(phone);
                highlightedText.setSpan(new ForegroundColorSpan(highlightColor), 0, matchEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(highlightedText);
            }
        }

        protected void selectContact(String phone, String name) {
            nameView.setText(name);
            // Clearing and then appending leaves the caret after the number; both edits trigger
            // the text watcher and therefore a new search.
            filterInput.setText("");
            filterInput.append(phone);
            resultList.setVisibility(View.INVISIBLE);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            // Only a null row is inflated; recycled rows are rebound with this position's data.
            if (row == null) {
                row = inflater.inflate(ResourceIds.LayoutRes.suggested_contacts_list_item, parent, false);
            }
            holder.rowLayout = (RelativeLayout) row.findViewById(ResourceIds.IdRes.linearLayoutContact);
            holder.displayNameView = (TextView) row.findViewById(ResourceIds.IdRes.textViewDisplayName);
            holder.phoneView = (TextView) row.findViewById(ResourceIds.IdRes.textViewPhoneNumber);
            holder.contactIdView = (TextView) row.findViewById(ResourceIds.IdRes.textViewContactId);
            holder.avatarView = (ImageView) row.findViewById(ResourceIds.IdRes.imageViewContact);
            holder.userIconView = (ImageView) row.findViewById(ResourceIds.IdRes.imageViewUser);

            final Contact contact = getItem(position);
            final long imageId = contact.getId();
            final String name = contact.getName();
            // The space-free number is what is displayed, highlighted and written into the input
            // on tap.
            final String phone = contact.getNumber().replace(" ", "");

            holder.avatarView.setTag("R" + new Random(System.currentTimeMillis()));
            // A name-based avatar shows at once; ContactPhotoLoader then loads the contact photo
            // for this id into the same view in the background.
            holder.avatarView.setImageBitmap(Session.getAvatarForName(name));

            try {
                new ContactPhotoLoader(AppContext.getInstance(), holder.avatarView).execute(new Long[] {imageId});
            } catch (Exception err) {
                Session.logMessage("AbbeyContactFilter", "Failed to call bitmap loader task. " + err);
            }

            holder.userIconView.setVisibility(View.INVISIBLE);

            if (imageId > -1) {
                if (StringUtils.isPhoneNumber(phone)) {
                    try {
                        Long.parseLong(Session.extractDigits(phone));
                    } catch (Exception err) {
                    }
                }
            }

            holder.contactIdView.setText(imageId + "");
            holder.displayNameView.setText(name);
            holder.phoneView.setText(phone);
            highlightMatch(holder.phoneView, phone);

            // The listener is replaced on every bind so a recycled row selects its current
            // contact.
            holder.rowLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectContact(phone, name);
                }
            });

            return row;
        }

        @Override
        public int getItemViewType(int position) {
            return ContactsFragment.ViewType.LIST_ITEM.ordinal();
        }

        /**
         * getItemViewType returns one of these ordinals, so the type stays below this count as
         * ArrayAdapter requires.
         */
        @Override
        public int getViewTypeCount() {
            return ContactsFragment.ViewType.values().length;
        }

        public class ContactRowHolder {
            public RelativeLayout rowLayout;
            public TextView displayNameView;
            public TextView phoneView;
            public TextView contactIdView;
            public ImageView avatarView;
            public ImageView userIconView;
        }
    }
}
