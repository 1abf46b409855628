package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.dialog.ProgressDialog2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyTrendingRequest;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.MediaFormatConfig;
import com.peltadex.android.horizoncalllibrary.tasks.KeyRequest;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message thread screen.
 */
public class MessagesActivity
		extends StatisticsActivity
		implements LoaderManager.LoaderCallbacks, SensorEventListener

{			// BEGIN:		MessagesActivity - Class Definition

	// 
	// 			UI Elements
	// 
	protected static TextView counterText;
	protected static ListView messageList;
	protected static GridView stickerGrid;
	protected static EditTextWithDelete messageInput2;
	protected static EditTextWithDelete subjectInput;
	protected static TextView emptyView;
	protected static TextView chargeText;
	protected static ImageView wallpaperImage;
	protected static TableRow actionRow;
	protected static TableRow giphyRow;
	protected static LinearLayout bottomBar2;
	protected static ToggleButton notifyToggle;
	public static MessagesActivity instance;
	protected static TextView headerText;
	protected static LinearLayout stickerPanel;
	protected static RelativeLayout bottomBar3;
	protected static ImageView galleryIcon;
	protected static ImageView cameraIcon;
	protected static ImageView arrowIcon;
	protected static SwipeRefreshLayout refreshLayout;
	public static GifGridAdapter adapter;
	protected static ImageView contactImage;
	protected static RelativeLayout bottomBar4;
	protected static RelativeLayout inputLayout;
	protected static Button contactButton;
	protected static Button sendButton2;
	protected static Button cancelButton2;
	protected static LinearLayout attachmentPanel;
	protected static LinearLayout contactInfoLayout;
	protected static AbbeyContactFilter contactFilter;
	protected static EditText filterContactEdit;
	protected static LinearLayout emojiPanel;
	protected static LinearLayout mediaButtonsPanel;
	protected static LinearLayout stickerLayout;
	// 
	// 			Timed message labels
	// 
	protected static String shortDelayLabel;
	protected static String halfMinuteLabel;
	protected static String oneMinuteLabel;
	protected static String fiveMinuteLabel;
	protected static String tenMinuteLabel;
	protected static String text30Minutes;
	protected static String hourLabel;
	// 
	protected static StickerAdapter stickerAdapter;
	protected static Uri defaultUri;
	protected static AudioManager audioManager;
	private static Future<Void> compressionTask;
	/**
	 * Holds the last return value of sendMessage2, which getStatusText returns.
	 */
	private static String ignoredInput;
	protected static FileObserver fileObserver;
	protected static int timedMessageSeconds;
	protected static LinearLayout actionPanel;
	protected static LinearLayout bannerLayout;
	protected static LinearLayout bottomPanel;
	protected static LinearLayout bottomBar5;
	protected static LinearLayout toolbarLayout;
	public static LinearLayout headerLayout;
	private static final String logTag;
	// 
	// 			Values and Flags
	// 
	public static boolean isLoading;
	protected static DatabaseHelper conversation;
	protected static String categoryText;
	public static boolean isGroup;
	protected static int giphyClickCount;
	protected static String conversationId;
	protected static SQLiteDatabase database;
	protected static boolean isSecure;
	protected static boolean autoHideEnabled;
	/**
	 * Path of the last screenshot reported, so the same file is not reported twice.
	 */
	private static String lastMessage2;
	protected static final String screenshotDirPrimary;
	protected static final String screenshotDirSecondary;
	// 
	protected ImageButton inputButton;
	private ViewGroup frameLayout;
	ProgressDialog2 transcodeProgressDialog = null;
	/**
	 * Turned off by the first FileObserver event and never turned back on here.
	 */
	private boolean screenshotWatchEnabled = true;
	protected String selectedStickerSet = "";
	private boolean layoutListenerAttached = false;


    /**
     * Dialog that asks for confirmation before turning off Secure Messages
     */
    public class ConferenceTask extends ConfirmDialog
    {			// BEGIN:		ConferenceTask - Class Definition
      public ConferenceTask(Activity context)
      {
        super(context, MessagesActivity.dialogTitle, MessagesActivity.dialogMessage);
      }

      @Override
      public boolean dismissDialog()
      {
        // Secure state is cleared locally and in the session before the screen refresh, so the
        // refresh shows the non-secure state. The typing status is also reset to false.
        MessagesActivity.isSecure = false;
        Session.clearSecureSession(MessagesActivity.conversationId);
        Session.setSecureMode(MessagesActivity.conversationId, false, true);
        Session.updateConversation(MessagesActivity.conversationId);
        MessagesActivity.sendTypingStatus(MessagesActivity.instance, false,
            StringUtils.isGroupId(MessagesActivity.conversationId));
        MessagesActivity.refreshScreen();
        return super.dismissDialog();
      }
	}			// END:			ConferenceTask - Class Definition


	/**
	 * Sends the location once the lookup has finished.
	 */
	protected class SendResultTask extends LocationAwareTask
	{			// BEGIN:		SendResultTask - Class Definition

		protected boolean forwardMode;

		public SendResultTask(MessagesActivity activity, boolean forwardMode)
		{			// BEGIN:		Constructor
			super(activity);
			this.forwardMode = forwardMode;
		}			// END:			Constructor

		@Override protected void handleResult(Integer x)
		{			// BEGIN:		handleResult
			// Codes are -1 failure, 1 success and 0 no location. Any other value does nothing
			// beyond cleanUp.
			cleanUp();
			//
			// Check for failure...
			if (x == -1)
			{			// BEGIN:		Failure
				manager.showAlert(MessagesActivity.this,
					Strings.errorTitle,
					Strings.locationErrorMessage);
			}			// END:			Failure
			else
				if (x == 1)
				{			// BEGIN:		Success
					MessagesActivity.sendLocation(
						latitude,
						longitude,
						LocationAwareTask.zoomLevel,
						LocationAwareTask.mapsLabel,
						forwardMode);
				}			// END:			Success
				else
					if (x == 0)
					{			// BEGIN:		No Location
						manager.showMessage(
							MessagesActivity.this,
							Strings.noLocationMessage);
					}			// END:			No Location
		}			// END:			handleResult

		@Override protected void onPostExecute(Object result)
		{
			// The task result must be an Integer.
			handleResult((Integer) result);
		}
	}			// END:			SendResultTask - Class Definition


	protected void loadStickerSets()
	{			// BEGIN:		loadStickerSets
		// First clear the tab buttons
		stickerLayout.removeAllViews();

		Cursor stickerSets = database.rawQuery("SELECT * FROM StickerSet WHERE Downloaded='1'", null);

		// Column names are read once and reused for every row.
		int setIdIndex = stickerSets.getColumnIndex("SticketSetID");
		int setJsonIndex = stickerSets.getColumnIndex("JSON");

		// The first downloaded set always has its stickers loaded into the grid and gets a tab.
		// Rows with empty JSON still get a tab, built with a null set.
		if ((stickerSets != null) && stickerSets.moveToFirst()) {
			try {
				String stickerSetId = stickerSets.getString(setIdIndex);
				String stickerSetJSON = stickerSets.getString(setJsonIndex);

				if (!StringUtils.isEmpty(stickerSetJSON)) {
					JSONObject productJson = new JSONObject(stickerSetJSON);
					StickerSet stickerSetToLoad = new StickerSet(productJson);
					loadStickers(stickerSetId, stickerSetToLoad);
					addStickerTab(stickerSetId, stickerSetToLoad);
				} else {
					loadStickers(stickerSetId, null);
					addStickerTab(stickerSetId, (StickerSet) null);
				}

				while (stickerSets.moveToNext()) {
					String stickerSetJson = stickerSets.getString(setJsonIndex);
					JSONObject productJson = new JSONObject(stickerSetJson);
					StickerSet stickerSet = new StickerSet(productJson);
					String stickerSetId2 = stickerSets.getString(setIdIndex);

					// For later rows, stickers are loaded only when the row matches the selected
					// set id. Every row gets a tab either way. A JSON error stops the loop, so
					// later sets get no tab.
					if (selectedStickerSet.equals(stickerSetId2))
						loadStickers(stickerSetId2, stickerSet);

					addStickerTab(stickerSetId2, stickerSet);
				}
			} catch (JSONException e) {
				Session.logDebug(logTag, "Failed to load default stickers " + e);
			}
		}
	}			// END:			loadStickerSets

	public void onHide() {
	}

	public void sendMessage()
	{			// BEGIN:		sendMessage
		try
		{			// BEGIN:		try
			// 
			// Check if there is enough balance to support text messaging.
			if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) &&
				((AppState.AppSettings.getBalance() == 0.0f) && Session.isRegistered()))
			{			// BEGIN:		Not Enough Balance
				hideKeyboard();
				finish();
				manager.mainHandler.sendMessage(Message.obtain());
			}			// END:			Not Enough Balance
			else
				if ((contactFilter.getVisibility() != View.GONE) &&
					filterContactEdit.getText().toString().equalsIgnoreCase(""))
				{			// BEGIN:		Filter Contact...
					filterContactEdit.requestFocus();
				}			// END:			Filter Contact...
				else
					if (!manager.isActionBlocked(
						(Activity) this,
						(Fragment) null,
						conversationId))
					{			// BEGIN:		Ready To Send...
						restoreInputPanel();
						// Check whether this is a secure conversation.
						if (isSecure && (Session.getSecureKey(conversationId) == null))
						{			// BEGIN:		Secure Send...
							startSecureSend();
						}			// END:			Secure Send...
						//
						ignoredInput = sendMessage2();
						sendImage();
						sendVideo();
						sendFile();
						if (Settings2.isEnabled(SettingKey.HideKeyboardOnSendMessage))
							hideKeyboard();
						//
						counterText.setText("");
					}			// END:			Ready To Send...
		}			// END:			try
		catch (Exception e)
		{			// BEGIN:		Catch
			Session.logException(logTag, "Exception during SendMessage: ", e);
		}			// END:			Catch
	}			// END:			sendMessage


	protected void toggleSpeakerphone()
	{			// BEGIN:		toggleSpeakerphone
		if (audioManager != null) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
				setTopButtonState(false);
			} else {
				audioManager.setSpeakerphoneOn(true);
				setTopButtonState(true);
			}
		}
	}			// END:			toggleSpeakerphone

	public String getStatusText() {
		return ignoredInput;
	}

	/**
	 * Asks whether secure messaging should be turned off
	 */
	protected void runSendPendingTask()
	{
		new ConferenceTask(this).show();
	}

	/**
	 * Setup the sending of a secure message
	 */
	protected void startSecureSend()
	{			// BEGIN:		startSecureSend
		// The user id must be a numeric string, or Long.valueOf throws.
		long userId = Long.valueOf(Session.getUserId(conversationId));
		// FLAG_SECURE keeps this window out of screenshots and non-secure displays while in secure
		// mode.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		//
		// Send it off for key request...
		new KeyRequest(this, userId, true, true).Execute(new String[0]);
		//
		isSecure = true;
	}			// END:			startSecureSend

	protected void attachGlobalLayoutListener() {

		// The flag makes repeat calls no-ops. If the frame is not found it stays false, so a later
		// call tries again.
		if (!layoutListenerAttached) {

			frameLayout = (ViewGroup) findViewById(Resources2.id.frameLayoutMessages);

			if (frameLayout != null) {

				frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				layoutListenerAttached = true;
			}
		}
	}

	/**
	 * Shows an information dialog
	 */
	protected void showCancelDialog()
	{
		new OkDialog(this, null, Strings.cancelDialogMessage).show();
	}

	/**
	 * Applies the selected timed-message duration in seconds
	 */
	protected void applyTimedMessage(int number) {
		// Only these second counts have labels. Any other value, including 0, resets to 0 with an
		// empty label.
		switch (number) {
			case 15:
				updateSelection(15, shortDelayLabel);
				break;
			case 30:
				updateSelection(30, halfMinuteLabel);
				break;
			case 60:
				updateSelection(60, oneMinuteLabel);
				break;
			case 300:
				updateSelection(300, fiveMinuteLabel);
				break;
			case 600:
				updateSelection(600, tenMinuteLabel);
				break;
			case 1800:
				updateSelection(1800, text30Minutes);
				break;
			case 3600:
				updateSelection(3600, hourLabel);
				break;
			default:
				updateSelection(0, "");
				break;
		}
	}

	protected void compressAndSendVideo(Intent intent, final String filePath) throws IOException {
		// The output goes in the app's external files directory and is only marked for deletion
		// when the VM exits. It is not removed after sending.
		final File tempOutFile = File.createTempFile("tempCompressedVideo", ".mp4", this.getExternalFilesDir(null));
		tempOutFile.deleteOnExit();
		//
		ContentResolver cr = this.getContentResolver();
		ParcelFileDescriptor pfd;
		try {
			pfd = cr.openFileDescriptor(intent.getData(), "r");
		} catch (FileNotFoundException fe) {
			Session.logException(logTag, "Could not open '" + intent.getDataString() + "'", fe);
			Toast.makeText(this, Strings.videoOpenError,
				Toast.LENGTH_LONG).show();
			return;
		}
		//
		FileDescriptor fileDescriptor = pfd.getFileDescriptor();
		transcodeProgressDialog = new ProgressDialog2(this, null, Strings.compressingVideoMessage);
		// The max matches the 1000 scale used in onTranscodeProgress.
		transcodeProgressDialog.alertProgressBar.setMax(1000);
		final long startTime = SystemClock.uptimeMillis();
		//
		MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
			@Override
			public void onTranscodeCompleted() {
				Session.logDebug(logTag, "transcoding took " + (SystemClock.uptimeMillis() - startTime) + "ms");
				Session.logDebug(logTag, "Compressed file size: " + (tempOutFile.length() / 1024L) + " KB");
				//
				transcodeProgressDialog.dismiss();
				sendCompressedVideo(tempOutFile, filePath);
			}

			@Override
			public void onTranscodeCanceled() {
				transcodeProgressDialog.dismiss();
			}

			@Override
			public void onTranscodeProgress(double v) {
				if (transcodeProgressDialog != null) {
					if (v < 0) {
						transcodeProgressDialog.alertProgressBar.setIndeterminate(true);
					} else {
						transcodeProgressDialog.alertProgressBar.setIndeterminate(false);
						// Transcoder progress runs from 0 to 1, and the bar max is 1000, so 0.4237
						// becomes 424. A negative value means progress is unknown, so the bar
						// switches to indeterminate.
						transcodeProgressDialog.alertProgressBar.setProgress((int) Math.round(v * 1000));
					}
				}
			}

			@Override
			public void onTranscodeFailed(Exception exception) {
				transcodeProgressDialog.dismiss();
				//
				Session.logDebug(logTag, "Failed to transcode video. " + exception);
				//
				// Fall back to sending the original file
				sendCompressedVideo(new File(filePath), filePath);
			}
		};
		//
		FileInputStream in = new FileInputStream(fileDescriptor);
		String inputSize = "null";
		try {
			inputSize = String.valueOf(in.getChannel().size() / 1024L);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Session.logDebug(logTag, "Original file size: " + inputSize + " KB");
		//
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(fileDescriptor);
		String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		//
		// Videos taller than 720 and wider than 1280 use the 720p preset,
		// all others use the custom format.
		if (Integer.parseInt(videoHeight) > 720 && Integer.parseInt(videoWidth) > 1280) {
			compressionTask = MediaTranscoder.getInstance()
				.transcodeVideo(fileDescriptor, tempOutFile.getAbsolutePath(),
					MediaFormatStrategyPresets.createAndroid720pStrategy(1500000), listener);
		}
		else {
			MediaFormatConfig videoConfig = new MediaFormatConfig(1500000);
			compressionTask = MediaTranscoder.getInstance()
				.transcodeVideo(fileDescriptor, tempOutFile.getAbsolutePath(), videoConfig, listener);
		}
		//
		transcodeProgressDialog.show();
	}

	protected void loadStickers(String cat, StickerSet set)
	{			// BEGIN:		loadStickers
		// Ids 'fff' and '000' are always left out. When a set is given, its icon sticker is left
		// out too. For cat "12" with icon "001" the args are {"12", "001"}. A null cat binds as
		// the text "null".
		String query =
			"SELECT * FROM Stickers WHERE fStickerSetID=? AND StickerIDinSet <> 'fff' AND StickerIDinSet <> '000'";
		String orderedQuery =
			(set != null ? query + " AND StickerIDinSet <> ?" : query) + " ORDER BY StickerIDinSet ASC;";
		String[] args = set != null
			? new String[]{String.valueOf(cat), String.valueOf(set.getIconStickerId())}
			: new String[]{String.valueOf(cat)};
		//
		Cursor thisStickerSet = database.rawQuery(orderedQuery, args);
		// A new adapter replaces the grid's cursor each time this runs.
		stickerAdapter = new StickerAdapter(this, thisStickerSet);
		stickerGrid.setAdapter(stickerAdapter);
	}			// END:			loadStickers

	protected void showStickerPanel(boolean show)
	{			// BEGIN:		showStickerPanel
		// The sticker panel replaces the emoji and media panels, and the notify toggle is hidden
		// while it is open.
		if (show)
		{			// BEGIN:		If
			hideScrollView();
			showEmojiPanel(false);
			mediaButtonsPanel.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.GONE);
			stickerPanel.setVisibility(View.VISIBLE);
			//
			// Hide button to switch to notifications.
			notifyToggle.setVisibility(View.GONE);
		}			// END:			If
		else
		{			// BEGIN:		Else
			stickerPanel.setVisibility(View.GONE);
		}			// END:			Else
	}			// END:			showStickerPanel

	protected boolean isInStickerDropZone(float y)
	{			// BEGIN:		isInStickerDropZone
		// The zone runs from 20 px below the contact info height down to the message list height.
		// For heights 100 and 900 it is 120 < y <= 900. The y value compared here is the raw
		// screen Y passed in by dispatchTouchEvent.
		int topGap = contactInfoLayout.getMeasuredHeight() + 20;
		int bottomGap = messageList.getHeight();
		return ((y > topGap) && (y <= bottomGap));
	}			// END:			isInStickerDropZone

	public ImageButton getInputButton() {
		return inputButton;
	}

	public void startCall(String number)
	{			// BEGIN:		startCall
		// Unlike sendMessage, this balance check does not look at registration. A zero balance
		// blocks calls even before registering.
		if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) &&
			(AppState.AppSettings.getBalance() == 0.0f))
		{			// BEGIN:		Not Enough Balance
			finish();
			manager.mainHandler.sendMessage(Message.obtain());
		}			// END:			Not Enough Balance
		else
			if (!manager.isActionBlocked((Activity) this, (Fragment) null, number) && !isSpecialNumber(number))
			{
				manager.placeCall(this, number, true);
			}
	}			// END:			startCall

	protected void showKeyboardPanel(boolean show)
	{			// BEGIN:		showKeyboardPanel
		if (show) {
			// This branch shows the media buttons panel and turns on the notify toggle. The Giphy
			// row appears only if that feature is enabled.
			hideKeyboard();
			hideScrollView();
			showEmojiPanel(false);
			sendButton2.setBackgroundResource(Resources2.drawable.button_hide_stickers);
			stickerPanel.setVisibility(View.GONE);
			messageInput2.clearFocus();
			actionRow.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.GONE);
			mediaButtonsPanel.setVisibility(View.VISIBLE);
			notifyToggle.setVisibility(View.VISIBLE);
			notifyToggle.setChecked(true);
			if (AppState.AppSettings.isFeatureEnabled(MessageType.Giphy.getCode())) {
				giphyRow.setVisibility(View.VISIBLE);
			}
		} else {
			mediaButtonsPanel.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.GONE);
			giphyRow.setVisibility(View.GONE);
			actionRow.setVisibility(View.VISIBLE);
			sendButton2.setBackgroundResource(Resources2.drawable.button_show_stickers);
		}
	}			// END:			showKeyboardPanel

	/**
	 * Watches the media store for new screenshots.
	 */
	protected void registerScreenshotObserver()
	{			// BEGIN:		registerScreenshotObserver
		HandlerThread thread = new HandlerThread("content_observer");
		thread.start();
		// The observer's callbacks run on this dedicated thread rather than the main thread, so
		// the media store query in onChange does not block the UI.
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
			new ContentObserver(handler) {

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					// Changes are ignored while loading, and also once a FileObserver event has
					// fired. This keeps the two watchers from reporting the same screenshot twice.
					if (isLoading || !screenshotWatchEnabled) {
						return;
					}

					Cursor cursor = null;

					try {
						cursor = getContentResolver().query(uri, new String[] {
							MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA
						}, null, null, null);

						if (cursor != null && cursor.moveToFirst()) {
							cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
							String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

							// The same path is reported only once, even if the media store signals
							// several changes for it. The match on "screenshot" ignores case.
							if (!filePath.equals(lastMessage2)
								&& filePath.toLowerCase(Locale.getDefault()).contains("screenshot")) {
								lastMessage2 = filePath;

								File screenshot = new File(filePath);
								Date screenshotTime = new Date(screenshot.lastModified());

								// Only screenshots written within the last 30 seconds count.
								Date recent30Secs = new Date(System.currentTimeMillis() - 30000L);
								if (screenshotTime.after(recent30Secs)) {
									Session.logDebug(logTag, "SCREENSHOT DETECTED! (ContentObserver) path: " + filePath);
									sendScreenshotNotification(true);
								}
							}
						}
					}
					catch (Exception e) {
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					super.onChange(selfChange, uri);
				}
			});

		startScreenshotWatcher();
	}			// END:			registerScreenshotObserver

	protected void showMediaButtons(boolean show) {
		if (show) {
			bottomBar2.setVisibility(View.VISIBLE);
			mediaButtonsPanel.setVisibility(View.GONE);
		} else {
			mediaButtonsPanel.setVisibility(View.VISIBLE);
			bottomBar2.setVisibility(View.GONE);
		}

		// On mobile data, without permission for heavy content, the GIF area is swapped for
		// bottomBar4 and no trending request is made.
		if (!Session.isOnWifi() &&
			!Settings2.isEnabled(SettingKey.AllowHighBandWidthContentOnMobileData))
		{
			refreshLayout.setVisibility(View.GONE);
			bottomBar4.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
			bottomBar4.setVisibility(View.GONE);
			// When hiding, the method stops here, after making refresh visible, without loading
			// GIFs.
			if (!show) {
				return;
			}
			new GiphyTrendingRequest(instance).execute(new String[0]);
			refreshLayout.setRefreshing(true);
			//
			galleryIcon.setSelected(true);
			cameraIcon.setSelected(false);
			arrowIcon.setSelected(false);
			refreshLayout.setVisibility(View.VISIBLE);
			bottomBar3.setVisibility(View.GONE);
			setupAdapter();
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {

		// Children get the event first. This method returns false whether or not it acted.
		super.dispatchTouchEvent(event);

		int action = event.getAction();
		float inY = event.getRawY();

		if (action == MotionEvent.ACTION_UP) {
			// Panels auto-close on a touch release only when auto-hide is off and the release is
			// inside the drop zone.
			boolean currentMessages = !autoHideEnabled;
			//
			if (currentMessages)
			{			// BEGIN:		If
				if (isInStickerDropZone(inY)) {
					hideKeyboard();
					showKeyboardPanel(false);
					showEmojiPanel(false);
				}
			}			// END:			If
		}
		//
		return false;
	}

	protected void startScreenshotWatcher()
	{			// BEGIN:		startScreenshotWatcher
		// In limited mode no directory watcher is set up.
		if (!Session.isLimitedMode) {
			File directory = new File(screenshotDirPrimary);
			File directory2 = new File(screenshotDirSecondary);
			// The primary directory wins. The secondary one is watched only when the primary does
			// not exist. Only CREATE events are reported.
			if (directory.exists()) {
				fileObserver = new FileObserver(screenshotDirPrimary, FileObserver.CREATE) {
					@Override
					public void onEvent(int event, String file) {
						// FileObserver callbacks arrive on their own thread. The first event
						// switches off the media store path for the rest of this activity's life.
						screenshotWatchEnabled = false;
						if (file != null && !file.equalsIgnoreCase("null")) {
							Session.logDebug(logTag, "SCREENSHOT DETECTED! (FileObserver) path: " + screenshotDirPrimary + file);
							sendScreenshotNotification(true);
						}
					}
				};
			}
			else
				if (directory2.exists()) {
					fileObserver = new FileObserver(screenshotDirSecondary, FileObserver.CREATE) {
						@Override
						public void onEvent(int event, String file) {
							screenshotWatchEnabled = false;
							if (file != null && !file.equalsIgnoreCase("null")) {
								Session.logDebug(logTag, "SCREENSHOT DETECTED! (FileObserver) path: " + screenshotDirSecondary + file);
								sendScreenshotNotification(true);
							}
						}
					};
				}
			if (fileObserver != null) {
				fileObserver.startWatching();
			}
		}
	}			// END:			startScreenshotWatcher

	public void saveAndScanImage(String fileName)
	{			// BEGIN:		saveAndScanImage
		String savePath =
			Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM) + "/" +
				fileName;
		//
		Intent mediaScanIntent =
			new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		//
		File photoFile = new File(savePath);
		//
		Uri contentUri = Uri.fromFile(photoFile);
		mediaScanIntent.setData(contentUri);
		// The scan broadcast is sent before the storage check, so it goes out even if the caption
		// screen never opens. A missing file has length 0.
		sendBroadcast(mediaScanIntent);
		//
		if (!hasMemoryFor(photoFile.length()))
		{			// BEGIN:		If
			manager.showMessage(this, Strings.insufficientStorageMessage);
		}			// END:			If
		else
		{			// BEGIN:		Else
			Intent galleryIntent =
				new Intent(instance, CaptionMediaActivity.class);
			galleryIntent.putExtra("MEDIA_TYPE", "IMAGE");
			galleryIntent.putExtra("MEDIA_PATH", savePath);
			galleryIntent.putExtra("FILE_NAME", fileName);
			//
			// added for group info and timed message.
			galleryIntent.putExtra("GROUP", isGroup);
			galleryIntent.putExtra("SECURE", isSecure);
			galleryIntent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
			//
			instance.startActivity(galleryIntent);
		}			// END:			Else
	}			// END:			saveAndScanImage

	protected void showEmojiPanel(boolean visible)
	{
		if (visible)
		{
			hideKeyboard();
			hideScrollView();
			// The hide branch of showKeyboardPanel does not call back here, so these panel helpers
			// cannot recurse.
			showKeyboardPanel(false);
			emojiPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			emojiPanel.setVisibility(View.GONE);
		}
	}

	protected void loadSecureStatus() {
		String gifUrl = Session.getConversationImage(conversationId);
		loadGifPreview(gifUrl);
	}

	protected void showWallpaper(String url) {
		// A transparent list lets the wallpaper image behind it show through.
		messageList.setBackgroundColor(Color.TRANSPARENT);
		Bitmap bitmap = BitmapLoader.load(url, 1440);
		wallpaperImage.setImageBitmap(bitmap);
	}

	protected void hideSecureViews() {
		// Outside limited mode this does nothing.
		if (Session.isLimitedMode) {
			contactButton.setVisibility(View.GONE);
			sendButton2.setVisibility(View.GONE);
			bannerLayout.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);
			actionPanel.setVisibility(View.GONE);
			attachmentPanel.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
			counterText.setVisibility(View.GONE);
		}
	}

}			// END:			MessagesActivity - Class Definition
