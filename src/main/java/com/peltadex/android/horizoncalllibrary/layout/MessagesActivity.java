package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.ControlSignal;
import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.common.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ProgressDialog2;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.record.CallInfo;
import com.peltadex.android.horizoncalllibrary.record.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.record.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.storage.MessageStore;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMemberAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.upload.MessageSendTask;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Nearly all view references and conversation state are static, so every instance shares them. A
 * newly created activity rebinds and overwrites whatever the previous instance stored there.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {

    static {
        activityCode = "B";
    }

    protected static PatchedExpandableListView expandableList;
    protected static TextView titleView;
    protected static TextView subtitleView;
    protected static TextView counterText;
    protected static TextView sentText;
    protected static ListView messageList;
    protected static android.widget.GridView stickerGrid;
    protected static android.widget.EditText messageInput;
    protected static android.widget.Button sendButton;
    protected static android.widget.LinearLayout attachmentLayout;
    protected static EditTextWithDelete messageInput2;
    protected static EditTextWithDelete subjectInput;
    protected static android.widget.LinearLayout bottomBar;
    protected static android.widget.TextView emptyView;
    protected static android.widget.TextView chargeText;
    protected static android.widget.ImageView avatarImage;
    protected static android.widget.FrameLayout backgroundFrame;
    protected static android.widget.ImageView thumbnailView;
    protected static android.widget.HorizontalScrollView horizontalScroll;
    protected static android.widget.TableRow actionRow;
    protected static android.widget.TableRow giphyRow;
    protected static android.widget.LinearLayout bottomBar2;
    protected static android.widget.ToggleButton notifyToggle;
    protected static android.widget.RelativeLayout overlayLayout;
    protected static android.widget.SearchView searchView;
    protected static GridView mediaGrid;
    public static MessagesActivity instance;
    protected static GifView gifView;
    protected static RelativeLayout bottomBar3;
    protected static ImageView galleryIcon;
    protected static ImageView cameraIcon;
    protected static ImageView arrowIcon;
    protected static SwipeRefreshLayout refreshLayout;
    public static GifGridAdapter adapter;
    protected static String[] favoriteItems;
    protected static ImageView attachIcon;
    protected static ImageView randomSendImage;
    protected static SwipeRefreshLayout refreshLayout2;
    protected static String[] pendingNumbers;
    protected static RelativeLayout bottomBar4;
    protected static android.widget.Button actionButton;
    protected static RelativeLayout contentPanel;
    protected static RelativeLayout mediaPanel;
    protected static android.widget.Button contactButton;
    protected static android.widget.Button sendButton2;
    protected static android.widget.Button cancelButton;
    protected static android.widget.Button cancelButton2;
    protected static RelativeLayout backLayout;
    protected static android.widget.Button backButton;
    protected static ImageButton callButton;
    protected static ImageView icon0;
    protected static TextView label1;
    protected static ImageView icon1;
    protected static TextView label2;
    protected static ImageView icon2;
    protected static TextView label3;
    protected static android.widget.Button menuButton;
    protected static android.widget.Button refreshStatusButton;
    protected static android.widget.TextView headerText;
    protected static android.widget.LinearLayout stickerPanel;
    protected static FrameLayout selfDestructFrame;
    protected static FrameLayout timedMessageOffFrame;
    protected static FrameLayout timedMessage15Frame;
    protected static FrameLayout timedMessage30Frame;
    protected static FrameLayout timedMessage60Frame;
    protected static FrameLayout timedMessage5MinFrame;
    protected static FrameLayout overlayFrame;
    protected static FrameLayout timedMessage30MinFrame;
    protected static FrameLayout timedMessage1HourFrame;
    protected static Button showTimedMessageButton;
    protected static Button timedMessageOffButton;
    protected static android.widget.Button timedMessage15Button;
    protected static android.widget.Button timedMessage30Button;
    protected static android.widget.Button timedMessage60Button;
    protected static android.widget.Button timedMessage5MinButton;
    protected static android.widget.Button timedMessage10MinButton;
    protected static android.widget.Button timedMessage30MinButton;
    protected static android.widget.Button timedMessage1HourButton;
    protected static TextView selectedLabel;

    protected static Button inviteButton;
    protected static Button leaveGroupButton;
    protected static Button secureConversationButton;

    protected static TextView inviteText;

    protected static RelativeLayout checkContactLayout;
    protected static android.widget.LinearLayout composerPanel;
    protected static android.widget.LinearLayout seenBarLayout;
    protected static ScrollView detailScroll;
    protected static android.widget.LinearLayout attachLayout;
    protected static android.widget.LinearLayout contactInfoLayout;
    protected static android.widget.LinearLayout composerFooter;
    protected static com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter contactFilter;
    protected static android.widget.EditText filterContactEdit;
    protected static android.widget.LinearLayout sendSmsLayout;
    protected static CheckBox smsCheckBox;
    protected static TextView sentSmsText;
    protected static TextView charCountText;
    protected static ImageView imagePreview;
    protected static ImageView bannerImage;
    protected static TextView attachmentNameView;
    protected static LinearLayout emojiPanel;
    protected static LinearLayout mediaButtonsPanel;
    protected static LinearLayout stickerLayout;
    protected static LinearLayout callOptionLayout;
    protected static LinearLayout addContactLayout;
    protected static LinearLayout removeContactLayout;
    protected static LinearLayout blockedLayout;
    protected static LinearLayout searchOptionLayout;
    protected static LinearLayout attachmentPanel;
    protected static LinearLayout setBackgroundOptionLayout;
    protected static LinearLayout removeBackgroundOptionLayout;
    protected static LinearLayout deleteMessagesOptionLayout;
    protected static ImageView loudspeakerIconImage;
    protected static TextView loudspeakerOptionText;
    protected static TextView bottomButtonLabel;
    protected static ImageView bottomButtonIcon;

    protected static String textUndelivered;
    protected static String textUnits;
    protected static String textPleaseWait;
    protected static String textMessageOptions;

    protected static String textEnterDisablePassword;
    protected static String textEnterPassword;
    protected static String textOff;
    protected static String shortDelayLabel;
    protected static String halfMinuteLabel;
    protected static String oneMinuteLabel;
    protected static String fiveMinuteLabel;
    protected static String tenMinuteLabel;
    protected static String text30Minutes;
    protected static String hourLabel;

    protected static String labelDelete;
    protected static String labelCall;
    protected static String labelAddContact;
    protected static String contactPrefix;

    protected static MessagesAdapter chatAdapter;
    protected static GroupMemberAdapter changeListener;
    protected static StickerAdapter stickerAdapter;

    protected static String savedDraft;

    protected static int colorWhite;
    protected static int colorLightBlue;

    protected static String headerTitle;
    protected static String deleteMessagesTitle;
    protected static String deleteMessagesText;
    protected static String textCancel;
    protected static String labelForward;
    protected static String defaultText;
    protected static String mediaPrefix;
    protected static String mediaMissingPrefix;
    protected static String errorNotFound;

    protected static String textTurnLoudspeakerOn;
    protected static String textTurnLoudspeakerOff;
    protected static String bottomLabelOff;
    protected static String bottomLabelOn;

    protected static String textHintSms;
    protected static String imageChooserTitle;
    protected static String textSelectVideo;
    protected static String textSelectFile;

    protected static String textScreenshotTaken;

    protected static String textHideConversationKeyword;
    protected static String textConversationShow;
    protected static String displayName;

    protected static String textSecurityEnabled;
    protected static String textSecurityDisabled;
    protected static String textSecureConversation;

    protected static String dialogTitle;
    protected static String dialogMessage;

    public static String groupId;
    public static String contactKey2;

    protected static int layoutValue1;
    protected static int layoutValue2;
    protected static int layoutValue3;
    protected static int layoutValue4;
    protected static int layoutValue5;
    protected static int layoutValue6;
    protected static int layoutValue7;
    protected static int layoutValue8;

    public static Bitmap contactBitmap;

    protected static Bitmap defaultGroupAvatar;
    protected static Bitmap defaultAvatar;
    protected static Bitmap serviceAvatar;
    protected static Drawable noStickerDrawable;
    protected static Drawable loudspeakerOnDrawable;
    protected static Drawable loudspeakerOffDrawable;
    protected static Drawable bottomIconOn;
    protected static Drawable bottomIconOff;
    protected static Drawable showStickersDrawable;
    protected static Drawable hideStickersDrawable;

    protected static Drawable secureSelectedDrawable;
    protected static Drawable secureUnselectedDrawable;
    protected static Drawable phoneGoldDrawable;
    protected static Drawable phoneWhiteDrawable;

    protected static Uri noGifUri;
    protected static Uri defaultUri;

    protected static AudioManager audioManager;
    protected static Cursor messageCursor;

    private static MessageStore messageStore;

    private static Future<Void> compressionTask;

    private static String ignoredInput;

    protected static FileObserver fileObserver;

    protected static ControlSignal dialogHelper;

    protected static int timedMessageSeconds;
    protected static LinearLayout actionPanel;
    protected static LinearLayout bannerLayout;
    protected static LinearLayout bottomPanel;
    protected static LinearLayout bottomBar5;
    protected static LinearLayout attachmentLayout2;
    protected static ScrollView scrollView;
    protected static LinearLayout messagesLayout;

    public static LinearLayout attachmentLayout3;

    private static final String logTag = MessagesActivity.class.getName();

    protected static List<GroupMember> contactList = new ArrayList<>();
    public static boolean isLoading = true;
    protected static DatabaseHelper defaultDatabaseHelper = null;
    protected static String currentNumber = "";
    protected static ActionType contactNames = ActionType.MESSAGE;
    protected static String textViewContact = "Call";
    protected static String textAddToContacts = "AddtoContacts";
    protected static String lastNumber = "ShowContact";
    protected static String draftText = "Search";
    protected static String playbackFile = "Loudspeaker On/Off";
    protected static String textEditContact = "SetBackground";
    protected static String lastMessage = "ClearMessages";
    public static boolean isGroup = false;

    protected static long lastGiphyClickTime = -1;
    protected static int giphyClickCount = 0;

    private static boolean pausedOnce = true;

    protected static String conversationId = null;
    public static long currentGroupId = -1;
    protected static DatabaseHelper databaseHelper = null;
    protected static SQLiteDatabase database = null;

    public static int startIndex = -1;
    public static int endIndex = -1;

    protected static PlayVoicemailTask audioPlayer = null;
    protected static long lastTimestamp = -1;
    protected static String contactKey = null;

    protected static boolean voicemailRecording = true;

    protected static boolean isSecure = false;
    protected static boolean isSendMode = false;
    public static long groupId2 = -1;
    protected static boolean autoHideEnabled = false;
    protected static int giphyOffset = 0;
    private static int searchWidth = 300;

    private static String lastMessage2 = "";

    /**
     * Resolved once at class load from external storage. Both paths end with a separator, so a
     * file name can be appended directly.
     */
    protected static final String screenshotDirPrimary = Environment.getExternalStorageDirectory()
            + File.separator + Environment.DIRECTORY_PICTURES + File.separator
            + "Screenshots" + File.separator;
    protected static final String screenshotDirSecondary = Environment.getExternalStorageDirectory()
            + File.separator + Environment.DIRECTORY_DCIM + File.separator
            + "Screenshots" + File.separator;

    protected static final Handler filterHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The text is read again from the input field when the message is delivered. The
            // string stored in msg.obj at scheduling time is not used.
            MessagesActivity.currentNumber = MessagesActivity.messageInput.getText().toString();
            MessagesActivity.loadConversation(MessagesActivity.currentNumber, UpdateReason.Updating_From_Conversation_List);
        }
    };

    /**
     * Shows the typing label, then posts to contactHandler five seconds after the most recent
     * typing signal, which puts the last-seen text back. The earlier scheduled task is cancelled
     * first, so repeated signals keep extending the five-second window instead of stacking several
     * restores.
     */
    public static final Handler typingHandler = new Handler(Looper.getMainLooper()) {

        private ScheduledFuture<?> scheduledTask;

        @Override
        public void handleMessage(android.os.Message msg) {
            if (MessagesActivity.counterText != null) {
                MessagesActivity.counterText.setText(Strings.typingLabel + " ...");
            }

            if (scheduledTask != null) {
                scheduledTask.cancel(true);
            }
            scheduledTask = null;

            // Refresh the recently seen status after five seconds.
            scheduledTask = Executors
                    .newSingleThreadScheduledExecutor()
                    .schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the scheduler thread. The subtitle change is routed through
                            // contactHandler because that handler is bound to the main looper.
                            MessagesActivity.contactHandler
                                    .sendMessage(android.os.Message.obtain());
                        }
                    }, 5000, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Only updates one-to-one conversations; an empty id, a group number or an email address
     * leaves the subtitle unchanged. The text is cleared when groupId2 is negative (its unset
     * value is -1), when no last-seen value is stored, or when the stored value is empty or the
     * literal string "null".
     */
    public static final Handler contactHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (StringUtils.isNotEmpty(MessagesActivity.conversationId) &&
                    !Session.isGroupNumber(MessagesActivity.conversationId) &&
                    ViewContactActivity.isNotEmail(MessagesActivity.conversationId)) {
                if (MessagesActivity.groupId2 >= 0 && Session.hasLastSeen(MessagesActivity.groupId2)) {
                    String name = Session.getLastSeen(MessagesActivity.groupId2);

                    String recentDate = MessagesActivity.formatMessageDate(name, name, new Date());

                    if (StringUtils.isNotEmpty(name) && MessagesActivity.counterText != null && !name.equals("null")) {
                        MessagesActivity.counterText.setText(Strings.lastSeenLabel + " " + recentDate);
                    } else if (MessagesActivity.counterText != null) {
                        MessagesActivity.counterText.setText("");
                    }
                } else if (MessagesActivity.counterText != null) {
                    MessagesActivity.counterText.setText("");
                }
            }
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must only be used from one
     * thread at a time. The default locale is read once at class load. timeFormat holds day/month
     * plus time, and dateFormat holds the time only.
     */
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "dd/MM H:mm", Locale.getDefault());
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "H:mm", Locale.getDefault());

    protected static MessageSendTask<Void, String, Integer> pendingTask = null;

    protected ImageButton micButton;
    protected ImageButton inputButton;
    protected ImageButton optionVoicemailButton;
    protected ImageButton optionCameraButton;
    protected ImageButton optionVideoButton;
    protected ImageButton imageButton;
    protected ImageButton locationButton;
    protected ImageButton fileButton;
    protected ImageButton optionVideoGalleryButton;

    private ViewGroup frameLayout;

    private boolean isTouchActive = false;

    protected float animStartAngle = 0.0f;
    protected float animEndAngle = 1800f;
    protected long animDuration = 1000;
    /**
     * Field initializers run in declaration order, so the angles above must be declared before
     * this line, and changing them later does not alter this animation. 1800 degrees is five full
     * turns about the view's centre, since the pivot is 0.5 of its own width and height.
     */
    protected RotateAnimation rotateAnimation = new RotateAnimation(this.animStartAngle,
            this.animEndAngle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    protected int itemWidth = 0;
    protected int itemHeight = 0;
    protected int searchRestoreHeight = 780;

    protected long lastTouchTime = 0;

    ProgressDialog2 transcodeProgressDialog = null;

    private boolean screenshotWatchEnabled = true;

    String selectedPath = null;

    /**
     * Runs on the main thread, so the bitmap is decoded there. The message must carry the file
     * path under the key "path", and the view's tag is set to that path alongside the image.
     */
    final android.os.Handler previewHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message message) {
            Session.logDebug(MessagesActivity.logTag, "Thread starting to set image view preview");

            Bundle data = message.getData();
            String path = data.getString("path");
            Bitmap bmp = BitmapLoader.loadBitmap(path, 220);

            MessagesActivity.imagePreview.setVisibility(View.VISIBLE);
            MessagesActivity.imagePreview.setImageBitmap(bmp);
            MessagesActivity.imagePreview.setTag(path);

            Session.logDebug(MessagesActivity.logTag, "Thread set image view preview");
        }
    };

    /**
     * Expects the video path under the key "path", and extracts the thumbnail on the main thread.
     * The mini thumbnail is stretched to exactly 220 by 220 without filtering, so its aspect ratio
     * is not kept.
     */
    final android.os.Handler thumbnailHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message message) {
            Bundle data = message.getData();
            String path = data.getString("path");
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            MessagesActivity.bannerImage.setImageBitmap(Bitmap.createScaledBitmap(bmp,
                    220, 220, false));
            MessagesActivity.bannerImage.setVisibility(View.VISIBLE);
            MessagesActivity.bannerImage.setTag(path);
        }
    };

    protected long lastNotificationTime = 0;

    protected String selectedStickerSet = "";

    /**
     * Only the positive button acts. It deletes every row of Recent_Calls, since a null
     * where-clause matches all rows, and then reloads the current conversation list. Any other
     * button leaves the data untouched.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    MessagesActivity.databaseHelper = DatabaseHelper.getInstance();

                    MessagesActivity.databaseHelper.getWritableDatabase().delete(
                            "Recent_Calls", null,
                            null);
                    MessagesActivity.loadConversation(MessagesActivity.currentNumber, UpdateReason.Updating_From_Conversation_List);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Compares how much shorter the frame is than the root view with the top offset of the content
     * area. When the difference is no larger than that offset, the frame fills the height below
     * the window decoration and onResumeCheck runs. Any extra shortfall, such as space taken by an
     * open soft keyboard, suppresses the call. This fires on every global layout pass, so
     * onResumeCheck can run many times.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            int heightDiff = MessagesActivity.this.frameLayout.getRootView()
                    .getHeight()
                    - MessagesActivity.this.frameLayout.getHeight();
            int contentViewTop = MessagesActivity.this.getWindow()
                    .findViewById(android.R.id.content).getTop();

            if (heightDiff <= contentViewTop) {
                MessagesActivity.this.onResumeCheck();
            }
        }
    };

    private boolean layoutListenerAttached = false;

    /**
     * Debounces filtering. Each call drops any filter message still queued and posts a new one 333
     * ms later, so a burst of keystrokes causes a single reload once typing pauses for about a
     * third of a second. With messageInput null, nothing is scheduled.
     */
    public static void scheduleFilter() {
        try {

            if (MessagesActivity.messageInput != null) {
                android.os.Message msg = android.os.Message
                        .obtain(filterHandler, 30001,
                                MessagesActivity.messageInput.getText()
                                        .toString());
                // Removal runs before the new message is posted, so it clears only earlier pending
                // messages with code 30001 and never this one.
                filterHandler.removeMessages(30001);
                filterHandler.sendMessageDelayed(msg, 333);
            }
        } catch (RuntimeException ex) {
            Session.logError(MessagesActivity.logTag, "Tried to filter the text and alter the view on a non-UI thread!", ex);
        } catch (Exception ex) {
            Session.logError(MessagesActivity.logTag, "Not the exception I was looking for...", ex);
        }
    }

    public static void refreshCurrentContact() {
        MessagesActivity.openContact(conversationId);
    }

    /**
     * Does nothing until conversationId is set. The status is sent as a TypingOrSeen message
     * stamped with the current time and the current timed-message setting, and it is handed to a
     * MessageListTask built on instance.
     */
    public static void sendTypingOrSeenStatus() {
        if (conversationId != null) {
            final byte messageNature = MessageType.TypingOrSeen.getCode();
            final String timestamp = DateFormatter.format(GregorianCalendar
                    .getInstance());

            final CallInfo messageInfo = new CallInfoImpl(
                    conversationId, 1, "", messageNature,
                    timestamp, 5, true, "", "", Clock.now(), 0L, false, null, timedMessageSeconds);

            final MessageListTask task = new MessageListTask(
                    instance, 0L, messageInfo, messageInfo.getTimestamp(), true, 0);
            task.setSilent(false);
            task.getBody();
        }
    }

    public static void updateNewItemBadges() {
        AppContext.UpdateNewItemBadges(MessagesActivity.icon0);
        AppContext.UpdateNewItemBadges(MessagesActivity.label1);
        AppContext.UpdateNewItemBadges(MessagesActivity.icon1);
        AppContext.UpdateNewItemBadges(MessagesActivity.label2);
        AppContext.UpdateNewItemBadges(MessagesActivity.icon2);
        AppContext.UpdateNewItemBadges(MessagesActivity.label3);
    }

    /**
     * Secure mode sets FLAG_SECURE on the window, which keeps its content out of screenshots and
     * off non-secure displays; normal mode clears the flag. attachLayout, secureConversationButton
     * and callButton must already be bound, because only instance is null-checked. Exceptions from
     * the window call are swallowed so they never reach the caller.
     */
    protected static void updateSendButtonStyle() {
        if (isSecure) {
            attachLayout.setBackgroundResource(Resources2.drawable.send_secure);
            secureConversationButton.setBackground(secureSelectedDrawable);
            callButton.setBackground(phoneGoldDrawable);
            if (instance != null) {
                try {
                    instance.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Exception ex) {
                }
            }
        } else {
            attachLayout.setBackgroundResource(Resources2.drawable.send);
            secureConversationButton.setBackground(secureUnselectedDrawable);
            callButton.setBackground(phoneWhiteDrawable);
            if (instance != null) {
                try {
                    instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Group conversations store a ConversationRecord and one-to-one conversations a CallInfoImpl;
     * the two calls differ only in the seventh constructor argument. Session.prepareVoicemail
     * receives the id before the record is saved, and the result of saveMessage is returned
     * unchanged. The current timedMessageSeconds and isSecure values apply to the saved message.
     */
    protected static long saveVoicemailMessage(long voicemailId, String content) {
        String timestamp = DateFormatter.format(GregorianCalendar.getInstance());
        byte messageNature = MessageType.VoiceMail.getCode();
        CallInfoImpl record = isGroup
                ? new ConversationRecord(conversationId, 1, "", messageNature, timestamp, 5, false, content, "",
                Clock.now(), 0L, false, null, timedMessageSeconds)
                : new CallInfoImpl(conversationId, 1, "", messageNature, timestamp, 5, true, content, "",
                Clock.now(), 0L, false, null, timedMessageSeconds);
        Session.prepareVoicemail(voicemailId);
        return Session.saveMessage(record, isSecure);
    }

    /**
     * Expects a timestamp whose decimal digits read as yyMMddHHmmss, exactly twelve of them. Pairs
     * are taken by position: 0–1 year, 2–3 month, 4–5 day, 6–7 hour, 8–9 minute, 10–11 seconds. A
     * value with fewer than twelve digits throws StringIndexOutOfBoundsException, and digits past
     * the twelfth are ignored. A long has no leading zeros, so the two-digit year must be 10 or
     * more to keep all twelve positions.
     */
    public static String formatTimestamp(long timestamp, Date dateTime) {
        String timestampString = String.valueOf(timestamp);

        // Using substring, extract years, months, days, hours, minutes, and
        // seconds
        String hour = timestampString.substring(6, 8);
        String minute = timestampString.substring(8, 10);
        String seconds = timestampString.substring(10, 12);
        String month = timestampString.substring(2, 4);
        String day = timestampString.substring(4, 6);
        String year = timestampString.substring(0, 2);
        // getMonths is indexed from zero, so month digits 01–12 map to indexes 0–11. A month of
        // "00" throws ArrayIndexOutOfBoundsException. Month names come from the default locale.
        String monthName = new DateFormatSymbols().getMonths()[Integer
                .valueOf(month) - 1];

        if (monthName.length() > 3) {
            monthName = monthName.substring(0, 3);
        }

        // The year is taken to fall in 2000–2099. The time fields are joined with hyphens rather
        // than colons, and the same string is passed as both text arguments of formatMessageDate.
        String formattedDate = "20" + year + "-" + month + "-" + day + " " + hour + "-" + minute + "-" + seconds;

        return formatMessageDate(formattedDate, formattedDate, dateTime);
    }

}
