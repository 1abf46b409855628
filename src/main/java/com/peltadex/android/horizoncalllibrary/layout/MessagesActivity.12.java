package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.ControlSignal;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.voicemail.CallDirection;
import com.peltadex.android.horizoncalllibrary.voicemail.CallRecord;
import com.peltadex.android.horizoncalllibrary.data.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.EntryDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.messagelist.MessageListSmsTask;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTaskLauncher;
import com.peltadex.android.horizoncalllibrary.messaging.MessageTask;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.sticker.DownloadTask;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMemberAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.viewprofile.CircleProgressBar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {
    public static class MessagesAdapter extends CursorAdapter implements Filterable {

        protected class ProgressDownloadTask extends DownloadTask {
            protected ProgressBar progressBar;

            public ProgressDownloadTask(Activity activity, String source, ProgressBar progressBar, boolean flag) {
                super(activity, source, flag);
                this.progressBar = progressBar;
            }

            @Override
            protected void handleResult(Integer result) {
                super.handleResult(result);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The generic result arrives as Object and must be an Integer.
                handleResult((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The bar is shown before the download starts. handleResult hides it again once
                // the parent has handled the result.
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected static class ContactListAdapter extends MenuDialog {
            public ContactListAdapter(Activity activity, String m, ArrayList<TopNavButton> list) {
                super(activity, m, list);
            }
        }
        
        Button actionButton;
        ImageView attachmentImage;
        GifView gifView;
        VideoView videoView;
        ImageView deliveryStatusIcon;
        TextView messageText;
        TextView detailsText;
        TextView bodyText;
        LinearLayout bubbleLayout;
        LinearLayout contentLayout;
        LinearLayout contentLayout2;
        LinearLayout footerLayout;
        LinearLayout actionLayout;
        LinearLayout headerLayout;
        ImageView avatarView;
        ProgressBar loadingBar;
        ProgressBar downloadProgress;
        CircleProgressBar circleProgress;
        ImageView directionView;
        ImageView locationImage;
        ImageButton pictureButton;
        protected int minDelay = 300;
        
        private long lastClickTime = 0;
        private long lastActionTime = 0;
        
        protected boolean isSelected = false;
        
        protected static Bitmap placeholderBitmap = null;
        protected static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
        private static String phoneNumberPattern = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";

        protected LayoutInflater inflater = null;
        protected MessagesActivity activity = null;
        protected static int colorBlack;
        protected static int colorInbound;
        protected static int colorSent;

        protected ContactListAdapter contactListAdapter;

        public MessagesAdapter(MessagesActivity messageActivity, Cursor cursor) {
            super(messageActivity, cursor, 0);
            activity = messageActivity;
            inflater = (LayoutInflater)messageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources resources = messageActivity.getResources();
            // These colours are static, so every new adapter overwrites them for all instances.
            colorBlack = resources.getColor(ResourceIds.ColorRes.Black);
            colorInbound = resources.getColor(ResourceIds.ColorRes.White);
            colorSent = resources.getColor(ResourceIds.ColorRes.TabConversations);
        }
        
        private void handleAttachmentClick(View v, int messageId, String groupParticipant, String message, byte messageType, int messageStatus,
                                            int direction, boolean autoOpen, String attachmentName) {
            if (!Session.isBusy()) {
                // Ignore taps that follow the previous one within a second
                if (SystemClock.elapsedRealtime() - lastActionTime >= 1000) {
                    lastActionTime = SystemClock.elapsedRealtime();
                    
                    // When stopAudioIfPlaying reports that it stopped audio, only a voicemail tap
                    // goes on. Every other tap ends here, so the tap that stops playback does not
                    // also resend.
                    if (!stopAudioIfPlaying() || messageType == MessageType.VoiceMail.getCode()) {
                        if (messageType == MessageType.Text.getCode() || messageType == MessageType.EmailTo.getCode()) {
                            // Only status 4 starts a new send. Taps on messages with any other
                            // status do nothing beyond the debounce.
                            if (messageStatus == 4) {
                                refreshScreen();

                                long dateMillis = Session.getMessageDate(messageId);
                                MessageListTaskLauncher launcher = new MessageListTaskLauncher(activity, messageList, messageId, groupParticipant, message, messageType, "", dateMillis, isSecure, timedMessageSeconds);
                                if (isGroup) {
                                    // A group id that is not numeric is passed on as -1.
                                    launcher.setGroupId(StringUtils.isNumeric(groupId) ? Long.parseLong(groupId) : -1l);
                                    launcher.setContactKey(contactKey2);
                                } else if (ViewContactActivity.isEmail(conversationId)) {
                                    launcher.setEmailAddress(conversationId);
                                    // For email conversations, the first line of the message body
                                    // is taken as the sender.
                                    launcher.setFrom(message.split("\n")[0]);
                                }
                                launcher.start();
                            }
                        } else if (messageType == MessageType.Sms.getCode()) {
                            if (messageStatus == 4) {
                                refreshScreen();
                                
                                MessageListSmsTask smsTask = new MessageListSmsTask(activity, messageList, messageId, groupParticipant, message, "");
                                smsTask.start();
                            }
                        } else if (messageType == MessageType.VoiceMail.getCode()) {
                            // This pauses the calling thread for a second before stopping audio
                            // again. An interrupt ends the pause early and sets the interrupt flag
                            // again so callers can still see it.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                            }
                            stopAudioIfPlaying();

                            // Only a message with direction 1 and status 4 resends its voicemail
                            // file. The file is sent as an OUTBOUND call record.
                            if (direction == 1 && messageStatus == 4) {
                                String path = Session.getAttachmentPath(messageId);
                                long dateMillis = Session.getMessageDate(messageId);
                                MessagesActivity.sendVoicemailFile(messageId, path, new CallRecord(path, CallDirection.OUTBOUND), dateMillis);
                            }
                        } else if (messageType == MessageType.Sticker.getCode()) {
                            if (messageStatus == 4) {
                                refreshScreen();
                                long date = Session.getMessageDate(messageId);
                                MessageListTask messageListTask = new MessageListTask(activity, messageList, messageId, groupParticipant, message, messageType, attachmentName, "", date, isSecure, timedMessageSeconds);
                                if (isGroup) messageListTask.setGroupId(StringUtils.isNumeric(groupId) ? Long.parseLong(groupId) : -1l);
                                if (isGroup) messageListTask.setContactKey(contactKey2);
                                // The sticker id joins the last two path segments with no
                                // separator. For example, "stickers/animals/cat.png" gives
                                // "animals" + "cat.png" = "animalscat.png". The attachment name
                                // must contain at least one '/', or reading parts[parts.length -
                                // 2] throws.
                                String[] parts = attachmentName.split("/");
                                String category = parts[parts.length - 2];
                                String name = parts[parts.length - 1];
                                String stickerId = category + name;
                                com.peltadex.android.horizoncalllibrary.sticker.Sticker sticker = new com.peltadex.android.horizoncalllibrary.sticker.Sticker(stickerId);
                                messageListTask.setSticker(sticker);
                                messageListTask.start();
                            }
                        } else if (messageType == MessageType.Jpeg.getCode() || messageType == MessageType.Png.getCode() || messageType == MessageType.Mp4.getCode() || messageType == MessageType.Binary.getCode() || messageType == MessageType.GpsCoords.getCode()) {
                            if (messageStatus == 4) {
                                refreshScreen();
                                long date = Session.getMessageDate(messageId);
                                MessageListTask messageListTask = new MessageListTask(activity, messageList, messageId, groupParticipant, message, messageType, attachmentName, "", date, isSecure, timedMessageSeconds);
                                if (isGroup) messageListTask.setGroupId(StringUtils.isNumeric(groupId) ? Long.parseLong(groupId) : -1l);
                                if (isGroup) messageListTask.setContactKey(contactKey2);
                                
                                messageListTask.start();
                            }
                        }
                    }
                }
            }
        }
        
        private void updateStatusIcon(int messageType, int messageStatus, boolean isCloud) {
            // Only message types 1 and 3 get a status icon. A positive status wins over the cloud
            // flag and also sets the conversation status to 1. The recalled icon shows only when
            // the status is -1 and the message is not in the cloud.
            if (deliveryStatusIcon != null && (messageType == 1 || messageType == 3)) {
                if (messageStatus > 0) {
                    deliveryStatusIcon.setImageResource(ResourceIds.drawable.msg_delivered);
                    Session.setConversationStatus(conversationId, 1);
                } else if (isCloud) {
                    deliveryStatusIcon.setImageResource(ResourceIds.drawable.msg_sent);
                    deliveryStatusIcon.setVisibility(View.VISIBLE);
                } else if (messageStatus == -1) {
                    deliveryStatusIcon.setImageResource(ResourceIds.drawable.msg_recalled);
                }
            }
        }

        public Spannable toSpannable(Context text, CharSequence source) {
            Spannable spannable = spannableFactory.newSpannable(source);
            return spannable;
        }
        
        /**
         * Types 2 and 3 share the recording icon, and 4 and 6 share resend. Any other type returns
         * 0, meaning no drawable.
         */
        public int getActionIcon(int messageType, boolean isVideo) {
            if (messageType == 0) {
                return ResourceIds.drawable.play;
            } else if (messageType == 1) {
                return ResourceIds.drawable.delete;
            } else if (messageType == 2) {
                return ResourceIds.drawable.recording;
            } else if (messageType == 3) {
                return ResourceIds.drawable.recording;
            } else if (messageType == 4 || messageType == 6) {
                return ResourceIds.drawable.resend;
            }
            return 0;
        }
    }
    protected ImageButton micButton;
    public static MessagesActivity instance;
    public static boolean isLoading;
    protected static PatchedExpandableListView expandableList;
    public static LinearLayout attachmentLayout3;
    protected static LinearLayout bottomBar5;
    protected static LinearLayout bottomPanel;
    protected static LinearLayout bannerLayout;
    protected static TextView titleView;
    protected static TextView subtitleView;
    public static String groupId;
    public static String contactKey2;
    public static boolean isGroup;
    protected static String lastNumber;
    protected static String conversationId;
    protected static DatabaseHelper conversation;
    protected static ControlSignal dialogHelper;
    protected static String[] pendingNumbers;
    protected static RelativeLayout bottomBar4;
    protected static boolean isSecure;
    protected static int timedMessageSeconds;
    protected static ListView messageList;
    protected static EditText messageInput;
    protected static Button cancelButton2;
    protected static String textPleaseWait;
    protected static GroupMemberAdapter changeListener;
    protected static List<GroupMember> contactList;
    private static final String logTag;
    protected static int colorBlack;
    protected static FileObserver fileObserver;
    
    public class ConferenceTask extends ConfirmDialog {
        public ConferenceTask(Activity activity) {
            super(activity, MessagesActivity.endSecureTitle, MessagesActivity.endSecureMessage);
        }
        /**
         * Secure mode is cleared locally before the session is ended and stored. The typing status
         * then goes out with the non-secure state, and the screen is redrawn last.
         */
        @Override
        public boolean dismissDialog() {
            isSecure = false;
            Session.endSecureSession(conversationId);
            Session.setSecureMode(conversationId, false, true);
            Session.updateConversation(conversationId);
            // The last argument is true only when the conversation id is numeric.
            sendTypingStatus(instance, false, StringUtils.isNumeric(conversationId));
            refreshScreen();
            return super.dismissDialog();
        }
    }
    
    public class PictureSendTask extends BaseActivityTask {
        protected long messageId;
        protected final boolean deleteAfter;
        protected final boolean deleteAfter2;
        protected final String filePath;
        protected final boolean compressed;
                
        public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean replace) {
            super(activity, false);
            this.filePath = filePath;
            this.compressed = compressed;
            messageId = -1l;
            this.deleteAfter = deleteAfter;
            this.deleteAfter2 = replace;
        }
        
        /**
         * The varargs path is ignored, and the file path set in the constructor is used instead.
         * messageId starts at -1, so sendImage runs unless the id was set to a positive value
         * first. Errors are only logged, and the result is 0 in every case.
         */
        protected Integer sendPicture (String... filePath) {
            try {
                if (messageId > 0) {
                    MessagesActivity.this.sendMediaFile(this.filePath, this.compressed, this.deleteAfter, this.deleteAfter2);
                } else {
                    MessagesActivity.this.sendImage(this.filePath, this.compressed, messageId, this.deleteAfter, this.deleteAfter2);
                }
            } catch (Exception ex) {
                Session.logError(logTag, "Error sending picture", ex);
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendPicture((String[]) params);
        }
    }
    
    protected class GroupSyncDialog extends ConfirmDialog {
        final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                setPanelVisible(false);
                List<Long> ids = new ArrayList<Long>();
                ids.add(Settings2.getLong(SettingKey.UserExt));
                long userId = Settings2.getLong(SettingKey.UserExt);
                boolean found1 = false;
                boolean found2 = false;
                boolean isModerator = false;
                long creatorId = 0;
                for (int i = 0; i < contactList.size(); i ++) {
                    // The creator id is the first listed member who is not the current user. The
                    // moderator flag comes from the current user's own entry. The loop stops once
                    // both are found. With an empty list, creatorId stays 0 and isModerator stays
                    // false.
                    if (!found2 && Long.valueOf(contactList.get(i).getUserId()) != userId) {
                        found2 = true;
                        creatorId = Long.valueOf(contactList.get(i).getUserId());
                    }
                    if (!found1 && Long.valueOf(contactList.get(i).getUserId()) == userId) {
                        found1 = true;
                        isModerator = contactList.get(i).isModerator();
                    }
                    if (found1 && found2) break;
                }
                if (changeListener != null) changeListener.changeGroupMembers(ids, groupId, isModerator, creatorId);
                ProgressDialog progressDialog = (ProgressDialog)message.obj;
                progressDialog.dismiss();
            }
        };
        
        public GroupSyncDialog(Activity activity, String title, String message) {
            super(activity, title, message);
            setSearchMode(true);
        }
        /**
         * Order matters here. The cancel click and the progress dialog come first, and the message
         * carrying that dialog is queued on the main looper. handleMessage therefore runs later,
         * after finishActivity, and is what dismisses the progress dialog.
         */
        @Override
        public boolean dismissDialog() {
            cancelButton2.performClick();
            ProgressDialog progressDialog = ProgressDialog.show(instance, "", textPleaseWait);
            progressDialog.setCancelable(true);
            Message message = Message.obtain();
            message.obj = progressDialog;
            mainHandler.sendMessage(message);
            finishActivity();
            return super.dismissDialog();
        }
    }

    public class GroupInviteDialog extends EntryDialog {
        /**
         * Field initialisers run after super() and before the rest of the constructor, so
         * contactFilter is set by the time the constructor uses it. This requires dialogHelper to
         * be assigned before the dialog is built.
         */
        protected AbbeyContactFilter contactFilter = (AbbeyContactFilter) dialogHelper.findViewById(ResourceIds.id.viewAbbeyContactFilter);

        public GroupInviteDialog(Activity activity, String title, String message) {
            super(activity, title, message);
            contactFilter.setVisibility(View.VISIBLE);
            contactFilter.setFilterColor(colorBlack);
        }
        
        protected void addMember(String value) {
            try {
                List<Long> members = new ArrayList<Long>();
                // The entered text must format to a numeric id. Otherwise Long.valueOf throws, and
                // the catch below only logs it.
                String userId = AppState.NumberFormatter.format(value);
                members.add(Long.valueOf(userId));
                
                GroupAdminNodeRequest request = new GroupAdminNodeRequest(GroupAction.AddMember, groupId, members);

                ExecutorService executorService = Executors.newSingleThreadExecutor();
                final GroupAdminNodeRequest getGroupRequest = request;
                // future.get() below blocks the calling thread until this request has been sent
                // and its reply parsed. A send failure does not throw out of the task; it marks
                // the request with ReplyStatus.Error instead.
                Future<GroupAdminNodeRequest> future = (Future<GroupAdminNodeRequest>) executorService.submit(new Callable() {
                    private final GroupAdminNodeRequest request = getGroupRequest;

                    public GroupAdminNodeRequest execute() {
                        try {
                            request.onResponseText(request.send());
                        } catch (Exception ex) {
                            request.setStatus(ReplyStatus.Error);
                        }
                        return request;
                    }

                    @Override
                    public Object call() {
                        return execute();
                    }
                });

                request = future.get();
                // OK, KeepOpen and CloseSocket all count as success. Any other status records and
                // sends nothing.
                if (request.getStatus() == ReplyStatus.OK || request.getStatus() == ReplyStatus.KeepOpen || request.getStatus() == ReplyStatus.CloseSocket) {
                    String date = DateFormatter.format(Calendar.getInstance());
                    long timestamp = Clock.now();
                    // The group id for this record and for the task comes from currentNodeHost().
                    // That value must parse as a long, or Long.valueOf throws and the exception is
                    // only logged.
                    ConversationRecord messageRecord = new ConversationRecord(request.currentNodeHost(), 1, String.format(Strings.memberAddedFormat, Session.getDisplayName(userId, true)),
                            MessageType.GroupDetails.getCode(), date, date, 255, true, "", "", timestamp, 0L, false, null, timedMessageSeconds);
                    long messageId = Session.insertMessage(messageRecord, contactKey2, GroupAction.encode(request.getPriority()), isSecure);
                    Map<Long, Integer> priority = request.getPriority();
                    MessageTask messageTask = new MessageTask(instance, messageId, messageRecord, timestamp, Settings2.getLong(SettingKey.UserExt),
                            GroupAction.AddMember, priority, isSecure);
                    messageTask.setGroupId(Long.valueOf(request.currentNodeHost()));
                    messageTask.setContactKey(contactKey2);
                    messageTask.start();

                    Session.logDebug(logTag, "Member Added: " + request.toString());
                }
            } catch (Exception ex){
                Session.logError(logTag, "Error getting group members.", ex);
            }
        }
        
        @Override
        public void close() {
            hideKeyboard();
            super.close();
        }
        
        protected void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager)MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contactFilter.getWindowToken(), 0);
        }
        @Override
        public boolean dismissDialog() {
            // With empty filter text, no member is added and false is returned, so the dialog
            // stays open.
            String email = contactFilter.getFilterText();
            boolean result = false;
            if (!StringUtils.isEmpty(email)) {
                addMember(email);
                hideKeyboard();
                result = super.dismissDialog();
            }
            return result;
        }
        @Override
        protected int getLayoutId() {
            return ResourceIds.LayoutRes.abbey_dialog_group_invite;
        }
    }
    
    protected class RefreshTask extends ConfirmDialog {
        
        public RefreshTask(Activity activity,  String title, String message) {
            super(activity, title, message);
            confirmButton.setText(confirmButtonText);
        }
        
        @Override
        public boolean dismissDialog() {
            MessagesActivity.this.onRefreshConfirmed();
            return super.dismissDialog();
        }
    }
    
    protected class SendResultTask extends LocationAwareTask {
        protected boolean forwardMode;

        public SendResultTask(MessagesActivity activity, boolean forward) {
            super(activity);
            forwardMode = forward;
        }
        
        /**
         * cleanUp runs before any result is handled. -1 shows an error, 1 sends the found
         * location, 0 reports no result, and any other value shows nothing. The result must not be
         * null, because the comparisons unbox it.
         */
        @Override
        protected void handleResult(Integer result) {
            cleanUp();
            if (result == -1) {
                manager.showAlert(MessagesActivity.this, Strings.errorTitle, Strings.errorMessage);
            } else if (result == 1) {
                MessagesActivity.this.sendLocation(latitude, longitude, LocationAwareTask.zoomLevel, LocationAwareTask.mapsLabel, forwardMode);
            } else if (result == 0) {
                manager.showMessage(MessagesActivity.this, Strings.noResultMessage);
            }
        }
        
        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer)result);
        }
    }
}
