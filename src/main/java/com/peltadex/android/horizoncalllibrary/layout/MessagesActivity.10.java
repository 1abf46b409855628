package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.Service;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.common.Controller;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.notification.NotificationIds;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import java.util.List;

public class MessagesActivity extends StatisticsActivity implements
		LoaderManager.LoaderCallbacks, SensorEventListener {

	public static boolean isGroup;
	public static String groupId;
	public static String contactKey2;

	public static long currentGroupId;

	protected static GridView gridView;
	protected static GridView stickerGrid;

	public static MessagesActivity instance;

	protected ImageButton inputButton;
	protected static CheckBox smsCheckBox;
	protected static EditText messageInput;
	protected static String currentNumber;
	protected static String lastNumber;
	protected static String savedDraft;
	protected static String defaultText;
	protected static GifView gifView;

	protected static String conversationId;
	protected static boolean isSecure;
	public static boolean isLoading;

	public static Bitmap contactBitmap;
	protected static String draftText;

	protected static Bitmap defaultGroupAvatar;
	protected static Bitmap defaultAvatar;
	protected static Bitmap serviceAvatar;
	protected static Button contactButton;
	protected static LinearLayout composerPanel;
	protected static RelativeLayout contentPanel;
	protected static LinearLayout emojiPanel;
	protected static LinearLayout mediaButtonsPanel;
	protected static ActionType contactNames;
	protected static Controller controller;

	protected static LinearLayout stickerLayout;

	protected static Button sendButton;
	protected static Button sendButton2;
	protected static Button inviteButton;
	protected static Button secureConversationButton;

	// UI Controls
	protected static ScrollView detailScroll;
	protected static LinearLayout attachLayout;
	protected static RelativeLayout overlayFrame;
	protected static LinearLayout bottomBar;
	protected static RelativeLayout bottomBar3;
	protected static RelativeLayout overlayLayout;
	protected static RelativeLayout checkContactLayout;
	protected static LinearLayout attachmentLayout;
	protected static LinearLayout bannerLayout;
	protected static LinearLayout headerLayout;
	protected static EditTextWithDelete subjectInput;
	protected static EditTextWithDelete messageInput2;
	protected static LinearLayout sendSmsLayout;
	protected static HorizontalScrollView horizontalScroll;
	protected static TextView inviteText;
	protected static ImageButton callButton;
	protected static TextView titleView;
	protected static TextView subtitleView;
	protected static LinearLayout contactInfoLayout;
	protected static AbbeyContactFilter contactFilter;
	protected static TableRow actionRow;
	protected static LinearLayout actionPanel;
	protected static FrameLayout selfDestructFrame;
	protected static FrameLayout popupFrame;
	protected static ImageView tabIcon;
	protected static ImageView cameraIcon;
	protected static SwipeRefreshLayout refreshLayout;
	protected static AudioManager audioManager;
	protected static int selectedIndex;

	protected ImageButton micButton;
	protected static Cursor messageCursor;
	protected ImageButton optionVoicemailButton;
	protected ImageButton optionCameraButton;
	protected ImageButton optionVideoButton;
	protected ImageButton optionVideoGalleryButton;
	protected ImageButton imageButton;
	protected ImageButton locationButton;
	protected ImageButton fileButton;

	private static boolean pausedOnce;

	protected static SearchView searchView;
	protected static String[] pendingNumbers;
	protected static FileObserver fileObserver;

	protected static List<GroupMember> contactList;
	private static final String logTag = MessagesActivity.class.getSimpleName();

	@Override
	public void onPause() {
		isLoading = true;
		pausedOnce = true;
		// The conversation is stored back into the intent, so the ARG_USEREXT branch in onResume
		// reopens the same conversation after a pause.
		String myField = MessagesActivity.conversationId;
		getIntent().putExtra("ARG_USEREXT", myField);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// This restores normal audio mode, which pairs with MODE_IN_CALL set in onResume on the
		// same devices.
		if (DeviceQuirks.needsUnmutedMic()) {
			MessagesActivity.audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		stopRecorderIfActive();

		// The draft is restored in onResume unless it equals defaultText, the placeholder put into
		// read-only conversations.
		savedDraft = messageInput2.getText().toString();

		int unreadCount = countUnreadMessages();

		Session.saveConversationState(currentGroupId, unreadCount, smsCheckBox.isChecked());
		// The close happens only if a cursor exists and is still open. The unread count is taken
		// before this.
		if (messageCursor != null && messageCursor.isClosed() == false)
			messageCursor.close();

		manager.onMessagesPaused();

		// The observer is stopped and cleared so that no file events arrive while paused.
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
		hideKeyboard();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MessagesActivity.mediaButtonsPanel.getVisibility() == View.VISIBLE) {
			loadStickerSets();
		}

		isLoading = false;

		if (StringUtils.isNotBlank(conversationId)) {
			isSecure = Session.isSecureConversation(conversationId);
		}

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("ARG_USEREXT")) {
				String addr = extras.getString("ARG_USEREXT");
				try {
					setConversationNumber(addr);
				} catch (IllegalArgumentException iae) {
					finishActivity();
				}

				// If the conversation is marked secure but no key exists, the whole secure state
				// is torn down. This keeps it from staying secure with no key to use. The teardown
				// is the same sequence as in ConferenceTask.dismissDialog.
				if (isSecure && Session.getSecureKey(conversationId) == null) {
					Session.clearSecureSession(conversationId);
					Session.setSecureState(conversationId, false, true);
					Session.removeSecureKeys(conversationId);
					refreshScreen();
				}

				// This is read again after setConversationNumber and the possible teardown above,
				// so the earlier value is superseded.
				isSecure = Session.isSecureConversation(conversationId);

				setPendingFlag(true);
				if (Session.isSearchActive == false) {
					// Typing status is sent only if the setting is on, the conversation can be
					// written to, it is not an email, and no search is active.
					if (Settings2.getBoolean(SettingKey.SendTypingAndSeen) && (Session.isReadOnlyConversation(conversationId) == false) && ViewContactActivity.isNotEmail(conversationId)) {
						// A zero delay still posts the call to the looper, so the typing status is
						// sent after onResume returns.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								sendTypingStatus(instance, false, StringUtils.isNotEmpty(contactKey2));
							}
						}, 0);
					}
				}
			}

			if (extras.containsKey("ARG_SEARCH_STRING")) {
				String searchString = extras.getString("ARG_SEARCH_STRING");
				messageInput.setText(searchString);
				attachmentLayout.setVisibility(View.VISIBLE);
				emojiPanel.setVisibility(View.GONE);

			}

			if (extras.containsKey("ARG_MESSAGE")) {
				String message = extras.getString("ARG_MESSAGE");
				messageInput2.setText(message);
			}
		}

		if (AppState.AppSettings.supports(MessageType.Text.getCode())) {
			micButton.setVisibility(View.VISIBLE);
		} else {
			micButton.setVisibility(View.GONE);
			if (AppState.AppSettings.supports(MessageType.Sms.getCode())) {
				smsCheckBox.setChecked(isUseSms(conversationId));
				inputButton.setEnabled(true);
			} else
				actionRow.setVisibility(View.GONE);
		}

		boolean isEmail = ViewContactActivity.isEmail(conversationId);
		// This local isGroup hides the static MessagesActivity.isGroup for the rest of onResume,
		// so the check near the end reads this local value. The static is set separately in the
		// branch below.
		boolean isGroup = ConversationRecord.isGroupConversation(conversationId);
		// secure messaging only for non-group and non-email conversations
		if (Settings2.getBoolean(SettingKey.AllowSecureMessaging) && AppState.AppSettings.supports(MessageType.Encrypted.getCode()) && !isEmail && !isGroup)
		{
			secureConversationButton.setVisibility(View.VISIBLE);
		} else {
			secureConversationButton.setVisibility(View.GONE);
		}

		if (isGroup && contactList.isEmpty())
			updateGroupMemberVisibility(inviteButton, inviteText);

		if (!AppState.AppSettings.supports(MessageType.VoiceMail.getCode()))
			optionVoicemailButton.setVisibility(View.GONE);
		// Picking an image needs both Jpeg and Png support, while the camera needs only Jpeg.
		if (!AppState.AppSettings.supports(MessageType.Jpeg.getCode()) || !AppState.AppSettings.supports(MessageType.Png.getCode()))
			imageButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.Jpeg.getCode()))
			optionCameraButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.Mp4.getCode())) {
			optionVideoButton.setVisibility(View.GONE);
			optionVideoGalleryButton.setVisibility(View.GONE);
		}
		// Sending files needs both FileName and Binary message types.
		if (!AppState.AppSettings.supports(MessageType.FileName.getCode()) || !AppState.AppSettings.supports(MessageType.Binary.getCode()))
			fileButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.GpsCoords.getCode()))
			locationButton.setVisibility(View.GONE);

		if (isEmail == true)
			horizontalScroll.setVisibility(View.GONE);

		if (StringUtils.isEmpty(conversationId) == true) {
			contactFilter.setVisibility(View.VISIBLE);
			contactInfoLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
		} else {
			contactFilter.setVisibility(View.GONE);
			contactInfoLayout.setVisibility(View.VISIBLE);
		}

		if (AppState.AppSettings.supports(MessageType.Sticker.getCode())) {
			stickerLayout.setVisibility(View.VISIBLE);
			sendButton2.setVisibility(View.VISIBLE);
		} else {
			stickerLayout.setVisibility(View.GONE);
			sendButton2.setVisibility(View.GONE);
		}

		// Email conversations hide the contact button, stickers and self-destruct, and use the
		// plain bottom bar instead.
		if (ViewContactActivity.isEmail(conversationId)) {
			contactButton.setVisibility(View.GONE);
			sendButton2.setVisibility(View.GONE);
			selfDestructFrame.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
			checkContactLayout.setVisibility(View.GONE);
		} else {
			contactButton.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			checkContactLayout.setVisibility(View.GONE);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				loadConversation(currentNumber, UpdateReason.Updating_From_Within_Conversation);
			}
		}).run();

		String myBackground = getBackgroundImage(conversationId);

		if (myBackground != null)
		{
			setBackgroundImage(myBackground);
		}

		// This block runs after the earlier SMS handling and decides the final state of
		// smsCheckBox and inputButton. Group conversations always end with SMS off and the input
		// button hidden.
		if (AppState.AppSettings.supports(MessageType.Sms.getCode()) && !ConversationRecord.isGroupConversation(conversationId)) {
			sendSmsLayout.setVisibility(View.GONE);
			smsCheckBox.setChecked(isUseSms(conversationId));
			inputButton.setEnabled(true);
			inputButton.setVisibility(View.VISIBLE);
		} else {
			sendSmsLayout.setVisibility(View.GONE);
			smsCheckBox.setChecked(false);
			inputButton.setEnabled(false);
			inputButton.setVisibility(View.GONE);
		}

		if (StringUtils.isNotEmpty(savedDraft) && !savedDraft.equalsIgnoreCase(defaultText))
			messageInput2.setText(savedDraft);

		if (Settings2.getBoolean(SettingKey.AllowSelfDestructMessaging))
			selfDestructFrame.setVisibility(View.VISIBLE);
		else
			selfDestructFrame.setVisibility(View.GONE);

		// Phone numbers are formatted and then normalized, while email addresses are left as they
		// are. Every later step, including the group test, the prefix checks and clearing
		// notifications, sees the normalized form. Steps above this line saw the raw value.
		conversationId = ViewContactActivity.isEmail(conversationId) ? conversationId : AppState.NumberFormatter.formatNumber(conversationId);
		conversationId = ViewContactActivity.isEmail(conversationId) ? conversationId : AppState.NumberFormatter.normalizeNumber(conversationId);

		updateSendButtonStyle();

		if (ConversationRecord.isGroupConversation(conversationId)) {
			MessagesActivity.isGroup = true;
			actionPanel.setVisibility(View.GONE);
			// strip off the leading "00"
			groupId = conversationId.startsWith("00") ? conversationId.replaceAll("^00", "") : conversationId;
			String contactKey = titleView != null ? titleView.getText().toString() : "";
			contactKey2 = contactKey;
			long myContactId = -1;
			Bitmap bitmap = null;
			String id = lookupContactId(this, conversationId);
			try {
				// A non-numeric contact id is logged and becomes -1, which is still passed to
				// loadContactPhoto below.
				myContactId = Long.parseLong(id);
			} catch (NumberFormatException nfe) {
				Session.logError(logTag, "Invalid Contact ID", nfe);
				myContactId = -1;
			}
			if (StringUtils.isNotEmpty(conversationId)) {
				try {
					bitmap = Session.getRoundedBitmap(Session.getContactPhoto(instance, Long.parseLong(Session.getContactId(conversationId))));
				} catch (Exception e) {
					Session.logWarning(logTag, "Error loading contacts picture for " + Session.getContactId(conversationId));
				}
			}
			int countryCode = Settings2.getInt(SettingKey.CountryCode);
			String service = "00" + countryCode + "9991767";
			String user = "00" + countryCode + "9991";
			// The service prefix must be tested before the user prefix, because every "009991767…"
			// number also starts with "009991". With country code 44 the local forms are
			// "00449991767" (service) and "00449991" (user).
			if (conversationId.startsWith("009991767") || conversationId.startsWith(service)) {
				// Default avatars are decoded once and kept in static fields, which are shared by
				// later instances.
				if (serviceAvatar == null)
					serviceAvatar = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.customer_service_avatar);
				setPhoto(serviceAvatar);
			} else if (conversationId.startsWith("009991") || conversationId.startsWith(user)) {
				if (defaultAvatar == null)
					defaultAvatar = Session.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.icon_app_user));
				setPhoto(defaultAvatar);
			} else {
				// Fallback order is the rounded contact photo, then loadContactPhoto, then the
				// shared default group avatar.
				if (bitmap == null)
					bitmap = Session.loadContactPhoto(this, myContactId, true, true);

				if (bitmap != null)
					setPhoto(bitmap);
				else {
					if (defaultGroupAvatar == null)
						defaultGroupAvatar = Session.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_group_avatar));
					setPhoto(defaultGroupAvatar);
				}
			}
		} else {
			if (AppState.AppSettings.creditTransferEnabled && AppState.AppSettings.supports(MessageType.CreditTransfer.getCode()) && !Session.isGuestAccount)
				actionPanel.setVisibility(View.VISIBLE);
			else
				actionPanel.setVisibility(View.GONE);
			MessagesActivity.isGroup = false;
			// Non-group conversations use groupId "-1" and an empty contactKey2. An empty
			// contactKey2 turns the last flag passed to sendTypingStatus to false.
			groupId = "-1";
			contactKey2 = "";
			long myContactId = -1;
			Bitmap bitmap = null;
			String id = lookupContactId(this, conversationId);
			try {
				myContactId = Long.parseLong(id);
			} catch (NumberFormatException nfe) {
				Session.logError(logTag, "Invalid Contact ID", nfe);
			}
			if (StringUtils.isNotEmpty(conversationId)) {
				try {
					bitmap = Session.getContactPhoto(this, Long.parseLong(conversationId));
				} catch (Exception e) {
					Session.logWarning(logTag, "Error loading contacts picture for " + Session.getContactId(conversationId));
				}
			}
			// If no photo is found, an initials avatar is built from the current title text.
			if (bitmap == null)
				bitmap = Session.loadContactPhoto(this, myContactId, true, true);

			if (bitmap != null)
				setPhoto(bitmap);
			else {
				contactBitmap = Session.createInitialsAvatar(titleView.getText().toString());
				setPhoto(contactBitmap);
			}
		}

		MessagesActivity.audioManager = (AudioManager) Session.getContext().getSystemService(Service.AUDIO_SERVICE);

		if (MessagesActivity.audioManager != null) {
			// On these devices the mode stays in call while the conversation is shown. onPause
			// sets it back to normal.
			if (DeviceQuirks.needsUnmutedMic()) {
				MessagesActivity.audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}

		setTopButtonState(MessagesActivity.audioManager.isSpeakerphoneOn());

		// Read-only conversations disable every input and show the placeholder text in place of
		// any draft.
		if (Session.isReadOnlyConversation(conversationId)) {
			MessagesActivity.composerPanel.setEnabled(false);
			MessagesActivity.attachLayout.setEnabled(false);
			MessagesActivity.messageInput2.setEnabled(false);
			MessagesActivity.subjectInput.setEnabled(false);
			MessagesActivity.messageInput2.setText(defaultText);
			MessagesActivity.detailScroll.setVisibility(View.GONE);

			MessagesActivity.subtitleView.setVisibility(View.GONE);
		} else {
			MessagesActivity.attachLayout.setEnabled(true);
			MessagesActivity.messageInput2.setEnabled(true);
			MessagesActivity.subjectInput.setEnabled(true);
		}

		try {
			// The leading "00" is dropped for the number-keyed cancel, so "0044123" becomes
			// "44123". The id-based cancel below takes the full form.
			String trimmed = conversationId.startsWith("00") ? conversationId.replaceFirst("00", "") : conversationId;
			NotificationHelper.cancelForNumber(trimmed);
			NotificationHelper.cancel(this, 20, NotificationIds.fromNumber(conversationId));

		} catch (IllegalArgumentException e) {
			Session.logError(logTag, "Unable to clear notifications.", e);
		}

		if (contactNames != ActionType.NONE && contactNames != ActionType.VOICEMAIL)
			updateActionButtons();

		switch (takeSearchMode()) {
		case NONE:
			if (Session.isSearchActive)
				showSearchBar(false);
			break;
		case MESSAGE:
			if (Session.isSearchActive && !ViewContactActivity.isEmail(conversationId))
				showSearchBar(false);
			else
				showComposer(true);
			break;
		case SMS:
			showSearchBar(true);
			break;
		case SMS_INVITE:
			String inviteMessage = Session.formatText(getResources().getString(ResourceIds.StringRes.Text_SMSInvite)) + " " + getResources().getString(ResourceIds.StringRes.Text_SMSInvite_Url);
			messageInput2.setText(inviteMessage);
			focusMessageInput();
			break;
		case VOICEMAIL:
			sendMessageAfterCheck(false);
			break;
		case TAKE_PICTURE:
			capturePhoto();
			showComposer(false);
			break;

		case TAKE_VIDEO:
			captureVideo();
			showComposer(false);
			break;
		case GET_LOCATION:
			startPictureSend(false);
			showComposer(true);
			break;
		case SELECT_PICTURE:
			pickImageWithTitle();
			showComposer(false);
			break;
		case SELECT_VIDEO:
			pickVideo();
			showComposer(false);
			break;
		case SELECT_FILE:
			pickFile();
			showComposer(false);
			break;
		case SHARED_MESSAGE:
			// A shared text arrives under ARG_FILENAME and is placed in the message input.
			if (extras != null && extras.containsKey("ARG_FILENAME")) {
				String myFileName = extras.getString("ARG_FILENAME");
				MessagesActivity.messageInput2.setText(myFileName);
				showComposer(true);
			}
			break;
		case SHARED_FILE:
			String myFileName = null;
			if (extras != null && extras.containsKey("ARG_FILENAME")) {
				myFileName = extras.getString("ARG_FILENAME");
			}
			openMedia(this.getIntent(), myFileName);
			showComposer(false);
		default:
			if (Session.isSearchActive)
				showSearchBar(false);
			break;
		}

		refreshView();
		refreshView();

		hideSecureViews();
		loadSecureStatus();
		hideKeyboard();

		boolean showTutorial = getResources().getBoolean(ResourceIds.BoolRes.Preference_Should_Show_Tutorial);
		boolean seenTutorial = Settings2.getBoolean(SettingKey.HasSeenSecureMessagingTutorial);

		// The tutorial shows only when both buttons it points at are visible. The flag is set
		// right away so it is shown once.
		if (showTutorial && !seenTutorial && secureConversationButton.getVisibility() == View.VISIBLE && callButton.getVisibility() == View.VISIBLE) {
			manager.tutorialOverlay.show();
			Settings2.setBoolean(SettingKey.HasSeenSecureMessagingTutorial, true);
		}

		// An empty member list triggers a membership check. This assumes the normalized
		// conversationId is numeric.
		if (isGroup && contactList.isEmpty()) {
			long myConversationId = Long.parseLong(conversationId);
			new GroupMembershipsCheckerTask(manager.getInstance(), myConversationId, contactKey2, true).Execute(new String[0]);
		}

		if (extras != null && extras.containsKey("POP_STICKERS")) {
			if (extras.getBoolean("POP_STICKERS") == true) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						sendButton2.performClick();
					}
				}, 1500);
			}
			// The extra is removed so the sticker panel opens only on the first resume. Later
			// resumes of the same intent do not click it again.
			getIntent().removeExtra("POP_STICKERS");
		}

		if (contentPanel.getVisibility() == View.VISIBLE && Settings2.getBoolean(SettingKey.AllowHighBandWidthContentOnMobileData)) {
			showMediaButtons(true);
		}
		// When the overlay was left open, it is closed and either the camera bar or the message
		// list comes back, depending on the camera tab.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			overlayLayout.setVisibility(View.GONE);
			if (cameraIcon.isSelected()) {
				bottomBar3.setVisibility(View.VISIBLE);
			} else {
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
		updateNewItemBadges();
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Sends one image or media file in the background. Errors are only logged, and the result is
	 * always 0.
	 */
	public class PictureSendTask extends BaseActivityTask {

		protected final String filePath;

		protected final boolean compressed;
		protected long messageId;
		protected final boolean deleteAfter;

		protected final boolean deleteAfter2;

		public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2) {
			super(activity, false);
			this.filePath = filePath;

			this.compressed = compressed;
			this.messageId = -1;
			this.deleteAfter = deleteAfter;
			this.deleteAfter2 = deleteAfter2;
		}

		protected Integer sendPicture(String... params) {
			try {
				// messageId starts at -1, so sendImage is used unless messageId has been set to a
				// positive value.
				if (this.messageId > 0)
					sendMediaFile(filePath, this.compressed, this.deleteAfter, this.deleteAfter2);
				else
					sendImage(this.filePath, this.compressed, this.messageId, this.deleteAfter, this.deleteAfter2);
			} catch (Exception e) {
				Session.logError(logTag, "Error sending picture", e);
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendPicture((String[]) params);
		}

	}

	/**
	 * Confirms ending the secure session of the current conversation.
	 */
	public class ConferenceTask extends ConfirmDialog {

		public ConferenceTask(Activity paramActivity) {
			super(paramActivity, dialogTitle, dialogMessage);
		}

		/**
		 * Ending the session clears the secure state and keys before telling the peer and
		 * redrawing. isSecure is reset first, so the refresh shows a normal conversation.
		 */
		@Override
		public boolean dismissDialog() {
			isSecure = false;
			Session.clearSecureSession(conversationId);
			Session.setSecureState(conversationId, false, true);
			Session.removeSecureKeys(conversationId);
			sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));
			refreshScreen();
			return super.dismissDialog();
		}

	}

	/**
	 * Sends the resolved location as a message.
	 */
	protected class SendResultTask extends LocationAwareTask {

		protected boolean forwardMode;

		public SendResultTask(MessagesActivity activity, boolean forward) {
			super(activity);
			this.forwardMode = forward;
		}

		@Override
		protected void handleResult(Integer result) {
			// cleanUp runs for every result, before any dialog or message.
			cleanUp();

			// -1 means location permission was denied, 1 means a fix was found, and 0 means none
			// was found. Any other value does nothing.
			if (result == -1)
				manager.showDialog(MessagesActivity.this, Strings.ERROR_TITLE, Strings.LOCATION_PERMISSION_DENIED);
			else if (result == 1)
				sendTextMessage(this.latitude, this.longitude, LocationAwareTask.zoomLevel, LocationAwareTask.mapsLabel, this.forwardMode);
			else if (result == 0)
				manager.showToast(MessagesActivity.this, Strings.LOCATION_NOT_FOUND);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Integer) result);
		}
	}

}
