package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Debug;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.calls.CallInfo;
import com.peltadex.android.horizoncalllibrary.calls.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.calls.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTaskLauncher;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.webcall.AzureQueueClient;
import com.peltadex.android.horizoncalllibrary.webcall.QueueException;
import com.peltadex.android.horizoncalllibrary.webcall.model.ContentType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Direction;
import com.peltadex.android.horizoncalllibrary.webcall.model.MessageStatus;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.MessageJsonParser;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.NewDataMessage;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {
    private static final String logTag;

    protected static LinearLayout bottomBar5;
    protected static RelativeLayout bottomBar4;
    protected static RelativeLayout contentPanel;

    protected static DatabaseHelper conversation;

    protected static DatabaseHelper databaseHelper;

    public static MessagesActivity instance;

    protected static ImageButton callButton;

    protected static String conversationId;
    protected static String displayName;
    protected static boolean isSecure;

    protected static String[] favoriteItems;

    protected static ActionType contactNames;

    protected static String lastMessage;
    protected static String lastNumber;
    protected static List<GroupMember> contactList;

    public static boolean isLoading;

    protected static AudioManager audioManager;
    protected static PlayVoicemailTask audioPlayer;
    protected static MessagesAdapter chatAdapter;
    protected static PatchedExpandableListView expandableList;
    protected static SearchView searchView;
    protected static ListView messageList;
    protected static ImageView avatarImage;

    protected static Button sendButton;
    protected static TextView titleView, subtitleView, counterText;

    protected static SQLiteDatabase database;
    protected static Cursor messageCursor;
    public static long groupId2;

    public static long currentGroupId;

    // Timed Messages
    protected static int timedMessageSeconds;

    private static AzureQueueClient messageStore;

    protected static final SimpleDateFormat timeFormat;

    protected static final SimpleDateFormat dateFormat;

    // Looks up the contact id for a phone number, falling back to an e-mail lookup
    protected static String lookupContactId(Activity activity, String number) {

        if (number.startsWith("00"))
            number = number.replace("00", "+");

        // -1 means not found. It is returned as the text "-1" when neither the phone nor the
        // e-mail lookup matches.
        int contactId = -1;
        Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                contactId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
        } finally {
            // Closing in finally covers getColumnIndexOrThrow throwing.
            if (c != null && (!c.isClosed()))
                c.close();
        }
        // The e-mail lookup runs only when no phone contact matched.
        if (contactId == -1) {
            Cursor cursor = activity.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email._ID}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    contactId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
                }
            } finally {
                if (cursor != null && (!cursor.isClosed()))
                    cursor.close();
            }
        }

        return contactId + "";
    }

    public static String formatMessageDate(String dateStr, final String receivedDate, final Date messageDate) {
        final TimeZone tz = TimeZone.getDefault();
        // These shared formatters are reset to the device time zone on every call, so a time-zone
        // change takes effect without a restart.
        dateFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        String returnDate;
        try {
            // stored time units are separated by '-' instead of ':'
            dateStr = dateStr.replace(":", "-");

            Date messageDate2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(dateStr);
            // The parsed instant is also written into the caller's Date, which acts as a second
            // return value.
            messageDate.setTime(messageDate2.getTime());
            long epoch = messageDate2.getTime();

            int flags = DateUtils.FORMAT_SHOW_TIME;

            // Messages from today show only the time. Older ones also show the abbreviated month
            // and the date.
            if (!isToday(messageDate2)) {
                flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            }
            String retVal = "";
            if (StringUtils.isNotEmpty(receivedDate)) {
                String receivedDateStr = receivedDate.replace(":", "-");
                Date receivedDateObj = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(receivedDateStr);

                long receivedEpoch = receivedDateObj.getTime();
                if (isOverOneMinute(messageDate2, receivedDateObj))
                    retVal = " (" + DateUtils.formatDateTime(instance, receivedEpoch + tz.getOffset(receivedEpoch), flags) + " )";
            }
            returnDate = DateUtils.formatDateTime(instance, epoch + tz.getOffset(epoch), flags) + retVal;

        } catch (Exception ex) {
            Session.logWarning(logTag, "Bad Date");
            returnDate = dateStr;

        }

        return returnDate;
    }

    public static void finishActivity() {
        instance.finish();
    }

    public static void sendTextMessage(long dbContactId, long dbGroupId, String Message, boolean addToCalllog, boolean isNewMessage) {

        // An empty message is neither stored nor sent.
        if (StringUtils.isEmpty(Message)) {
            return;
        }

        // Outgoing text is timestamped in UTC. The typing status below uses the local calendar
        // instead.
        String dateString = DateFormatter.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")));

        byte messageType = MessageType.Text.getCode();
        // The contact id is turned into a user extension with a "00" prefix, e.g. 42 gives "0042".
        String userExt = "00" + dbContactId;

        CallInfo callInfo = new CallInfoImpl(userExt, 1, Message, messageType, dateString, 5, true, "", "",
                Clock.now(), 0L, false, null, timedMessageSeconds);

        // The message is stored locally and the screen refreshed before sending, so it appears at
        // once. The row id lets the launcher update that row later.
        long rowId = Session.storeMessage(callInfo, isSecure);

        MessagesActivity.refreshScreen();

        MessageListTaskLauncher messageListTaskLauncher = new MessageListTaskLauncher(instance, MessagesActivity.messageList, rowId, callInfo.getId(), Message, messageType, "",
                callInfo.getNumber(), isSecure, timedMessageSeconds);

        messageListTaskLauncher.setGroupId(dbGroupId);

        messageListTaskLauncher.execute();

    }

    // Group Chat
    public static boolean isGroup;

    protected static String pendingNumbers[];

    protected class RefreshTask extends ConfirmDialog {
        public RefreshTask(Activity c, String title, String message) {
            super(c, title, message);
            titleText.setText(headerTitle);
        }

        @Override
        public boolean onConfirm() {
            // The chat is deleted before the dialog's own confirm handling runs.
            deleteChatFromDb();
            return super.onConfirm();
        }
    }

    public static String groupId;
    public static String contactKey2;

    protected static long lastGiphyClickTime;

    protected static void sendTypingStatus(Activity activity, boolean hasText, boolean finishedTyping) {

        if (isSecure) //dont send any typing indicator if in secure mode
            return;

        byte messageType = MessageType.TypingOrSeen.getCode();

        String date = DateFormatter.format(GregorianCalendar.getInstance());

        if (isGroup) {
            ConversationRecord callInfo = new ConversationRecord(conversationId, 1, "", messageType, date, 5, true, "", "", Clock.now(), 0L, false,
                    null, timedMessageSeconds);

            MessageListTask mlTask = new MessageListTask(activity, 0L, callInfo, callInfo.getNumber(), isSecure, 0);
            // groupId must hold a decimal number here. If it does not, Long.valueOf throws and no
            // typing status is sent.
            mlTask.setGroupId(Long.valueOf(groupId).longValue());
            mlTask.setContactKey(contactKey2);
            mlTask.setTyping(hasText);
            mlTask.execute();

        } else {
            CallInfo callInfo = new CallInfoImpl(conversationId, 1, "", messageType, date, 5, true, "", "", Clock.now(), 0L, false, null,
                    timedMessageSeconds);

            MessageListTask mlTask = new MessageListTask(activity, 0L, callInfo, callInfo.getNumber(), isSecure, 0);
            mlTask.setTyping(hasText);
            mlTask.execute();
        }

        MessagesActivity.refreshScreen();
    }

    public static void setPhoto(Bitmap bmImg) {
        avatarImage.setImageBitmap(bmImg);
    }

    public static void setMessageStore(AzureQueueClient messageStore) {
        MessagesActivity.messageStore = messageStore;
    }

    public static void notifyNewMessage(CallInfo callInfo) {

        if (messageStore != null) {
            // The send queue name must be numeric, or parseLong throws to the caller.
            long sendQueueId = Long.parseLong(messageStore.getSendQueue());

            long toId = Long.parseLong(callInfo.getId());

            NewDataMessage newDataMessage = new NewDataMessage();
            newDataMessage.setSessionId(sendQueueId);
            newDataMessage.setFromUserExt(toId);
            newDataMessage.setStatus(MessageStatus.Unread);
            newDataMessage.setContentType(ContentType.Text);
            newDataMessage.setMessage(callInfo.getNumber());
            newDataMessage.setDate(callInfo.getDate());
            newDataMessage.setDirection(Direction.In);

            MessageJsonParser parser = new MessageJsonParser();
            String jsonMessage = null;
            try {
                jsonMessage = parser.toJson(newDataMessage);
            } catch (Exception e) {
                e.getMessage();
            }
            try {
                // Send the message.
                messageStore.sendMessage("NewDataMessage", jsonMessage);
            } catch (QueueException e) {
                e.getMessage();
            }
        }
    }


    public static void playVoicemail(MessagesActivity messagesActivity, int sampleRate, int channels, boolean isOutgoing, int duration, String filePath) {

        try {

            // A tap while audio is playing only stops it, so a second tap acts as a stop toggle.
            if (stopAudioIfPlaying()) {
                refreshScreen();
                return;
            }

            if (messagesActivity == null)
                return;

            // The current speakerphone state is captured before playback and passed to the task.
            boolean audioState = audioManager.isSpeakerphoneOn();

            audioPlayer = messagesActivity.new PlayVoicemailTask(sampleRate, channels, isOutgoing, duration, filePath, audioState);
            audioPlayer.Execute(new PlaybackTaskParams[0]);

        } catch (Exception e) {
            Session.logError(logTag, "PlayVoicemail Exception", e);
            UiUtils.showMessage(messagesActivity, Strings.playVoicemailError);
        }
    }

    public static void setContactNames(ActionType contactNames) {
        MessagesActivity.contactNames = contactNames;
    }

    public static void setConversationNumber(String userExt2) {
        // Null is rejected, while empty input or a bare "00" clears the conversation.
        if (userExt2 == null) {
            throw new IllegalArgumentException("Userext cannot be null.");
        } else if (StringUtils.isEmpty(userExt2) || userExt2.equals("00")) {
            conversationId = "";
        } else {
            // A single leading "#" becomes "+", e.g. "#123" gives "+123". A "##" prefix is left
            // unchanged.
            if (userExt2.startsWith("#") && !userExt2.startsWith("##")) {
                userExt2 = userExt2.replaceFirst("#", "+");
            }
            // E-mail addresses skip the number formatter. Only phone numbers are normalised.
            if (ViewContactActivity.isEmail(userExt2) == false) {
                userExt2 = AppState.numberFormatter.format(userExt2);
            }
            conversationId = userExt2;
        }
    }

    public static void addContact(String number, Activity activity) {
        // State is saved before leaving the app for the contacts editor.
        Session.launchingExternalActivity = true;
        Session.saveState();

        // Number must have the plus prefix to be correctly parsed before
        // adding to contacts
        String plusNumber;
        // Examples: "00123" becomes "+123", "123" becomes "+123", and "+123" is kept.
        if (number.startsWith("00") == true) {
            plusNumber = number.replaceFirst("00", "+");
        } else if (number.startsWith("+") == false) {
            plusNumber = "+" + number;
        } else {
            plusNumber = number;
        }

        String contactName = Session.getContactName(number, false);

        Intent addCalleeToContacts = new Intent(Intent.ACTION_INSERT);
        addCalleeToContacts.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // A name is only prefilled when it differs from the number itself.
        if (contactName != null && contactName != "" && !contactName.equals(plusNumber) == true) {
            addCalleeToContacts.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        }
        addCalleeToContacts.putExtra(ContactsContract.Intents.Insert.PHONE, plusNumber);

        // The contacts editor is only started when some activity can handle the insert intent.
        if (UiUtils.canResolve(addCalleeToContacts))
            activity.startActivityForResult(addCalleeToContacts, Session.requestCodeAddContact);
    }

    public static void loadConversation(final String filter, UpdateReason updateReason) {
        Cursor cursor = null;

        try {
            String[] ids = {conversationId};

            isSecure = Session.isSecureChat(conversationId);

            showStoredDate(ids);
            togglePanel(hasValidResult(ids));
            updateSendButtonStyle();

            databaseHelper = DatabaseHelper.getInstance();
            database = databaseHelper.getWritableDatabase();

            // This rewrites the shared conversationId from "+" to "00" form, so every later read
            // sees the "00" form. The secure-chat check and the stored-date lookup above run
            // first, with the form the caller passed in.
            conversationId = conversationId.replace("+", "00");

            String query = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
            cursor = database.rawQuery(query, new String[]{conversationId});

            String query2 = Session.getChatName(conversationId);

            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // Only the first matching group row is used.
                    groupId2 = cursor.getInt(0);
                } catch (NumberFormatException nfe) {
                }

                String chatName = "";
                query = "SELECT PrettyName FROM Chats WHERE GroupID='" + groupId2 + "'";
                Cursor cursor2 = database.rawQuery(query, null);
                if (cursor2 != null && cursor2.moveToFirst()) {
                    chatName = cursor2.getString(0);
                }

                String number = conversationId;
                // The "+" form is used for display only. Lookups keep the "00" form.
                if (number != null && number.startsWith("00"))
                    number = number.replaceFirst("00", "+");

                // E-mail conversations cannot be called and show no last-seen counter.
                if (ViewContactActivity.isEmail(conversationId)) {
                    subtitleView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    if (Session.emailDisplayNames.containsKey(conversationId))
                        titleView.setText(Session.emailDisplayNames.get(conversationId));
                    else {
                        titleView.setText(conversationId);
                    }
                    callButton.setVisibility(View.GONE);
                    counterText.setVisibility(View.GONE);
                } else if (ConversationRecord.isGroupNumber(conversationId) && StringUtils.isNotEmpty(chatName)) {
                    subtitleView.setText(number);
                    subtitleView.setVisibility(View.GONE);
                    titleView.setText(chatName);
                    // A group call button appears only when conferencing is enabled.
                    if (Settings2.isEnabled(SettingKey.ConferencingEnabled)) {
                        callButton.setVisibility(View.VISIBLE);
                    } else {
                        callButton.setVisibility(View.GONE);
                    }
                    counterText.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setText(number);
                    if (StringUtils.isNotEmpty(query2)) {
                        titleView.setText(query2);
                    } else
                        titleView.setText(Session.getContactName(conversationId, false));
                }
                // Last seen is shown only when enabled for this group and not hidden for this
                // contact.
                if (Session.isLastSeenEnabled(groupId2)) {
                    if (StringUtils.isNotEmpty(conversationId) && !Session.isLastSeenHidden(conversationId)) {
                        String timestamp = Session.getLastSeen(groupId2);
                        String status = formatMessageDate(timestamp, timestamp, new Date());
                        if (StringUtils.isNotEmpty(timestamp) && !status.equals("null"))

                            counterText.setText(Strings.lastSeen + " " + status);
                        else
                            counterText.setText("");
                    }
                } else {
                    counterText.setText("");
                }

                currentGroupId = groupId2;

                // The unread count is cleared only when the update comes from inside the
                // conversation. The last-read date is also written whenever no load is in
                // progress.
                if (updateReason == UpdateReason.Updating_From_Within_Conversation) {
                    Session.setUnreadCount(currentGroupId, 0);
                }
                String now = DateFormatter.format(Calendar.getInstance(TimeZone.getDefault()));

                if (updateReason == UpdateReason.Updating_From_Within_Conversation || (!isLoading)) {
                    Session.setLastReadDate(groupId2, now);
                }
                Session.updateUnreadBadge();

                // skip timed messages that have already expired
                String strDate = " AND (TTLTimeStamp='' OR TTLTimeStamp > '" + now + "')";

                query = "SELECT * FROM Messages WHERE GroupID=" + groupId2 + strDate
                        + " AND lower(Message) LIKE lower(?) ORDER BY Date ASC";
                // The filter is matched case-insensitively as a substring. An empty filter returns
                // every message.
                messageCursor = database.rawQuery(query, new String[]{"%" + filter + "%"});
                // messageCursor is left open here because the adapter reads from it. Only the
                // group-id cursor is closed in the finally block.
                chatAdapter = new MessagesAdapter(instance, messageCursor);
                messageList.setAdapter(chatAdapter);

            } else {
                // With no matching group the title is still set, but the message list is emptied.
                String number = conversationId;
                if (number != null && number.startsWith("00"))
                    number = number.replaceFirst("00", "+");
                if (StringUtils.isNotEmpty(query2)) {
                    titleView.setText(query2);
                } else
                    titleView.setText(Session.getContactName(conversationId, true));

                Session.logWarning(logTag, "GroupID not found 2");
                messageList.setAdapter(null);
            }

        } catch (Exception e) {
            Session.logError(logTag, "Messages Table error!", e);
        } finally {
            // Close the cursor
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


    }

    public static void onContactsLoaded(String remoteParty, List<GroupMember> members) {
        // Members are applied when the remote party, given a "00" prefix, matches the conversation
        // ignoring case, or whenever a contact key is set.
        if (("00" + remoteParty).equalsIgnoreCase(conversationId) || StringUtils.isNotEmpty(contactKey2)) {
            MessagesActivity.contactList = members;
            // The member list is shown on the UI thread because this callback may arrive from
            // another thread.
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessagesActivity.showGroupMembers();
                }
            });
        }

    }

    public static void setSelectedNumbers(String[] selectedItems) {
        MessagesActivity.favoriteItems = selectedItems;
    }

    // Keeps a safety margin of 4 MB or 10% of the maximum heap, whichever is larger
    public static boolean hasMemoryFor(long numBytes) {
        long memoryRequired = numBytes + (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * .1);
        // Example: with a 256 MB maximum heap the margin is 25.6 MB. A 10 MB request then needs
        // 35.6 MB, which passes while less than 220.4 MB of native heap is allocated.
        return memoryRequired < Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
    }

    // Sends a picture in the background
    public class PictureSendTask extends BaseActivityTask {

        protected final String filePath;
        protected final boolean compressed;
        protected long messageId;
        protected final boolean addToCallLog;
        protected final boolean isNewMessage;

        public PictureSendTask(MessagesActivity messagesActivity, String filePath, boolean compressed, boolean addToCallLog, boolean isNewMessage) {
            super(messagesActivity, false);
            this.filePath = filePath;
            this.compressed = compressed;
            // A messageId of -1 makes sendPicture call sendImage. Only a positive id goes to
            // sendMediaFile.
            messageId = -1;
            this.addToCallLog = addToCallLog;
            this.isNewMessage = isNewMessage;
        }

        protected Integer sendPicture(String... params) {
            try {
                if (messageId > 0) {
                    MessagesActivity.this.sendMediaFile(filePath, compressed, addToCallLog, isNewMessage);
                } else {
                    MessagesActivity.this.sendImage(filePath, compressed, messageId, addToCallLog, isNewMessage);
                }

            } catch (Exception e) {
                // Send failures are only logged, and the task always reports 0.
                Session.logError(logTag, "Error sending picture", e);

            }

            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The task must be executed with String parameters for this cast to hold.
            return sendPicture((String[]) params);
        }
    }

}
