package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncall.asynctask.DownloadTask;
import com.peltadex.android.horizoncall.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncall.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncall.asynctaskmessaging.SMSUploaderMessaging;
import com.peltadex.android.horizoncall.asynctaskmessaging.VoicemailUploaderMessaging;
import com.peltadex.android.horizoncall.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.ButtonMenuItem;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.StartType;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener,
		GestureOverlayView.OnGestureListener {

	private static final String logTag = MessagesActivity.class.getName();

	protected static MessagesActivity activity;
	protected static String ContactUserext = null;
	/**
	 * -1 until a conversation is assigned; it is static and shared by every instance.
	 */
	public static long ConversationId = -1;
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	protected static ListView listViewMessages;
	protected static String Text_Forward;
	protected static String Text_Delete;
	protected static String Text_Copy_Text;
	protected static String Text_Units;

	/**
	 * Binds message rows from a cursor and handles taps on rows and their action buttons.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable {

		protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
		protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

		protected MessagesActivity activity = null;

		ImageButton imageButtonPicture;

		protected int animationTime = 300;

		protected AlertDialogMenuMessaging alertDialogMenuMessaging;

		protected static class AlertDialogMenuMessaging extends AlertDialogMenu {
			public AlertDialogMenuMessaging(Activity activity, String title, ArrayList<TextView> options) {
				super(activity, title, options);
			}
		}

		protected void OpenAttachment(String reference) {
			try {
				File file = new File(reference);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = map.getMimeTypeFromExtension(ext);
				if (type == null)
					type = "*/*";

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(file);

				intent.setDataAndType(data, type);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Session.logMessage(logTag, "No activity to open the file.", e);
			}
		}

		/**
		 * Four 300 ms frames repeat in a loop, a 1.2 second cycle, until stopped.
		 */
		protected AnimationDrawable GetRecordingAnimation() {
			final AnimationDrawable animation = new AnimationDrawable();
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_1), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_2), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_3), animationTime);
			animation.setOneShot(false);
			return animation;
		}

		/**
		 * Opens the message screen with the text prefilled and no recipient.
		 */
		protected void ForwardMessage(final String message) {

			MainActivity.ShowMessageActivity(null, StartType.MESSAGE, message, null, StartType.ANONYMOUS_ON);
		}

		protected void DeleteMessage(final long id, final boolean isNew, final int type) {
			// Type 20 rows also have an advert entry, which is removed before the message row.
			if (type == 20) {
				Session.DeleteAdvertFromDb(id);
			}
			if (Session.DeleteMessageFromDb(id)) {
				// The new-voicemail count drops only when the row was deleted and was still new.
				if (isNew)
					Session.UpdateChatNewVoicemails(ConversationId, -1);
				UpdateScreen();
			}
		}

		protected void CopyMessageText(final String message) {

			ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(message);

		}

		protected void ShowMessageOptions(final long id, final String message, final boolean isNew, final int type) {

			final ArrayList<TextView> options = new ArrayList<TextView>();

			final ButtonMenuItem optionForward = new ButtonMenuItem(activity, Text_Forward);
			final ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);

			final Button optionCopyText = new Button(activity);
			optionCopyText.setText(Text_Copy_Text);

			optionForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					ForwardMessage(message);
				}
			});

			optionDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					DeleteMessage(id, isNew, type);
				}
			});

			optionCopyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					CopyMessageText(message);
				}
			});

			// Delete is always offered; copying text only for types 2 and 0.
			options.add(optionDelete);

			if (type == 2 || type == 0) {
				options.add(optionCopyText);
			}

			// The dialog is kept in a field so each option's listener dismisses the dialog shown
			// by the latest call.
			alertDialogMenuMessaging = new AlertDialogMenuMessaging(activity, "", options);
			alertDialogMenuMessaging.Show();
		}

		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder str, String pattern, int drawable) {
			// The pattern is a regular expression, so literal smiley characters such as ')' must
			// be escaped by the caller.
			Pattern patternSmiley = Pattern.compile(pattern);
			Matcher matcherSmiley = patternSmiley.matcher(str);

			while (matcherSmiley.find()) {
				int start = matcherSmiley.start();
				int end = matcherSmiley.end();
				int flags = str.getSpanFlags(matcherSmiley);
				ImageSpan imageSmiley = new ImageSpan(activity, drawable);
				str.setSpan(imageSmiley, start, end, flags);
			}

			return str;
		}

		protected void OnRowClick(View view, final int id, final String number, final int type, final int status, final int direction, boolean isNew) {
			// A true result from CancelCurrentOnTouch consumes the tap, and no action starts
			// during a call.
			if (CancelCurrentOnTouch() || Session.IsCallInProgress()) return;

			String fileName = Session.GetMessageReference(id);

			if (type == 1 || type == 20) {
				// status 4 or 6: the voicemail still has to be sent
				if (status == 4 || status == 6) {
					VoicemailEntry voicemail = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
					SendVoicemail(id, fileName, voicemail);
				} else {
					String filepath = "";
					// Direction 0 reads from the inbox, 1 from the outbox; any other value leaves
					// the prefix empty and uses the file name as is. Only inbound playback lowers
					// the new count.
					if (direction == 0) {
						filepath = FileSystem.GetUserVoicemailInboxDir();
						if (isNew)
							Session.UpdateChatNewVoicemails(ConversationId, -1);
					} else if (direction == 1) {
						filepath = FileSystem.GetUserVoicemailOutboxDir();
					}

					PlayVoicemail(activity, id, direction, isNew, status, filepath + fileName);
				}
			}

		}

		final void OnButtonClick(View view, final int id, final String number, final String message, final int type, final int status, final int direction, final boolean isNew, final String reference) {

			if (Session.IsCallInProgress())
				return;

			if (CancelCurrentOnTouch())
				return;

			// Text, SMS and attachment rows are resent only in status 4 or 6; taps in other states
			// are ignored.
			if (type == 0) {

				if (status == 4 || status == 6) {
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) 0, null, "");
					uploader.Execute();
				}
			} else if (type == 2) {
				if (status == 4 || status == 6) {
					SMSUploaderMessaging uploader = new SMSUploaderMessaging(activity, listViewMessages, id, number, message, "");
					uploader.Execute();
				}

			} else if (type == 1) {

				CancelCurrentOnTouch();

				String fileName = Session.GetMessageReference(id);

				VoicemailEntry voicemail = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);

				// The preference picks the transport: a data message carrying the outbox file with
				// type byte 1, or the voicemail uploader.
				if (Preferences.getBoolean(Preference.UseNewMessagingType)) {
					String filepath = FileSystem.GetUserVoicemailOutboxDir() + fileName;
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(MessagesActivity.activity, listViewMessages, id, voicemail.getTo(), message, (byte) type, filepath, "");
					uploader.Execute();
				} else {

					VoicemailUploaderMessaging voicemailUploader = new VoicemailUploaderMessaging(MessagesActivity.activity, listViewMessages, id, voicemail, "");
					voicemailUploader.Execute();
				}
			} else if (type == 20) {

				CancelCurrentOnTouch();

				String fileName = Session.GetMessageReference(id);

				String filepath = "";
				if (direction == 0) {
					filepath = FileSystem.GetUserVoicemailInboxDir();
					if (isNew)
						Session.UpdateChatNewVoicemails(ConversationId, -1);
				} else if (direction == 1) {
					filepath = FileSystem.GetUserVoicemailOutboxDir();
				}

				PlayVoicemail(activity, id, direction, isNew, status, filepath + fileName);

			} else if (type == 3 || type == 4 || type == 5
					|| type == 9 || type == 19) {
				if (status == 4 || status == 6) {
					// For attachment types the reference is passed as the file to upload.
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "");
					uploader.Execute();
				}
			}
		}

		protected void AcceptGroupInvite(long id) {
			try {
				// Accept and reject differ only in the last invite byte, 1 here and 0 in
				// RejectGroupInvite.
				final GroupMessage groupMessage = new GroupMessageInvite((byte) 2, (byte) 1);
				DbMessage message = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				DataMessageUploader upload = new DataMessageUploader(activity, message);
				upload.AttachGroupMessage(groupMessage);
				upload.Execute(new Void[0]);
				// The invite is marked as seen as soon as Execute returns, without checking the
				// upload result.
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		protected void RejectGroupInvite(long id) {
			try {
				final GroupMessage groupMessage = new GroupMessageInvite((byte) 2, (byte) 0);
				DbMessage message = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				DataMessageUploader upload = new DataMessageUploader(activity, message);
				upload.AttachGroupMessage(groupMessage);
				upload.Execute(new Void[0]);
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		/**
		 * Unlisted statuses, including 5, return 0, which callers must treat as no icon.
		 */
		public int SetIcon(int status, boolean isNew) {
			if (status == 0)
				return R.drawable.play;
			if (status == 1)
				return R.drawable.delete;
			if (status == 2)
				return R.drawable.recording;
			if (status == 3)
				return R.drawable.recording;
			if (status == 4)
				return R.drawable.send;
			if (status == 6)
				return R.drawable.send;
			return 0;
		}

		protected String FormatDate(String dbDate, String dbTransferTime) {

			TimeZone tz = TimeZone.getDefault();
			shortFormat.setTimeZone(tz);
			longFormat.setTimeZone(tz);
			String date = "";
			try {
				// The stored text is rewritten to match the parser pattern, e.g. "13:45:10"
				// becomes "13-45-10".
				dbDate = dbDate.replace(":", "-");
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
				Date voicemailDate = parser.parse(dbDate);
				long ts = voicemailDate.getTime();

				int flags = 0;
				// A date not on today's calendar day gets the abbreviated date as well as the
				// time; today shows only the time.
				if (!isToday(voicemailDate)) {
					flags = flags | DateUtils.FORMAT_SHOW_DATE;
					flags = flags | DateUtils.FORMAT_ABBREV_MONTH;
					flags = flags | DateUtils.FORMAT_SHOW_TIME;
				} else {
					flags = flags | DateUtils.FORMAT_SHOW_TIME;
				}

				String transferTime = "";

				if (dbTransferTime != null && !dbTransferTime.equalsIgnoreCase("")) {
					dbTransferTime = dbTransferTime.replace(":", "-");
					SimpleDateFormat parser2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
					Date transferDate = parser2.parse(dbTransferTime);
					long ts2 = transferDate.getTime();
					// The transfer time is appended in parentheses only when the message date is
					// more than a minute after it.
					if (isOneMinuteDiff(voicemailDate, transferDate)) {
						transferTime = " (" + DateUtils.formatDateTime(activity, ts2 + TimeZone.getDefault().getOffset(ts2), flags) + ")";
					}
				}

				// The string is parsed in the device zone, then shifted by that zone's offset
				// before formatting; at UTC+2 a stored 10:00 shows as 12:00.
				date = DateUtils.formatDateTime(activity, ts + TimeZone.getDefault().getOffset(ts), flags);
				date += transferTime;

			} catch (Exception e) {
				Session.logMessage(logTag, "Bad Date");
				date = dbDate;
			}
			return date;
		}

		/**
		 * True only when date1 is more than 60 seconds later than date2. toSeconds truncates, so
		 * 60999 ms gives 60 (false) and 61000 ms gives 61 (true); a negative difference is always
		 * false.
		 */
		protected boolean isOneMinuteDiff(Date date1, Date date2) {
			long diff = date1.getTime() - date2.getTime();
			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			return seconds > 60;
		}

		protected boolean isToday(Date date) {
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTime(date);
			Calendar today = Calendar.getInstance();

			// Era, year and day of year are compared in the device calendar, so the same day in
			// another year is not today.
			return calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) && calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
		}

		protected String GetVoicemailUnitsDisplay(final int direction, final String filename) {
			String path = "";
			if (direction == 0) {
				path = FileSystem.GetUserVoicemailInboxDir();
			} else if (direction == 1) {
				path = FileSystem.GetUserVoicemailOutboxDir();
			}
			File file = new File(path + filename);
			long bytes = file.length();
			String units = "";
			// Prepaid users see the sending cost to two decimals; others see the size with 1000
			// bytes per kB, so 2048 bytes shows "2.0kB". A missing file has length 0.
			if (ServerHub.userInfo.isPrepaid) {
				// String.format uses the default locale, so the decimal separator may be a comma.
				units = String.format("%.2f", ServerHub.userInfo.GetSendVoicemailCost(bytes)) + " " + Text_Units;
			} else {
				units = String.format("%.1f", (bytes / 1000.0)) + "kB";
			}
			return units;
		}

		class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> {
			private final ImageButton imageButtonPicture;
			private final String imageButtonId;

			public BitmapLoaderTask(ImageButton imageButtonPicture) {
				this.imageButtonPicture = imageButtonPicture;
				// The button must carry a tag before the task is built, because the tag is read
				// here through toString().
				this.imageButtonId = imageButtonPicture.getTag().toString();
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = DataMessageUploader.DecodeBitmap(params[0], 320);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				// List rows are recycled, so the button may already belong to another row; the
				// bitmap is applied only if the tag still matches the one captured when the task
				// was created, and a cancelled task never sets it.
				if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(this.imageButtonId)) {
					if (isCancelled()) {
						bitmap = null;
					}
					if (bitmap != null) {
						imageButtonPicture.setImageBitmap(bitmap);
					}
				}
			}

			protected long GetContactIdFromPhoneNumber(String phoneNumber) {
				Cursor contactLookupCursor = MessagesAdapter.this.activity.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {
								ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID }, null, null, null);
				// -1 means no contact matched; LoadContactPhoto treats -1 as nothing to load.
				long id = -1;
				try {
					if (contactLookupCursor.moveToFirst()) {
						id = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					}
				} finally {
					if (contactLookupCursor != null && !contactLookupCursor.isClosed())
						contactLookupCursor.close();
				}
				return id;
			}

			protected Bitmap LoadContactPhoto(long id) {
				Bitmap bitmap = null;
				if (id != -1) {
					try {
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(MessagesAdapter.this.activity.getContentResolver(), uri);
						if (input != null) {
							bitmap = BitmapFactory.decodeStream(input);
						}
					} catch (Exception e) {
						Session.logMessage(logTag, "Exception loading profile picture.", e);
					}
				}
				return bitmap;
			}
		}
	}

	protected class MessagingDownloadTask extends DownloadTask implements ListViewUpdater {

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Both the conversation list and the open chat are refreshed before and after the
			// download, so each shows the row's current state.
			MessageConversationsFragment.UpdateScreen();
			MessagesActivity.UpdateScreen();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			MessageConversationsFragment.UpdateScreen();
			MessagesActivity.UpdateScreen();

		}

		@Override
		public void UpdateMessage() {
		}

		@Override
		public void ResetRowView() {
		}
	}

	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask {
		protected boolean sendNow = false;

		public MessagingFetchCoordinatesTask(MessagesActivity activity, boolean sendNow) {
			super(activity);
			this.sendNow = sendNow;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			// The task is cancelled before the result is handled. -1 means GPS is off, 1 means
			// coordinates were found, 0 means unavailable; other values show nothing.
			Cancel();

			if (result == -1) {
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, AppStrings.Text_Turn_On_GPS);
			} else if (result == 1) {
				MessagesActivity.this.UploadGPSMessage(latitude, longitude, FetchCoordinatesTask.zoom, FetchCoordinatesTask.label, sendNow);
			} else if (result == 0) {
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}

	}

}
