package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncall.asynctaskmessaging.SMSUploaderMessaging;
import com.peltadex.android.horizoncall.asynctaskmessaging.VoicemailUploaderMessaging;
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.PhoneModel;
import com.peltadex.android.horizoncall.support.UserLastSeen;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MessagesActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener,
		GestureOverlayView.OnGestureListener {

	protected static MessagesActivity activity = null;
	private static final String logTag = MessagesActivity.class.getName();
	protected static String ContactUserext = null;
	protected static boolean isGroupMessage = false;
	protected static boolean isAnonymousConversation = false;

	// UI Elements

	protected static LinearLayout linearLayoutMessages = null;
	protected static CheckBox checkBoxSendSMS = null;
	protected static EditText editTextFilterContact = null;
	protected static AbbeyContactFilter abbeyContactFilter = null;
	protected static TextView textViewContactName = null;
	protected static TextView textViewSendAttachment = null;
	protected static TextView textViewLastSeen = null;
	protected static TextView textViewSMSCount = null;
	protected static LinearLayout linearLayoutContactInfo = null;
	protected static LinearLayout linearLayoutOptionCall = null;
	protected static Button buttonRefreshStatus = null;
	protected static ImageView imageViewMessageContact = null;
	protected static ImageView imageViewSendPicture = null;
	protected static ImageView imageViewSendVideo = null;
	protected static ListView listViewMessages = null;
	protected static AudioManager audioManager = null;
	protected static LinearLayout linearLayoutSendBar = null;
	protected static EditTextWithDelete editTextMessage = null;
	protected static int ColourWhite = 0;
	protected static int ColourLightBlue = 0;

	// Support facilities

	protected static String constraint = "";
	protected static VoicemailPlayerMessaging player = null;
	protected static VoicemailRecorderMessaging recorder = null;
	protected static long newVoicemailRowId = -1;
	protected static String newVoicemailFilename = null;
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	// Resources

	protected Sensor proximitySensor;

	// Options

	private boolean checkedUserext = false;

	/**
	 * A touch while audio plays or records only stops it. Nothing is sent during a call, before a
	 * country code is set, with no contact, or in an anonymous conversation.
	 */
	public void SendMessage(View targetView) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {
			if (!Session.IsCallInProgress()) {

				// First check to see if the user has set a country code.

				if (!PromptForCountryCode(ContactUserext)) {
					if (ContactUserext != null) {
						if (!IsAnonymousConversation()) {
							SendMessage();
						}
					}
				}
			}
		}
	}

	/**
	 * Ensure that a country code has been specified.
	 * 
	 * @return true if the user was asked to select a country code
	 */
	private boolean PromptForCountryCode(String userext) {
		boolean mustSelectCountryCode = false;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if (countryCode == 0) {
			MainActivity.ShowMessageAskForCountryCode(this, 2);

			ServerHub.callDetails.SetPhoneNumber(userext);

			mustSelectCountryCode = true;
		}
		return mustSelectCountryCode;
	}

	/**
	 * A white bar and an unchecked box mark data-message mode. UploadMessage reads the box to
	 * choose the message type.
	 */
	protected void ShowSendMessage(boolean autoSelectEditBox) {
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourWhite);
		editTextMessage.setBackgroundColor(ColourWhite);

		editTextMessage.setHint(R.string.Text_Hint_Message);

		checkBoxSendSMS.setChecked(false);
		textViewSMSCount.setVisibility(View.GONE);
		if (autoSelectEditBox) {
			// The keyboard opens only if the box lacks focus, so repeated calls do not reopen it.
			if (!editTextMessage.hasFocus()) {
				ShowKeyboard();
				editTextMessage.requestFocus();
			}
		}
	}

	protected void ShowSendSMS() {
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourLightBlue);
		editTextMessage.setBackgroundColor(ColourLightBlue);

		editTextMessage.setHint(R.string.Text_Hint_SMS);

		checkBoxSendSMS.setChecked(true);
		textViewSMSCount.setVisibility(View.VISIBLE);
		SetSMSCount();
	}

	protected void ShowSendSMSWithKeyBoard() {
		ShowSendSMS();

		// Show the keyboard.

		if (!editTextMessage.hasFocus()) {
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}

	/**
	 * Unlike RecordVoicemail, the filename is built from the user's own extension. The row is
	 * still written first so the recorder receives its id.
	 */
	protected void RecordAdvert(boolean autoRecord) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {

			// Generate a new audio filename based on the user's extension.

			newVoicemailFilename = FileSystem
					.GenerateVoicemailFilename(String.valueOf(Preferences
							.getLong(Preference.UserExt)));

			// Timestamp the message with the current GMT time.

			Calendar timeNow = Calendar.getInstance();

			String gmtTimeNoZone = Convert.GetGMTString(timeNow);

			// Write the advert to the messaging DB.

			DbMessage newMessage = new DbMessage(ContactUserext,
					1,
					"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Pellentesque porttitor libero ut leo tristique porttitor. Sed consequat at augue et laoreet. Nullam consequat posuere porttitor. Sed consectetur pulvinar risus nec pellentesque. Integer convallis convallis velit, ut porttitor arcu sagittis in. Fusce fermentum odio vel arcu mattis tincidunt vel id eros. Donec vitae ante tempus, volutpat ex eu, congue leo. Nulla blandit lacus vitae fermentum aliquet. Donec at ultricies leo. Nulla ut orci quis mauris aliquam tempus vel sit amet orci. Vestibulum elementum libero non ligula molestie tincidunt. Curabitur eu sagittis velit, eget ultrices nibh.",
					(byte) 20,
					gmtTimeNoZone,
					3,
					false, newVoicemailFilename, "Generic Advertiser");

			newVoicemailRowId = Session.WriteMessageToDb(newMessage);
			RecordVoicemail(this, newVoicemailRowId, ContactUserext,
					newVoicemailFilename, autoRecord);
		}

	}

	protected void RecordVoicemail(boolean autoRecord) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {
			// ContactUserext must not be null here, since equalsIgnoreCase is called on it. This
			// one userext is routed to advert recording.
			if (ContactUserext
					.equalsIgnoreCase("00999123")) {
				RecordAdvert(autoRecord);
			} else {

				// Generate a new audio filename based on the contact's userext.

				newVoicemailFilename = FileSystem
						.GenerateVoicemailFilename(ContactUserext);

				// Timestamp the message with the current GMT time.

				Calendar timeNow = Calendar.getInstance();

				String gmtTimeNoZone = Convert.GetGMTString(timeNow);

				// Write voicemail to messaging DB.

				DbMessage newMessage = new DbMessage(ContactUserext,
						1, "",
						(byte) 1, gmtTimeNoZone,
						3,
						false, newVoicemailFilename, "");

				// The row is written before recording starts so the recorder can be given its id.
				newVoicemailRowId = Session.WriteMessageToDb(newMessage);
				RecordVoicemail(this, newVoicemailRowId, ContactUserext,
						newVoicemailFilename, autoRecord);
			}
		}
	}

	/**
	 * True only when there is no attachment tag and no text. Pressing send with an empty bar
	 * therefore records a voicemail.
	 */
	protected boolean IsSendVoicemail() {
		String messageText = editTextMessage.getText().toString();

		boolean test = imageViewMessageContact.getTag() == null
				&& imageViewSendPicture.getTag() == null
				&& textViewSendAttachment.getTag() == null
				&& imageViewSendVideo.getTag() == null;

		test = test
				&& (messageText == null || messageText.equalsIgnoreCase(""));

		return test;
	}

	/**
	 * Acts only while the contact filter is visible. An empty name keeps the conversation
	 * anonymous and refocuses the box. A name hides the filter, shows the contact bar and
	 * refreshes the last-seen text and online tick.
	 */
	protected static void ChristenConversation() {
		if (abbeyContactFilter.getVisibility() != View.GONE) {

			// Require a unique conversation name.

			String name = editTextFilterContact.getText().toString();

			if (name.equalsIgnoreCase("")) {

				// Bring the keyboard back up if the user hit back
				// to get it back down.
				editTextFilterContact.requestFocus();
			} else {
				isAnonymousConversation = false;
				abbeyContactFilter.setVisibility(View.GONE);
				linearLayoutContactInfo.setVisibility(View.VISIBLE);
				linearLayoutOptionCall.setVisibility(View.VISIBLE);

				String[] to = { ContactUserext };

				SetLastSeen(to);
				boolean displayRefreshButton = AlreadySeenOnline(to);
				SetRefreshButtonLayout(displayRefreshButton);
			}
		}
	}

	public void SendMessage() {
		try {
			if (!checkedUserext) {
				checkBoxSendSMS.isChecked();
			}

			// This is the same empty-name check as in ChristenConversation, so no message is
			// written while the conversation is unnamed.
			if (abbeyContactFilter.getVisibility() != View.GONE
					&& editTextFilterContact.getText().toString().equalsIgnoreCase("")) {

				// Bring the keyboard back up if the user hit back
				// to get it back down.
				editTextFilterContact.requestFocus();
			} else {
				isAnonymousConversation = false;
				if (!IsSendVoicemail()) {

					ChristenConversation();

					// Upload a Message.

					UploadMessage();

					// Upload a Picture.

					UploadPicture();

					// Upload a Video.

					UploadVideo();

					// Upload a File.

					UploadFile();

					if (Preferences
							.getBoolean(Preference.HideKeyboardOnSendMessage)) {
						HideKeyboard();
					}
				} else {
					RecordVoicemail(false);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception during SendMessage: ", ex);
		}
	}

	/**
	 * Empty text does nothing. Group messages always go as data messages, whatever the SMS box
	 * says. The row is written and shown with status 5 before the uploader is created.
	 */
	protected void UploadMessage() {
		String message = editTextMessage.getText().toString();

		if (!message.equalsIgnoreCase("")) {
			Calendar timeNow = Calendar.getInstance();

			String gmtTimeNoZone = Convert.GetGMTString(timeNow);

			int messageType = 1;
			byte subType = 0;

			DbMessage newMessage = null;
			GroupTextMessage newGroupMessage = null;

			long newRowId = -1;

			if (isGroupMessage) {
				newGroupMessage = new GroupTextMessage(ContactUserext,
						messageType, editTextMessage.getText().toString(),
						(byte) 0,
						gmtTimeNoZone,
						5,
						false, "", "", 0);

				newRowId = Session.WriteMessageToDb(newGroupMessage);

				UpdateScreen();

				uploader = new DataMessageUploaderMessaging(this,
						listViewMessages, newRowId,
						newGroupMessage.GetNumber(),
						newGroupMessage.GetFormattedMessage(), (byte) 0, null,
						"");
			} else {

				// The SMS box switches the row to type 3, subtype 2 and selects the SMS uploader.
				if (checkBoxSendSMS.isChecked()) {
					messageType = 3;
					subType = 2;
				}

				newMessage = new DbMessage(
						ContactUserext,
						messageType,
						editTextMessage.getText().toString(),
						subType,
						gmtTimeNoZone,
						5,
						true, "", "");

				newRowId = Session.WriteMessageToDb(newMessage);

				UpdateScreen();

				if (!checkBoxSendSMS.isChecked()) {
					uploader = new DataMessageUploaderMessaging(this,
							listViewMessages, newRowId,
							newMessage.GetNumber(), newMessage.GetMessage(),
							(byte) 0, null, "");
				} else {

					// Calculate the number of SMS parts so we can charge the
					// user correctly after we've sent a message.

					int parts = GetSMSPartsCount(editTextMessage.getText()
							.toString());

					uploader = new SMSUploaderMessaging(this, listViewMessages,
							newRowId, newMessage.GetNumber(),
							newMessage.GetMessage(), "", parts);
				}
			}

			// The uploader is started from a posted runnable, so it runs on the UI thread after
			// the refresh from UpdateScreen. It reads the static uploader field when it runs.
			listViewMessages.post(new Runnable() {
				@Override
				public void run() {
					uploader.Execute();
				}
			});

			// Clearing is safe to do before the post runs, because the uploader already holds the
			// text taken from the DB message.
			ClearMessageText();
		}
	}

	/**
	 * divideMessage splits the text by SMS length limits. For example, 200 GSM 7-bit characters
	 * give 2 parts, because concatenated parts hold 153 characters each.
	 */
	protected static int GetSMSPartsCount(String message) {
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> data = smsMgr.divideMessage(message);

		return data.size();
	}

	public static void ClearMessageText()
	{
		editTextMessage.setText("");
	}
	
	/**
	 * A conversation is anonymous only when the userext is "00"; a null userext counts as not
	 * anonymous. In that case the name box gets focus so the user can type a name. The local
	 * variable shadows the static field, so the field is not changed here.
	 */
	protected static boolean IsAnonymousConversation() {
		boolean isAnonymousConversation = true;
		if (ContactUserext == null || ContactUserext.equalsIgnoreCase("00") == false) {
			isAnonymousConversation = false;
		} else {
			if (editTextFilterContact != null) {
				editTextFilterContact.setFocusableInTouchMode(true);
				editTextFilterContact.requestFocus();
			}
		}

		return isAnonymousConversation;
	}

	/**
	 * Blocks the calling thread for one second before reading the row, then loads the voicemail
	 * filename stored as the row's message reference.
	 */
	public static void SendVoicemail(long rowId) {
		// Sleep for one second to let the system regain control
		// of the DB.

		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Session.logMessage(logTag, "Sleep error", ex);
		}

		String filename = Session.GetMessageReference(rowId);

		VoicemailEntry voicemailToSend = new VoicemailEntry(filename,
				VoicemailType.OUTBOUND);

		SendVoicemail(rowId, filename, voicemailToSend);
	}

	private static void SendVoicemail(long rowId, String filename,
			VoicemailEntry voicemailToSend) {

		try {
			if (CancelCurrentOnTouch()) {
				UpdateScreen();
			} else {

				if (!IsAnonymousConversation()) {
					String voicemail = voicemailToSend.getFilename();
					
					File file = new File(voicemail);

					// An anonymous voicemail is renamed to its real recipient: the "_00_" segment
					// becomes the contact's userext without leading zeroes. For example, userext
					// "0044123" turns "_00_" into "_44123_". The row is then replaced, so rowId
					// changes, and every later step must use the returned id.
					if (voicemailToSend.IsAnonymousVoicemail()) {
						
						String target = "_00_";
						
						// Remove leading zeroes.

						String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";

						filename = filename.replace(target, replacement);

						// Create an entry for the anonymous message.

						VoicemailEntry anonymousOutboundEntry = new VoicemailEntry(filename,
								voicemailToSend.getType());

						// Replace the filename with the filename of this new vm entry.

						voicemailToSend = anonymousOutboundEntry;

						// Update the messaging table with the new anonymous
						// message.

						rowId = HandleAnonymousMessage(rowId, voicemail);
					}
					
					// The cost comes from the size of the file named before any rename. When the
					// user is out of credit, only an error is shown and the row status is left as
					// it was.
					float cost = ServerHub.userInfo.GetSendVoicemailCost(file
							.length());

					if (ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost)) {
						MainActivity.ShowMessageError(activity,
								AppStrings.Error_Out_Of_Credit);
					} else {
					
						Session.UpdateMessageStatus(rowId, 5);
						UpdateScreen();
						
						// The new messaging type uploads from the outbox directory using the
						// filename taken before any anonymous rename, with an empty url.
						if(Preferences.getBoolean(Preference.UseNewMessagingType))
						{
							String url = "";
							
							String path = FileSystem.GetUserVoicemailOutboxDir() + voicemail;

							DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowId, voicemailToSend.getTo(), AppStrings.Text_Voicemail, (byte) 1, path, url);
							uploader.Execute();
						}
						else
						{
							VoicemailUploaderMessaging voicemailUploader = new VoicemailUploaderMessaging(activity, listViewMessages, rowId, voicemailToSend, "");
							voicemailUploader.Execute();
						}

						ChristenConversation();
					}
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "SendVoicemail", ex);
		}
	}

	/**
	 * Builds a replacement row that points at the old voicemail filename, deletes the old row and
	 * writes the new one. It returns the new row id, which the caller must use from then on.
	 */
	protected static long HandleAnonymousMessage(long rowId,
			String oldVoicemail) {
		Calendar timeNow = Calendar.getInstance();
		String gmtTimeNoZone = Convert.GetGMTString(timeNow);

		int messageType = 1;
		byte subType = 1;

		long newRowId = -1;

		DbMessage newMessage = null;
		GroupTextMessage newGroupMessage = null;

		if (isGroupMessage) {
			newGroupMessage = new GroupTextMessage(ContactUserext,
					messageType, "", subType,
					gmtTimeNoZone,
					5,
					false, oldVoicemail, "", 0);
		} else {

			newMessage = new DbMessage(
					ContactUserext,
					messageType,
					"",
					subType,
					gmtTimeNoZone,
					5,
					true, oldVoicemail, "");
		}

		// Delete the old entry.

		Session.DeleteMessageFromDb(rowId);

		// Accept new entry as the new ID to start from.

		if (isGroupMessage) {
			newRowId = Session.WriteMessageToDb(newGroupMessage);
		} else
			newRowId = Session.WriteMessageToDb(newMessage);
		return newRowId;
	}

	/**
	 * While a player or recorder runs, a play request only stops it, which works as pause. The
	 * speakerphone state is captured when playback starts.
	 */
	public static void PlayVoicemail(MessagesActivity activity, int rowId,
			int extorint, boolean playActiveVoicemail, int otherPartyStatus,
			String filepath) {
		try {

			// Override a play request so we can cancel voicemail playing. This
			// acts like pause.

			if (CancelCurrentOnTouch()) {
				UpdateScreen();
			} else {

				if (activity != null) {

					boolean useLoudSpeaker = audioManager.isSpeakerphoneOn();

					player = new VoicemailPlayerMessaging(activity, rowId,
							extorint, playActiveVoicemail, otherPartyStatus,
							filepath, useLoudSpeaker);

					player.Execute();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	/**
	 * UpdateScreen runs first so the newly written row shows. If a player or recorder was running,
	 * this call only stops it. If the file cannot be created in the outbox, an error is shown and
	 * no recorder starts.
	 */
	public void RecordVoicemail(final MessagesActivity activity,
			final long rowId, final String destinationNumber,
			final String filename, final boolean recordOnVolumeDown) {
		try {

			UpdateScreen();

			// Override a play request so we can cancel voicemail recording.

			if (CancelCurrentOnTouch()) {

				// Voicemail was cancelled.
				return;
			}

			// Create the audio file in the user's voicemail directory.

			if (!FileSystem.CreateFile(FileSystem
					.GetUserVoicemailOutboxDir(), filename)) {
				MainActivity.ShowMessageError(this,
						AppStrings.Error_Recording_Voicemail);
				return;
			}
		} catch (Exception ex) {
			Session.logMessage(logTag,
					"Cannot write voicemail file to data dir.", ex);
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Recording_Voicemail);
			return;
		}

		try {
			listViewMessages.post(new Runnable() {

				@Override
				public void run() {

					// The visible range is read inside the runnable, after the list has laid out
					// the new row.
					int first = listViewMessages.getFirstVisiblePosition();
					int last = listViewMessages.getLastVisiblePosition();

					recorder = new VoicemailRecorderMessaging(activity, rowId,
							filename, recordOnVolumeDown);
					recorder.SetView(first, last);
					recorder.Execute();
				}
			});

		} catch (Exception ex) {
			Session.logMessage(logTag, "Recorder Error", ex);
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Recording_Voicemail);
		}
	}

	/**
	 * A null contact name view means the views are not bound, so the list is left alone.
	 * Exceptions are logged, not rethrown.
	 */
	public static void UpdateScreen() {
		try {
			if (textViewContactName != null) {
				PopulateList(constraint);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	/**
	 * Returns true only when it stopped something. The player is checked before the recorder, so
	 * at most one of them is stopped per call.
	 */
	public static boolean CancelCurrentOnTouch() {
		boolean over = true;

		if (player != null && player.IsRunning()) {
			player.Stop();
		} else if (recorder != null && recorder.IsRunning()) {
			recorder.Stop();
		} else {
			over = false;
		}

		return over;
	}

	/**
	 * Off means full screen with the list hidden, so nothing shows while the phone is against the
	 * ear.
	 */
	public void ScreenOn(boolean on) {
		if (on) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.VISIBLE);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.INVISIBLE);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The proximity reading only matters while the player or recorder is running. On most devices
	 * any value below the maximum range counts as near and blanks the screen. On ZTE devices the
	 * reading counts as near when it is more than two resolution steps below the maximum. For
	 * example, a maximum of 5 and a resolution of 1 give near below 3. On the U880 the reading is
	 * scaled by 100 before the comparison.
	 */
	public void onSensorChanged(SensorEvent event) {
		try {
			boolean recorderRunning = (recorder != null && recorder.IsRunning());
			boolean playerRunning = (player != null && player.IsRunning());

			// If neither player or recorder are running, keep the screen on.

			if (!recorderRunning && !playerRunning) {
				ScreenOn(true);
			} else {

				float distance = event.values[0];

				float maximumRange = proximitySensor.getMaximumRange();

				float resolution = proximitySensor.getResolution();

				if (PhoneModel.IsZTE()) {
					if (distance < (maximumRange - (2 * resolution))) {
						ScreenOn(false);
					} else {
						ScreenOn(true);
					}
				} else if (PhoneModel.IsZTEU880()) {
					if ((distance * 100.0) < (maximumRange - resolution)) {
						ScreenOn(false);
					} else {
						ScreenOn(true);
					}
				}

				else {

					if (distance == maximumRange) {
						ScreenOn(true);
					} else {
						ScreenOn(false);
					}
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	/**
	 * True only when a last-seen date exists and the status is 1.
	 */
	protected static boolean AlreadySeenOnline(String[] toItems) {
		boolean injectSpan = false;

		UserLastSeen lastSeen = Session.GetUserLastSeen(toItems);

		if (lastSeen.getDate() != null) {
			if (lastSeen.getStatus() == 1) {
				injectSpan = true;
			}
		}
		return injectSpan;
	}

	/**
	 * The date is formatted so GetRelativeShortTime can parse it. If parsing fails, the previous
	 * text stays. With no date, the "never" text is shown.
	 */
	protected static void SetLastSeen(String[] toItems) {
		UserLastSeen lastSeen = Session.GetUserLastSeen(toItems);

		if (lastSeen.getDate() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String stringDate = dateFormat
					.format(lastSeen.getDate().getTime());

			String shortDate = "";

			try {
				shortDate = Convert.GetRelativeShortTime(stringDate);
			} catch (ParseException ex) {
				Session.logMessage(logTag, "Stored date was invalid", ex);
				return;
			}

			SetLastSeen(shortDate);
		} else {
			SetLastSeen(AppStrings.Text_Never);
		}
	}

	protected static void SetLastSeen(String time) {
		textViewLastSeen.setText(time);
	}

	protected static void SetRefreshButtonLayout(boolean displayRefreshButton) {
		if (displayRefreshButton) {
			ShowOnline();
		} else {
			ShowOffline();
		}
	}

	protected static void ShowOnline() {
		buttonRefreshStatus.setVisibility(View.VISIBLE);
		buttonRefreshStatus.setBackgroundResource(R.drawable.tick);
	}

	/**
	 * INVISIBLE keeps the button's space in the layout.
	 */
	protected static void ShowOffline() {
		buttonRefreshStatus.setVisibility(View.INVISIBLE);
	}

	protected class AlertDialogDelete extends AlertDialogConfirmCancel {
		public AlertDialogDelete(Activity activity, String messageTitle,
				String message) {
			super(activity, messageTitle, message);
		}

		@Override
		public void Confirm() {
			// The base confirm runs before the messages are cleared.
			super.Confirm();
			ClearMessages();
		}
	}

	/**
	 * No loader is ever created.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}
	
	public static void ShowToast(Activity activity, int textRef) {
		if (activity != null) {
			Toast message = Toast.makeText(activity, textRef,
					Toast.LENGTH_LONG);
			message.setDuration(4000);
			message.show();
		}
	}
}
