package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.message.CallInfo;
import com.peltadex.android.horizoncalllibrary.message.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.message.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.storage.EncryptedSegment;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Chat screen for one conversation or group. Views and conversation state are static fields, so
 * they are shared by every instance and outlive any one of them.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener{
	private static final String logTag = MessagesActivity.class.getSimpleName();

	protected static boolean isSecure;
	protected static ListView messageList;

	protected static ImageView attachIcon;
	protected static ImageView imagePreview;
	protected static FrameLayout backgroundFrame;
	protected static ImageView backgroundImage;
	protected static LinearLayout attachmentLayout;

	protected static ImageView bannerImage;
	protected static TextView attachmentNameView;
	protected static EditTextWithDelete messageInput2;
	protected static EditTextWithDelete subjectInput;

	protected static TextView emptyView;
	protected static TextView sentText;
	protected static TextView chargeText;
	
	protected static ImageView avatarImage;
	protected static TableRow actionRow;
	protected static TableRow giphyRow;
	protected static RelativeLayout bottomBar4;
	protected static LinearLayout bottomBar2;
	protected static RelativeLayout overlayLayout;
	public static MessagesActivity instance;
	protected static GridView stickerGrid;
	protected static GridView mediaGrid;
	protected static EditText messageInput;

	protected static Button sendButton;
	protected static Button contactButton;

	protected static ToggleButton notifyToggle;
	protected static SwipeRefreshLayout refreshLayout;

	protected static int timedMessageSeconds;
	protected static TextView selectedLabel;
	
	String saveFileName=null;

	protected static String[] pendingNumbers;
	protected static String contactPrefix;
	
	protected static String conversationId;
	public static String groupId;
	public static long currentGroupId;
	
	public static boolean isGroup;
	public static String contactKey2;
	
	protected static com.peltadex.android.horizoncalllibrary.database.DatabaseHelper dbHelper;
	protected static SQLiteDatabase db;
	
	protected static String imageChooserTitle;
	
	protected static String textSelectVideo;
	

	/**
	 *
	 * Background task that sends a picture.
	 *
	 */
	public class PictureSendTask extends com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask {

		protected final String filePath ;
		protected final boolean compressed ;
		protected long messageId;
		protected final boolean deleteAfter;
		protected final boolean deleteAfter2;
		
		public PictureSendTask(MessagesActivity messageActivity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2) {
			super(messageActivity, false);
			this.filePath = filePath;
			this.compressed = compressed;
			messageId = -1;
			this.deleteAfter=deleteAfter;
			this.deleteAfter2=deleteAfter2;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try{
				// messageId starts at -1 and nothing here raises it, so sendPicture runs unless
				// messageId is set above zero before the task executes.
				if(messageId > 0)
					sendMediaFile(filePath, compressed, deleteAfter, deleteAfter2);
				else
					sendPicture(filePath, compressed, messageId, deleteAfter, deleteAfter2);
			}catch(Exception e)
			{
				com.peltadex.android.horizoncalllibrary.Session.logError(logTag, "Error sending picture", e);
			}
			// Failures are only logged; the task returns 0 whether or not the send worked.
			return 0;
		}
	}

	/**
	 * Opens an activity for pick image.
	 *
	 */
	public void pickImage()
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT );
		// The conversation is stored before the availability check, so it is recorded even when no
		// activity can handle the picker.
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(photoPickerIntent))
		{
			// Each picker uses its own request code (11001 to 11007), and the result handler tells
			// them apart by that code.
			startActivityForResult(Intent.createChooser(photoPickerIntent, Strings.pickImageTitle), 11007);
		}
	}


	/**
	 * Delete all records about that chat contained in database.
	 *
	 */
	public void deleteChatFromDb()
	{
		try
		{
			long groupId = Session.getGroupId(conversationId);
			
			dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();

			String sql = "DELETE FROM Messages WHERE GroupID=" + groupId;
			db.execSQL(sql);

			// The counters are reset only after the delete succeeds; any exception skips the reset
			// and the refresh.
			Session.setUnreadCount(groupId, 0);
			Session.setPendingCount(groupId, 0);

			refreshScreen();

		}catch(Exception e)
		{
			Session.logError("Session", "DeleteChatFromDb Exception", e);
		}
	}

	/**
	 * Activity for capture a photo in the chat.
	 *
	 */
	protected void capturePhoto()
	{
		saveFileName = EncryptedSegment.createFileName(".jpeg");
		if(saveFileName==null){
			Session.logWarning(logTag, "null filename when creating file name!");
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile( new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), saveFileName ) ) );
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(intent))
		{
			startActivityForResult(intent, 11001);
		}

	}
	
	protected void pickImageWithTitle()
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT );
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(photoPickerIntent))
		{
			startActivityForResult(Intent.createChooser(photoPickerIntent, imageChooserTitle), 11002);
		}
	}

	protected void pickVideo()
	{
		Intent videoPickIntent = new Intent();
		videoPickIntent.setType("video/*");
		videoPickIntent.setAction(Intent.ACTION_GET_CONTENT);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(videoPickIntent))
		{
			startActivityForResult(Intent.createChooser(videoPickIntent, textSelectVideo), 11005);
		}
	}

	protected void captureVideo()
	{
		int secs = com.peltadex.android.horizoncalllibrary.Settings2.getInt(com.peltadex.android.horizoncalllibrary.SettingKey.VideoRecordingTimeLimit);

		Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// A negative setting adds no duration extra, so recording length is unbounded; 0 is passed
		// through as a limit of 0.
		if(secs>=0)
			videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, secs);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(videoCaptureIntent))
		{
			startActivityForResult(videoCaptureIntent, 11004);
		}
	}
	
	protected void pickFile()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(Utils.isIntentAvailable(intent))
		{
			startActivityForResult(Intent.createChooser(intent, "Select a file to send:"), 11006);
		}
	}

	protected void sendImage()
	{
		// The preview's tag holds the file path; a null tag means nothing is attached, and the
		// call does nothing.
		if(imagePreview != null && imagePreview.getTag()!=null)
		{
			String filePath=(String)imagePreview.getTag();
			// The path must contain a dot. The extension is everything from the last dot, e.g.
			// "/a/b.photo.JPG" gives ".JPG", which matches case-insensitively.
			String extension = filePath.substring(filePath.lastIndexOf('.'));
			byte type=MessageType.Unknown.getCode();
			
			String contactName = Strings.imageFileName;
			
			if(extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg"))
			{
				type=MessageType.Jpeg.getCode();
			} else if(extension.equalsIgnoreCase(".png"))
			{
				type=MessageType.Png.getCode();
			}
			else if(extension.equalsIgnoreCase(".mp4"))
			{
				type=MessageType.Mp4.getCode();
				contactName = Strings.videoFileName;
			}else{
				// On an unsupported type the preview is left in place, so the user can still see
				// what was rejected.
				Utils.showToast(this, Strings.unsupportedFileType);
				
				return;
			}
			contactName=DateFormatter.resolveText(contactName);
			
			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				// groupId must hold a decimal number here, or Long.valueOf throws
				// NumberFormatException.
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			refreshScreen();
			clearImagePreview();
		}
	}

	protected void sendVideo()
	{
		if(bannerImage != null && bannerImage.getTag()!=null)
		{
			String filePath=(String)bannerImage.getTag();
			
			byte type=MessageType.Mp4.getCode();

			String contactName = Strings.videoFileName;
			contactName=DateFormatter.resolveText(contactName);
			
			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			refreshScreen();
			clearVideoPreview();
		}
	}


	protected void sendFile()
	{
		if(attachmentNameView != null && attachmentNameView.getTag()!=null)
		{
			String filePath=(String)attachmentNameView.getTag();
			// The size check runs first, so an oversized file shows a toast and keeps its preview
			// without anything being saved.
			if(!hasMemoryFor(new File(filePath).length()))
			{
				Utils.showToast(this, Strings.fileTooLarge);
				
				return;
			}

			String contactName = Strings.genericFileName;
			contactName=DateFormatter.resolveText(contactName);
			
			byte type=MessageType.Binary.getCode();

			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			
			clearFilePreview();
		}
	}


	protected void clearImagePreview()
	{
		imagePreview.setTag(null);
		imagePreview.setImageBitmap(null);
		imagePreview.setVisibility(View.GONE);
	}
	
	protected void clearVideoPreview()
	{
		bannerImage.setTag(null);
		bannerImage.setImageBitmap(null);
		bannerImage.setVisibility(View.GONE);
	}
	
	protected void clearFilePreview()
	{
		attachmentNameView.setTag(null);
		attachmentNameView.setText("");
		attachmentNameView.setVisibility(View.GONE);
	}

	/**
	 * Method called on click the "Send" button in the chat screen.
	 */
	public void SendMessage(View view)
	{
		// A tap while audio is playing only stops playback. Sending then needs a second tap.
		if(stopAudioIfPlaying())
		{
			refreshScreen();
			return;
		}
		if(Session.isSendingBlocked())
		{
			return;
		}
		// The checks run in this order, and each one that handles the case ends the send.
		// handleMissingCountryCode runs before the null check, so it can receive a null
		// conversationId.
		if(handleMissingCountryCode(conversationId))
			return;
		
		if(conversationId == null)
			return;
		
		if(handleEmptyNumber())
			return;
		
		sendMessage();
	}

	public void showContactDialog()
	{
		String name = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, true);

		com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog transferCreditDialog = new com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog(this, "", contactPrefix + name, conversationId);

		transferCreditDialog.setInputEnabled(true);
		transferCreditDialog.display();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open after the dialog is shown, so it appears over the dialog's
		// input.
		imm.toggleSoftInputFromWindow(messageInput2.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	public void reloadMessages()
	{
		loadMessages(false);
	}
	
	public void reloadMessagesFromStart()
	{
		loadMessages(true);
	}
	
	public void exportConversation()
	{
		dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
		db = dbHelper.getWritableDatabase();

		// look up the group id of this conversation
		String query = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
		// If no Groups row matches, groupId stays -1.
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(conversationId)});
		int groupId = -1;

		if(c!=null)
		{
			if(c.moveToFirst())
			{
				groupId = c.getInt(0);
			}
		}
		
		query = "SELECT * FROM Messages WHERE GroupID="+groupId+
				" AND lower(Message) LIKE lower('%%') ORDER BY _id ASC";
		c = db.rawQuery(query, null);
		int messageIndex = c.getColumnIndex("Message");
		int type = c.getColumnIndex("Type");
		int direction = c.getColumnIndex("Direction");
		int stamp = c.getColumnIndex("Data2");
		int refIndex = c.getColumnIndex("Reference");
		int refIndex2 = c.getColumnIndex("Reference2");
		
		// The array is sized from the cursor count and filled in _id order, one entry per row.
		String[] data = new String[c.getCount()];
		int pos = 0;
		
		String name = "";
		
		if(isGroup)
			name = contactKey2;
		else
			name = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, false);
		
		boolean isMail = ViewContactActivity.isEmail(conversationId);
		
		while(c.moveToNext())
		{
			String txt = c.getString(messageIndex);
			int dir = c.getInt(direction);
			String ts = c.getString(stamp);
			
			String ref = c.getString(refIndex);
			String ref2 = c.getString(refIndex2);
			
			String txt2 = txt;
			
			// For an email conversation, Reference2 is appended below each message body.
			if(isMail)
				txt2 = txt + "\n\n" + ref2;
			
			String msg = "";
			// Directions 0 and 2 are labelled with the sender's name (taken from Reference2 in a
			// group). Every other direction is labelled "Me" and indented with tabs.
			if(dir==0 || dir==2)
			{
				if(isGroup)
					msg = com.peltadex.android.horizoncalllibrary.Session.getContactName(ref2, false);
				else
					msg = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, false);
				
				msg += "  ["+ts+"]\n";
				msg += txt2+"\n";
				
			}else
			{
				msg = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tMe";
				msg += "  ["+ts+"]\n";
				msg += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
				msg += txt2+"\n";
			}
			
			data[pos++] = msg;
		}
		
		// The file is named after the contact or group, e.g. a contact named "Ann" gives
		// "Ann.txt".
		StoragePaths.saveTextFile(name+".txt", data);
		Utils.showToast(this, Resources2.StringRes.Text_Conversation_Saved);
	}

	protected void updateActionButtons()
	{
		setSearchPanelVisible(false);
		
		if(ViewContactActivity.isKnownContact(conversationId))
		{
			contactButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected int countUnreadMessages()
	{
		int count=0;
		try
		{	
			dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();

			// Counts rows in the current group that are new, have Direction 1 or 3, and have
			// AckCount below 1. Any exception leaves the count at 0.
			String query = "SELECT * FROM Messages WHERE GroupID=" + currentGroupId + " AND "+
					"Is_New=1 AND (Direction=1 OR Direction=3) AND AckCount<1";
			Cursor c = db.rawQuery(query, null);

			if(c!=null)
				count = c.getCount();

		}catch(Exception e)
		{
			Session.logError("Session", "SaveNumberToDb Exception", e);
		}

		return count;
	}
	
	
	/**
	 * Rounds half up for positive input. At density 2.0, 10 gives 20.5, stored as 20; at density
	 * 1.5, 3 gives 4.5 + 0.5 = 5.
	 */
	public int dpToPx(float px) {
		
		final float scale = getResources().getDisplayMetrics().density;
        return (int)(px * scale + 0.5f);
	}


	/**
	 * Later sources override earlier ones: the raw URI path, then resolveUriPath, then on API 19
	 * and above getDocumentPath. A null from either resolver keeps the previous value.
	 */
	protected String getPathFromUri(Uri uri)
	{
		String path = uri.getPath();
		String res = DateFormatter.resolveUriPath(this, uri);
		if(res!=null){
			path=res;
		}

		if(Build.VERSION.SDK_INT>=19){
			String res19 = com.peltadex.android.horizoncalllibrary.Session.getDocumentPath(this, uri);
			if(res19!=null){
				path=res19;
			}
		}
		
		return path;
	}

	protected void sendLocation(double latitude, double longitude, int accuracy, String address, boolean immediate)
	{
		Calendar now = GregorianCalendar.getInstance();
		String timestamp = DateFormatter.formatTimestamp(now);
		byte type=MessageType.GpsCoords.getCode();
		
		// Payload is "latitude;longitude;accuracy", e.g. 51.5, -0.12 and 20 give "51.5;-0.12;20".
		String text = latitude+";"+longitude+";"+accuracy;
		
		// Only an immediate location starts a send task. Otherwise the record is just saved, and
		// the one-to-one record is saved with 4 in place of 5.
		if(immediate)
		{
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
		}else
		{
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);

				Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
			}else
			{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, address, type, 
						timestamp, 4, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);

				Session.saveMessage(messageHistoryRecord, isSecure);
			}
		}

		refreshScreen();
	}
	
	protected void updateSelection(int value, String txt)
	{
		// The value is kept in the static field for later sends and also stored per conversation
		// through Session.
		timedMessageSeconds = value;
		selectedLabel.setText(txt);
		
		Session.setTimedMessageSeconds(conversationId, value);
		
		showStickerPanel(false);
	}
	
	public void recallMessage(long messageId, boolean recallUntil)
	{
		byte opcode = MessageType.RecallMessage.getCode();
		
		Calendar now = GregorianCalendar.getInstance();
		String timestamp = DateFormatter.formatTimestamp(now);
		
		if(isGroup)
		{
			ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, "", opcode, 
					timestamp, 5, true, 
					"", "", Clock.now(), 0L, false, null, timedMessageSeconds);
			
			// A recall saves nothing locally, so the task gets id 0 and the target message travels
			// through setRecallId.
			MessageListTask task = new MessageListTask(this, 0L, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
			task.setGroupId(Long.valueOf(groupId));
			task.setGroupName(contactKey2);
			task.setRecallId(messageId);
			task.start();
		
		}else{
			CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, "", opcode, 
					timestamp, 5, true, 
					"", "", Clock.now(), 0L, false, null, 0);
			
			MessageListTask imageTask = new MessageListTask(this, 0L, messageHistoryRecord, messageHistoryRecord.getText(), isSecure, timedMessageSeconds);
			imageTask.setRecallId(messageId);
			imageTask.start();
		}
		
		refreshScreen();
	
	}
}
