package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.config.AppConfig;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTaskLauncher;
import com.peltadex.android.horizoncalllibrary.messaging.SmsMessageTask;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.model.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.tasks.InviteUserRequest;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.upload.MessageSendTask;
import com.peltadex.android.horizoncalllibrary.upload.UploadTask;
import com.peltadex.android.horizoncalllibrary.voicemail.CallDirection;
import com.peltadex.android.horizoncalllibrary.voicemail.CallRecord;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener
{
    protected static PatchedExpandableListView expandableListView;
    protected static TextView titleView;
    protected static TextView subtitleView;
    protected static TextView counterText;
    protected static ListView messageList;
    protected static Button sendButton;
    protected static EditTextWithDelete messageInput2;
    protected static EditTextWithDelete subjectInput;
    protected static SearchView searchView;
    public static MessagesActivity instance;
    protected static GifView gifView;
    protected static RelativeLayout bottomBar3;
    protected static ImageView cameraIcon;
    protected static ImageView previewIcon;
    protected static SwipeRefreshLayout refreshLayout;
    public static ListItemAdapter listAdapter;
    protected static String[] favoriteItems;
    protected static ImageView sendIcon;
    protected static SwipeRefreshLayout refreshLayout2;
    protected static String[] pendingNumbers;
    protected static RelativeLayout inputLayout;
    protected static Button cancelButton;
    protected static RelativeLayout headerLayout;
    protected static RelativeLayout footerLayout;
    protected static Button confirmButton;
    protected static ImageButton callButton;
    protected static LinearLayout contactInfoLayout;
    protected static AbbeyContactFilter contactFilter;
    protected static EditText filterContactEdit;
    protected static CheckBox smsCheckBox;
    protected static ChatAdapter chatAdapter;
    protected static String draftText;
    public static String groupId;
    public static String contactKey2;
    private static Future<Void> compressionTask;
    private static String ignoredInput;
    protected static int timedMessageSeconds;
    protected static LinearLayout bottomLayout;
    private static final String logTag;
    public static boolean isRunning;
    protected static DatabaseHelper conversationHelper;
    protected static String currentNumber;
    protected static String lastNumber;
    protected static String lastMessage;
    public static boolean isGroup;
    protected static long lastGiphyClickTime;
    protected static int giphyClickCount;
    protected static String conversationId;
    public static long currentGroupId;
    protected static DatabaseHelper databaseHelper;
    protected static SQLiteDatabase database;
    protected static PlayVoicemailTask audioPlayer;
    protected static boolean isSecure;
    protected static boolean autoHideEnabled;
    protected static MessageSendTask<Void, String, Integer> pendingTask;

    /**
     * Closing this dialog turns off secure chat for the current conversation. It then sends a
     * typing status and refreshes the screen before the base dismissal.
     */
    public class ConferenceTask extends ConfirmDialog
    {
        public ConferenceTask(Activity activity)
        {
            super(activity, dialogTitle, dialogMessage);
        }

        @Override
        public boolean dismissDialog()
        {
            isSecure = false;
            Session.endSecureChat(conversationId);
            Session.setSecureChat(conversationId, false, true);
            Session.clearSecureChat(conversationId);
            sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));

            refreshScreen();

            return super.dismissDialog();
        }
    }

    /**
     * This class keeps a copy of GPS information
     * These variables are then used to send a message
     * after the GPS has finished getting a location
     */
    protected class SendResultTask extends LocationAwareTask
    {
        protected boolean forwardMode;

        public SendResultTask(MessagesActivity act, boolean forwardMode)
        {
            super(act);
            this.forwardMode = forwardMode;
        }

        @Override
        protected void handleResult(Integer obj)
        {
            cleanUp();

            // cleanUp runs first whatever the result. -1 shows the no-signal error, 1 sends the
            // captured location, 0 reports a timeout, and any other value does nothing.
            if (obj == -1)
            {
                manager.showError(MessagesActivity.this, Strings.NO_GPS_SIGNAL, Strings.GPS_ERROR);
            }
            else if (obj == 1)
            {
                sendLocation(latitude, longitude, zoomLevel, mapsLabel, forwardMode);
            }
            else if (obj == 0)
            {
                manager.showMessage(MessagesActivity.this, Strings.GPS_TIMEOUT);
            }
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            // The task result must be a non-null Integer. Anything else fails on the cast or on
            // unboxing in handleResult.
            handleResult((Integer) obj);
        }
    }

    /**
     * Confirming this dialog deletes the current chat from the database before closing. The
     * constructor replaces the dialog text with headerTitle.
     */
    protected class RefreshTask extends ConfirmDialog
    {
        public RefreshTask(Activity activity, String title, String message)
        {
            super(activity, title, message);

            // Overwrites the message passed to the constructor.
            dialogText.setText(headerTitle);
        }

        @Override
        public boolean dismissDialog()
        {
            deleteChatFromDb();
            return super.dismissDialog();
        }
    }

    /**
     * Returns false without showing anything when activity is null, and true once the dialog is
     * shown.
     */
    public static boolean showInviteDialog(final MessagesActivity activity, final long sessionId,
                                           final String phoneNumOrEmail, final String defaultMessage, final long inviteId)
    {
        if (activity == null)
            return false;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.popup_invite, null, false);

        final Dialog inviteDialog = new Dialog(activity);
        inviteDialog.setContentView(view);
        inviteDialog.setCancelable(true);
        inviteDialog.setTitle(Strings.INVITE_CONTACT);

        TextView textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);

        Button inviteSendSMS = (Button) view.findViewById(R.id.buttonSendSMS);
        Button btnInvite = (Button) view.findViewById(R.id.buttonInvite);

        // With invites disabled, only the SMS button can be offered.
        if (!Settings2.isEnabled(SettingKey.InvitesAllowed))
        {
            btnInvite.setVisibility(View.GONE);
        }

        // The first "00" becomes "+", so "00441234" shows as "+441234".
        textViewNumber.setText(phoneNumOrEmail.replaceFirst("00", "+"));
        textViewMessage.setText(Strings.DEFAULT_INVITE);

        btnInvite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( Settings2.isEnabled(SettingKey.MemberGetMemberEnabled ))
                {
                    // A new single-thread executor is created on each click.
                    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                    Callable recordTask = new Callable()
                    {
                        @Override
                        public String call()
                        {
                            return queryMemberGetMember();
                        }

                        private String queryMemberGetMember()
                        {
                            String result;
                            AdminNodeRequest request = new AdminNodeRequest(RequestType.MemberGetMember);
                            request.send();
                            // The reply needs at least four values, and the fourth is shown in the
                            // toast. Any shorter or missing reply shows "No Response".
                            if(request.getResponse() !=null && request.getResponse().getValues() !=null && request.getResponse().getValues().size() > 3 )
                                result = (String) request.getResponse().getValues().get(3);
                            else
                                result = "No Response";
                            return result;
                        }
                    };

                    Future<String> future = scheduledExecutorService.submit(recordTask);
                    try
                    {
                        // blocks until the result arrives
                        String response = future.get();
                        Toast.makeText(activity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                    }
                    catch (ExecutionException e)
                    {
                        Session.logError(logTag, "Exception executing DbAdmin request. ", e);
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag. The chat status update and dismissal below
                        // still run.
                        Thread.currentThread().interrupt();
                    }
                }
                else
                {
                    new InviteUserRequest(activity, phoneNumOrEmail).Execute(new String[0]);
                }
                // Runs after either invite path, whether or not the request succeeded.
                Session.setChatStatus(sessionId, 9);
                MessagesActivity.refreshScreen();
                inviteDialog.dismiss();
            }
        });

        inviteSendSMS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.getInputButton().performClick();
                // sendMessage2 reads messageInput2, so the text has to be set before that call.
                messageInput2.setText(defaultMessage);
                sendMessage2();
                Session.markInvited(sessionId);
                inviteDialog.dismiss();
            }
        });

        // show the SMS button for phone numbers
        if (StringUtils.isPhoneNumber(activity.getStatusText()))
            inviteSendSMS.setVisibility(View.VISIBLE);

        inviteDialog.show();
        return true;
    }

    /**
     * Compares era, year and day of year in the default time zone. The same calendar date from
     * another year is not today.
     */
    public static boolean isToday(Date aDate)
    {
        Calendar dateFromChat = Calendar.getInstance();
        dateFromChat.setTime(aDate);
        Calendar today = Calendar.getInstance();

        boolean isToday = dateFromChat.get(Calendar.ERA) == today.get(Calendar.ERA) &&
                          dateFromChat.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                          dateFromChat.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);

        return isToday;
    }

    /**
     * True only when aDate1 is later than aDate2 by more than 60 whole seconds. The difference is
     * truncated, so 60.9 seconds gives false, and so does a negative difference.
     */
    protected static boolean isOverOneMinute(final Date aDate1, final Date aDate2)
    {
        long diffInMillisec = aDate1.getTime() - aDate2.getTime();

        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);

        boolean isValid = diffSeconds > 60.0;

        return isValid;
    }

    protected static void loadMessages()
    {
        String[] testStrings = new String[1];
        testStrings[0] = conversationId;
        Cursor c5 = null;

        try
        {
            // These three calls run on the conversationId as it was passed in, before the "+" to
            // "00" rewrite below.
            showStoredDate(testStrings);

            togglePanel(hasValidResult(testStrings));

            updateSendButtonStyle();

            databaseHelper = DatabaseHelper.getInstance();
            database = databaseHelper.getWritableDatabase();

            // Every "+" becomes "00", so "+4412" is looked up as "004412"; the Groups table is
            // queried in the 00 form. testStrings still holds the value from before this step.
            conversationId = conversationId.replace("+", "00");

            String testStr = "SELECT _id FROM Groups WHERE Number=?" +
                             " OR Number='00'";
            c5 = database.rawQuery(testStr, new String[] { conversationId });

            String newKey = Session.getContactName(conversationId);

            if (c5 != null && c5.moveToFirst()) // no records would cause an error
            {
                // Only the first matching row is used, and its _id is read as an int.
                long chatGroupId = c5.getInt(0); // Store GroupID
                String x = "";
                testStr = "SELECT PrettyName FROM Chats WHERE GroupID='" + chatGroupId + "'";
                Cursor c6 = database.rawQuery(testStr, null);
                if( c6 != null && c6.moveToFirst() )
                {
                    x = c6.getString(0);
                }

                String number = conversationId;
                // Only for display is a leading "00" turned back into "+"; conversationId keeps
                // the 00 form.
                if( number != null && number.startsWith("00"))
                    number = number.replaceFirst("00","+");

                // show number and displayName
                if( ViewContactActivity.isEmail(conversationId))
                {
                    subtitleView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(conversationId);

                    callButton.setVisibility(View.GONE);
                    counterText.setVisibility(View.GONE);
                }
                else if (ConversationRecord.isGroup(conversationId) && StringUtils.isNotEmpty(x))
                {
                    subtitleView.setText(number);
                    subtitleView.setVisibility(View.GONE);
                    titleView.setText(x);

                    if ( Settings2.isEnabled(SettingKey.ConferencingEnabled) )
                    {
                        callButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        callButton.setVisibility(View.GONE);
                    }
                    counterText.setVisibility(View.VISIBLE);
                }
                else
                {
                    subtitleView.setText(number);
                    if( StringUtils.isNotEmpty(newKey))
                        titleView.setText(newKey);
                    else
                        titleView.setText(Session.getDisplayName( conversationId, false));
                }

                if (Session.isLastSeenEnabled(chatGroupId))
                {
                    if(StringUtils.isNotEmpty(conversationId) && Session.isLastSeenHidden(conversationId) == false)
                    {
                        String lastSeen = Session.getLastSeen(chatGroupId);

                        String display = formatMessageDate(lastSeen, lastSeen, new Date());

                        // A missing last-seen value can arrive as the text "null", which is
                        // treated the same as empty.
                        if(StringUtils.isNotEmpty(lastSeen) && !lastSeen.equals("null"))
                            counterText.setText( Strings.LAST_SEEN + " " + display);
                        else
                            counterText.setText("");
                    }
                }
                else
                    counterText.setText("");

                String testStr2;

                // Store the groupId
                currentGroupId = chatGroupId;

                Session.resetUnreadCount();

                // Rows are kept when TTLTimeStamp is empty or later than now in the default time
                // zone. The comparison is between text values, so it orders correctly only while
                // DateFormatter writes fixed-width strings with the largest unit first.
                testStr2 = "SELECT * FROM Messages WHERE GroupID=" + chatGroupId  + " AND " +
                           "(TTLTimeStamp='' OR TTLTimeStamp > '" + DateFormatter.format( Calendar.getInstance(TimeZone.getDefault()) ) + "')"
                           + " AND lower(Message) LIKE lower(?)"
                           +  " ORDER BY _id ASC";

                // The filter matches currentNumber anywhere in the message text, ignoring case, so
                // an empty currentNumber matches every message in the group.
                Cursor c10 = database.rawQuery(testStr2, new String[] { "%" + currentNumber + "%" });
                // The adapter takes over the new cursor. Only c5 is closed in the finally block.
                chatAdapter.swapCursor(c10);
                chatAdapter.notifyDataSetChanged();
            }
            else
            {
                String number = conversationId;
                if( number != null && number.startsWith("00"))
                    number = number.replaceFirst("00","+");

                if( StringUtils.isNotEmpty(newKey))
                    titleView.setText(newKey);
                else
                    titleView.setText(Session.getDisplayName( conversationId, true));

                Session.logDebug(logTag, "GroupID not found 3");
                messageList.setAdapter(null);
            }
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "Messages Table error!", ex);
        }
        finally
        {
            // Closes the Groups cursor on every path, including after an exception was logged.
            if ((c5 != null) && !(c5.isClosed()))
            {
                c5.close(); //allow for recycling
            }
        }
    }

    /**
     * A visible filter with empty text only gets focus. Non-empty text hides the filter and shows
     * the contact info instead.
     */
    protected static void restoreInputPanel()
    {
        if (contactFilter.getVisibility() != View.GONE)
        {
            String filterText = filterContactEdit.getText().toString();

            if (StringUtils.isEmpty(filterText))
            {
                // Set focus
                filterContactEdit.requestFocus();
            }
            else
            {
                contactFilter.setVisibility(View.GONE);
                contactInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the text that was queued for sending, "" when the input was empty, or ignoredInput
     * when the input starts with "//". In the "//" case nothing is stored, sent or cleared.
     */
    protected static String sendMessage2()
    {
        String timestamp = "";
        byte messageType = MessageType.Text.getCode();
        String message = messageInput2.getText().toString();
        int messageTypeAuto = 1;
        boolean isSmsSent = false  ;

        String subject = subjectInput.getText().toString();

        if (message.startsWith("//"))
        {
            message = ignoredInput;
            return message;
        }

        if (!StringUtils.isEmpty(message))
        {

            // Get the time in UTC format
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            timestamp = DateFormatter.format(calendar);

            // Group messages are stored through insertGroupMessage and sent with the group id and
            // contact key set.
            if (isGroup)
            {
                ConversationRecord record = new ConversationRecord(
                        MessagesActivity.conversationId, //number
                        1, // Message status
                        messageInput2.getText().toString(),
                        messageType,
                        timestamp,
                        5,
                        true,
                        "",
                        "",
                        Clock.now(),
                        0L,
                        false,
                        null,
                        MessagesActivity.timedMessageSeconds);

                long messageId = Session.insertGroupMessage(record, contactKey2,isSecure);


                refreshScreen();

                MessageListTaskLauncher launcher = new MessageListTaskLauncher(MessagesActivity.instance,
                                                                               MessagesActivity.messageList, messageId, record.getNumber(),
                                                                               record.getMessageText(),
                                                                               messageType, "",record.getTime(),
                                                                               MessagesActivity.isSecure,MessagesActivity.timedMessageSeconds);
                // groupId must parse as a long. Any other value throws NumberFormatException,
                // which is not caught here.
                launcher.setGroupId(Long.valueOf(groupId).longValue());
                launcher.setContactKey(contactKey2);
                pendingTask = launcher;
            }
            else
            {
                // The SMS checkbox only matters for one-to-one conversations.
                if (smsCheckBox.isChecked())
                {
                    isSmsSent = true;
                    messageTypeAuto = 3;
                    messageType = MessageType.Sms.getCode();
                }

                // This runs after the SMS check, so an email conversation always gets the EmailTo
                // type. isSmsSent and messageTypeAuto keep whatever the checkbox set.
                if (ViewContactActivity.isEmail(conversationId))
                {
                    messageType = MessageType.EmailTo.getCode();
                }

                // When the recipient's ext is on the banned SMS list, the message falls back to
                // plain text and the composer is shown again. A non-numeric ext is logged, and the
                // message goes out with the type chosen above.
                if (Settings2.isEnabled(SettingKey.VirtualSIM))
                {
                    long userExt;
                    try
                    {
                        String tempUserExt = Session.getUserExt( getConversationId() );
                        userExt = Long.valueOf(tempUserExt);
                        boolean isBanned = AppConfig.settings.bannedSmsNumbers.contains(userExt);
                        if ( smsCheckBox.isChecked() && isBanned )
                        {
                            isSmsSent = false;
                            messageTypeAuto = 1;
                            messageType = MessageType.Text.getCode();
                            showComposer(true);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Session.logError(logTag, "Messaging userext wasn't a number when checking bannedSMSNumbers", e);
                    }
                }

                CallInfo callInfo = new CallInfoImpl(MessagesActivity.conversationId, messageTypeAuto, message, messageType,
                                                     timestamp, 5, true, subject,
                                                     "", Clock.now(), 0L, false, null,
                                                     MessagesActivity.timedMessageSeconds);

                // The row is stored first so its id can be given to the send task, and
                // refreshScreen can show the message before it is sent.
                long messageId = Session.insertMessage(callInfo, isSecure);

                refreshScreen();

                if (isSmsSent)
                {
                    // The input still holds the text at this point, because clearInputs runs only
                    // after the task is queued.
                    int parts =
                            MessagesActivity.countSmsParts(messageInput2.getText().toString());

                    pendingTask = new SmsMessageTask(MessagesActivity.instance,MessagesActivity.messageList, messageId,
                                                     callInfo.getNumber(), callInfo.getBody(),
                                                     "", parts);
                }
                else
                {
                    MessageListTaskLauncher launcher = new MessageListTaskLauncher(MessagesActivity.instance, MessagesActivity
                            .messageList, messageId, callInfo.getNumber(), message,
                                                                                   messageType, "", callInfo.getTime(),
                                                                                   MessagesActivity.isSecure,MessagesActivity.timedMessageSeconds);
                    if (ViewContactActivity.isEmail(conversationId))
                    {
                        launcher.setSubject(subject);
                        launcher.setRecipient(conversationId);
                    }

                    pendingTask = launcher;
                }

            }
            // Execute is posted to the list's message queue, so it runs after this method has
            // returned and the inputs are cleared. The Runnable reads the static pendingTask at
            // the moment it runs.
            messageList.post( new Runnable()
            {
                @Override
                public void run()
                {
                    pendingTask.Execute(new Void[0]);
                }
            });

            // Clearing must come after every read of messageInput2 and subjectInput above.
            clearInputs();

        }
        else
        {
            message = "";
        }

        return message;
    }

    public static void clearInputs()
    {
        messageInput2.setText( "" );
        subjectInput.setText( "" );
    }

    protected static boolean handleEmptyNumber()
    {
        boolean result = false;

        if (conversationId != null)
        {
            // "00" is what an empty number becomes after the "+" to "00" rewrite. A true result
            // means there is no recipient, so focus moves to the contact filter. A null
            // conversationId returns false.
            if (conversationId.equalsIgnoreCase("00"))
            {
                result = true;
                if (filterContactEdit != null)
                {
                    filterContactEdit.setFocusableInTouchMode(true);
                    filterContactEdit.requestFocus();
                }
            }
        }

        return result;
    }

    /**
     * Does nothing when no activity instance exists.
     */
    public static void refreshOnUiThread()
    {
        if (instance != null)
        {
            instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    refreshScreen();
                }
            });
        }
    }

    /**
     * Refreshes only after titleView exists. Errors are logged and not passed on.
     */
    public static void refreshScreen()
    {
        try
        {
            if (titleView != null)//only refresh once the views exist
            {
                loadConversation(
                        currentNumber , UpdateReason.Updating_From_Conversation_List);
            }
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "Exception updating screen", ex);
        }
    }

    /**
     * Returns true only when this call stopped playback.
     */
    public static boolean stopAudioIfPlaying()
    {
        boolean result = false;

        if (audioPlayer != null && audioPlayer.isPlaying())
        {
            audioPlayer.stop();
            result = true;
        }

        return result;
    }

    protected static void onStopHook()
    {}

    protected static void updateVoicemail()
    {}

    /**
     * False when no activity instance exists.
     */
    public static boolean isConnected()
    {
        if (instance == null)
            return false;

        return instance.isTouchActive;
    }

    public static void cancelVideoCompression()
    {
        Session.logDebug(logTag, "Cancelling video compression.");
        // cancel(true) also interrupts the compression if it is already running.
        compressionTask.cancel(true);
    }

    public static void sendVoicemail(final long voicemailId)
    {
        try
        {
            // Blocks the calling thread for one second before the voicemail data is read. If the
            // sleep is interrupted, the error is logged and sending goes on.
            Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
            Session.logError(logTag, "Sleep error", ex);
        }

        String filename = Session.getVoicemailFileName(voicemailId);
        // The duration lookup takes the id cast to int.
        long length = Session.getVoicemailDuration((int) voicemailId);
        CallRecord record = new CallRecord(filename, CallDirection.OUTBOUND);
        sendVoicemailFile(voicemailId, filename, record, length);
    }

    private static void sendVoicemailFile(long sessionId, final String path,
                                          CallRecord callRecord, final long length)
    {
        try
        {
            // When audio was playing, this call only stops it and refreshes. Nothing is sent, so
            // sending takes a second call.
            if (stopAudioIfPlaying())
            {
                refreshScreen();
                return;
            }

            if(handleEmptyNumber())
            {
                return;
            }

            String sFilename = callRecord.getFileName();
            File vmFile = new File(sFilename);

            // For a recorded file, "_00_" in the path is replaced by the conversation's number
            // tag. From here on the session id returned by sendVoiceMail is used.
            if( callRecord.isRecorded() )
            {
                String newName = path.replace("_00_", "_" + Session.getNumberTag(conversationId) + "_" );
                CallRecord renamedRecord = new CallRecord(newName,callRecord.getDirection());
                sessionId = sendVoiceMail(sessionId, sFilename);
                callRecord = renamedRecord;
            }

            // This is built from the file name read before the rename above.
            final String filename = StoragePaths.getVoicemailDir() + sFilename;

            if (isGroup)
            {
                UploadTask voicemailTask = new  MessageListTask(MessagesActivity.instance, MessagesActivity.messageList,
                                                                     sessionId, callRecord.getNumber(), Strings.VOICEMAIL,
                                                                     MessageType.VoiceMail.getCode(), filename, "", length,
                                                                     isSecure,MessagesActivity.timedMessageSeconds);
                voicemailTask.setGroupId(Long.valueOf(groupId).longValue());
                voicemailTask.setContactKey(contactKey2);
                voicemailTask.start();
            }
            else
            {
                MessageListTask voicemailTask = new  MessageListTask(MessagesActivity.instance, MessagesActivity.messageList,
                                                                     sessionId, callRecord.getNumber(), Strings.VOICEMAIL,
                                                                     MessageType.VoiceMail.getCode(), filename, "", length,
                                                                     isSecure,MessagesActivity.timedMessageSeconds);
                voicemailTask.start();
            }
            restoreInputPanel();
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "SendVoicemail", ex);
        }
    }

    public static void loadGifPreview(String name)
    {
        // A null or empty name loads no preview. It only restores the bottom bar and hides the
        // refresh indicator when the camera icon is selected and auto-hide is off.
        if( name == null || name.equals("") )
        {
            if( instance != null )
                instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(cameraIcon.isSelected() && autoHideEnabled == false)
                        {
                            bottomBar3.setVisibility(View.VISIBLE);
                            MessagesActivity.refreshLayout.setRefreshing(false);
                            MessagesActivity.refreshLayout.setVisibility(View.GONE);
                        }
                    }
                });

            return;
        }

        final Uri uri = StoragePaths.getGifUri(name);
        final String gifName = name;

        if( instance != null )
            instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    gifView.setGifImageUri(uri);
                    gifView.setTag(gifName);
                    gifView.setFillWidth(true);

                    gifView.invalidate();

                    // Fill height is added only when the GIF is narrower than this width-to-height
                    // ratio. A 400x400 GIF gives 1.0, below 1.3368984, so it fills both ways; an
                    // 800x400 GIF gives 2.0 and only fills width. A zero height gives Infinity or
                    // NaN, and both leave fill height off.
                    float phoneRatio = 1.3368984F;

                    float imageRatio = (float) gifView.getGifWidth() / gifView.getGifHeight() ;

                    if( phoneRatio > imageRatio )
                    {
                        gifView.setFillHeight(true);
                    }
                    MessagesActivity.refreshLayout2.setRefreshing(false);

                    if(cameraIcon.isSelected() && autoHideEnabled == false)
                    {
                        bottomBar3.setVisibility(View.VISIBLE);
                        MessagesActivity.refreshLayout.setRefreshing(false);
                        MessagesActivity.refreshLayout.setVisibility(View.GONE);
                    }
                }
            });
    }

    public static void setSelectedIds(String[] selected)
    {
        // Stores the given array itself, so later changes to it by the caller show here.
        pendingNumbers = selected;
    }

}
