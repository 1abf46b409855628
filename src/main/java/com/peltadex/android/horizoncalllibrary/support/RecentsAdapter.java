/*
 * Turns a cursor of recent calls into an expandable list. Each group row shows one call with its
 * resolved contact name, number, time, call-type icon, photo and a new-item badge, and its child
 * row shows duration, units and data used with delete, view-contact, call and message buttons.
 * newGroupView and newChildView inflate the layouts and store a ViewHolder as the view tag, which
 * bindGroupView and bindChildView then read. getChildrenCursor supplies each group's children by
 * querying Recent_Calls for the group's _id. Contact ids and names go through Session caches, and
 * badge state is shared with DialpadFragment through its static lastDialTime.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactHistoryActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RecentsAdapter extends CursorTreeAdapter {

    /**
     * Tag for errors logged by openContactHistory; formatDate logs under its own literal tag
     * instead.
     */
    private static final String logTag = RecentsAdapter.class.getName();
    protected Activity activity;
    protected LayoutInflater inflater;

    /**
     * One holder type serves both row kinds: newGroupView fills the row, name, number, date, image
     * and badge fields, newChildView fills the duration, units, data, button and menu fields, and
     * the other fields stay null for that kind of view.
     */
    protected class ViewHolder {
        protected RelativeLayout row;
        protected ImageView contactImage;
        protected ImageView showOptionsImage;
        protected ImageView showContactImage;
        protected ImageView callTypeImage;
        protected LinearLayout displayNumberLayout;
        protected TextView phoneNumberText;
        protected TextView idText;
        protected TextView displayNameText;
        protected TextView dateTimeText;

        protected ImageView newBadgeImage;
        protected TextView badgeText;
        protected TextView durationText;
        protected TextView unitsText;
        protected TextView dataUsedText;

        protected Button deleteButton;
        protected Button viewContactButton;
        protected Button callButton;
        protected Button messageButton;

        protected RelativeLayout recentsMenuLayout;
    }

    /**
     * Static, so each new adapter overwrites them for all instances; they are set from resources
     * in the constructor and used for the call-type text colour.
     */
    protected static int blackColor;
    protected static int redColor;
    protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM H:mm",
            Locale.getDefault());
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm",
            Locale.getDefault());

    protected final TimeZone timeZone = TimeZone.getDefault();
    protected final Locale locale = Locale.getDefault();
    /**
     * Expects hyphens between the time parts because formatDate swaps colons for hyphens before
     * parsing; the default locale is fixed when the adapter is built.
     */
    protected final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",
            locale);

    /**
     * Holds the date under test in isSameDay; both calendars are reused across calls, so each call
     * overwrites them.
     */
    Calendar dateCalendar = Calendar.getInstance();
    /**
     * Set to the current time on each isSameDay call.
     */
    Calendar todayCalendar = Calendar.getInstance();


    /**
     * The context supplies the layout inflater and goes to CursorTreeAdapter with the group
     * cursor; the activity supplies colours, the clipboard and the context for contact photo
     * loading.
     */
    public RecentsAdapter(Activity iActivity, Context iContext, Cursor iCursor) {
        super(iCursor, iContext);

        activity = iActivity;
        inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        blackColor = activity.getResources().getColor(R.color.Black);
        redColor = activity.getResources().getColor(R.color.Red);
    }

	/**
	 * Packs the five values under ARG_ keys and starts ContactHistoryActivity from
	 * AppContext.currentActivity rather than from this adapter's activity; any exception, such as
	 * one from a null current activity, is logged and swallowed.
	 */
	private void openContactHistory(String aContactId, String aContactName, String aNumber, String aCallType, String aCallDateTime) {
		try {
			Bundle mBundle = new Bundle();
			mBundle.putString("ARG_CONTACT_ID", aContactId);
			mBundle.putString("ARG_CONTACT_NAME", aContactName);
			mBundle.putString("ARG_HISTORY_NUMBER", aNumber);
			mBundle.putString("ARG_HISTORY_TYPE", aCallType);
			mBundle.putString("ARG_HISTORY_DATE", aCallDateTime);
			Intent intent = new Intent(AppContext.currentActivity, ContactHistoryActivity.class);
			intent.putExtras(mBundle);
			AppContext.currentActivity.startActivity(intent);
		} catch (Exception ex) {
			Session.logError(logTag, "Error Selecting Contact", ex);
		}
	}
	
	/**
	 * Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives
	 * 3725/3600 = 1 hour, 125/60 = 2 minutes and 125%60 = 5 seconds, so "01:02:05". Hours are not
	 * capped, so 360000 gives "100:00:00".
	 */
	public String formatDuration(int duration) {
		String hoursStr;
		String minutesStr;
		String secondsStr;
		int hours;
		int minutes;
		int seconds;

		hours = duration / 3600;
		minutes = (duration % 3600) / 60;
		seconds = (duration % 3600) % 60;

		if (hours < 10) {
			hoursStr = "0" + hours;
		} else {
			hoursStr = "" + hours;
		}

		if (minutes < 10) {
			minutesStr = "0" + minutes;
		} else {
			minutesStr = "" + minutes;
		}

		if (seconds < 10) {
			secondsStr = "0" + seconds;
		} else {
			secondsStr = "" + seconds;
		}

		return hoursStr + ":" + minutesStr + ":" + secondsStr;
	}



    /**
     * Called from the child row's delete button with the row's _id; when Session reports the
     * deletion succeeded and an activity is set, the dial pad's recents list is refreshed so the
     * removed call disappears.
     */
    protected void dialNumber(String number) {
        if (Session.deleteRecentCall(number)) {

            if (activity != null) {
                DialpadFragment.refreshRecents();
            }
        }
    }

    /**
     * True only when era, year and day of year all match the current moment, using the default
     * calendar and time zone; a call at 23:59 the previous day gives false even one minute later.
     */
    protected boolean isSameDay(Date aDate) {

        boolean isToday = false;

        todayCalendar.setTimeInMillis(System.currentTimeMillis());
        dateCalendar.setTime(aDate);

        if (dateCalendar.get(Calendar.ERA) == todayCalendar.get(Calendar.ERA)) {
            if (dateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                if (dateCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {
                    isToday = true;
                }
            }
        }

        return isToday;
    }

    /**
     * Does nothing while a call is active. When disconnected it shows the not-connected message;
     * otherwise it flags the keyboard to hide and dials through a fresh DialpadFragment instance.
     */
    protected void callNumber(String number) {
        if (!Session.isInCall()) {
            if (!Session.isConnected()) {
                AppContext.showMessage(AppContext.notConnectedMessage);
            } else {
                DialpadFragment.keyboardHidePending = true;

                DialpadFragment dial = new DialpadFragment();
                dial.dial(number);
            }
        }
    }

    /**
     * Child cursor columns 0 to 4 are read by position and must stay in the order _id, Number,
     * Duration, Units, Data_Used that getChildrenCursor selects; Type and Date are found by name.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

        final ViewHolder tag = (ViewHolder) view.getTag();

        final String id = cursor.getString(0);
        final String number = cursor.getString(1);
        final int duration = cursor.getInt(2);
        final int units = cursor.getInt(3);
        final int dataUsed = cursor.getInt(4);
        final int typeIndex = cursor.getColumnIndex("Type");
        final int dateIndex = cursor.getColumnIndex("Date");
        final String cType = cursor.getString(typeIndex);
        final String cDate = cursor.getString(dateIndex);

        // A contactId above -1 decides below whether view-contact opens the history or adds a new
        // contact.
        final long contactId = Session.lookupContactId(number);
        final String displayName = Session.lookupContactName(number, false);

        String calculatedDuration = formatDuration(duration);
        // Units are divided by 100, so 250 shows as 2.5; data is divided by 1000 with integer
        // division, so 1999 shows as 1.
        double calculatedUnits = (double)units / 100;
        int calculatedDataUsed = dataUsed / 1000;

        // These plain values are overwritten below: units only when showUnits is on, and data
        // always, with a kB suffix.
        String units_string = ""+calculatedUnits;
        String datausage_String = ""+calculatedDataUsed;
        tag.unitsText.setText(units_string);
        tag.dataUsedText.setText(datausage_String);

        tag.durationText.setText(calculatedDuration);

        // With units off the view is GONE; with units on, a value of zero or less shows the
        // no-units text instead of a number.
        if (AppState.appSettings.showUnits == true) {
            tag.unitsText.setVisibility(View.VISIBLE);
            if(calculatedUnits > 0) {
                tag.unitsText.setText(calculatedUnits + " " + Strings.unitsLabel);
            } else {
                tag.unitsText.setText(Strings.noUnitsText);
            }
        } else {
            tag.unitsText.setVisibility(View.GONE);
        }

        tag.dataUsedText.setText(calculatedDataUsed+"kB");

        // Passes the record _id, not the number, so only this recent-call row is removed.
        tag.deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialNumber(id);
            }

        });

        tag.viewContactButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // A found contact opens its history with this call's type and date; otherwise the
                // number, formatted by AppState.numberFormatter, is offered as a new contact.
                if (contactId > -1) {
                    openContactHistory("" + contactId, displayName, number, cType, cDate);
                } else {
                    MessagesActivity.addContact(AppState.numberFormatter.formatNumber(number), AppContext.currentActivity);
                }
            }
        });

        tag.callButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set here as well because callNumber sets it only when connected and not in a
                // call.
                DialpadFragment.keyboardHidePending = true;

                callNumber(number);
            }

        });

        tag.messageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                messageNumber(number);
            }

        });
    }

    /**
     * Group cursor columns are read by fixed position (0 id, 1 Type, 2 Number, 3 Date, 7 group
     * count, 8 group numbers), so the group query must keep that column order.
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, final boolean isExpanded) {

        final ViewHolder tag = (ViewHolder) view.getTag();

        final long recordId = cursor.getLong(0);

        final int typeIndex = 1;
        final int numberIndex = 2;
        final int dateIndex = 3;
        final int groupCountIndex = 7;
        final int groupNumbersIndex = 8;

        final String cTypeDisplay = cursor.getString(typeIndex);
        final String cIndex = cursor.getString(numberIndex);
        String displayNumber = cursor.getString(numberIndex);
        String cDate = cursor.getString(dateIndex);
        int groupCount = cursor.getInt(groupCountIndex);
        String groupNumbers = cursor.getString(groupNumbersIndex);

        // Captured for the options toggle, which expands or collapses this group by its cursor
        // position.
        final int currentPosition = cursor.getPosition();

        tag.dateTimeText.setText(formatDate(cDate));

        // A leading "00" prefix becomes "+", so "0044..." becomes "+44...".
        if(displayNumber.startsWith("00")) {
            displayNumber = displayNumber.replaceFirst("00","+");
        }

        Long contactId;
        String displayName;
        // Group conversations take their name from Session and get contact id -1, so no contact
        // photo is fetched for them unless an account number matches.
        if (ConversationRecord.isGroup(displayNumber)) {
            displayName = Session.getConversationName(displayNumber);
            contactId = Long.valueOf(-1);
        } else {
            // Reduces the number to digits and back through the formatter. Long.valueOf drops
            // leading zeros, and the "00" check is repeated on the formatter's result. If the
            // digits don't parse as a long, for example when the digit string is empty or too
            // long, the number stays as it was.
            try {
                long check = Long.valueOf(Session.toNumericString(displayNumber));
                displayNumber = AppState.numberFormatter.fromNumeric(String.valueOf(check));
                if(displayNumber != null && displayNumber.startsWith("00")) {
                    displayNumber = displayNumber.replaceFirst("00","+");
                }
            } catch (NumberFormatException nfe) {


            }
            // Cache misses are looked up and stored, so later binds of the same number skip the
            // contact lookup; the name cache below works the same way.
            contactId = Session.getCachedContactId(displayNumber);
            if (contactId == null) {
                contactId = Session.lookupContactId(displayNumber);

                Session.contactIdCache.put(displayNumber, contactId);
            }

            displayName = Session.getCachedContactName(displayNumber);
            if (displayName == null) {

                displayName = Session.lookupContactName(displayNumber, false);
                Session.contactNameCache.put(displayNumber, displayName);
            }
        }

        // The number line is hidden when it matches the name ignoring case, or for numbers
        // starting with "+9990", which also show the hidden-number name below.
        if ((displayName.equalsIgnoreCase(displayNumber))||(displayNumber.startsWith("+9990"))) {
            tag.phoneNumberText.setVisibility(View.GONE);
        } else {
            tag.phoneNumberText.setVisibility(View.VISIBLE);
            tag.phoneNumberText.setText(displayNumber);
        }

        // Merged groups show their size, for example "Name (3)" when the count column is 3.
        if (groupCount > 1) {
            tag.displayNameText.setText(displayName + " ("+groupCount+")");
        } else {
            tag.displayNameText.setText(displayName);
        }

        if (displayNumber.startsWith("+9990")) {
            tag.displayNameText.setText(Strings.hiddenNumberName);
        }

        // Final copy of the normalised number for the row's click and long-click listeners.
        final String dialedNumber = displayNumber;
        // A photo is loaded in the background when a contact was found or Session has an account
        // number for it; in the second case the loader is still given contactId, which may be -1.
        // The image view gets a new tag on each bind.
        if ((contactId > -1)||(StringUtils.hasValue(Session.getAccountNumber(displayNumber)))) {
            //get their contact icon in a background thread
            tag.contactImage.setTag("R"+new Random(System.currentTimeMillis()));

            if (StringUtils.hasValue(displayNumber)) {
                try {
                    Long.parseLong(Session.getStaffId(displayNumber));
                } catch (Exception ex) {
                }
            }
            (new ContactPhotoLoader(activity, tag.contactImage)).execute(contactId);
        } else {

            // Otherwise the shared default avatar is shown directly.
            tag.contactImage.setImageBitmap(DialpadFragment.defaultAvatar);
        }

        tag.row.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DialpadFragment.keyboardHidePending = true;

                callNumber(dialedNumber);
            }
        });

        tag.row.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                // the touch is never consumed, so clicks and long clicks still fire
                if ( event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE ) {
                } else if ( event.getAction() == MotionEvent.ACTION_CANCEL ) {
                }
                return false;
            }
        } );

        // Copies the normalised number to the clipboard and returns true, which consumes the long
        // press so the row's click listener does not also dial.
        tag.row.setOnLongClickListener( new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(Strings.clipLabel, dialedNumber);
                clipboard.setPrimaryClip(clip);

                AppContext.showToast(activity,
                        R.string.Text_Number_Copied);


                return true;
            }

        });

        final String nameCopy = displayName;
        final Long contactIdCopy = contactId;
        // Opens the history when the name has a valid staff id or Session finds a contact by that
        // name; otherwise offers to add the name as a new contact.
        tag.contactImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StringUtils.isValid(Session.getStaffId(nameCopy))) {
                    openContactHistory(String.valueOf(contactIdCopy), nameCopy, cIndex, cTypeDisplay, cDate);
                } else {
                        if(Session.contactExists(AppContext.getContext(), nameCopy)){
                            openContactHistory(String.valueOf(contactIdCopy), nameCopy, cIndex, cTypeDisplay, cDate);
                        } else {
                            MessagesActivity.addContact(nameCopy, AppContext.currentActivity);
                        }
                }
            }
        });


        Session.getStaffId(displayNumber);
        // Walks four parents up from the icon to the list, so this depends on the view nesting of
        // the group layout. isExpanded and the position are those from bind time, so the toggle
        // follows the state at the last bind; both badges are hidden after it.
        tag.showOptionsImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final PatchedExpandableListView mListView = (PatchedExpandableListView)
                        ((View)(((View)(((View)(v.getParent())).getParent())).getParent())).getParent();



                if (!isExpanded) {
                    mListView.expandGroup(currentPosition);
                } else {
                    mListView.collapseGroup(currentPosition);
                }

                DialpadFragment.onMenuAction(26);

                tag.newBadgeImage.setVisibility(View.GONE);
                tag.badgeText.setVisibility(View.GONE);

            }
        });

        // The badge goes to the first group bound while lastDialTime is -1, and that group's id is
        // then recorded. Later binds show the badge only for that same record and hide it on every
        // other row.
        if ((DialpadFragment.lastDialTime == -1)||(recordId == DialpadFragment.lastDialTime)) {
            AppContext.UpdateNewItemBadges(tag.newBadgeImage);
            AppContext.UpdateNewItemBadges(tag.badgeText);
            DialpadFragment.lastDialTime = recordId;
        } else {

            tag.newBadgeImage.setVisibility(View.GONE);
            tag.badgeText.setVisibility(View.GONE);
        }

        // A valid staff id with a known contact opens the history; every other case offers to add
        // the name as a new contact.
        tag.showContactImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String cStaffId = Session.getStaffId(nameCopy);

                if (StringUtils.isValid(cStaffId)) {
        	        if (contactIdCopy > -1) {
        	        	openContactHistory(String.valueOf(contactIdCopy), nameCopy, cIndex, cTypeDisplay, cDate);
        	        } else {
                    	MessagesActivity.addContact(nameCopy, AppContext.currentActivity);
                    }
                } else {
                	MessagesActivity.addContact(nameCopy, AppContext.currentActivity);
                }
            }
        });

        // Missed calls show in red and the other known types in black; a type matching none of the
        // four leaves the icon and colour from the view's previous bind.
        if (cTypeDisplay.compareTo(CallType.DIALLED.getText()) == 0) {
            tag.callTypeImage.setImageResource(R.drawable.recent_outbound);
            tag.displayNameText.setTextColor(blackColor);
        } else if (cTypeDisplay.compareTo(CallType.ANSWERED.getText()) == 0) {
            tag.callTypeImage.setImageResource(R.drawable.recent_inbound);
            tag.displayNameText.setTextColor(blackColor);
        } else if (cTypeDisplay.compareTo(CallType.MISSED.getText()) == 0) {
            tag.callTypeImage.setImageResource(R.drawable.recent_missed);
            tag.displayNameText.setTextColor(redColor);
        } else if (cTypeDisplay.compareTo(CallType.MISSED_OUTBOUND.getText()) == 0) {
            tag.callTypeImage.setImageResource(R.drawable.recent_missed_outbound);
            tag.displayNameText.setTextColor(blackColor);
        }
    }

    /**
     * Same in-call and connection checks as callNumber; the message action starts only if
     * handleSpecialNumber returns false.
     */
    protected void messageNumber(String number) {
        if (!Session.isInCall()) {
            if (!Session.isConnected()) {
                AppContext.showMessage(AppContext.notConnectedMessage);
            } else if (!AppContext.handleSpecialNumber(activity, number, 2)) {
                AppContext.startAction(number, ActionType.MESSAGE, null, null);
            }
        }
    }

    //get a date in a recents-specific format
    protected String formatDate(String rawDate) {
        String formattedDate;

        try {
            // Colons become hyphens to fit isoDateFormat, so a time stored as hh:mm:ss parses.
            rawDate = rawDate.replace(":", "-");

            Date calendarDate = isoDateFormat.parse(rawDate);

            //if this date is today just show the time.
            //otherwise show the date
            if (isSameDay(calendarDate) == false) {
                // The default zone's offset at that instant is added to the epoch value before
                // formatting, so the shown time is the parsed clock time shifted by that offset.
                // Today's calls show only the time; older ones also show the abbreviated date.
                long time = calendarDate.getTime();
                formattedDate = DateUtils.formatDateTime(Session.getAppContext(), time
                        + timeZone.getOffset(time), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                long time = calendarDate.getTime();
                formattedDate = DateUtils.formatDateTime(Session.getAppContext(), time
                        + timeZone.getOffset(time), DateUtils.FORMAT_SHOW_TIME);
            }
        } catch (Exception ex) {
            // Any failure, including a null input, returns rawDate as it stands, with its colons
            // already turned into hyphens if the replace ran.
            formattedDate = rawDate;
            Session.logDebug("VoicemailsAdapter", "Bad Date");
        }

        return formattedDate;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        String id;
        String number;
        String cDate;
        String cType;

        // Unlike in bindGroupView, these columns are found by name.
        int idIndex = groupCursor.getColumnIndex("_id");
        int cTypeIndex = groupCursor.getColumnIndex("Type");
        int cNumberIndex = groupCursor.getColumnIndex("Number");
        int cDateIndex = groupCursor.getColumnIndex("Date");

        id = groupCursor.getString(idIndex);
        cType = groupCursor.getString(cTypeIndex);
        number = groupCursor.getString(cNumberIndex);
        cDate = groupCursor.getString(cDateIndex);

        String[] selectionArgs = new String[] {
                '%' + number + '%',
                cType
        };

        // Selects the Recent_Calls rows with this group's _id, in the column order that
        // bindChildView reads by position; the id is concatenated into the SQL text.
        Cursor dbCursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT _id, Number, Duration, Units, Data_Used, Type, Date FROM Recent_Calls" +
                        " WHERE _id=" + id, null);

        return dbCursor;
    }

    /**
     * Inflates the options row and fills only the child fields of a ViewHolder, which
     * bindChildView reads back from the tag.
     */
    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.recents_options_listitem, parent, false);

        //create our view holders
        final ViewHolder tag = new ViewHolder();

        tag.recentsMenuLayout 	= (RelativeLayout) view.findViewById(R.id.relativeLayoutRecentsMenu);
        tag.durationText        = (TextView) view.findViewById(R.id.textViewDuration);
        tag.unitsText           = (TextView) view.findViewById(R.id.textViewUnits);
        tag.dataUsedText        = (TextView) view.findViewById(R.id.textViewDataUsed);
        tag.viewContactButton 	= (Button) view.findViewById(R.id.buttonViewContact);
        tag.deleteButton 		= (Button) view.findViewById(R.id.buttonDelete);
        tag.callButton 			= (Button) view.findViewById(R.id.buttonCall);
        tag.messageButton 		= (Button) view.findViewById(R.id.buttonMessage);

        view.setTag(tag);

        return view;
    }

    /**
     * Inflates the call row and fills the group fields that bindGroupView needs, including both
     * badge views.
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.recents_listitem, parent, false);

        //create our view holders
        final ViewHolder tag = new ViewHolder();

        tag.row                 = (RelativeLayout) view.findViewById(R.id.relativeLayoutRecentRow);               //layout for entire row
        tag.idText              = (TextView) view.findViewById(R.id.textViewId);
        tag.displayNameText     = (TextView) view.findViewById(R.id.textViewDisplayName);   //contact name
        tag.callTypeImage       = (ImageView) view.findViewById(R.id.imageViewCallType);          //call direction image
        tag.displayNumberLayout = (LinearLayout) view.findViewById(R.id.linearLayoutDisplayNumber);
        tag.phoneNumberText     = (TextView) view.findViewById(R.id.textViewPhoneNumber);     //phone number display
        tag.dateTimeText        = (TextView) view.findViewById(R.id.textViewDateTime);   //call time display
        tag.contactImage        = (ImageView) view.findViewById(R.id.imageViewContact);           //contact icon
        tag.showOptionsImage    = (ImageView) view.findViewById(R.id.imageViewShowOptions);
        tag.showContactImage    = (ImageView) view.findViewById(R.id.imageViewShowContact);

        tag.newBadgeImage       = (ImageView) view.findViewById(R.id.imageViewShowOptionsBadgeNew);
        tag.badgeText           = (TextView) view.findViewById(R.id.imageViewShowOptionsBadge);

        //associate this tag with the row view
        view.setTag(tag);

        return view;
    }

}
