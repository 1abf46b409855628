/*
 * Shows the user's conversations as an expandable list in which each group row is a chat read from
 * the Chats and Groups tables, with its latest message pulled in by correlated subqueries, and
 * each child row holds action buttons for that conversation. queryConversations builds the SQL and
 * stores the result in the shared static cursor, which populateList or refreshScreen then hand to
 * ConversationsAdapter. The adapter's bindGroupView turns the cursor columns into the name,
 * avatar, date, delivery icon and preview text of each row. Views, cursor, adapter and activity
 * are static fields filled in onCreate and onCreateView, so the static helpers work only after
 * those have run. A search box re-runs the query on every edit and onResume rebuilds the list,
 * while onPause and onStop close the cursor and onStop also drops the adapter.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.SecureConversationDialog;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.TabOrder;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * All view, cursor and adapter fields below are static, so every instance of this fragment shares
 * them and the most recent onCreateView decides which views the static helpers touch.
 */
public class ConversationsFragment extends StatisticsListFragment {
    private static final String TAG = ConversationsFragment.class.getName();
    /**
     * queryConversations and buildMatchingGroupsClause re-fetch these handles on each call;
     * countChats uses the database exactly as the last of those calls left it.
     */
    protected static DatabaseHelper databaseHelper = null;
    protected static SQLiteDatabase database = null;
    /**
     * Shared result of the latest conversation query, reassigned by every queryConversations call
     * and closed in onPause and onStop. refreshScreen and the banner ad listener read its row
     * count to decide what is visible.
     */
    protected static Cursor cursor = null;
    /**
     * Null until populateList finds rows, and set back to null in onStop. While it is null,
     * refreshScreen and the search watcher do not re-query.
     */
    protected static ConversationsAdapter adapter = null;
    protected static Activity activity = null;
    protected static AudioManager audioManager;
    protected static LinearLayout searchLayout = null;
    protected static LinearLayout optionsLayout = null;
    protected static RelativeLayout noConversationsLayout = null;
    protected static TextView noSearchResultsView = null;
    protected static PatchedExpandableListView conversationList = null;
    protected static TextView newMessagesView = null;
    protected static TextView titleView = null;
    protected static ToggleButton settingsToggle = null;
    protected static ToggleButton searchToggle = null;
    protected static Button addGroupButton = null;
    protected static Button markAsReadButton = null;
    protected static Button deleteButton = null;
    protected static Button privacyButton = null;
    protected static LinearLayout filterLayout = null;
    protected static EditText filterEditText = null;
    protected static Button clearSearchButton = null;
    protected static Button cancelSearchButton = null;
    protected static PlaybackTask playbackTask = null;
    protected static String searchFilter = "";
    protected static ImageView settingsBadgeNew = null;
    protected static TextView settingsBadge = null;
    protected static ImageView addGroupBadgeNew = null;
    protected static TextView addGroupBadge = null;
    /**
     * GroupID of the one conversation row allowed to show the options badges. It is -1 until the
     * first eligible row is bound, and that row then claims it. Being static, it survives adapter
     * and fragment recreation.
     */
    private static int lastExpandedGroupId = -1;

    static {
        activityType = "I1";
    }

    /**
     * Tail of a correlated subquery: for the outer Chats row it reads Messages rows with the same
     * GroupID, newest Date first, and keeps one. Each select constant below puts one Messages
     * column in front of it, so each yields a single value, or NULL for a chat with no messages.
     */
    protected static final String fromLatestMessage = " FROM Messages WHERE "
            + DatabaseHelper.joinNames("Messages", "GroupID")
            + "=" + DatabaseHelper.joinNames("Chats", "GroupID")
            + " ORDER BY "
            + DatabaseHelper.joinNames("Messages", "Date")
            + " DESC LIMIT 1";
    protected static final String selectLastMessage = "SELECT " + DatabaseHelper.joinNames("Messages", "Message") + fromLatestMessage;
    protected static final String selectLastType = "SELECT " + DatabaseHelper.joinNames("Messages", "Type") + fromLatestMessage;
    protected static final String selectLastId = "SELECT " + DatabaseHelper.joinNames("Messages", "_id") + fromLatestMessage;
    protected static final String selectLastDirection = "SELECT " + DatabaseHelper.joinNames("Messages", "Direction") + fromLatestMessage;
    protected static final String selectLastIsNew = "SELECT " + DatabaseHelper.joinNames("Messages", "Is_New") + fromLatestMessage;
    protected static final String selectLastStatus = "SELECT " + DatabaseHelper.joinNames("Messages", "Status") + fromLatestMessage;
    protected static final String selectLastReference = "SELECT " + DatabaseHelper.joinNames("Messages", "Reference") + fromLatestMessage;
    protected static final String selectLastAckCount = "SELECT " + DatabaseHelper.joinNames("Messages", "AckCount") + fromLatestMessage;
    /**
     * Eight scalar subqueries, each followed by ", " (the last one included) so that the next
     * column can follow directly. In the conversation queries they fill result columns 10 to 17 in
     * the order Message, Type, _id, Direction, Is_New, Status, Reference, AckCount. bindGroupView
     * reads them by those indices, so reordering them here shifts every later index.
     */
    protected static final String allLastMessageColumns = "(" + selectLastMessage + "), "
            + "(" + selectLastType + "), "
            + "(" + selectLastId + "), "
            + "(" + selectLastDirection + "), "
            + "(" + selectLastIsNew + "), "
            + "(" + selectLastStatus + "), "
            + "(" + selectLastReference + "), "
            + "(" + selectLastAckCount + "), ";

    /**
     * Localized labels loaded in onCreate. They are static so that DeleteConversationTask, a
     * static nested class, can read deleteText, and they stay null until the first onCreate.
     */
    public static String deleteConversationText;
    public static String deleteText;
    public static String cancelText;
    public static String callText;

    protected LayoutInflater inflater;

    /**
     * Decoded once in onCreate and kept across fragment instances; bindGroupView chooses among
     * them for each row.
     */
    protected static Bitmap defaultAvatar = null;
    protected static Bitmap defaultGroupAvatar = null;
    protected static Bitmap defaultEmailAvatar = null;
    protected static Bitmap appUserIcon = null;
    protected static Bitmap customerServiceAvatar = null;

    /**
     * Assigned only when ShowGoogleAds is on. Otherwise they stay null, and the null check in
     * refreshScreen skips the banner.
     */
    private static AdView bannerAd;
    private static NativeExpressAdView nativeAd;

    /**
     * Voicemail player that mirrors playback into one child row of conversationList, located by
     * groupPosition and childPosition. The AsyncTask-style callbacks map as follows: onPreExecute
     * turns the speakerphone on, onProgressUpdate goes to updatePlayback, and onPostExecute goes
     * to finishPlayback.
     */
    protected class PlaybackTask extends VoicemailPlayer {
        protected int groupPosition;
        protected int childPosition;
        protected int progress;
        protected int messageId;
        protected int callIdentifier;

        /**
         * Used only by resetProgressView to call formatDuration. The constructor does not assign
         * it, so it must be set before playback finishes.
         */
        ConversationsFragment fragment;

        /**
         * Order of steps: stopPlayback2 clears the session playback state, resetProgressView puts
         * the row back to its idle look, and reloadConversations re-queries the list. Turning the
         * speakerphone off undoes onPreExecute.
         */
        protected void finishPlayback(Boolean success) {
          stopPlayback2();
          resetProgressView();
          reloadConversations();
          if (audioManager != null) {
              audioManager.setSpeakerphoneOn(false);
          }
        }

        /**
         * Only the first published value is used, as the progress bar position; an empty array
         * would throw.
         */
        protected void updatePlayback(Integer... values) {
                this.progress = values[0];
                this.updateProgressView();

        }

        @Override
        protected void onPostExecute(Object param) {
            finishPlayback((Boolean)param);
        }

        /**
         * The speakerphone is switched on only for the length of playback, and finishPlayback
         * switches it off again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (audioManager != null){
                audioManager.setSpeakerphoneOn(true);
            }
        }

        /**
         * The published values are cast to Integer[], so publishing values of any other type would
         * throw here.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            updatePlayback((Integer[]) values);
        }

        /**
         * Builds visible profiles for the play-time text and the progress bar, and lets
         * ListViewUpdater apply them to the child at groupPosition and childPosition, so only that
         * row changes and the list is not rebound.
         */
        public void updateProgressView() {
            ArrayList<BaseViewProfile> prefList = new ArrayList<BaseViewProfile>();
            prefList.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime, View.VISIBLE, elapsedTime()));
            prefList.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback, View.VISIBLE, progress));
            ListViewUpdater.updateChild(this.volume, conversationList, groupPosition, childPosition, prefList);
        }

        /**
         * After playback the time text shows the total length through formatDuration (42 gives "42
         * secs", 0 gives an empty string). The bar becomes INVISIBLE, which keeps its space in the
         * layout.
         */
        public void resetProgressView()
        {
            ArrayList<BaseViewProfile> prefList = new ArrayList<BaseViewProfile>();
            prefList.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime, View.VISIBLE, fragment.formatDuration(durationSeconds)));
            prefList.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback, View.INVISIBLE));
            ListViewUpdater.updateChild(this.volume, conversationList, groupPosition, childPosition, prefList);
        }

        /**
         * Clears the message's new flag only when rate is 0 and repeat is true. In every case it
         * writes -1 into the session's progress and state for callIdentifier.
         */
        public void stopPlayback2() {
            if (rate == 0 && repeat == true) {
                Session.setMessageNew(messageId, false);
            }
            Session.setPlaybackProgress(callIdentifier, -1);
            Session.setPlaybackState(callIdentifier, -1);
        }

        /**
         * Wall-clock time since startTime as mm:ss, with minutes wrapping at 60. For example,
         * 125000 ms gives 2 minutes and 5 seconds, "02:05", and 3700000 ms gives 61 minutes
         * wrapped to 1, "01:40".
         */
        protected String elapsedTime() {
            long elapsed = System.currentTimeMillis() - startTime;
            int seconds = (int)(elapsed / 1000) % 60;
            int minutes = (int)(elapsed / (60 * 1000) % 60);

            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }

        /**
         * Passes zeros, false and null to VoicemailPlayer, so every playback field starts at its
         * default here.
         */
        protected PlaybackTask() {
            super(0, 0, false, 0, null);
        }

    }

    protected void refreshUserState() {
        if (Session.limitedMode == true) {

        }
    }

    /**
     * Returns true while the filter bar exists and is VISIBLE or INVISIBLE; null (before
     * onCreateView) or GONE counts as hidden.
     */
    public static boolean isFilterVisible() {
        boolean visible = false;
        if (filterLayout != null && filterLayout.getVisibility() != View.GONE) {
            visible = true;
        }
        return visible;
    }

    /**
     * AppContext updates each of the four toolbar badge views. notifyDataSetChanged then rebinds
     * the rows so the per-row option badges set in bindGroupView update as well. adapter is null
     * after onStop or when the list was empty.
     */
    public static void refreshBadges() {
        AppContext.UpdateNewItemBadges(settingsBadgeNew);
        AppContext.UpdateNewItemBadges(settingsBadge);
        AppContext.UpdateNewItemBadges(addGroupBadgeNew);
        AppContext.UpdateNewItemBadges(addGroupBadge);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static entry point used by the playback task, the delete dialog and the child-row buttons.
     * It passes false, so refreshScreen runs the query that follows the search box.
     */
    public static void reloadConversations() {
        refreshScreen(false);
    }

    /**
     * 22 hides the settings badges and 23 the add-group badges. Any other id, such as the 24 sent
     * from a row's options frame, hides nothing here. Session.markFeatureSeen runs for every id.
     */
    private void hideBadge(int activityId) {
        switch (activityId) {
            case 22: {
                settingsBadgeNew.setVisibility(View.GONE);
                settingsBadge.setVisibility(View.GONE);
                break;
            }
            case 23: {
                addGroupBadgeNew.setVisibility(View.GONE);
                addGroupBadge.setVisibility(View.GONE);
                break;
            }
        }
        Session.markFeatureSeen(activityId);
    }

    /**
     * Forces the soft keyboard open against the filter field's window, then notifies AppContext.
     * It needs activity, which onCreate sets.
     */
    protected static void showKeyboard() {
        if (filterEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(filterEditText.getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
            AppContext.onKeyboardShown();
        }
    }

    /**
     * Hides the keyboard using the filter field's token and notifies AppContext. Before
     * onCreateView it does nothing.
     */
    protected static void hideKeyboard() {
        if (filterEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            AppContext.onKeyboardHidden();
        }
    }

    protected static void showOptions() {
        AppContext.showOptions(settingsToggle, optionsLayout, titleView);
    }

    protected static void hideOptions() {
        AppContext.hideOptions(settingsToggle, optionsLayout, titleView);
    }

    /**
     * Does nothing until onCreateView has set optionsLayout. The choice between the two calls
     * depends only on whether the panel is VISIBLE.
     */
    protected static void toggleOptions() {
        if (optionsLayout != null) {
            if (optionsLayout.getVisibility() == View.VISIBLE) {
                showOptions();
            } else {
                hideOptions();
            }
        }
    }

    /**
     * When the search bar is hidden it opens it: both layouts become visible, the field gets focus
     * and the keyboard is shown. Otherwise it closes the bar. It returns true only when the bar
     * opened. Unlike isFilterVisible, it dereferences the layouts directly, so it needs
     * onCreateView to have run.
     */
    public static boolean toggleSearch() {
        boolean toggledOn = false;
        if (!isFilterVisible()) {
            searchLayout.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
            filterEditText.requestFocus();
            showKeyboard();
            toggledOn = true;
        } else {
            hideKeyboard();
            searchLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
        }
        return toggledOn;
    }

    /**
     * Setting empty text fires the filter's TextWatcher, which hides the clear button and, when an
     * adapter exists, re-queries all conversations.
     */
    public static void clearFilter() {
        filterEditText.setText("");
    }

    /**
     * Re-runs the query into the shared cursor and swaps it into the live adapter. On zero rows it
     * switches to the empty-state layout and hides the banner. When rows exist it leaves
     * visibility as it was, so only populateList shows a hidden list again. Any exception, such as
     * a view that is still null, is logged and not rethrown.
     */
    private static void refreshScreen(boolean onCreate) {
        try {
            if (activity != null) {
                if (adapter != null) {
                    // The second argument is a fixed literal; the search text itself is read from
                    // filterEditText inside queryConversations.
                    queryConversations(onCreate, " GroupID=-1 AND ");
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                }
                if (cursor == null || cursor.getCount() == 0) {
                    conversationList.setVisibility(View.GONE);
                    noConversationsLayout.setVisibility(View.VISIBLE);
                    noSearchResultsView.setVisibility(View.GONE);
                    if (bannerAd != null) {
                        bannerAd.setVisibility(View.GONE);
                    }
                }
                AppContext.refreshTabBadges();
            }
        } catch (Exception e) {
            Session.logError(TAG, "Exception updating screen", e);
        }
    }

    /**
     * Finds every GroupID with a message that contains searchString, using lower() on both sides
     * so case is ignored, and returns a fragment meant to go right after WHERE. Groups 4 and 7
     * give " (GroupID=4 OR GroupID=7) AND ". No match gives " GroupID=-1 AND ", which keeps only
     * chats whose GroupID is -1.
     */
    protected static String buildMatchingGroupsClause(String searchString) {
        databaseHelper = DatabaseHelper.getInstance();
        database = databaseHelper.getWritableDatabase();
        Cursor tempCursor;
        String filterClause = "SELECT DISTINCT GroupID FROM Messages WHERE lower(Message) LIKE lower(?)";
        // The text is bound as a parameter wrapped in % on both sides, so % or _ typed by the user
        // still act as LIKE wildcards.
        tempCursor = database.rawQuery(filterClause, new String[] { "%" + searchString + "%" });
        String result = " (";
        int count = tempCursor.getCount();
        if (count == 0) {
            result = " GroupID=-1 AND ";
        } else {
            for (int x = 0; x < count; x++) {
                String append = "";
                // The cursor starts before the first row, so the first moveToNext lands on row 0
                // and x stays equal to the row index.
                tempCursor.moveToNext();
                append = "GroupID=" + tempCursor.getInt(0);
                // The last id closes the parenthesis and adds the trailing AND; earlier ids are
                // joined with OR.
                if (x == (count - 1)) {
                    result = result + append + ") AND ";
                } else {
                    result = result + append + " OR ";
                }
            }
        }
        tempCursor.close();
        return result;
    }

    public void openCreateGroup() {
        Intent createGroupIntent = new Intent(getActivity(), CreateGroupActivity.class);
        startActivity(createGroupIntent);
    }

    /**
     * Every branch selects the same twenty columns in the same order and sorts by Chats.Date,
     * newest first. With sync, it returns the chats of users whose Number equals the stored
     * UserExt and whose PrettyName is non-empty. Without sync and with empty search text, it
     * returns every chat joined to its group. Otherwise it applies the matching-groups fragment
     * plus the UserExt condition. The result replaces the static cursor.
     */
    protected static void queryConversations(boolean sync, String filter) {
        databaseHelper = DatabaseHelper.getInstance();
        database = databaseHelper.getWritableDatabase();
        String query = "";
        // filterEditText is dereferenced on every call, so this throws if called before
        // onCreateView has run.
        String filterValue = filterEditText.getText().toString();
        if (sync) {
            // Column order: 0 UserID, 1 GroupID, 2 Date, 3 NewTextMessages, 4 NewVoicemails, 5
            // UnsentMessages, 6 UseSMS, 7 FromLabel, 8 Groups._id, 9 Groups.Number, 10 to 17 the
            // latest-message subqueries, 18 PrettyName, 19 LatestSeenReceived.
            query = "SELECT " + DatabaseHelper.joinNames("Chats", "UserID")
                    + ", " + DatabaseHelper.joinNames("Chats", "GroupID")
                    + ", " + DatabaseHelper.joinNames("Chats", "Date")
                    + ", " + DatabaseHelper.joinNames("Chats", "NewTextMessages")
                    + ", " + DatabaseHelper.joinNames("Chats", "NewVoicemails")
                    + ", " + DatabaseHelper.joinNames("Chats", "UnsentMessages")
                    + ", " + DatabaseHelper.joinNames("Chats", "UseSMS")
                    + ", " + DatabaseHelper.joinNames("Chats", "FromLabel")
                    + ", " + DatabaseHelper.joinNames("Groups", "_id")
                    + ", " + DatabaseHelper.joinNames("Groups", "Number") + ", "
                    + allLastMessageColumns
                    + DatabaseHelper.joinNames("Chats", "PrettyName")
                    + ", " + DatabaseHelper.joinNames("Chats", "LatestSeenReceived")
                    + " FROM Chats, Groups"
                    + " WHERE "
                    + DatabaseHelper.joinNames("Chats", "UserID") + " IN"
                    + " (SELECT _id FROM Users WHERE Number="
                    + Settings2.getLong(SettingKey.UserExt) + ")"
                    + " AND "
                    + DatabaseHelper.joinNames("Chats", "PrettyName") + "!=''"
                    + " AND " + DatabaseHelper.joinNames("Chats", "GroupID") + "="
                    + DatabaseHelper.joinNames("Groups", "_id")
                    + " ORDER BY " + DatabaseHelper.joinNames("Chats", "Date") + " DESC;";
        }
        else {
            // Empty search text takes this branch, which has no UserExt condition, unlike the
            // other two branches.
            if ((filterValue != null) && (filterValue.equalsIgnoreCase(""))) {
                query = "SELECT "
                        + DatabaseHelper.joinNames("Chats", "UserID")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "GroupID")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "Date")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "NewTextMessages")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "NewVoicemails")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "UnsentMessages")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "UseSMS")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "FromLabel")
                        + ", "
                        + DatabaseHelper.joinNames("Groups", "_id")
                        + ", "
                        + DatabaseHelper.joinNames("Groups", "Number") + ", "
                        + allLastMessageColumns
                        + DatabaseHelper.joinNames("Chats", "PrettyName")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "LatestSeenReceived")
                        + " FROM Chats"
                        + ", "
                        + "Groups"
                        + " WHERE "
                        + DatabaseHelper.joinNames("Chats", "GroupID")
                        + "="
                        + DatabaseHelper.joinNames("Groups", "_id")
                        + " ORDER BY "
                        + DatabaseHelper.joinNames("Chats", "Date") + " DESC;";
            } else {
                // The fragment ends in "AND ", so it is placed directly before the next condition.
                String matchingGroups = buildMatchingGroupsClause(filterValue);
                query = "SELECT "
                        + DatabaseHelper.joinNames("Chats", "UserID")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "GroupID")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "Date")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "NewTextMessages")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "NewVoicemails")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "UnsentMessages")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "UseSMS")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "FromLabel")
                        + ", "
                        + DatabaseHelper.joinNames("Groups", "_id")
                        + ", "
                        + DatabaseHelper.joinNames("Groups", "Number") + ", "
                        + allLastMessageColumns
                        + DatabaseHelper.joinNames("Chats", "PrettyName")
                        + ", "
                        + DatabaseHelper.joinNames("Chats", "LatestSeenReceived")
                        + " FROM Chats, "
                        + "Groups"
                        + " WHERE "
                        + matchingGroups
                        + DatabaseHelper.joinNames("Chats", "UserID") + " IN"
                        + " (SELECT _id"
                        + " FROM Users"
                        + " WHERE "
                        + "Number=" + Settings2.getLong(SettingKey.UserExt)
                        + ")"
                        + " AND "
                        + DatabaseHelper.joinNames("Chats", "GroupID")
                        + "="
                        + DatabaseHelper.joinNames("Groups", "_id")
                        + " ORDER BY "
                        + DatabaseHelper.joinNames("Chats", "Date") + " DESC;";
            }
        }

        // No bind arguments are passed; the dynamic parts are the stored UserExt number and the
        // GroupID list built from integers.
        cursor = database.rawQuery( query, null);
    }

    /**
     * Positive seconds become "N secs" (7 gives "7 secs"); zero or negative values give an empty
     * string.
     */
    protected String formatDuration(int duration) {
        String result = "";
        if (duration > 0) {
            result = duration + " secs";
        }
        return result;
    }

    /**
     * Counts every Chats row regardless of user or search. It uses the static database left by the
     * latest queryConversations, so it must run after one. Count(*) always returns one row, so
     * moveToFirst succeeds.
     */
    protected static int countChats() {
        int result = 0;
        Cursor tempCursor = database.rawQuery("SELECT Count(*) FROM Chats", null);
        tempCursor.moveToFirst();
        result = tempCursor.getInt(0);
        tempCursor.close();
        return result;
    }

    /**
     * Full rebuild, reached from onResume. It detaches the adapter, re-queries, and then either
     * shows an empty state or creates a fresh ConversationsAdapter over the new cursor. Unlike
     * refreshScreen, it also makes the list visible again when rows exist. Errors are logged, and
     * the elapsed milliseconds go to the debug log.
     */
    protected void populateList(boolean onCreate) {
        long start = System.currentTimeMillis();
        try {
            // Detaching first means the list never binds rows from the previous cursor, which
            // onPause or onStop may already have closed.
            conversationList.setAdapter((BaseExpandableListAdapter) null);
            queryConversations(onCreate, " GroupID=-1 AND ");
            if ((cursor == null || cursor.getCount() == 0)) {
                conversationList.setVisibility(View.GONE);

                int chatCount = countChats();
                // Both sides of this comparison are the same literal, so the branch depends only
                // on chatCount. If chats exist but none was returned, the no-results text shows;
                // if the Chats table is empty, the no-conversations layout shows.
                if (" GroupID=-1 AND ".equalsIgnoreCase(" GroupID=-1 AND ")
                        && (chatCount != 0)) {
                    noConversationsLayout.setVisibility(View.GONE);
                    noSearchResultsView.setVisibility(View.VISIBLE);
                } else {
                    noConversationsLayout.setVisibility(View.VISIBLE);
                    noSearchResultsView.setVisibility(View.GONE);
                }
            } else {
                conversationList.setVisibility(View.VISIBLE);
                noConversationsLayout.setVisibility(View.GONE);
                noSearchResultsView.setVisibility(View.GONE);
                adapter = new ConversationsAdapter(activity, cursor);
                conversationList.setAdapter(adapter);
                // Keeps only one group expanded at a time
                conversationList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    // Position of the group this listener last expanded, or -1 before any
                    // expansion.
                    int expandedGroup = -1;

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        if (expandedGroup != groupPosition) {
                            conversationList.collapseGroup(expandedGroup);
                        }
                        expandedGroup = groupPosition;
                    }
                });
            }
        } catch (Exception e) {
            Session.logError(TAG, "Messages Table error!", e);
        }
        long finish = System.currentTimeMillis();
        Session.logDebug(TAG, "Adapter total execution time: " + (finish - start) + "ms");

    }

    /**
     * Stores the hosting activity in the static field that the static helpers and PlaybackTask
     * rely on, decodes the shared bitmaps if they are not yet cached, and loads the labels.
     */
    @Override
    public void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        activity = this.getActivity();

        // Three of the defaults pass through Session.toAvatar; the app-user icon and the
        // customer-service avatar are used as decoded.
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory
                    .decodeResource(getResources(), ResourceIds.DrawableRes.default_avatar);
            defaultAvatar = Session.toAvatar(defaultAvatar);
        }

        if (defaultGroupAvatar == null) {
            defaultGroupAvatar = BitmapFactory.decodeResource(getResources(),
                    ResourceIds.DrawableRes.default_group_avatar);

            defaultGroupAvatar = Session.toAvatar(defaultGroupAvatar);
        }

        if (defaultEmailAvatar == null) {
            defaultEmailAvatar = BitmapFactory.decodeResource(getResources(),
                    ResourceIds.DrawableRes.default_avatar_email);

            defaultEmailAvatar = Session.toAvatar(defaultEmailAvatar);
        }

        if (appUserIcon == null) {
                appUserIcon = BitmapFactory.decodeResource(getResources(),
                        ResourceIds.DrawableRes.icon_app_user);
        }

        if (customerServiceAvatar == null) {
            customerServiceAvatar = BitmapFactory.decodeResource(getResources(),
                    ResourceIds.DrawableRes.customer_service_avatar);
        }

        // Re-read on every onCreate rather than cached behind a null check like the bitmaps.
        deleteConversationText = getResources().getString(ResourceIds.StringRes.Text_Delete_Conversation);
        deleteText = getResources().getString(ResourceIds.StringRes.Text_Delete);
        cancelText = getResources().getString(ResourceIds.StringRes.Text_Cancel);
        callText = getResources().getString(ResourceIds.StringRes.Text_Call);
    }

    /**
     * Inflates the layout, stores each view in its static field and wires the listeners. It runs
     * no query; onResume fills the list through refreshList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        long start = System.currentTimeMillis();

        View view = inflater.inflate(
                ResourceIds.LayoutRes.message_conversations,
                container, false);

        // This inflater, taken from the activity's system service, is the one newChildView uses
        // for child rows.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conversationList = (PatchedExpandableListView) view.findViewById(android.R.id.list);
        noConversationsLayout = (RelativeLayout) view
                .findViewById(ResourceIds.IdRes.relativeLayoutNoConversations);
        searchLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutSearch);
        noSearchResultsView = (TextView) view
                .findViewById(ResourceIds.IdRes.textViewNoSearchResults);

        conversationList.setTextFilterEnabled(true);
        conversationList.requestFocus();
        newMessagesView = (TextView) view.findViewById(ResourceIds.IdRes.textViewNewMessages);
        searchToggle = (ToggleButton) view
                .findViewById(ResourceIds.IdRes.toggleButtonSearch);
        addGroupButton = (Button) view
                .findViewById(ResourceIds.IdRes.buttonAddGroup);
        settingsToggle = (ToggleButton) view
                .findViewById(ResourceIds.IdRes.toggleButtonSettings);
        settingsToggle.setChecked(false);

        settingsBadgeNew = (ImageView) view
                .findViewById(ResourceIds.IdRes.toggleButtonSettingsBadgeNew);
        settingsBadge = (TextView) view
                .findViewById(ResourceIds.IdRes.toggleButtonSettingsBadge);
        addGroupBadgeNew = (ImageView) view
                .findViewById(ResourceIds.IdRes.buttonAddGroupBadgeNew);
        addGroupBadge = (TextView) view
                .findViewById(ResourceIds.IdRes.buttonAddGroupBadge);

        optionsLayout = (LinearLayout) view
                .findViewById(ResourceIds.IdRes.linearLayoutOptions);
        titleView = (TextView) view
                .findViewById(ResourceIds.IdRes.textViewTitle);
        markAsReadButton = (Button) view
                .findViewById(ResourceIds.IdRes.buttonMarkAsRead);
        deleteButton = (Button) view
                .findViewById(ResourceIds.IdRes.buttonDelete);
        // The privacy button is always looked up. It gets a click listener only with
        // AllowSecureMessaging; otherwise it is hidden.
        if (Settings2.getBoolean(SettingKey.AllowSecureMessaging)) {
            privacyButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonPrivacy);
            privacyButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOptions();
                    openPrivacyDialog();
                }
            });
        } else {
            privacyButton = (Button) view.findViewById(ResourceIds.IdRes.buttonPrivacy);
            privacyButton.setVisibility(View.GONE);
        }

        // Footer row at the end of the list: in full mode it switches to the contacts tab, and in
        // limited mode it shows the upgrade prompt. Row clicks in bindGroupView check for this
        // footer.
        View footer = inflater.inflate(ResourceIds.LayoutRes.list_footer, null);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (Session.limitedMode == false) {
                    AppContext.selectTab(TabOrder.getInstance().getContactsTab());
                }
                else {
                    AppContext.showUpgradePrompt(null);
                }
            }
        });

        conversationList.addFooterView(footer);

        // Each options-panel action first calls showOptions and then performs its action.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
                deleteSelected();
            }
        });
        markAsReadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptions();
                markAsRead();
            }
        });
        settingsToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptions();
                hideBadge(22);
            }
        });
        searchToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch();
                showOptions();
            }
        });
        addGroupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The top-up path needs all three conditions: MustTopUpBeforeUsing on, a balance
                // of exactly 0.00 and an active account. It sends an empty message to the top-up
                // handler and leaves the add-group badge alone. Otherwise limited mode gets the
                // upgrade prompt instead of the create screen, and badge 23 is hidden in both
                // cases.
                if ((Settings2
                        .getBoolean(SettingKey.MustTopUpBeforeUsing)) &&
                        (AppState.AppSettings.getBalance() == 0.00f)
                        && (Session.isAccountActive())) {
                    AppContext.topUpHandler.sendMessage(Message
                            .obtain());
                } else {
                    if (Session.limitedMode == false) {
                        openCreateGroup();
                    }
                    else {
                        AppContext.showUpgradePrompt(null);
                    }
                    hideBadge(23);
                }
            }
        });
        filterLayout = (LinearLayout) view
                .findViewById(ResourceIds.IdRes.linearLayoutFilter);
        filterEditText = (EditText) view
                .findViewById(ResourceIds.IdRes.editTextFilter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every keystroke. The clear button shows only for non-empty text, and when an
            // adapter exists the query is re-run and the new cursor swapped in. Before
            // populateList has found any rows, adapter is null and typing leaves the list
            // unchanged.
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                String filter = cs.toString();
                if (filter.length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                }
                else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                if (adapter != null) {
                    queryConversations(false, filter);
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        clearSearchButton = (Button) view
                .findViewById(ResourceIds.IdRes.buttonClearSearch);
        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEditText.setText("");
            }
        });

        cancelSearchButton = (Button) view
                .findViewById(ResourceIds.IdRes.buttonCancelSearch);
        // Clearing the text first re-queries through the watcher; toggleSearch then closes the bar
        // and the keyboard.
        cancelSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEditText.setText("");
                toggleSearch();
            }
        });

        // Tapping the empty state goes straight to contacts, without the limited-mode check that
        // the footer makes.
        noConversationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.selectTab(TabOrder.getInstance().getContactsTab());
            }
        });

        // Both ads are requested only with ShowGoogleAds. The banner appears after loading only if
        // the cursor has rows, matching refreshScreen, which hides it when the list is empty. The
        // native ad appears whenever it loads. A click that leaves the app clears
        // RegisterRefreshCompleted, records which ad caused it and triggers a registration
        // refresh.
        if (Settings2.getBoolean(SettingKey.ShowGoogleAds)) {
            bannerAd = (AdView) view.findViewById(ResourceIds.IdRes.conversationsBannerAd);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        bannerAd.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                    RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdConversationsBannerClick);
                    AppContext.refreshRegistration();
                }

            });
            nativeAd = (NativeExpressAdView) view.findViewById(ResourceIds.IdRes.conversationsNativeExpressAd);
            AdRequest nativeAdRequest = new AdRequest.Builder().build();
            nativeAd.loadAd(nativeAdRequest);
            nativeAd.setAdListener(new AdListener() {
               @Override
               public void onAdLoaded() {
                   super.onAdLoaded();
                    nativeAd.setVisibility(View.VISIBLE);
               }

                @Override
                public void onAdLeftApplication() {
                    Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                    RegistrationTask.setPendingRefreshReason(AnalyticsEvent.AdConversationsNativeClick);
                    AppContext.refreshRegistration();
                }
            });
        }

        long finish = System.currentTimeMillis();

        Session.logDebug(TAG, "onCreateView() total execution time: " + (finish - start) + "ms");
        return view;
    }

    /**
     * Keeps the keyboard hidden when the window comes back and closes the shared cursor if it is
     * still open; onResume's refreshList then builds a new cursor and adapter.
     */
    @Override
    public void onPause() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onPause();
    }

    /**
     * Audio setup and syncReadStatus run before refreshList, so the rebuilt list reflects them.
     * refreshBadges runs last so that it rebinds the newly created adapter.
     */
    @Override
    public void onResume() {
        long start = System.currentTimeMillis();
        super.onResume();
        if (newMessagesView != null) {
            if (AppState.AppSettings != null) {
                newMessagesView.setText("" + AppState.AppSettings.getUnreadTotal());
            }
        }
        AppContext.refreshTabBadges();
        // The audio service comes from the session context. On devices flagged by
        // DeviceQuirks.needsUnmutedMic it switches to MODE_IN_CALL, which onStop undoes. The
        // volume keys then control the voice-call stream while this screen is shown.
        audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && DeviceQuirks.needsUnmutedMic()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        syncReadStatus();
        this.refreshList();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        refreshUserState();
        refreshBadges();
        long finish = System.currentTimeMillis();
        Session.logDebug(TAG, "onResume() total execution time: " + (finish - start) + "ms");
    }

    /**
     * Marks everything read in Session, then re-queries through reloadConversations, keeping the
     * current adapter.
     */
    protected void markAsRead() {
        Session.markAllAsRead();
        reloadConversations();
    }

    /**
     * Passes AppContext.dialogMessage as the confirm label; DeleteConversationTask then replaces
     * the button text with deleteText. The deletion itself happens in the dialog's dismissDialog.
     */
    protected void deleteSelected() {
        new DeleteConversationTask(getActivity(), AppContext.dialogTitle, AppContext.dialogMessage).show3();
    }

    /**
     * Opens the secure-conversation dialog with the shared dialog title and message from
     * AppContext.
     */
    protected void openPrivacyDialog() {
        new SecureConversationDialog(getActivity(), AppContext.dialogTitle, AppContext.dialogMessage).show3();
    }

    protected void reloadList() {
        populateList(false);
    }

    /**
     * refreshList and reloadList both end in populateList(false), a full rebuild and not just a
     * cursor swap.
     */
    protected void refreshList() {
        reloadList();
    }

    /**
     * Closes the shared cursor, restores MODE_NORMAL on quirk devices, and drops the adapter.
     * Until populateList creates a new adapter, static callers and the search watcher no longer
     * re-query.
     */
    @Override
    public void onStop() {
        if ((cursor != null)) {
            cursor.close();
        }
        if (DeviceQuirks.needsUnmutedMic()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        adapter = null;
        super.onStop();
    }

    /**
     * Looks up the group id that Session keeps for the literal number "00" and, when one exists
     * (greater than -1), deletes that conversation before the list is rebuilt.
     */
    protected void syncReadStatus() {
        long displayedGroupId = Session.getGroupId("00");
        if (displayedGroupId > -1) {
            Session.deleteConversation(displayedGroupId);
        }
    }

    /**
     * Group rows are conversations from the static query cursor, and each group's children come
     * from getChildrenCursor and show action buttons. Group and child views share the ViewHolder
     * type but fill different fields: newGroupView sets the display fields and newChildView only
     * six buttons. Each bind method must therefore touch only its own set.
     */
    public class ConversationsAdapter extends CursorTreeAdapter {
        protected LayoutInflater inflater = null;
        /**
         * shortDateFormat and timeFormat get the default time zone in the constructor.
         * fullDateFormat parses stored timestamps after formatDate has turned their colons into
         * hyphens.
         */
        protected final SimpleDateFormat shortDateFormat = new SimpleDateFormat(
                "dd/MM", Locale.getDefault());
        protected final SimpleDateFormat timeFormat = new SimpleDateFormat(
                "H:mm", Locale.getDefault());
        protected final TimeZone timeZone = TimeZone.getDefault();
        protected final Locale locale = Locale.getDefault();
        protected final SimpleDateFormat fullDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH-mm-ss", locale);
        protected Drawable notificationsOnIcon;
        protected Drawable notificationsOffIcon;
        protected Drawable unreadEnabledIcon;
        protected Drawable unreadDisabledIcon;
        /**
         * Reused by isToday. todayCalendar is captured when the adapter is built and is not
         * refreshed here, so "today" means the day the adapter was created.
         */
        Calendar dateCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();

        public class ViewHolder {
            protected TextView contactIdView;
            protected TextView phoneNumberView;
            protected TextView displayNameView;
            protected ImageView avatarView;
            protected TextView dateTimeView;
            protected ImageView deliveryIconView;
            protected TextView lastMessageView;
            protected TextView unreadCountView;
            protected TextView unsentCountView;
            protected FrameLayout optionsFrame;
            protected ImageView optionsBadgeNewView;
            protected TextView optionsBadgeView;
            protected LinearLayout unreadLayout;
            protected LinearLayout unsentLayout;

            protected Button viewContactButton;
            protected Button deleteButton;
            protected Button notificationsButton;
            protected Button callButton;
            protected Button markUnreadButton;
            protected Button hideButton;
            protected ProgressBar playbackProgress;
        }

        /**
         * Loads the four button icons once per adapter, so bindChildView swaps drawables instead
         * of loading resources for every row.
         */
        public ConversationsAdapter(Context context, Cursor cursor) {
            super(cursor, context);
            inflater = LayoutInflater.from(context);
            timeFormat.setTimeZone(timeZone);
            shortDateFormat.setTimeZone(timeZone);
            notificationsOnIcon = getResources().getDrawable(
                    ResourceIds.DrawableRes.notifications_on);
            notificationsOffIcon = getResources().getDrawable(
                    ResourceIds.DrawableRes.notifications_off);
            unreadEnabledIcon = getResources().getDrawable(
                    ResourceIds.DrawableRes.recents_unread_enabled);
            unreadDisabledIcon = getResources().getDrawable(
                    ResourceIds.DrawableRes.recents_unread_disabled);
        }

        // Returns the delivery status icon code for the latest message of a conversation
        private int resolveStatusIcon(final int unsentMessages, final int direction, final int status,
                final String lastSeenReceived, final boolean isNew, final String date,
                final int ackCount, final byte type) {
            // Directions 0 and 2 give 10 for a new message (icon hidden) or 7 otherwise. Direction
            // 3 gives 8 when there are no unsent messages and keeps the default 9 otherwise. Any
            // other direction is tested in order: unsent with status 0 gives 6; a seen time later
            // than the date gives 11; status 0 gives 7 when ackCount is 0 and type is not 21, else
            // 255; a positive status gives 8; status -1 gives 12; anything else keeps 9.
            int statusType = 9;
            if (direction != 0 && direction != 2) {
                if (direction == 3) {
                    if (unsentMessages <= 0) {
                        statusType = 8;
                    }
                } else if ((unsentMessages > 0) && (status == 0)) {
                    statusType = 6;
                } else if (lastSeenReceived != null && isLaterThan(lastSeenReceived, date)) {
                   statusType = 11;
                } else if (status == 0) {
                    statusType = (ackCount == 0) && (type != 21) ? 7 : 255;
                } else if (status > 0) {
                    statusType = 8;
                } else if (status == -1) {
                    statusType = 12;
                } else if (status == 0 && ackCount != 0) {
                    statusType = 255;
                }
            } else {
                statusType = isNew ? 10 : 7;
            }
            return statusType;
        }

        /**
         * Parses both strings with hyphen-separated time fields, using a fresh English-locale
         * format on each call; only a strictly later time returns true. If either string fails to
         * parse, as a time written with colons does, the error is logged and false is returned,
         * which resolveStatusIcon treats as not seen.
         */
        private boolean isLaterThan(final String theorticallyLater, final String theorticallyEarlier) {
            boolean later = false;
            final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);

            try {
                final Date laterDate = simpleDateFormat.parse(theorticallyLater);
                final Date earlierDate = simpleDateFormat.parse(theorticallyEarlier);
                if (laterDate.getTime() > earlierDate.getTime()) {
                    later = true;
                }
            } catch (final ParseException e) {
                Session.logError(TAG, "Parse Exception parsing dates", e);
            }
            return later;
        }

        /**
         * Flips the boolean stored under "NotificationsEnabled" plus the phone string and returns
         * the new value, which the caller shows as the on icon when true. The key is built from
         * phone alone, so every call for the same number shares one setting.
         */
        protected boolean toggleNotifications(boolean isGroup, final String name, String phone) {
            String key = "NotificationsEnabled" + phone;
            boolean toggledOff = !Settings2.getBooleanByName(key);
            Settings2.setBooleanByName(key, toggledOff);
            return toggledOff;
        }

        /**
         * Reads the same key that toggleNotifications writes.
         */
        protected boolean isNotificationsEnabled(boolean isGroup, final String name, String phone) {
            String key = "NotificationsEnabled" + phone;
            return Settings2.getBooleanByName(key);
        }

        /**
         * Called after the preview text is set, so it overrides the bold typeface the message-type
         * branches apply. Any unread text or voicemail gives a bold name and preview in
         * Strings.unreadColor; otherwise the name is normal black and the preview gray.
         */
        protected void applyUnreadStyle(ViewHolder holder, int unreadCount) {
            if (unreadCount > 0) {
                holder.displayNameView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.displayNameView.setTextColor(Strings.unreadColor);
                holder.lastMessageView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.lastMessageView.setTextColor(Strings.unreadColor);
            }
            else {
                holder.displayNameView.setTypeface(Typeface.DEFAULT);
                holder.displayNameView.setTextColor(Color.BLACK);
                holder.lastMessageView.setTypeface(Typeface.DEFAULT);
                holder.lastMessageView.setTextColor(Color.GRAY);
            }
        }

        /**
         * Opens ViewContactActivity with ARG_CONTACT_ID and ARG_CONTACT_NAME extras, building the
         * intent from AppContext's current activity. Any exception is logged and the screen stays
         * as it is.
         */
        private void startViewContact(final String contactId, final String displayName) {
            try {
                final Bundle bundle = new Bundle();
                bundle.putString("ARG_CONTACT_ID", contactId);
                bundle.putString("ARG_CONTACT_NAME", displayName);
                final Intent intent = new Intent(AppContext.getCurrentActivity(), ViewContactActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (final Exception e) {
                Session.logError(TAG, "Error Selecting Contact", e);
            }
        }

        /**
         * With no country code set (0), it opens settings page 2, stores the number as pending in
         * the formatter, and returns true so that the caller stops.
         */
        private boolean redirectIfNoCountry(final String phone) {
            boolean noCountryCode = false;
            if (Settings2.getInt(SettingKey.CountryCode) == 0) {
                AppContext.openSettings(AppContext.getCurrentActivity(), 2);
                AppState.NumberFormatter.setPendingNumber(phone);
                noCountryCode = true;
            }
            return noCountryCode;
        }

        /**
         * Used by the child row's call button. The number goes to AppContext.placeCall, and the
         * keyboard-hidden notice is sent, only when a country code is set.
         */
        public void startChat(String phone) {
            if (!redirectIfNoCountry(phone)) {
                AppContext.placeCall(AppContext.getCurrentActivity(), phone, true);
                AppContext.onKeyboardHidden();
            }
        }

        /**
         * True when era, year and day-of-year all match todayCalendar; the same day-of-year in a
         * different year does not match.
         */
        protected boolean isToday(final Date date) {
            dateCalendar.setTime(date);
            return ((dateCalendar.get(Calendar.ERA) == todayCalendar.get(Calendar.ERA))
                    && (dateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) && dateCalendar
                        .get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR));
        }

        /**
         * Turns every colon into a hyphen so that times stored with either separator parse with
         * fullDateFormat. Today's dates show only the time; other dates show abbreviated month and
         * day without the year. The zone offset for that instant is added before DateUtils formats
         * it. On failure the string after replacement is returned, or null for null input.
         */
        protected String formatDate(String timestampStr) {
            String result;
            long time;
            int formatFlags;
            try {
                timestampStr = timestampStr.replace(":", "-");
                final Date date = fullDateFormat.parse(timestampStr);
                time = date.getTime();
                formatFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;

                if (isToday(date)) {
                    formatFlags = DateUtils.FORMAT_SHOW_TIME;
                }
                result = DateUtils.formatDateTime(activity, time
                        + timeZone.getOffset(time), formatFlags);
            } catch (Exception e) {
                result = timestampStr;
                Session.logDebug(TAG, "Bad Date");
            }
            return result;
        }

        private void onTimestampChanged(long groupId) {
        }

        /**
         * The child cursor columns are 0 Chats._id, 1 Groups._id, 2 Chats.GroupID and 3
         * Groups.Number. moveToFirst means the first row is always bound whatever the child
         * position. rowId is the GroupID passed to the delete, mark-unread and new-count calls.
         */
        @Override
        protected void bindChildView(final View view, final Context context, final Cursor cursor,
                final boolean isLastChild) {
            if (cursor.moveToFirst()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                long chatId = cursor.getLong(0);
                long groupId = cursor.getLong(1);
                final long rowId = cursor.getLong(2);
                final String number = cursor.getString(3);
                final long contactId = Session.getContactId(number);
                // Visibility is set in both branches because child views are recycled between
                // group and non-group conversations.
                if (ConversationRecord.isGroup(number)) {
                    holder.viewContactButton.setVisibility(View.GONE);
                    holder.callButton.setVisibility(View.GONE);
                } else {
                    holder.viewContactButton.setVisibility(View.VISIBLE);
                    holder.callButton.setVisibility(View.VISIBLE);
                }

                // A display name that is numeric after stripping opens the saved contact when one
                // exists, otherwise the conversation under the formatted number. A non-numeric
                // name opens the conversation under that name.
                holder.viewContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String displayName = Session.getDisplayName(number, false);
                        String encryptedNameEncrypted = Session.stripNumber(displayName);
                        if (StringUtils.isNumeric(encryptedNameEncrypted)) {
                            if (contactId > -1) {
                                startViewContact(String.valueOf(contactId), displayName);
                            } else {
                                MessagesActivity.loadConversation(
                                        AppState.NumberFormatter.format(number),
                                        AppContext.conversationTarget);
                            }
                        } else {
                            MessagesActivity.loadConversation(displayName, AppContext.conversationTarget);
                        }
                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (Session.deleteConversation(rowId)) {
                            reloadConversations();
                        }
                    }
                });

                holder.markUnreadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (Session.markUnread(rowId)) {
                            reloadConversations();
                        }
                    }
                });

                // The disabled unread icon shows when the conversation already has new messages,
                // and the enabled one when it has none.
                int newMsgCount = Session.getNewMessageCount(rowId);
                if (newMsgCount > 0) {
                    holder.markUnreadButton.setBackground(unreadDisabledIcon);
                }
                else {
                    holder.markUnreadButton.setBackground(unreadEnabledIcon);
                }

                holder.hideButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTimestampChanged(rowId);
                    }

                });
                if (!Settings2.getBoolean(SettingKey.AllowSecureMessaging)) {
                    holder.hideButton.setVisibility(View.GONE);
                }

                // setBackgroundResource(0) clears the previous background before the drawable is
                // applied. The click handler does the same after flipping the stored setting, and
                // then reloads the list.
                if (isNotificationsEnabled(ConversationRecord.isGroup(number),
                        String.valueOf(Session.getGroupId(number)), number)) {
                    holder.notificationsButton.setBackgroundResource(0);
                    holder.notificationsButton.setBackground(notificationsOnIcon);
                } else {
                    holder.notificationsButton.setBackgroundResource(0);
                    holder.notificationsButton.setBackground(notificationsOffIcon);
                }
                holder.notificationsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        boolean isGroup = ConversationRecord.isGroup(number);
                        long groupId = Session.getGroupId(number);
                        if (toggleNotifications(isGroup, String.valueOf(groupId), number)) {
                            v.setBackgroundResource(0);
                            v.setBackground(notificationsOnIcon);
                        } else {
                            v.setBackgroundResource(0);
                            v.setBackground(notificationsOffIcon);
                        }
                        reloadConversations();
                    }
                });

                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startChat(number);
                    }
                });
                if (Session.limitedMode == true) {
                    holder.notificationsButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Reads the query columns by index (mapping in queryConversations): UnsentMessages at 5,
         * FromLabel at 7, Number at 9, latest-message fields at 10 to 17, PrettyName at 18 and
         * LatestSeenReceived at 19. It fills the date, delivery icon, label, avatar, option badges
         * and preview, then sets the open and expand handlers.
         */
        @Override
        protected void bindGroupView(final View view, final Context context, final Cursor cursor,
                final boolean isExpanded) {
            long start = System.currentTimeMillis();
            // Session.displayedItems is cleared on every group bind.
            Session.displayedItems.clear();
            final ViewHolder holder = (ViewHolder) view.getTag();

            // The cursor position is the group position that the expand and collapse handlers
            // below use.
            final int section = cursor.getPosition();
            long chatId = cursor.getInt(0);
            int groupId = cursor.getInt(1);

            // Column 5 is UnsentMessages, which becomes resolveStatusIcon's unsent count.
            int newMessageCount = cursor.getInt(5);

            final int ackCount = cursor.getInt(17);
            final String reference = cursor.getString(16);
            final String date = cursor.getString(2);
            final int newTextMessages = cursor.getInt(3);
            final int newVoicemail = cursor.getInt(4);

            final String fromLabel = cursor.getString(7);
            final int groupID = cursor.getInt(8);
            final String number = cursor.getString(9);
            final String prettyName = cursor.getString(18);
            final String lastMessage = cursor.getString(10);
            final byte messageType = (byte) (cursor.getInt(11));
            final int lastDirection = cursor.getInt(13);
            final long lastItemId = cursor.getInt(12);
            final boolean isNew = DateFormatter.toBoolean(cursor.getInt(14));
            final int status = cursor.getInt(15);
            final String latestSeenReceived = cursor.getString(19);
            String name = prettyName;
            // The lookup is cached in Session.contactIdsByNumber for every number, including -1
            // results.
            long contactId = Session.getContactId(number);
            Session.contactIdsByNumber.put(number, contactId);

            // Groups keep PrettyName as their name; other numbers use the contact name.
            if (!ConversationRecord.isGroup(number)) {
                name = Session.getContactName(number);
            }
            holder.dateTimeView.setText(formatDate(date));

            // The code maps to an icon: 6 sending, 9 undelivered, 8 delivered, 7 sent, 11 seen, 12
            // recalled, 10 and 255 hidden, and any other code undelivered. Visibility is reset to
            // VISIBLE first because a recycled row may have hidden it.
            int viewType = resolveStatusIcon(newMessageCount, lastDirection, status, latestSeenReceived, isNew, date, ackCount, messageType);
            holder.deliveryIconView.setVisibility(View.VISIBLE);
            if (viewType == 6) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_sending);
            } else if (viewType == 9) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_undelivered);
            } else if (viewType == 8) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_delivered);
            } else if (viewType == 7) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_sent);
            } else if (viewType == 11) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_seen);
            } else if (viewType == 12) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_recalled);
            } else if (viewType == 7) {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_incoming);
            } else if (viewType == 10) {
                holder.deliveryIconView.setVisibility(View.GONE);
            } else if (viewType == 255) {
            	holder.deliveryIconView.setVisibility(View.GONE);
            } else {
                holder.deliveryIconView.setImageResource(ResourceIds.DrawableRes.msg_undelivered);
            }

            // Fallback order: FromLabel when set and the number is not an email, otherwise the
            // name; if that is empty, the contact name by id, then Session's display name, then
            // the raw number.
            String tempFromLabel = name;
            if (!ViewContactActivity.isEmail(number)
                    && StringUtils.isNotEmpty(fromLabel)) {
                tempFromLabel = fromLabel;
            }

            if (StringUtils.isEmpty(tempFromLabel)) {
                tempFromLabel = Session.getContactNameById(contactId);
                if (StringUtils.isEmpty(tempFromLabel)) {
                    tempFromLabel = Session.getDisplayName(number, true);
                }
                if (StringUtils.isEmpty(tempFromLabel)) {
                    tempFromLabel = number;
                }
            }
            String fromLabel2 = tempFromLabel;
            // Groups and emails get fixed avatars, and everyone else gets a letter avatar built
            // from the label.
            Bitmap defaultBitmap;
            if (ConversationRecord.isGroup(number)) {
                defaultBitmap = defaultGroupAvatar;
            } else if (ViewContactActivity
                    .isEmail(number)) {
                defaultBitmap = defaultEmailAvatar;
            } else {
                defaultBitmap = Session.getLetterAvatar(fromLabel2);
            }

            // For an unknown contact with no cached name that is not a group, only the default
            // avatar is shown and no photo lookup runs.
            if ((contactId <= -1)
                    && (!StringUtils.isNotEmpty(Session
                            .getCachedName(number)))
                    && (!ConversationRecord.isGroup(number))) {
                holder.avatarView.setImageBitmap(defaultBitmap);
            } else {
                holder.avatarView.setTag("R"
                        + new Random(System.currentTimeMillis()));

                // Numeric form of the stripped number for the fallback photo lookup; it stays 0
                // when stripping leaves something that is not a long.
                long defaultContactId = 0;

                if (StringUtils.isNotEmpty(number)) {
                    try {
                        defaultContactId = Long.parseLong(Session.stripNumber(number));
                    } catch (Exception e) {
                    }
                }
                int countryCode = Settings2.getInt(SettingKey.CountryCode);

                // Prefixes built from the configured country code; with CountryCode 1 the plus
                // forms are "+19991767" and "+19991". The long prefixes are tested first because
                // each begins with its short counterpart; in the reverse order the
                // customer-service avatar would never be reached.
                String applozicCustomerSupportPhoneLong00 = "00" + countryCode + "9991767";
                String applozicCustomerSupportPhoneShort00 = "00" + countryCode + "9991";

                String applozicCurstomerSupportPhoneLongPlus = "+" + countryCode + "9991767";
                String applozicCustomerSupportPhoneShortPlus = "+" + countryCode + "9991";

                if (number.startsWith("009991767") || number.startsWith(applozicCustomerSupportPhoneLong00)
                        || number.startsWith(applozicCurstomerSupportPhoneLongPlus) || number.startsWith("9991767")) {
                    holder.avatarView.setImageBitmap(customerServiceAvatar);
                }
                else if (number.startsWith("009991") || number.startsWith(applozicCustomerSupportPhoneShort00) || number.startsWith(applozicCustomerSupportPhoneShortPlus)
                        || number.startsWith("9991")) {
                   holder.avatarView.setImageBitmap(appUserIcon);
                }
                else {
                    // The default is drawn first so something shows while ContactPhotoLoader
                    // fetches a saved contact's photo in the background. A number with no contact
                    // id and none of the "999" prefix forms gets a synchronous photo lookup by its
                    // numeric form, kept only when it is non-null.
                    holder.avatarView.setImageBitmap(defaultBitmap);
                    if (contactId > -1) {
                        new ContactPhotoLoader(activity, holder.avatarView).execute(contactId);
                    } else if (!number.startsWith("999") && !number.startsWith("00999") && !number.startsWith(countryCode + "999") && !number.startsWith("+" + countryCode + "999")) {
                        Bitmap avatar = Session.toAvatar(Session.loadContactPhoto(activity, defaultContactId));
                        if (avatar != null) {
                            holder.avatarView.setImageBitmap(avatar);
                        }
                    }
                }
            }
            // Only the leading "00" is replaced, so "0044123" becomes "+44123".
            if (fromLabel2 != null && fromLabel2.startsWith("00")) {
               fromLabel2 = fromLabel2.replaceFirst("00", "+");
            }
            // A label listed in serviceNames is shown under its mapped name with the
            // customer-service avatar, replacing any avatar chosen above.
            if (Session.serviceNames.containsKey(fromLabel2)) {
                holder.displayNameView.setText(Session.serviceNames.get(fromLabel2));
                holder.avatarView.setImageBitmap(customerServiceAvatar);
            } else {
                holder.displayNameView.setText(fromLabel2);
            }
            final String finalName = fromLabel2;

            holder.contactIdView.setText(String.valueOf(contactId));

            // Groups and service numbers ignore avatar taps. A known contact clears the selection
            // and opens the contact screen; anyone else opens the conversation under the displayed
            // label.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ConversationRecord.isGroup(number)
                            && !Session.serviceNames.containsKey(number)) {
                        if (contactId > -1) {
                            Session.clearSelection();
                            startViewContact(String.valueOf(contactId), finalName);
                        } else {
                            MessagesActivity
                                    .loadConversation(
                                            finalName,
                                            AppContext.conversationTarget);
                        }
                    }
                }

            });

            // Special numbers and emails get no options button, so that control cannot expand
            // their rows.
            if (Session.isSpecialNumber(number)
                    || ViewContactActivity
                            .isEmail(number)) {
                holder.optionsFrame.setVisibility(View.GONE);
            } else {

                holder.optionsFrame.setVisibility(View.VISIBLE);
                holder.optionsFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Climbs four parents to reach the list, which depends on the frame
                        // sitting at that depth in the row layout. isExpanded is the state
                        // captured when the row was bound.
                        PatchedExpandableListView expandableListView = (PatchedExpandableListView) ((PatchedExpandableListView) v
                                .getParent().getParent().getParent().getParent());
                        if (!isExpanded) {
                            expandableListView.expandGroup(section);
                        } else {
                            expandableListView.collapseGroup(section);
                        }

                        // hideBadge(24) hides neither toolbar badge and only marks the feature
                        // seen; the row's own badges are hidden directly here.
                        hideBadge(24);
                        holder.optionsBadgeNewView.setVisibility(View.GONE);
                        holder.optionsBadgeView.setVisibility(View.GONE);
                    }
                });

                // Once lastExpandedGroupId is set, only the row with that GroupID shows the
                // options badges; the first row bound while it is -1 claims it.
                if ((lastExpandedGroupId != -1) && (groupID != lastExpandedGroupId)) {
                    holder.optionsBadgeNewView.setVisibility(View.GONE);
                    holder.optionsBadgeView.setVisibility(View.GONE);
                } else {
                    AppContext.UpdateNewItemBadges(holder.optionsBadgeNewView);
                    AppContext.UpdateNewItemBadges(holder.optionsBadgeView);
                    lastExpandedGroupId = groupID;
                }
            }

    		// Cleared first because the view may be recycled and several message types below leave
    		// the text unset.
    		holder.lastMessageView.setText("");
            holder.phoneNumberView.setText(number);

            // Text, SMS, email, sticker, group-detail, image and video types show the body as
            // HTML, with newlines turned into <br/>. Voicemail, file and GIF show a label, and
            // encrypted or unknown types stay blank. A body equal to the deleted or recalled text
            // (case ignored) also stays blank. The bold set in these branches is overridden by
            // applyUnreadStyle.
            if (messageType == MessageType.Text.getCode()) {
                    if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                            || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                        holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                                "<br/>")));
                        holder.lastMessageView.setTypeface(null, Typeface.BOLD);

                    }
            } else if (messageType == MessageType.Sms.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.EmailFrom.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.EmailTo.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.Sticker.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.GroupDetails.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.Jpeg.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.Png.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.Mp4.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(Html.fromHtml(lastMessage.replace("\n",
                            "<br/>")));
                    holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                }
            } else if (messageType == MessageType.Encrypted.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    try {
                            holder.lastMessageView.setText("");
                    } catch (NumberFormatException e1) {
                        Session.logError(TAG, "Invalid hashCode reference", e1);
                    }
                }
            } else if (messageType == MessageType.VoiceMail.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(DateFormatter.formatLabel(Strings.voicemailLabel));
                }
            } else if (messageType == MessageType.Binary.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(DateFormatter.formatLabel(Strings.fileLabel));
                }
            } else if (messageType == MessageType.Giphy.getCode()) {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    holder.lastMessageView.setText(DateFormatter.formatLabel(Strings.gifLabel));
                }
            } else {
                if ((lastMessage != null) && (!(lastMessage.equalsIgnoreCase(Strings.deletedMessageText)
                        || (lastMessage.equalsIgnoreCase(Strings.recalledMessageText))))) {
                    try {
                            holder.lastMessageView.setText("");
                    } catch (NumberFormatException e1) {
                        Session.logError(TAG, "Invalid hashCode reference", e1);
                    }
                }
            }
            applyUnreadStyle(holder, newTextMessages + newVoicemail);
            // INVISIBLE keeps the bar's space in rows whose latest message is a new voicemail; in
            // all other rows it collapses.
            if ((messageType == MessageType.VoiceMail.getCode()) && isNew) {
                holder.playbackProgress.setVisibility(View.INVISIBLE);
            } else {
                holder.playbackProgress.setVisibility(View.GONE);
            }
            // Opens the contact's message screen together with the current search text. The list
            // is hidden first when it has a footer, which onCreateView adds.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	try {
                        if (conversationList != null
                                && (conversationList.getFooterViewsCount() > 0)) {
                            conversationList.setVisibility(View.INVISIBLE);
                        }
                        String filterValue = filterEditText.getText().toString();
                        AppContext.openContact(getActivity(), number,
                                ActionType.MESSAGE, null, filterValue);
                    } catch (Exception e) {
                        Session.logError(TAG, "Error Selecting Contact", e);
                    }
                }
            });
            // Toggles the row's children in the same way as the options frame. It always returns
            // true so that no click follows, and logs instead of crashing if the parent is not the
            // list view.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    try {
                        PatchedExpandableListView expandableListView = (PatchedExpandableListView) v
                                .getParent();
                        if (!isExpanded) {
                            expandableListView.expandGroup(section);
                        } else {
                            expandableListView.collapseGroup(section);
                        }
                    } catch (ClassCastException e) {
                        Session.logError(TAG, "Layout parent has changed", e);
                    }
                    return true;
                }
            });
            long finish = System.currentTimeMillis();
            Log.d(TAG, "drawView Execution time" + (finish - start) + "ms");
        }

        /**
         * Reads "_id" from the group cursor and selects the chats whose GroupID equals it, joined
         * to their group, returning 0 Chats._id, 1 Groups._id, 2 Chats.GroupID and 3 Groups.Number
         * in the order bindChildView reads them.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor conversationsCursor) {
            String chatId = conversationsCursor.getString(conversationsCursor.getColumnIndex("_id"));
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

            String query = "SELECT "
                    + DatabaseHelper.joinNames("Chats", "_id")
                    + ", "
                    + DatabaseHelper.joinNames("Groups", "_id")
                    + ", "
                    + DatabaseHelper.joinNames("Chats", "GroupID")
                    + ", "
                    + DatabaseHelper.joinNames("Groups", "Number")
                    + " FROM Chats, Groups"
                    + " WHERE "
                    + DatabaseHelper.joinNames("Chats", "GroupID")
                    + "="
                    + chatId
                    + " AND "
                    + DatabaseHelper.joinNames("Chats", "GroupID")
                    + "="
                    + DatabaseHelper.joinNames("Groups", "_id");

            return db.rawQuery(query, null);
        }

        /**
         * Uses the fragment's inflater from onCreateView, so the fragment's view must already
         * exist; only the six action buttons go into the holder.
         */
        @Override
        protected View newChildView(final Context context, final Cursor cursor,
                final boolean isLastChild, final ViewGroup parent) {
            View view = ConversationsFragment.this.inflater.inflate(
                    ResourceIds.LayoutRes.message_conversations_options_listitem,
                    parent, false);

            ViewHolder holder = new ViewHolder();
            holder.viewContactButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonViewContact);
            holder.deleteButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonDelete);
            holder.markUnreadButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonMarkUnread);

            holder.notificationsButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonDisableNotifications);
            holder.callButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonCall);
            holder.hideButton = (Button) view
                    .findViewById(ResourceIds.IdRes.buttonHideConversation);

            view.setTag(holder);
            return view;
        }

        /**
         * Stores the row's display views in a ViewHolder tag so bindGroupView skips repeated
         * lookups; the button fields stay null for group rows.
         */
        @Override
        protected View newGroupView(final Context context, final Cursor cursor,
                final boolean isExpanded, final ViewGroup parent) {
            View view = inflater
                    .inflate(ResourceIds.LayoutRes.message_conversations_list_item,
                            parent, false);

            ViewHolder holder = new ViewHolder();
            holder.contactIdView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewContactId);
            holder.phoneNumberView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewContactPhoneNumber);
            holder.displayNameView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewContactDisplayName);
            holder.lastMessageView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewLastMessage);
            holder.playbackProgress = (ProgressBar) view
                    .findViewById(ResourceIds.IdRes.progressBarPlayback);
            holder.avatarView = (ImageView) view
                    .findViewById(ResourceIds.IdRes.imageViewContact);
            holder.optionsFrame = (FrameLayout) view
                    .findViewById(ResourceIds.IdRes.frameShowOptions);
            holder.dateTimeView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewDateTime);
            holder.deliveryIconView = (ImageView) view
                    .findViewById(ResourceIds.IdRes.imageViewDeliveryStatus);
            holder.unreadLayout = (LinearLayout) view
                    .findViewById(ResourceIds.IdRes.linearLayoutUnread);
            holder.unsentLayout = (LinearLayout) view
                    .findViewById(ResourceIds.IdRes.linearLayoutUnsent);
            holder.unreadCountView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewUnreadCount);
            holder.unsentCountView = (TextView) view
                    .findViewById(ResourceIds.IdRes.textViewUnsentCount);
            holder.optionsBadgeNewView = (ImageView) view
                    .findViewById(ResourceIds.IdRes.imageViewShowOptionsBadgeNew);
            holder.optionsBadgeView = (TextView) view
                    .findViewById(ResourceIds.IdRes.imageViewShowOptionsBadge);

            view.setTag(holder);
            return view;
        }
    }

    /**
     * Confirmation dialog for deleting the selected conversations. Its button text comes from the
     * static deleteText, so onCreate must have run first. dismissDialog deletes, re-queries and
     * calls showOptions before ConfirmDialog finishes dismissing.
     */
    protected static class DeleteConversationTask extends ConfirmDialog {
        public DeleteConversationTask(Activity activity, String title,
                String okLabel) {
            super(activity, title, okLabel);
            this.confirmButton.setText(deleteText);
        }

        @Override
        public boolean dismissDialog() {
            Session.deleteSelectedConversations();
            reloadConversations();
            showOptions();
            return super.dismissDialog();
        }
    }
}
