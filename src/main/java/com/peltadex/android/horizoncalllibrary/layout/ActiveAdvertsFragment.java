/*
 * Shows the user's active adverts (advert messages whose balance is still above zero) in a list,
 * one row per cursor record, and lets a row be opened, played or deleted. onCreateView stores the
 * list and placeholder views in static fields, and loadAdverts (run on each resume and after a
 * delete) queries the database and swaps in a fresh AdvertListAdapter. Each row is built straight
 * from the cursor, and its click handlers either stop the current playback or, through
 * handleAdvertClick, start voicemail playback or open ShowAdvertActivity. Playback runs in a
 * VoicemailPlaybackTask kept in a static field, so stopPlayback can reach it and it can redraw the
 * visible rows as playing or stopped.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.messaging.CallDirection;
import com.peltadex.android.horizoncalllibrary.messaging.MessageReceipt;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ActiveAdvertsFragment extends Fragment
{
	private final static String TAG = ActiveAdvertsFragment.class.getName();

	/**
	 * These views and database handles are static, so every instance of the fragment shares them;
	 * onCreateView must have set the two views before loadAdverts or a playback task touches them.
	 */
	protected static ListView listView = null;
	protected static RelativeLayout noAdvertsLayout = null;
	protected static DatabaseHelper dbHelper = null;
	protected static SQLiteDatabase database = null;

	protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

	/**
	 * Replaced on every load that finds rows; the old one has its cursor released first.
	 */
	protected static AdvertListAdapter adapter;

	/**
	 * Held statically so stopPlayback can find the running task from any click handler.
	 */
	protected static VoicemailPlaybackTask playbackTask = null;


	/**
	 * Reads fixed digit positions of the decimal timestamp (2-4 month, 4-6 day, 6-8 hour, 8-10
	 * minute, 10-12 second), so it needs at least 12 digits; it shifts the hour into the device
	 * time zone, writes the resulting instant into outDate and returns the display text.
	 */
	public static String formatTimestamp(long timestamp, Date outDate) {
		String startTimestamp = String.valueOf(timestamp);
		String hour    	= startTimestamp.substring(6, 8);
		String minute   = startTimestamp.substring(8, 10);
		String second   = startTimestamp.substring(10, 12);
		String month    = startTimestamp.substring(2, 4);
		// The month name follows the default locale and is cut to three characters, so month "12"
		// gives "Dec" in English.
		String monthName = new DateFormatSymbols().getMonths()[Integer.valueOf(month)-1];
		if (monthName.length() > 3)
			monthName = monthName.substring(0, 3);
		String day = startTimestamp.substring(4, 6);
		
		boolean isToday = false;
		Calendar currentDate = new GregorianCalendar();
		int currentDay = currentDate.get(Calendar.DATE);
		int currentMonth = currentDate.get(Calendar.MONTH);
		// Only the day and month are compared with the current date, so the same day and month of
		// another year also counts as today.
		if((currentDay == Integer.valueOf(day)) && (currentMonth+1 == Integer.valueOf(month)))
			isToday = true;
		
		// Expect a client side time zone offset to convert to client's time zone
        Calendar clientCal = Calendar.getInstance(TimeZone.getDefault());
        int clientOffset = clientCal.get(Calendar.ZONE_OFFSET) + clientCal.get(Calendar.DST_OFFSET);
        // Integer division keeps whole hours only: +2h gives 2, and an offset of +5:30 also gives
        // 5.
        int clientHours = clientOffset / (60*60*1000);
		// The hour is not wrapped here and loses its leading zero. "09" with offset 0 becomes "9",
		// and 22 with +3 becomes 25, which is wrapped only in the returned text.
		hour = String.valueOf(Integer.valueOf(hour)+clientHours);
		
        // Calendar is lenient by default, so an hour of 25 rolls the stored instant into the next
        // day at 1:00.
        clientCal.set(clientCal.get(Calendar.YEAR), Integer.valueOf(month)-1, Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
        outDate.setTime(clientCal.getTime().getTime());

        // The result is "9:30" for today, otherwise "9:30 ,03 Dec". The hour is wrapped into 0-23.
        return (Integer.valueOf(hour) % 24 + 24) % 24 + ":" + minute + (isToday ? "" : " ," + day + " " + monthName);
	}
	
	
	protected String formatSeconds(int nSeconds)
	{
		String result = "";
		if(nSeconds > 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(nSeconds);
			sb.append(" secs");
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Parses the "yyyy-MM-dd HH:mm:ss" start and optional end, formats them with DateUtils in the
	 * device locale, and fills outDate with the start instant shifted by the device's whole-hour
	 * offset.
	 */
	public String formatDateTimeRange(String startDate, String endDate, Date outDate)
	{
		String result = "";
        TimeZone timeZone = TimeZone.getDefault();
        timeFormat.setTimeZone(timeZone);
        dateTimeFormat.setTimeZone(timeZone);

		try
		{
			// Colons become dashes so the text matches the "HH-mm-ss" parse pattern, e.g.
			// "09:30:15" becomes "09-30-15".
			startDate = startDate.replace(":", "-");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			Date parsedStart = sdf.parse(startDate);

			outDate.setTime((parsedStart.getTime()));

			long startTime = parsedStart.getTime();

			// Format the date and time with a single DateUtils call, which uses the user's locale settings
			int dateTimeFormattingFlags = DateUtils.FORMAT_SHOW_TIME;
			// The date and abbreviated month are added only when the start is not today; otherwise
			// only the time is shown.
			if (!MessagesActivity.isToday(parsedStart))
				dateTimeFormattingFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

			String endTimePart = "";
			if (StringUtils.isNotEmpty(endDate))
			{
				String formattedEndDate = endDate.replace(":", "-");
				sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
				Date parsedEnd = sdf.parse(formattedEndDate);
				long endTime = parsedEnd.getTime();

				// The end time is shown in parentheses only when isOverAMinuteApart(start, end)
				// returns true; otherwise just the start is returned.
				if(isOverAMinuteApart(parsedStart,parsedEnd))
				{
					// The zone offset for that instant is added to the epoch time before DateUtils
					// formats it.
					String endTimePart2 = DateUtils.formatDateTime(getActivity(),  endTime + TimeZone.getDefault().getOffset(endTime), dateTimeFormattingFlags);

					endTimePart += " (" + endTimePart2 + ")";
				}
			}

			String dateTimeString = DateUtils.formatDateTime(getActivity(), startTime + TimeZone.getDefault().getOffset(startTime), dateTimeFormattingFlags);
            // Expect a client side time zone offset to convert to client's time zone if necessary
            Calendar timeZoneCal = Calendar.getInstance(TimeZone.getDefault());
            int clientOffset = timeZoneCal.get(Calendar.ZONE_OFFSET) + timeZoneCal.get(Calendar.DST_OFFSET);
            int clientHours = clientOffset / (60*60*1000);
            // The shift is applied to outDate after parsing, so callers receive the start moved
            // forward by the whole hours of the current offset.
            outDate.setHours(Integer.valueOf(outDate.getHours()) + clientHours);

			String startTimePart = dateTimeString;

			result = startTimePart + endTimePart;
		}
		catch(Exception e)
		{
			// On any failure the caller gets the start text back, with its colons already turned
			// into dashes if that step ran; outDate keeps whatever had been set before the
			// failure.
			result = startDate;
			Session.logDebug(TAG, "Bad Date");
		}

		return result;
	}

	/**
	 * Must run after onCreateView, because it sets the placeholder's visibility and the list's
	 * adapter; errors are logged and not rethrown.
	 */
	public void loadAdverts()
	{
		try
		{
			dbHelper = DatabaseHelper.getInstance();
			database = dbHelper.getWritableDatabase();

			// Joins each advert message to its Adverts row and keeps only those whose
			// CurrentBalance is above zero.
			String sql = "SELECT * FROM Messages, Adverts WHERE "
					+ DatabaseHelper.joinNames("Messages", "Type") + "="
					+ (int) MessageType.Advert.getCode() + " AND "
					+ DatabaseHelper.joinNames("Messages", "_id") + "="
					+ DatabaseHelper.joinNames("Adverts", "fMessageID") + " AND "
					+ DatabaseHelper.joinNames("Adverts", "CurrentBalance") + " > 0";

			Cursor notifyCursor = null;
			notifyCursor = database.rawQuery(sql, null);

			// The previous adapter's cursor is released; with no rows the placeholder is made
			// visible and the list is emptied.
			if (adapter != null)
				adapter.changeCursor(null);
			if(notifyCursor.getCount() > 0)
			{
				noAdvertsLayout.setVisibility(View.GONE);
				adapter = new AdvertListAdapter(getActivity(), notifyCursor);
				listView.setAdapter(adapter);
			}
			else
			{
				noAdvertsLayout.setVisibility(View.VISIBLE);
				notifyCursor.close();
			}
		}
		catch(Exception e)
		{
			Session.logError(TAG, "Messages Table error!", e);
		}

	}

	/**
	 * Builds a new row view for every getView call instead of reusing convertView, reading every
	 * value from the cursor at its current position.
	 */
	public class AdvertListAdapter extends CursorAdapter implements Filterable {
		protected boolean isMedia = false;
		protected LayoutInflater inflater = null;
		protected Activity activity = null;
		protected AdvertActionMenu actionDialog;

		protected final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

		protected class AdvertActionMenu extends MenuDialog {
			public AdvertActionMenu(Activity activity, String title,
									ArrayList<TopNavButton> items) {
				super(activity, title, items);
			}
		}

		public AdvertListAdapter(Activity context, Cursor c) {
			super(context, c, 0);
			activity = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Column indexes come from getColumnIndex by name; the values are copied into locals so
		 * the listeners keep this row's data after the shared cursor moves on.
		 */
		protected View populateView(Cursor cursor, View convertView, ViewGroup parent) {
			// Get all the columns from the cursor; Reference2 is optional

			int id									= cursor.getColumnIndex("_id");
			int direction							= cursor.getColumnIndex("Direction");
			int message								= cursor.getColumnIndex("Message");
			int typeIndex							= cursor.getColumnIndex("Type");
			int date								= cursor.getColumnIndex("Date");
			int data2Index							= cursor.getColumnIndex("Data2");
			int status								= cursor.getColumnIndex("Status");
			int isNewIndex							= cursor.getColumnIndex("Is_New");
			int referenceIndex						= cursor.getColumnIndex("Reference");
			int headerIdIndex						= cursor.getColumnIndex("HeaderId");
			int fMessageIndex						= cursor.getColumnIndex("fMessageID");
			int isCarbonCopyIndex					= cursor.getColumnIndex("Is_CarbonCopy");
			int ackCount							= cursor.getColumnIndex("AckCount");

			int advertID							= cursor.getColumnIndex("AdvertID");
			int loopTime							= cursor.getColumnIndex("Duration");
			int totalBalance					    = cursor.getColumnIndex("TotalBalance");
			int currentBalance					    = cursor.getColumnIndex("CurrentBalance");
			int advertBanner						= cursor.getColumnIndex("AdvertBanner");
			int expirationDate					    = cursor.getColumnIndex("ExpirationDate");
			int largeAdvertImage					= cursor.getColumnIndex("LargeAdvertImage");

			int reference2Index = -1;
			try
			{
				// Reference2 may be absent from the result; then the index stays -1 and
				// searchResult stays "".
				reference2Index = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException e)
			{
				//  ignore
			}

			int messageId								= cursor.getInt(id);
			int advertDirection							= cursor.getInt(direction);
			String messageString								= cursor.getString(message);
			byte messageType									= (byte) cursor.getInt(typeIndex);
			// The Date field has become the starttime.
			String startTimeString								= cursor.getString(date);
			String endTimeString								= cursor.getString(data2Index);
			int advertStatus									= cursor.getInt(status);
			boolean isNew										= DateFormatter.toBoolean(cursor.getInt(isNewIndex));
			String reference									= cursor.getString(referenceIndex);
			long messageIdentifier							= cursor.getLong(fMessageIndex);
			long headerId								= cursor.getLong(headerIdIndex);
			if (cursor.getInt(isCarbonCopyIndex) == 0) {
			}
			int ackCountValue								= cursor.getInt(ackCount);

			long advertIdValue										= cursor.getLong(advertID);
			int durationValue										= cursor.getInt(loopTime);
			int totalBalanceValue									= cursor.getInt(totalBalance);
			int currentBalanceValue									= cursor.getInt(currentBalance);
			String advertBannerValue								= cursor.getString(advertBanner);
			String expirationDateValue								= cursor.getString(expirationDate);
			String largeAdvertImageValue							= cursor.getString(largeAdvertImage);

			String searchResult = "";
			if(reference2Index > -1) {
				searchResult									= cursor.getString(reference2Index);
			}

			// This flag is one field on the adapter, so it holds the value of whichever row was
			// populated last.
			isMedia												= (messageType == MessageType.Jpeg.getCode() || messageType == MessageType.Png.getCode() || messageType == MessageType.Mp4.getCode());

			View rowView = inflater.inflate(ResourceIds.LayoutRes.advert_listitem_new, parent, false);

			TextView unitsView 					= (TextView) rowView.findViewById(ResourceIds.IdRes.textViewUnitsValue);
			TextView expDateView 				= (TextView) rowView.findViewById(ResourceIds.IdRes.textViewExpirationDate);
			ProgressBar progressBar 			= (ProgressBar) rowView.findViewById(ResourceIds.IdRes.progressBarPlayback);
			ImageView imageView   				= (ImageView) rowView.findViewById(ResourceIds.IdRes.imageViewBanner);
			Button playButton   				= (Button) rowView.findViewById(ResourceIds.IdRes.buttonPlay);

			Button playBigButton 				= (Button) rowView.findViewById(ResourceIds.IdRes.buttonPlayBig);

			Date startTime = new Date();
			// Also fills startTime with the shifted start instant; the returned text is not used
			// further here.
			String durationSeconds = formatDateTimeRange(startTimeString, endTimeString, startTime);

			Date headerIdReceiptTime = new Date();
			// A zero HeaderId skips formatTimestamp, since the call would read digits that a zero
			// value does not have.
			if (headerId != 0) {
				formatTimestamp(headerId, headerIdReceiptTime);
			}

			Settings2.getValue(SettingKey.SendReceivedDelta);

			// When a large image path exists, both play buttons are hidden, but the banner stays
			// clickable.
			if (largeAdvertImageValue != null) {
				playButton.setVisibility(View.INVISIBLE);
				playBigButton.setVisibility(View.INVISIBLE);
			}

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if(stopPlayback() == false)
					{
						final String mediaFileName = StoragePaths.getRootPath(false);

						// This will start the download / play
						handleAdvertClick(messageId, advertIdValue, messageType, advertStatus, advertDirection, isNew, reference,
								totalBalanceValue, currentBalanceValue, largeAdvertImageValue, expirationDateValue);
					}
				}
			});

			playBigButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (stopPlayback() == false) {
						final String mediaFileName = StoragePaths.getRootPath(false);

						// This will start the download / play
						handleAdvertClick(messageId, advertIdValue, messageType, advertStatus, advertDirection, isNew, reference,
								totalBalanceValue, currentBalanceValue, largeAdvertImageValue, expirationDateValue);
					}
				}
			});




			// Both lookups use the same imageViewBanner id, so this listener is replaced by the
			// one bindAdvertDetails sets, and banner clicks go through dispatchAdvertClick.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (stopPlayback() == false) {
						String mediaFileName = StoragePaths.getRootPath(false);

						// This will start the download / play
						handleAdvertClick(messageId, advertIdValue, messageType, advertStatus, advertDirection, isNew, reference,
								totalBalanceValue, currentBalanceValue, largeAdvertImageValue, expirationDateValue);
					}
				}
			});


			// Passes 0 as advertStatus and "" as callerName, so banner clicks routed through
			// dispatchAdvertClick carry status 0.
			bindAdvertDetails(rowView, messageId, messageIdentifier, messageString, messageType, 0, advertDirection,
					isNew, reference, searchResult, "", advertIdValue, durationValue, totalBalanceValue,
					currentBalanceValue, advertBannerValue, expirationDateValue, largeAdvertImageValue);

			return rowView;

		}

		/**
		 * Fills the balance, expiry and banner views of a row and wires its click and long-press
		 * handlers; once the try block is done, it also sends a receipt for any row that has a
		 * reference, each time the row is bound.
		 */
		protected void bindAdvertDetails(View view, int constMessageId, long constMessageIdentifier, String itemMessage, final int constMessageType, int advertStatus, final int advertDirection,
		                                 final boolean isNew, final String reference, final String messageSearchResult, String callerName, final long advertId, int loopTime, final int totalBalance,
		                                 final int currentBalance, final String advertBanner, final String expirationDate, final String largeAdvertImage) {
			try {
				TextView unitsView 				= (TextView) view.findViewById(ResourceIds.IdRes.textViewUnitsValue);
				TextView expDateView 				= (TextView) view.findViewById(ResourceIds.IdRes.textViewExpirationDate);


				ImageView bannerImageView 					= (ImageView) view.findViewById(ResourceIds.IdRes.imageViewBanner);

				// Balances are stored in hundredths: a CurrentBalance of 1250 is shown as "12.5".
				float totalUnits = (float)totalBalance / 100;
				float unitsRemaining = (float)currentBalance / 100;

				String unitsRemainStr = String.valueOf(unitsRemaining);

				final String bannerImagePath = advertBanner;
				final String largeImagePath = largeAdvertImage;
				if (bannerImagePath != null) {
					File imgFile = new  File(bannerImagePath);
					if(imgFile.exists()){
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						bannerImageView.setImageBitmap(myBitmap);
					}
				}

				if (largeAdvertImage != null) {
					File imgFile = new  File(largeImagePath);
					if(imgFile.exists()){
						BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					}
				}


				unitsView.setText(unitsRemainStr);
				// Only the first space-separated part of the expiry text is shown; a null expiry
				// throws here, is logged, and the row is left without its banner click and
				// long-press handlers.
				String[] nameParts = expirationDate.split(" ");
				final String expiryDay = nameParts[0];
				expDateView.setText(expiryDay);

				bannerImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						dispatchAdvertClick(view, constMessageId, advertId, constMessageType, advertStatus, advertDirection,
								isNew, reference, totalBalance, currentBalance, largeAdvertImage, expiryDay);
					}
				});

				// Returning true consumes the long press, so the click listener does not fire on
				// release.
				bannerImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDeleteMenu(constMessageIdentifier, isNew);
					return true;
				}
			   });


			}catch (Exception e) {
				Session.logError(TAG, "Error getting advert information", e);
			}

			// A direction of 0 sends the receipt as INBOUND; every other value counts as OUTBOUND.
			CallDirection direction = CallDirection.OUTBOUND;
			if (advertDirection == 0)
				direction = CallDirection.INBOUND;

			if (reference != null) {
				new MessageReceipt(reference, direction).send();
			}

		}

		/**
		 * Shows a one-button menu; pressing the button deletes the message, reloads the list and
		 * closes the menu.
		 */
		protected void showDeleteMenu(final long messageIdentifier, final boolean isNew) {
			ArrayList<TopNavButton> buttons = new ArrayList<TopNavButton>();
			String title = getResources().getString(ResourceIds.StringRes.Text_Delete);

			TopNavButton cancelButton = new TopNavButton(this.activity, title);
			int width = (int) this.activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonWidth);
			int height = (int) this.activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonHeight);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, 3, 0, 0);
			cancelButton.setLayoutParams(params);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteMessage(messageIdentifier, isNew);
					reloadAdverts();
					actionDialog.cancel();
				}
			});
			buttons.add(cancelButton);

			// Stored in the field so the button's click listener can cancel this dialog once it
			// runs.
			actionDialog = new AdvertActionMenu(this.activity, "", buttons);
			actionDialog.show2();
		}

		/**
		 * Handles a click on an advert item: unless playback was running and got stopped
		 * or the session is busy, voicemail and advert items are opened.
		 */
		protected void dispatchAdvertClick(View v, int constMessageId, long advertId, int messageType, int advertStatus, int direction,
		                                   boolean isNew, String reference, int totalBalance, int currentBalance,
		                                   String largeAdvertImage, String expirationDate) {
			// stopPlayback is called for its side effect: when a recording was playing, this click
			// only stops it.
			byte type = (byte) messageType;

			if ((stopPlayback() == false)
					&& (Session.isBusy() == false))
			{

				if(type == MessageType.VoiceMail.getCode() || type == MessageType.Advert.getCode())
				{
					handleAdvertClick(constMessageId, advertId, messageType, advertStatus, direction, isNew, reference,
									  totalBalance, currentBalance, largeAdvertImage, expirationDate);
				}
			}
		}

		/**
		 * A row with a reference plays the file at the storage root plus that reference; a row
		 * without one opens the advert screen. The expiry passed in is the full text from
		 * populateView and only the first part when it comes through dispatchAdvertClick.
		 */
		public void handleAdvertClick(int constMessageId, long advertId, int constMessageType, int advertStatus, int advertDirection,
		                              boolean isNew, final String reference, int totalBalance, int currentBalance,
		                              String largeAdvertImage, String expiryDay) {
			final String rootPath = StoragePaths.getRootPath(false);
			if (reference != null)  {
				playVoicemail(getActivity(), constMessageId, advertDirection, isNew, advertStatus, rootPath + reference);
			} else {
				startShowAdvertActivity(constMessageId, advertId, totalBalance, currentBalance,
						largeAdvertImage, expiryDay);
			}

		}

		public void startShowAdvertActivity(int constMessageId, long advertId, int totalBalance, int currentBalance,
		                                    String largeAdvertImagePath, String expirationDate) {
			Intent intent = new Intent(getActivity(), ShowAdvertActivity.class);
			intent.putExtra(ShowAdvertActivity.startingUnitsKey, totalBalance);
			intent.putExtra(ShowAdvertActivity.currentUnitsKey, currentBalance);
			intent.putExtra(ShowAdvertActivity.imageFileKey, largeAdvertImagePath);
			intent.putExtra(ShowAdvertActivity.expirationKey, expirationDate);
			intent.putExtra(ShowAdvertActivity.messageIdKey, constMessageId);
			intent.putExtra(ShowAdvertActivity.advertIdKey, advertId);
			// The advert screen is opened with showCallKey set to false.
			intent.putExtra(ShowAdvertActivity.showCallKey, false);

			getActivity().startActivity(intent);
		}

		protected void deleteMessage(long identifier, boolean isNew) {
			Session.deleteMessage(identifier);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			populateView(cursor, view, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Moves the shared cursor to the requested row before reading it, since populateView
			// reads from the cursor's current position.
			Cursor cursor = super.getCursor();
			cursor.moveToPosition(position);

			return populateView(cursor, convertView, parent);
		}

		/**
		 * getView is overridden and never calls newView, so rows shown through it do not depend on
		 * this return value.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}
	}

	/**
	 * When a playback was running, it is stopped and the list reloaded instead of starting a new
	 * one; a failure to start is logged and reported to the user.
	 */
	public void playVoicemail(Activity context, int constMessageId, int direction, boolean isNew, int status, String reference) {
		try {
			if (!stopPlayback()) {
				if (context != null) {
					// Stored in the static field before it runs, so later clicks can stop it
					// through stopPlayback.
					playbackTask = new VoicemailPlaybackTask(constMessageId, direction, isNew, status, reference, false);
					playbackTask.Execute(new PlaybackTaskParams[0]);
				}
			} else {
				reloadAdverts();
			}
		} catch (Exception e) {
			Session.logError(TAG, "PlayVoicemail Exception", e);
			AppContext.showMessage(context, Strings.PlayVoicemail_FailedToPlay);
		}
	}



	/**
	 * Subtracts the second date from the first and truncates to whole seconds, so it is true only
	 * when dateOne is later by more than 60 s: 61,500 ms gives 61 (true), and 60,900 ms gives 60
	 * (false).
	 */
	protected boolean isOverAMinuteApart(Date dateOne, Date dateTwo)
	{
		long diffInMillisec = dateOne.getTime() - dateTwo.getTime();

		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);

		return (diffInSec > 60);
	}



	/**
	 * Redraws the rows between the positions captured at construction: they are shown as playing
	 * on creation and on each progress update, and as stopped when playback finishes.
	 */
	protected class VoicemailPlaybackTask extends VoicemailPlayer
	{
		protected int progress = 0;
		protected boolean loudspeaker = false;
		/**
		 * Field initializers run after the super constructor returns and before the constructor
		 * body, so both positions are set before the constructor draws the row as playing.
		 */
		protected int firstVisiblePosition = listView.getFirstVisiblePosition();
		protected int lastVisiblePosition = listView.getLastVisiblePosition();

		public VoicemailPlaybackTask(int constMessageId, int constMessageType, boolean isNew, int status, String mediaFileName, boolean useLoudspeaker)
		{
			super(constMessageId, constMessageType, isNew, status, mediaFileName);

			loudspeaker = useLoudspeaker;

			// The row is drawn as playing right away, before any progress has been reported.
			updatePlayingView();
		}


		protected void onPlaybackFinished(Boolean success)
		{
			endPlayback();
			updateStoppedView();
		}

		/**
		 * The first value is the percentage played, shown by the progress bar on the next redraw.
		 */
		protected void onPlaybackProgress(Integer... percentPlayed)
		{
			progress = percentPlayed[0];
			updatePlayingView();
		}

		public void updatePlayingView()
		{
			ArrayList<BaseViewProfile> viewItems = new ArrayList<BaseViewProfile>();
			viewItems.add(new TextViewProfile( ResourceIds.IdRes.textViewPlayTime, View.VISIBLE, getElapsedTime()));
			viewItems.add(new ProgressBarProfile( ResourceIds.IdRes.progressBarPlayback, View.VISIBLE, progress));
			viewItems.add(new ButtonProfile( ResourceIds.IdRes.buttonPlay, View.VISIBLE, ResourceIds.DrawableRes.pause));
			viewItems.add(new ButtonProfile( ResourceIds.IdRes.buttonPlayBig, View.VISIBLE, ResourceIds.DrawableRes.pause_dark));

			if (loudspeaker) {
				viewItems.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker, View.VISIBLE, ResourceIds.DrawableRes.message_loudspeaker_on));
			} else {
				viewItems.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker, View.VISIBLE, ResourceIds.DrawableRes.message_loudspeaker_off));
			}

			// Only rows between the saved first and last visible positions are redrawn, so
			// scrolling after playback starts does not move this range.
			ListViewHelper.DrawRow(volume, listView, firstVisiblePosition, lastVisiblePosition, viewItems);
		}

		public void updateStoppedView()
		{
			ArrayList<BaseViewProfile> viewItems = new ArrayList<BaseViewProfile>();
			viewItems.add(new TextViewProfile( ResourceIds.IdRes.textViewPlayTime, View.VISIBLE, ActiveAdvertsFragment.this.formatSeconds(durationSeconds)));
			viewItems.add(new ProgressBarProfile( ResourceIds.IdRes.progressBarPlayback, View.VISIBLE));
			viewItems.add(new ButtonProfile( ResourceIds.IdRes.buttonPlay, View.VISIBLE, ResourceIds.DrawableRes.play));
			viewItems.add(new ButtonProfile( ResourceIds.IdRes.buttonPlayBig, View.VISIBLE, ResourceIds.DrawableRes.play));

			// A delay of 0 hides the send layout, 3 or 4 shows it with the send icon, and any
			// other value leaves it as it was.
			if(delay == 0)
				viewItems.add(new LinearLayoutProfile( ResourceIds.IdRes.linearLayoutSendMessage, View.GONE));
			else if(delay == 4 || delay == 3)
				viewItems.add(new LinearLayoutProfile( ResourceIds.IdRes.linearLayoutSendMessage, View.VISIBLE, ResourceIds.DrawableRes.send));

			ListViewHelper.DrawRow(volume, listView, firstVisiblePosition, lastVisiblePosition, viewItems);
		}
		
		/**
		 * Clears the new flag through Session only when rate is 0 and repeat is true.
		 */
		public void endPlayback()
		{
			if(rate == 0 && repeat == true)
			{
				Session.setMessageNew(volume, false);
			}
		}

		protected String getElapsedTime() {
			String time = "";

			// Time since startTime: 125,000 ms gives 125 s, which becomes "02:05".
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis / 1000);
			int minutes = (int) ((millis / 1000) / 60);

			// Minutes also wrap at 60, so 61 minutes 5 seconds shows as "01:05".
			seconds = seconds % 60;
			minutes = minutes % 60;

			time = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

			return time;
		}

		/**
		 * Both callbacks only cast their values and forward them to the playback handlers.
		 */
		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result)
		{
			onPlaybackFinished((Boolean)result);
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
			onPlaybackProgress((Integer[]) values);
		}
	}

	/**
	 * If the current message is playing, stop it and return true.
	 */
	public boolean stopPlayback()
	{
		boolean result = false;

		if(playbackTask != null && playbackTask.isPlaying())
		{
			playbackTask.stopPlayback();
			result = true;
		}

		return result;
	}

	protected void reloadAdverts()
	{
		try
		{
			loadAdverts();
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Exception updating screen", e);
		}

	}

	/**
	 * Stores the list and placeholder views in the static fields read by loadAdverts and the
	 * playback task.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(ResourceIds.LayoutRes.active_adverts_fragment, container, false);
		listView = (ListView) parentView.findViewById(ResourceIds.IdRes.listViewAdverts);
		noAdvertsLayout = (RelativeLayout) parentView.findViewById(ResourceIds.IdRes.relativeLayoutNoAdverts);

		return parentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume means changes made elsewhere, such as a spent balance, show up
		// on return.
		loadAdverts();
	}




}
