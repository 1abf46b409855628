package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.ControlSignal;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyByIdRequest;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.viewprofile.CircleProgressBar;
import com.peltadex.android.horizoncalllibrary.voicemail.CallDirection;
import com.peltadex.android.horizoncalllibrary.voicemail.CallRecord;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Conversation screen. Most of its state is static and read directly by the static
 * MessagesAdapter, so one conversation is described at a time.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	protected static PatchedExpandableListView	expandableList;

	protected static TextView	titleView;

	protected static ListView	messageList;
	protected static GridView	stickerGrid;
	protected static Button		sendButton;
	protected static EditTextWithDelete		messageInput2;
	protected static EditTextWithDelete		subjectInput;
	protected static LinearLayout	bottomBar;

	protected static TextView							chargeText;
	protected static ImageView	avatarImage;
	public static MessagesActivity				instance;
	protected static FrameLayout	overlayFrame;

	protected static String[]	pendingNumbers;

	protected static RelativeLayout	bottomBar4;
	protected static String			mediaPrefix;
	protected static String			mediaMissingPrefix;
	protected static String			errorNotFound;

	public static String		contactKey2;
	public static Bitmap		contactBitmap;
	protected static Bitmap		defaultAvatar;
	protected static Bitmap		serviceAvatar;
	protected static Drawable	noStickerDrawable;
	protected static Uri		noGifUri;

	protected static AudioManager	audioManager;
	protected static Cursor			messageCursor;

	protected static FileObserver	fileObserver;

	protected static ControlSignal		dialogHelper;
	protected static int			timedMessageSeconds;

	protected static LinearLayout actionPanel;
	protected static LinearLayout bannerLayout;
	protected static LinearLayout bottomPanel;
	protected static LinearLayout bottomBar5;
	protected static LinearLayout attachmentLayout2;
	protected static ScrollView	scrollView;
	public static LinearLayout attachmentLayout3;

	private static final String									logTag;

	public static boolean					isLoading;

	protected static DatabaseHelper			conversation;
	protected static ActionType				contactNames;
	protected static String		currentNumber;
	protected static String		lastNumber;
	protected static String		draftText;
	protected static String		lastMessage;
	public static boolean				isGroup;
	protected static String		conversationId;
	public static long					currentGroupId;

	protected static PlayVoicemailTask				audioPlayer;
	protected static boolean						isSecure;

	private static int								searchWidth;

	/**
	 * Confirmation dialog whose dismissal ends the secure session for the current conversation and
	 * redraws the list.
	 */
	public class ConferenceTask extends ConfirmDialog
	{

		public ConferenceTask(Activity context)
		{
			super(context, dialogTitle, dialogMessage);
		}

		@Override
		public boolean dismissDialog()
		{
			// The secure flag and session state are cleared before refreshScreen, so rebound rows
			// see isSecure false. That flag picks the inbound voicemail path and shows the lock
			// view on media.
			isSecure = false;
			Session.resetSecureSession(conversationId);

			Session.setSecureState(conversationId, false, true);
			Session.clearSecureKeys(conversationId);

			// The third argument is true only when a conversation ID is set.
			sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));
			refreshScreen();

			return super.dismissDialog();
		}
	}

	public class PictureSendTask extends BaseActivityTask
	{

		protected final String	filePath;
		protected final boolean	compressed;
		protected long			messageId;
		protected final boolean	deleteAfter;
		protected final boolean	deleteAfter2;

		public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2)
		{
			super(activity, false);
			this.filePath = filePath;
			this.compressed = compressed;
			// messageId starts at -1, so sendPicture takes the sendImage branch unless messageId
			// is raised above zero before the task runs.
			messageId = -1;
			this.deleteAfter = deleteAfter;
			this.deleteAfter2 = deleteAfter2;
		}

		/**
		 * Always returns 0; send errors are logged, not rethrown.
		 */
		protected Integer sendPicture(String... strings)
		{
			try
			{
				if (messageId > 0)
				{
					sendMediaFile(filePath, compressed, deleteAfter, deleteAfter2);
				}
				else
				{
					sendImage(filePath, compressed, messageId, deleteAfter, deleteAfter2);
				}
			}
			catch (Exception ex)
			{
				Session.logError(logTag, "Error sending picture", ex);
			}

			return 0;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// The cast succeeds only when the task is executed with a real String[], for example
			// new String[0]. A plain Object[] throws ClassCastException here.
			return sendPicture((String[]) params);
		}
	}

	/**
	 * Location task whose result code picks between an error dialog, sending the location, and a
	 * failure notice.
	 */
	protected class SendResultTask extends LocationAwareTask
	{
		protected boolean	forwardMode;

		public SendResultTask(MessagesActivity activity, boolean forwardMode)
		{
			super(activity);
			this.forwardMode = forwardMode;
		}

		@Override
		protected void handleResult(Integer value)
		{
			// cleanUp runs first for every result. Values -1, 1 and 0 are handled; any other value
			// is ignored, and a null result throws on unboxing at the first comparison.
			cleanUp();
			if (value == -1)
			{
				AppContext.showMessageDialog(MessagesActivity.this, Strings.errorTitle, Strings.errorText);
			}
			else if (value == 1)
			{
				MessagesActivity.this.sendLocation(latitude, longitude, LocationAwareTask.zoomLevel, LocationAwareTask.mapsLabel, forwardMode);
			}
			else if (value == 0)
			{
				AppContext.showNotice(MessagesActivity.this, Strings.failureText);
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleResult((Integer) result);
		}
	}

	/**
	 * The view fields are overwritten on every bind, so they refer only to the row bound most
	 * recently.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{

		protected boolean			isSelected	= false;
		protected LayoutInflater	inflater	= null;
		protected MessagesActivity	activity	= null;
		private long				lastClickTime	= 0;

		TextView					messageText;
		ImageView					deliveryStatusIcon;
		ProgressBar					downloadProgress;
		ProgressBar					loadingBar;
		TextView					detailsText;
		TextView					bodyText;
		GifView						gifView;
		VideoView					videoView;
		ImageView					avatarView;
		ImageButton					pictureButton;
		ImageView					attachmentImage;
		ImageView					locationImage;
		Button						actionButton;
		CircleProgressBar			circleProgress;
		ImageView					avatarView2;

		LinearLayout				contentLayout;
		LinearLayout				contentLayout2;

		LinearLayout				bubbleLayout;

		protected static Bitmap		placeholderBitmap	= null;

		/**
		 * A match needs at least five characters: one or more of +, digit or #, then three or more
		 * of digit, parenthesis or the space-to-# range, then a trailing digit. "+1 555 0100"
		 * matches whole; "1234" does not match.
		 */
		private static String		phoneNumberPattern	= "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
		protected static int		colorBlack;
		protected static int		colorInbound;
		protected static int		colorSent;

		LinearLayout				footerLayout;
		LinearLayout				actionLayout;
		LinearLayout				headerLayout;

		/**
		 * Escaping before inserting <br/> means message text is never read as markup, while line
		 * breaks survive Html.fromHtml. For example, "a<b\nc" becomes "a&lt;b<br/>c".
		 */
		private static String toHtmlText(String text)
		{
			return TextUtils.htmlEncode(text).replace("\n", "<br/>");
		}

		/**
		 * Inflates a fresh row for the current cursor position and wires all of its listeners; the
		 * passed-in view is reused only for an unknown direction.
		 */
		@SuppressLint("NewApi")
		protected View bindMessageView(final Cursor cursor, View view, ViewGroup parent)
		{
			View messageRow = view;

			final int idColumn = cursor.getColumnIndex("_id");
			final int directionColumn = cursor.getColumnIndex("Direction");
			final int messageColumn = cursor.getColumnIndex("Message");
			final int typeColumn = cursor.getColumnIndex("Type");
			final int dateColumn = cursor.getColumnIndex("Date");
			final int date2Column = cursor.getColumnIndex("Data2");
			final int statusColumn = cursor.getColumnIndex("Status");
			final int isNewColumn = cursor.getColumnIndex("Is_New");
			final int referenceColumn = cursor.getColumnIndex("Reference");
			final int headerIdColumn = cursor.getColumnIndex("HeaderId");
			final int messageIdColumn = cursor.getColumnIndex("MessageId");
			final int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
			final int ackCountColumn = cursor.getColumnIndex("AckCount");
			final int linkIdColumn = cursor.getColumnIndex("LinkID");
			final int ttlDurationColumn = cursor.getColumnIndex("TTLDuration");
			final int ttlTimeStampColumn = cursor.getColumnIndex("TTLTimeStamp");

			// When the column is absent, the index stays -1 and reference2 keeps its "" default.
			int reference2Column = -1;
			try
			{
				// The Reference2 column may be missing
				reference2Column = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException ex)
			{

			}

			final int rowId = cursor.getInt(idColumn);
			final int status = cursor.getInt(statusColumn);
			final int ackCount = cursor.getInt(ackCountColumn);
			String linkId = cursor.getString(linkIdColumn);

			final int ttlDuration = cursor.getInt(ttlDurationColumn);
			final String ttlTimeStamp = cursor.getString(ttlTimeStampColumn);

			final byte rawType = (byte) cursor.getInt(typeColumn);

			int direction = -1;
			byte type = -1;
			String message = null;
			String date = null;
			String date2 = null;
			boolean isNew = false;
			String reference = null;
			String reference2 = "";
			long headerId = 0;
			boolean isCarbonCopy = false;

			if (reference2Column > -1)
			{
				reference2 = cursor.getString(reference2Column);
			}
			if (linkIdColumn > -1)
			{
				linkId = cursor.getString(linkIdColumn);
			}

			int timeAdjustment = 0;

			// timeAdjustment stays 0 when the row has no TTL timestamp, which skips the countdown
			// at the end of binding.
			if (StringUtils.isNotEmpty(ttlTimeStamp))
			{
				timeAdjustment = DateFormatter.secondsElapsed(ttlTimeStamp);
			}

			CallInfoImpl messageInfo = null;

			// A LinkID that is not numeric is ignored and leaves messageInfo null.
			if (StringUtils.isNotEmpty(linkId))
			{
				try
				{
					Integer callId = Integer.valueOf(linkId);
					messageInfo = Session.getEncryptedMessage(callId);
				}
				catch (NumberFormatException ex)
				{

				}
			}

			// When the encrypted record resolves, every field comes from it rather than from the
			// cursor. rawType stays Encrypted and picks the layout below, while type becomes the
			// inner type and picks the content branch. An encrypted JPEG therefore reaches the
			// Jpeg branch further down.
			if (rawType == MessageType.Encrypted.getCode() && messageInfo != null)
			{
				direction = messageInfo.getDirection();
				message = messageInfo.getMessage();
				type = messageInfo.getType();
				date = messageInfo.getDate();
				date2 = messageInfo.getDate2();
				isNew = messageInfo.isNew();
				reference = messageInfo.getReference();
				messageInfo.getReference2();
				headerId = messageInfo.getHeaderId();
				isCarbonCopy = messageInfo.isCarbonCopy();

			}
			else
			{

				direction = cursor.getInt(directionColumn);
				message = cursor.getString(messageColumn);
				type = (byte) cursor.getInt(typeColumn);
				date = cursor.getString(dateColumn);
				date2 = cursor.getString(date2Column);
				isNew = DateFormatter.toBoolean(cursor.getInt(isNewColumn));
				reference = cursor.getString(referenceColumn);
				cursor.getLong(messageIdColumn);
				headerId = cursor.getLong(headerIdColumn);
				isCarbonCopy = cursor.getInt(isCarbonCopyColumn) != 0;

			}

			// This is true only for media stored without encryption. Encrypted media has rawType
			// Encrypted and picks its picture layout inside the Encrypted branches instead.
			isSelected = rawType == MessageType.Jpeg.getCode() || rawType == MessageType.Png.getCode() || rawType == MessageType.Mp4.getCode();

			View current = messageRow;

			// Direction 0 uses the "from" layouts, except that carbon copies use the matching "to"
			// layout. Direction 1 always uses "to" layouts, and 2 and 3 use the SMS layouts. Any
			// other value keeps the recycled view as it was passed in.
			switch (direction)
			{
				default:
				case -1:
				{
					break;
				}

				case 0:
				{
					if (isSelected)
					{
						current = isCarbonCopy ? inflater.inflate(ResourceIds.LayoutRes.message_picture_to_listitem, parent, false) : inflater.inflate(
								ResourceIds.LayoutRes.message_picture_from_listitem, parent, false);
					}
					else if (rawType == MessageType.VoiceMail.getCode())
					{
						current = isCarbonCopy ? inflater.inflate(ResourceIds.LayoutRes.voicemail_to_listitem, parent, false) : inflater.inflate(
								ResourceIds.LayoutRes.voicemail_from_listitem, parent, false);
					}
					else if (rawType == MessageType.GroupManagement.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_invite_listitem, parent, false);
					}
					else if (rawType == MessageType.Sticker.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_sticker_from_listitem, parent, false);
					}
					else if (rawType == MessageType.Advert.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.advert_messaging, parent, false);
					}
					else if (rawType == MessageType.GroupDetails.getCode() || type == MessageType.Screenshot.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_group_admin_listitem, parent, false);
					}
					else if (rawType == MessageType.EmailFrom.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_email_from_listitem, parent, false);
					}
					else if (rawType == MessageType.Encrypted.getCode())
					{
						if (type == MessageType.VoiceMail.getCode())
						{
							current = inflater.inflate(ResourceIds.LayoutRes.encrypted_voicemail_from_listitem, parent, false);
						}
						else if (type == MessageType.Giphy.getCode())
						{
							current = inflater.inflate(ResourceIds.LayoutRes.encrypted_giphy_from_listitem, parent, false);
						}
						else
						{
							if (type == MessageType.Jpeg.getCode() || type == MessageType.Png.getCode() || type == MessageType.Mp4.getCode())
							{
								current = inflater.inflate(ResourceIds.LayoutRes.message_picture_from_listitem, parent, false);
							}
							else
							{
								current = inflater.inflate(ResourceIds.LayoutRes.message_encrypted_from_listitem, parent, false);

							}
						}

					}

					else if (rawType == MessageType.Giphy.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.giphy_from_listitem, parent, false);
					}
					else
					{
						current = isCarbonCopy ? inflater.inflate(ResourceIds.LayoutRes.message_to_listitem, parent, false) : inflater.inflate(
								ResourceIds.LayoutRes.message_from_listitem, parent, false);
					}

					break;
				}

				case 1:
				{
					if (isSelected)
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_picture_to_listitem, parent, false);
					}
					else if (rawType == MessageType.Sticker.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_sticker_to_listitem, parent, false);
					}
					else if (rawType == MessageType.VoiceMail.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.voicemail_to_listitem, parent, false);
					}
					else if (rawType == MessageType.GroupDetails.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_group_admin_listitem, parent, false);
					}
					else if (rawType == MessageType.EmailTo.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_email_to_listitem, parent, false);
					}
					else if (rawType == MessageType.Sms.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_sms_to_listitem, parent, false);
					}
					else if (rawType == MessageType.Encrypted.getCode())
					{
						if (type == MessageType.VoiceMail.getCode())
						{
							current = inflater.inflate(ResourceIds.LayoutRes.encrypted_voicemail_to_listitem, parent, false);
						}
						else if (type == MessageType.Giphy.getCode())
						{
							current = inflater.inflate(ResourceIds.LayoutRes.encrypted_giphy_to_listitem, parent, false);
						}
						else
						{
							if (type == MessageType.Jpeg.getCode() || type == MessageType.Png.getCode() || type == MessageType.Mp4.getCode())
							{
								current = inflater.inflate(ResourceIds.LayoutRes.message_picture_to_listitem, parent, false);
							}
							else
							{
								current = inflater.inflate(ResourceIds.LayoutRes.message_encrypted_to_listitem, parent, false);
							}
						}

					}
					else if (rawType == MessageType.Giphy.getCode())
					{
						current = inflater.inflate(ResourceIds.LayoutRes.giphy_to_listitem, parent, false);
					}
					else
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_to_listitem, parent, false);
					}

					break;
				}

				case 2:
				{
					if (isCarbonCopy)
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_sms_to_listitem, parent, false);
					}
					else
					{
						current = inflater.inflate(ResourceIds.LayoutRes.message_sms_from_listitem, parent, false);
					}
					break;
				}

				case 3:
				{
					current = inflater.inflate(ResourceIds.LayoutRes.message_sms_to_listitem, parent, false);
					break;
				}
			}

			messageRow = current;

			// Only circleProgress, gifView and locationImage are null-checked below. Every row
			// layout must therefore provide all the other IDs looked up here, or binding throws.
			contentLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutMessage);
			bubbleLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutLine);
			contentLayout2 = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutSendMessage);
			footerLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutPlayMessage);
			actionLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutInfo);
			messageText = (TextView) current.findViewById(ResourceIds.IdRes.textViewMessage);
			deliveryStatusIcon = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewDeliveryStatus);
			downloadProgress = (ProgressBar) current.findViewById(ResourceIds.IdRes.progressBarSending);
			loadingBar = (ProgressBar) current.findViewById(ResourceIds.IdRes.progressBarPlayback);
			detailsText = (TextView) current.findViewById(ResourceIds.IdRes.textViewDetails);
			avatarView2 = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewContact);
			pictureButton = (ImageButton) current.findViewById(ResourceIds.IdRes.imageButtonPicture);
			gifView = (GifView) current.findViewById(ResourceIds.IdRes.gifViewImage);
			videoView = (VideoView) current.findViewById(ResourceIds.IdRes.videoViewVideo);
			bodyText = (TextView) current.findViewById(ResourceIds.IdRes.textViewPlayTime);
			attachmentImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewAttachment);
			locationImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewLocation);
			actionButton = (Button) current.findViewById(ResourceIds.IdRes.buttonLoudspeaker);
			circleProgress = (CircleProgressBar) current.findViewById(ResourceIds.IdRes.progressBarCountdown);
			headerLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutImageFrame);
			avatarView = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewGoldenLock);

			loadingBar.setMax(100);

			// A tap anywhere on the row hides the keyboard.
			current.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MessagesActivity.hideKeyboard();
				}
			});

			// The countdown ring appears only for messages that have a time-to-live.
			if (circleProgress != null)
			{
				if (ttlDuration > 0)
				{
					circleProgress.setVisibility(View.VISIBLE);
				}
				else
				{
					circleProgress.setVisibility(View.GONE);
				}
			}

			// The conversation ID is captured at bind time, so later taps act on the chat this row
			// was drawn for, not on whatever conversationId holds when they fire.
			final String chatId = conversationId;

			downloadProgress.setVisibility(View.GONE);

			Spannable spannable;
			// Binary rows skip link handling; their text is the file name, which is set later.
			if (message != null && type != MessageType.Binary.getCode())
			{
				spannable = toSpannable(activity, message);

				Pattern phone = Pattern.compile(phoneNumberPattern);

				Matcher matcher = phone.matcher(message);

				// Each match in the body gets a span that opens CallActivity with the matched text
				// and CreateCall set.
				while (matcher.find())
				{
					int matchStart = matcher.start();
					int matchEnd = matcher.end();

					int flags = spannable.getSpanFlags(matcher);

					final String phoneNumber = message.substring(matchStart, matchEnd);
					final int position = matchStart;
					ClickableSpan clickableSpan = new ClickableSpan()
					{
						@Override
						public void onClick(View widget)
						{
							Intent callIntent = new Intent(widget.getContext(), CallActivity.class);
							callIntent.putExtra("PhoneNumber", phoneNumber);
							callIntent.putExtra("CreateCall", true);
							activity.startActivity(callIntent);
						}
					};

					spannable.setSpan(clickableSpan, position, matchEnd, flags);
				}

				// LinkMovementMethod is what lets ClickableSpans in this view receive taps.
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				messageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			}
			else
			{
				spannable = new SpannableStringBuilder("");
			}

			// Both dates are passed to the formatting calls below before they are compared.
			final Date myTime = new Date();
			final Date bubbleTime = new Date();

			String timeString = MessagesActivity.formatMessageDate(date, date2, myTime);
			String bubbleDateString;

			// A headerId of 0 means there is no header time, so the bubble falls back to the local
			// message time.
			if (headerId == 0)
			{
				bubbleDateString = timeString;
			}
			else
			{
				bubbleDateString = MessagesActivity.formatHeaderDate(headerId, bubbleTime);
			}

			int maxDelta = Settings2.getInt(SettingKey.SendReceivedDelta);

			boolean received = myTime.getTime() < bubbleTime.getTime();
			boolean oneMinute = !MessagesActivity.isOverOneMinute(myTime, bubbleTime);

			if (myTime.getTime() - bubbleTime.getTime() <= maxDelta && received)
			{
			}

			// For inbound rows, the header time is appended in parentheses only when
			// isOverOneMinute reports the two dates apart. Other rows always show just the local
			// time after a leading space.
			if (direction == 0)
			{
				if (!oneMinute)
				{
					bubbleDateString = timeString + " (" + bubbleDateString + ")";
				}
			}
			else
			{
				bubbleDateString = " " + timeString;
			}

			if (detailsText != null)
			{
				detailsText.setText(bubbleDateString);
			}

			if (direction == 0 || direction == 2)
			{
				int cc = Settings2.getInt(SettingKey.CountryCode);

				String prefix2 = "00" + cc + "9991767";
				String prefix3 = "00" + cc + "9991";

				// The longer prefix must be tested before the shorter one, because every ID that
				// starts with it also starts with the shorter one. With the branches swapped,
				// those chats would get the default avatar instead of the service avatar. For
				// example, country code 44 makes prefix2 "00449991767" and prefix3 "00449991".
				if (conversationId.startsWith("009991767") || conversationId.startsWith(prefix2))
				{

					// Each decoded avatar is cached in a static field, so decoding happens only
					// once, on first use.
					if (serviceAvatar == null)
					{
						serviceAvatar = BitmapFactory.decodeResource(activity.getResources(), ResourceIds.DrawableRes.customer_service_avatar);
					}

					setThumbnail(serviceAvatar, -1L);

				}
				else if (conversationId.startsWith("009991") || conversationId.startsWith(prefix3))
				{
					if (defaultAvatar == null)
					{
						defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(activity.getResources(), ResourceIds.DrawableRes.icon_app_user));
					}

					setThumbnail(defaultAvatar, -1L);
				}

				avatarView2.setVisibility(View.VISIBLE);

				if (isGroup)
				{
					Bitmap originalBitmap = null;

					// In groups the sender's number is reference2. With hideMemberNames set,
					// contactKey2 replaces the number in the details line.
					if (StringUtils.isNotEmpty(reference2))
					{
						final Long contactKey = Session.getContactKey(reference2);

						if (Session.hideMemberNames(conversationId))
						{
							detailsText.setText(contactKey2 + " - " + bubbleDateString);
						}
						else
						{
							String fixedNumber = Session.formatNumber(reference2, false);
							// For senders whose formatted number starts with 999 or +999, only the
							// time is shown and no avatar is set from the number.
							if (fixedNumber.startsWith("999") || fixedNumber.startsWith("+999"))
							{
								detailsText.setText(bubbleDateString);
							}
							else
							{
								String nr = Session.formatNumber(reference2, false);

								detailsText.setText(nr + " - " + bubbleDateString);

								originalBitmap = Session.avatarFromText(nr);

								setThumbnail(originalBitmap, contactKey);
							}
						}

						// Group detail and screenshot rows skip the contact photo lookup.
						if (type == MessageType.GroupDetails.getCode() || type == MessageType.Screenshot.getCode())
						{

						}
						else
						{

							String contactId = MessagesActivity.lookupContactId(activity, reference2);

							long contactIdNumber = -1;

							// A contact ID that cannot be parsed is logged and leaves
							// contactIdNumber at -1.
							try
							{
								contactIdNumber = Long.parseLong(contactId);
							}
							catch (NumberFormatException ex)
							{
								Session.logError(logTag, "Invalid Contact ID", ex);
							}

							Bitmap contactPic = null;

							if (StringUtils.isNotEmpty(reference2))
							{
								try
								{
									contactPic = Session.loadContactPhoto(activity, Long.parseLong(Session.findContactId(reference2)));
								}
								catch (Exception ex)
								{
									Session.logDebug(logTag, "Error loading contacts picture for " + Session.findContactId(reference2));
								}

							}

							if (contactPic == null)
							{
								Session.loadContactThumbnail(activity, contactIdNumber, true, true);
							}
						}

						// When set, placeholderBitmap overrides any avatar chosen above for the
						// sender.
						if (placeholderBitmap != null)
						{
							setThumbnail(placeholderBitmap, contactKey);
						}
						else if (!isGroup)
						{
							setThumbnail(Session.toAvatar(BitmapFactory.decodeResource(activity.getResources(), ResourceIds.DrawableRes.default_avatar)),
									contactKey);
						}

						avatarView2.setVisibility(View.VISIBLE);

					}
				}
				else
				{

					// One-to-one chats try the contact photo first and then the contact thumbnail.
					// Failing both, they fall back to an avatar drawn from the title text, which
					// is also stored in contactBitmap.
					String contactId = MessagesActivity.lookupContactId(activity, conversationId);

					long contactIdNumber = -1;

					try
					{
						contactIdNumber = Long.parseLong(contactId);
					}
					catch (NumberFormatException ex)
					{
						Session.logError(logTag, "Invalid Contact ID", ex);
					}

					Bitmap contactPic = null;

					if (StringUtils.isNotEmpty(conversationId))
					{
						try
						{
							contactPic = Session.loadContactPhoto(activity, Long.parseLong(conversationId));
						}
						catch (Exception ex)
						{
							Session.logDebug(logTag, "Error loading contacts picture for " + Session.findContactId(conversationId));
						}

					}

					if (contactPic == null)
					{
						contactPic = Session.loadContactThumbnail(activity, contactIdNumber, true, true);
					}

					if (contactPic != null)
					{
						setThumbnail(Session.toAvatar(contactPic), contactIdNumber);
					}
					else
					{
						contactBitmap = Session.avatarFromText(titleView.getText().toString());

						setThumbnail(contactBitmap, contactIdNumber);
					}

					avatarView2.setVisibility(View.VISIBLE);
				}

			}

			final byte contentType = type;
			final int inbound = direction;
			final boolean unRead = isNew;

			contentLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onRecordingClick(v, rowId, chatId, contentType, status, inbound, unRead);
				}
			});

			final String bodyCopy = message;

			// BUTTON_NEUTRAL copies the body to the clipboard. BUTTON_POSITIVE deletes the row
			// and, if it was still new, lowers the unread count by one before reloading.
			DialogInterface.OnClickListener messageMenuListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEUTRAL:
						{
							ClipboardManager clipboardMgr = (ClipboardManager) Session.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
							clipboardMgr.setText(bodyCopy);
							break;
						}

						case DialogInterface.BUTTON_POSITIVE:
						{
							if (Session.deleteMessage(rowId))
							{
								if (unRead)
								{
									Session.updateUnreadCount(currentGroupId, -1);
								}

								MessagesActivity.refreshScreen();
							}

							break;
						}

						default:
						{
							break;
						}
					}
				}
			};

			final String referenceCopy = reference;

			contentLayout2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The handler receives the view two levels above the tapped layout, not the
					// layout itself.
					View parent = (View) v.getParent().getParent();

					handleAttachmentClick(parent, rowId, chatId, bodyCopy, contentType, status, inbound, unRead, referenceCopy);
				}
			});

			messageText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleAttachmentClick(v, rowId, chatId, bodyCopy, contentType, status, inbound, unRead, referenceCopy);
				}
			});

			final String reference3 = reference2;

			bubbleLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);
					// Unlike the other long-click handlers, this one returns false, so the long
					// press is not reported as consumed.
					return false;
				}
			});

			messageText.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);

					return true;
				}
			});

			contentLayout2.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);

					return true;
				}
			});

			// A tap while audio is playing only stops it. Otherwise playback starts from the
			// inbound path (secure or not) for direction 0, the outbound path for direction 1, or
			// the bare reference for any other direction.
			footerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!MessagesActivity.stopAudioIfPlaying())
					{
						String storageDir = "";

						if (inbound == 0)
						{
							storageDir = StoragePaths.getInboundPath(isSecure);
						}
						else if (inbound == 1)
						{
							storageDir = StoragePaths.getOutboundPath();
						}

						// The reference currently stored for this row wins; the value captured at
						// bind time is only the fallback.
						String reference = Session.getMessageReference(rowId);

						if (reference == null)
						{
							reference = referenceCopy;
						}

						MessagesActivity.playVoicemail(activity, rowId, inbound, unRead, status, storageDir + reference);

					}
				}
			});

			footerLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);

					return true;
				}
			});

			pictureButton.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);
					return true;
				}
			});

			if (gifView != null)
			{
				gifView.setOnLongClickListener(new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);
						return true;
					}
				});
			}

			videoView.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					showMessageMenu(rowId, bodyCopy, unRead, contentType, inbound, reference3, referenceCopy, rawType);
					return true;
				}
			});

			attachmentImage.setVisibility(View.GONE);

			if (contentType == MessageType.Text.getCode() || contentType == MessageType.Sms.getCode())
			{
				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);
				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

				messageText.setText(Html.fromHtml(toHtmlText(spannable.toString())));

				// The third argument is true only when there are no acks and the status matches
				// the type's own rule. Text, encrypted and Giphy rows use status 0; voicemail,
				// video and binary use 7; stickers, pictures, locations and email accept either.
				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 0);

				// Status 5 swaps the delivery icon for the progressBarSending spinner. Status 4 or
				// 6 with no acks shows contentLayout2. Status 9 keeps the icon but switches it to
				// msg_undelivered.
				if (status == 5)
				{
					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);
				}
				else if ((status == 4 || status == 6) && ackCount == 0)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else if (status == 9)
				{
					// Undelivered
					deliveryStatusIcon.setImageResource(ResourceIds.DrawableRes.msg_undelivered);
				}
				else
				{
					contentLayout2.setVisibility(View.GONE);
				}
			}
			else if (contentType == MessageType.Encrypted.getCode())
			{
				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);
				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

				messageText.setText(Html.fromHtml(toHtmlText(spannable.toString())));

				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 0);

				if (status == 5)
				{
					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);
				}
				else if ((status == 4 || status == 6) && ackCount == 0)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else if (status == 9)
				{
					// Undelivered
					deliveryStatusIcon.setImageResource(ResourceIds.DrawableRes.msg_undelivered);
				}
				else
				{
					contentLayout2.setVisibility(View.GONE);
				}

				try
				{
					// An encrypted row whose content cannot be resolved is deleted from storage
					// and the list is reloaded. This happens when LinkID is missing or not
					// numeric, or when Session returns no record for it. Binding such a row
					// therefore changes the database.
					if (messageInfo != null)
					{
						messageText.setText(Html.fromHtml(toHtmlText(messageInfo.getMessage())));
					}
					else
					{
						Session.deleteMessage(rowId);

						MessagesActivity.refreshScreen();
					}
				}
				catch (NumberFormatException ex)
				{
					Session.logError(logTag, "Invalid hashCode reference", ex);
				}

			}
			else if (contentType == MessageType.VoiceMail.getCode())
			{
				avatarView2.setVisibility(View.GONE);

				LinearLayout linearLayoutRecording = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutRecording);
				LinearLayout linearLayoutAttachment = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutFullWidthMessageItem);
				LinearLayout linearLayoutLine = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutLine);

				linearLayoutAttachment.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleAttachmentClick(v, rowId, chatId, bodyCopy, contentType, status, inbound, unRead, reference3);
					}
				});

				CallDirection callDirection = CallDirection.OUTBOUND;

				if (direction == 0)
				{
					callDirection = CallDirection.INBOUND;
				}

				// The duration shown comes from the CallRecord built from the stored reference,
				// with the bound reference as the fallback.
				String voicemailReference = Session.getMessageReference(rowId);

				if (voicemailReference == null)
				{
					voicemailReference = reference;
				}

				CallRecord vmRecord = new CallRecord(voicemailReference, callDirection);

				messageText.setVisibility(View.GONE);

				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 7);

				bodyText.setText(MessagesActivity.formatSeconds(vmRecord.getDuration()));

				if (direction == 0)
				{
					bodyText.setTextColor(colorInbound);
				}
				else
				{
					bodyText.setTextColor(colorBlack);
				}

				// The button image and speakerphone both follow the value toggleLoudspeaker
				// returns. Nothing happens when no player exists.
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (audioPlayer != null)
						{
							if (audioPlayer.toggleLoudspeaker())
							{
								if (actionButton != null)
								{
									actionButton.setBackgroundResource(ResourceIds.DrawableRes.message_loudspeaker_on);
								}

								if (audioManager != null)
								{
									audioManager.setSpeakerphoneOn(true);
								}
							}
							else
							{
								if (actionButton != null)
								{
									actionButton.setBackgroundResource(ResourceIds.DrawableRes.message_loudspeaker_off);
								}

								if (audioManager != null)
								{
									audioManager.setSpeakerphoneOn(false);
								}
							}
						}
					}
				});

				// Status 0 shows play only, status 4 adds the send background on contentLayout2,
				// and status 5 shows the spinner. Other statuses keep the layout's defaults.
				if (status == 0)
				{
					linearLayoutRecording.setVisibility(View.GONE);
					bodyText.setVisibility(View.VISIBLE);
					bodyText.setText(MessagesActivity.formatSeconds(vmRecord.getDuration()));

					footerLayout.setBackgroundResource(ResourceIds.DrawableRes.play);
					footerLayout.setVisibility(View.VISIBLE);
					contentLayout2.setVisibility(View.GONE);
					loadingBar.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.GONE);
					detailsText.setVisibility(View.VISIBLE);
				}
				else if (status == 4)
				{
					linearLayoutRecording.setVisibility(View.GONE);
					bodyText.setVisibility(View.VISIBLE);
					bodyText.setText(MessagesActivity.formatSeconds(vmRecord.getDuration()));

					footerLayout.setBackgroundResource(ResourceIds.DrawableRes.play);
					footerLayout.setVisibility(View.VISIBLE);
					contentLayout2.setBackgroundResource(ResourceIds.DrawableRes.send);
					contentLayout2.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.GONE);

				}
				else if (status == 5)
				{
					linearLayoutRecording.setVisibility(View.GONE);

					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);

					bodyText.setVisibility(View.VISIBLE);
					bodyText.setText(MessagesActivity.formatSeconds(vmRecord.getDuration()));

					footerLayout.setBackgroundResource(ResourceIds.DrawableRes.play);
					footerLayout.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.VISIBLE);
					detailsText.setVisibility(View.VISIBLE);
				}

				messageText.setText(Html.fromHtml(toHtmlText(spannable.toString())));
			}
			else if (contentType == MessageType.Sticker.getCode())
			{
				contentLayout2.setVisibility(View.GONE);

				updateStatusIcon(direction, ackCount, ackCount == 0 && (status == 7 || status == 0));

				// Until the sticker file exists, a placeholder is shown and the set is fetched.
				// The set title passed to the fetch is the last two path segments of the
				// reference.
				if (reference == null)
				{
					pictureButton.setBackground(noStickerDrawable);
				}
				else
				{

					File imageFile = new File(reference);

					if (!imageFile.exists())
					{
						pictureButton.setBackground(noStickerDrawable);

						try
						{
							String setTitle = Sticker.lastTwoSegments(reference);

							new ProgressTask(activity, setTitle, downloadProgress, false).Execute(new String[0]);
						}
						catch (Exception ex)
						{
							Session.logError(logTag, "Unable to retrieve sticker", ex);
						}
					}
					else
					{
						try
						{
							String setTitle = Sticker.lastTwoSegments(reference);

							String stickerMeta = Session.getStickerInfo(Sticker.getSetIdPrefix(setTitle), Sticker.getSuffix(setTitle));

							// When the sticker's metadata has a "url", tapping opens it. Any
							// failure reading the metadata is ignored and the sticker is still
							// drawn.
							JSONObject jObject = new JSONObject(stickerMeta);

							if (jObject.has("url"))
							{
								final String stickerUrl = jObject.getString("url");

								pictureButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										AppContext.openUrl(instance, stickerUrl);
									}
								});
							}
						}
						catch (Exception ex)
						{

						}

						pictureButton.setVisibility(View.VISIBLE);
						contentLayout2.setVisibility(View.GONE);
						videoView.setVisibility(View.GONE);

						String tag = "R" + new Random(System.currentTimeMillis());
						pictureButton.setTag(tag);
						new ImageLoadTask(pictureButton, searchWidth).Execute(new String[] { reference });

						// Stickers are always drawn square, searchWidth on each side.
						LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(searchWidth, searchWidth);
						pictureButton.setLayoutParams(pictureParams);

						contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

						if (status == 5)
						{
							downloadProgress.setVisibility(View.VISIBLE);
							deliveryStatusIcon.setVisibility(View.GONE);
						}
						else if (status == 4 || status == 6)
						{
							contentLayout2.setVisibility(View.VISIBLE);
						}
						else
						{
							contentLayout2.setVisibility(View.GONE);
						}
					}

				}
			}
			else if (contentType == MessageType.Jpeg.getCode() || contentType == MessageType.Png.getCode())
			{
				contentLayout2.setVisibility(View.GONE);

				updateStatusIcon(direction, ackCount, ackCount == 0 && (status == 7 || status == 0));

				if (reference == null)
				{
					messageText.setText(mediaPrefix + " " + reference + " " + errorNotFound);
					messageText.setVisibility(View.VISIBLE);
				}
				else
				{

					File imageFile = new File(reference);

					if (!imageFile.exists())
					{
						messageText.setText(mediaPrefix + " " + reference + " " + errorNotFound);
						messageText.setVisibility(View.VISIBLE);
					}
					else
					{
						pictureButton.setVisibility(View.VISIBLE);
						contentLayout2.setVisibility(View.GONE);
						videoView.setVisibility(View.GONE);
						String rid = "R" + new Random(System.currentTimeMillis());
						pictureButton.setTag(rid);
						new ImageLoadTask(pictureButton, searchWidth).Execute(new String[] { reference });
						// A bounds-only decode reads the image size without loading pixels. The
						// height then follows the aspect ratio: a 4000x3000 file with searchWidth
						// 300 gets a 300x225 button.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(reference, options);
						float bitmapRatio = (float) options.outHeight / (float) options.outWidth;
						FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(searchWidth, (int) (bitmapRatio * searchWidth));
						pictureButton.setLayoutParams(pictureParams);
						pictureButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(activity, ImageViewerActivity.class);
								intent.putExtra("PATH", referenceCopy);
								intent.putExtra("CAPTION", bodyCopy);
								activity.startActivity(intent);
							}

						});
						// An empty caption, or one equal to the default image caption, drops the
						// header background instead of showing text.
						if (message.isEmpty() || message.equals(DateFormatter.resolveText(Strings.defaultImageCaption)))
						{
							headerLayout.setBackground(null);
						}
						else
						{
							messageText.setText(message);
							messageText.setVisibility(View.VISIBLE);
						}

						contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

						if (status == 5)
						{
							downloadProgress.setVisibility(View.VISIBLE);
							deliveryStatusIcon.setVisibility(View.GONE);
						}
						else if (status == 4 || status == 6)
						{
							contentLayout2.setVisibility(View.VISIBLE);
						}
						else
						{
							contentLayout2.setVisibility(View.GONE);
						}
					}

				}

				// Media rows in a secure session show the imageViewGoldenLock view.
				if (isSecure)
				{
					avatarView.setVisibility(View.VISIBLE);
				}
			}
			else if (contentType == MessageType.Mp4.getCode())
			{
				contentLayout2.setVisibility(View.GONE);

				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 7);

				if (reference == null)
				{
					messageText.setText(mediaPrefix + " " + reference + " " + errorNotFound);
				}
				else
				{
					String videoPath = null;
					String thumbnailPath = null;

					// The reference holds "video;thumbnail", for example "a.mp4;b.jpg" gives
					// videoPath "a.mp4" and thumbnailPath "b.jpg". Without a ';' only videoPath is
					// set and thumbnailPath stays null.
					String[] vtMap = reference.split(";");

					if (vtMap.length > 0)
					{
						videoPath = vtMap[0];

						if (vtMap.length > 1)
						{
							thumbnailPath = vtMap[1];
						}
					}

					File videoFile = new File(videoPath);

					if (!videoFile.exists())
					{
						messageText.setText(mediaMissingPrefix + " " + videoPath + " " + errorNotFound);
						messageText.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.GONE);
						pictureButton.setVisibility(View.GONE);
					}
					else
					{
						videoView.setVisibility(View.GONE);
						pictureButton.setVisibility(View.VISIBLE);

						Bitmap bmThumbnail;
						{
							bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
							if (bmThumbnail != null)
							{
								pictureButton.setImageBitmap(bmThumbnail);
								// Height keeps the thumbnail's aspect ratio: a 320x240 thumbnail
								// gives a ratio of 1.333, so with searchWidth 300 the height is
								// 225.
								float thumbnailRatio = (float) bmThumbnail.getWidth() / bmThumbnail.getHeight();
								int thumbnailSearchHeight = (int) (searchWidth / thumbnailRatio);
								FrameLayout.LayoutParams vidParams = new FrameLayout.LayoutParams(searchWidth, thumbnailSearchHeight);
								pictureButton.setLayoutParams(vidParams);
								pictureButton.setScaleType(ImageView.ScaleType.CENTER);
								pictureButton.setAdjustViewBounds(true);
							}
						}

						if (message.isEmpty() || message.equals(DateFormatter.resolveText(Strings.defaultVideoCaption)))
						{
							headerLayout.setBackground(null);
						}
						else
						{
							messageText.setText(message);
							messageText.setVisibility(View.VISIBLE);
						}

						footerLayout.setVisibility(View.VISIBLE);

						final Intent intent = new Intent(Intent.ACTION_VIEW);
						if (direction == 0)
						{
							intent.setDataAndType(Uri.parse("file://" + videoPath), "video/*");
						}
						else
						{
							intent.setDataAndType(Uri.parse("file://" + thumbnailPath), "video/*");
						}

						footerLayout.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								activity.startActivity(intent);
							}
						});

						pictureButton.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								activity.startActivity(intent);
							}
						});

						contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

						if (status == 5)
						{
							downloadProgress.setVisibility(View.VISIBLE);
							deliveryStatusIcon.setVisibility(View.GONE);
						}
						else if (status == 4 || status == 6)
						{
							contentLayout2.setVisibility(View.VISIBLE);
						}
						else
						{
							contentLayout2.setVisibility(View.GONE);
						}
					}

				}

				if (isSecure)
				{
					avatarView.setVisibility(View.VISIBLE);
				}
			}
			else if (contentType == MessageType.Binary.getCode())
			{
				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 7);

				contentLayout2.setVisibility(View.GONE);
				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

				File imageFile = new File(reference);

				if (!imageFile.exists())
				{
					messageText.setText(Strings.fileMissingPrefix + " " + reference + " " + errorNotFound);
					videoView.setVisibility(View.GONE);
					pictureButton.setVisibility(View.GONE);
				}
				else
				{
					attachmentImage.setVisibility(View.VISIBLE);

					attachmentImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openFile(referenceCopy);
						}
					});

					// Binary rows show the file name underlined; tapping either the name or the
					// icon opens the referenced file.
					String fileName = imageFile.getName();

					SpannableString subSpanned = new SpannableString(fileName);

					subSpanned.setSpan(new UnderlineSpan(), 0, fileName.length(), 0);

					messageText.setText(subSpanned);

					messageText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openFile(referenceCopy);
						}
					});

					if (status == 5)
					{
						contentLayout2.setVisibility(View.VISIBLE);
					}
					else if (status == 4 || status == 6)
					{
						contentLayout2.setVisibility(View.VISIBLE);
					}
				}
			}
			else if (contentType == MessageType.GpsCoords.getCode())
			{
				if (locationImage != null)
				{
					locationImage.setVisibility(View.VISIBLE);

					locationImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (referenceCopy != null && !referenceCopy.equals(""))
							{
								// The reference must split into exactly three fields,
								// latitude;longitude;zoom; otherwise the tap does nothing.
								// "10.0;20.0;15" yields q=10.0,20.0&z=15 followed by the message
								// body.
								String[] refarray = referenceCopy.split(";");
								if (refarray.length == 3)
								{
									String latitude = refarray[0];
									String longitude = refarray[1];
									String zoom = refarray[2];
									String geoUri = String.format(Locale.getDefault(), "https://maps.google.com/maps?q=%s,%s&z=%s %s", latitude, longitude,
											zoom, bodyCopy);

									Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));

									if (AppContext.canHandleIntent(mapIntent))
									{
										activity.startActivity(mapIntent);
									}
								}
							}
						}
					});
				}

				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);

				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

				if (status == 5)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else if (status == 4 || status == 6)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}

				messageText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (referenceCopy != null && !referenceCopy.equals(""))
						{
							String[] refarray = referenceCopy.split(";");
							if (refarray.length == 3)
							{
								String latitude = refarray[0];
								String longitude = refarray[1];
								String zoom = refarray[2];
								String geoUri = String.format(Locale.getDefault(), "https://maps.google.com/maps?q=%s,%s&z=%s %s", latitude, longitude, zoom,
										bodyCopy);

								Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));

								activity.startActivity(mapIntent);
							}
						}
					}
				});

				updateStatusIcon(direction, ackCount, ackCount == 0 && (status == 7 || status == 0));
			}
			else if (contentType == MessageType.GroupManagement.getCode())
			{
				LinearLayout linearLayoutButtons = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutButtons);
				Button buttonAcceptInvite = (Button) current.findViewById(ResourceIds.IdRes.buttonAcceptInvite);
				Button buttonRejectInvite = (Button) current.findViewById(ResourceIds.IdRes.buttonRejectInvite);
				TextView textViewReplySent = (TextView) current.findViewById(ResourceIds.IdRes.textViewReplySent);

				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);

				// The accept and reject buttons appear only while the invite is new; afterwards
				// the reply-sent text replaces them.
				if (isNew)
				{
					linearLayoutButtons.setVisibility(View.VISIBLE);
					textViewReplySent.setVisibility(View.GONE);
				}
				else
				{
					linearLayoutButtons.setVisibility(View.GONE);
					textViewReplySent.setVisibility(View.VISIBLE);
				}

				buttonAcceptInvite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addMembersToGroup(rowId);
					}
				});

				buttonRejectInvite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addMembersToGroup2(rowId);
					}
				});
			}
			else if (contentType == MessageType.GroupDetails.getCode() || contentType == MessageType.Screenshot.getCode())
			{
				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);

				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));

				messageText.setPadding(5, 1, 5, 1);
				messageText.setText(spannable);
			}
			else if (contentType == MessageType.Advert.getCode())
			{
				bindAdvertView(messageRow, rowId, chatId, message, contentType, 0, direction, isNew, reference, reference2, spannable, rawType);

			}
			else if (contentType == MessageType.EmailFrom.getCode() || contentType == MessageType.EmailTo.getCode())
			{
				TextView subjectTextView = (TextView) current.findViewById(ResourceIds.IdRes.textViewSubject);
				LinearLayout rowLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutRow);

				avatarView2.setVisibility(View.GONE);

				// The subject comes from reference2 for inbound email and from reference for
				// outbound email. All three tap targets open the same email.
				String subject = reference2;

				if (contentType == MessageType.EmailFrom.getCode())
				{

				}
				else if (contentType == MessageType.EmailTo.getCode())
				{
					subject = reference;
				}
				final String messageBody = spannable.toString();
				final String chatId2 = conversationId;
				final String myRecipient = subject;
				subjectTextView.setText(subject);
				messageText.setText(Html.fromHtml(toHtmlText(messageBody)));

				subjectTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openEmail(v, chatId2, myRecipient, messageBody);
					}
				});

				messageText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openEmail(v, chatId2, myRecipient, messageBody);
					}
				});

				rowLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openEmail(v, chatId2, myRecipient, messageBody);
					}
				});

				updateStatusIcon(direction, ackCount, ackCount == 0 && (status == 7 || status == 0));

				if (status == 5)
				{
					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);
				}
				else if (status == 4 || status == 6)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else
				{
					contentLayout2.setVisibility(View.GONE);
				}
			}
			else if (contentType == MessageType.Giphy.getCode())
			{
				final ImageView downloadImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewDownload);
				final ProgressBar progressBar = (ProgressBar) current.findViewById(ResourceIds.IdRes.progressBarDownloading);

				Uri parsedUri = StoragePaths.getGifUri(reference);

				File file = new File(parsedUri.getPath());

				// A cached GIF file is drawn directly. Otherwise a placeholder appears with a
				// download icon, which hides itself and requests the GIF by the reference ID.
				if (file.exists())
				{
					if (gifView != null)
					{
						gifView.setGifImageUri(parsedUri);
					}

					downloadImage.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				else
				{
					if (gifView != null)
					{
						gifView.setGifImageUri(noGifUri);
					}

					downloadImage.setVisibility(View.VISIBLE);

					downloadImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							downloadImage.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);

							GiphyByIdRequest request = new GiphyByIdRequest(activity, referenceCopy);
							request.execute(new String[0]);
						}
					});
				}

				if (gifView != null)
				{
					gifView.setFillWidth(true);
					// The GIF is 40% of the screen width, rounded, and its height keeps the GIF's
					// aspect ratio. For example, a 1080 px screen gives 432 wide, and a 200x150
					// GIF then gets 324 high.
					int gifWidth = (int) (AppContext.display.getScreenWidth() / 2.5f + 0.5f);
					int gifHeight = (int) ((float) gifWidth / gifView.getGifWidth() * gifView.getGifHeight() + 0.5f);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gifWidth, gifHeight);
					gifView.setLayoutParams(lp);
				}

				updateStatusIcon(direction, ackCount, ackCount == 0 && status == 0);

				if (status == 5)
				{
					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);
				}
				else if ((status == 4 || status == 6) && ackCount == 0)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else if (status == 9)
				{
					// Undelivered
					deliveryStatusIcon.setImageResource(ResourceIds.DrawableRes.msg_undelivered);
				}
				else
				{
					contentLayout2.setVisibility(View.GONE);
				}

			}
			else
			{
				pictureButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);

				contentLayout2.setVisibility(View.GONE);

				contentLayout2.setBackgroundResource(getActionIcon(status, isNew));
				messageText.setText(Strings.unsupportedMessageText);

				if (status == 5)
				{
					downloadProgress.setVisibility(View.VISIBLE);
					deliveryStatusIcon.setVisibility(View.GONE);
				}
				else if (status == 4 || status == 6)
				{
					contentLayout2.setVisibility(View.VISIBLE);
				}
				else
				{
					contentLayout2.setVisibility(View.GONE);
				}
			}

			// A countdown is scheduled only when a TTL timestamp was present and at least one
			// second has elapsed since it.
			if (timeAdjustment > 0)
			{
				// The helper receives the full TTL duration together with the seconds already
				// elapsed since the TTL timestamp.
				activity.new CountdownHelper(rowId, message, ttlDuration, timeAdjustment).scheduleHide();
			}

			return messageRow;
		}
	}
}
