package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.ControlSignal;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyTrendingRequest;
import com.peltadex.android.horizoncalllibrary.message.CallInfo;
import com.peltadex.android.horizoncalllibrary.message.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.message.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.UriPathResolver;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

@SuppressWarnings("unchecked")
public class MessagesActivity extends StatisticsActivity implements
		LoaderManager.LoaderCallbacks, SensorEventListener {
	protected static TextView 													subtitleView;
	protected static TextView													counterText;
	protected static TextView													sentDateText;
	protected static ListView 													messageList;
	protected static LinearLayout												attachmentLayout;
	protected static EditTextWithDelete 										messageInput2;
	protected static SearchView													searchView;
	protected static GridView													mediaGrid;
	
	public static MessagesActivity 												instance;
	public static GifGridAdapter												adapter;
	
	protected static String[] 													favoriteItems;
	
	protected static SwipeRefreshLayout 										refreshLayout2;
	protected static String[]													pendingNumbers;
	protected static RelativeLayout 											bottomBar4;
	protected static Button														sendButton2;
	protected static Button														cancelButton2;
	
	protected static String														textUndelivered;
	protected static String														textUnits;
	protected static String														textPleaseWait;
	protected static String														textMessageOptions;
	protected static LinearLayout												composerPanel;
	protected static LinearLayout												composerFooter;
	protected static com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter	
																				contactFilter;
	protected static EditText													filterContactEdit;
	protected static CheckBox													smsCheckBox;
	protected static TextView 													charCountText;
	protected static TextView 													attachmentNameView;
	
	protected static LinearLayout												emojiPanel;
	
	protected static String														textEnterDisablePassword;
	protected static String														textEnterPassword;
	
	protected static String														textOff;
	protected static String														shortDelayLabel;
	protected static String														halfMinuteLabel;
	protected static String														oneMinuteLabel;
	protected static String														fiveMinuteLabel;
	protected static String														tenMinuteLabel;
	protected static String														text30Minutes;
	protected static String														hourLabel;
	
	protected static String														labelDelete;
	protected static String														labelCall;
	protected static String														labelAddContact;
	protected static String														contactPrefix;
	
	protected static int 														colorWhite;
	protected static int 														colorLightBlue;
	
	
	protected static String														headerTitle;
	protected static String														deleteMessagesTitle; 
	protected static String														deleteMessagesText; 

	protected static String														textCancel;
	protected static String														labelForward; 
	protected static String														defaultText;
	
	protected static String														mediaPrefix;
	protected static String														mediaMissingPrefix;
	protected static String														textVideo;
	protected static String														errorNotFound;
	
	protected static String														textTurnLoudspeakerOn;
	protected static String														textTurnLoudspeakerOff;
	
	protected static String														bottomLabelOff;
	protected static String														bottomLabelOn;
	
	protected static String														textHintSms;
	
	protected static String														imageChooserTitle;
	protected static String 													textSelectVideo;
	protected static String 													textSelectFile;
	protected static String														textScreenshotTaken;
	
	protected static String														textHideConversationKeyword; 
	protected static String 													textConversationShow;

	protected static String														displayName;
	

	protected static String														textSecurityEnabled; 
	protected static String														textSecurityDisabled; 
	protected static String														textSecureConversation; 
	protected static String														dialogTitle; 
	protected static String														dialogMessage; 
	
	protected static int														colorLightGrey;
	
	protected static int														colorSettingHeader;
	
	protected static int														colorTabConversations;
	protected static int														colorBlack;

	protected static int														colorStatusGreen;
	protected static int														colorStatusGreenDark;
	protected static int														colorStatusGrey;
	protected static int														colorStatusGreyDark;
	
	public static String														groupId;						
	public static String														contactKey2;	
	
	protected static ControlSignal dialogHelper;
	
	protected static int														timedMessageSeconds;

	
	protected static LinearLayout												attachmentLayout2;
	protected static ScrollView													scrollView;
	

	public static LinearLayout													attachmentLayout3;
	
	private static final String logTag = MessagesActivity.class.getSimpleName();
	
	public static boolean isLoading;	
	
	protected static DatabaseHelper conversation;							
	protected static String textViewContact;
	protected static String textAddToContacts;
	protected static String lastNumber;
	protected static String draftText;
	protected static String textEditContact;
	protected static String lastMessage;
	
	public static boolean isGroup;									//	Is this chat session a group?
	protected static String conversationId;
	protected static long lastTimestamp;
	protected static String contactKey;
	protected static boolean isSecure; 
	protected static boolean autoHideEnabled;
	private static int searchWidth;
	
	private ViewGroup frameLayout;
	
	String saveFileName = null;

	protected long lastNotificationTime = 0;

	private boolean layoutListenerAttached = false;
	
	
	/**
	 * Sends one picked image in the background. Any exception is logged and swallowed, and the
	 * result is always 0.
	 */
	public class PictureSendTask extends BaseActivityTask
	{

		protected final String filePath;
		protected final boolean compressed;
		protected long messageId;
		protected final boolean deleteAfter;
		protected final boolean deleteAfter2;
		
		public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2) 
		{
			super(activity, false);
			this.filePath = filePath;
			this.compressed = compressed;
			this.messageId = -1;
			this.deleteAfter = deleteAfter;
			this.deleteAfter2 = deleteAfter2;
		}

		protected Integer sendPicture(String ... params) 
		{
			try
			{
				// A positive messageId routes to sendMediaFile. The constructor sets -1, so
				// sendImage is used unless messageId is raised before the task runs.
				if (messageId > 0)
				{
					sendMediaFile(filePath, compressed, deleteAfter, deleteAfter2);
				}
				else
				{	
					sendImage(filePath, compressed, messageId, deleteAfter, deleteAfter2);
				}
			}
			catch(Exception e)
			{
				Session.logError(logTag, "Error sending picture", e);
			}
			return 0;
		}
		
		@Override
		protected Integer doInBackground(String ... params)
		{
			return sendPicture(params);
		}
	}
	
	/**
	 * Runs a location lookup. The integer result decides the outcome: -1 shows an error dialog, 1
	 * sends the found position, 0 shows a "not found" notice, and any other value does nothing.
	 */
	protected class SendResultTask extends LocationAwareTask
	{

		protected boolean forwardMode;
		
		public SendResultTask(MessagesActivity activity, boolean forwardMode) {
			super(activity);
			this.forwardMode = forwardMode;
		}

		@Override
		protected void handleResult(Integer result) 
		{
			// cleanUp runs before any outcome is handled, including the error and not-found cases.
			cleanUp();
			
			if (result == -1) 
			{
				AppContext.showErrorDialog(MessagesActivity.this, Strings.locationErrorTitle, Strings.locationErrorMessage);
			}
			else if (result == 1) 
			{
				sendLocation(latitude, longitude, zoomLevel, mapsLabel, forwardMode);
			} 
			else if (result == 0) 
			{
				AppContext.showNotice(MessagesActivity.this, Strings.locationNotFound);
			}
		
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			handleResult(result);
		}
		
	}
	
	
	/**
	 * The full path is kept as the name view's tag, and only the file name is displayed.
	 */
	protected void showAttachment(String filePath)
	{
		File file = new File(filePath);
		
		attachmentNameView.setTag(filePath);
		attachmentNameView.setVisibility(View.VISIBLE);
		attachmentNameView.setText(file.getName());
		
		updateSendButtonStyle();
	}
	
	/**
	 * The conversation id is saved before the chooser starts, so onActivityResult can restore it
	 * if the static field has been lost.
	 */
	protected void pickImage(boolean attachment)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Settings2.putString(SettingKey.ContactUserext, conversationId);
		
		if (AppContext.isIntentAvailable(intent))
		{
			// 11008 sends a picture directly. 11009 sends it as an attachment. onActivityResult
			// tells the two apart by these codes.
			int requestCode = 11008;
			String title = Strings.pictureChooserTitle;

			if (attachment)
			{
				requestCode = 11009;
				title = Strings.attachmentChooserTitle;
			}
			startActivityForResult(
					Intent.createChooser(intent, title), requestCode);
		}
	}
	

	/**
	 * The flag is passed as the task's forwardMode and then on to sendLocation.
	 */
	protected void startPictureSend(boolean deleteImage)
	{
		new SendResultTask(this, deleteImage).Execute(new String[0]);
	} 	


	
	/**
	 * Sends at most one screenshot notice per 30 seconds. With the limit of 30, timeLimit is now
	 * minus 30000 ms, so a notice is skipped while the last one is younger than that.
	 * lastNotificationTime is an instance field, so a recreated activity can send again at once.
	 */
	protected void sendScreenshotNotification(boolean refreshScreen)
	{
		int WAITFORTHISMANYSECONDS = 30;
		
		long timeLimit = System.currentTimeMillis() - ((WAITFORTHISMANYSECONDS * 1000));
			
		if (lastNotificationTime == 0 || lastNotificationTime < timeLimit)
		{
			Session.logDebug(logTag, "Sending Screenshot Notification!");
			byte messageType = MessageType.Screenshot.getCode();
			String timestamp = DateFormatter.format(GregorianCalendar.getInstance());
			
			
			ConversationRecord record;
			CallInfo callInfo;
			MessageListTask task;
			
			// Group chats send a ConversationRecord tagged with the group id and contact key.
			// One-to-one chats send a CallInfoImpl. Both carry the same screenshot type, body
			// fields and timer.
			if (isGroup)
			{
				record = new ConversationRecord(conversationId, 1, "",
						 messageType, timestamp,
						5, true, "",
						"", Clock.now(), 0, false, null,timedMessageSeconds);
				
				task = new MessageListTask(MessagesActivity.this, 0L,record, record.getMessageBody(), isSecure, timedMessageSeconds);
				// Long.valueOf throws NumberFormatException unless groupId holds a decimal long,
				// so groupId must be set whenever isGroup is true.
				task.setGroupId(Long.valueOf(groupId));
				task.setContactKey(contactKey2);
				task.send();
				
			}	
			else
			{
				callInfo = new CallInfoImpl(conversationId, 1, "",
						messageType, timestamp, 
						5, true, "", "",
						 Clock.now(), 0, false, null,timedMessageSeconds);
		
				
				task = new MessageListTask(MessagesActivity.this, 0L, callInfo, callInfo.getMessageBody(), isSecure, timedMessageSeconds);
				task.send();
				
			}

			// The time is stamped only after a send attempt, so a skipped call never extends the
			// 30-second window.
			lastNotificationTime = System.currentTimeMillis();
			
			
			
			refreshOnUiThread();
		}
		else
		{
			Session.logDebug(logTag, "Not enough time has passed since last notification. Not sending.");
		}
		
	}

	/**
	 * Each back press closes one layer only, in this order: search mode, the attachment layout,
	 * the scroll view, attachmentLayout3. Only when none of these is open does it hide the
	 * keyboard and finish.
	 */
	protected void handleBack()
	{
		
		if (autoHideEnabled || (searchView.getVisibility() == View.VISIBLE && (searchView.getQuery().equals("") || searchView.getQuery() == null)))
		{
			setSearchMode(false);

			return;
		}	
		
		// The conversation status is reset to 0 only when the conversation has a database row (id
		// > 0).
		long id = Session.getConversationRowId(conversationId);
		if (id > 0)
		{
			Session.setConversationStatus(id, 0);
		}	
						
		// When the attachment layout is showing, back stops here unless toggleSearchBar returns
		// true.
		if (attachmentLayout.getVisibility() == View.VISIBLE && !toggleSearchBar())
		{
			return;
		}	
				
		if (scrollView.getVisibility() == View.VISIBLE)
		{
			scrollView.setVisibility(View.GONE);
		}
		else if (attachmentLayout3.getVisibility() == View.VISIBLE)
		{
			attachmentLayout3.setVisibility(View.GONE);
		}
		else
		{
	
			hideKeyboard();
			this.finish();
			
		}	

	}	
	
	@Override
	public void onBackPressed() 
	{

		handleBack();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {		
	    // Every key press clears the contact name held by the filter.
	    contactFilter.setContactName("");
	    
		return super.onKeyDown(keyCode, event);
	 
	 }
	


	
	public void setSearchPanelVisible(boolean enabled)
	{
		setViewVisible(emojiPanel, enabled);
	}
	
	protected void showSearchBar(boolean showKeyboard)
	{
		composerPanel.setVisibility(View.VISIBLE);
		composerPanel.setBackgroundColor(colorLightBlue);
		messageInput2.setBackgroundColor(colorLightBlue);
		
		composerFooter.setVisibility(View.GONE);
		
		// The hint text is passed through Session.resolveText before it is shown.
		String hintString = Session.resolveText(textHintSms);
		messageInput2.setHint(hintString);
		
		smsCheckBox.setChecked(true);
		charCountText.setVisibility(View.VISIBLE);
		
		updateCharCount();
		
		// The keyboard is only requested when the input does not already have focus, so repeated
		// calls do not reopen it.
		if (showKeyboard && !messageInput2.hasFocus())
		{	
			showKeyboard();
			messageInput2.requestFocus();
		}	
	}
	

	/**
	 * If audio was playing, this press only stops it and refreshes the screen. Recording starts
	 * only on a press made while nothing is playing.
	 */
	protected void sendMessageAfterCheck(boolean paid)
	{
		if(stopAudioIfPlaying())
		{
			refreshScreen();
		}
		else
		{
			
			hideKeyboard();

			hideScrollView();
			// The contact key is recomputed from conversationId right before recording, so it
			// follows the current conversation.
			contactKey = StoragePaths.getContactKey(conversationId);
			DateFormatter.format(GregorianCalendar.getInstance());
			recordVoicemail(MessagesActivity.this, lastTimestamp, conversationId, contactKey, paid);
		}
		
	}
	
	
	/**
	 * Without favourites, the grid shows GiphyTrendingRequest.limit trending URIs. Otherwise it
	 * shows the favourite items.
	 */
	protected void setupAdapter()
	{
		if (favoriteItems == null)
		{
			Uri[] uris = createUriArray(GiphyTrendingRequest.limit);
			adapter = new GifGridAdapter(instance, uris);
		}
		else
		{
			adapter = new GifGridAdapter(instance, favoriteItems);
		}
		mediaGrid.setAdapter(adapter);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// No loader is created here. onLoadFinished casts the result to Cursor and passes it on to
		// onLoadFinished2.
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor)
	{
		onLoadFinished2(loader, (Cursor) cursor);
	}

	/**
	 * Titles are compared by reference, not by equals. A match needs the exact String objects that
	 * onCreateContextMenu passed to menu.add. Returning false hands unknown items on to other
	 * handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getTitle()==textViewContact)
		{
			sendMediaIfAllowed(conversationId);
		}	
		else if (item.getTitle()==textAddToContacts)
		{
			showChatInfo();
		}
		else if (item.getTitle()==lastNumber)
		{ 
			refreshCurrentContact();
		}
		else if (item.getTitle()==draftText)
		{
			toggleSearchBar();
		}
		else if (item.getTitle()==textEditContact)
		{
			editContact();
			
		}
		else if (item.getTitle()==lastMessage)
		{
			deleteChatFromDb();
		}
		else
		{	 
			return false;
		}
		 
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		 // Menu items get ids and orders 0 to 4, matching their position in menuItems.
		 if (v.getId()==ResourceIds.IdRes.linearLayoutContactInfo) 
		 {
			 String[] menuItems = {textViewContact, textAddToContacts, lastNumber, draftText, lastMessage};
			int menuItemIndex = 0;
			for (int i=0;i<menuItems.length;i++)
			{	
			 menu.add(Menu.NONE, menuItemIndex, menuItemIndex, menuItems[i]);
			 menuItemIndex++;
			}	

		 }
	}
	
	/**
	 * Dispatches on the request codes passed to startActivityForResult, such as 11008 and 11009
	 * from pickImage. A result that is not RESULT_OK is ignored, apart from the conversationId
	 * restore below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The static conversationId can be null when the activity is rebuilt while the chooser is
		// open. pickImage saves it in SettingKey.ContactUserext for this restore. If that is also
		// null, the result is dropped and a notice is shown.
		if (conversationId == null)
		{
			
			String s = Settings2.getString(SettingKey.ContactUserext);
			
			if (s != null)
			{
				conversationId = s;
			}
			else
			{
				AppContext.showNotice(this, errorNotFound);
				return;
			}
		}
		if (resultCode == Activity.RESULT_OK) {

					
			messageInput2.setBackgroundColor(this.colorLightGrey);
			
			// A location result only puts the literal "LOCA" into the input box.
			if (requestCode == 11003)
			{
				messageInput2.setText("LOCA");
			}	
			else if (requestCode == 11001)
			{
				// saveFileName comes from the saved instance state restored in onCreate under
				// "SAVE_FILENAME".
				if (saveFileName == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();
				}	
				saveAndScanImage(saveFileName);
			} 
			else if (requestCode == 11002)
			{
				if (data != null)
				{
					
					String filePath = getPathFromUri(data.getData());
					
					Intent viewIntent = new Intent(MessagesActivity.instance, CaptionMediaActivity.class);
				
					viewIntent.putExtra("MEDIA_TYPE", "IMAGE");
					viewIntent.putExtra("MEDIA_PATH", filePath);
					viewIntent.putExtra("GROUP", isGroup);
					viewIntent.putExtra("SECURE", isSecure);
					viewIntent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
					MessagesActivity.instance.startActivity(viewIntent);						
				}
			}
			else if (requestCode == 11008)
			{
				if (data != null)
				{
					String filePath = getPathFromUri(data.getData());					
					PictureSendTask task = new PictureSendTask(this, filePath, false, true, false);
					task.Execute(new String[0]);
				}
			}
			else if (requestCode == 11009)
			{
				if (data != null)
				{
					String filePath = getPathFromUri(data.getData());					
					
					PictureSendTask task = new PictureSendTask(this, filePath, true, true, true);
					task.Execute(new String[0]);
				}
			}
			else if (requestCode == 11004)
			{	
				if (data != null)
				{
					String filePath2 = DateFormatter.getPath(this, data.getData());
					
					try 
					{
						compressAndSendVideo(data, filePath2);
					} catch (IOException e) 
					{
						
						Session.logDebug(logTag, "Failed to compress video. " + e);
						showCancelDialog();
					}
				}
				else
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
				}	
			}
			else if (requestCode == 11005)
			{
				// Path candidates are tried in order, and each non-null later one wins: the raw
				// URI path, then UriPathResolver, then on API 19 and up the document path.
				if (data != null)
				{
					Uri uri = data.getData();
					
					String filePath = uri.getPath();
					String filePath2 = UriPathResolver.getPath(AppContext
							.getInstance(), uri);
		
					if (filePath2 != null) 
					{
						filePath = filePath2;
					}
					
					if (Build.VERSION.SDK_INT >= 19)
					{
						String filePath3 = Session.getDocumentPath(this, uri);					
		
						if (filePath3 != null) 
						{
							filePath = filePath3;
						}
					}	
					
					try 
					{
						compressAndSendVideo(data, filePath);
					} catch (IOException e) 
					{
						Session.logDebug(logTag, "Failed to compress video. " + e);
						showCancelDialog();
					}
				}
				else
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
				}	
			} 
			else if (requestCode == 11006)
			{
				if (data == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData + "1", Toast.LENGTH_SHORT).show();	
					return;
				}	
				Uri uri = data.getData();
								
				String filePath = UriPathResolver.getPath(MessagesActivity.this, uri);
					
				if (filePath != null)
				{
					showAttachment(filePath);
				}
				else
				{
					filePath = DateFormatter.getPath(this, uri);
				
					String filePath2 = null;
									
					if (Build.VERSION.SDK_INT >= 19)
					{
						filePath2 = Session.getDocumentPath(this, uri);
					}
					
					if (filePath2 != null)
					{
						filePath = filePath2;
					}				
									
					if (filePath != null)
					{
						showAttachment(filePath);
					}
					else
					{
						String filePath3 = data.getData().getPath();
						Session.logDebug(logTag, "AlternateFilePath: " +filePath3);
						
						if (filePath3 != null)
						{
							showAttachment(filePath3);
						}
						else
						{
							Session.logDebug(logTag, "Bad filepath.");
							Toast.makeText(MessagesActivity.this, "Invalid File Name", Toast.LENGTH_SHORT).show();
						}	
					}
				}	
				
			}
			else if (requestCode == 11007)
			{
				if (data == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
					return;
				}	
					
				String filePath = getPathFromUri(data.getData());	
				
				//Store the path:
				Session.setConversationProperty(conversationId, "ConversationBackground", filePath);
				showWallpaper(filePath);
		
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// instance is set first, so code reached from onCreate, such as setupAdapter and the 11002
		// branch, sees this activity. The static fields are shared, so the most recently created
		// screen wins.
		MessagesActivity.instance = this;
		
		
		dialogHelper = new ControlSignal();
		
	
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")))
		{
			setConversationNumber(savedInstanceState.getString("EXTRA_CONTACT_USEREXT"));
		}	
		
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("SAVE_FILENAME")))
		{
			saveFileName = savedInstanceState.getString("SAVE_FILENAME");
		}	
		
		// FLAG_SECURE blocks screenshots and display on non-secure screens for secure
		// conversations. It needs conversationId already restored from the bundle above.
		if (StringUtils.isNotEmpty(conversationId) && Session.isSecureConversation(conversationId))
		{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		
		textOff = getResources().getString(ResourceIds.StringRes.Text_Off);
		shortDelayLabel = getResources().getString(ResourceIds.StringRes.Text_15_Seconds);
		halfMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_30_Seconds);
		oneMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_1_Minutes);
		fiveMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_5_Minutes);
		tenMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_10_Minutes);
		text30Minutes = getResources().getString(ResourceIds.StringRes.Text_30_Minutes);
		hourLabel = getResources().getString(ResourceIds.StringRes.Text_1_Hour);
		        
			      
        // The view fields used below are touched only after setContentView and CreateView have
        // run.
        setContentView(ResourceIds.LayoutRes.messaging);
		CreateView(findViewById(android.R.id.content));
		// Volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	
		 
		
        textUndelivered = getResources().getString(ResourceIds.StringRes.Text_Undelivered);
        textUnits = getResources().getString(ResourceIds.StringRes.Text_Units);
        textPleaseWait = getResources().getString(ResourceIds.StringRes.Text_Please_Wait);
	  	textMessageOptions = getResources().getString(ResourceIds.StringRes.Text_Message_Options); 
	  	
		labelDelete = getResources().getString(ResourceIds.StringRes.Text_Delete); 
		deleteMessagesTitle = getResources().getString(ResourceIds.StringRes.Text_Delete_Messages); 
		deleteMessagesText = getResources().getString(ResourceIds.StringRes.Text_Delete_All_Messages); 
		
		textCancel = getResources().getString(ResourceIds.StringRes.Text_Cancel); 
		
		defaultText = getResources().getString(ResourceIds.StringRes.Text_Copy_Text);
		mediaPrefix = getResources().getString(ResourceIds.StringRes.Text_No_Reply);
		mediaMissingPrefix = getResources().getString(ResourceIds.StringRes.Text_Image);
		
		textVideo = getResources().getString(ResourceIds.StringRes.Text_Video);
		errorNotFound = getResources().getString(ResourceIds.StringRes.Error_Not_Found);
		
		imageChooserTitle = getResources().getString(ResourceIds.StringRes.Text_Select_Picture);
		textSelectVideo = getResources().getString(ResourceIds.StringRes.Text_Select_Video);
		textSelectFile = getResources().getString(ResourceIds.StringRes.Text_Select_File);
		textScreenshotTaken =  getResources().getString(ResourceIds.StringRes.Text_Screenshot_Taken);
		
		bottomLabelOn = getResources().getString(ResourceIds.StringRes.Menu_Messaging_Enable_Notifications); 
		bottomLabelOff = getResources().getString(ResourceIds.StringRes.Menu_Messaging_Disable_Notifications); 
		
		textHideConversationKeyword = getResources().getString(ResourceIds.StringRes.Text_Hide_Conversation_Keyword); 
		textConversationShow = getResources().getString(ResourceIds.StringRes.Text_Conversation_Show); 
		
		displayName = getResources().getString(ResourceIds.StringRes.Text_Conversation_Hidden);
		
		textSecurityEnabled = getResources().getString(ResourceIds.StringRes.Text_Security_Enabled); 
		textSecurityDisabled = getResources().getString(ResourceIds.StringRes.Text_Security_Disabled); 
		textSecureConversation = getResources().getString(ResourceIds.StringRes.Text_Secure_Conversation); 
		dialogTitle = getResources().getString(ResourceIds.StringRes.Text_Disable_Security); 
		dialogMessage = getResources().getString(ResourceIds.StringRes.Text_Disable_Security_Confirm);
		textEnterPassword = getResources().getString(ResourceIds.StringRes.Text_Enter_Password);
		textEnterDisablePassword = getResources().getString(ResourceIds.StringRes.Text_Enter_Disable_Password);
		labelForward = getResources().getString(ResourceIds.StringRes.Text_Forward);
		
		labelAddContact = getResources().getString(ResourceIds.StringRes.Menu_Add_Contact);
		labelCall = getResources().getString(ResourceIds.StringRes.Menu_Show_Contact);
		contactPrefix = getResources().getString(ResourceIds.StringRes.Text_Send_Credit_To);
		
		textTurnLoudspeakerOn = getResources().getString(ResourceIds.StringRes.Text_Turn_Loudspeaker_On);
		textTurnLoudspeakerOff	= getResources().getString(ResourceIds.StringRes.Text_Turn_Loudspeaker_Off);
		

		textHintSms = getResources().getString(ResourceIds.StringRes.Text_Hint_SMS);
		
		
		colorWhite = getResources().getColor(ResourceIds.ColorRes.White);
        colorLightBlue = getResources().getColor(ResourceIds.ColorRes.LightBlue);
        colorLightGrey = getResources().getColor(ResourceIds.ColorRes.LightGrey);  
        
        
        colorSettingHeader = getResources().getColor(ResourceIds.ColorRes.SettingHeader);
        
        colorTabConversations = getResources().getColor(ResourceIds.ColorRes.TabConversations);
        colorBlack = getResources().getColor(ResourceIds.ColorRes.Black);
        
        colorStatusGreen  = getResources().getColor(ResourceIds.ColorRes.StatusGreen);
        colorStatusGreenDark = getResources().getColor(ResourceIds.ColorRes.StatusGreenDark);
        colorStatusGrey = getResources().getColor(ResourceIds.ColorRes.StatusGrey);
        colorStatusGreyDark = getResources().getColor(ResourceIds.ColorRes.StatusGreyDark);
        
        textAddToContacts = getResources().getString(ResourceIds.StringRes.Text_Add_To_Contacts);
        lastMessage=(getResources().getString(ResourceIds.StringRes.Text_Delete) +" "+    getResources().getString(ResourceIds.StringRes.Text_Messages));
        
         //the filter text edit view
 		filterContactEdit.setTextSize(18);
 		filterContactEdit.setHint("Type name or number");
 		filterContactEdit.setWidth(210);
 		filterContactEdit.setBackgroundResource(ResourceIds.DrawableRes.edittext_activated);        
        
        //	Hide the subtitle when there is no contact key or the conversation is an e-mail address:
        if (StringUtils.isEmpty(contactKey2) || ViewContactActivity.isEmail(conversationId))
        {
        	subtitleView.setVisibility(View.GONE);
        }	
		
		// ADJUST_RESIZE shrinks the layout when the soft keyboard opens, instead of panning it.
		instance.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		registerScreenshotObserver();
		            
		showMediaButtons(false);
		
		showKeyboardPanel(false);

		// searchWidth is a third of the screen width, for example 1080 px gives 360. It keeps its
		// old value if the width is 0 or the call throws.
		try
		{
			float f = (float)AppContext.getInstance().getScreenWidth();
			f = f / 3;
			if (f > 0)
			{
				searchWidth = (int)f;
			}	
		}	
		catch (Exception e){}
               

        
        attachGlobalLayoutListener();
        
	
	}
	
	@Override
	protected void onDestroy()
	{
		// The layout listener is removed only if it was attached, as recorded by
		// layoutListenerAttached.
		if (layoutListenerAttached)
		{
			frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}	
		hideKeyboard();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{				
		// The view is refreshed each time the options menu is built.
		refreshView();
		return super.onCreateOptionsMenu(menu);
	}
	
	
}
