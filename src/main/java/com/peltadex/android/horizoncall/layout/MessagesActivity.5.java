package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.BaseNotification;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.support.PhoneModel;
import com.peltadex.android.horizoncall.support.StartType;

/**
 * Conversation screen for one contact or group. Nearly all of its state lives in static fields, so
 * it is shared by every instance and outlives a single activity. The static database helpers below
 * all reuse the same appDb and sqlDb fields, and each one opens and closes them itself.
 */
public class MessagesActivity extends Activity implements
LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener
{
	private static int[] $SWITCH_TABLE$com$peltadex$android$horizoncall$support$StartType;

	private static final String logTag = MessagesActivity.class.getName();

	protected Sensor proximitySensor;
	protected SensorManager sensorManager;
	protected static AbbeyContactFilter abbeyContactFilter;
	protected static EditText editTextFilter;
	protected static ListView listViewMessages;
	protected static EditTextWithDelete editTextMessage;
	protected static MessagesAdapter messagesAdapter;
	protected static final String from = "";
	/**
	 * Draft text captured in onPause and put back into the message box on the next onResume.
	 */
	protected static String SavedMessage;
	protected static String Text_No_Reply;
	/**
	 * Message filter passed to PopulateList on every onResume. An empty value matches every
	 * message that has text.
	 */
	protected static String constraint = "";
	protected static StartType startType = StartType.NONE;
	protected static String MENU_ITEM_CALL = "Call";
	protected static LinearLayout linearLayoutContactInfo, linearLayoutOptionCall,
					       linearLayoutFloatingMenu, linearLayoutFilter, linearLayoutSendBar,
					       linearLayoutSendButton, linearLayoutSendSMS;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static CheckBox checkBoxSendSMS;
	protected static Button buttonShowMenu, buttonRefreshStatus, 
		buttonMenu, buttonGroupOptions;
	protected static boolean isGroupMessage = false;
	protected static boolean isAnonymousConversation = false;
	// Who we are talking to?
	protected static String ContactUserext = null;
	/**
	 * Id of the Groups row for the open conversation. It stays -1 until PopulateList finds a
	 * matching group, and onPause reports unsent counts against it.
	 */
	public static long ConversationId = -1L;
	protected static AudioManager audioManager;
	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;
	protected static TextView textViewContactName, textViewContactNumber;
	protected static MessagesActivity activity = null;
	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean IsHidden = false;

	protected static VoicemailPlayerMessaging player = null;
	protected static VoicemailRecorderMessaging recorder = null;

	@Override
	public void onResume() 
	{
		super.onResume();		

		// Must be cleared first, because the code below can take several database lookups before
		// the screen is ready.
		MessagesActivity.IsHidden = false;

		// Look for get parameters
		Bundle bundle = getIntent().getExtras();

		// Who are we talking to?
		if (bundle != null) {
			if (bundle.containsKey("ARG_USEREXT"))
			{
				String userExt = bundle.getString("ARG_USEREXT");

				MessagesActivity.SetContactUserext(userExt);
			}

			if (bundle.containsKey("ARG_SEARCH_STRING"))
			{
				String searchString = bundle.getString("ARG_SEARCH_STRING");
				editTextFilter.setText(searchString);
				linearLayoutFilter.setVisibility(View.VISIBLE);
				linearLayoutFloatingMenu.setVisibility(View.GONE);
			}
		}

		// Load the messages (runs on the current thread).
		new Thread(new Runnable() {
            // PopulateList sets the number, name and list views, so running it in place keeps
            // those view calls on the calling thread.
            public void run() {
            	PopulateList(MessagesActivity.constraint);
            }
        }).run(); 

		// Look for background in database
		String filePath = GetBackground(MessagesActivity.ContactUserext);

		if (filePath != null)
		{
			ApplyBackground(filePath);
		}

		if (ServerHub.userInfo.SupportsSMS())
		{
			linearLayoutSendSMS.setVisibility(View.GONE);

			// Get use SMS from database
			checkBoxSendSMS.setChecked(MessagesActivity.GetUseSMS(MessagesActivity.ContactUserext));
		}
		else {

			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(false);
		}

		if (checkBoxSendSMS.isChecked())
		{
			ShowSendSMS();
		}		

		// reinstate message
		if (SavedMessage != null) {
			// An empty draft is not restored. The no-reply placeholder is not restored either, so
			// text written into a read-only conversation never carries over as a real draft.
			if (!SavedMessage.equalsIgnoreCase("") && !SavedMessage.equalsIgnoreCase(Text_No_Reply))
			{
				editTextMessage.setText(SavedMessage);
			}
		}

		// Replace with full phone number
		MessagesActivity.ContactUserext = ServerHub.callDetails.CompleteInboundPhoneNumber(MessagesActivity.ContactUserext);
		// From here on ContactUserext is the completed, dialling-rule form. The list and
		// background lookups above used the earlier value.
		ContactUserext = ServerHub.callDetails.ApplyDiallingRules(ContactUserext);

		if (GroupTextMessage.IsGroupMessage(MessagesActivity.ContactUserext))
		{
			MessagesActivity.isGroupMessage = true;

			String ContactId = MessagesActivity.GetContactIdFromPhoneNumber(MessagesActivity.this, MessagesActivity.ContactUserext);
			// The lookup returns "-1" when no contact matches, so -1 also reaches LoadContactPhoto
			// in that case. A null photo falls back to the group avatar.
			long lContactId = -1;

			try 
			{
				lContactId = Long.parseLong(ContactId);
			}

			catch (NumberFormatException ex)
			{
				Session.logMessage(logTag, "Invalid Contact ID", ex);
			}

			Bitmap bitmap = Session.LoadContactPhoto(MessagesActivity.this, lContactId);

			if (bitmap != null)
			{
				SetMessageProfilePicture(bitmap);
			}

			else
			{
				SetMessageProfilePicture(BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar));
			}

			MessagesActivity.buttonMenu.setVisibility(View.GONE);
			MessagesActivity.buttonRefreshStatus.setVisibility(View.GONE);
			MessagesActivity.relativeLayoutCheckContact.setVisibility(View.INVISIBLE);
		}
		else
		{
			MessagesActivity.isGroupMessage = false;

			String ContactId = MessagesActivity.GetContactIdFromPhoneNumber(this, MessagesActivity.ContactUserext);

			// Same fallback as the group branch: -1 when nothing matched, and the default avatar
			// when no photo loads.
			long lContactId = -1;

			try 
			{
				lContactId = Long.parseLong(ContactId);
			}

			catch (NumberFormatException ex)
			{
				Session.logMessage(logTag, "Invalid Contact ID", ex);
			}

			Bitmap bitmap = Session.LoadContactPhoto(this, lContactId);

			if (bitmap != null)
			{
				SetMessageProfilePicture(bitmap);
			}

			else
			{
				SetMessageProfilePicture(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
			}

			MessagesActivity.buttonMenu.setVisibility(View.VISIBLE);
			MessagesActivity.buttonRefreshStatus.setVisibility(View.VISIBLE);
			MessagesActivity.relativeLayoutCheckContact.setVisibility(View.VISIBLE);
		}

		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) 
		{ 
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		if (sensorManager != null) 
		{ 
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
			// Paired with unregisterListener in onPause. Registering here and not in onCreate
			// keeps the activity from receiving sensor events while it is paused.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		else
		{
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");
		}

		audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null)
		{
			if (PhoneModel.ChangeVoIPProfile())
			{
				// Paired with the reset to MODE_NORMAL in onPause, so the audio mode only changes
				// while this screen is in the foreground.
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}

		// Check if we are messaging a user or a group.
		if (isGroupMessage)
		{
			MessagesActivity.buttonGroupOptions.setVisibility(View.VISIBLE);

			MENU_ITEM_CALL = getResources().getString(R.string.Text_Conference_Call);
		}

		else
		{
			MessagesActivity.buttonGroupOptions.setVisibility(View.GONE);

			MENU_ITEM_CALL = getResources().getString(R.string.Text_Call);
		}

		// Paired with DeactivateBluetooth in onPause.
		Session.ActivateBluetooth(audioManager);
		SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());

		// Numbers with this prefix, apart from the single exact exception, get a read-only
		// conversation. Sending is disabled and the box shows the no-reply text.
		if (ContactUserext.startsWith("009991") && !ContactUserext.equalsIgnoreCase("00999123"))
		{
			linearLayoutSendBar.setEnabled(false);
			linearLayoutSendButton.setEnabled(false);
			editTextMessage.setEnabled(false);
			editTextMessage.setText(Text_No_Reply);
			MessagesActivity.textViewContactNumber.setVisibility(View.GONE);
			MessagesActivity.buttonGroupOptions.setVisibility(View.GONE);
		}
		else
		{
			linearLayoutSendButton.setEnabled(true);
			editTextMessage.setEnabled(true);
			MessagesActivity.textViewContactNumber.setVisibility(View.VISIBLE);
		}

		// Clearing notifications is best effort. An IllegalArgumentException is logged and the
		// rest of onResume still runs.
		try
		{
			// Clear away any new messages notifications and icons.
			UserNotification.ResetNewMessages(ContactUserext);
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));
		}
		
		catch (IllegalArgumentException ex)
		{
			Session.logMessage(logTag, "Unable to clear notifications.", ex);
		}

		// Every start type except NONE and VOICEMAIL opens with the send options collapsed.
		if (startType != StartType.NONE && startType != StartType.VOICEMAIL)
		{
			MinimiseSendOptions();
		}
		
		// Check for initial data
		String numbers[] = {ContactUserext};
		SetLastSeen(numbers);
		SetRefreshButtonLayout(AlreadySeenOnline(numbers));
		
		// Case labels come from the StartType switch table.
		switch ($SWITCH_TABLE$com$peltadex$android$horizoncall$support$StartType()[GetAndResetStartType().ordinal()])
		{
		case 14:
			String Text_SMS_Invite = Session.ReplaceAppName(MessagesActivity.this.getResources().getString(R.string.Text_SMSInvite));
			String Message = Text_SMS_Invite + " " + MessagesActivity.this.getResources().getString(R.string.Text_SMSInvite_Url);
			editTextMessage.setText(Message);

			ShowSendSMSWithKeyBoard();
			break;

		case 4:

			RecordVoicemail(false);
			break;

		case 3:

			ShowSendSMSWithKeyBoard();
			break;

		case 2:

			ShowSendMessage(true);		
			break;

		case 5:

			TakePicture();
			ShowSendMessage(false);
			break;

		case 8:

			SelectPicture();
			ShowSendMessage(false);
			break;

		case 9:

			SelectVideo();
			ShowSendMessage(false);
			break;

		case 7:

			SendLocation(false);
			ShowSendMessage(true);
			break;

		case 6:

			CaptureVideo();
			ShowSendMessage(false);
			break;

		case 10:

			PickFile();
			ShowSendMessage(false);
			break;

		case 11:

			// Got data on return?
			if (bundle != null) {
				if (bundle.containsKey("ARG_FILENAME")) {
					String filename  = bundle.getString("ARG_FILENAME");
					editTextMessage.setText(filename);
					ShowSendMessage(true);
				}
			}
			break;

		case 12:

			// Stays null when the intent has no ARG_FILENAME, and is passed to HandleSharedFile as
			// null.
			String File = null;

			// Got data on return?
			if (bundle != null) {
				if (bundle.containsKey("ARG_FILENAME")) {
					File = bundle.getString("ARG_FILENAME");
				}
			}

			HandleSharedFile(File);

			ShowSendMessage(false);					
			break;

		default:

			break;
		}	

		// Show the contact details for a known, non-anonymous contact; otherwise show the contact filter.
		if (!ContactUserext.equals("") && !isAnonymousConversation) {

			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility(View.VISIBLE);
			linearLayoutOptionCall.setVisibility(View.VISIBLE);
		}

		else {

			abbeyContactFilter.setVisibility(View.VISIBLE);
			linearLayoutContactInfo.setVisibility(View.GONE);
			linearLayoutOptionCall.setVisibility(View.GONE);
		}
	}	

	public void ShowMenu(boolean Show)
	{
		SetVisibility(linearLayoutFloatingMenu, Show);
	}

	protected void SetVisibility(View v, boolean Show)
	{
		if (Show)
		{
			v.setVisibility(View.VISIBLE);
		}

		else
		{
			v.setVisibility(View.GONE);
		}
	}

	protected void SlideOutSendOptions()
	{
		AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		ShowMenu(false);
		buttonShowMenu.setVisibility(View.VISIBLE);
	}

	protected void MinimiseSendOptions()
	{
		ShowMenu(false);
		buttonShowMenu.setVisibility(View.VISIBLE);
	}

	protected void SetButtonIcon()
	{			
		linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}

	/**
	 * Formats a positive number of seconds, for example 12 becomes "12 " followed by
	 * AppStrings.Text_Secs. Zero or a negative value gives an empty string.
	 */
	protected static String DisplayDuration(int Duration)
	{
		if (Duration > 0)
		{
			String Duration_text = Duration + " ";

			Duration_text += AppStrings.Text_Secs;

			return Duration_text;
		}

		else
		{
			return "";
		}
	}

	@Override
	public void onPause()
	{
		IsHidden = true;

		String userExt = ContactUserext;

		// Writes the completed number back into the intent so the next onResume reopens this same
		// conversation through ARG_USEREXT.
		getIntent().putExtra("ARG_USEREXT", userExt);

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	

		Session.DeactivateBluetooth(audioManager);

		if (PhoneModel.ChangeVoIPProfile())
		{
			audioManager.setMode(AudioManager.MODE_NORMAL); 
		}

		if (sensorManager != null)
		{ 
			sensorManager.unregisterListener(this); 
		}

		else
		{
			Session.logMessage(logTag, "SensorManager was null when trying to unregister. The sensor still attached to disposed activity!");
		}

		ResetTasks();

		// Saved after ResetTasks and before the unsent count is stored, so the draft and the count
		// describe the same moment.
		SavedMessage = editTextMessage.getText().toString();

		int count = GetUnsentMessagesCount();

		Session.UpdateChatUnsentMessages(MessagesActivity.ConversationId, count, checkBoxSendSMS.isChecked());

		HideKeyboard();

		// Called last, after the sensor listener, audio mode and Bluetooth have been released.
		super.onPause();
	}

	/**
	 * Counts rows for ConversationId with Is_New=1 and Direction 1 or 3. It returns 0 when the
	 * query gives no cursor or throws.
	 */
	protected int GetUnsentMessagesCount()
	{
		int count = 0;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			String queryGroups = "SELECT * FROM Messages WHERE GroupID=" + ConversationId
					+ " AND Is_New=1 AND (Direction=1 OR Direction=3)";

			Cursor unsentMessages = sqlDb.rawQuery(queryGroups, null);

			if (unsentMessages == null)
			{
				return count;
			}

			count = unsentMessages.getCount();
		}

		catch (Exception ex)
		{
			Session.logMessage("Session", "SaveNumberToDb Exception", ex);
		}

		finally
		{
			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}

		}

		return count;
	}

	protected void ResetTasks()
	{
		if (player != null)
		{
			if (player.IsRunning())
			{
				player.Stop();
			}
		}

		if (recorder != null)
		{
			if (recorder.IsRunning())
			{
				recorder.Stop();
			}
		}

	}

	@Override
	public void onStop()
	{
		CloseDb();

		super.onStop();
	}

	protected Bitmap GetUserProfileImage()
	{
		return null;
	}

	/**
	 * Returns the _ID of the first contact whose phone matches, as a string. For example, a match
	 * with id 57 gives "57" and no match gives "-1". Only the first row is read.
	 */
	protected static String GetContactIdFromPhoneNumber(Activity currentActivity, String phoneNumber) 
	{
		int phoneContactID = -1;
		Cursor contactLookupCursor = currentActivity.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber)),
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},null,null,null);

		try 
		{
			while(contactLookupCursor.moveToNext())
			{
				phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
				break;
			}
		} 

		finally 
		{
			if (contactLookupCursor != null && !contactLookupCursor.isClosed())
			{
				contactLookupCursor.close();
			}
		}

		return phoneContactID + "";
	}

	/**
	 * Deletes only the Style row that the chat points to. The Chats row keeps its StyleID, so
	 * GetBackground then finds no Style row and returns null.
	 */
	public static void ClearBackground()
	{
		Cursor cursor = null;
		String userExt = ContactUserext;

		long GroupId = Session.GetConversationId(userExt);

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);

			String queryStyle = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryStyle, null);

			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int StyleID = cursor.getInt(0);

				String queryBackground = "DELETE FROM Style WHERE Style._id=" + StyleID;

				sqlDb.execSQL(queryBackground);		
			}

			else
			{
				Session.logMessage(logTag, "This conversation has no style.");
			}
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}
	}

	/**
	 * Returns the background file path stored in the chat's Style row. It returns null when the
	 * chat has no row, the style row is missing, or a query throws.
	 */
	public static String GetBackground(String ContactUserext)
	{
		String filePath = null;

		long GroupId = Session.GetConversationId(ContactUserext);

		Cursor cursor = null;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);

			String queryStyle = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryStyle, null);

			// Make sure a style is set
			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int StyleID = cursor.getInt(0);			

				// Read style info
				String queryBackground = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + StyleID;

				cursor = sqlDb.rawQuery(queryBackground, null);

				if (cursor.moveToFirst())
				{
					filePath = cursor.getString(0);
				}
			}

			else
			{
				Session.logMessage(logTag, "This conversation has no style.");
			}				
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}

		return filePath;
	}

	/**
	 * Returns the chat's UseSMS flag. It defaults to false when the chat row is missing or the
	 * query throws.
	 */
	public static boolean GetUseSMS(String ContactUserext)
	{
		boolean bGetUseSMS = false;

		long GroupId = Session.GetConversationId(ContactUserext);

		Cursor cursor = null;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);

			String queryUseSMS = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryUseSMS, null);

			// Read UseSMS option
			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int UseSMS = cursor.getInt(0);

				bGetUseSMS = Convert.IntToBoolean(UseSMS);
			}

			else
			{
				Session.logMessage(logTag, "GroupID not found");
			} 				
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}

		return bGetUseSMS;
	}

	/**
	 * Loads the open conversation into listViewMessages and fills the contact name and number
	 * views. When no group matches, the list is cleared.
	 */
	public static void PopulateList(String groupFilter)
	{		
		try
		{
			appDb = new AppDb();
		
			sqlDb = appDb.getWritableDatabase();
		
			// Make sure number is in correct format for lookup
			ContactUserext = ContactUserext.replace("+", "00");
		
			// Look for group id
			String queryGroups = "SELECT _id FROM Groups WHERE Number=? OR Number='00'"; 
		
			Cursor groups = sqlDb.rawQuery(queryGroups, new String[] {ContactUserext});
		
			// put + back in phone number
					String UserNumber = ContactUserext;
		
					if (UserNumber != null)
					{
						// Display only: "00123" is shown as "+123", while ContactUserext keeps the
						// 00 form.
						if (UserNumber.startsWith("00"))
						{
							UserNumber = UserNumber.replaceFirst("00", "+");
						}
					}
		
					textViewContactNumber.setText(UserNumber);
		
					String from = Session.GetConversationFrom(ContactUserext);
		
					if (from != null)
					{
						if (!from.equalsIgnoreCase(""))
						{
							AutoScaleTextViewTextToHeight(textViewContactName, from);
						}
		
						else
						{
							String fromPhoneNumber = Session.GetNameFromPhoneNumber(ContactUserext);
		
							AutoScaleTextViewTextToHeight(textViewContactName, fromPhoneNumber);
						}
					}
		
					else
					{
						String fromPhoneNumber = Session.GetNameFromPhoneNumber(ContactUserext);
		
						AutoScaleTextViewTextToHeight(textViewContactName, fromPhoneNumber);
					}
		
					String queryMessage;
					Cursor messages;
					queryMessage = null;

					// The filter is bound as a LIKE pattern rather than written into the SQL.
					String filterPattern = "%" + String.valueOf(groupFilter) + "%";
		
			// Check result
					if (groups.moveToFirst())
					{
						// re-read id from db.
						long GroupId = groups.getInt(0);				
		
						ConversationId = GroupId;
		
						// Reset unread count to zero.
						Session.UpdateChatNewTextMessages(ConversationId, 0);
		
						// Select all messages for that group
						queryMessage = "SELECT * FROM Messages WHERE GroupID=" + GroupId + " AND " + 
								"lower(Message) LIKE lower(?)" +
								" ORDER BY Date ASC";
		
						messages = sqlDb.rawQuery(queryMessage, new String[] {filterPattern});
		
						// Also return anonymous messages (from groups)
						MergeCursor mergedCursor = null;
		
						// Messages from the anonymous group are appended after the conversation's
						// own. MergeCursor concatenates, so the two date-sorted runs are not
						// interleaved. When no anonymous group exists, id -1 is queried.
						if (ContactUserext != null && !IsAnonymousConversation())
						{
							String queryGroupsAnonymous = "SELECT _id FROM Groups WHERE Number='00'";
		
							Cursor groupsAnonymous = sqlDb.rawQuery(queryGroupsAnonymous, null);
		
							// Select all messages for that group
							String queryAnonymousMessage = null;
		
							long GroupAnonymousId = -1;
		
							if (groupsAnonymous.moveToFirst())
							{
								// re-read id from db.
								GroupAnonymousId  = groupsAnonymous.getInt(0);
							}
		
							queryAnonymousMessage = "SELECT * FROM Messages WHERE GroupID=" + GroupAnonymousId + " AND " + 
									"lower(Message) LIKE lower(?)" +
									" ORDER BY Date ASC";		
		
							Cursor anonymousMessages =  sqlDb.rawQuery(queryAnonymousMessage, new String[] {filterPattern});
		
							mergedCursor = new MergeCursor(new Cursor[] {messages, anonymousMessages});
						}
		
						else
						{
							mergedCursor = new MergeCursor(new Cursor[] {messages});
						}
		
						messagesAdapter = new MessagesAdapter(activity, mergedCursor);
		
						listViewMessages.setAdapter(messagesAdapter);
					}
		
					// No messages for this conversation.
					else
					{
						Session.logMessage(logTag, "GroupID not found");
		
						// A null adapter empties the list instead of leaving the previous
						// conversation's messages on screen.
						listViewMessages.setAdapter(null);
					}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}		
		finally
		{
			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}

			if (appDb != null)
			{
				appDb.close();
			}
		}
	}

	/**
	 * Called from onStop. It closes whatever database the shared fields were last left pointing
	 * at.
	 */
	public void CloseDb()
	{
		if (sqlDb != null && sqlDb.isOpen())
		{
			sqlDb.close();
		}

		if (appDb != null)
		{
			appDb.close();
		}
	}
}
