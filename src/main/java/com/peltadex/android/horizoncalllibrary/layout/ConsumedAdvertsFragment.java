/*
 * Shows a list of advert messages whose remaining balance is zero or below, and lets the user
 * open, play or delete them. On each resume, refreshList queries the joined Messages and Adverts
 * tables and hands the cursor to a fresh AdvertsAdapter. Its getView builds every row through
 * createRowView and populateRow. Taps go through openAdvert, which starts voicemail playback for
 * rows with a reference and opens ShowAdvertActivity for the rest. The list view, empty layout,
 * adapter, database handles and current playback task are static fields, so all instances share
 * them, and onCreateView must run before refreshList or playback can reach the views.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;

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

public class ConsumedAdvertsFragment extends Fragment {

    // //////////////////////////////////////////////////////////////
    // used for logging
    // //////////////////////////////////////////////////////////////
    private static final String TAG = ConsumedAdvertsFragment.class.getName();

    /**
     * Held statically so refreshList can release the previous adapter's cursor after swapping in a
     * new one; null before the first refresh and after a refresh that found no rows.
     */
    protected static AdvertsAdapter adapter = null;

    /**
     * Both handles are reassigned on every refreshList, and the query cursor comes from database.
     */
    protected static DatabaseHelper databaseHelper = null;
    protected static SQLiteDatabase database = null;

    /**
     * Assigned in onCreateView and read by refreshList and by every VoicemailPlayTask, which
     * captures its visible range and redraws rows in it; null until a view has been created.
     */
    protected static ListView listView = null;
    protected static RelativeLayout noAdvertsLayout = null;

    /**
     * The task from the most recent playVoicemail call; it is never cleared, so
     * stopPlaybackIfRunning checks isPlaying rather than just non-null.
     */
    protected static VoicemailPlayTask playTask = null;



    /**
     * Turns a packed digit timestamp into display text and writes the same shifted moment into
     * date. Digits 2-3 are the month, 4-5 the day, 6-7 the hour, 8-9 the minutes and 10-11 the
     * seconds; the first two are not read, and the year comes from the current calendar. The value
     * needs at least 12 digits and a month from 01 to 12, or substring or the month array throws.
     */
    public static String formatTimestamp(long timestamp, Date date) {
        String stTimestamp = String.valueOf(timestamp);
        String hour = stTimestamp.substring(6, 8);
        String min = stTimestamp.substring(8, 10);
        String sec = stTimestamp.substring(10, 12);

        String m = stTimestamp.substring(2, 4);
        // Month names come from the default locale and are cut to three characters, so "March"
        // becomes "Mar" in English.
        String[] months = new DateFormatSymbols().getMonths();
        int index = Integer.valueOf(m);
        String month = months[index - 1];
        if (month.length() > 3) {
            month = month.substring(0, 3);
        }

        String idate = stTimestamp.substring(4, 6);

        Calendar today = new GregorianCalendar();
        int ddmm = today.get(Calendar.DAY_OF_MONTH);
        int mm = today.get(Calendar.MONTH);

        boolean isToday = ddmm == Integer.valueOf(idate) && mm + 1 == Integer.valueOf(m);

        // The zone and DST offsets are in milliseconds; summed and divided down to whole hours,
        // UTC+1 during summer time gives 2, and a +5:30 zone counts as 5.
        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        int sOffset = mCalendar.get(Calendar.ZONE_OFFSET);
        int dOffset = mCalendar.get(Calendar.DST_OFFSET);
        int hOffset = (sOffset + dOffset) / (1000 * 60 * 60);

        int tz = Integer.valueOf(hour) + hOffset;
        String time = String.valueOf(tz);


        // Calendar is lenient by default, so an hour pushed past 23 by the offset rolls into the
        // next day: hour 23 with offset 2 becomes 01:00 on the following day. That is why the day
        // and month below are read back from the calendar. Milliseconds are not set and keep those
        // of the current time.
        mCalendar.set(
                mCalendar.get(Calendar.YEAR),
                Integer.valueOf(m) - 1,
                Integer.valueOf(idate),
                Integer.valueOf(hour) + hOffset,
                Integer.valueOf(min),
                Integer.valueOf(sec));

        // The shifted moment goes back through the caller's Date; the return value carries only
        // the text.
        date.setTime(mCalendar.getTime().getTime());

        // The hour is not zero-padded, so 9 o'clock gives "9:30", while the minutes keep the two
        // digits taken from the timestamp.
        time = String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY));
        int shiftedDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        idate = (shiftedDay < 10 ? "0" : "") + shiftedDay;
        month = months[mCalendar.get(Calendar.MONTH)];
        if (month.length() > 3) {
            month = month.substring(0, 3);
        }
        // Today means the same day of month and month as the local calendar; the year is not
        // compared.
        isToday = ddmm == shiftedDay && mm == mCalendar.get(Calendar.MONTH);

        // Example: digits 0315143005 after the first two, with an offset of 1, give hour 15, so
        // the result is "15:30" when today is the 15th of March and "15:30 ,15 Mar" on other days.
        stTimestamp = time + ":" + min + (isToday ? "" : " ," + idate + " " + month);

        return stTimestamp;
    }

    /**
     * Gives e.g. "42 secs"; zero or a negative count gives an empty string, so showStopped blanks
     * the time text when durationSeconds is 0.
     */
    protected String formatSeconds(int seconds)
    {
        if (seconds > 0) {
            return String.valueOf(seconds) + " secs";
        }
        return "";
    }



    /**
     * Formats a stored message stamp for display, optionally appends the send stamp in brackets,
     * and writes the parsed message time into timestamp. Both stamps are expected as "yyyy-MM-dd
     * HH:mm:ss", and colons are swapped for dashes to match the parse pattern.
     */
    public String formatMessageDate(String stamp,
                                    String sendStamp,
                                    Date timestamp) {
        String result;

        // This only sets the zone on the shared static formatters; the text itself is produced by
        // DateUtils.
        TimeZone timeZone = TimeZone.getDefault();
        timeFormat.setTimeZone(timeZone);
        dayFormat.setTimeZone(timeZone);

        try {
            // stamp is reassigned before parsing, so the fallback result is the dash form, for
            // example ending "14-30-05". A null stamp throws here and the method returns null.
            stamp = stamp.replace(":", "-");
            Date mDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(stamp);

            timestamp.setTime(mDate.getTime());
            long date = mDate.getTime();
            // Today's messages show only the time; other messages add the date with an abbreviated
            // month, and the send time uses the same flags.
            int flags =  MessagesActivity.isToday(mDate) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

            String sSendString = "";

            // An unparseable send stamp sends the whole call to the catch, so the fallback text is
            // returned even though timestamp has already been set.
            if (StringUtils.isNotEmpty(sendStamp)) {
                sendStamp = sendStamp.replace(":", "-");
                Date sSendDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(sendStamp);

                long sendTime = sSendDate.getTime();

                // The send time appears only when the message stamp is more than 60 whole seconds
                // after it: stamps of 14:32:00 and 14:30:00 differ by 120 s and append " (...)".
                // Exactly 60 s, or a send stamp later than the message, appends nothing.
                if (isDurationOverMinute(mDate, sSendDate)) {
                        sSendString = " (" + DateUtils.formatDateTime(getActivity(), sendTime + TimeZone.getDefault().getOffset(sendTime), flags) + ")";
                }
            }

            // The default zone's offset at that instant is added before formatting, so the shown
            // time is the parsed value moved by the local offset; 14:30 becomes 15:30 in a UTC+1
            // zone.
            String sDateString = DateUtils.formatDateTime(getActivity(), date + TimeZone.getDefault().getOffset(date), flags);
            Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
            int sOffset = mCalendar.get(Calendar.ZONE_OFFSET);
            int dOffset = mCalendar.get(Calendar.DST_OFFSET);
            int hOffset = (sOffset + dOffset )/(1000 * 60 * 60);

            // Applies the same whole-hour shift to the output Date so it matches the displayed
            // time; Date.setHours rolls past midnight into the next day.
            timestamp.setHours(Integer.valueOf(timestamp.getHours()) + hOffset);

            result = sDateString + sSendString;

        }
        catch (Exception e) {
            result = stamp;
            Session.logDebug(TAG, "Bad Date");
        }

        return result;
    }

    /**
     * Drives one voicemail playback and mirrors its state onto the list rows that were visible
     * when it started. The volume, rate, repeat, delay, durationSeconds and startTime fields read
     * here come from VoicemailPlayer. Progress updates redraw the playing state, and completion
     * redraws the stopped state.
     */
    protected class VoicemailPlayTask extends VoicemailPlayer {
        protected int progress = 0;
        protected boolean loudspeaker = false;
        protected int firstVisible = -1;
        protected int lastVisible = -1;

        /**
         * Needs the static listView to be set, because the visible range is captured here and
         * reused for every redraw; rows scrolled into view later are not updated. showPlaying runs
         * at once, so the row switches to pause icons before any progress arrives.
         */
        public VoicemailPlayTask(int resource,
                                 int position,
                                 boolean reverse,
                                 int readStatus,
                                 String fileName,
                                 boolean loudspeaker
                                ) {
            super(resource, position, reverse, readStatus, fileName);
            firstVisible = listView.getFirstVisiblePosition();
            lastVisible = listView.getLastVisiblePosition();

            this.loudspeaker = loudspeaker;
            showPlaying();
        }



        /**
         * The result is cast to Boolean, so the player must deliver a Boolean or null here.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleCompletion((Boolean) result);
        }

        /**
         * The session playback state is released before the row is redrawn as stopped.
         */
        protected void handleCompletion(Boolean result) {
            releaseSession();
            showStopped();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        /**
         * Only the first value is used, as the progress bar position; each update also refreshes
         * the elapsed time text.
         */
        protected void handleProgress(Integer... values) {
            progress = values[0];
            showPlaying();
        }

        /**
         * Builds view profiles for the time text, the progress bar, both play buttons with pause
         * icons and the loudspeaker button, then lets ListViewHelper.DrawRow apply them to rows in
         * the captured visible range.
         */
        public void showPlaying() {
            ArrayList<BaseViewProfile> controlsList = new ArrayList<BaseViewProfile>();
            controlsList.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime, 0, formatElapsed()));
            controlsList.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback, 0, progress));
            controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonPlay, 0, ResourceIds.DrawableRes.pause));
            controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonPlayBig, 0, ResourceIds.DrawableRes.pause_dark));

            if (loudspeaker) {
                controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker, 0, ResourceIds.DrawableRes.message_loudspeaker_on));
            } else {
                controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker, 0, ResourceIds.DrawableRes.message_loudspeaker_off));
            }

            ListViewHelper.DrawRow(volume,
                                      listView,
                                      firstVisible,
                                      lastVisible,
                                      controlsList);
        }

        /**
         * Resets the row to the duration text from formatSeconds, a progress profile with no value
         * and play icons on both buttons. The send layout is hidden when delay is 0, shown with
         * the send drawable when delay is 3 or 4, and left as it is for any other value.
         */
        public void showStopped() {
            ArrayList<BaseViewProfile> controlsList = new ArrayList<BaseViewProfile>();
            controlsList.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime, 0, formatSeconds(durationSeconds)));
            // reset progress
            controlsList.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback, 0));
            //reset buttons
            controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonPlay, 0, ResourceIds.DrawableRes.play));
            controlsList.add(new ButtonProfile(ResourceIds.IdRes.buttonPlayBig, 0, ResourceIds.DrawableRes.play));

            if (delay == 0) {
                controlsList.add(new LinearLayoutProfile(ResourceIds.IdRes.linearLayoutSendMessage, View.GONE));
            } else if (delay == 4 || delay == 3) {
                controlsList.add(new LinearLayoutProfile(ResourceIds.IdRes.linearLayoutSendMessage, View.VISIBLE, ResourceIds.DrawableRes.send));
            }

            ListViewHelper.DrawRow(volume,
                                      listView,
                                      firstVisible,
                                      lastVisible,
                                      controlsList);
        }

        /**
         * The session playback flag is cleared only when rate is 0 and repeat is set; in every
         * other case the session state is left untouched.
         */
        public void releaseSession()
        {
            if (rate == 0 && repeat) {
                Session.setPlaybackState(volume, false);
            }
        }

        // elapsed playback time as mm:ss
        protected String formatElapsed() {
            // Time since startTime: 125000 ms gives 2 minutes and 5 seconds, so "02:05". Minutes
            // wrap at 60, so 3700000 ms shows "01:40".
            long elapsed = System.currentTimeMillis() - startTime;
            int seconds = (int) (elapsed / 1000L) % 60;
            return String.format("%02d", Integer.valueOf((int) (elapsed / 60000L % 60L))) + ":"
                    + String.format("%02d", Integer.valueOf(seconds));
        }
    }

    /**
     * Takes start minus stop, so the result is true only when start is later by more than 60 whole
     * seconds. toSeconds truncates, so 60999 ms counts as 60 and gives false.
     */
    protected boolean isDurationOverMinute(Date dateStart, Date dateStop)
    {
        //milliseconds
        long different = dateStart.getTime() - dateStop.getTime();

        return TimeUnit.MILLISECONDS.toSeconds(different) > 60;

    }


    /**
     * Backs the list with the joined query cursor. Row taps stop running playback or open the
     * advert, and a long press on the banner offers deletion.
     */
    public class AdvertsAdapter extends CursorAdapter implements Filterable {

        protected boolean isMediaType = false;
        protected LayoutInflater inflater = null;
        protected Activity activity = null;

        protected final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
        /**
         * Holds the latest delete menu so the delete button's listener can cancel it.
         */
        protected AdvertMenu menu = null;


        public AdvertsAdapter(Activity activity, Cursor cursor) {
            super(activity, cursor, 0);
            this.activity = activity;
            this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a new row on each call, fills it from the cursor's current row and wires the
         * tap handlers before populateRow adds the advert parts.
         */
        protected View createRowView(Cursor cursor, View convertView, ViewGroup parent) {
            int idIndex = cursor.getColumnIndex("_id");
            int directionIndex = cursor
                    .getColumnIndex("Direction");
            int messageIndex = cursor
                    .getColumnIndex("Message");
            int typeIndex = cursor.getColumnIndex("Type");
            int dateIndex = cursor.getColumnIndex("Date");
            int sDateIndex = cursor.getColumnIndex("Data2");
            int statusIndex = cursor.getColumnIndex("Status");
            int isNewIndex = cursor.getColumnIndex("Is_New");
            int referenceIndex = cursor
                    .getColumnIndex("Reference");
            int headerIdIndex = cursor.getColumnIndex("HeaderId");

            int fMessageIdIndex = cursor.getColumnIndex("fMessageID");

            int carbonIndex = cursor.getColumnIndex("Is_CarbonCopy");
            int AckCountIndex = cursor.getColumnIndex("AckCount");

            int advertIdIndex = cursor.getColumnIndex("AdvertID");
            int durationIndex = cursor.getColumnIndex("Duration");
            int totalBalanceIndex = cursor.getColumnIndex("TotalBalance");
            int currentBalanceIndex = cursor.getColumnIndex("CurrentBalance");
            int advertBannerIndex = cursor.getColumnIndex("AdvertBanner");
            int expirationDateIndex = cursor.getColumnIndex("ExpirationDate");
            int largeAdvertIndex = cursor.getColumnIndex("LargeAdvertImage");

            // Reference2 is optional: getColumnIndexOrThrow throws when it is absent, the
            // exception is swallowed, and ref2 stays empty.
            int callERefIndex = -1;
            try {
                callERefIndex = cursor.getColumnIndexOrThrow("Reference2");
            }
            catch (IllegalArgumentException ie) {

            }

            String empty = "";

            int id = cursor.getInt(idIndex);
            int direction = cursor.getInt(directionIndex);
            String message = cursor.getString(messageIndex);
            byte type = (byte)cursor.getInt(typeIndex);
            String date = cursor.getString(dateIndex);
            String sendDate = cursor.getString(sDateIndex);
            int status = cursor.getInt(statusIndex);
            boolean isNew = DateFormatter.toBoolean(cursor.getInt(isNewIndex));
            String reference = cursor.getString(referenceIndex);
            long fMessageId = cursor.getLong(fMessageIdIndex);
            long headerId = cursor.getLong(headerIdIndex);
            // Any nonzero value counts as a carbon copy.
            boolean carbonCopy = cursor.getInt(carbonIndex) == 0 ? false : true;
            int ackCount = cursor.getInt(AckCountIndex);

            // advert data
            long advertId = cursor.getLong(advertIdIndex);
            int duration  = cursor.getInt(durationIndex);
            int totalBalance = cursor.getInt(totalBalanceIndex);
            int currentBalance = cursor.getInt(currentBalanceIndex);
            String bannerImage = cursor.getString(advertBannerIndex);
            String expirationDate = cursor.getString(expirationDateIndex);
            String largeImage = cursor.getString(largeAdvertIndex);
            // end Advert data

            String ref2 = "";
            if (callERefIndex > -1) {
                ref2 = cursor.getString(callERefIndex);
            }

            // Stored on the adapter, so it reflects whichever row was built most recently.
            isMediaType = type == MessageType.Jpeg.getCode() || type == MessageType.Png.getCode()
                    || type == MessageType.Mp4.getCode();

            // The freshly inflated row replaces convertView, so recycled views are never reused.
            View output = convertView;
            output = inflater.inflate(ResourceIds.LayoutRes.advert_listitem_new, parent, false);

            TextView  textViewAdvertUnits = (TextView) output.findViewById(ResourceIds.IdRes.textViewUnitsValue);
            TextView  textViewAdvertExpiration = (TextView) output.findViewById(ResourceIds.IdRes.textViewExpirationDate);

            ProgressBar progressBar = (ProgressBar) output.findViewById(ResourceIds.IdRes.progressBarPlayback);

            ImageView imageViewBanner = (ImageView) output.findViewById(ResourceIds.IdRes.imageViewBanner);
            Button buttonPlay = (Button) output.findViewById(ResourceIds.IdRes.buttonPlay);
            Button buttonPlayBig = (Button) output.findViewById(ResourceIds.IdRes.buttonPlayBig);

            Date mDate = new Date();
            Date sDate = new Date();
            // Both calls fill Date objects through their output parameter; a headerId of 0 means
            // no header timestamp is formatted.
            formatMessageDate(date, sendDate, mDate);
            if (headerId != 0) {
                formatTimestamp(headerId, sDate);
            }

            Settings2.getBoolean(SettingKey.SendReceivedDelta);

            // INVISIBLE keeps the buttons' space in the layout, so the row does not shift.
            if (largeImage != null) {
                // hide play buttons when a large advert image exists
                buttonPlay.setVisibility(View.INVISIBLE);
                buttonPlayBig.setVisibility(View.INVISIBLE);
            }

            // Final copies let the anonymous listeners below capture these values.
            final int _id = id;
            final long _fMessageId = fMessageId;
            final long _advertId = advertId;
            final byte _type = type;
            final int _status = status;
            final boolean _isNew = isNew;
            final int _direction = direction;
            final String _reference = reference;

            final int _totalBalance = totalBalance;
            final int _currentBalance = currentBalance;
            final String _largeImage = largeImage;
            final String _expirationDate = expirationDate;


            // A tap while anything is playing only stops it. Otherwise the advert opens directly,
            // without the busy and type checks that onAdvertTapped makes.
            View.OnClickListener onPlayClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (stopPlaybackIfRunning()) {
                        // stop the playback
                    } else {

                        String path = StoragePaths.getPath(false);
                        openAdvert(_id,
                                   _advertId,
                                   _type,
                                   _status,
                                   _direction,
                                   _isNew,
                                   _reference,
                                   _totalBalance,
                                   _currentBalance,
                                   _largeImage,
                                   _expirationDate);
                    }

                }
            };

            // Both play buttons and the banner share this one listener instance.
            buttonPlay.setOnClickListener(onPlayClick);

            buttonPlayBig.setOnClickListener(onPlayClick);


            imageViewBanner.setOnClickListener(onPlayClick);


            // populateRow receives 0 as the row's status, so the tap handler it builds forwards 0
            // rather than the cursor's status value.
            populateRow(output, id, fMessageId, message,
                    type, 0,
                    direction, isNew, reference, ref2, empty, advertId, duration,
                    totalBalance,
                    currentBalance,
                    bannerImage,
                    expirationDate,
                    largeImage);

            return output;
        }

        /**
         * A row with a reference plays the file at the storage path plus that reference through
         * playVoicemail, with isNew and status passed as its reverse and readStatus arguments. A
         * row without a reference opens ShowAdvertActivity with its balances, image and
         * expiration.
         */
        public void openAdvert(int id,
                               long advertId,
                               int type,
                               int status,
                               int direction,
                               boolean isNew,
                               String reference,
                               int totalBalance,
                               int currentBalance,
                               String imageFile,
                               String expiration)
        {
            String path = StoragePaths.getPath(false);
            if (reference != null) {
                playVoicemail(getActivity(),
                              id,
                              direction,
                              isNew,
                              status,
                              path + reference);
            } else {
                startAdvertActivity(
                    id, advertId,
                    totalBalance,
                    currentBalance,
                    imageFile,
                    expiration);
            }
        }

        /**
         * Passes the advert's data as extras with showCallKey set to false. The fragment must be
         * attached, since both the intent and startActivity use getActivity().
         */
        public void startAdvertActivity(
            int id,
            long advertId,
            int totalBalance,
            int currentBallance,
            String imageFile,
            String expiration
        )
        {
            Intent intent = new Intent(getActivity(), ShowAdvertActivity.class);

            intent.putExtra(ShowAdvertActivity.startingUnitsKey, totalBalance);
            intent.putExtra(ShowAdvertActivity.currentUnitsKey, currentBallance);
            intent.putExtra(ShowAdvertActivity.imageFileKey, imageFile);
            intent.putExtra(ShowAdvertActivity.expirationKey, expiration);
            intent.putExtra(ShowAdvertActivity.messageIdKey, id);
            intent.putExtra(ShowAdvertActivity.advertIdKey, advertId);
            intent.putExtra(ShowAdvertActivity.showCallKey, false);

            getActivity().startActivity(intent);
        }

        /**
         * Shows a dialog with a single delete button sized from the menu dimensions. A click
         * deletes the message, then re-queries so the row disappears, then dismisses the dialog;
         * the refresh must follow the deletion because refreshList builds a new cursor from the
         * table.
         */
        protected void showDeleteMenu(final long messageId, final boolean isNew) {
            ArrayList<TopNavButton> menuButtons = new ArrayList<TopNavButton>();

            String deleteText = getResources().getString(ResourceIds.StringRes.Text_Delete);
            TopNavButton deleteButton = new TopNavButton(activity, deleteText);

            int width = (int) activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonWidth);
            int height = (int) activity.getResources().getDimension(ResourceIds.DimenRes.MenuButtonHeight);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            // Margins are in pixels, so this leaves a 3-pixel gap above the button.
            lp.setMargins(0, 3, 0, 0);
            deleteButton.setLayoutParams(lp);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteMessage(messageId, isNew);
                    refreshScreen();
                    menu.cancel();
                }
            });

            menuButtons.add(deleteButton);

            // Stored before show2 so the click handler can cancel this dialog.
            menu = new AdvertMenu(activity, "", menuButtons);
            menu.show2();
        }

        /**
         * Adds nothing to MenuDialog; it gives the adapter a dialog type of its own.
         */
        protected class AdvertMenu extends MenuDialog {

            public AdvertMenu(Activity activity, String title,
                               ArrayList<TopNavButton> buttons) {
                super(activity, title, buttons);
            }
        }


        @Override
        public void bindView(View v, Context context, Cursor c) {
            createRowView(c, v, null);
        }

        /**
         * The shared cursor is moved to the requested position first, because createRowView reads
         * whatever row the cursor is on.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cursor c = super.getCursor();
            c.moveToPosition(position);

            return createRowView(c, convertView, parent);
        }

        /**
         * getView above does all the inflation, so CursorAdapter's default getView, which would
         * call this, is not used.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        /**
         * Fills a row from the advert columns. Balances are stored in hundredths, so 250 is shown
         * as 2.5. A null banner path throws inside the try, so the units,
         * expiration and listeners are not set. In that case the banner keeps the listener set in
         * createRowView.
         */
        protected void populateRow(final View output,
                                   final int id,
                                   final long fMessageId,
                                   String s,
                                   final int type,
                                   final int status,
                                   final int direction,
                                   final boolean isNew,
                                   final String reference,
                                   String reference2,
                                   String empty,
                                   final long advertId,
                                   int duration,
                                   final int totalBalance,
                                   final int currentBalance,
                                   final String imageFile,
                                   final String expiration,
                                   final String largeImage)
        {
            try {

                TextView  textViewAdvertUnits = (TextView) output.findViewById(ResourceIds.IdRes.textViewUnitsValue);
                TextView  textViewAdvertExpiration = (TextView) output.findViewById(ResourceIds.IdRes.textViewExpirationDate);
                ImageView imageViewBanner = (ImageView) output.findViewById(ResourceIds.IdRes.imageViewBanner);

                // Since the query selects only CurrentBalance of zero or below, the units text is
                // "0.0" or negative; -50 shows "-0.5".
                float totalUnits = totalBalance/100.0f;
                float unitsLeft = currentBalance/100.0f;
                String stUnitsRatio = String.valueOf(unitsLeft);

                // A missing file leaves the banner's default image in place.
                File bf = new File(imageFile);
                if (bf.exists()) {
                    imageViewBanner.setImageBitmap(BitmapFactory.decodeFile(bf.getAbsolutePath()));
                }

                if (largeImage != null) {
                    File lif = new File(largeImage);
                    if (lif.exists()) {
                        BitmapFactory.decodeFile(bf.getAbsolutePath());
                    }
                }

                textViewAdvertUnits.setText(stUnitsRatio);

                // Keeps only the text before the first space, so "yyyy-MM-dd HH:mm:ss" shows just
                // the date part.
                String stExpiration = expiration.split(" ")[0];
                textViewAdvertExpiration.setText(stExpiration);

                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAdvertTapped(output,
                                       id,
                                       advertId,
                                       type,
                                       status,
                                       direction,
                                       isNew,
                                       reference,
                                       totalBalance,
                                       currentBalance,
                                       largeImage,
                                       expiration);
                    }
                };

                // Banner taps now go through onAdvertTapped, with its busy and type checks.
                imageViewBanner.setOnClickListener(onClick);

                View.OnLongClickListener onHoldClick = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // fMessageId is the Messages row id for these rows, because refreshList
                        // matches Messages._id to Adverts.fMessageID.
                        showDeleteMenu(fMessageId, isNew);
                        // Returning true consumes the long press, so releasing it does not also
                        // fire the tap listener.
                        return true;
                    }
                };

                imageViewBanner.setOnLongClickListener(onHoldClick);

            }
            catch (Exception e) {
                Session.logError(TAG, "Error getting advert information", e);
            }


            // This part runs even when the block above failed. Direction 0 is inbound and any
            // other value outbound.
            VoicemailType viewDirection = VoicemailType.OUTBOUND;
            if (direction == 0) {
                viewDirection = VoicemailType.INBOUND;
            }

            // Only rows with a reference have a voicemail entry to load.
            if (reference != null) {
                VoicemailEntry voicemailRecord = new VoicemailEntry(reference, viewDirection);
                voicemailRecord.load();
            }
        }

        /**
         * A tap first stops any running playback and then does nothing more. Otherwise it opens
         * the advert only when Session is not busy and the type is VoiceMail or Advert, the type
         * the refreshList query selects for.
         */
        protected void onAdvertTapped(View view,
                                      int id,
                                      long advertId,
                                      int type,
                                      int status,
                                      int direction,
                                      boolean isNew,
                                      String reference,
                                      int totalBalance,
                                      int currentBalance,
                                      String largeImage,
                                      String expirationDate)
        {
            // Types are compared as byte codes, so the int is narrowed before matching the
            // MessageType codes.
            byte t = (byte) type;
            if (!stopPlaybackIfRunning()) {
                if (!Session.isBusy()) {
                    if (t == MessageType.VoiceMail.getCode() || t == MessageType.Advert.getCode()) {
                        openAdvert(id,
                                   advertId,
                                   type,
                                   status,
                                   direction,
                                   isNew,
                                   reference,
                                   totalBalance,
                                   currentBalance,
                                   largeImage,
                                   expirationDate);
                    }
                }
            }
        }

        protected void deleteMessage(long message, boolean newAdvert) {
            Session.deleteMessage(message);
        }
    }



    /**
     * Returns true only when a task exists and is playing at the time; the task stays referenced
     * after it stops.
     */
    public boolean stopPlaybackIfRunning() {
        boolean stopped = false;

        if (playTask != null) {
            if (playTask.isPlaying()) {
                playTask.stopPlayback();
                stopped = true;
            }
        }

        return stopped;
    }

    /**
     * Shared by all instances; formatMessageDate resets their zone to the default on every call.
     */
    protected static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

    /**
     * Toggles playback: if something is playing it is stopped and the list is refreshed; otherwise
     * a new task replaces playTask and starts. A null activity does nothing, and any failure is
     * logged and reported through AppContext.showError.
     */
    public void playVoicemail(
            Activity activity,
            int resource,
            int direction,
            boolean reverse,
            int readStatus,
            String fileName) {
        try {
            if (stopPlaybackIfRunning()) {
                // we have stopped playback now refresh screen;
                refreshScreen();
            }
            else {
                if (activity != null) {
                    // The constructor draws the playing state into the visible rows before Execute
                    // runs, and the loudspeaker starts off.
                    playTask = new VoicemailPlayTask(resource, direction, reverse, readStatus, fileName, false);
                    // The params array is empty because the task received everything it needs
                    // through its constructor.
                    playTask.Execute(new PlaybackTaskParams[0]);
                }
            }
        } catch (Exception e) {
            Session.logError(TAG, "PlayVoicemail Exception", e);
            AppContext.showError(activity, Strings.voicemailPlaybackError);
        }
    }


    /**
     * Stops a failure in refreshList from reaching the click handlers that call this.
     */
    protected void refreshScreen()
    {
        try {
            refreshList();
        }
        catch (Exception e) {
            Session.logError(TAG, "Exception updating screen", e);
        }
    }


    /**
     * Selects advert-type messages joined to their Adverts row whose CurrentBalance is zero or
     * below. Each refresh builds a new adapter. An empty result shows the no-adverts layout and
     * detaches the previous adapter. Before onCreateView the views are null, so the failure
     * is only logged.
     */
    public void refreshList() {
        try {

            // The helper is a singleton, and the writable handle is fetched again on every
            // refresh.
            databaseHelper = DatabaseHelper.getInstance();
            database = databaseHelper.getWritableDatabase();

            // A cross join filtered in WHERE: advert-type messages paired with their Adverts row
            // whose CurrentBalance is zero or below. The type code is concatenated into the SQL
            // text, so no arguments are bound.
            String sql = "SELECT * FROM Messages, Adverts WHERE "
                    + DatabaseHelper.joinNames("Messages",
                                               "Type") + "="
                    + MessageType.Advert.getCode() + " AND "
                    + DatabaseHelper.joinNames("Messages",
                                               "_id") + "="
                    + DatabaseHelper.joinNames("Adverts",
                                               "fMessageID")
            		+ " AND " +
            		DatabaseHelper.joinNames("Adverts", "CurrentBalance")
            		+ " <= 0"
                    		;

            Cursor messages = database.rawQuery(sql, null);

            // The new adapter is set before the old cursor is released, so the list never holds an
            // adapter with a closed cursor; changeCursor(null) closes that old cursor.
            if (messages.getCount() > 0) {
                noAdvertsLayout.setVisibility(View.GONE);
                AdvertsAdapter oldAdapter = adapter;
                adapter = new AdvertsAdapter(getActivity(), messages);
                listView.setAdapter(adapter);
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }
            } else {
                // No adapter takes ownership of an empty cursor, so it is closed here.
                messages.close();
                noAdvertsLayout.setVisibility(View.VISIBLE);
                listView.setAdapter(null);
                if (adapter != null) {
                    adapter.changeCursor(null);
                    adapter = null;
                }
            }
        } catch (Exception e) {
            Session.logError(TAG, "Messages Table error!", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views go into the static fields that refreshList and the playback task read.
        View view = inflater.inflate(ResourceIds.LayoutRes.consumed_adverts_fragment, container, false);
        listView = (ListView) view.findViewById(ResourceIds.IdRes.listViewAdverts);
        noAdvertsLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutNoAdverts);

        return view;
    }

    /**
     * Re-queries on every resume so each return to the fragment shows the current rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

}
