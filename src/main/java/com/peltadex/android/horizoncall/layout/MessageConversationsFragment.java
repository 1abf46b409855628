/*
 * Shows the signed-in user's message conversations as a filterable list, with a floating menu of
 * shortcuts for starting new messages, photos, videos, files or locations. onCreateView stores its
 * views in static fields. The filter's text watcher, onResume, UpdateScreen and the delete
 * confirmation each lead to ReadConversations. ReadConversations opens the database, queries Chats
 * joined to Groups (narrowed by SearchConversations when filter text is present), hands the cursor
 * to ConversationsAdapter and switches between the list and the two empty-state labels. onCreate
 * must run before rows are bound, because it fills the static drawables and strings the adapter
 * uses.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncall.asynctask.DownloadTask;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.MenuPopupItem;
import com.peltadex.android.horizoncall.support.StartType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MessageConversationsFragment extends ListFragment
{

    /**
     * Localised texts loaded in onCreate and held statically, so the static adapter and its delete
     * dialog can use them without a fragment reference.
     */
    private static String Error_Download_Failed;
    public static String Text_Delete_Conversation;
    public static String Text_Delete;
    public static String Text_Cancel;
    
    /**
     * WHERE-clause prefix used as a sentinel: SearchConversations returns it when no message
     * matches, and ReadConversations compares against it to choose which empty-state label to
     * show.
     */
    protected static final String NO_SEARCH_REULTS = " GroupID=-1 AND ";

    final static String logTag = MessageConversationsFragment.class.getName();

    /**
     * Views from the most recent onCreateView, kept static so static methods such as
     * ReadConversations, UpdateScreen and ToggleShowSearch can reach them; they stay null until a
     * view has been created.
     */
    protected static ListView listViewConversations = null;
    protected static TextView textViewNoConversations;
    protected static TextView textViewNoSearchResults;
    /**
     * Set in onCreate; supplies the input-method service, the adapter's context, the dialog
     * context and the date formatting context.
     */
    protected static Activity activity;
    /**
     * Shared database helper and handle, reopened by both SearchConversations and
     * ReadConversations and closed in ReadConversations' finally block, onPause and onStop.
     */
    protected static AppDb appDb = null;
    protected static SQLiteDatabase db = null;
    protected static TextView textViewNewMessages;

    protected static String constraint = "";

    protected static EditText editTextFilter;
    
    protected static LinearLayout linearLayoutFilter;
    
    protected static LinearLayout linearLayoutFloatingMenu;

    /**
     * Placeholder images set on each row before any contact photo loads.
     */
    protected static Drawable defaultContact;
    protected static Drawable defaultGroup;
    protected static Drawable appIcon;

    /**
     * Correlated subquery: for each Chats row, it picks the text of the newest Messages row with
     * the same GroupID, and it becomes column 9 of the conversation query.
     */
    protected static final String messageSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Message") + 
            " FROM Messages" + 
            " WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + 
            AppDb.GetTableColumn("Chats", "GroupID") + 
            " ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";

    /**
     * Same correlated lookup as messageSelect, but returning the newest message's Type; it becomes
     * column 10, which bindView uses to choose the preview text.
     */
    protected static final String typeSelect = "SELECT " + AppDb.GetTableColumn("Messages", "Type") + 
            " FROM Messages" + 
            " WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + 
            AppDb.GetTableColumn("Chats", "GroupID") + 
            " ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";

    protected static Button buttonClearSearch;
    protected static Button buttonOptionAddContact;

    /**
     * Inflates the layout, stores its views in the static fields, and wires the filter, the clear
     * button, the floating-menu shortcuts, the empty-state label and the add-contact button; no
     * data is loaded here, that happens in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.message_conversations, container, false);

        listViewConversations = (ListView)view.findViewById(android.R.id.list);

        textViewNoConversations = (TextView)view.findViewById(R.id.textViewNoConversations);

        textViewNoSearchResults = (TextView)view.findViewById(R.id.textViewNoSearchResults);
        
        listViewConversations.setTextFilterEnabled(true);
        listViewConversations.requestFocus();

        textViewNewMessages = (TextView)view.findViewById(R.id.textViewNewMessages);

        buttonOptionAddContact = (Button)view.findViewById(R.id.buttonOptionAdd);
        
        linearLayoutFloatingMenu = (LinearLayout)view.findViewById(R.id.linearLayoutFloatingMenu);

        // Declared final so the popup click listeners below can call HideOptions once a choice is
        // made.
        final FloatingMenu floatingMenu = new FloatingMenu(getActivity(), view, linearLayoutFloatingMenu);
        floatingMenu.ConfigureMenu(
                true,
                true,
                true,
                true,
                true,
                false,
                false,
                true,
                false
                );
        
        linearLayoutFilter = (LinearLayout)view.findViewById(R.id.linearLayoutFilter);
        
        editTextFilter = (EditText)view.findViewById(R.id.editTextFilter);
        // Each text change re-runs the full database query through FilterConversations, so the
        // list follows the filter as it is typed.
        editTextFilter.addTextChangedListener(new TextWatcher(){
            public void  afterTextChanged(Editable editable){}
            public void beforeTextChanged (CharSequence s, int start, int count, int after){}
            public void onTextChanged (CharSequence text, int start, int before, int count){
                FilterConversations();
            }
        });
        
        buttonClearSearch = (Button)view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Setting empty text fires the text watcher, which reloads the unfiltered list.
                editTextFilter.setText("");               
            }
        });
        
        // Each direct shortcut opens the message screen with an empty number, and only the start
        // type differs between them.
        floatingMenu.getButtonOptionMessage().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.ShowMessageActivity("",StartType.MESSAGE,null,null,StartType.ANONYMOUS_ON);
            }
        });

        floatingMenu.getButtonOptionSMS().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.ShowMessageActivity("",StartType.SMS,null,null,StartType.ANONYMOUS_ON);
            }
        });

        floatingMenu.getButtonOptionVoicemail().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.ShowMessageActivity("",StartType.VOICEMAIL,null,null,StartType.ANONYMOUS_ON);
            }
        });

        floatingMenu.getButtonOptionCamera().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Popup positions map to start types in menuClickListener: 0 takes a picture, 1
                // records a video, so the order of listItems must match the branches below.
                List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();

                MenuPopupItem cameraItem = new MenuPopupItem("",R.layout.button_menu_camera);
                MenuPopupItem videoItem = new MenuPopupItem("",R.layout.button_menu_video);
                listItems.add( cameraItem );
                listItems.add( videoItem );

                AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int clickedPosition = position;
                        if( clickedPosition == 0 ) {
                            MainActivity.ShowMessageActivity("",StartType.TAKE_PICTURE,null,null,StartType.ANONYMOUS_ON);
                        } else if ( clickedPosition == 1 ) {
                            MainActivity.ShowMessageActivity("",StartType.TAKE_VIDEO,null,null,StartType.ANONYMOUS_ON);
                        }
                        floatingMenu.HideOptions();
                    }
                };

                floatingMenu.ShowOptions(getActivity(),
                        R.id.buttonOptionCamera,
                        listItems,
                        menuClickListener,
                        2   );
            }
        });

        floatingMenu.getButtonOptionGallery().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Reuses the camera and video item layouts, but position 0 maps to SELECT_PICTURE
                // and position 1 to SELECT_VIDEO.
                List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();

                MenuPopupItem cameraItem = new MenuPopupItem("",R.layout.button_menu_camera);
                MenuPopupItem videoItem = new MenuPopupItem("",R.layout.button_menu_video);
                listItems.add( cameraItem );
                listItems.add( videoItem );

                AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int clickedPosition = position;
                        if( clickedPosition == 0 ) {
                            MainActivity.ShowMessageActivity("",StartType.SELECT_PICTURE ,null,null,StartType.ANONYMOUS_ON);
                        } else if ( clickedPosition == 1 ) {
                            MainActivity.ShowMessageActivity("",StartType.SELECT_VIDEO,null,null,StartType.ANONYMOUS_ON);
                        }
                        floatingMenu.HideOptions();
                    }
                };

                floatingMenu.ShowOptions(
                        getActivity(),
                        R.id.buttonOptionGallery,
                        listItems,
                        menuClickListener,
                        3 );
            }
        });

        floatingMenu.getButtonOptionSendFile().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Four items whose positions 0 to 3 map to selecting a picture, a video, a file,
                // or getting a location; any other position only hides the popup.
                List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();

                MenuPopupItem galleryItem = new MenuPopupItem("",R.layout.button_menu_gallery);
                MenuPopupItem videoItem = new MenuPopupItem("",R.layout.button_menu_video_gallery);
                MenuPopupItem attachItem = new MenuPopupItem("",R.layout.button_menu_attach);
                MenuPopupItem locationItem = new MenuPopupItem("",R.layout.button_menu_location);

                listItems.add( galleryItem );
                listItems.add( videoItem );
                listItems.add( attachItem );
                listItems.add( locationItem );

                AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int clickedPosition = position;
                        if( clickedPosition == 0 ) {
                            MainActivity.ShowMessageActivity("",StartType.SELECT_PICTURE, null, null,StartType.ANONYMOUS_ON);
                        } else if ( clickedPosition == 1 ) {
                            MainActivity.ShowMessageActivity("",StartType.SELECT_VIDEO,null,null,StartType.ANONYMOUS_ON);
                        } else if (clickedPosition == 2) {
                            MainActivity.ShowMessageActivity("",StartType.SELECT_FILE,null, null,StartType.ANONYMOUS_ON);
                        } else if (clickedPosition == 3) {                        
                            MainActivity.ShowMessageActivity("",StartType.GET_LOCATION,null, null,StartType.ANONYMOUS_ON);
                        }
                        floatingMenu.HideOptions();
                    }
                };

                floatingMenu.ShowOptions(
                        getActivity(),
                        R.id.buttonOptionSendFile,
                        listItems,
                        menuClickListener,
                        4 );
            }
        });

        // Tapping the no-conversations label asks MainActivity to switch to tab index 2.
        textViewNoConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.SwitchTab(2);
            }
        });
        
        

        buttonOptionAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddContact(view);
            }
        });
        

        return view;
    }
    
    /**
     * Null-safe, so it returns false before onCreateView has run; it checks only for GONE, so an
     * INVISIBLE bar counts as visible.
     */
    public static boolean IsSearchVisible(){
        return linearLayoutFilter != null && linearLayoutFilter.getVisibility() != LinearLayout.GONE;
    }
    
    /**
     * Does nothing before the filter exists; it toggles with SHOW_FORCED, so calling it while the
     * keyboard is already up would hide it.
     */
    protected static void ShowKeyboard(){
        if( editTextFilter != null ){
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    protected static void HideKeyboard(){
        if( editTextFilter != null ){
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
        }
    }
    
    /**
     * Returns true when it opened the search bar and false when it closed it. Opening first hides
     * the dialpad, the search-time icons and any open user options, then animates the bar in,
     * focuses the filter and raises the keyboard. Closing leaves the filter text as it is, so the
     * list stays filtered.
     */
    public static boolean ToggleShowSearch(){
        boolean ret = false;
        if( !IsSearchVisible() ){
            MainActivity.HideDialpadIfVisible();
            MainActivity.HideIconsDuringSearch();
            if( MainActivity.IsUserOptionsVisible() ){
                MainActivity.HideUserOptions();
            }
            // The animation is started before the visibility change, so the bar animates in as it
            // appears.
            linearLayoutFilter.startAnimation( MainActivity.AnimShowSearch );
            linearLayoutFilter.setVisibility( View.VISIBLE );
            editTextFilter.requestFocus();
            ShowKeyboard();        
            ret = true;
        } else {
            linearLayoutFilter.startAnimation( MainActivity.AnimHideSearch );
            linearLayoutFilter.setVisibility( View.GONE );
            HideKeyboard();
            MainActivity.ShowIconsAfterSearch();
        }
        return ret;
    }
    
    /**
     * Fires the text watcher and so reloads the list; it needs onCreateView to have run, because
     * editTextFilter is used without a null check.
     */
    public static void ClearSearch(){
        editTextFilter.setText("");
    }
    
    /**
     * Delegates to AddContact.
     */
    public void ClickOptionMessage(View view){
        AddContact( view );
    }
    
    /**
     * Opens the system contact-insert screen, unless a call is in progress; the result returns
     * under Session.PICK_CONTACT_CODE.
     */
    protected void AddContact(View view){
        if( !Session.IsCallInProgress() ){
            // Marked before the handler check, so contacts are flagged as changed even when no app
            // can handle the insert intent.
            Session.contactsChanged = true;
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(Contacts.CONTENT_TYPE); 
            if( MainActivity.CanHandleIntent(intent) ){
                startActivityForResult(intent, Session.PICK_CONTACT_CODE);
            }
        }                
    }

    /**
     * Captures the activity and loads the placeholder drawables and dialog texts into the static
     * fields the adapter and dialogs read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        activity = this.getActivity();
        defaultContact = this.getResources().getDrawable(R.drawable.default_avatar);
        defaultGroup = this.getResources().getDrawable(R.drawable.group_white);
        appIcon = this.getResources().getDrawable(R.drawable.icon_app);
        
        Text_Delete_Conversation = this.getResources().getString(R.string.Text_Delete_Conversation);
        Text_Delete = this.getResources().getString(R.string.Text_Delete);
        Text_Cancel = this.getResources().getString(R.string.Text_Cancel);
        Error_Download_Failed = this.getResources().getString(R.string.Error_Download_Failed);
        
    }
    
    /**
     * The filter text itself is read inside ReadConversations, so this only triggers a reload.
     */
    protected void FilterConversations(){
        ReadConversations();
    }

    /**
     * Looks up a conversation by the key "00" and deletes it when an id above -1 is found;
     * onResume calls this before reloading, so that conversation does not appear in the list.
     */
    protected void RemoveTemporaryConversation(){
        long temporaryID = Session.GetConversationId("00");
        if( temporaryID > -1 ){
            Session.DeleteConversationFromDb(temporaryID);                    
        }
    }

    /**
     * Order matters: update the new-message count, drop the temporary conversation, reload the
     * list, then keep the soft keyboard hidden when the screen returns.
     */
    @Override
    public void onResume()
    {
        
        super.onResume();
        if( textViewNewMessages != null && ServerHub.userInfo != null ){
            textViewNewMessages.setText(""+
                    ServerHub.userInfo.GetMessageCount());
        }
        RemoveTemporaryConversation();
        FilterConversations();
        
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Releases the current cursor and database, matching the cleanup in onPause.
     */
    @Override
    public void onStop() {
        
        if( conversatsionsCursor != null )
        {
            conversatsionsCursor.close();
        }
        if( db != null && db.isOpen() )
        {
            db.close();
        }
        // Nulling the adapter means a later UpdateScreen notifies only an adapter built by a fresh
        // ReadConversations.
        conversationsAdapter = null;
        super.onStop();
    }

    /**
     * Shows the login error when the session is not logged in.
     */
    public void ShowContact(String contactId, String name)
    {
        if( !Session.IsLoggedIn() ){
            ShowMessageWithOk( MainActivity.Error_Login );
        }
    }

    /**
     * Requires a logged-in session; any exception thrown while starting the DownloadTask is logged
     * and shown to the user as the download-failed message.
     */
    public void DownloadMessage(){

        if( !Session.IsLoggedIn() ){
            ShowMessageWithOk( MainActivity.Error_Login  );
            return;
        }
        try {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.Execute();
        } catch (Exception ex) {        
            Session.logMessage(logTag,"Download Failed", ex);
            ShowMessageWithOk( Error_Download_Failed );
        }
    }

    /**
     * Static entry point for refreshing the list from outside the fragment. A non-null
     * textViewNoConversations is taken as proof that the view exists, and exceptions are logged,
     * not thrown.
     */
    public static void UpdateScreen() {

        try {
            if( textViewNoConversations != null ){
                ReadConversations();
                if( conversationsAdapter != null ){
                    conversationsAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {        
            Session.logMessage(logTag,"Exception updating screen", ex);
        }
    }
    
    /**
     * Returns a WHERE prefix listing every group with a message containing the search text, for
     * example group ids 3 and 7 give " (GroupID=3 OR GroupID=7) AND ", or NO_SEARCH_REULTS when
     * nothing matches.
     */
    protected static String SearchConversations( String search ) {
        String ret = NO_SEARCH_REULTS;

        // Opens its own database handle and overwrites the shared appDb and db fields, so
        // ReadConversations' finally block closes this handle.
        appDb = new AppDb();
        db = appDb.getWritableDatabase();

        // the search text is bound as a parameter rather than concatenated into the SQL
        String select = "SELECT "
        + "DISTINCT "
        + "GroupID"
        + " FROM "
        + "Messages"
        + " WHERE lower("
        + "Message"
        + ") LIKE lower(?)";

        // Wildcards on both sides, with lower() applied to both operands, make this a
        // case-insensitive substring match: "Hi" matches "say hi there".
        Cursor cursor = db.rawQuery(select, new String[] { "%" + search + "%" });
        int count = cursor.getCount();
        // Each id is appended as "GroupID=n", followed by " OR " or, after the last id, by ") AND
        // ", so the result ends ready for the next condition.
        String ids = " (";
        if( count != 0 ) {
            for( int i = 0; i < count; i++ ){
                cursor.moveToNext();
                int id = cursor.getInt(0);
                ids = ids + "GroupID=" + id;
                if( i == count -1 ){
                    ids = ids + ") AND ";
                } else {
                    ids = ids + " OR ";
                }                    
            }
            ret = ids;
        }
        return ret;
    }

    /**
     * Rebuilds the conversation list from the database. An empty filter lists all of the user's
     * chats; otherwise the chats are first narrowed to groups whose messages match the text.
     * Newest chats come first. The empty-state labels are switched to match the result.
     */
    @SuppressWarnings("deprecation")
    protected static void ReadConversations() {

        String filter = NO_SEARCH_REULTS;
        String select = "";

        try {           

            // Detaching first means a failing query leaves the list without an adapter, not
            // showing the previous result.
            listViewConversations.setAdapter(null);

            appDb = new AppDb();
            db = appDb.getWritableDatabase();       
            String search = editTextFilter.getText().toString();

            // toString never returns null, so in practice only the empty check decides which query
            // is built.
            if( search != null && search.equalsIgnoreCase("")){
                // Restricts the chats to those whose UserID is the _id of the Users row whose
                // Number equals the stored UserExt preference.
                String sqlSelectExtension = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt);
                // Column order is the contract bindView reads by index: 0 UserID, 1 GroupID, 2
                // Date, 3 NewTextMessages, 4 NewVoicemails, 5 UnsentMessages, 6 UseSMS, 7
                // Groups._id, 8 Groups.Number, 9 last message text, 10 last message type.
                select = "SELECT " +
                        AppDb.GetTableColumn("Chats","UserID") + ", " +
                        AppDb.GetTableColumn("Chats","GroupID") + ", " +
                        AppDb.GetTableColumn("Chats","Date") + ", " +
                        AppDb.GetTableColumn("Chats","NewTextMessages") + ", " +
                        AppDb.GetTableColumn("Chats","NewVoicemails") + ", " +
                        AppDb.GetTableColumn("Chats","UnsentMessages") + ", " +
                        AppDb.GetTableColumn("Chats","UseSMS") + ", " +
                        AppDb.GetTableColumn("Groups","_id") + ", " +
                        AppDb.GetTableColumn("Groups","Number") + ", " +
                        "(" + messageSelect + "), " + 
                        "(" + typeSelect + ")" +
                        " FROM Chats, Groups" + 
                        " WHERE " + AppDb.GetTableColumn("Chats","UserID") + 
                        " IN (" + sqlSelectExtension + ")" +
                        " AND " + AppDb.GetTableColumn("Chats","GroupID") + 
                        "=" + AppDb.GetTableColumn("Groups","_id") + 
                        " ORDER BY " +
                        AppDb.GetTableColumn("Chats","Date") + 
                        " DESC;";

            } else {
                // The returned prefix is inserted directly after WHERE, so it must end in " AND ";
                // both values SearchConversations can return do.
                filter = SearchConversations(search);

                String sqlSelectExtension = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt);
                select = "SELECT " +
                        AppDb.GetTableColumn("Chats","UserID") + ", " +
                        AppDb.GetTableColumn("Chats","GroupID") + ", " + 
                        AppDb.GetTableColumn("Chats","Date") + ", " +
                        AppDb.GetTableColumn("Chats","NewTextMessages") + ", " +
                        AppDb.GetTableColumn("Chats","NewVoicemails") + ", " +
                        AppDb.GetTableColumn("Chats","UnsentMessages") + ", " +
                        AppDb.GetTableColumn("Chats","UseSMS") + ", " +
                        AppDb.GetTableColumn("Groups","_id") + ", " +
                        AppDb.GetTableColumn("Groups","Number") + ", " +
                        "(" + messageSelect + "), " +
                        "(" + typeSelect + ")" +
                        " FROM Chats, Groups" + 
                        " WHERE " + filter + 
                        AppDb.GetTableColumn("Chats","UserID") + 
                        " IN (" + sqlSelectExtension + ")" +
                        " AND " + AppDb.GetTableColumn("Chats","GroupID") + 
                        "=" + AppDb.GetTableColumn("Groups","_id") + 
                        " ORDER BY " +
                        AppDb.GetTableColumn("Chats","Date") + 
                        " DESC;";
            }
            
            // Held in the static field so onPause and onStop can close it.
            conversatsionsCursor = db.rawQuery(select, null);
            
            if( conversatsionsCursor != null && conversatsionsCursor.getCount() > 0 )
            {
                listViewConversations.setVisibility(View.VISIBLE);
                textViewNoConversations.setVisibility(View.GONE);
                textViewNoSearchResults.setVisibility(View.GONE);
                
                conversationsAdapter = new ConversationsAdapter( activity, conversatsionsCursor );

                listViewConversations.setAdapter(conversationsAdapter);
                
            } else {
                listViewConversations.setVisibility(View.GONE);
                // Must run here, while db is still open, because the finally block closes it.
                int count = GetNumberOfConversations();                
                // If the filter is still the sentinel and chats exist, the no-search-results label
                // is shown; otherwise the no-conversations label is. For example, a search
                // matching no message with 5 chats stored gives the no-search-results label. An
                // empty search that finds none of this user's chats while other chats exist also
                // lands in that branch.
                if( filter.equalsIgnoreCase(NO_SEARCH_REULTS) && count != 0 ){
                    textViewNoConversations.setVisibility(View.GONE);
                    textViewNoSearchResults.setVisibility(View.VISIBLE);
                } else {
                    textViewNoConversations.setVisibility(View.VISIBLE);
                    textViewNoSearchResults.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the views keep whatever visibility was set
            // before the failure.
            Session.logMessage(logTag,"Messages Table error!", ex);
        }
        finally { 
            if( db != null && db.isOpen() )
            {
                db.close();
            }
            if( appDb != null )
            {
                appDb.close();
            }
        }
    }      
    
    /**
     * Precondition: the shared db must be open. It counts every Chats row, not only the current
     * user's.
     */
    protected static int GetNumberOfConversations() {
        int ret = 0;
        String select = "SELECT Count(*) FROM Chats";
        Cursor cursor = db.rawQuery(select, null);
        cursor.moveToFirst();
        ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }  
    
    /**
     * Drops focus and hides the keyboard before releasing the cursor, the database and the helper,
     * so nothing stays open while the fragment is paused.
     */
    @Override
    public void onPause()
    {
        editTextFilter.clearFocus();
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        HideKeyboard();
        if( conversatsionsCursor != null && !conversatsionsCursor.isClosed() )
        {
            conversatsionsCursor.close();
        }
        if( db != null && db.isOpen() )
        {
            db.close();
        }
        if( appDb != null )
        {
            appDb.close();
        }
        super.onPause();
    }

    /**
     * Shows a message in a dialog with centred text; the OK button only dismisses it, and the
     * method always returns true.
     */
    public boolean ShowMessageWithOk(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView tv = new TextView(activity);
        tv.setText( message );
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(tv);
        builder.setPositiveButton(MainActivity.Text_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
        return true;
    }

    /**
     * Cursor and adapter from the latest ReadConversations, shared with onPause, onStop and
     * UpdateScreen.
     */
    protected static Cursor conversatsionsCursor = null;
    protected static ConversationsAdapter conversationsAdapter = null;
    
    /**
     * Binds one conversation row per cursor row, reading the columns by index in the order
     * ReadConversations selects them.
     */
    public static class ConversationsAdapter extends CursorAdapter
    {

        protected LayoutInflater layoutInflater;
        /**
         * simpleDateFormatter parses stored dates only after FormatDate turns every colon into a
         * dash, so a time stored as HH:mm:ss is read as HH-mm-ss.
         */
        protected final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
        protected final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        protected final TimeZone defaultTimezone = TimeZone.getDefault();
        
        protected final Locale defaultLocale = Locale.getDefault();
        protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss", defaultLocale );

        /**
         * Both calendars are reused on every bind; today holds the moment the adapter was created,
         * and ReadConversations builds a new adapter on each reload.
         */
        Calendar calendarDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        public ConversationsAdapter(Context context, Cursor cursor){
            // The third argument turns on the CursorAdapter's auto-requery.
            super(context, cursor,true);
            layoutInflater = LayoutInflater.from(context);
            shortFormat.setTimeZone(defaultTimezone);
            longFormat.setTimeZone(defaultTimezone);
        }

        /**
         * Caches each row's child views so bindView avoids repeated findViewById calls on recycled
         * rows.
         */
        public class ViewHolder{
            protected ImageView imageViewContact;
            protected TextView textViewContactId;
            protected TextView textViewContactPhoneNumber;
            protected TextView textViewContactDisplayName;
            protected TextView textViewLastMessage;
            protected TextView textViewTimeStamp;
            protected TextView textViewUnreadCount;
            protected TextView textViewUnsentCount;
            protected LinearLayout linearLayoutUnread;
            protected LinearLayout linearLayoutUnsent;                        
        }

        /**
         * Inflates a row and attaches a ViewHolder as its tag; bindView relies on this tag being
         * present.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = layoutInflater.inflate(R.layout.message_conversations_list_item, parent, false);

            ConversationsAdapter.ViewHolder holder = new ConversationsAdapter.ViewHolder();

            holder.textViewContactId = (TextView)view.findViewById(R.id.textViewContactId);
            holder.textViewContactPhoneNumber = (TextView)view.findViewById(R.id.textViewContactPhoneNumber);
            holder.textViewContactDisplayName = (TextView)view.findViewById(R.id.textViewContactDisplayName);
            holder.textViewLastMessage = (TextView)view.findViewById(R.id.textViewLastMessage);
            holder.imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);
            holder.linearLayoutUnread = (LinearLayout)view.findViewById(R.id.linearLayoutUnread);
            holder.linearLayoutUnsent = (LinearLayout)view.findViewById(R.id.linearLayoutUnsent);
            holder.textViewUnreadCount = (TextView)view.findViewById(R.id.textViewUnreadCount);
            holder.textViewUnsentCount = (TextView)view.findViewById(R.id.textViewUnsentCount); 
            holder.textViewTimeStamp = (TextView)view.findViewById(R.id.textViewTimeStamp);     

            view.setTag(holder);                        
            return view;
        }

        /**
         * Fills a row: avatar, display name, number, timestamp, last-message preview and badges,
         * then attaches click-to-open and long-press-to-delete handlers.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ConversationsAdapter.ViewHolder holder = (ConversationsAdapter.ViewHolder)view.getTag();

            // Indexes follow the column order built in ReadConversations; column 7, Groups._id,
            // serves as the conversation id for deletion.
            final String date = cursor.getString(2);
            int newTextMessageCount = cursor.getInt(3);
            int newVoicemailCount = cursor.getInt(4);
            int unSentMessageCount = cursor.getInt(5);
            
            final long id = cursor.getLong(7);
            final String number = cursor.getString(8);
            String lastMessage = cursor.getString(9);
            int messgeType = cursor.getInt(10);
            String name = null;

            // Group numbers get the group placeholder and others the contact placeholder; the same
            // drawable is later passed to the photo loader.
            Drawable contact = defaultContact;
            if( GroupTextMessage.IsGroupMessage(number)){
                contact = defaultGroup;
            } 
            holder.imageViewContact.setImageDrawable(contact);

            // The looked-up id is stored in NumberIDMap, so later binds of the same number skip
            // the lookup.
            Long contactId = Session.GetCachedID(number);
            if( contactId == null ){
                contactId = Session.GetContactIdFromPhoneNumber(number);        
                Session.NumberIDMap.put(number, contactId);
            }

            // prefer the conversation's own sender name, then the cached or looked-up contact name
            name = Session.GetConversationFrom(number);

            // Falls back to the cached name, then to a phone-number lookup whose result is stored
            // in NumberNameMap.
            if( name == null || name.equalsIgnoreCase("") ) {
                name = Session.GetCachedName(number);
                if(name == null)
                {
                    name = Session.GetNameFromPhoneNumber(number);
                    Session.NumberNameMap.put(number, name);
                }
            }

            // Numbers with this prefix always show the app icon, and no contact photo is loaded
            // for them.
            if( number.startsWith("009991") ){
                holder.imageViewContact.setImageDrawable(appIcon);
            } else {
                if( contactId > -1 ){
                    // Each bind gives the image view a fresh tag before the asynchronous photo
                    // loader starts on it.
                    holder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
                    BitmapLoaderTask bitmapLoader = new BitmapLoaderTask(activity, holder.imageViewContact, contact );
                    bitmapLoader.Execute(contactId);
                }                        
            }

            // Only a leading "00" is replaced, so a name such as "00441234" is shown as "+441234".
            if( name != null && name.startsWith("00")){
                name = name.replaceFirst("00", "+");
            }

            holder.textViewContactPhoneNumber.setText(number);
            holder.textViewContactDisplayName.setText(name);

            holder.textViewTimeStamp.setText( FormatDate( date ) );

            // Types 0 and 2 show the message text, 1 a bracketed voicemail label, 3 and 4 an image
            // label, 5 a video label and 9 a file label; any other type leaves the view's previous
            // text.
            if( messgeType == 0 || messgeType == 2 ){
                holder.textViewLastMessage.setText( lastMessage );
            } else if( messgeType == 1 ){
                holder.textViewLastMessage.setText( Convert.EncloseInSquareBrackets(AppStrings.Text_Voicemail) );
            } else if( messgeType == 3 ||
                    messgeType == 4 ){
                holder.textViewLastMessage.setText( Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE) );
            } else if( messgeType == 5 ){
                holder.textViewLastMessage.setText( Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO) );
            } else if( messgeType == 9 ){
                holder.textViewLastMessage.setText( Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE) );
            }

            // New voicemails count toward the unread badge: 2 texts plus 1 voicemail show 3.
            ShowMessageStatus( holder, newTextMessageCount + newVoicemailCount, unSentMessageCount );

            // Opens the conversation for this number and passes the current filter text along.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        String searchString = editTextFilter.getText().toString();                       
                        MainActivity.ShowMessageActivity(number,StartType.NONE, null, searchString,StartType.ANONYMOUS_OFF);
                    } catch (Exception ex) {        
                        Session.logMessage(logTag,"Error Selecting Contact",ex);
                    }
                }
            });
            
            // A long press asks for confirmation before the conversation is deleted.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                
                final DialogInterface.OnClickListener deleteChatClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The list is reread only when the deletion reports success; Cancel
                            // does nothing.
                            if( Session.DeleteConversationFromDb(id) ){
                                ReadConversations();
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }
                    }
                };
                
                @Override
                public boolean onLongClick(View clickedView) {
                    
                    // The dialog uses the MainActivity instance as its context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                    builder.setMessage(Text_Delete_Conversation)
                    .setPositiveButton(Text_Delete, deleteChatClickListener)
                    .setNegativeButton(Text_Cancel, deleteChatClickListener).show();
                    
                    return true;
                }
            });
            
        }
        
        /**
         * Turns a stored timestamp into display text: the time alone for today, otherwise an
         * abbreviated month and day with no year. The value is shifted by the default zone's
         * offset at that instant, so with a one-hour offset a stored 09:30 shows as 10:30. On any
         * parse failure the input is returned with its colons already turned into dashes; a null
         * input ends in the catch and returns null.
         */
        protected String  FormatDate( String date ){
            
            String ret;

            try{
                date = date.replace(":", "-");
                Date sqlDate = simpleDateFormatter.parse(date);
                long milliseconds = sqlDate.getTime();
                int timeFlags = 0;
                
                if( !isToday(sqlDate) )
                {
                    timeFlags = timeFlags | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
                } else {
                    timeFlags = timeFlags | DateUtils.FORMAT_SHOW_TIME;
                }     

                ret =  DateUtils.formatDateTime(activity,( milliseconds+defaultTimezone.getOffset(milliseconds) ), timeFlags );                

            } catch (Exception ex){
                Session.logMessage( logTag,"Bad Date" );
                ret = date;
            }
            return ret;
        }

        /**
         * Compares era, year and day of year against the adapter's creation time, so rows bound
         * after midnight by an older adapter compare against the previous day.
         */
        protected boolean isToday(Date date) {
            calendarDate.setTime(date);
            if (calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) &&
                    calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {

                return true;
            }
            return false;
        }



        /**
         * Each badge is shown with its count only when the count is above zero, and hidden
         * otherwise, so recycled rows do not keep an earlier row's badge.
         */
        protected void ShowMessageStatus( ConversationsAdapter.ViewHolder holder, int unreadCount, int unsentCount ){

            if( unreadCount > 0 ){  
                holder.linearLayoutUnread.setVisibility(View.VISIBLE);
                holder.textViewUnreadCount.setText( ""+unreadCount );
            } else {
                holder.linearLayoutUnread.setVisibility(View.GONE);
            }
            
            if( unsentCount > 0 ){  
                holder.linearLayoutUnsent.setVisibility(View.VISIBLE);
                holder.textViewUnsentCount.setText( ""+unsentCount );
            } else {
                holder.linearLayoutUnsent.setVisibility(View.GONE);
            }
        }

    }
}
