package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.model.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.CalendarEntry;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMemberAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {
	private static final String logTag;

	protected static String conversationId;
	private static boolean pausedOnce;
	protected static boolean isSecure;

	protected static DatabaseHelper databaseHelper;
	protected static SQLiteDatabase database;
	protected static DatabaseHelper messageDbHelper;

	protected static String[] favoriteItems;
	protected static String[] pendingNumbers;
	protected static String lastMessage;
	protected static String lastNumber;

	protected static int timedMessageSeconds;

	public static MessagesActivity instance;

	protected static SwipeRefreshLayout refreshLayout2;
	protected static ActionType contactNames;
	public static boolean isGroup;
	public static String groupId;

	public static GifGridAdapter adapter;
	public static String contactKey2;
	protected static SwipeRefreshLayout refreshLayout;

	protected static Button actionButton;
	protected static TextView headerText;
	protected static TextView infoText;
	protected static TextView statusText;
	protected static TextView label1;
	protected static TextView label2;
	protected static TextView label3;
	protected static TextView loudspeakerOptionText;

	protected static RelativeLayout contentPanel;
	protected static RelativeLayout bottomBar3;
	protected static ImageView icon0;
	protected static ImageView icon1;
	protected static ImageView icon2;
	protected static ImageView galleryIcon;
	protected static ImageView arrowIcon;
	protected static ImageView loudspeakerIconImage;
	protected static LinearLayout composerPanel;
	protected static LinearLayout composerFooter;
	protected static LinearLayout bottomBar5;

	protected static CheckBox smsCheckBox;
	protected static EditTextWithDelete messageInput2;
	protected static EditTextWithDelete subjectInput;
	protected static LinearLayout bottomPanel;
	protected static LinearLayout attachmentLayout2;
	protected static ScrollView scrollView;
	protected static TextView charCountText;
	public static LinearLayout attachmentLayout3;
	protected static RelativeLayout bottomBar4;
	protected static GridView mediaGrid;
	protected static List<GroupMember> contactList;
	protected static PatchedExpandableListView expandableList;
	protected static GroupMemberAdapter changeListener;

	protected static int colorWhite;
	protected static String textTurnLoudspeakerOn;
	protected static String textTurnLoudspeakerOff;
	protected static Drawable loudspeakerOnDrawable;
	protected static Drawable loudspeakerOffDrawable;
	protected static Drawable bottomIconOn;
	protected static Drawable bottomIconOff;
	protected static TextView bottomButtonLabel;
	protected static ImageView bottomButtonIcon;
	protected static String bottomLabelOn;
	protected static String bottomLabelOff;
	public static boolean isLoading;

	/**
	 * True only when the message input exists and its text passes StringUtils.isValid.
	 */
	public static boolean hasValidRecipient() {
		if ((messageInput2 != null)
				&& (messageInput2.getText() != null)
				&& (StringUtils.isValid(messageInput2.getText()
						.toString()))) {
			return true;
		}
		return false;
	}

	protected static String formatSeconds(int timeoutMessageSeconds) {
		// For example, 30 gives "30 secs". Zero or a negative value gives an empty string.
		if (timeoutMessageSeconds > 0) {
			return String.valueOf(timeoutMessageSeconds) + " secs";
		} else {
			return "";
		}
	}

	protected static boolean hasValidResult(String[] storedDate) {

		CalendarEntry cal = Session.parseStoredDate(storedDate);
		// True only when the stored date parses to a calendar and its entry index is 1.
		if (cal.getCalendar() != null && cal.getIndex() == 1)
			return true;

		return false;
	}

	/**
	 * Displays how long ago the stored date was. If there is no stored date,
	 * a default text is displayed.
	 */
	protected static void showStoredDate(String[] storedDate) {
		CalendarEntry cal = Session.parseStoredDate(storedDate);
		if (cal.getCalendar() != null) {
			// The date is formatted to text so that toTimeAgo can parse it. If parsing fails, the
			// header keeps its previous text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateString = sdf.format(cal.getCalendar().getTime());
			String timeAgo;
			try {
				timeAgo = DateFormatter.toTimeAgo(dateString);
			} catch (ParseException e1) {
				Session.logError(logTag, "Stored date was invalid", e1);
				return;
			}
			setHeaderText(timeAgo);
		} else {
			setHeaderText(Strings.noDateText);
		}
	}

	/**
	 * Requires instance and messageInput2 to be set, because both are dereferenced without a
	 * check.
	 */
	protected static void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) MessagesActivity.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(MessagesActivity.messageInput2.getWindowToken(), 0);
	}

	protected static void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) MessagesActivity.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInputFromWindow(MessagesActivity.messageInput2.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
		MessagesActivity.hideScrollView();
	}

	protected static void sendGif(final String gifUrl) {
		byte typeId = MessageType.Giphy.getCode();
		String time = DateFormatter.format(GregorianCalendar.getInstance());
		ConversationRecord record;
		long messageId;
		CallInfo info;

		if (isGroup) {
			record = new ConversationRecord(conversationId, 1, "", typeId, time, 5, true, gifUrl, "",
					Clock.now(), 0L, false, null, timedMessageSeconds);
			// The message is stored first so its row id can be handed to the upload task.
			// Long.valueOf throws NumberFormatException if groupId is not numeric, and that
			// exception is not caught here.
			messageId = Session.storeGroupMessage(record, contactKey2, isSecure);
			BitmapLoader runnable = new MessageListTask(MessagesActivity.instance, messageId, record, record.getPayload(),
					isSecure, timedMessageSeconds);
			runnable.setGroupId(Long.valueOf(groupId).longValue());
			runnable.setContactKey(contactKey2);
			runnable.setUrl(gifUrl);
			runnable.start();
		} else {
			info = new CallInfoImpl(conversationId, 1, "", typeId, time, 5, true, gifUrl, "",
					Clock.now(), 0L, false, null, timedMessageSeconds);
			// For one-to-one chats the record is a CallInfoImpl stored through storeMessage, with
			// no group id or contact key set on the task.
			messageId = Session.storeMessage(info, isSecure);
			BitmapLoader runnable = new MessageListTask(MessagesActivity.instance, messageId, info, info.getPayload(), isSecure,
					timedMessageSeconds);
			runnable.setUrl(gifUrl);
			runnable.start();

		}

		MessagesActivity.refreshScreen();
	}

	protected static void showComposer(boolean keyboard) {

		composerPanel.setVisibility(View.VISIBLE);
		composerFooter.setVisibility(View.VISIBLE);

		composerPanel.setBackgroundColor(colorWhite);
		messageInput2.setBackgroundColor(Color.TRANSPARENT);
		messageInput2.setHint(ResourceIds.StringRes.Text_Hint_Message);
		subjectInput.setBackgroundColor(Color.TRANSPARENT);
		subjectInput.setHint(ResourceIds.StringRes.Text_Hint_Subject);
		smsCheckBox.setChecked(false);

		charCountText.setVisibility(View.GONE);

		// The first call after a pause skips the keyboard and clears pausedOnce, so only one
		// showing is suppressed. A call that does not request the keyboard also clears the flag.
		if (!pausedOnce && keyboard) {
			// The keyboard is only toggled when the input is unfocused, because toggling while it
			// is already shown would hide it again.
			if (!messageInput2.hasFocus()) {
				showKeyboard();
				messageInput2.requestFocus();
			}
		} else {
			if (pausedOnce)
				pausedOnce = false;
		}
	}

	/**
	 * One-shot read. It returns the pending search mode and resets it to MESSAGE, so a second call
	 * without a new assignment gets MESSAGE.
	 */
	public static ActionType takeSearchMode() {
		ActionType searchFor = contactNames;
		contactNames = ActionType.MESSAGE;
		return searchFor;
	}

	protected static void setHeaderText(String string) {
		headerText.setText(string);
	}

	protected static void showGroupMembers() {
		try {
			changeListener = new GroupMemberAdapter(instance, contactList);
			expandableList.setAdapter(changeListener);
			expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

				int lastExpanded = -1; // -1 means that no group is expanded yet

				/**
				 * collapse the previous open group, if the current one is
				 * expanded
				 */
				@Override
				public void onGroupExpand(int groupPosition) {
					// Keeps at most one group open. Re-expanding the group that is already
					// recorded does not collapse it, and lastExpanded always ends up as the group
					// just expanded.
					if (lastExpanded != groupPosition) {
						expandableList.collapseGroup(lastExpanded);
					}
					lastExpanded = groupPosition;

				}
			});
			if (changeListener != null)
				changeListener.notifyDataSetChanged();
		} catch (Exception e) {
			Session.logError(logTag, "Exception showing group members", e);
		}

	}

	@SuppressLint("NewApi")
	protected static void setTopButtonState(boolean loudspeaker) {
		if (loudspeaker) {
			loudspeakerOptionText.setText(textTurnLoudspeakerOff);
			// setBackground exists from API 16 on, and older releases need setBackgroundDrawable.
			// The manual version check is why NewApi lint is suppressed. The label offers the
			// opposite action: with the loudspeaker on it reads "turn off".
			if (Build.VERSION.SDK_INT >= 16) {
				loudspeakerIconImage.setBackground(loudspeakerOnDrawable);
			} else {
				loudspeakerIconImage.setBackgroundDrawable(loudspeakerOnDrawable);
			}
		} else {
			loudspeakerOptionText.setText(textTurnLoudspeakerOn);
			if (Build.VERSION.SDK_INT >= 16) {
				loudspeakerIconImage.setBackground(loudspeakerOffDrawable);
			} else {
				loudspeakerIconImage.setBackgroundDrawable(loudspeakerOffDrawable);
			}
		}
	}

	/**
	 * Deletes the style of the current conversation.
	 */
	public static void deleteStyle() {
		String convId = conversationId;
		long smsThreadId = Session.getChatId(convId);
		Cursor c = null;

		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			if (ViewContactActivity.isEmail(convId)) {
				String emailId = conversationId;
			} else {
				NumberFormatter.instance.normalize(convId);
			}

			// The chat row gives the style id. Only the Style row is deleted, and the Chats row is
			// left as it is.
			String convByRowQuery = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + smsThreadId;

			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int styleId = c.getInt(0);

				String update = "DELETE FROM Style WHERE Style._id=" + styleId;
				database.execSQL(update);

			} else {
				Session.logDebug(logTag, "This conversation has no style.");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			// The cursor is closed in finally so it is released even when the query or delete
			// throws.
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * Returns null when the chat has no row, its style has no row, or a database error occurs.
	 */
	public static String getStyleBackground(String number) {
		String background = null;
		Cursor c = null;
		long senderId = -1;
		senderId = Session.getChatId(number);
		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			NumberFormatter.instance.normalize(number);

			String convByRowQuery = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + senderId;
			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int styleId = c.getInt(0);
				String bgQuery = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + styleId;
				Cursor b = database.rawQuery(bgQuery, null);
				if (b != null && b.moveToFirst()) {
					background = b.getString(0);
				}
			} else {
				Session.logDebug(logTag, "This conversation has no style.");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		return background;
	}

	/**
	 * UseSMS is stored as an integer and converted with DateFormatter.toBoolean. A missing row or
	 * an error gives false.
	 */
	public static boolean isUseSms(String number) {
		boolean useSms = false;
		Cursor c = null;
		long senderId = -1;
		senderId = Session.getChatId(number);
		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			NumberFormatter.instance.normalize(number);

			String convByRowQuery = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + senderId;
			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int bgId = c.getInt(0);
				useSms = DateFormatter.toBoolean(bgId);
			} else {
				Session.logDebug(logTag, "GroupID not found 1");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		return useSms;
	}

	/**
	 * A CountryCode of 0 means the setting is unset. In that case the dialog is shown, the number
	 * is handed to rememberNumber, and true tells the caller to stop.
	 */
	private boolean handleMissingCountryCode(String number) {
		// The country code setting is not set yet
		if (Settings2.getInt(SettingKey.CountryCode) == 0) {
			UiHelper.showDialog(this, 2);
			NumberFormatter.instance.rememberNumber(number);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Types 19 to 21 each hide one icon/label pair. Any other type is only passed to
	 * Session.hideFeature.
	 */
	private void hideSendButtons(int type) {
		switch (type) {
		case 19:
			icon0.setVisibility(View.GONE);
			label1.setVisibility(View.GONE);
			break;
		case 20:
			icon1.setVisibility(View.GONE);
			label2.setVisibility(View.GONE);
			break;
		case 21:
			icon2.setVisibility(View.GONE);
			label3.setVisibility(View.GONE);
			break;
		}
		Session.hideFeature(type);

	}

	public static void openContact(String fromContact) {

		long id = Session.getContactId(fromContact);
		String name = Session.getContactName(id);
		try {
			Bundle data = new Bundle();
			// The contact id is passed as a string extra, together with the name looked up from
			// it.
			data.putString("ARG_CONTACT_ID", String.valueOf(id));
			data.putString("ARG_CONTACT_NAME", name);

			Intent intent = new Intent(UiHelper.getContext(), ViewContactActivity.class);
			intent.putExtras(data);
			UiHelper.currentActivity.startActivity(intent);

		} catch (Exception e) {
			Session.logError(logTag, "Error Selecting Contact", e);
		}
	}

	public static String getConversationId() {
		return conversationId;
	}

	/**
	 * divideMessage splits text into SMS-sized parts. For example, 200 GSM 7-bit characters need 2
	 * parts, since concatenated parts hold 153 characters each.
	 */
	protected static int countSmsParts(String message) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		return parts.size();
	}

	/**
	 * True runs the resume hook, and false runs the stop hook.
	 */
	protected static void togglePanel(boolean keyboard) {
		if (keyboard)
			onResumeHook();
		else
			onStopHook();
	}

	protected static boolean isScrollVisible() {
		return (scrollView.getVisibility() == View.VISIBLE);
	}

	protected static void hideScrollView() {
		MessagesActivity.scrollView.setVisibility(View.GONE);
	}

	public static void refreshMessageList() {

		// The source list follows the gallery selection: favorites when selected, otherwise the
		// pending items. The adapter is built on the calling thread but only attached on the UI
		// thread.
		if (galleryIcon.isSelected()) {
			adapter = new GifGridAdapter(MessagesActivity.instance, MessagesActivity.favoriteItems);

		} else {
			adapter = new GifGridAdapter(MessagesActivity.instance, MessagesActivity.pendingNumbers);
		}

		MessagesActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MessagesActivity.mediaGrid.setAdapter(MessagesActivity.adapter);

				refreshLayout.setRefreshing(false);
				// The bottom bar is hidden while either the gallery or the arrow tab is selected.
				if (galleryIcon.isSelected() || arrowIcon.isSelected())
					MessagesActivity.bottomBar3.setVisibility(View.GONE);
			}
		});

	}

	@SuppressLint("NewApi")
	protected static void setBottomButtonState(boolean keyboard) {
		if (keyboard) {
			bottomButtonLabel.setText(bottomLabelOn);
			if (Build.VERSION.SDK_INT >= 16) {
				// The resource background is cleared before the drawable is set, so the two
				// backgrounds never stack.
				bottomButtonIcon.setBackgroundResource(0);
				bottomButtonIcon.setBackground(bottomIconOn);
			} else {
				bottomButtonIcon.setBackgroundResource(0);
				bottomButtonIcon.setBackgroundDrawable(bottomIconOn);
			}
		} else {
			bottomButtonLabel.setText(bottomLabelOff);
			if (Build.VERSION.SDK_INT >= 16) {
				bottomButtonIcon.setBackgroundResource(0);
				bottomButtonIcon.setBackground(bottomIconOff);
			} else {
				bottomButtonIcon.setBackgroundResource(0);
				bottomButtonIcon.setBackgroundDrawable(bottomIconOff);
			}
		}

	}

	protected void showConfirmDialog() {
		GroupInviteDialog dialog = new GroupInviteDialog(this, "", Strings.groupInviteMessage);
		dialog.open();
		setPanelVisible(false);
		showKeyboard();

	}

	protected class SendResultTask extends LocationAwareTask {

		protected boolean forwardMode;

		public SendResultTask(MessagesActivity sendMessageActivity, boolean forward) {
			super(sendMessageActivity);
			this.forwardMode = forward;
		}

		@Override
		protected void handleResult(Integer result) {
			cleanUp();
			// -1 shows an error, 1 sends the resolved location and 0 reports it unavailable. Any
			// other value only runs cleanUp.
			if (result == -1) {
				UiHelper.showError(MessagesActivity.this, Strings.errorTitle, Strings.errorMessage);
			} else if (result == 1) {
				sendLocation(latitude, longitude, zoomLevel, mapsLabel, forwardMode);
			} else if (result == 0) {
				UiHelper.showMessage(MessagesActivity.this, Strings.unavailableMessage);

			}

		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Integer) result);
		}
	}

	protected class RefreshTask extends ConfirmDialog {

		public RefreshTask(Activity mActivity, String message, String title) {
			super(mActivity, message, title);

			this.titleView.setText(headerTitle);
		}

		@Override
		public boolean onConfirm() {
			// The chat is deleted before the dialog's own confirm handling runs.
			deleteChatFromDb();
			return super.onConfirm();
		}

	}

	public class ConferenceTask extends ConfirmDialog {

		public ConferenceTask(Activity mActivity) {
			super(mActivity, dialogTitle, dialogMessage);

		}

		@Override
		public boolean onConfirm() {
			// The secure flag is cleared before the conversation is cleared and refreshed. Typing
			// status is then sent as false.
			MessagesActivity.isSecure = false;
			Session.clearConversation(MessagesActivity.conversationId);
			Session.updateConversation(MessagesActivity.conversationId, false, true);
			Session.refreshConversation(MessagesActivity.conversationId);
			sendTypingStatus(MessagesActivity.instance, false, StringUtils.isValid(conversationId));
			refreshScreen();
			return super.onConfirm();
		}

	}

	public void showChatInfo() {
		addContact(NumberFormatter.instance.format(conversationId), this);
	}

	public class PictureSendTask extends BaseActivityTask {

		protected final String filePath;
		protected final boolean compressed;
		protected long messageId;
		protected final boolean deleteAfter;
		protected final boolean deleteAfter2;

		public PictureSendTask(MessagesActivity pActivity, String file, boolean compressPicture, boolean pDeleteAfter, boolean pDeleteAfter2) {
			super(pActivity, false);
			filePath = file;
			compressed = compressPicture;
			messageId = -1;
			deleteAfter = pDeleteAfter;
			deleteAfter2 = pDeleteAfter2;
		}

		protected Integer sendPicture(String... firstObjects) {

			try {
				// messageId is set to -1 in the constructor, so sendImage runs unless messageId
				// becomes positive. The result is always 0, and failures are only logged.
				if (messageId > 0) {
					sendMediaFile(filePath, compressed, deleteAfter, deleteAfter2);
				} else {
					sendImage(filePath, compressed, messageId, deleteAfter, deleteAfter2);
				}

			} catch (Exception err) {
				Session.logError(logTag, "Error sending picture", err);
			}

			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendPicture((String[]) params);
		}
	}

	public static void setPanelVisible(boolean visible) {
		// Does nothing until the attachment layout has been bound.
		if (attachmentLayout3 != null) {
			if (visible) {
				attachmentLayout3.setVisibility(View.VISIBLE);

			} else {
				attachmentLayout3.setVisibility(View.GONE);
			}
		}

	}

	public static void setPendingFlag(boolean pending) {
		// Does nothing when no activity instance exists.
		if (instance != null) {
			instance.isTouchActive = pending;
		}
	}

	public static void showEmptyState() {
		if (instance != null) {
			// The views are changed on the UI thread. Both refresh spinners are stopped, and only
			// the content panel is left visible.
			instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshLayout2.setRefreshing(false);
					refreshLayout.setRefreshing(false);
					contentPanel.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
					bottomBar4.setVisibility(View.GONE);
					bottomBar3.setVisibility(View.GONE);
				}
			});

		}
	}

}
