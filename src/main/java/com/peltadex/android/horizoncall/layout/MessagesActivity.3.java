package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends Activity implements
LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener,
GestureOverlayView.OnGestureListener {

	private static final String logTag = MessagesActivity.class.getName();

	/**
	 * Views and state are static and shared by all instances; the static methods such as Filter
	 * and SetMessageProfilePicture act on whatever values were last assigned here.
	 */
	protected static ScrollView linearLayoutMessagingOptions;
	protected static LinearLayout linearLayoutFilter;
	protected static LinearLayout linearLayoutFloatingMenu;

	protected static LinearLayout linearLayoutGroupMenu;

	protected static EditText editTextFilter;

	protected static EditTextWithDelete editTextMessage;

	protected static ImageView imageViewMessageContact;
	protected static ImageView imageViewIconLoudspeaker;

	protected static ImageView imageViewBackground;
	protected static TextView textViewOptionLoudspeaker;

	protected static TextView textViewSMSCount;

	protected static Drawable drawableLoudspeakerOff;
	protected static Drawable drawableLoudspeakerOn;

	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;

	protected static String MENU_ITEM_CALL = "Call";
	protected static String MENU_ITEM_ADD_TO_CONTACTS = "AddtoContacts";
	protected static String MENU_ITEM_SEARCH = "Search";
	protected static String MENU_ITEM_SET_BACKGROUND = "SetBackground";
	protected static String MENU_ITEM_CLEAR_MESSAGES = "ClearMessages";

	protected static String Text_Send_Credit_To;

	protected static String ContactUserext = null;

	protected static AudioManager audioManager;

	protected static AppDb appDb = null;

	protected static SQLiteDatabase sqlDb = null;


	/**
	 * Debounces filtering: each call replaces any pending request, so PopulateList only runs after
	 * 250 ms with no further calls.
	 */
	public static void Filter() {

		try {
			if (editTextFilter != null) {
				// Restart the delayed filter so that it only runs once typing pauses
				Message msg = Message.obtain(messageHandler,
						30001, editTextFilter.getText()
						.toString());
				// Dropping the queued message before sending keeps at most one filter request
				// pending, so a burst of keystrokes filters only once.
				messageHandler.removeMessages(30001);
				messageHandler.sendMessageDelayed(msg,
						250L);
			}
		} catch (RuntimeException e) {
			Session.logMessage(logTag,
					"Tried to filter the text and alter the view on a non-UI thread!",
					e);

		} catch (Exception e) {
			Session.logMessage(logTag, "Not the exception I was looking for...", e);
		}

	}

	/**
	 * The camera option needs permission 3 or 4, gallery needs 5 and send file needs 9. Location
	 * is offered only if at least one of these was granted.
	 */
	protected void EnactPermissions(View view, FloatingMenu floatingMenu) {
		boolean dataPermission = false;
		if (ServerHub.userInfo.HasDataSegmentPermission(3)
				|| ServerHub.userInfo.HasDataSegmentPermission(4)) {
			floatingMenu.ShowCameraOption(true);
			dataPermission = true;
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(5)) {
			floatingMenu.ShowGalleryOption(true);
			dataPermission = true;
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(9)) {
			floatingMenu.ShowSendFileOption(true);
			dataPermission = true;
		}

		if (dataPermission) {
			floatingMenu.SetVisibility(view, false);
			floatingMenu.ShowLocationOption(true);
		}
	}

	protected void OptionPressChangeColour(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
			break;
		case MotionEvent.ACTION_UP:
			view.setBackgroundColor(Color.WHITE);
			break;
		default:
			break;
		}
	}

	/**
	 * Ignores msg.obj and rereads the filter box, so the list is filtered by the text as it is
	 * when the delay ends, not when it was queued.
	 */
	protected static final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			constraint = editTextFilter.getText().toString();
			PopulateList(constraint);
		}
	};

	public void ShowGroupMenu(boolean enabled) {
		if (enabled) {
			linearLayoutGroupMenu.setVisibility(View.VISIBLE);
		} else {
			linearLayoutGroupMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the search bar was opened. Closing it clears the filter text and
	 * brings back the floating menu that opening hid.
	 */
	public boolean ToggleShowSearch() {
		boolean opened = false;

		if (linearLayoutFilter.getVisibility() == View.GONE) {
			linearLayoutFilter.startAnimation(MainActivity.AnimShowSearch);
			linearLayoutFilter.setVisibility(View.VISIBLE);
			linearLayoutFilter.requestFocus();

			linearLayoutFloatingMenu.setVisibility(View.GONE);

			ShowKeyboard();

			opened = true;

		} else {
			linearLayoutFilter.startAnimation(MainActivity.AnimHideSearchUp);
			linearLayoutFilter.setVisibility(View.GONE);
			editTextFilter.setText("");

			linearLayoutFloatingMenu.setVisibility(View.VISIBLE);

		}

		return opened;
	}

	/**
	 * The label names the action a tap performs, so an active loudspeaker shows the "turn off"
	 * text.
	 */
	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean loudspeakerActive) {
		if (loudspeakerActive) {
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOn);
			} else {
				imageViewIconLoudspeaker
				.setBackgroundDrawable(drawableLoudspeakerOn);
			}
		} else {
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_On);
			if (Build.VERSION.SDK_INT >= 16) {
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOff);
			} else {
				imageViewIconLoudspeaker
				.setBackgroundDrawable(drawableLoudspeakerOff);
			}

		}
	}

	protected void ToggleLoudspeaker() {
		if (audioManager != null) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
				SetLoudspeakerIcon(false);
			} else {
				audioManager.setSpeakerphoneOn(true);
				SetLoudspeakerIcon(true);
			}
		}

	}

	public static void HideGroupMenu() {
		linearLayoutGroupMenu.setVisibility(View.GONE);

	}

	protected static boolean IsMessagingOptionsVisible() {
		return linearLayoutMessagingOptions.getVisibility() == View.VISIBLE;
	}

	protected void ShowMessagingOptions() {
		linearLayoutMessagingOptions.setVisibility(View.VISIBLE);
		HideKeyboard();
	}

	protected static void HideMessagingOptions() {
		linearLayoutMessagingOptions.setVisibility(View.GONE);
	};

	public void ToggleOptionsMenu() {
		if (IsMessagingOptionsVisible()) {
			HideMessagingOptions();
		} else {
			ShowMessagingOptions();
		}

	}

	/**
	 * Shows characters and SMS parts, so 200 characters of plain GSM text appear as "200 (2)".
	 */
	public void SetSMSCount() {
		String textMessage = editTextMessage.getText().toString();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> divisions = smsManager.divideMessage(textMessage);

		int parts = divisions.size();

		int characters = textMessage.length();

		textViewSMSCount.setText(characters + " (" + parts + ")");

	}

	/**
	 * Each time the options menu is created, the messaging options panel is shown or hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ToggleOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_call) {
			CallContact(ContactUserext);
			handled = true;
		} else if (item.getItemId() == R.id.menu_addcontact) {
			SaveContact();
			handled = true;
		} else if (item.getItemId() == R.id.menu_loudspeaker) {
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					audioManager.setSpeakerphoneOn(true);
				}
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_search) {
			ToggleShowSearch();
			handled = true;
		} else if (item.getItemId() == R.id.menu_setbackground) {
			SetBackground();
			handled = true;
		} else if (item.getItemId() == R.id.menu_removebackground) {
			// Clears the stored background and empties the view straight away.
			ClearBackground();
			imageViewBackground.setImageBitmap(null);
			handled = true;
		} else if (item.getItemId() == R.id.menu_delete) {
			ClearMessages();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.linearLayoutContactInfo) {

			int id = 0;

			String[] values = new String[] { MENU_ITEM_CALL,
					MENU_ITEM_ADD_TO_CONTACTS, MENU_ITEM_SEARCH,
					MENU_ITEM_CLEAR_MESSAGES };

			// Item ids run 0 to 3 in array order; selection is matched by title, not by id.
			for (int i = 0; i < values.length; i++) {
				menu.add(Menu.NONE, id, i, values[i]);
				id++;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// Titles are compared with == against the constants passed to menu.add in
		// onCreateContextMenu, so a match needs those same String instances.
		if (item.getTitle() == MENU_ITEM_CALL) {
			CallContact(ContactUserext);
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS) {
			SaveContact();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_SEARCH) {
			ToggleShowSearch();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_SET_BACKGROUND) {
			SetBackground();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_CLEAR_MESSAGES) {
			ClearMessages();
			handled = true;
		}

		return handled;
	}

	protected void ShowLeaveGroupDialog() {
		AlertDialogLeaveGroup leaveGroup = new AlertDialogLeaveGroup(this, "",
				AppStrings.Text_Leave_Group);

		leaveGroup.SetCanCancel(true);

		leaveGroup.Show();

		ShowGroupMenu(false);
		HideKeyboard();
	}

	protected void InviteToGroup() {
		AlertDialogEntryInviteToGroup invite = new AlertDialogEntryInviteToGroup(
				this, "", AppStrings.Text_Invite_To_Group);

		invite.SetCanCancel(true);

		invite.Show();

		ShowGroupMenu(false);
		// The invite dialog takes text entry, so the keyboard is shown; leaving a group hides it
		// instead.
		ShowKeyboard();
	}

	public void SendCredit() {
		String displayName = Session.GetNameFromPhoneNumber(ContactUserext);

		AlertDialogEntryCreditTransfer transferCredit = new AlertDialogEntryCreditTransfer(
				this, "", Text_Send_Credit_To + displayName,
				ContactUserext);
		transferCredit.Show();

		// The soft keyboard is toggled with SHOW_FORCED after the transfer dialog is shown.
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.toggleSoftInputFromWindow(
				editTextMessage.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * A call is placed directly only when logged in, in credit, and PromptForCountryCode returns
	 * false.
	 */
	public void CallContact(String userext) {
		if (!Session.IsLoggedIn()) {
			MainActivity.ShowMessageError(MessagesActivity.this, MainActivity.Error_Login);
		} else if (ServerHub.userInfo.IsOutOfCallCredit()) {
			MainActivity.ShowMessageError(this, AppStrings.Error_Out_Of_Credit);
		} else {
			if (!PromptForCountryCode(userext)) {
				MainActivity.CreateCall(MessagesActivity.this,
						userext, true);
			}
		}

	}

	public void SaveContact() {
		// Set before either the view or the insert screen is started.
		Session.contactsChanged = true;

		Intent intent = null;
		long contactID = Session.GetContactIdFromPhoneNumber(ContactUserext);
		String ext = ContactUserext;

		// if we don't have this number try without the 00 at the start.
		if (contactID < 0) {
			ext = ext.replaceFirst("00", "");
			contactID = Session.GetContactIdFromPhoneNumber(ext);

		}

		if (contactID > -1) {
			intent = new Intent(Intent.ACTION_VIEW);
			Uri myContact = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI,
					String.valueOf(contactID));
			intent.setData(myContact);
		} else {
			intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.dir/contact");

			String insertExt = ContactUserext;
			// A leading "00" becomes "+" for the new contact, so "0044123" is inserted as
			// "+44123".
			if (ContactUserext.startsWith("00")) {
				insertExt = ContactUserext.replaceFirst("00", "+");
			}

			intent.putExtra(ContactsContract.Intents.Insert.PHONE, insertExt);
		}


		if (MainActivity.CanHandleIntent(intent)) {
			startActivity(intent);
		}

	}

	public static void SetMessageProfilePicture(Bitmap profileImage) {
		imageViewMessageContact.setImageBitmap(profileImage);
	}

	public void SetBackground() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Choose_Background);
			startActivityForResult(intentChooser, 11007);
		}
	}

	public void ClearMessages() {
		try {
			long conversationID = Session
					.GetConversationId(ContactUserext);

			if (Session.IsLoggedIn() == false) {
				return;
			}

			appDb = new AppDb();
			sqlDb = appDb.getWritableDatabase();
			String sqlString = "DELETE FROM Messages WHERE GroupID="
					+ conversationID;

			sqlDb.execSQL(sqlString);

			// Unread text and voicemail counters for this conversation are reset to 0 after its
			// rows are deleted.
			Session.UpdateChatNewTextMessages(conversationID, 0);
			Session.UpdateChatNewVoicemails(conversationID, 0);

			UpdateScreen();
		} catch (Exception e) {
			Session.logMessage("Session", "DeleteChatFromDb Exception", e);
		} finally {
			// sqlDb is a shared static field, so this closes whichever database it currently
			// holds.
			if (sqlDb != null && sqlDb.isOpen()) {
				sqlDb.close();
			}
		}


	}

	/**
	 * True when at least one activity resolves the action with MATCH_DEFAULT_ONLY.
	 */
	public static boolean IsIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	protected void TakePicture() {
		// Kept in a field so the captured image can be found by this name after the camera
		// returns.
		this.newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		if(newImageSaveFileName == null) {
			Session.logMessage(logTag, "null filename when creating file name!");
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
						newImageSaveFileName)));

		// The contact is written to preferences before each picker starts; request codes 11001 to
		// 11007 tell the results apart in onActivityResult.
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			startActivityForResult(intent, 11001);
		}
	}

	protected void SelectPicture() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Select_Image);
			startActivityForResult(intentChooser, 11002);
		}
	}

	protected void SelectVideo() {
		Intent intent = new Intent();

		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Select_Video);
			startActivityForResult(intentChooser, 11005);
		}
	}

	/**
	 * Allows the allocation only while size plus native heap in use plus a pad stays below the
	 * runtime maximum. The pad is the larger of 4 MiB and 10% of maxMemory: 64 MiB gives a 6.4 MiB
	 * pad, 32 MiB gives 4 MiB.
	 */
	protected static boolean CheckArrayFitsInMemory(long size) {
		long heapAllocatedSize = Debug.getNativeHeapAllocatedSize();
		long runtimeMemorySize = Runtime.getRuntime().maxMemory();

		long pad = (long) Math.max(4194304, runtimeMemorySize * 0.10);

		if (size + heapAllocatedSize + pad >= runtimeMemorySize) {
			Session.logMessage(logTag, "!!! Out of Memory !!!");
			return false;
		} else {
			Session.logMessage(logTag, "HeapPad: " + pad + "   RequiredSize: " + size);
			Session.logMessage(logTag, "NativeHeap: " + heapAllocatedSize + "   MaxMemory: " + runtimeMemorySize);
			return true;
		}

	}

	protected void SendLocation(boolean sendNow) {
		MessagingFetchCoordinatesTask getLocationTask = new MessagingFetchCoordinatesTask(
				this, sendNow);
		// Takes no arguments; an empty array is passed.
		getLocationTask.Execute(new String[0]);
	}

	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask {

		protected boolean sendNow;

		public MessagingFetchCoordinatesTask(MessagesActivity msgActivity,
				boolean sendNow) {
			super(msgActivity);
			this.sendNow = sendNow;
		}

		/**
		 * Result -1 means no provider, 1 success, 0 no fix; other values are ignored.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// The task is cancelled before any result is handled.
			Cancel();

			if (result == -1) {
				// No providers active
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information,
						AppStrings.Text_Turn_On_GPS);
			} else if (result == 1) {
				// Success
				UploadGPSMessage(this.latitude, this.longitude, FetchCoordinatesTask.zoom,
						FetchCoordinatesTask.label, sendNow);

			} else if (result == 0) {
				// No data from GPS
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}

		}
	}

	protected void CaptureVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Limits the recording to 512 * 1024 = 524288 bytes.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512 * 1024);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			startActivityForResult(intent, 11004);
		}
	}

	protected void PickFile() {
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("*/*");
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent)) {
			Intent chooseIntent = Intent.createChooser(pickIntent,
					AppStrings.Text_Select_File);

			startActivityForResult(chooseIntent, 11006);
		}

	}

	/**
	 * The MIME type comes from the file name's extension only. A null name or an unrecognised
	 * extension does nothing; JPEG and PNG become pictures, MP4 a video, and any other known type
	 * a plain file.
	 */
	protected void HandleSharedFile(String filename) {
		if (filename != null) {
			String mimeType = URLConnection.guessContentTypeFromName(filename);

			if (mimeType != null) {
				if (mimeType.equalsIgnoreCase("image/jpeg")) {
					Bitmap bitmap = DataMessageUploader.DecodeBitmap(filename,
							180);
					SetUploadPicture(bitmap, filename);
				} else if (mimeType.equalsIgnoreCase("image/png")) {
					Bitmap bitmap = DataMessageUploader.DecodeBitmap(filename,
							180);
					SetUploadPicture(bitmap, filename);
				} else if (mimeType.equalsIgnoreCase("video/mp4")) {
					// Video
					SetUploadVideo(filename);

				} else {
					SetUploadFile(filename);
				}
			}
		}
	}

	String newImageSaveFileName = null;

	/**
	 * Returns -2 when there is no file name, -1 when no matching media row has a positive
	 * orientation, otherwise the first positive orientation found.
	 */
	protected int GetImageRotation(String fileName) {

		int rotate = 0;

		if (fileName == null) {
			rotate = -2;
			Session.logMessage(logTag, "No filename returned from the camera!");
			return rotate;
		} else {
			//try and wait a second so the image has saved.
			try {
				// Blocks the calling thread for one second before the media store is queried.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Session.logMessage(logTag, "Sleep error", ex);
			}

		}

		// Got filename, look it up in the media store
		Cursor mediaCursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Images.ImageColumns.ORIENTATION,
						MediaStore.Images.ImageColumns.DISPLAY_NAME },
				MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
				new String[] { fileName },
				"date_added desc");

		// Rows come newest first, so the most recently added image with this display name and a
		// nonzero orientation wins; rows with orientation 0 are skipped.
		if (mediaCursor != null && mediaCursor.getCount() != 0) {
			while (mediaCursor.moveToNext()) {
				rotate = mediaCursor.getInt(0);
				if (rotate > 0) {
					return rotate;
				}
			}
		}
		// No positive orientation found
		rotate = -1;
		return rotate;
	}

}
