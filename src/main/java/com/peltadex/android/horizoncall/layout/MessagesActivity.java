package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncall.support.GroupMembersAdapter;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncall.support.StartType;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener

{
	
	/**
	 * SetGroupMembers and DisplayGroupMembers use this reference, so it must be set before a group
	 * member update arrives.
	 */
	protected static MessagesActivity activity;
	private static final String logTag = MessagesActivity.class.getName();
	protected static AudioManager audioManager;
	protected static Button buttonBack;
	protected static Button buttonShowMenu;
	protected static Button buttonClearSearch;
	protected static EditText editTextFilterContact;
	protected static Button buttonGroupOptions;
	protected static Button buttonLeaveGroup;
	protected static Button buttonInviteToGroup;
	protected static TextView textViewInviteToGroup;
	protected static TextView textViewMessagesNumber;
	protected static TextView textViewLastSeen;
	protected static Button buttonRefreshStatus;
	protected static Button buttonDownloadMessage;
	protected static Button buttonMenu;
	protected static LinearLayout linearLayoutGroupMenu;
	protected static LinearLayout linearLayoutInviteToGroup;
	protected static LinearLayout linearLayoutFloatingMenu;
	protected static LinearLayout linearLayoutSendBar;
	protected static LinearLayout linearLayoutSendButton;
	protected static ImageView imageViewSendVideo;
	protected static ImageView imageViewSendPicture;
	protected static LinearLayout linearLayoutFilter;
	protected static ImageView imageViewIconLoudspeaker;
	protected static TextView textViewOptionLoudspeaker;

	protected static GroupMembersAdapter groupMembersAdapter;

	protected static PatchedExpandableListView expandableListGroupMembers;
	protected static MessagesAdapter messagesAdapter;
	protected static ListView listViewMessages;
	protected static EditTextWithDelete editTextMessage;
	
	protected static Drawable drawableLoudspeakerOff;
	protected static Drawable drawableLoudspeakerOn;
	protected static RelativeLayout relativeLayoutBack;
	protected static TextView textViewContactNumber;
	protected static TextView textViewContactName;
	protected static EditText editTextFilter;
	protected static FrameLayout frameLayoutBackground;
	protected static ImageView imageViewBackground;
	protected static LinearLayout linearLayoutContactInfo;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static LinearLayout linearLayoutMessages;
	protected static ScrollView linearLayoutMessagingOptions;
	protected static ImageButton imageButtonCall;
	protected static ImageView imageViewMessageContact;
	protected static LinearLayout linearLayoutOptionDeleteMessages;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	protected static LinearLayout linearLayoutSendSMS;
	protected static CheckBox checkBoxSendSMS;
	protected static TextView textViewSMSCount;
	protected static TextView textViewCharge;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static TextView textViewSendSMSText;
	protected static TextView textViewSendAttachment;

	protected static String SavedMessage;

	/** Codes for calling other activities */
	protected static final int ACTION_TAKE_PICTURE = 11001;
	protected static final int ACTION_SELECT_PICTURE = 11002;
	protected static final int ACTION_GET_MAP_LOCATION = 11003;
	protected static final int ACTION_TAKE_VIDEO = 11004;
	protected static final int ACTION_SELECT_VIDEO = 11005;
	protected static final int ACTION_PICK_FILE = 11006;
	protected static final int ACTION_SELECT_BACKGROUND = 11007;

	protected ImageButton buttonOptionCamera;
	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionAdd;
	protected ImageButton buttonOptionVideo;
	protected ImageButton buttonOptionVideoGallery;
	protected ImageButton buttonOptionMessage;
	protected ImageButton buttonOptionSMS;
	protected ImageButton buttonOptionVoicemail;
	protected ImageButton buttonOptionSendFile;

	protected Uri capturedVideoURI;
	protected GestureDetector gestureDector;
	protected Sensor proximitySensor;
	protected SensorManager sensorManager;

	/** Maximum number of pixels before scaling a large image. */
	protected static final int MAX_IMAGE_PIXEL_WIDTH = 320;

	/** Maximum number of pixels to display for a large image preview in a message to send. */
	protected static final int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;

	protected static String Text_No_Reply;
	protected static String Text_Copy_Text;
	protected static String Text_Forward;
	protected static String Text_Delete;
	protected static String Text_Cancel;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Text_Select_File;
	protected static String Error_Not_Found;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Send_Credit_To;
	protected static String Text_Units;
	protected static String Text_Delete_Message;

	protected static int ColourBlack;
	protected static int ColourWhite;
	protected static int ColourBlue;
	protected static int ColourLightBlue;
	protected static int ColourLightGrey;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreenDark;
	protected static int ColourStatusGreyDark;
	
	/** Animations */
	protected static Animation AnimShowUserOptions;
	protected static Animation AnimHideUserOptions;
	protected static Animation AnimShowSearch;
	protected static Animation AnimHideSearch;
	protected static Animation AnimHideSearchUp;
	protected static final String from = "";
	protected static final String AdFrom = "Generic Advertiser";
	protected static final String AdText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Pellentesque porttitor libero ut leo tristique porttitor. Sed consequat at augue et laoreet. Nullam consequat posuere porttitor. Sed consectetur pulvinar risus nec pellentesque. Integer convallis convallis velit, ut porttitor arcu sagittis in. Fusce fermentum odio vel arcu mattis tincidunt vel id eros. Donec vitae ante tempus, volutpat ex eu, congue leo. Nulla blandit lacus vitae fermentum aliquet. Donec at ultricies leo. Nulla ut orci quis mauris aliquam tempus vel sit amet orci. Vestibulum elementum libero non ligula molestie tincidunt. Curabitur eu sagittis velit, eget ultrices nibh.";
	public static final String AdvertNumber = "00999123";
	protected static final String ANONYMOUS_CONVERSATION = "00";

	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	protected static final String SAVE_USEREXT = "SAVE_USEREXT";
	protected static final String SAVE_FILENAME = "SAVE_FILENAME";

	public static final String ARG_USEREXT = "ARG_USEREXT";
	public static final String ARG_FILENAME = "ARG_FILENAME";
	public static final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";
	
	/**
	 * SetGroupMembers replaces this list with the caller's list instead of copying it.
	 */
	protected static List<GroupMember> groupMembers = new ArrayList<GroupMember>();
	
	private boolean checkedUserext = false;

	public static boolean IsHidden;

	protected static ProgressDialog showGroupProgressDialog;
	protected static AppDb db;

	protected static Cursor groupMembersCursor = null;
	protected static String constraint = "";
	protected static StartType startType = StartType.NONE;
	protected static String MENU_ITEM_CALL = "Call";
	protected static String MENU_ITEM_ADD_TO_CONTACTS = "AddtoContacts";
	protected static String MENU_ITEM_EDIT_CONTACT = "EditContact";
	protected static String MENU_ITEM_SEARCH = "Search";
	protected static String MENU_ITEM_LOUDSPEAKER = "Loudspeaker On/Off";
	protected static String MENU_ITEM_SET_BACKGROUND ="SetBackground";
	protected static String MENU_ITEM_CLEAR_MESSAGES = "ClearMessages";
	protected static boolean isGroupMessage = false;
	protected static boolean isAnonymousConversation = false;
	protected static AbbeyContactFilter abbeyContactFilter;

	/** Rotation animation settings */
	protected float ROTATE_FROM = 0.0f;
	protected float ROTATE_TO = 5.0f * 360.0f;
	protected long ANIMATION_DURATION = 1000; // ms
	/**
	 * Five full turns, from 0 to 1800 degrees, around the centre of the view.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * Retrieves the number which identifies the user with this contact
	 * 
	 * @return the contact's userext
	 */
	public static String GetContactUserext() {
		return ContactUserext;
	}

	public static void SetIsAnonymous(boolean value) {
		isAnonymousConversation = value;
	}

	public static void SetStartType(StartType type) {
		startType = type;
	}

	/** Returns the stored start type and resets it to NONE. */
	public static StartType GetAndResetStartType() {
		// The start type is read once. Any later call returns NONE until SetStartType is called
		// again.
		StartType storedType = startType;
		startType = StartType.NONE;
		return storedType;
	}

	protected static String ContactUserext = null;
	
	public static void SetContactUserext(String userext) throws IllegalArgumentException {
		if (userext == null) {
			throw new IllegalArgumentException("Userext cannot be null.");
		}
		
		// An empty userext and the anonymous-conversation code "00" are both stored as an empty
		// string, so every anonymous conversation shares one key. A null userext is rejected above
		// instead of being stored.
		if (userext.equalsIgnoreCase("") || userext.equals(ANONYMOUS_CONVERSATION)) {
			ContactUserext = "";
			
		} else {
			// Only a single leading "#" becomes "+" before the dialling rules run. For example,
			// "#4412" turns into "+4412", while "##12" is left for the dialling rules unchanged.
			if (userext.startsWith("#") && !userext.startsWith("##")) {
				userext = userext.replaceFirst("#", "+");
			}
			userext = ServerHub.callDetails.ApplyDiallingRules(userext);

			ContactUserext = userext;
		}
	}

	public static long ConversationId = -1;

	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;

	public static int unplayedVoicemails = -1;
	public static int newTextMessages = -1;

	protected static VoicemailPlayerMessaging player = null;
	protected static VoicemailRecorderMessaging recorder = null;

	protected static long newVoicemailRowId = -1;
	protected static String newVoicemailFilename = null;

	protected static boolean isAutoSend = true;
	protected static final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The filter text is read when the message is handled, not when it is sent. It is kept
			// in constraint so that other refreshes, such as clearing the log, reuse the same
			// filter.
			constraint = editTextFilter.getText().toString();
			PopulateList(constraint);
		}
	};

	protected static AbstractUploader<Void, String, Integer> uploader = null;

	protected LruCache<String, Bitmap> imageCache;
	
	/** Name to use when saving a new image from the camera. */
	String newImageSaveFileName = null;

	/** Clears the recent calls table when the positive button is pressed. */
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int response) {
			switch (response) {
			case DialogInterface.BUTTON_POSITIVE:
				// Deleting with a null where-clause removes every row in Recent_Calls. The list is
				// then rebuilt with the current filter.
				appDb = new AppDb();
				appDb.getWritableDatabase().delete("Recent_Calls", null, null);
				PopulateList(constraint);
				break;
			default:
				break;
			}
		}
	};

    protected void ShowKeyboard()
    {
	   	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	   	// This call toggles the keyboard, so calling it while the keyboard is already showing
	   	// hides it.
	   	imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		HideMessagingOptions();
    }

    protected void HideKeyboard()
    {
	  	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  	manager.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);      	
    }
    
    protected void BackPressed()
    {
    	// While the search filter is visible, this press goes to ToggleShowSearch() first, and the
    	// remaining steps run only if it returns true. After that, each press closes one layer in
    	// order: the messaging options, then the group menu, and finally the keyboard before the
    	// activity finishes.
    	if(linearLayoutFilter.getVisibility() != View.VISIBLE || ToggleShowSearch())
    	{
    		if(linearLayoutMessagingOptions.getVisibility()==View.VISIBLE)
    		{
    			linearLayoutMessagingOptions.setVisibility(View.GONE);
    		}
    		else
    		if(linearLayoutGroupMenu.getVisibility()==View.VISIBLE)
    		{
    			linearLayoutGroupMenu.setVisibility(View.GONE);
    		}
    		else
    		{
    			HideKeyboard();
    			finish();
    		}
    	}
 
    }
    
	@Override
	public void onBackPressed() {
    	BackPressed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Session.logMessage(logTag, "onTouchEvent: " + event);
		return super.onTouchEvent(event);
	}
	

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureStarted: " + event);
		
	}
	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGesture: " + event);
		
	}
	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureEnded: " + event);
		
	}
	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureCancelled: " + event);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The contact and the pending camera file name are saved so they survive the activity
		// being recreated. The file name is null when no picture is being taken.
		outState.putString(EXTRA_CONTACT_USEREXT, ContactUserext);
		outState.putString(SAVE_FILENAME, newImageSaveFileName);
		super.onSaveInstanceState(outState);
	}

	protected class GetGroupMembers extends DataMessageUploader
	{
		public GetGroupMembers(Activity activity, DbMessage dbMessage) {
			super(activity, dbMessage);
			
			// The dialog is kept in a static field so that SetGroupMembers can dismiss it when the
			// reply arrives. onPreExecute shows it.
			showGroupProgressDialog = new ProgressDialog(activity);
			showGroupProgressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
			showGroupProgressDialog.setIndeterminate(true);
		
		}
		
		@Override
		protected void onPreExecute(){
			
			super.onPreExecute();
			if(showGroupProgressDialog != null)
				showGroupProgressDialog.show();
			
		}
	}
	
	protected void GetGroupMembers() {
		try {
			DbMessage getMembers;
			GetGroupMembers groupMembersgetter;
			GroupMessage groupMessage = new GroupMessage((byte) 0x05, null);

			getMembers = new DbMessage(ContactUserext, 1,
					"", (byte) 0x0E, null, 255, false, null, null);
			groupMembersgetter = new GetGroupMembers(MessagesActivity.this, getMembers);
			groupMembersgetter.AttachGroupMessage(groupMessage);
			groupMembersgetter.Execute();
			
		} catch (Exception ex) {
			// A failure while building or starting the request is logged and not rethrown, so the
			// caller gets no sign that it failed.
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}

	/**
	 * Checks if the given group number belongs to the current conversation
	 * and, if so, updates and displays the group member details
	 * 
	 * @param userext
	 * @param groupMembersUpdate
	 */
	public static void SetGroupMembers(String userext, List<GroupMember> groupMembersUpdate) {
		
		// Group numbers arrive without the "00" prefix that conversation userexts carry, so "123"
		// is compared as "00123". The comparison ignores case, and updates for any other
		// conversation are dropped.
		userext = "00"+userext;

		if (userext.equalsIgnoreCase(ContactUserext)) {
			// show group members;
			groupMembers = groupMembersUpdate;
			
			// The member list is rebuilt on the UI thread because the adapter and the list view
			// are views owned by that thread.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DisplayGroupMembers();
				}				
			});
			
			// The progress dialog is closed only when the update matches the open conversation. An
			// update for another group leaves it showing.
			if(showGroupProgressDialog != null)
			{
				if(showGroupProgressDialog.isShowing())
				{
					showGroupProgressDialog.dismiss();
				}
			}
		}

	}

	public static void AutoScaleTextViewTextToHeight(TextView textView, String text) {
		textView.setText(text);
	}

	protected static void DisplayGroupMembers() {
		try
		{
			groupMembersAdapter = new GroupMembersAdapter(activity,groupMembers);
	
			expandableListGroupMembers.setAdapter(groupMembersAdapter);
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				
				int previousGroup = -1;
				
				@Override
				public void onGroupExpand(int groupPosition) {
					// Keeps at most one group expanded. Expanding a group collapses the one that
					// was expanded before it.
					if(previousGroup !=groupPosition)
					{
						expandableListGroupMembers.collapseGroup(previousGroup);
					}
					previousGroup = groupPosition;
				}
			});
			
			groupMembersAdapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members",ex);
		}

	}

	/**
	 * Multiplies by the display density and rounds to the nearest whole pixel. For example, 11 at
	 * density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public int GetDipsFromPixel(float pixels)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int)(pixels * scale + 0.5f);
	}
	
}
