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
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ProgressDialog2;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMemberAdapter;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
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
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Debug;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.config.AppConfig;
import com.peltadex.android.horizoncalllibrary.model.MemberRole;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.EntryDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyByIdRequest;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyRandomRequest;
import com.peltadex.android.horizoncalllibrary.giphy.GiphySearchRequest;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyTrendingRequest;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.message.RoleFlags;
import com.peltadex.android.horizoncalllibrary.messaging.MessageEvent;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTaskLauncher;
import com.peltadex.android.horizoncalllibrary.messaging.MessageTask;
import com.peltadex.android.horizoncalllibrary.messaging.SmsMessageTask;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.notification.NotificationHelper;
import com.peltadex.android.horizoncalllibrary.notification.NotificationIds;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.sticker.DownloadTask;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;
import com.peltadex.android.horizoncalllibrary.sticker.StickerReadOne;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;
import com.peltadex.android.horizoncalllibrary.storage.EncryptedSegment;
import com.peltadex.android.horizoncalllibrary.support.CalendarEntry;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.MediaFormatConfig;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;
import com.peltadex.android.horizoncalllibrary.tasks.ExecutorCompatTask;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.InviteUserRequest;
import com.peltadex.android.horizoncalllibrary.tasks.KeyRequest;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.tasks.ShareOnlineStatusTask;
import com.peltadex.android.horizoncalllibrary.upload.UploadTask;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.CircleProgressBar;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressCountdownProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.webcall.AzureQueueClient;
import com.peltadex.android.horizoncalllibrary.webcall.QueueException;
import com.peltadex.android.horizoncalllibrary.webcall.model.ContentType;
import com.peltadex.android.horizoncalllibrary.webcall.model.Direction;
import com.peltadex.android.horizoncalllibrary.webcall.model.MessageStatus;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.MessageJsonParser;
import com.peltadex.android.horizoncalllibrary.webcall.model.messages.NewDataMessage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all view references and conversation state are static, so every instance shares them. A
 * newly created activity rebinds and overwrites whatever the previous instance stored there.
 */
@SuppressWarnings("unchecked")
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {

    {
        activityType = "B";
    }
    protected static TextView titleView;
    protected static TextView subtitleView;
    protected static TextView typingText;
    protected static TextView sentText;
    protected static ListView messageList;
    protected static android.widget.GridView stickerGrid;
    protected static android.widget.EditText searchInput;
    protected static android.widget.Button sendButton;
    protected static android.widget.LinearLayout searchLayout;
    protected static EditTextWithDelete messageInput;
    protected static EditTextWithDelete subjectInput;
    protected static android.widget.LinearLayout subjectBorderLayout;
    protected static android.widget.TextView emptyView;
    protected static android.widget.TextView chargeText;
    protected static android.widget.FrameLayout backgroundFrame;
    protected static android.widget.ImageView thumbnailView;
    protected static android.widget.HorizontalScrollView horizontalScroll;
    protected static android.widget.TableRow actionRow;
    protected static android.widget.TableRow giphyRow;
    protected static android.widget.LinearLayout gifsMenuLayout;
    protected static android.widget.ToggleButton stickersGifsToggle;
    protected static android.widget.RelativeLayout overlayLayout;
    protected static android.widget.SearchView searchView;
    protected static GridView mediaGrid;
    public static MessagesActivity instance;
    protected static GifView gifView;
    protected static RelativeLayout randomGiphyLayout;
    protected static ImageView giphyRandomImage;
    protected static SwipeRefreshLayout refreshLayout;
    public static GifGridAdapter adapter;
    protected static String[] trendingGifIds;
    protected static ImageView attachIcon;
    protected static ImageView randomSendImage;
    protected static String[] searchGifIds;
    protected static RelativeLayout highBandwidthDisabledLayout;
    protected static android.widget.Button actionButton;
    protected static RelativeLayout giphySearchLayout;
    protected static android.widget.Button showMenuButton;
    protected static android.widget.Button showStickersMenuButton;
    protected static android.widget.Button cancelButton;
    protected static RelativeLayout backLayout;
    protected static android.widget.Button backButton;
    protected static ImageButton callButton;
    protected static ImageView stickerStoreBadgeNew;
    protected static TextView stickerStoreBadge;
    protected static ImageView showStickersBadgeNew;
    protected static TextView showStickersBadge;
    protected static ImageView menuBadgeNew;
    protected static TextView menuBadge;
    protected static android.widget.Button menuButton;
    protected static android.widget.Button refreshStatusButton;
    protected static android.widget.TextView headerText;
    protected static android.widget.LinearLayout timedMessageMenu;
    protected static FrameLayout timedMessageOffFrame;
    protected static FrameLayout overlayFrame;
    protected static Button timedMessageOffButton;
    protected static Button leaveGroupButton;
    protected static Button secureConversationButton;

    protected static RelativeLayout checkContactLayout;
    protected static android.widget.LinearLayout composerPanel;
    protected static ScrollView detailScroll;
    protected static android.widget.LinearLayout attachLayout;
    protected static android.widget.LinearLayout contactInfoLayout;
    protected static android.widget.LinearLayout composerFooter;
    protected static com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter contactFilter;
    protected static android.widget.EditText filterContactEdit;
    protected static android.widget.LinearLayout sendSmsLayout;
    protected static CheckBox smsCheckBox;
    protected static TextView charCountText;
    protected static ImageView imagePreview;
    protected static ImageView sendVideoImage;
    protected static TextView attachmentNameView;
    protected static LinearLayout floatingMenu;
    protected static LinearLayout stickersMenu;
    protected static LinearLayout stickerLayout;
    protected static LinearLayout callOptionLayout;
    protected static LinearLayout addContactLayout;
    protected static LinearLayout optionShowContact;
    protected static LinearLayout blockedLayout;
    protected static LinearLayout attachmentPanel;
    protected static ImageView loudspeakerIconImage;
    protected static TextView loudspeakerOptionText;
    protected static TextView notificationsOptionText;
    protected static ImageView notificationsIcon;

    protected static String textUndelivered;
    protected static String textUnits;
    protected static String textPleaseWait;
    protected static String textMessageOptions;

    protected static String textEnterDisablePassword;
    protected static String textEnterPassword;
    protected static String shortDelayLabel;
    protected static String halfMinuteLabel;
    protected static String oneMinuteLabel;
    protected static String fiveMinuteLabel;
    protected static String tenMinuteLabel;
    protected static String text30Minutes;
    protected static String hourLabel;

    protected static String labelDelete;
    protected static String labelShowContact;
    protected static String labelAddContact;
    protected static String contactPrefix;

    protected static MessagesAdapter chatAdapter;
    protected static GroupMemberAdapter groupMemberAdapter;
    protected static StickerAdapter stickerAdapter;

    protected static String savedDraft;

    protected static int colorWhite;
    protected static int colorLightBlue;

    protected static String headerTitle;
    protected static String deleteMessagesTitle;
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

    protected static String disableSecurityTitle;
    protected static String disableSecurityMessage;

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

    private static AzureQueueClient messageStore;

    private static Future<Void> compressionTask;

    private static String ignoredInput;

    protected static FileObserver fileObserver;

    protected static ControlSignal dialogHelper;

    protected static int timedMessageSeconds;
    protected static LinearLayout optionTransfer;
    protected static LinearLayout optionSendMyPicture;
    protected static LinearLayout optionSendGroupPicture;
    protected static LinearLayout optionGroupOptions;
    protected static LinearLayout optionExportConversation;
    protected static ScrollView scrollView;
    protected static LinearLayout messagesLayout;

    public static LinearLayout groupMenuLayout;

    private static final String logTag = MessagesActivity.class.getName();

    protected static List<GroupMember> contactList = new ArrayList<>();
    public static boolean isLoading = true;
    protected static String currentNumber = "";
    protected static ActionType pendingAction = ActionType.MESSAGE;
    protected static String menuCall = "Call";
    protected static String textAddToContacts = "AddtoContacts";
    protected static String menuShowContact = "ShowContact";
    protected static String menuSearch = "Search";
    protected static String menuLoudspeaker = "Loudspeaker On/Off";
    protected static String menuSetBackground = "SetBackground";
    protected static String menuClearMessages = "ClearMessages";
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

    private static String lastScreenshotPath = "";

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
            MessagesActivity.currentNumber = MessagesActivity.searchInput.getText().toString();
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
            if (MessagesActivity.typingText != null) {
                MessagesActivity.typingText.setText(Strings.typingLabel + " ...");
            }

            if (scheduledTask != null) {
                scheduledTask.cancel(true);
            }
            scheduledTask = null;

            // Refresh the recently seen status after five seconds. The executor is shut down once
            // the task is scheduled: it still runs the delayed task, then its thread ends.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            scheduledTask = executor
                    .schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the scheduler thread. The subtitle change is routed through
                            // contactHandler because that handler is bound to the main looper.
                            MessagesActivity.contactHandler
                                    .sendMessage(android.os.Message.obtain());
                        }
                    }, 5000, TimeUnit.MILLISECONDS);
            executor.shutdown();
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

                    if (StringUtils.isNotEmpty(name) && MessagesActivity.typingText != null && !name.equals("null")) {
                        MessagesActivity.typingText.setText(Strings.lastSeenLabel + " " + recentDate);
                    } else if (MessagesActivity.typingText != null) {
                        MessagesActivity.typingText.setText("");
                    }
                } else if (MessagesActivity.typingText != null) {
                    MessagesActivity.typingText.setText("");
                }
            }
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must only be used from one
     * thread at a time. The default locale is read once at class load. dateTimeFormat holds
     * day/month plus time, and timeFormat holds the time only.
     */
    protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "dd/MM H:mm", Locale.getDefault());
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "H:mm", Locale.getDefault());

    protected static MessageSendTask<Void, String, Integer> pendingTask = null;

    protected ImageButton optionMessageButton;
    protected ImageButton inputButton;
    protected ImageButton optionVoicemailButton;
    protected ImageButton optionCameraButton;
    protected ImageButton optionVideoButton;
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
            Bitmap bmp = BitmapLoader.load(path, 220);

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
            MessagesActivity.sendVideoImage.setImageBitmap(Bitmap.createScaledBitmap(bmp,
                    220, 220, false));
            MessagesActivity.sendVideoImage.setVisibility(View.VISIBLE);
            MessagesActivity.sendVideoImage.setTag(path);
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
     * third of a second. With searchInput null, nothing is scheduled.
     */
    public static void scheduleFilter() {
        try {

            if (MessagesActivity.searchInput != null) {
                android.os.Message msg = android.os.Message
                        .obtain(filterHandler, 30001,
                                MessagesActivity.searchInput.getText()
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
                    instance, 0L, messageInfo, messageInfo.getMessageId(), true, 0);
            task.setSilent(false);
            task.execute();
        }
    }

    public static void updateNewItemBadges() {
        AppContext.UpdateNewItemBadges(MessagesActivity.stickerStoreBadgeNew);
        AppContext.UpdateNewItemBadges(MessagesActivity.stickerStoreBadge);
        AppContext.UpdateNewItemBadges(MessagesActivity.showStickersBadgeNew);
        AppContext.UpdateNewItemBadges(MessagesActivity.showStickersBadge);
        AppContext.UpdateNewItemBadges(MessagesActivity.menuBadgeNew);
        AppContext.UpdateNewItemBadges(MessagesActivity.menuBadge);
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

    // Looks up the contact id for a phone number, falling back to an e-mail lookup
    protected static String lookupContactId(Activity activity, String number) {

        if (number.startsWith("00"))
            number = number.replaceFirst("00", "+");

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
        timeFormat.setTimeZone(tz);
        dateTimeFormat.setTimeZone(tz);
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

        MessageListTaskLauncher messageListTaskLauncher = new MessageListTaskLauncher(instance, MessagesActivity.messageList, rowId, callInfo.getNumber(), Message, messageType, "",
                callInfo.getMessageId(), isSecure, timedMessageSeconds);

        messageListTaskLauncher.setGroupId(dbGroupId);

        messageListTaskLauncher.execute();

    }

    /**
     * Confirming this dialog deletes the current chat from the database before closing. The
     * constructor replaces the dialog text with headerTitle.
     */
    protected class DeleteMessagesDialog extends ConfirmDialog
    {
        public DeleteMessagesDialog(Activity activity, String title, String message)
        {
            super(activity, title, message);

            // Overwrites the message passed to the constructor.
            messageView.setText(headerTitle);
        }

        @Override
        public boolean dismissDialog()
        {
            deleteChatFromDb();
            return super.dismissDialog();
        }
    }

    /** Further typing notices are held back (true) or may go out again (false). */
    protected static void updateTypingState(boolean suppress) {
        Session.suppressTyping = suppress;
    }

    protected static void sendTypingStatus(Activity activity, boolean hasText, boolean finishedTyping) {

        if (isSecure) //dont send any typing indicator if in secure mode
            return;

        byte messageType = MessageType.TypingOrSeen.getCode();

        String date = DateFormatter.format(GregorianCalendar.getInstance());

        if (isGroup) {
            ConversationRecord callInfo = new ConversationRecord(conversationId, 1, "", messageType, date, 5, true, "", "", Clock.now(), 0L, false,
                    null, timedMessageSeconds);

            MessageListTask mlTask = new MessageListTask(activity, 0L, callInfo, callInfo.getMessageId(), isSecure, 0);
            // groupId must hold a decimal number here. If it does not, Long.valueOf throws and no
            // typing status is sent.
            mlTask.setGroupId(Long.valueOf(groupId).longValue());
            mlTask.setContactKey(contactKey2);
            mlTask.setTyping(hasText);
            mlTask.execute();

        } else {
            CallInfo callInfo = new CallInfoImpl(conversationId, 1, "", messageType, date, 5, true, "", "", Clock.now(), 0L, false, null,
                    timedMessageSeconds);

            MessageListTask mlTask = new MessageListTask(activity, 0L, callInfo, callInfo.getMessageId(), isSecure, 0);
            mlTask.setTyping(hasText);
            mlTask.execute();
        }

        MessagesActivity.refreshScreen();
    }

    public static void setPhoto(Bitmap bmImg) {
        contactImage.setImageBitmap(bmImg);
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
            AppContext.showMessage(messagesActivity, Strings.playVoicemailError);
        }
    }

    public static void setPendingAction(ActionType action) {
        MessagesActivity.pendingAction = action;
    }

    public static void setConversationNumber(String number) {
        // Null is rejected, while empty input or a bare "00" clears the conversation.
        if (number == null) {
            throw new IllegalArgumentException("Userext cannot be null.");
        } else if (StringUtils.isEmpty(number) || number.equals("00")) {
            conversationId = "";
        } else {
            // A single leading "#" becomes "+", e.g. "#123" gives "+123". A "##" prefix is left
            // unchanged.
            if (number.startsWith("#") && !number.startsWith("##")) {
                number = number.replaceFirst("#", "+");
            }
            // E-mail addresses skip the number formatter. Only phone numbers are normalised.
            if (ViewContactActivity.isEmail(number) == false) {
                number = AppState.numberFormatter.format(number);
            }
            conversationId = number;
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
        if (AppContext.canHandleIntent(addCalleeToContacts))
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

            String storedChatName = Session.getChatName(conversationId);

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
                if (cursor2 != null)
                    cursor2.close();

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
                    typingText.setVisibility(View.GONE);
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
                    typingText.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setText(number);
                    if (StringUtils.isNotEmpty(storedChatName)) {
                        titleView.setText(storedChatName);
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

                            typingText.setText(Strings.lastSeen + " " + status);
                        else
                            typingText.setText("");
                    }
                } else {
                    typingText.setText("");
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
                Cursor previousCursor = messageCursor;
                messageCursor = database.rawQuery(query, new String[]{"%" + filter + "%"});
                // messageCursor is left open here because the adapter reads from it. The cursor it
                // replaces is closed once the list shows the new adapter.
                chatAdapter = new MessagesAdapter(instance, messageCursor);
                messageList.setAdapter(chatAdapter);
                if (previousCursor != null)
                    previousCursor.close();

            } else {
                // With no matching group the title is still set, but the message list is emptied.
                String number = conversationId;
                if (number != null && number.startsWith("00"))
                    number = number.replaceFirst("00", "+");
                if (StringUtils.isNotEmpty(storedChatName)) {
                    titleView.setText(storedChatName);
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

    public static void setTrendingGifIds(String[] selectedItems) {
        MessagesActivity.trendingGifIds = selectedItems;
    }

    // Keeps a safety margin of 4 MB or 10% of the maximum heap, whichever is larger
    public static boolean hasMemoryFor(long numBytes) {
        long memoryRequired = numBytes + (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * .1);
        // Example: with a 256 MB maximum heap the margin is 25.6 MB. A 10 MB request then needs
        // 35.6 MB, which passes while less than 220.4 MB of native heap is allocated.
        return memoryRequired < Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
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
    protected static PatchedExpandableListView expandableListView;
    protected static ImageView previewIcon;
    protected static ImageView sendIcon;
    protected static RelativeLayout inputLayout;
    protected static RelativeLayout headerLayout;
    protected static RelativeLayout footerLayout;
    protected static Button confirmButton;
    protected static LinearLayout bottomLayout;
    public static boolean isRunning;

	/**
	 * Confirms ending the secure session of the current conversation.
	 */
	public class DisableSecurityDialog extends ConfirmDialog {

		public DisableSecurityDialog(Activity paramActivity) {
			super(paramActivity, disableSecurityTitle, disableSecurityMessage);
		}

		/**
		 * Ending the session clears the secure state and keys before telling the peer and
		 * redrawing. isSecure is reset first, so the refresh shows a normal conversation.
		 */
		@Override
		public boolean dismissDialog() {
			isSecure = false;
			Session.clearSecureSession(conversationId);
			Session.setSecureState(conversationId, false, true);
			Session.removeSecureKeys(conversationId);
			sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));
			refreshScreen();
			return super.dismissDialog();
		}

	}

    protected class LocationSendTask extends LocationAwareTask {
        protected boolean actuallySend;

        public LocationSendTask(MessagesActivity activity, boolean actuallySend) {
            super(activity);
            this.actuallySend = actuallySend;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result must be a non-null Integer: the cast fails otherwise, and a null throws
            // at intValue.
            handleResult((Integer) result);
        }

        @Override
        protected void handleResult(Integer result) {
            // Cleanup runs before any outcome. -1 is a location error, 1 is a found location that
            // gets sent, and 0 is not found. Other values show nothing.
            cleanUp();
            if (result.intValue() == -1) {
                AppContext.showAlert(MessagesActivity.this, Strings.errorTitle, Strings.locationError);
            } else if (result.intValue() == 1) {
                MessagesActivity.this.sendLocation(latitude, longitude, LocationAwareTask.zoomLevel,
                        LocationAwareTask.mapsLabel, actuallySend);
            } else if (result.intValue() == 0) {
                AppContext.showMessage(MessagesActivity.this, Strings.locationNotFound);
            }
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
                            if(request.getResult() !=null && request.getResult().getMessages() !=null && request.getResult().getMessages().size() > 3 )
                                result = (String) request.getResult().getMessages().get(3);
                            else
                                result = "No Response";
                            return result;
                        }
                    };

                    // The request runs on the executor's thread, and its reply is shown from the UI
                    // thread, so the click returns at once.
                    scheduledExecutorService.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                final String response = (String) recordTask.call();
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(activity.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Session.logError(logTag, "Exception executing DbAdmin request. ", e);
                            }
                        }
                    });
                    scheduledExecutorService.shutdown();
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
                // sendInputText reads messageInput, so the text has to be set before that call.
                messageInput.setText(defaultMessage);
                sendInputText();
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
        String[] conversationIds = new String[1];
        conversationIds[0] = conversationId;
        Cursor groupsCursor = null;

        try
        {
            // These three calls run on the conversationId as it was passed in, before the "+" to
            // "00" rewrite below.
            showStoredDate(conversationIds);

            togglePanel(hasValidResult(conversationIds));

            updateSendButtonStyle();

            databaseHelper = DatabaseHelper.getInstance();
            database = databaseHelper.getWritableDatabase();

            // Every "+" becomes "00", so "+4412" is looked up as "004412"; the Groups table is
            // queried in the 00 form. conversationIds still holds the value from before this step.
            conversationId = conversationId.replace("+", "00");

            String query = "SELECT _id FROM Groups WHERE Number=?" +
                             " OR Number='00'";
            groupsCursor = database.rawQuery(query, new String[] { conversationId });

            String contactName = Session.getContactName(conversationId);

            if (groupsCursor != null && groupsCursor.moveToFirst()) // no records would cause an error
            {
                // Only the first matching row is used, and its _id is read as an int.
                long chatGroupId = groupsCursor.getInt(0); // Store GroupID
                String chatName = "";
                query = "SELECT PrettyName FROM Chats WHERE GroupID='" + chatGroupId + "'";
                Cursor chatCursor = database.rawQuery(query, null);
                if( chatCursor != null && chatCursor.moveToFirst() )
                {
                    chatName = chatCursor.getString(0);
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
                    typingText.setVisibility(View.GONE);
                }
                else if (ConversationRecord.isGroup(conversationId) && StringUtils.isNotEmpty(chatName))
                {
                    subtitleView.setText(number);
                    subtitleView.setVisibility(View.GONE);
                    titleView.setText(chatName);

                    if ( Settings2.isEnabled(SettingKey.ConferencingEnabled) )
                    {
                        callButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        callButton.setVisibility(View.GONE);
                    }
                    typingText.setVisibility(View.VISIBLE);
                }
                else
                {
                    subtitleView.setText(number);
                    if( StringUtils.isNotEmpty(contactName))
                        titleView.setText(contactName);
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
                            typingText.setText( Strings.LAST_SEEN + " " + display);
                        else
                            typingText.setText("");
                    }
                }
                else
                    typingText.setText("");

                String messagesQuery;

                // Store the groupId
                currentGroupId = chatGroupId;

                Session.resetUnreadCount();

                // Rows are kept when TTLTimeStamp is empty or later than now in the default time
                // zone. The comparison is between text values, so it orders correctly only while
                // DateFormatter writes fixed-width strings with the largest unit first.
                messagesQuery = "SELECT * FROM Messages WHERE GroupID=" + chatGroupId  + " AND " +
                           "(TTLTimeStamp='' OR TTLTimeStamp > '" + DateFormatter.format( Calendar.getInstance(TimeZone.getDefault()) ) + "')"
                           + " AND lower(Message) LIKE lower(?)"
                           +  " ORDER BY _id ASC";

                // The filter matches currentNumber anywhere in the message text, ignoring case, so
                // an empty currentNumber matches every message in the group.
                Cursor messagesCursor = database.rawQuery(messagesQuery, new String[] { "%" + currentNumber + "%" });
                // The adapter takes over the new cursor. Only groupsCursor is closed in the finally block.
                chatAdapter.swapCursor(messagesCursor);
                chatAdapter.notifyDataSetChanged();
            }
            else
            {
                String number = conversationId;
                if( number != null && number.startsWith("00"))
                    number = number.replaceFirst("00","+");

                if( StringUtils.isNotEmpty(contactName))
                    titleView.setText(contactName);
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
            if ((groupsCursor != null) && !(groupsCursor.isClosed()))
            {
                groupsCursor.close(); //allow for recycling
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
    protected static String sendInputText()
    {
        String timestamp = "";
        byte messageType = MessageType.Text.getCode();
        String message = messageInput.getText().toString();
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
                        messageInput.getText().toString(),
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
                                                                               record.getMessage(),
                                                                               messageType, "",record.getMessageId(),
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
                            MessagesActivity.countSmsParts(messageInput.getText().toString());

                    pendingTask = new SmsMessageTask(MessagesActivity.instance,MessagesActivity.messageList, messageId,
                                                     callInfo.getNumber(), callInfo.getMessage(),
                                                     "", parts);
                }
                else
                {
                    MessageListTaskLauncher launcher = new MessageListTaskLauncher(MessagesActivity.instance, MessagesActivity
                            .messageList, messageId, callInfo.getNumber(), message,
                                                                                   messageType, "", callInfo.getMessageId(),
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

            // Clearing must come after every read of messageInput and subjectInput above.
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
        messageInput.setText( "" );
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
     * Messages that came before their sender's key are fetched again, off the main thread, now
     * that a key is here; the screen then shows them.
     */
    public static void processMessageList()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                com.peltadex.android.horizoncalllibrary.tasks.MessageFetchTask.fetchAwaitingKey();
                refreshOnUiThread();
            }
        }).start();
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
            audioPlayer.stopPlayback();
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
        VoicemailEntry record = new VoicemailEntry(filename, VoicemailType.OUTBOUND);
        sendVoicemailFile(voicemailId, filename, record, length);
    }

    private static void sendVoicemailFile(long sessionId, final String path,
                                          VoicemailEntry callRecord, final long length)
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

            String sFilename = callRecord.getFilename();
            File vmFile = new File(sFilename);

            // For a recorded file, "_00_" in the path is replaced by the conversation's number
            // tag. From here on the session id returned by sendVoiceMail is used.
            if( callRecord.IsAnonymousVoicemail() )
            {
                String newName = path.replace("_00_", "_" + Session.getNumberTag(conversationId) + "_" );
                VoicemailEntry renamedRecord = new VoicemailEntry(newName,callRecord.getType());
                sessionId = saveVoicemailMessage(sessionId, sFilename);
                callRecord = renamedRecord;
            }

            // This is built from the file name read before the rename above.
            final String filename = StoragePaths.getVoicemailDir() + sFilename;

            if (isGroup)
            {
                UploadTask voicemailTask = new  MessageListTask(MessagesActivity.instance, MessagesActivity.messageList,
                                                                     sessionId, callRecord.getTo(), Strings.VOICEMAIL,
                                                                     MessageType.VoiceMail.getCode(), filename, "", length,
                                                                     isSecure,MessagesActivity.timedMessageSeconds);
                voicemailTask.setGroupId(Long.valueOf(groupId).longValue());
                voicemailTask.setContactKey(contactKey2);
                voicemailTask.start();
            }
            else
            {
                MessageListTask voicemailTask = new  MessageListTask(MessagesActivity.instance, MessagesActivity.messageList,
                                                                     sessionId, callRecord.getTo(), Strings.VOICEMAIL,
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
        // A null or empty name loads no preview. It only restores the random GIF layout and hides
        // the refresh indicator when the Giphy random image is selected and auto-hide is off.
        if( name == null || name.equals("") )
        {
            if( instance != null )
                instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(giphyRandomImage.isSelected() && autoHideEnabled == false)
                        {
                            randomGiphyLayout.setVisibility(View.VISIBLE);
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
                    MessagesActivity.randomGifSwipeRefresh.setRefreshing(false);

                    if(giphyRandomImage.isSelected() && autoHideEnabled == false)
                    {
                        randomGiphyLayout.setVisibility(View.VISIBLE);
                        MessagesActivity.refreshLayout.setRefreshing(false);
                        MessagesActivity.refreshLayout.setVisibility(View.GONE);
                    }
                }
            });
    }

    public static void setSearchGifIds(String[] selected)
    {
        // Stores the given array itself, so later changes to it by the caller show here.
        searchGifIds = selected;
    }
	protected static TextView infoText;
	protected static TextView statusText;

	/**
	 * True only when the message input exists and its text passes StringUtils.isValid.
	 */
	public static boolean hasValidRecipient() {
		if ((messageInput != null)
				&& (messageInput.getText() != null)
				&& (StringUtils.isValid(messageInput.getText()
						.toString()))) {
			return true;
		}
		return false;
	}

	protected static String formatSeconds(int timeoutMessageSeconds) {
		// For example, 30 gives "30 secs". Zero or a negative value gives an empty string.
		if (timeoutMessageSeconds > 0) {
			return String.valueOf(timeoutMessageSeconds) + " secs";
		} else {
			return "";
		}
	}

	protected static boolean hasValidResult(String[] storedDate) {

		CalendarEntry cal = Session.parseStoredDate(storedDate);
		// True only when the stored date parses to a calendar and its entry index is 1.
		if (cal.getCalendar() != null && cal.getIndex() == 1)
			return true;

		return false;
	}

	/**
	 * Displays how long ago the stored date was. If there is no stored date,
	 * a default text is displayed.
	 */
	protected static void showStoredDate(String[] storedDate) {
		CalendarEntry cal = Session.parseStoredDate(storedDate);
		if (cal.getCalendar() != null) {
			// The date is formatted to text so that toTimeAgo can parse it. If parsing fails, the
			// header keeps its previous text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateString = sdf.format(cal.getCalendar().getTime());
			String timeAgo;
			try {
				timeAgo = DateFormatter.toTimeAgo(dateString);
			} catch (ParseException e1) {
				Session.logError(logTag, "Stored date was invalid", e1);
				return;
			}
			setHeaderText(timeAgo);
		} else {
			setHeaderText(Strings.noDateText);
		}
	}

	/**
	 * Requires instance and messageInput to be set, because both are dereferenced without a
	 * check.
	 */
	protected static void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) MessagesActivity.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(MessagesActivity.messageInput.getWindowToken(), 0);
	}

	protected static void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) MessagesActivity.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInputFromWindow(MessagesActivity.messageInput.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
		MessagesActivity.hideScrollView();
	}

	protected static void sendGif(final String gifUrl) {
		byte typeId = MessageType.Giphy.getCode();
		String time = DateFormatter.format(GregorianCalendar.getInstance());
		ConversationRecord record;
		long messageId;
		CallInfo info;

		if (isGroup) {
			record = new ConversationRecord(conversationId, 1, "", typeId, time, 5, true, gifUrl, "",
					Clock.now(), 0L, false, null, timedMessageSeconds);
			// The message is stored first so its row id can be handed to the upload task.
			// Long.valueOf throws NumberFormatException if groupId is not numeric, and that
			// exception is not caught here.
			messageId = Session.storeGroupMessage(record, contactKey2, isSecure);
			BitmapLoader runnable = new MessageListTask(MessagesActivity.instance, messageId, record, record.getMessageId(),
					isSecure, timedMessageSeconds);
			runnable.setGroupId(Long.valueOf(groupId).longValue());
			runnable.setContactKey(contactKey2);
			runnable.setUrl(gifUrl);
			runnable.start();
		} else {
			info = new CallInfoImpl(conversationId, 1, "", typeId, time, 5, true, gifUrl, "",
					Clock.now(), 0L, false, null, timedMessageSeconds);
			// For one-to-one chats the record is a CallInfoImpl stored through storeMessage, with
			// no group id or contact key set on the task.
			messageId = Session.storeMessage(info, isSecure);
			BitmapLoader runnable = new MessageListTask(MessagesActivity.instance, messageId, info, info.getMessageId(), isSecure,
					timedMessageSeconds);
			runnable.setUrl(gifUrl);
			runnable.start();

		}

		MessagesActivity.refreshScreen();
	}

	protected static void showComposer(boolean keyboard) {

		composerPanel.setVisibility(View.VISIBLE);
		composerFooter.setVisibility(View.VISIBLE);

		composerPanel.setBackgroundColor(colorWhite);
		messageInput.setBackgroundColor(Color.TRANSPARENT);
		messageInput.setHint(ResourceIds.StringRes.Text_Hint_Message);
		subjectInput.setBackgroundColor(Color.TRANSPARENT);
		subjectInput.setHint(ResourceIds.StringRes.Text_Hint_Subject);
		smsCheckBox.setChecked(false);

		charCountText.setVisibility(View.GONE);

		// The first call after a pause skips the keyboard and clears pausedOnce, so only one
		// showing is suppressed. A call that does not request the keyboard also clears the flag.
		if (!pausedOnce && keyboard) {
			// The keyboard is only toggled when the input is unfocused, because toggling while it
			// is already shown would hide it again.
			if (!messageInput.hasFocus()) {
				showKeyboard();
				messageInput.requestFocus();
			}
		} else {
			if (pausedOnce)
				pausedOnce = false;
		}
	}

	/**
	 * One-shot read. It returns the pending action and resets it to MESSAGE, so a second call
	 * without a new assignment gets MESSAGE.
	 */
	public static ActionType takePendingAction() {
		ActionType searchFor = pendingAction;
		pendingAction = ActionType.MESSAGE;
		return searchFor;
	}

	protected static void setHeaderText(String string) {
		headerText.setText(string);
	}

	protected static void showGroupMembers() {
		try {
			groupMemberAdapter = new GroupMemberAdapter(instance, contactList);
			groupMembersList.setAdapter(groupMemberAdapter);
			groupMembersList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

				int lastExpanded = -1; // -1 means that no group is expanded yet

				/**
				 * collapse the previous open group, if the current one is
				 * expanded
				 */
				@Override
				public void onGroupExpand(int groupPosition) {
					// Keeps at most one group open. Re-expanding the group that is already
					// recorded does not collapse it, and lastExpanded always ends up as the group
					// just expanded.
					if (lastExpanded != groupPosition) {
						groupMembersList.collapseGroup(lastExpanded);
					}
					lastExpanded = groupPosition;

				}
			});
			if (groupMemberAdapter != null)
				groupMemberAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Session.logError(logTag, "Exception showing group members", e);
		}

	}

	@SuppressLint("NewApi")
	protected static void setTopButtonState(boolean loudspeaker) {
		if (loudspeaker) {
			loudspeakerOptionText.setText(textTurnLoudspeakerOff);
			// setBackground exists from API 16 on, and older releases need setBackgroundDrawable.
			// The manual version check is why NewApi lint is suppressed. The label offers the
			// opposite action: with the loudspeaker on it reads "turn off".
			if (Build.VERSION.SDK_INT >= 16) {
				loudspeakerIconImage.setBackground(loudspeakerOnDrawable);
			} else {
				loudspeakerIconImage.setBackgroundDrawable(loudspeakerOnDrawable);
			}
		} else {
			loudspeakerOptionText.setText(textTurnLoudspeakerOn);
			if (Build.VERSION.SDK_INT >= 16) {
				loudspeakerIconImage.setBackground(loudspeakerOffDrawable);
			} else {
				loudspeakerIconImage.setBackgroundDrawable(loudspeakerOffDrawable);
			}
		}
	}

	/**
	 * Deletes the style of the current conversation.
	 */
	public static void deleteStyle() {
		String convId = conversationId;
		long smsThreadId = Session.getChatId(convId);
		Cursor c = null;

		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			if (ViewContactActivity.isEmail(convId)) {
				String emailId = conversationId;
			} else {
				NumberFormatter.instance.normalize(convId);
			}

			// The chat row gives the style id. Only the Style row is deleted, and the Chats row is
			// left as it is.
			String convByRowQuery = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + smsThreadId;

			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int styleId = c.getInt(0);

				String update = "DELETE FROM Style WHERE Style._id=" + styleId;
				database.execSQL(update);

			} else {
				Session.logDebug(logTag, "This conversation has no style.");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			// The cursor is closed in finally so it is released even when the query or delete
			// throws.
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	/**
	 * Returns null when the chat has no row, its style has no row, or a database error occurs.
	 */
	public static String getStyleBackground(String number) {
		String background = null;
		Cursor c = null;
		long senderId = -1;
		senderId = Session.getChatId(number);
		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			NumberFormatter.instance.normalize(number);

			String convByRowQuery = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + senderId;
			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int styleId = c.getInt(0);
				String bgQuery = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + styleId;
				Cursor b = database.rawQuery(bgQuery, null);
				if (b != null && b.moveToFirst()) {
					background = b.getString(0);
				}
			} else {
				Session.logDebug(logTag, "This conversation has no style.");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		return background;
	}

	/**
	 * UseSMS is stored as an integer and converted with DateFormatter.toBoolean. A missing row or
	 * an error gives false.
	 */
	public static boolean isUseSms(String number) {
		boolean useSms = false;
		Cursor c = null;
		long senderId = -1;
		senderId = Session.getChatId(number);
		try {
			databaseHelper = DatabaseHelper.getInstance();
			database = databaseHelper.getWritableDatabase();
			NumberFormatter.instance.normalize(number);

			String convByRowQuery = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + senderId;
			c = database.rawQuery(convByRowQuery, null);
			if (c != null && c.moveToFirst()) {
				int bgId = c.getInt(0);
				useSms = DateFormatter.toBoolean(bgId);
			} else {
				Session.logDebug(logTag, "GroupID not found 1");
			}
		} catch (Exception e) {
			Session.logError(logTag, "Messages Table error!", e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		return useSms;
	}

	/**
	 * A CountryCode of 0 means the setting is unset. In that case the dialog is shown, the number
	 * is handed to rememberNumber, and true tells the caller to stop.
	 */
	private boolean handleMissingCountryCode(String number) {
		// The country code setting is not set yet
		if (Settings2.getInt(SettingKey.CountryCode) == 0) {
			AppContext.showCountryPrompt(this, 2);
			NumberFormatter.instance.rememberNumber(number);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Types 19 to 21 each hide one icon/label pair. Any other type is only passed to
	 * Session.hideFeature.
	 */
	private void hideNewItemBadge(int feature) {
		switch (feature) {
		case 19:
			stickerStoreBadgeNew.setVisibility(View.GONE);
			stickerStoreBadge.setVisibility(View.GONE);
			break;
		case 20:
			showStickersBadgeNew.setVisibility(View.GONE);
			showStickersBadge.setVisibility(View.GONE);
			break;
		case 21:
			menuBadgeNew.setVisibility(View.GONE);
			menuBadge.setVisibility(View.GONE);
			break;
		}
		Session.hideFeature(feature);

	}

	public static void openContact(String fromContact) {

		long id = Session.getContactId(fromContact);
		String name = Session.getContactName(id);
		try {
			Bundle data = new Bundle();
			// The contact id is passed as a string extra, together with the name looked up from
			// it.
			data.putString("ARG_CONTACT_ID", String.valueOf(id));
			data.putString("ARG_CONTACT_NAME", name);

			Intent intent = new Intent(AppContext.getContext(), ViewContactActivity.class);
			intent.putExtras(data);
			AppContext.currentActivity.startActivity(intent);

		} catch (Exception e) {
			Session.logError(logTag, "Error Selecting Contact", e);
		}
	}

	public static String getConversationId() {
		return conversationId;
	}

	/**
	 * divideMessage splits text into SMS-sized parts. For example, 200 GSM 7-bit characters need 2
	 * parts, since concatenated parts hold 153 characters each.
	 */
	protected static int countSmsParts(String message) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		return parts.size();
	}

	/**
	 * True runs the resume hook, and false runs the stop hook.
	 */
	protected static void togglePanel(boolean keyboard) {
		if (keyboard)
			updateVoicemail();
		else
			onStopHook();
	}

	protected static boolean isScrollVisible() {
		return (scrollView.getVisibility() == View.VISIBLE);
	}

	protected static void hideScrollView() {
		MessagesActivity.scrollView.setVisibility(View.GONE);
	}

	public static void refreshGifGrid() {

		// The source list follows the gallery selection: trending GIF ids when selected, otherwise
		// the search GIF ids. The adapter is built on the calling thread but only attached on the UI
		// thread.
		if (giphyTrendingImage.isSelected()) {
			adapter = new GifGridAdapter(MessagesActivity.instance, MessagesActivity.trendingGifIds);

		} else {
			adapter = new GifGridAdapter(MessagesActivity.instance, MessagesActivity.searchGifIds);
		}

		MessagesActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MessagesActivity.mediaGrid.setAdapter(MessagesActivity.adapter);

				refreshLayout.setRefreshing(false);
				// The random GIF layout is hidden while either the gallery or the arrow tab is selected.
				if (giphyTrendingImage.isSelected() || giphySearchImage.isSelected())
					MessagesActivity.randomGiphyLayout.setVisibility(View.GONE);
			}
		});

	}

	@SuppressLint("NewApi")
	protected static void setNotificationsOptionState(boolean enabled) {
		if (enabled) {
			notificationsOptionText.setText(bottomLabelOn);
			if (Build.VERSION.SDK_INT >= 16) {
				// The resource background is cleared before the drawable is set, so the two
				// backgrounds never stack.
				notificationsIcon.setBackgroundResource(0);
				notificationsIcon.setBackground(bottomIconOn);
			} else {
				notificationsIcon.setBackgroundResource(0);
				notificationsIcon.setBackgroundDrawable(bottomIconOn);
			}
		} else {
			notificationsOptionText.setText(bottomLabelOff);
			if (Build.VERSION.SDK_INT >= 16) {
				notificationsIcon.setBackgroundResource(0);
				notificationsIcon.setBackground(bottomIconOff);
			} else {
				notificationsIcon.setBackgroundResource(0);
				notificationsIcon.setBackgroundDrawable(bottomIconOff);
			}
		}

	}

	protected void showGroupInviteDialog() {
		GroupInviteDialog dialog = new GroupInviteDialog(this, "", Strings.groupInviteMessage);
		dialog.show3();
		setPanelVisible(false);
		showKeyboard();

	}

	public void showChatInfo() {
		addContact(NumberFormatter.instance.format(conversationId), this);
	}

	public static void setPanelVisible(boolean visible) {
		// Does nothing until the group menu layout has been bound.
		if (groupMenuLayout != null) {
			if (visible) {
				groupMenuLayout.setVisibility(View.VISIBLE);

			} else {
				groupMenuLayout.setVisibility(View.GONE);
			}
		}

	}

	public static void setPendingFlag(boolean pending) {
		// Does nothing when no activity instance exists.
		if (instance != null) {
			instance.isTouchActive = pending;
		}
	}

	public static void showEmptyState() {
		if (instance != null) {
			// The views are changed on the UI thread. Both refresh spinners are stopped, and only
			// the content panel is left visible.
			instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					randomGifSwipeRefresh.setRefreshing(false);
					refreshLayout.setRefreshing(false);
					noConnectionLayout.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
					highBandwidthDisabledLayout.setVisibility(View.GONE);
					randomGiphyLayout.setVisibility(View.GONE);
				}
			});

		}
	}
	protected static PatchedExpandableListView groupMembersList;
	protected static Button clearSearchButton;
	protected static TextView messagesNumberText;
	protected static ImageView contactImage;
	protected static ImageView backgroundImage;
	protected static FrameLayout showTimedMessageMenuFrame;
	protected static FrameLayout timedMessage1Frame;
	protected static FrameLayout timedMessage2Frame;
	protected static FrameLayout timedMessage3Frame;
	protected static FrameLayout timedMessage4Frame;
	protected static FrameLayout timedMessage5Frame;
	protected static FrameLayout timedMessage6Frame;
	protected static FrameLayout timedMessage7Frame;
	protected static Button showTimedMessageMenuButton;
	protected static Button timedMessage1Button;
	protected static Button timedMessage2Button;
	protected static Button timedMessage3Button;
	protected static Button timedMessage4Button;
	protected static Button timedMessage5Button;
	protected static Button timedMessage6Button;
	protected static ImageView giphyTrendingImage;
	protected static ImageView giphySearchImage;
	protected static ImageView randomRefreshImage;
	protected static SwipeRefreshLayout randomGifSwipeRefresh;
	protected static Button enableHighBandwidthButton;
	protected static RelativeLayout noConnectionLayout;
	protected static Button stickerStoreButton;
	protected static Button groupOptionsButton;
	protected static LinearLayout optionLoudspeaker;
	protected static LinearLayout optionSearch;
	protected static LinearLayout optionNotifications;
	protected static LinearLayout optionSetBackground;
	protected static LinearLayout optionRemoveBackground;
	protected static LinearLayout optionDeleteMessages;
	protected static Button timedMessage7Button;
	protected static TextView showTimedMessageText;
	protected static Button inviteToGroupButton;
	protected static TextView inviteToGroupText;
	protected static LinearLayout seenBar;
	protected static TextView sendSmsText;
	protected static String timedOffLabel;
	protected static String deleteMessage;
	protected static int counter;
	public static boolean isActive;
	protected static String contactFilterText;
	/**
	 * -1 means no recorded voicemail is waiting to be sent; the voicemail button's touch handler
	 * resets it to -1 after a send.
	 */
	protected static long voicemailId;
	protected static String voicemailPath;
	/**
	 * Set only by the voicemail long-click and cleared on every ACTION_DOWN.
	 */
	protected static boolean voicemailLongPressed;
	protected ImageButton optionGalleryButton;

	/**
	 * NewApi is suppressed for setIndicatorBoundsRelative. The version check below calls it only
	 * on API 18 and above, where it exists.
	 */
	@SuppressLint("NewApi")
	public void CreateView(View view) {
		optionTransfer = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionTransfer);
		optionSendMyPicture = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSendMyPicture);
		optionSendGroupPicture = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSendGroupPicture);
		optionGroupOptions = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionGroupOptions);
		optionExportConversation = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionExportConversation);
		actionRow = (TableRow)view.findViewById(ResourceIds.IdRes.tableRowTextInput);
		scrollView = (ScrollView)view.findViewById(ResourceIds.IdRes.linearLayoutMessagingOptions);
		messagesLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutMessages);
		groupMenuLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutGroupMenu);
		optionNotifications = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionNotifications);
		groupMembersList = (PatchedExpandableListView)view.findViewById(ResourceIds.IdRes.expandableListGroupMembers);
		titleView = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactName);
		typingText = (TextView)view.findViewById(ResourceIds.IdRes.textViewTyping);
		subtitleView = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactNumber);
		messageList = (ListView)view.findViewById(ResourceIds.IdRes.listViewMessages);
		stickerGrid = (GridView)view.findViewById(ResourceIds.IdRes.gridViewStickers);
		messageInput = (EditTextWithDelete)view.findViewById(ResourceIds.IdRes.editTextMessage);
		subjectInput = (EditTextWithDelete)view.findViewById(ResourceIds.IdRes.editSubjectMessage);
		subjectBorderLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutEditSubjectBorder);
		messagesNumberText = (TextView)view.findViewById(ResourceIds.IdRes.textViewMessagesNumber);
		chargeText = (TextView)view.findViewById(ResourceIds.IdRes.textViewCharge);
		contactImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewMessageContact);
		notificationsIcon = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewIconNotifications);
		callOptionLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionCall);
		addContactLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionAddContact);
		optionShowContact = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionShowContact);
		optionLoudspeaker = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionLoudspeaker);
		optionSearch = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSearch);
		optionSetBackground = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSetBackground);
		optionRemoveBackground = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionRemoveBackground);
		optionDeleteMessages = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionDeleteMessages);
		loudspeakerIconImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewIconLoudspeaker);
		loudspeakerOptionText = (TextView)view.findViewById(ResourceIds.IdRes.textViewOptionLoudspeaker);
		notificationsOptionText = (TextView)view.findViewById(ResourceIds.IdRes.textViewOptionNotifications);
		backgroundFrame = (FrameLayout)view.findViewById(ResourceIds.IdRes.frameLayoutBackground);
		backgroundImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewBackground);
		sentText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSent);
		horizontalScroll = (HorizontalScrollView)view.findViewById(ResourceIds.IdRes.scrollViewTypes);
		showMenuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonShowMenu);
		showStickersMenuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenu);
		stickerStoreButton = (Button)view.findViewById(ResourceIds.IdRes.buttonStickerStore);
		groupOptionsButton = (Button)view.findViewById(ResourceIds.IdRes.buttonGroupOptions);
		backLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutBack);
		backButton = (Button)view.findViewById(ResourceIds.IdRes.buttonBack);
		callButton = (ImageButton)view.findViewById(ResourceIds.IdRes.imageButtonCall);
		stickerStoreBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonStickerStoreBadgeNew);
		stickerStoreBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonStickerStoreBadge);
		showStickersBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenuBadgeNew);
		showStickersBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenuBadge);
		menuBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonMenuBadgeNew);
		menuBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonMenuBadge);
		menuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonMenu);
		refreshStatusButton = (Button)view.findViewById(ResourceIds.IdRes.buttonRefreshStatus);
		headerText = (TextView)view.findViewById(ResourceIds.IdRes.textViewLastSeen);
		inviteToGroupButton = (Button)view.findViewById(ResourceIds.IdRes.buttonInviteToGroup);
		inviteToGroupText = (TextView)view.findViewById(ResourceIds.IdRes.textViewInviteToGroup);
		leaveGroupButton = (Button)view.findViewById(ResourceIds.IdRes.buttonLeaveGroup);
		secureConversationButton = (Button)view.findViewById(ResourceIds.IdRes.buttonSecureConversation);
		checkContactLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutCheckContact);
		composerPanel = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendBar);
		seenBar = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSeenBar);
		detailScroll = (ScrollView)view.findViewById(ResourceIds.IdRes.scrollViewSendBar);
		attachLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendButton);
		contactInfoLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutContactInfo);
		composerFooter = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutEditSubjectDivider);
		blockedLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutBlocked);
		contactFilter = (AbbeyContactFilter)view.findViewById(ResourceIds.IdRes.viewAbbeyContactFilter);
		filterContactEdit = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilterContact);
		imagePreview = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewSendPicture);
		sendVideoImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewSendVideo);
		attachmentNameView = (TextView)view.findViewById(ResourceIds.IdRes.textViewSendAttachment);
		floatingMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFloatingMenu);
		stickersMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutStickersMenu);
		stickerLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutStickerTabs);
		sendSmsLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendSMS);
		smsCheckBox = (CheckBox)view.findViewById(ResourceIds.IdRes.checkBoxSendSMS);
		sendSmsText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSendSMSText);
		charCountText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSMSCount);
		optionMessageButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionMessage);
		inputButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionSMS);
		optionVoicemailButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVoicemail);
		optionCameraButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionCamera);
		optionVideoButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVideo);
		optionGalleryButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionGallery);
		optionVideoGalleryButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVideoGallery);
		locationButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionLocation);
		fileButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionSendFile);
		timedMessageMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutTimedMessageMenu);
		showTimedMessageMenuFrame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonShowTimedMessageMenu);
		timedMessageOffFrame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessageOff);
		timedMessage1Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage1);
		timedMessage2Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage2);
		timedMessage3Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage3);
		timedMessage4Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage4);
		timedMessage5Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage5);
		timedMessage6Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage6);
		timedMessage7Frame = (FrameLayout)view.findViewById(ResourceIds.IdRes.buttonTimedMessage7);
		// All timed-message frames contain the same child ids, so each button and label is looked
		// up inside its own frame. A lookup of buttonTimedMessage on view would return only the
		// first match in the tree.
		showTimedMessageMenuButton = (Button)showTimedMessageMenuFrame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessageOffButton = (Button)timedMessageOffFrame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage1Button = (Button)timedMessage1Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage2Button = (Button)timedMessage2Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage3Button = (Button)timedMessage3Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage4Button = (Button)timedMessage4Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage5Button = (Button)timedMessage5Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage6Button = (Button)timedMessage6Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		timedMessage7Button = (Button)timedMessage7Frame.findViewById(ResourceIds.IdRes.buttonTimedMessage);
		showTimedMessageText = (TextView)showTimedMessageMenuFrame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessageOffText = (TextView)timedMessageOffFrame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage1Text = (TextView)timedMessage1Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage2Text = (TextView)timedMessage2Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage3Text = (TextView)timedMessage3Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage4Text = (TextView)timedMessage4Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage5Text = (TextView)timedMessage5Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage6Text = (TextView)timedMessage6Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		TextView timedMessage7Text = (TextView)timedMessage7Frame.findViewById(ResourceIds.IdRes.textViewTimedMessage);
		giphyRow = (TableRow)view.findViewById(ResourceIds.IdRes.tableRowToggleStickersGifs);
		gifsMenuLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutGifsMenu);
		stickersGifsToggle = (ToggleButton)view.findViewById(ResourceIds.IdRes.toggleButtonStickersGifs);
		overlayLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutGifMenu);
		searchView = (SearchView) view.findViewById(ResourceIds.IdRes.searchViewGiphy);
		mediaGrid = (GridView)view.findViewById(ResourceIds.IdRes.gridViewGifs);
		gifView = (GifView)view.findViewById(ResourceIds.IdRes.gifViewRandomGif);
		randomGiphyLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.layoutRandomGiphy);
		highBandwidthDisabledLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutPermissionDisabled);
		enableHighBandwidthButton = (Button) view.findViewById(ResourceIds.IdRes.buttonEnableHighBandwidthOverData);
		giphySearchLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutGiphySearch);
		giphyTrendingImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphyTrending);
		giphyRandomImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphyRandom);
		giphySearchImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphySearch);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(ResourceIds.IdRes.gifs_swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(ResourceIds.ColorRes.TopNavColor);
		randomRefreshImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewRandomRefresh);
		randomSendImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewRandomSend);
		randomGifSwipeRefresh = (SwipeRefreshLayout) view.findViewById(ResourceIds.IdRes.gif_random_swipe_refresh_layout);
		randomGifSwipeRefresh.setColorSchemeResources(ResourceIds.ColorRes.TopNavColor);
		noConnectionLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutNoConnection);

		// Blank text matches the empty label the off button passes to setTimedMessage.
		showTimedMessageText.setText("");
		timedMessageOffText.setText(timedOffLabel);
		timedMessage1Text.setText(shortDelayLabel);
		timedMessage2Text.setText(halfMinuteLabel);
		timedMessage3Text.setText(oneMinuteLabel);
		timedMessage4Text.setText(fiveMinuteLabel);
		timedMessage5Text.setText(tenMinuteLabel);
		timedMessage6Text.setText(text30Minutes);
		timedMessage7Text.setText(hourLabel);

		// This is the width of the whole display, so the indicator sits 15 dp from the display's
		// right edge. That lines up with the list only when the list spans the full width. At 1080
		// px, with 15 dp as 45 px, the bounds are 1035 to 1080.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int widthPixels = displayMetrics.widthPixels;

		// keep the group indicator at the right edge of the list
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			groupMembersList.setIndicatorBounds(widthPixels - dpToPx(15.0F), widthPixels - dpToPx(0.0F));
		} else {
			groupMembersList.setIndicatorBoundsRelative(widthPixels - dpToPx(15.0F), widthPixels - dpToPx(0.0F));
		}

		// Registered as the member list's empty view. AdapterView switches its visibility whenever
		// the adapter is null or has no rows.
		LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(ResourceIds.LayoutRes.loading_group_members, null);

		groupMembersList.setEmptyView(loadingLayout);

		searchInput = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilter);
		searchLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFilter);

		// Each option below performs its action and then closes the options menu with
		// hideScrollView.
		optionTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContactDialog();

				hideScrollView();
			}
		});

		optionSendMyPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage(false);

				hideScrollView();
			}
		});

		optionSendGroupPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage(true);

				hideScrollView();
			}
		});

		optionGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group menu is reached by clicking groupOptionsButton, keeping its open and
				// close logic in one place. For one-to-one conversations this option only closes
				// the menu.
				if(ConversationRecord.isGroup(conversationId))  {
					groupOptionsButton.performClick();
				}

				hideScrollView();
			}
		});

		optionExportConversation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportConversation();

				hideScrollView();
			}
		});

		callOptionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCall(conversationId);

				hideScrollView();
			}
		});

		addContactLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChatInfo();

				hideScrollView();
			}
		});

		optionShowContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCurrentContact();

				hideScrollView();
			}
		});

		optionLoudspeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSpeakerphone();

				hideScrollView();
			}
		});

		optionNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNotifications();

				hideScrollView();
			}
		});

		optionSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearchBar();
				hideScrollView();
			}
		});

		optionSetBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is made transparent before an image is picked, so what is drawn behind
				// it can show through.
				messageList.setBackgroundColor(Color.TRANSPARENT);
				pickImage();
				hideScrollView();
			}
		});

		optionRemoveBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the stored style is deleted, the default message_bg image is put back.
				deleteStyle();
				backgroundImage.setImageResource(ResourceIds.DrawableRes.message_bg);
				hideScrollView();
			}
		});

		optionDeleteMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DeleteMessagesDialog(instance, deleteMessagesTitle, deleteMessage).show3();

				hideScrollView();
			}
		});

		updateSendButtonStyle();

		secureConversationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSecure) {
					confirmDisableSecurity();
				} else {
					startSecureSend();
				}
				updateSendButtonStyle();
				hideScrollView();
			}
		});

		// Returning false lets the view go on handling the touch, so the option's click listener
		// still fires. highlightOnTouch only adds feedback.
		callOptionLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		addContactLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionShowContact.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionLoudspeaker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionNotifications.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionSetBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionRemoveBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionDeleteMessages.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		// When the group menu is visible, performClick on groupOptionsButton takes its close
		// branch, so the options menu and group menu are not left open together.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshView();
				if (groupMenuLayout.getVisibility() == View.VISIBLE) {
					groupOptionsButton.performClick();
				}

				hideNewItemBadge(21);
			}
		});

		// Returning true consumes the long press, so a long press never also counts as a click.
		// For a one-to-one conversation it does nothing.
		menuButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (ConversationRecord.isGroup(conversationId))  {
					groupOptionsButton.performClick();
					hideScrollView();
				}

				return true;
			}
		});

		contactImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group conversations ignore taps on the image. Long.valueOf throws
				// NumberFormatException for a null ext as well as a non-numeric one, and both are
				// only logged.
				try {
					if (!isGroup) {
						Long receivingUser = Long.valueOf(Session.getUserExt(conversationId));
						ContactNumberTask task = new ContactNumberTask(receivingUser);
						task.Execute(new Void[0]);
					}
				}
				catch (NumberFormatException e) {
					Session.logError(logTag, "Userext was not a valid number", e);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCall(conversationId);
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		inviteToGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroupInviteDialog();
			}
		});

		inviteToGroupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroupInviteDialog();
			}
		});

		leaveGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LeaveGroupDialog(instance, Strings.LeaveGroup, "").show3();
			}
		});

		showStickersMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden even when the session is busy. When either the stickers
				// or the GIF panel is showing, a tap closes both rather than switching between
				// them.
				hideKeyboard();
				if (!Session.isBusy()) {
					if (stickersMenu.getVisibility() != View.VISIBLE && gifsMenuLayout.getVisibility() != View.VISIBLE) {
						showStickersMenu(true);
					} else {
						showGifsMenu(false);
						showStickersMenu(false);
					}
					hideNewItemBadge(20);
				}
			}
		});

		showTimedMessageMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timedMessageMenu.getVisibility() == View.VISIBLE) {
					showTimedMessageMenu(false);
				} else {
					showTimedMessageMenu(true);
				}
			}
		});

		// timed message durations in seconds
		timedMessageOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Off passes 0 and an empty label, not timedOffLabel. The durations below are 15,
				// 30, 60, 300, 600, 1800 and 3600 seconds.
				updateSelection(0, "");
			}
		});

		timedMessage1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(15, shortDelayLabel);
			}
		});

		timedMessage2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(30, halfMinuteLabel);
			}
		});

		timedMessage3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(60, oneMinuteLabel);
			}
		});

		timedMessage4Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(300, fiveMinuteLabel);
			}
		});

		timedMessage5Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(600, tenMinuteLabel);
			}
		});

		timedMessage6Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(1800, text30Minutes);
			}
		});

		timedMessage7Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(3600, hourLabel);
			}
		});

		showMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Session.isBusy()) {
					if (floatingMenu.getVisibility() == View.VISIBLE) {
						showFloatingMenu(false);
					} else {
						showFloatingMenu(true);
					}
				}
			}
		});

		stickerStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Session.isBusy()) {
					Intent intent = new Intent(v.getContext(), StickerStoreActivity.class);
					instance.startActivity(intent);
					hideNewItemBadge(19);
				}
			}
		});

		groupOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing also hides the options scroll view and drops the adapter. The member
				// list is empty until the menu is opened again.
				if (groupMenuLayout.getVisibility() == View.VISIBLE) {
					groupMenuLayout.setVisibility(View.GONE);
					scrollView.setVisibility(View.GONE);
					groupMembersList.setAdapter((ExpandableListAdapter) null);
				} else {
					// fetch the group members if none are known yet
					if (StringUtils.isEmpty(Session.getGroupMembers(groupId))) {
						new GroupMembershipsCheckerTask(instance, Long.valueOf(getConversationId()).longValue(), groupId, false)
								.Execute(new String[0]);
					}
					// The invite button is updated before the menu becomes visible, so it never
					// shows a stale state.
					updateGroupMemberVisibility(inviteToGroupButton, inviteToGroupText);
					groupMenuLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done closes the search bar. Returning false leaves the action unconsumed, so the
				// editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					toggleSearchBar();
				}
				return false;
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering reruns on every keystroke, including changes made in code.
				scheduleFilter();
			}
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			// The throttle lives in this watcher instance. Each CreateView call makes a new
			// watcher, so the 6-second window starts over whenever the view is rebuilt.
			private long nextTypingTime = new Date().getTime();

			@Override
			public void afterTextChanged(Editable s) {
				if (smsCheckBox.isChecked()) {
					updateCharCount();
				}
				updateSendButtonStyle();
				// The first text change ever switches typing and seen notices on by default.
				// SendTypingAndSeenSet makes this happen only once, so a later choice to turn them
				// off is not overwritten here.
				if (!Settings2.getBoolean(SettingKey.SendTypingAndSeenSet)) {
					Settings2.setBoolean(SettingKey.SendTypingAndSeen, true);
					Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
				}
				long time = new Date().getTime();
				// A notice goes out only when every condition holds. Text emptied by deleting
				// sends nothing. The test is strictly greater: after a send at 10000 ms,
				// nextTypingTime is 16000 and the next send needs a time of 16001 or more.
				if (!Session.suppressTyping && Settings2.getBoolean(SettingKey.SendTypingAndSeen) && isConnected()
						&& !Session.isBlocked(conversationId)
						&& StringUtils.isNotEmpty(messageInput.getText().toString())
						&& time > nextTypingTime && ViewContactActivity.isNotEmail(conversationId)) {
					// send the typing notice at most once every 6 seconds
					nextTypingTime = time + 6000L;
					// The group flag is derived from groupId alone: any non-empty groupId sends
					// this as a group notice.
					sendTypingStatus(instance, true, StringUtils.isNotEmpty(groupId));
					updateTypingState(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		filterContactEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The reload is given the stored contactFilterText, not s. It sees the new text
				// only if setContactFilter has updated that field first.
				setContactFilter(s.toString());
				loadConversation(contactFilterText, UpdateReason.Updating_From_Conversation_List);
			}
		});

		clearSearchButton = (Button)view.findViewById(ResourceIds.IdRes.buttonClearSearch);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText fires the filter watcher above, so clearing also refilters the messages
				// with an empty filter.
				searchInput.setText("");
			}
		});

		smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The SMS choice is stored per contact and message type. While SMS is on, the
				// timed-message button is hidden, so no timer can be picked for an SMS.
				int messageType = getMessageType();
				Session.setSendSms(groupId2, messageType, isChecked);
				if (isChecked) {
					showTimedMessageMenuFrame.setVisibility(View.GONE);
				} else {
					showTimedMessageMenuFrame.setVisibility(View.VISIBLE);
				}
			}
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (smsCheckBox.isChecked()) {
					updateCharCount();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus closes the options menu and the stickers panel; losing focus
				// changes nothing.
				if (hasFocus) {
					hideScrollView();
					showStickersMenu(false);
				}
			}
		});

		// Returns true for every event, so the layout's own click handling never runs. Only the
		// release (ACTION_UP) of a touch sends, so one tap sends once.
		attachLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !conversationId.equals("00")) {
					SendMessage(v);
				}
				return true;
			}
		});

		// A long press either stops a recording already running, returning false so the press is
		// not consumed, or, when not busy, starts one. In the second case voicemailLongPressed
		// tells ACTION_UP to send it.
		optionVoicemailButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean handled = true;
				if (stopAudioIfPlaying()) {
					handled = false;
				} else if (!Session.isBusy()) {
					hideScrollView();
					sendMessageAfterCheck(true);
					voicemailLongPressed = true;
				}
				return handled;
			}
		});

		// This listener consumes every event except an ACTION_DOWN that did not stop a recording.
		// Only that DOWN is passed on to the view's own touch handling.
		optionVoicemailButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Each new press clears the flag, so an earlier long press can never cause
						// a send on a later plain release.
						voicemailLongPressed = false;
						handled = stopAudioIfPlaying();
						break;
					case MotionEvent.ACTION_UP:
						// releasing after a long press sends the recorded voicemail
						if (voicemailLongPressed && voicemailPath != null && voicemailId != -1L) {
							showFloatingMenu(false);
							stopAudioIfPlaying();
							sendVoicemail(voicemailId);
							voicemailPath = null;
							voicemailId = -1L;
						}
						// falls through
					default:
						handled = true;
						break;
				}
				return handled;
			}
		});

		optionMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFloatingMenu(false);
				clearFilePreview();
				showComposer(true);
			}
		});

		inputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFloatingMenu(false);
				clearFilePreview();
				showSmsComposer(true);
			}
		});

		optionVoicemailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFloatingMenu(false);
				sendMessageAfterCheck(false);
			}
		});

		optionCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capturePhoto();
				showFloatingMenu(false);
				showComposer(false);
			}
		});

		optionVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureVideo();
				showFloatingMenu(false);
				showComposer(false);
			}
		});

		optionGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImageWithTitle();
				showComposer(false);
				showFloatingMenu(false);
			}
		});

		optionVideoGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickVideo();
				showComposer(false);
				showFloatingMenu(false);
			}
		});

		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Location keeps the text input visible; the other attachment options hide it.
				startLocationSend(true);
				showComposer(true);
				showFloatingMenu(false);
			}
		});

		fileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile();
				showComposer(false);
				showFloatingMenu(false);
			}
		});

		imagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendImage();
			}
		});

		sendVideoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendVideo();
			}
		});

		attachmentNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile();
			}
		});

		contactInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!ConversationRecord.isGroup(conversationId)
						&& ViewContactActivity.isNotEmail(conversationId)) {
					String output_string = "";

					// startsWith guarantees the first "00" is the prefix, so only that is
					// replaced: "00441234" shows as "+441234". Other numbers are shown unchanged.
					if (conversationId.startsWith("00")) {
						output_string = conversationId.replaceFirst("00", "+");
					} else {
						output_string = conversationId;
					}

					Toast toast = Toast.makeText(instance, output_string, Toast.LENGTH_LONG);

					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		// The drawables are loaded into static fields on each CreateView call and shared by every
		// instance.
		noStickerDrawable = getResources().getDrawable(ResourceIds.DrawableRes.no_sticker);
		loudspeakerOnDrawable = getResources().getDrawable(ResourceIds.DrawableRes.messaging_loudspeaker_on);
		loudspeakerOffDrawable = getResources().getDrawable(ResourceIds.DrawableRes.messaging_loudspeaker_off);
		bottomIconOn = getResources().getDrawable(ResourceIds.DrawableRes.notification_on);
		bottomIconOff = getResources().getDrawable(ResourceIds.DrawableRes.notification_off);
		showStickersDrawable = getResources().getDrawable(ResourceIds.DrawableRes.button_show_stickers);
		hideStickersDrawable = getResources().getDrawable(ResourceIds.DrawableRes.button_hide_stickers);
		secureSelectedDrawable = getResources().getDrawable(ResourceIds.DrawableRes.secure_selected);
		secureUnselectedDrawable = getResources().getDrawable(ResourceIds.DrawableRes.secure_unselected);
		phoneGoldDrawable = getResources().getDrawable(ResourceIds.DrawableRes.phone_gold);
		phoneWhiteDrawable = getResources().getDrawable(ResourceIds.DrawableRes.phone_white);
		noGifUri  =Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds.RawRes.no_gif);
		defaultUri  =Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds.RawRes.gif_placeholder);

		stickersGifsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only GONE counts as closed. An INVISIBLE GIF menu is treated as open and gets
				// closed.
				showGifsMenu(gifsMenuLayout.getVisibility() == View.GONE);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The offset reset and the tab selection happen even for an empty query. That case
				// then returns without a request and leaves the grid as it was.
				giphyOffset = 0;
				giphySearchImage.setSelected(true);
				giphyTrendingImage.setSelected(false);
				giphyRandomImage.setSelected(false);
				if (query == null || query.equals("")) {
					return false;
				}
				// A grid of GiphyTrendingRequest.limit placeholder slots is shown with the spinner
				// running while the search request is in flight.
				Uri[] test = createUriArray(GiphyTrendingRequest.limit);
				mediaGrid.setAdapter(new GifGridAdapter(instance, test));
				refreshLayout.setEnabled(true);
				refreshLayout.setRefreshing(true);
				GiphySearchRequest search = new GiphySearchRequest(instance, query, giphyOffset);

				search.execute();
				// Returning false lets SearchView carry out its default submit handling as well.
				return false;
			}
		});

		giphyTrendingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// Hidden toggle: taps on the already selected trending icon count only while each
				// comes within 2000 ms of the previous one, and each counted tap moves
				// lastGiphyClickTime forward. So the gap is measured between consecutive taps,
				// not from the first. A value of -1 is treated as no previous tap. A counted tap
				// returns early and reloads nothing.
				if (giphyTrendingImage.isSelected() && lastGiphyClickTime != -1L && lastGiphyClickTime >= currentTime - 2000L) {
					// clicking as this is selected
					giphyClickCount++;
					lastGiphyClickTime = currentTime;
					// The first tap only selects trending and leaves the count at 0. Counted taps
					// 4 to 7 show a warning toast, tap 8 shows nothing, and tap 9 flips
					// GiphyAdultMode.
					if (giphyClickCount >= 9) {
						// toggle adult mode
						boolean adultMode = Settings2.getBoolean(SettingKey.GiphyAdultMode);
						Settings2.setBoolean(SettingKey.GiphyAdultMode, !adultMode);
						if (adultMode) {
							Toast.makeText(instance, "Ratings enabled, you sensible individual.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(instance, "Ratings disabled, you devil!", Toast.LENGTH_LONG).show();
						}
						giphyClickCount = 0;
						// Moving the last tap 30 s into the past makes the next tap fail the 2000
						// ms test. It then takes the normal path instead of starting a new streak
						// straight away.
						lastGiphyClickTime = currentTime - 30000L;
					} else if (giphyClickCount >= 4 && giphyClickCount < 8) {
						Toast.makeText(instance, "Stop clicking me!", Toast.LENGTH_SHORT).show();
					}

					return;
				}

				giphyTrendingImage.setSelected(true);
				giphyRandomImage.setSelected(false);
				giphySearchImage.setSelected(false);

				// Unlike the random and search tabs, trending does not clear noConnectionLayout.
				// It sets up the adapter only without the permission layout and shows the grid
				// only while no-connection is hidden.
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
				randomGiphyLayout.setVisibility(View.GONE);
				randomGifSwipeRefresh.setRefreshing(false);
				if (highBandwidthDisabledLayout.getVisibility() != View.VISIBLE) {
					setupAdapter();
					if (noConnectionLayout.getVisibility() != View.VISIBLE) {
						refreshLayout.setVisibility(View.VISIBLE);
					}
				}
				giphyClickCount = 0;
				lastGiphyClickTime = currentTime;
			}
		});

		giphyRandomImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Random and search hide the no-connection layout before anything else; only
				// trending leaves it as it is.
				noConnectionLayout.setVisibility(View.GONE);

				giphyRandomImage.setSelected(true);
				giphyTrendingImage.setSelected(false);
				giphySearchImage.setSelected(false);

				if (highBandwidthDisabledLayout.getVisibility() != View.VISIBLE) {
					refreshLayout.setVisibility(View.GONE);
					randomGiphyLayout.setVisibility(View.VISIBLE);

					// load a random gif only if none is shown yet
					if (gifView.getGifWidth() <= 0) {
						randomGifSwipeRefresh.setRefreshing(true);
						GiphyRandomRequest random = new GiphyRandomRequest(instance);
						random.execute();
					}
				}
			}
		});

		giphySearchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noConnectionLayout.setVisibility(View.GONE);

				giphySearchImage.setSelected(true);
				giphyTrendingImage.setSelected(false);
				giphyRandomImage.setSelected(false);

				if (highBandwidthDisabledLayout.getVisibility() != View.VISIBLE) {
					setSearchMode(true);
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// load the next page of search results, or refresh trending
				if (giphySearchImage.isSelected() && searchView.getQuery() != null
						&& !searchView.getQuery().toString().equals("")) {
					// The offset is advanced before the request, so the first query fetches from 0
					// and each pull asks for the next page. With a limit of 25 the offsets run 0,
					// 25, 50.
					giphyOffset += GiphySearchRequest.limit;
					GiphySearchRequest search = new GiphySearchRequest(instance, String.valueOf(searchView.getQuery()), giphyOffset);
					search.execute();
				} else {
					GiphyTrendingRequest trending = new GiphyTrendingRequest(instance);
					trending.execute();
				}
			}
		});

		randomRefreshImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The image path checks isRefreshing itself. The swipe path below relies on
				// SwipeRefreshLayout, which starts a refresh gesture only while not already
				// refreshing and shows its own spinner.
				if (!randomGifSwipeRefresh.isRefreshing()) {
					randomGifSwipeRefresh.setRefreshing(true);
					GiphyRandomRequest random = new GiphyRandomRequest(instance);
					random.execute();
				}
			}
		});

		randomSendImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the tag is null, String.valueOf passes the text "null" rather than a null
				// reference.
				sendGif(String.valueOf(gifView.getTag()));
			}
		});

		randomGifSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				GiphyRandomRequest random = new GiphyRandomRequest(instance);
				random.execute();
			}
		});

		enableHighBandwidthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only opens the settings screen; nothing here changes a setting itself.
				Intent settingsIntent = new Intent(v.getContext(), SettingsMainActivity.class);
				startActivity(settingsIntent);
			}
		});
	}

	/**
	 * Keeps the contact filter text that the filter box's watcher passes on to
	 * reloadConversations.
	 */
	protected void setContactFilter(String filter) {
		contactFilterText = filter;
	}

	/**
	 * The SMS check box stores its choice per contact and message type; the composer sends text
	 * messages.
	 */
	protected int getMessageType() {
		return MessageType.Text.getCode();
	}
	
	String saveFileName=null;
	
	protected static com.peltadex.android.horizoncalllibrary.database.DatabaseHelper dbHelper;
	protected static SQLiteDatabase db;

	/**
	 * Opens an activity for pick image.
	 *
	 */
	public void pickImage()
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT );
		// The conversation is stored before the availability check, so it is recorded even when no
		// activity can handle the picker.
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(photoPickerIntent))
		{
			// Each picker uses its own request code (11001 to 11007), and the result handler tells
			// them apart by that code.
			startActivityForResult(Intent.createChooser(photoPickerIntent, Strings.pickImageTitle), 11007);
		}
	}


	/**
	 * Delete all records about that chat contained in database.
	 *
	 */
	public void deleteChatFromDb()
	{
		try
		{
			long groupId = Session.getGroupId(conversationId);
			
			dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();

			String sql = "DELETE FROM Messages WHERE GroupID=" + groupId;
			db.execSQL(sql);

			// The counters are reset only after the delete succeeds; any exception skips the reset
			// and the refresh.
			Session.setUnreadCount(groupId, 0);
			Session.setPendingCount(groupId, 0);

			refreshScreen();

		}catch(Exception e)
		{
			Session.logError("Session", "DeleteChatFromDb Exception", e);
		}
	}

	/**
	 * Activity for capture a photo in the chat.
	 *
	 */
	protected void capturePhoto()
	{
		saveFileName = EncryptedSegment.createFileName(".jpeg");
		if(saveFileName==null){
			Session.logWarning(logTag, "null filename when creating file name!");
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile( new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), saveFileName ) ) );
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(intent))
		{
			startActivityForResult(intent, 11001);
		}

	}
	
	protected void pickImageWithTitle()
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT );
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(photoPickerIntent))
		{
			startActivityForResult(Intent.createChooser(photoPickerIntent, imageChooserTitle), 11002);
		}
	}

	protected void pickVideo()
	{
		Intent videoPickIntent = new Intent();
		videoPickIntent.setType("video/*");
		videoPickIntent.setAction(Intent.ACTION_GET_CONTENT);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(videoPickIntent))
		{
			startActivityForResult(Intent.createChooser(videoPickIntent, textSelectVideo), 11005);
		}
	}

	protected void captureVideo()
	{
		int secs = com.peltadex.android.horizoncalllibrary.Settings2.getInt(com.peltadex.android.horizoncalllibrary.SettingKey.VideoRecordingTimeLimit);

		Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// A negative setting adds no duration extra, so recording length is unbounded; 0 is passed
		// through as a limit of 0.
		if(secs>=0)
			videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, secs);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(videoCaptureIntent))
		{
			startActivityForResult(videoCaptureIntent, 11004);
		}
	}
	
	protected void pickFile()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Settings2.set(SettingKey.ContactUserext, conversationId);

		if(AppContext.isIntentAvailable(intent))
		{
			startActivityForResult(Intent.createChooser(intent, "Select a file to send:"), 11006);
		}
	}

	protected void sendImage()
	{
		// The preview's tag holds the file path; a null tag means nothing is attached, and the
		// call does nothing.
		if(imagePreview != null && imagePreview.getTag()!=null)
		{
			String filePath=(String)imagePreview.getTag();
			// The path must contain a dot. The extension is everything from the last dot, e.g.
			// "/a/b.photo.JPG" gives ".JPG", which matches case-insensitively.
			String extension = filePath.substring(filePath.lastIndexOf('.'));
			byte type=MessageType.Unknown.getCode();
			
			String contactName = Strings.imageFileName;
			
			if(extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg"))
			{
				type=MessageType.Jpeg.getCode();
			} else if(extension.equalsIgnoreCase(".png"))
			{
				type=MessageType.Png.getCode();
			}
			else if(extension.equalsIgnoreCase(".mp4"))
			{
				type=MessageType.Mp4.getCode();
				contactName = Strings.videoFileName;
			}else{
				// On an unsupported type the preview is left in place, so the user can still see
				// what was rejected.
				AppContext.showToast(this, Strings.unsupportedFileType);
				
				return;
			}
			contactName=DateFormatter.resolveText(contactName);
			
			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				// groupId must hold a decimal number here, or Long.valueOf throws
				// NumberFormatException.
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			refreshScreen();
			clearImagePreview();
		}
	}

	protected void sendVideo()
	{
		if(sendVideoImage != null && sendVideoImage.getTag()!=null)
		{
			String filePath=(String)sendVideoImage.getTag();
			
			byte type=MessageType.Mp4.getCode();

			String contactName = Strings.videoFileName;
			contactName=DateFormatter.resolveText(contactName);
			
			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			refreshScreen();
			clearVideoPreview();
		}
	}


	protected void sendFile()
	{
		if(attachmentNameView != null && attachmentNameView.getTag()!=null)
		{
			String filePath=(String)attachmentNameView.getTag();
			// The size check runs first, so an oversized file shows a toast and keeps its preview
			// without anything being saved.
			if(!hasMemoryFor(new File(filePath).length()))
			{
				AppContext.showToast(this, Strings.fileTooLarge);
				
				return;
			}

			String contactName = Strings.genericFileName;
			contactName=DateFormatter.resolveText(contactName);
			
			byte type=MessageType.Binary.getCode();

			Calendar now = GregorianCalendar.getInstance();
			String timestamp = DateFormatter.formatTimestamp(now);
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, contactName, type, 
						timestamp, 5, true, 
						filePath, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
			
			clearFilePreview();
		}
	}


	protected void clearImagePreview()
	{
		imagePreview.setTag(null);
		imagePreview.setImageBitmap(null);
		imagePreview.setVisibility(View.GONE);
	}
	
	protected void clearVideoPreview()
	{
		sendVideoImage.setTag(null);
		sendVideoImage.setImageBitmap(null);
		sendVideoImage.setVisibility(View.GONE);
	}
	
	protected void clearFilePreview()
	{
		attachmentNameView.setTag(null);
		attachmentNameView.setText("");
		attachmentNameView.setVisibility(View.GONE);
	}

	/**
	 * Method called on click the "Send" button in the chat screen.
	 */
	public void SendMessage(View view)
	{
		// A tap while audio is playing only stops playback. Sending then needs a second tap.
		if(stopAudioIfPlaying())
		{
			refreshScreen();
			return;
		}
		if(Session.isSendingBlocked())
		{
			return;
		}
		// The checks run in this order, and each one that handles the case ends the send.
		// handleMissingCountryCode runs before the null check, so it can receive a null
		// conversationId.
		if(handleMissingCountryCode(conversationId))
			return;
		
		if(conversationId == null)
			return;
		
		if(handleEmptyNumber())
			return;
		
		sendMessage();
	}

	public void showContactDialog()
	{
		String name = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, true);

		com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog transferCreditDialog = new com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog(this, "", contactPrefix + name, conversationId);

		transferCreditDialog.setInputEnabled(true);
		transferCreditDialog.show3();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open after the dialog is shown, so it appears over the dialog's
		// input.
		imm.toggleSoftInputFromWindow(messageInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	public void reloadMessages()
	{
		loadMessages();
	}
	
	public void reloadMessagesFromStart()
	{
		loadMessages();
	}
	
	public void exportConversation()
	{
		dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
		db = dbHelper.getWritableDatabase();

		// look up the group id of this conversation
		String query = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
		// If no Groups row matches, groupId stays -1.
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(conversationId)});
		int groupId = -1;

		if(c!=null)
		{
			if(c.moveToFirst())
			{
				groupId = c.getInt(0);
			}
		}
		
		query = "SELECT * FROM Messages WHERE GroupID="+groupId+
				" AND lower(Message) LIKE lower('%%') ORDER BY _id ASC";
		c = db.rawQuery(query, null);
		int messageIndex = c.getColumnIndex("Message");
		int type = c.getColumnIndex("Type");
		int direction = c.getColumnIndex("Direction");
		int stamp = c.getColumnIndex("Data2");
		int refIndex = c.getColumnIndex("Reference");
		int refIndex2 = c.getColumnIndex("Reference2");
		
		// The array is sized from the cursor count and filled in _id order, one entry per row.
		String[] data = new String[c.getCount()];
		int pos = 0;
		
		String name = "";
		
		if(isGroup)
			name = contactKey2;
		else
			name = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, false);
		
		boolean isMail = ViewContactActivity.isEmail(conversationId);
		
		while(c.moveToNext())
		{
			String txt = c.getString(messageIndex);
			int dir = c.getInt(direction);
			String ts = c.getString(stamp);
			
			String ref = c.getString(refIndex);
			String ref2 = c.getString(refIndex2);
			
			String txt2 = txt;
			
			// For an email conversation, Reference2 is appended below each message body.
			if(isMail)
				txt2 = txt + "\n\n" + ref2;
			
			String msg = "";
			// Directions 0 and 2 are labelled with the sender's name (taken from Reference2 in a
			// group). Every other direction is labelled "Me" and indented with tabs.
			if(dir==0 || dir==2)
			{
				if(isGroup)
					msg = com.peltadex.android.horizoncalllibrary.Session.getContactName(ref2, false);
				else
					msg = com.peltadex.android.horizoncalllibrary.Session.getContactName(conversationId, false);
				
				msg += "  ["+ts+"]\n";
				msg += txt2+"\n";
				
			}else
			{
				msg = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tMe";
				msg += "  ["+ts+"]\n";
				msg += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
				msg += txt2+"\n";
			}
			
			data[pos++] = msg;
		}
		
		// The file is named after the contact or group, e.g. a contact named "Ann" gives
		// "Ann.txt".
		StoragePaths.saveTextFile(name+".txt", data);
		AppContext.showToast(this, Resources2.StringRes.Text_Conversation_Saved);
	}

	protected void updateActionButtons()
	{
		setFloatingMenuVisible(false);
		
		if(Session.isContact(this, conversationId))
		{
			showMenuButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected int countUnreadMessages()
	{
		int count=0;
		try
		{	
			dbHelper = com.peltadex.android.horizoncalllibrary.database.DatabaseHelper.getInstance();
			db = dbHelper.getWritableDatabase();

			// Counts rows in the current group that are new, have Direction 1 or 3, and have
			// AckCount below 1. Any exception leaves the count at 0.
			String query = "SELECT * FROM Messages WHERE GroupID=" + currentGroupId + " AND "+
					"Is_New=1 AND (Direction=1 OR Direction=3) AND AckCount<1";
			Cursor c = db.rawQuery(query, null);

			if(c!=null)
				count = c.getCount();

		}catch(Exception e)
		{
			Session.logError("Session", "SaveNumberToDb Exception", e);
		}

		return count;
	}
	
	
	/**
	 * Rounds half up for positive input. At density 2.0, 10 gives 20.5, stored as 20; at density
	 * 1.5, 3 gives 4.5 + 0.5 = 5.
	 */
	public int dpToPx(float dp) {
		
		final float scale = getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
	}


	/**
	 * Later sources override earlier ones: the raw URI path, then resolveUriPath, then on API 19
	 * and above getDocumentPath. A null from either resolver keeps the previous value.
	 */
	protected String getPathFromUri(Uri uri)
	{
		String path = uri.getPath();
		String res = DateFormatter.resolveUriPath(this, uri);
		if(res!=null){
			path=res;
		}

		if(Build.VERSION.SDK_INT>=19){
			String res19 = com.peltadex.android.horizoncalllibrary.Session.getDocumentPath(this, uri);
			if(res19!=null){
				path=res19;
			}
		}
		
		return path;
	}

	protected void sendLocation(double latitude, double longitude, int accuracy, String address, boolean immediate)
	{
		Calendar now = GregorianCalendar.getInstance();
		String timestamp = DateFormatter.formatTimestamp(now);
		byte type=MessageType.GpsCoords.getCode();
		
		// Payload is "latitude;longitude;accuracy", e.g. 51.5, -0.12 and 20 give "51.5;-0.12;20".
		String text = latitude+";"+longitude+";"+accuracy;
		
		// Only an immediate location starts a send task. Otherwise the record is just saved, and
		// the one-to-one record is saved with 4 in place of 5.
		if(immediate)
		{
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
				com.peltadex.android.horizoncalllibrary.upload.BitmapLoader imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.setGroupId(Long.valueOf(groupId));
				imageTask.setGroupName(contactKey2);
				imageTask.start();
			}else{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);
				
				long taskId = Session.saveMessage(messageHistoryRecord, isSecure);
				MessageListTask imageTask = new MessageListTask(this, taskId, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
				imageTask.start();
			}
		}else
		{
			if(isGroup)
			{
				ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, address, type, 
						timestamp, 5, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);

				Session.saveGroupMessage(messageHistoryRecord, contactKey2, isSecure);
			}else
			{
				CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, address, type, 
						timestamp, 4, true, 
						text, "", Clock.now(), 0L, false, null, timedMessageSeconds);

				Session.saveMessage(messageHistoryRecord, isSecure);
			}
		}

		refreshScreen();
	}
	
	protected void updateSelection(int value, String txt)
	{
		// The value is kept in the static field for later sends and also stored per conversation
		// through Session.
		timedMessageSeconds = value;
		showTimedMessageText.setText(txt);
		
		Session.setTimedMessageSeconds(conversationId, value);
		
		showTimedMessageMenu(false);
	}
	
	public void recallMessage(long messageId, boolean recallUntil)
	{
		byte opcode = MessageType.RecallMessage.getCode();
		
		Calendar now = GregorianCalendar.getInstance();
		String timestamp = DateFormatter.formatTimestamp(now);
		
		if(isGroup)
		{
			ConversationRecord messageHistoryRecord = new ConversationRecord(conversationId, 1, "", opcode, 
					timestamp, 5, true, 
					"", "", Clock.now(), 0L, false, null, timedMessageSeconds);
			
			// A recall saves nothing locally, so the task gets id 0 and the target message travels
			// through setRecallId.
			MessageListTask task = new MessageListTask(this, 0L, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
			task.setGroupId(Long.valueOf(groupId));
			task.setGroupName(contactKey2);
			task.setRecallId(messageId);
			task.start();
		
		}else{
			CallInfo messageHistoryRecord = new CallInfoImpl(conversationId, 1, "", opcode, 
					timestamp, 5, true, 
					"", "", Clock.now(), 0L, false, null, 0);
			
			MessageListTask imageTask = new MessageListTask(this, 0L, messageHistoryRecord, messageHistoryRecord.getMessageId(), isSecure, timedMessageSeconds);
			imageTask.setRecallId(messageId);
			imageTask.start();
		}
		
		refreshScreen();
	
	}

    protected void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add-member controls only if one of our numbers is a group admin, then lists all
     * members with their roles.
     */
    protected void updateGroupMemberVisibility(Button addMemberButton, TextView addMemberText) {
        try {
            if (StringUtils.isNotEmpty(contactKey2)) {
                String gid = Session.getGroupMemberList(contactKey2);
                if (StringUtils.isNotEmpty(gid)) {
                    Map<Long, Integer> members = GroupAction.parseMembers(gid);
                    // Show the add-member controls only if one of our own numbers may manage the group
                    for (String myNumber : CallerIdNumbers.getAll()) {
                        try {
                            // Unboxing throws when this number is not in the group, and
                            // Long.valueOf throws when it is not numeric. The catch hides the
                            // controls in both cases and goes on to the next number. With no
                            // numbers of our own, the controls keep whatever visibility they had.
                            int myRoleId = members.get(Long.valueOf(myNumber));

                            // Stop at the first admin number so a later non-admin number cannot
                            // hide the controls again.
                            if (RoleFlags.isAdmin(myRoleId)) {
                                addMemberButton.setVisibility(View.VISIBLE);
                                addMemberText.setVisibility(View.VISIBLE);
                                break;
                            } else {
                                addMemberButton.setVisibility(View.GONE);
                                addMemberText.setVisibility(View.GONE);
                            }
                        } catch (Exception e2) {
                            addMemberButton.setVisibility(View.GONE);
                            addMemberText.setVisibility(View.GONE);
                        }
                    }
                    List<GroupMember> groupMembers = new ArrayList<>(members.keySet().size());
                    for (long memberId : members.keySet()) {
                        int roleId = (members.get(memberId));
                        // The creator flag is only checked when the admin flag is set, so a
                        // creator flag alone lists the member as a plain member.
                        if (RoleFlags.isAdmin(roleId)) {
                            if (RoleFlags.isCreator(roleId)) {
                                groupMembers.add(new GroupMember(String.valueOf(memberId), MemberRole.CREATOR));
                            } else {
                                groupMembers.add(new GroupMember(String.valueOf(memberId), MemberRole.ADMIN));
                            }
                        } else {
                            groupMembers.add(new GroupMember(String.valueOf(memberId)));
                        }
                    }
                    // The members looked up by contactKey2 become the list that is shown.
                    contactList = groupMembers;
                    showGroupMembers();
                }
            }
        } catch (Exception e2) {
            // Any failure here, including malformed member data, is only logged and no member list
            // is shown.
            Session.logError(logTag, "Error getting group members.", e2);
        }
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
    }

    public void recordVoicemail(final MessagesActivity activity, final long messageId, String conversationId, String mediaUrl, boolean alsoPost) {
        try {
            refreshScreen();
            // If stopAudioIfPlaying returns true, nothing is recorded on this call.
            if (stopAudioIfPlaying()) {
                return;
            }

            // Recording starts only when the target location is writable. This failure and any
            // exception both show the same message.
            if (!StoragePaths.isWritable(StoragePaths.getDataDir(), mediaUrl)) {
                AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
                return;
            }
        } catch (Exception e2) {
            Session.logError(logTag, "Cannot write voicemail file to data dir.", e2);
            AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
            return;
        }

        try {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    messageList.getFirstVisiblePosition();
                    messageList.getLastVisiblePosition();
                    AppContext.startVoiceRecording(instance, false);
                }
            };
            // Posting runs the recorder start on the UI thread through the list's queue, after
            // work already queued there.
            messageList.post(r);
        } catch (Exception e2) {
            Session.logError(logTag, "Recorder Error", e2);
            AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
        }
    }

    protected void sendSticker(Sticker sticker) {
        String mediaUrl = sticker.getMediaUrl();
        byte messageType = MessageType.Sticker.getCode();
        String fileName = sticker.getFileName();
        String directionArrow = "";
        String timeStamp = DateFormatter.format(GregorianCalendar.getInstance());
        long messageId = 0;
        if (isGroup) {
            ConversationRecord message = new ConversationRecord(conversationId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);
            // Saved first so the task is built with the stored id. Long.valueOf below throws if
            // groupId is not a number.
            messageId = Session.saveGroupMessage(message, contactKey2, isSecure);
            BitmapLoader messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setGroupId(Long.valueOf(groupId).longValue());
            messageListTask.setContactKey(contactKey2);
            messageListTask.setSticker(sticker);
            messageListTask.send();
        } else {
            CallInfo message = new CallInfoImpl(conversationId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);
            messageId = Session.saveMessage(message, isSecure);
            BitmapLoader messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setSticker(sticker);
            messageListTask.send();
        }

        // Refresh after sending so the newly saved message appears in the list.
        refreshScreen();
        clearImagePreview();
    }

    protected void sendVideo(final File video, String originalPath) {
        // Videos above the upload limit are not sent; the user is asked to pick another one
        int maxDataSizeLong = Settings2.getInt(SettingKey.MaxUploadMessageBytes);
        final long videoSize = video.length();

        // Strict comparison: a file exactly at the limit is still sent. The limit is read as an
        // int, so it can be at most Integer.MAX_VALUE bytes.
        if (videoSize > maxDataSizeLong) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            final View alert = instance.getLayoutInflater().inflate(ResourceIds.LayoutRes.abbey_dialog_confirm_cancel, null);
            builder.setView(alert);

            TextView message = (TextView) alert.findViewById(ResourceIds.IdRes.textViewMessage);
            Button ok = (Button) alert.findViewById(ResourceIds.IdRes.buttonConfirm);
            Button cancel = (Button) alert.findViewById(ResourceIds.IdRes.buttonCancel);

            message.setText(Strings.videoTooLarge);
            ok.setText(Strings.pickAnotherVideo);

            final AlertDialog dialog = builder.show();
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the picker again before closing this dialog.
                    MessagesActivity.this.pickVideo();
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // These extra keys must match what CaptionMediaActivity reads. openMedia sends the
            // same set for images, without MEDIA_PATH_ORIGINAL.
            Intent intent = new Intent(instance, CaptionMediaActivity.class);
            intent.putExtra("MEDIA_TYPE", "VIDEO");
            intent.putExtra("MEDIA_PATH", video.getPath());
            intent.putExtra("MEDIA_PATH_ORIGINAL", originalPath);
            intent.putExtra("GROUP", isGroup);
            intent.putExtra("SECURE", isSecure);
            intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
            instance.startActivity(intent);
        }
    }

    protected void addStickerTab(final String path, final StickerSet sticker) {
        Drawable d;
        if (sticker != null) {
            d = Drawable.createFromPath(StoragePaths.getFilePath(path, sticker.getIconName()));
        } else {
            // Without a sticker set, the fallback icon file is used. createFromPath returns null
            // if the file cannot be decoded, which leaves the tab without an icon.
            d = Drawable.createFromPath(StoragePaths.getFilePath(path, "fff"));
        }

        View layout = LayoutInflater.from(this).inflate(ResourceIds.LayoutRes.sticker_set_tab, null, false);
        final LinearLayout background = (LinearLayout) layout.findViewById(ResourceIds.IdRes.linearLayoutBackground);
        final ImageView imageView = (ImageView) layout.findViewById(ResourceIds.IdRes.imageViewTabIcon);
        // An empty selection means none yet, so the first tab added becomes the selected one.
        // Paths are compared ignoring case.
        if (selectedStickerSet.equalsIgnoreCase("")) {
            selectedStickerSet = path;
        }
        if (selectedStickerSet.equalsIgnoreCase(path)) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
        // setBackground exists only from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            imageView.setBackground(d);
        } else {
            imageView.setBackgroundDrawable(d);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before selectStickerTab so any tab added afterwards through addStickerTab is
                // marked as selected.
                MessagesActivity.this.selectedStickerSet = path;
                MessagesActivity.this.selectStickerTab(path, sticker, background);
            }
        });
        stickerLayout.addView(layout);
    }

    protected void selectStickerTab(final String stickerPath, StickerSet sticker, final LinearLayout background) {
        background.setVisibility(View.VISIBLE);
        loadStickerSets();
        loadStickers(stickerPath, sticker);
    }

    /**
     * Sends a JPEG or PNG. Other extensions are rejected with a message.
     */
    protected void sendImage(String mediaUrl, boolean actuallySend, long groupId, boolean alsoPost, boolean onMessageList) {
        // mediaUrl must contain a '.'; with none, lastIndexOf returns -1 and substring throws.
        // Matching ignores case, so "photo.JPG" gives ".JPG" and counts as JPEG.
        String ext = mediaUrl.substring(mediaUrl.lastIndexOf('.'));
        // Every image goes out as a MetaData message; the actual format travels separately in
        // mediaType.
        byte messageType = MessageType.MetaData.getCode();
        String fileName;
        byte mediaType;
        if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
            mediaType = MessageType.Jpeg.getCode();
            fileName = DateFormatter.timestampedName(Strings.imageFilePrefix);
        } else if (ext.equalsIgnoreCase(".png")) {
            mediaType = MessageType.Png.getCode();
            fileName = DateFormatter.timestampedName(Strings.imageFilePrefix);
        } else {
            final MessagesActivity activity = this;
            // Posted to the UI thread so the message shows even when this runs on another thread.
            // The image is not sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppContext.showMessage((Activity) activity, Strings.unsupportedImageType);
                }
            });

            return;
        }

        String directionArrow = "";
        String timeStamp = DateFormatter.format(GregorianCalendar.getInstance());
        // Stays 0: unlike sendSticker, the message is not saved before the task is built.
        long messageId = 0;
        // A positive id overrides the current conversation as recipient
        String toId = groupId > 0L ? String.valueOf(groupId) : conversationId;
        if (isGroup) {
            ConversationRecord message = new ConversationRecord(toId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);

            MessageListTask messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            // The task's group id comes from the static groupId, not the groupId parameter, which
            // only changes the message's recipient.
            messageListTask.setGroupId(Long.valueOf(MessagesActivity.groupId).longValue());
            messageListTask.setContactKey(contactKey2);
            messageListTask.setMessageType(mediaType);
            messageListTask.setShowOnMessageList(onMessageList);
            // Throws NumberFormatException if the conversation's number is not numeric, and
            // sendImage does not catch it.
            long number = Long.parseLong(Session.getNumberForConversation(getConversationId()));
            // When actuallySend is true, the conversation's number is the sender. Otherwise the
            // user's own extension is resolved.
            messageListTask.setSenderNumber(!actuallySend
                    ? Session.resolveNumber(Settings2.getLong(SettingKey.UserExt))
                    : number);
            messageListTask.send();

        } else {
            CallInfo message = new CallInfoImpl(toId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);

            MessageListTask messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setMessageType(mediaType);
            long number = Long.parseLong(Session.getNumberForConversation(getConversationId()));
            // Prefer the caller id picked for this number, and fall back to the user's extension
            // when the pick is not numeric.
            if (!actuallySend) {
                String check = new ReplyParser().pickCallerId(number);
                if (StringUtils.isNumber(check)) {
                    number = Long.valueOf(check);
                } else {
                    number = Settings2.getLong(SettingKey.UserExt);
                }
            }
            messageListTask.setSenderNumber(number);
            messageListTask.setShowOnMessageList(onMessageList);
            messageListTask.send();
        }
        // alsoPost only controls the refresh; the task has already been sent either way.
        if (alsoPost) {
            refreshScreen();
        }
    }

    protected void sendMediaFile(String mediaUrl, boolean actuallySend, boolean alsoPost, boolean onMessageList) {
        // -1 is not positive, so the current conversation stays the recipient.
        sendImage(mediaUrl, actuallySend, -1L, alsoPost, onMessageList);
    }

    protected void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            showKeyboard();
            messageList.setVisibility(View.GONE);
            detailScroll.setVisibility(View.GONE);
            typingText.setVisibility(View.GONE);
            backgroundFrame.setVisibility(View.GONE);
            giphyTrendingImage.setVisibility(View.GONE);
            giphyRandomImage.setVisibility(View.GONE);
            giphySearchImage.setVisibility(View.GONE);
            giphySearchLayout.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.GONE);

            searchView.requestFocus();
            // Saved so leaving search mode restores this height. Before the first search, the
            // field's initial 780 is used.
            searchRestoreHeight = refreshLayout.getHeight();
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            // Layout params are in pixels, so this is 1000 px whatever the screen density.
            params.height = 1000;

            refreshLayout.setLayoutParams(params);
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
            randomGiphyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            randomGifSwipeRefresh.setRefreshing(false);
            // Looks up the platform SearchView text field by name so the old query can be selected
            // and typing replaces it. If the id is not found, the lookup returns 0, subMessageText
            // is null and selectAll throws.
            int id = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText subMessageText = (EditText) searchView.findViewById(id);
            subMessageText.selectAll();
            autoHideEnabled = true;
            lastTouchTime = System.currentTimeMillis();
        } else {
            messageList.setVisibility(View.VISIBLE);
            detailScroll.setVisibility(View.VISIBLE);
            typingText.setVisibility(View.VISIBLE);
            backgroundFrame.setVisibility(View.VISIBLE);
            giphyTrendingImage.setVisibility(View.VISIBLE);
            giphyRandomImage.setVisibility(View.VISIBLE);
            giphySearchImage.setVisibility(View.VISIBLE);
            giphySearchLayout.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            params.height = searchRestoreHeight;

            refreshLayout.setLayoutParams(params);
            searchView.clearFocus();
            autoHideEnabled = false;
            // Only when the content panel is hidden: the Giphy random image's selection decides
            // whether the random GIF layout or the list area shows.
            if (noConnectionLayout.getVisibility() != View.VISIBLE) {
                if (giphyRandomImage.isSelected()) {
                    refreshLayout.setVisibility(View.GONE);
                    randomGiphyLayout.setVisibility(View.VISIBLE);
                } else {
                    randomGiphyLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            // An empty query runs the gallery icon's own click handler, as if it were tapped.
            if (StringUtils.isEmpty(searchView.getQuery()
                    .toString())) {
                giphyTrendingImage.performClick();
            }
        }
    }

    protected Uri[] createUriArray(int size) {
        // Every slot holds the same defaultUri reference. Size 0 gives an empty array, and a
        // negative size throws NegativeArraySizeException.
        Uri[] uriArray = new Uri[size];
        for (int i = 0; i < uriArray.length; i++) {
            uriArray[i] = defaultUri;
        }
        return uriArray;
    }

    protected void stopRecorderIfActive() {
        // Does nothing when there is no player or it is not playing.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlayback();
        }
    }

    protected void openMedia(Intent data, String mediaPath) {
        String type = "";
        // The type is guessed from the file name alone. With a null path or an unknown extension,
        // nothing happens.
        if (mediaPath != null) {
            type = URLConnection.guessContentTypeFromName(mediaPath);
            if (type != null) {
                if (type.equalsIgnoreCase("image/jpeg")) {
                    // Images are resized before the caption screen opens; JPEG and PNG take the
                    // same path.
                    BitmapLoader.resize(mediaPath, 180);
                    Intent intent = new Intent(instance, CaptionMediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "IMAGE");
                    intent.putExtra("MEDIA_PATH", mediaPath);
                    intent.putExtra("GROUP", isGroup);
                    intent.putExtra("SECURE", isSecure);
                    intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
                    instance.startActivity(intent);
                } else if (type.equalsIgnoreCase("image/png")) {
                    BitmapLoader.resize(mediaPath, 180);
                    Intent intent = new Intent(instance, CaptionMediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "IMAGE");
                    intent.putExtra("MEDIA_PATH", mediaPath);
                    intent.putExtra("GROUP", isGroup);
                    intent.putExtra("SECURE", isSecure);
                    intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
                    instance.startActivity(intent);
                } else if (type.equalsIgnoreCase("video/mp4")) {
                    try {
                        // Videos are compressed first instead of going straight to the caption
                        // screen. An IOException shows the cancel dialog.
                        compressAndSendVideo(data, mediaPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showCancelDialog();
                    }
                } else {
                    // Any other recognized type is shown as an attachment and is not sent from
                    // here.
                    showAttachment(mediaPath);
                }
            }
        }
    }

    protected void highlightOnTouch(View view, MotionEvent event) {
        // Only press and release change the color; other actions leave it unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.LightBlue));
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                break;
            default:
                break;
        }
    }
	protected static LinearLayout toolbarLayout;
	protected static String categoryText;			// END:			LocationSendTask - Class Definition


	protected void loadStickerSets()
	{			// BEGIN:		loadStickerSets
		// First clear the tab buttons
		stickerLayout.removeAllViews();

		Cursor stickerSets = database.rawQuery("SELECT * FROM StickerSet WHERE Downloaded='1'", null);

		// Column names are read once and reused for every row.
		int setIdIndex = stickerSets.getColumnIndex("SticketSetID");
		int setJsonIndex = stickerSets.getColumnIndex("JSON");

		// The first downloaded set always has its stickers loaded into the grid and gets a tab.
		// Rows with empty JSON still get a tab, built with a null set.
		if ((stickerSets != null) && stickerSets.moveToFirst()) {
			try {
				String stickerSetId = stickerSets.getString(setIdIndex);
				String stickerSetJSON = stickerSets.getString(setJsonIndex);

				if (!StringUtils.isEmpty(stickerSetJSON)) {
					JSONObject productJson = new JSONObject(stickerSetJSON);
					StickerSet stickerSetToLoad = new StickerSet(productJson);
					loadStickers(stickerSetId, stickerSetToLoad);
					addStickerTab(stickerSetId, stickerSetToLoad);
				} else {
					loadStickers(stickerSetId, null);
					addStickerTab(stickerSetId, (StickerSet) null);
				}

				while (stickerSets.moveToNext()) {
					String stickerSetJson = stickerSets.getString(setJsonIndex);
					JSONObject productJson = new JSONObject(stickerSetJson);
					StickerSet stickerSet = new StickerSet(productJson);
					String stickerSetId2 = stickerSets.getString(setIdIndex);

					// For later rows, stickers are loaded only when the row matches the selected
					// set id. Every row gets a tab either way. A JSON error stops the loop, so
					// later sets get no tab.
					if (selectedStickerSet.equals(stickerSetId2))
						loadStickers(stickerSetId2, stickerSet);

					addStickerTab(stickerSetId2, stickerSet);
				}
			} catch (JSONException e) {
				Session.logDebug(logTag, "Failed to load default stickers " + e);
			}
		}
	}			// END:			loadStickerSets

	public void onHide() {
	}

	public void sendMessage()
	{			// BEGIN:		sendMessage
		try
		{			// BEGIN:		try
			// 
			// Check if there is enough balance to support text messaging.
			if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) &&
				((AppState.AppSettings.getBalance() == 0.0f) && Session.isRegistered()))
			{			// BEGIN:		Not Enough Balance
				hideKeyboard();
				finish();
				AppContext.mainHandler.sendMessage(Message.obtain());
			}			// END:			Not Enough Balance
			else
				if ((contactFilter.getVisibility() != View.GONE) &&
					filterContactEdit.getText().toString().equalsIgnoreCase(""))
				{			// BEGIN:		Filter Contact...
					filterContactEdit.requestFocus();
				}			// END:			Filter Contact...
				else
					if (!AppContext.isActionBlocked(
						(Activity) this,
						(Fragment) null,
						conversationId))
					{			// BEGIN:		Ready To Send...
						restoreInputPanel();
						// Check whether this is a secure conversation.
						if (isSecure && (Session.getSecureKey(conversationId) == null))
						{			// BEGIN:		Secure Send...
							startSecureSend();
						}			// END:			Secure Send...
						//
						ignoredInput = sendInputText();
						sendImage();
						sendVideo();
						sendFile();
						if (Settings2.isEnabled(SettingKey.HideKeyboardOnSendMessage))
							hideKeyboard();
						//
						typingText.setText("");
					}			// END:			Ready To Send...
		}			// END:			try
		catch (Exception e)
		{			// BEGIN:		Catch
			Session.logException(logTag, "Exception during SendMessage: ", e);
		}			// END:			Catch
	}			// END:			sendMessage


	protected void toggleSpeakerphone()
	{			// BEGIN:		toggleSpeakerphone
		if (audioManager != null) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
				setTopButtonState(false);
			} else {
				audioManager.setSpeakerphoneOn(true);
				setTopButtonState(true);
			}
		}
	}			// END:			toggleSpeakerphone

	public String getStatusText() {
		return ignoredInput;
	}

	/**
	 * Asks whether secure messaging should be turned off
	 */
	protected void confirmDisableSecurity()
	{
		new DisableSecurityDialog(this).show3();
	}

	/**
	 * Setup the sending of a secure message
	 */
	protected void startSecureSend()
	{			// BEGIN:		startSecureSend
		// The user id must be a numeric string, or Long.valueOf throws.
		long userId = Long.valueOf(Session.getUserId(conversationId));
		// FLAG_SECURE keeps this window out of screenshots and non-secure displays while in secure
		// mode.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);
		//
		// Send it off for key request...
		new KeyRequest(this, userId, true, true).Execute(new String[0]);
		//
		isSecure = true;
	}			// END:			startSecureSend

	protected void attachGlobalLayoutListener() {

		// The flag makes repeat calls no-ops. If the frame is not found it stays false, so a later
		// call tries again.
		if (!layoutListenerAttached) {

			frameLayout = (ViewGroup) findViewById(Resources2.id.frameLayoutMessages);

			if (frameLayout != null) {

				frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				layoutListenerAttached = true;
			}
		}
	}

	/**
	 * Shows an information dialog
	 */
	protected void showCancelDialog()
	{
		new OkDialog(this, null, Strings.cancelDialogMessage).show();
	}

	/**
	 * Applies the selected timed-message duration in seconds
	 */
	protected void applyTimedMessage(int number) {
		// Only these second counts have labels. Any other value, including 0, resets to 0 with an
		// empty label.
		switch (number) {
			case 15:
				updateSelection(15, shortDelayLabel);
				break;
			case 30:
				updateSelection(30, halfMinuteLabel);
				break;
			case 60:
				updateSelection(60, oneMinuteLabel);
				break;
			case 300:
				updateSelection(300, fiveMinuteLabel);
				break;
			case 600:
				updateSelection(600, tenMinuteLabel);
				break;
			case 1800:
				updateSelection(1800, text30Minutes);
				break;
			case 3600:
				updateSelection(3600, hourLabel);
				break;
			default:
				updateSelection(0, "");
				break;
		}
	}

	protected void compressAndSendVideo(Intent intent, final String filePath) throws IOException {
		// The output goes in the app's external files directory and is only marked for deletion
		// when the VM exits. It is not removed after sending.
		final File tempOutFile = File.createTempFile("tempCompressedVideo", ".mp4", this.getExternalFilesDir(null));
		tempOutFile.deleteOnExit();
		//
		ContentResolver cr = this.getContentResolver();
		ParcelFileDescriptor pfd;
		try {
			pfd = cr.openFileDescriptor(intent.getData(), "r");
		} catch (FileNotFoundException fe) {
			Session.logException(logTag, "Could not open '" + intent.getDataString() + "'", fe);
			Toast.makeText(this, Strings.videoOpenError,
				Toast.LENGTH_LONG).show();
			return;
		}
		//
		FileDescriptor fileDescriptor = pfd.getFileDescriptor();
		transcodeProgressDialog = new ProgressDialog2(this, null, Strings.compressingVideoMessage);
		// The max matches the 1000 scale used in onTranscodeProgress.
		transcodeProgressDialog.alertProgressBar.setMax(1000);
		final long startTime = SystemClock.uptimeMillis();
		//
		MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
			@Override
			public void onTranscodeCompleted() {
				Session.logDebug(logTag, "transcoding took " + (SystemClock.uptimeMillis() - startTime) + "ms");
				Session.logDebug(logTag, "Compressed file size: " + (tempOutFile.length() / 1024L) + " KB");
				//
				transcodeProgressDialog.dismiss();
				sendVideo(tempOutFile, filePath);
			}

			@Override
			public void onTranscodeCanceled() {
				transcodeProgressDialog.dismiss();
			}

			@Override
			public void onTranscodeProgress(double v) {
				if (transcodeProgressDialog != null) {
					if (v < 0) {
						transcodeProgressDialog.alertProgressBar.setIndeterminate(true);
					} else {
						transcodeProgressDialog.alertProgressBar.setIndeterminate(false);
						// Transcoder progress runs from 0 to 1, and the bar max is 1000, so 0.4237
						// becomes 424. A negative value means progress is unknown, so the bar
						// switches to indeterminate.
						transcodeProgressDialog.alertProgressBar.setProgress((int) Math.round(v * 1000));
					}
				}
			}

			@Override
			public void onTranscodeFailed(Exception exception) {
				transcodeProgressDialog.dismiss();
				//
				Session.logDebug(logTag, "Failed to transcode video. " + exception);
				//
				// Fall back to sending the original file
				sendVideo(new File(filePath), filePath);
			}
		};
		//
		FileInputStream in = new FileInputStream(fileDescriptor);
		String inputSize = "null";
		try {
			inputSize = String.valueOf(in.getChannel().size() / 1024L);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Session.logDebug(logTag, "Original file size: " + inputSize + " KB");
		//
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(fileDescriptor);
		String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		//
		// Videos taller than 720 and wider than 1280 use the 720p preset,
		// all others use the custom format.
		if (Integer.parseInt(videoHeight) > 720 && Integer.parseInt(videoWidth) > 1280) {
			compressionTask = MediaTranscoder.getInstance()
				.transcodeVideo(fileDescriptor, tempOutFile.getAbsolutePath(),
					MediaFormatStrategyPresets.createAndroid720pStrategy(1500000), listener);
		}
		else {
			MediaFormatConfig videoConfig = new MediaFormatConfig(1500000);
			compressionTask = MediaTranscoder.getInstance()
				.transcodeVideo(fileDescriptor, tempOutFile.getAbsolutePath(), videoConfig, listener);
		}
		//
		transcodeProgressDialog.show3();
	}

	protected void loadStickers(String cat, StickerSet set)
	{			// BEGIN:		loadStickers
		// Ids 'fff' and '000' are always left out. When a set is given, its icon sticker is left
		// out too. For cat "12" with icon "001" the args are {"12", "001"}. A null cat binds as
		// the text "null".
		String query =
			"SELECT * FROM Stickers WHERE fStickerSetID=? AND StickerIDinSet <> 'fff' AND StickerIDinSet <> '000'";
		String orderedQuery =
			(set != null ? query + " AND StickerIDinSet <> ?" : query) + " ORDER BY StickerIDinSet ASC;";
		String[] args = set != null
			? new String[]{String.valueOf(cat), String.valueOf(set.getIconStickerId())}
			: new String[]{String.valueOf(cat)};
		//
		Cursor thisStickerSet = database.rawQuery(orderedQuery, args);
		// A new adapter replaces the grid's cursor each time this runs.
		stickerAdapter = new StickerAdapter(this, thisStickerSet);
		stickerGrid.setAdapter(stickerAdapter);
	}			// END:			loadStickers

	protected void showTimedMessageMenu(boolean show)
	{			// BEGIN:		showTimedMessageMenu
		// The timed-message menu replaces the floating, stickers and GIF menus, and the
		// stickers/GIFs toggle is hidden while it is open.
		if (show)
		{			// BEGIN:		If
			hideScrollView();
			showFloatingMenu(false);
			stickersMenu.setVisibility(View.GONE);
			gifsMenuLayout.setVisibility(View.GONE);
			timedMessageMenu.setVisibility(View.VISIBLE);
			//
			// Hide button to switch to notifications.
			stickersGifsToggle.setVisibility(View.GONE);
		}			// END:			If
		else
		{			// BEGIN:		Else
			timedMessageMenu.setVisibility(View.GONE);
		}			// END:			Else
	}			// END:			showTimedMessageMenu

	protected boolean isInStickerDropZone(float y)
	{			// BEGIN:		isInStickerDropZone
		// The zone runs from 20 px below the contact info height down to the message list height.
		// For heights 100 and 900 it is 120 < y <= 900. The y value compared here is the raw
		// screen Y passed in by dispatchTouchEvent.
		int topGap = contactInfoLayout.getMeasuredHeight() + 20;
		int bottomGap = messageList.getHeight();
		return ((y > topGap) && (y <= bottomGap));
	}			// END:			isInStickerDropZone

	public ImageButton getInputButton() {
		return inputButton;
	}

	public void startCall(String number)
	{			// BEGIN:		startCall
		// Unlike sendMessage, this balance check does not look at registration. A zero balance
		// blocks calls even before registering.
		if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) &&
			(AppState.AppSettings.getBalance() == 0.0f))
		{			// BEGIN:		Not Enough Balance
			finish();
			AppContext.mainHandler.sendMessage(Message.obtain());
		}			// END:			Not Enough Balance
		else
			if (!AppContext.isActionBlocked((Activity) this, (Fragment) null, number) && !Session.isSpecialNumber(number))
			{
				AppContext.placeCall(this, number, true);
			}
	}			// END:			startCall

	protected void showStickersMenu(boolean show)
	{			// BEGIN:		showStickersMenu
		if (show) {
			// This branch shows the stickers menu and turns on the stickers/GIFs toggle. The Giphy
			// row appears only if that feature is enabled.
			hideKeyboard();
			hideScrollView();
			showFloatingMenu(false);
			showStickersMenuButton.setBackgroundResource(Resources2.drawable.button_hide_stickers);
			timedMessageMenu.setVisibility(View.GONE);
			messageInput.clearFocus();
			actionRow.setVisibility(View.GONE);
			gifsMenuLayout.setVisibility(View.GONE);
			stickersMenu.setVisibility(View.VISIBLE);
			stickersGifsToggle.setVisibility(View.VISIBLE);
			stickersGifsToggle.setChecked(true);
			if (AppState.AppSettings.isFeatureEnabled(MessageType.Giphy.getCode())) {
				giphyRow.setVisibility(View.VISIBLE);
			}
		} else {
			stickersMenu.setVisibility(View.GONE);
			gifsMenuLayout.setVisibility(View.GONE);
			giphyRow.setVisibility(View.GONE);
			actionRow.setVisibility(View.VISIBLE);
			showStickersMenuButton.setBackgroundResource(Resources2.drawable.button_show_stickers);
		}
	}			// END:			showStickersMenu

	// The media store watch's thread and observer, released in onDestroy.
	protected HandlerThread screenshotThread;
	protected ContentObserver screenshotObserver;

	/**
	 * Watches the media store for new screenshots.
	 */
	protected void registerScreenshotObserver()
	{			// BEGIN:		registerScreenshotObserver
		screenshotThread = new HandlerThread("content_observer");
		screenshotThread.start();
		// The observer's callbacks run on this dedicated thread rather than the main thread, so
		// the media store query in onChange does not block the UI.
		Handler handler = new Handler(screenshotThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
			screenshotObserver = new ContentObserver(handler) {

				@Override
				public void onChange(boolean selfChange, Uri uri) {
					// Changes are ignored while loading, and also once a FileObserver event has
					// fired. This keeps the two watchers from reporting the same screenshot twice.
					if (isLoading || !screenshotWatchEnabled) {
						return;
					}

					Cursor cursor = null;

					try {
						cursor = getContentResolver().query(uri, new String[] {
							MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA
						}, null, null, null);

						if (cursor != null && cursor.moveToFirst()) {
							cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
							String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

							// The same path is reported only once, even if the media store signals
							// several changes for it. The match on "screenshot" ignores case.
							if (!filePath.equals(lastScreenshotPath)
								&& filePath.toLowerCase(Locale.getDefault()).contains("screenshot")) {
								lastScreenshotPath = filePath;

								File screenshot = new File(filePath);
								Date screenshotTime = new Date(screenshot.lastModified());

								// Only screenshots written within the last 30 seconds count.
								Date recent30Secs = new Date(System.currentTimeMillis() - 30000L);
								if (screenshotTime.after(recent30Secs)) {
									Session.logDebug(logTag, "SCREENSHOT DETECTED! (ContentObserver) path: " + filePath);
									sendScreenshotNotification(true);
								}
							}
						}
					}
					catch (Exception e) {
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					super.onChange(selfChange, uri);
				}
			});

		startScreenshotWatcher();
	}			// END:			registerScreenshotObserver

	protected void showGifsMenu(boolean show) {
		if (show) {
			gifsMenuLayout.setVisibility(View.VISIBLE);
			stickersMenu.setVisibility(View.GONE);
		} else {
			stickersMenu.setVisibility(View.VISIBLE);
			gifsMenuLayout.setVisibility(View.GONE);
		}

		// On mobile data, without permission for heavy content, the GIF area is swapped for
		// highBandwidthDisabledLayout and no trending request is made.
		if (!Session.isOnWifi() &&
			!Settings2.isEnabled(SettingKey.AllowHighBandWidthContentOnMobileData))
		{
			refreshLayout.setVisibility(View.GONE);
			highBandwidthDisabledLayout.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
			highBandwidthDisabledLayout.setVisibility(View.GONE);
			// When hiding, the method stops here, after making refresh visible, without loading
			// GIFs.
			if (!show) {
				return;
			}
			new GiphyTrendingRequest(instance).execute(new String[0]);
			refreshLayout.setRefreshing(true);
			//
			giphyTrendingImage.setSelected(true);
			giphyRandomImage.setSelected(false);
			giphySearchImage.setSelected(false);
			refreshLayout.setVisibility(View.VISIBLE);
			randomGiphyLayout.setVisibility(View.GONE);
			setupAdapter();
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {

		// Children get the event first. This method returns false whether or not it acted.
		super.dispatchTouchEvent(event);

		int action = event.getAction();
		float inY = event.getRawY();

		if (action == MotionEvent.ACTION_UP) {
			// Panels auto-close on a touch release only when auto-hide is off and the release is
			// inside the drop zone.
			boolean currentMessages = !autoHideEnabled;
			//
			if (currentMessages)
			{			// BEGIN:		If
				if (isInStickerDropZone(inY)) {
					hideKeyboard();
					showStickersMenu(false);
					showFloatingMenu(false);
				}
			}			// END:			If
		}
		//
		return false;
	}

	protected void startScreenshotWatcher()
	{			// BEGIN:		startScreenshotWatcher
		// In limited mode no directory watcher is set up.
		if (!Session.isLimitedMode) {
			File directory = new File(screenshotDirPrimary);
			File directory2 = new File(screenshotDirSecondary);
			// The primary directory wins. The secondary one is watched only when the primary does
			// not exist. Only CREATE events are reported.
			if (directory.exists()) {
				fileObserver = new FileObserver(screenshotDirPrimary, FileObserver.CREATE) {
					@Override
					public void onEvent(int event, String file) {
						// FileObserver callbacks arrive on their own thread. The first event
						// switches off the media store path for the rest of this activity's life.
						screenshotWatchEnabled = false;
						if (file != null && !file.equalsIgnoreCase("null")) {
							Session.logDebug(logTag, "SCREENSHOT DETECTED! (FileObserver) path: " + screenshotDirPrimary + file);
							sendScreenshotNotification(true);
						}
					}
				};
			}
			else
				if (directory2.exists()) {
					fileObserver = new FileObserver(screenshotDirSecondary, FileObserver.CREATE) {
						@Override
						public void onEvent(int event, String file) {
							screenshotWatchEnabled = false;
							if (file != null && !file.equalsIgnoreCase("null")) {
								Session.logDebug(logTag, "SCREENSHOT DETECTED! (FileObserver) path: " + screenshotDirSecondary + file);
								sendScreenshotNotification(true);
							}
						}
					};
				}
			if (fileObserver != null) {
				fileObserver.startWatching();
			}
		}
	}			// END:			startScreenshotWatcher

	public void saveAndScanImage(String fileName)
	{			// BEGIN:		saveAndScanImage
		String savePath =
			Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM) + "/" +
				fileName;
		//
		Intent mediaScanIntent =
			new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		//
		File photoFile = new File(savePath);
		//
		Uri contentUri = Uri.fromFile(photoFile);
		mediaScanIntent.setData(contentUri);
		// The scan broadcast is sent before the storage check, so it goes out even if the caption
		// screen never opens. A missing file has length 0.
		sendBroadcast(mediaScanIntent);
		//
		if (!hasMemoryFor(photoFile.length()))
		{			// BEGIN:		If
			AppContext.showMessage(this, Strings.insufficientStorageMessage);
		}			// END:			If
		else
		{			// BEGIN:		Else
			Intent galleryIntent =
				new Intent(instance, CaptionMediaActivity.class);
			galleryIntent.putExtra("MEDIA_TYPE", "IMAGE");
			galleryIntent.putExtra("MEDIA_PATH", savePath);
			galleryIntent.putExtra("FILE_NAME", fileName);
			//
			// added for group info and timed message.
			galleryIntent.putExtra("GROUP", isGroup);
			galleryIntent.putExtra("SECURE", isSecure);
			galleryIntent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
			//
			instance.startActivity(galleryIntent);
		}			// END:			Else
	}			// END:			saveAndScanImage

	protected void showFloatingMenu(boolean visible)
	{
		if (visible)
		{
			hideKeyboard();
			hideScrollView();
			// The hide branch of showStickersMenu does not call back here, so these panel helpers
			// cannot recurse.
			showStickersMenu(false);
			floatingMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			floatingMenu.setVisibility(View.GONE);
		}
	}

	protected void loadConversationGif() {
		String gifUrl = Session.getConversationImage(conversationId);
		loadGifPreview(gifUrl);
	}

	protected void showWallpaper(String url) {
		// A transparent list lets the wallpaper image behind it show through.
		messageList.setBackgroundColor(Color.TRANSPARENT);
		Bitmap bitmap = BitmapLoader.load(url, 1440);
		backgroundImage.setImageBitmap(bitmap);
	}

	protected void hideLimitedModeViews() {
		// Outside limited mode this does nothing.
		if (Session.isLimitedMode) {
			showMenuButton.setVisibility(View.GONE);
			showStickersMenuButton.setVisibility(View.GONE);
			optionSendMyPicture.setVisibility(View.GONE);
			optionSendGroupPicture.setVisibility(View.GONE);
			optionTransfer.setVisibility(View.GONE);
			optionExportConversation.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
			typingText.setVisibility(View.GONE);
		}
	}
	protected static TextView													sentDateText;
	protected static String														textVideo; 
	
	protected static int														colorLightGrey;
	
	protected static int														colorSettingHeader;
	
	protected static int														colorTabConversations;
	protected static int														colorBlack;

	protected static int														colorStatusGreen;
	protected static int														colorStatusGreenDark;
	protected static int														colorStatusGrey;
	protected static int														colorStatusGreyDark;
	
	
	/**
	 * The full path is kept as the name view's tag, and only the file name is displayed.
	 */
	protected void showAttachment(String filePath)
	{
		File file = new File(filePath);
		
		attachmentNameView.setTag(filePath);
		attachmentNameView.setVisibility(View.VISIBLE);
		attachmentNameView.setText(file.getName());
		
		updateSendButtonStyle();
	}
	
	/**
	 * The conversation id is saved before the chooser starts, so onActivityResult can restore it
	 * if the static field has been lost.
	 */
	protected void pickImage(boolean attachment)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Settings2.putString(SettingKey.ContactUserext, conversationId);
		
		if (AppContext.isIntentAvailable(intent))
		{
			// 11008 sends a picture directly. 11009 sends it as an attachment. onActivityResult
			// tells the two apart by these codes.
			int requestCode = 11008;
			String title = Strings.pictureChooserTitle;

			if (attachment)
			{
				requestCode = 11009;
				title = Strings.attachmentChooserTitle;
			}
			startActivityForResult(
					Intent.createChooser(intent, title), requestCode);
		}
	}
	

	/**
	 * The flag is passed as the task's actuallySend and then on to sendLocation.
	 */
	protected void startLocationSend(boolean sendNow)
	{
		new LocationSendTask(this, sendNow).Execute(new String[0]);
	} 	


	
	/**
	 * Sends at most one screenshot notice per 30 seconds. With the limit of 30, timeLimit is now
	 * minus 30000 ms, so a notice is skipped while the last one is younger than that.
	 * lastNotificationTime is an instance field, so a recreated activity can send again at once.
	 */
	protected void sendScreenshotNotification(boolean refreshScreen)
	{
		int WAITFORTHISMANYSECONDS = 30;
		
		long timeLimit = System.currentTimeMillis() - ((WAITFORTHISMANYSECONDS * 1000));
			
		if (lastNotificationTime == 0 || lastNotificationTime < timeLimit)
		{
			Session.logDebug(logTag, "Sending Screenshot Notification!");
			byte messageType = MessageType.Screenshot.getCode();
			String timestamp = DateFormatter.format(GregorianCalendar.getInstance());
			
			
			ConversationRecord record;
			CallInfo callInfo;
			MessageListTask task;
			
			// Group chats send a ConversationRecord tagged with the group id and contact key.
			// One-to-one chats send a CallInfoImpl. Both carry the same screenshot type, body
			// fields and timer.
			if (isGroup)
			{
				record = new ConversationRecord(conversationId, 1, "",
						 messageType, timestamp,
						5, true, "",
						"", Clock.now(), 0, false, null,timedMessageSeconds);
				
				task = new MessageListTask(MessagesActivity.this, 0L,record, record.getMessageId(), isSecure, timedMessageSeconds);
				// Long.valueOf throws NumberFormatException unless groupId holds a decimal long,
				// so groupId must be set whenever isGroup is true.
				task.setGroupId(Long.valueOf(groupId));
				task.setContactKey(contactKey2);
				task.send();
				
			}	
			else
			{
				callInfo = new CallInfoImpl(conversationId, 1, "",
						messageType, timestamp, 
						5, true, "", "",
						 Clock.now(), 0, false, null,timedMessageSeconds);
		
				
				task = new MessageListTask(MessagesActivity.this, 0L, callInfo, callInfo.getMessageId(), isSecure, timedMessageSeconds);
				task.send();
				
			}

			// The time is stamped only after a send attempt, so a skipped call never extends the
			// 30-second window.
			lastNotificationTime = System.currentTimeMillis();
			
			
			
			refreshOnUiThread();
		}
		else
		{
			Session.logDebug(logTag, "Not enough time has passed since last notification. Not sending.");
		}
		
	}

	/**
	 * Each back press closes one layer only, in this order: search mode, the search layout,
	 * the scroll view, groupMenuLayout. Only when none of these is open does it hide the
	 * keyboard and finish.
	 */
	protected void handleBack()
	{
		
		if (autoHideEnabled || (searchView.getVisibility() == View.VISIBLE && (searchView.getQuery().equals("") || searchView.getQuery() == null)))
		{
			setSearchMode(false);

			return;
		}	
		
		// The conversation status is reset to 0 only when the conversation has a database row (id
		// > 0).
		long id = Session.getConversationRowId(conversationId);
		if (id > 0)
		{
			Session.setConversationStatus(id, 0);
		}	
						
		// When the search layout is showing, back stops here unless toggleSearchBar returns
		// true.
		if (searchLayout.getVisibility() == View.VISIBLE && !toggleSearchBar())
		{
			return;
		}	
				
		if (scrollView.getVisibility() == View.VISIBLE)
		{
			scrollView.setVisibility(View.GONE);
		}
		else if (groupMenuLayout.getVisibility() == View.VISIBLE)
		{
			groupMenuLayout.setVisibility(View.GONE);
		}
		else
		{
	
			hideKeyboard();
			this.finish();
			
		}	

	}	
	
	@Override
	public void onBackPressed() 
	{

		handleBack();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {		
	    // Every key press clears the contact name held by the filter.
	    contactFilter.setContactName("");
	    
		return super.onKeyDown(keyCode, event);
	 
	 }
	


	
	public void setFloatingMenuVisible(boolean enabled)
	{
		setViewVisible(floatingMenu, enabled);
	}
	
	protected void showSmsComposer(boolean showKeyboard)
	{
		composerPanel.setVisibility(View.VISIBLE);
		composerPanel.setBackgroundColor(colorLightBlue);
		messageInput.setBackgroundColor(colorLightBlue);
		
		composerFooter.setVisibility(View.GONE);
		
		// The hint text is passed through Session.resolveText before it is shown.
		String hintString = Session.resolveText(textHintSms);
		messageInput.setHint(hintString);
		
		smsCheckBox.setChecked(true);
		charCountText.setVisibility(View.VISIBLE);
		
		updateCharCount();
		
		// The keyboard is only requested when the input does not already have focus, so repeated
		// calls do not reopen it.
		if (showKeyboard && !messageInput.hasFocus())
		{	
			showKeyboard();
			messageInput.requestFocus();
		}	
	}
	

	/**
	 * If audio was playing, this press only stops it and refreshes the screen. Recording starts
	 * only on a press made while nothing is playing.
	 */
	protected void sendMessageAfterCheck(boolean paid)
	{
		if(stopAudioIfPlaying())
		{
			refreshScreen();
		}
		else
		{
			
			hideKeyboard();

			hideScrollView();
			// The contact key is recomputed from conversationId right before recording, so it
			// follows the current conversation.
			contactKey = StoragePaths.getContactKey(conversationId);
			DateFormatter.format(GregorianCalendar.getInstance());
			recordVoicemail(MessagesActivity.this, lastTimestamp, conversationId, contactKey, paid);
		}
		
	}
	
	
	/**
	 * Without trending GIF ids, the grid shows GiphyTrendingRequest.limit trending URIs. Otherwise
	 * it shows the trending GIF ids.
	 */
	protected void setupAdapter()
	{
		if (trendingGifIds == null)
		{
			Uri[] uris = createUriArray(GiphyTrendingRequest.limit);
			adapter = new GifGridAdapter(instance, uris);
		}
		else
		{
			adapter = new GifGridAdapter(instance, trendingGifIds);
		}
		mediaGrid.setAdapter(adapter);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// No loader is created here. onLoadFinished casts the result to Cursor and passes it on to
		// onCursorLoaded.
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor)
	{
		onCursorLoaded(loader, (Cursor) cursor);
	}

	/**
	 * Titles are compared by reference, not by equals. A match needs the exact String objects that
	 * onCreateContextMenu passed to menu.add. Returning false hands unknown items on to other
	 * handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getTitle()==menuCall)
		{
			startCall(conversationId);
		}	
		else if (item.getTitle()==textAddToContacts)
		{
			showChatInfo();
		}
		else if (item.getTitle()==menuShowContact)
		{ 
			refreshCurrentContact();
		}
		else if (item.getTitle()==menuSearch)
		{
			toggleSearchBar();
		}
		else if (item.getTitle()==menuSetBackground)
		{
			pickImage();
			
		}
		else if (item.getTitle()==menuClearMessages)
		{
			deleteChatFromDb();
		}
		else
		{	 
			return false;
		}
		 
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		 // Menu items get ids and orders 0 to 4, matching their position in menuItems.
		 if (v.getId()==ResourceIds.IdRes.linearLayoutContactInfo) 
		 {
			 String[] menuItems = {menuCall, textAddToContacts, menuShowContact, menuSearch, menuClearMessages};
			int menuItemIndex = 0;
			for (int i=0;i<menuItems.length;i++)
			{	
			 menu.add(Menu.NONE, menuItemIndex, menuItemIndex, menuItems[i]);
			 menuItemIndex++;
			}	

		 }
	}
	
	/**
	 * Dispatches on the request codes passed to startActivityForResult, such as 11008 and 11009
	 * from pickImage. A result that is not RESULT_OK is ignored, apart from the conversationId
	 * restore below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The static conversationId can be null when the activity is rebuilt while the chooser is
		// open. pickImage saves it in SettingKey.ContactUserext for this restore. If that is also
		// null, the result is dropped and a notice is shown.
		if (conversationId == null)
		{
			
			String s = Settings2.getString(SettingKey.ContactUserext);
			
			if (s != null)
			{
				conversationId = s;
			}
			else
			{
				AppContext.showNotice(this, errorNotFound);
				return;
			}
		}
		if (resultCode == Activity.RESULT_OK) {

					
			messageInput.setBackgroundColor(this.colorLightGrey);
			
			// A location result only puts the literal "LOCA" into the input box.
			if (requestCode == 11003)
			{
				messageInput.setText("LOCA");
			}	
			else if (requestCode == 11001)
			{
				// saveFileName comes from the saved instance state restored in onCreate under
				// "SAVE_FILENAME".
				if (saveFileName == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();
				}	
				saveAndScanImage(saveFileName);
			} 
			else if (requestCode == 11002)
			{
				if (data != null)
				{
					
					String filePath = getPathFromUri(data.getData());
					
					Intent viewIntent = new Intent(MessagesActivity.instance, CaptionMediaActivity.class);
				
					viewIntent.putExtra("MEDIA_TYPE", "IMAGE");
					viewIntent.putExtra("MEDIA_PATH", filePath);
					viewIntent.putExtra("GROUP", isGroup);
					viewIntent.putExtra("SECURE", isSecure);
					viewIntent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
					MessagesActivity.instance.startActivity(viewIntent);						
				}
			}
			else if (requestCode == 11008)
			{
				if (data != null)
				{
					String filePath = getPathFromUri(data.getData());					
					PictureSendTask task = new PictureSendTask(this, filePath, false, true, false);
					task.Execute(new String[0]);
				}
			}
			else if (requestCode == 11009)
			{
				if (data != null)
				{
					String filePath = getPathFromUri(data.getData());					
					
					PictureSendTask task = new PictureSendTask(this, filePath, true, true, true);
					task.Execute(new String[0]);
				}
			}
			else if (requestCode == 11004)
			{	
				if (data != null)
				{
					String filePath2 = DateFormatter.getPath(this, data.getData());
					
					try 
					{
						compressAndSendVideo(data, filePath2);
					} catch (IOException e) 
					{
						
						Session.logDebug(logTag, "Failed to compress video. " + e);
						showCancelDialog();
					}
				}
				else
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
				}	
			}
			else if (requestCode == 11005)
			{
				// Path candidates are tried in order, and each non-null later one wins: the raw
				// URI path, then UriPathResolver, then on API 19 and up the document path.
				if (data != null)
				{
					Uri uri = data.getData();
					
					String filePath = uri.getPath();
					String filePath2 = DateFormatter.getPath(AppContext
							.getInstance(), uri);
		
					if (filePath2 != null) 
					{
						filePath = filePath2;
					}
					
					if (Build.VERSION.SDK_INT >= 19)
					{
						String filePath3 = Session.getDocumentPath(this, uri);					
		
						if (filePath3 != null) 
						{
							filePath = filePath3;
						}
					}	
					
					try 
					{
						compressAndSendVideo(data, filePath);
					} catch (IOException e) 
					{
						Session.logDebug(logTag, "Failed to compress video. " + e);
						showCancelDialog();
					}
				}
				else
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
				}	
			} 
			else if (requestCode == 11006)
			{
				if (data == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData + "1", Toast.LENGTH_SHORT).show();	
					return;
				}	
				Uri uri = data.getData();
								
				String filePath = DateFormatter.getPath(MessagesActivity.this, uri);
					
				if (filePath != null)
				{
					showAttachment(filePath);
				}
				else
				{
					filePath = DateFormatter.getPath(this, uri);
				
					String filePath2 = null;
									
					if (Build.VERSION.SDK_INT >= 19)
					{
						filePath2 = Session.getDocumentPath(this, uri);
					}
					
					if (filePath2 != null)
					{
						filePath = filePath2;
					}				
									
					if (filePath != null)
					{
						showAttachment(filePath);
					}
					else
					{
						String filePath3 = data.getData().getPath();
						Session.logDebug(logTag, "AlternateFilePath: " +filePath3);
						
						if (filePath3 != null)
						{
							showAttachment(filePath3);
						}
						else
						{
							Session.logDebug(logTag, "Bad filepath.");
							Toast.makeText(MessagesActivity.this, "Invalid File Name", Toast.LENGTH_SHORT).show();
						}	
					}
				}	
				
			}
			else if (requestCode == 11007)
			{
				if (data == null)
				{
					Toast.makeText(MessagesActivity.this, Strings.errorNoData, Toast.LENGTH_SHORT).show();	
					return;
				}	
					
				String filePath = getPathFromUri(data.getData());	
				
				//Store the path:
				Session.setConversationProperty(conversationId, "ConversationBackground", filePath);
				showWallpaper(filePath);
		
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// instance is set first, so code reached from onCreate, such as setupAdapter and the 11002
		// branch, sees this activity. The static fields are shared, so the most recently created
		// screen wins.
		MessagesActivity.instance = this;
		
		
		dialogHelper = new ControlSignal();
		
	
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")))
		{
			setConversationNumber(savedInstanceState.getString("EXTRA_CONTACT_USEREXT"));
		}	
		
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("SAVE_FILENAME")))
		{
			saveFileName = savedInstanceState.getString("SAVE_FILENAME");
		}	
		
		// FLAG_SECURE blocks screenshots and display on non-secure screens for secure
		// conversations. It needs conversationId already restored from the bundle above.
		if (StringUtils.isNotEmpty(conversationId) && Session.isSecureConversation(conversationId))
		{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		
		timedOffLabel = getResources().getString(ResourceIds.StringRes.Text_Off);
		shortDelayLabel = getResources().getString(ResourceIds.StringRes.Text_15_Seconds);
		halfMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_30_Seconds);
		oneMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_1_Minutes);
		fiveMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_5_Minutes);
		tenMinuteLabel = getResources().getString(ResourceIds.StringRes.Text_10_Minutes);
		text30Minutes = getResources().getString(ResourceIds.StringRes.Text_30_Minutes);
		hourLabel = getResources().getString(ResourceIds.StringRes.Text_1_Hour);
		        
			      
        // The view fields used below are touched only after setContentView and CreateView have
        // run.
        setContentView(ResourceIds.LayoutRes.messaging);
		CreateView(findViewById(android.R.id.content));
		// Volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	
		 
		
        textUndelivered = getResources().getString(ResourceIds.StringRes.Text_Undelivered);
        textUnits = getResources().getString(ResourceIds.StringRes.Text_Units);
        textPleaseWait = getResources().getString(ResourceIds.StringRes.Text_Please_Wait);
	  	textMessageOptions = getResources().getString(ResourceIds.StringRes.Text_Message_Options); 
	  	
		labelDelete = getResources().getString(ResourceIds.StringRes.Text_Delete); 
		deleteMessagesTitle = getResources().getString(ResourceIds.StringRes.Text_Delete_Messages); 
		deleteMessage = getResources().getString(ResourceIds.StringRes.Text_Delete_All_Messages); 
		
		textCancel = getResources().getString(ResourceIds.StringRes.Text_Cancel); 
		
		defaultText = getResources().getString(ResourceIds.StringRes.Text_Copy_Text);
		mediaPrefix = getResources().getString(ResourceIds.StringRes.Text_No_Reply);
		mediaMissingPrefix = getResources().getString(ResourceIds.StringRes.Text_Image);
		
		textVideo = getResources().getString(ResourceIds.StringRes.Text_Video);
		errorNotFound = getResources().getString(ResourceIds.StringRes.Error_Not_Found);
		
		imageChooserTitle = getResources().getString(ResourceIds.StringRes.Text_Select_Picture);
		textSelectVideo = getResources().getString(ResourceIds.StringRes.Text_Select_Video);
		textSelectFile = getResources().getString(ResourceIds.StringRes.Text_Select_File);
		textScreenshotTaken =  getResources().getString(ResourceIds.StringRes.Text_Screenshot_Taken);
		
		bottomLabelOn = getResources().getString(ResourceIds.StringRes.Menu_Messaging_Enable_Notifications); 
		bottomLabelOff = getResources().getString(ResourceIds.StringRes.Menu_Messaging_Disable_Notifications); 
		
		textHideConversationKeyword = getResources().getString(ResourceIds.StringRes.Text_Hide_Conversation_Keyword); 
		textConversationShow = getResources().getString(ResourceIds.StringRes.Text_Conversation_Show); 
		
		displayName = getResources().getString(ResourceIds.StringRes.Text_Conversation_Hidden);
		
		textSecurityEnabled = getResources().getString(ResourceIds.StringRes.Text_Security_Enabled); 
		textSecurityDisabled = getResources().getString(ResourceIds.StringRes.Text_Security_Disabled); 
		textSecureConversation = getResources().getString(ResourceIds.StringRes.Text_Secure_Conversation); 
		disableSecurityTitle = getResources().getString(ResourceIds.StringRes.Text_Disable_Security); 
		disableSecurityMessage = getResources().getString(ResourceIds.StringRes.Text_Disable_Security_Confirm);
		textEnterPassword = getResources().getString(ResourceIds.StringRes.Text_Enter_Password);
		textEnterDisablePassword = getResources().getString(ResourceIds.StringRes.Text_Enter_Disable_Password);
		labelForward = getResources().getString(ResourceIds.StringRes.Text_Forward);
		
		labelAddContact = getResources().getString(ResourceIds.StringRes.Menu_Add_Contact);
		labelShowContact = getResources().getString(ResourceIds.StringRes.Menu_Show_Contact);
		contactPrefix = getResources().getString(ResourceIds.StringRes.Text_Send_Credit_To);
		
		textTurnLoudspeakerOn = getResources().getString(ResourceIds.StringRes.Text_Turn_Loudspeaker_On);
		textTurnLoudspeakerOff	= getResources().getString(ResourceIds.StringRes.Text_Turn_Loudspeaker_Off);
		

		textHintSms = getResources().getString(ResourceIds.StringRes.Text_Hint_SMS);
		
		
		colorWhite = getResources().getColor(ResourceIds.ColorRes.White);
        colorLightBlue = getResources().getColor(ResourceIds.ColorRes.LightBlue);
        colorLightGrey = getResources().getColor(ResourceIds.ColorRes.LightGrey);  
        
        
        colorSettingHeader = getResources().getColor(ResourceIds.ColorRes.SettingHeader);
        
        colorTabConversations = getResources().getColor(ResourceIds.ColorRes.TabConversations);
        colorBlack = getResources().getColor(ResourceIds.ColorRes.Black);
        
        colorStatusGreen  = getResources().getColor(ResourceIds.ColorRes.StatusGreen);
        colorStatusGreenDark = getResources().getColor(ResourceIds.ColorRes.StatusGreenDark);
        colorStatusGrey = getResources().getColor(ResourceIds.ColorRes.StatusGrey);
        colorStatusGreyDark = getResources().getColor(ResourceIds.ColorRes.StatusGreyDark);
        
        textAddToContacts = getResources().getString(ResourceIds.StringRes.Text_Add_To_Contacts);
        menuClearMessages=(getResources().getString(ResourceIds.StringRes.Text_Delete) +" "+    getResources().getString(ResourceIds.StringRes.Text_Messages));
        
         //the filter text edit view
 		filterContactEdit.setTextSize(18);
 		filterContactEdit.setHint("Type name or number");
 		filterContactEdit.setWidth(210);
 		filterContactEdit.setBackgroundResource(ResourceIds.DrawableRes.edittext_activated);        
        
        //	Hide the subtitle when there is no contact key or the conversation is an e-mail address:
        if (StringUtils.isEmpty(contactKey2) || ViewContactActivity.isEmail(conversationId))
        {
        	subtitleView.setVisibility(View.GONE);
        }	
		
		// ADJUST_RESIZE shrinks the layout when the soft keyboard opens, instead of panning it.
		instance.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		registerScreenshotObserver();
		            
		showGifsMenu(false);
		
		showStickersMenu(false);

		// searchWidth is a third of the screen width, for example 1080 px gives 360. It keeps its
		// old value if the width is 0 or the call throws.
		try
		{
			float f = (float)AppContext.getInstance().getScreenWidth();
			f = f / 3;
			if (f > 0)
			{
				searchWidth = (int)f;
			}	
		}	
		catch (Exception e){}
               

        
        attachGlobalLayoutListener();
        
	
	}
	
	@Override
	protected void onDestroy()
	{
		// The layout listener is removed only if it was attached, as recorded by
		// layoutListenerAttached.
		if (layoutListenerAttached)
		{
			frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}	
		getContentResolver().unregisterContentObserver(screenshotObserver);
		screenshotThread.quit();
		hideKeyboard();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{				
		// The view is refreshed each time the options menu is built.
		refreshView();
		return super.onCreateOptionsMenu(menu);
	}

	protected static GridView gridView;
	protected static FrameLayout popupFrame;
	protected static ImageView tabIcon;
	protected static int selectedIndex;

	@Override
	public void onPause() {
		isLoading = true;
		pausedOnce = true;
		// The conversation is stored back into the intent, so the ARG_USEREXT branch in onResume
		// reopens the same conversation after a pause.
		String myField = MessagesActivity.conversationId;
		getIntent().putExtra("ARG_USEREXT", myField);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// This restores normal audio mode, which pairs with MODE_IN_CALL set in onResume on the
		// same devices.
		if (DeviceQuirks.needsUnmutedMic()) {
			MessagesActivity.audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		stopRecorderIfActive();

		// The draft is restored in onResume unless it equals defaultText, the placeholder put into
		// read-only conversations.
		savedDraft = messageInput.getText().toString();

		int unreadCount = countUnreadMessages();

		Session.saveConversationState(currentGroupId, unreadCount, smsCheckBox.isChecked());
		// The close happens only if a cursor exists and is still open. The unread count is taken
		// before this.
		if (messageCursor != null && messageCursor.isClosed() == false)
			messageCursor.close();

		AppContext.onMessagesPaused();

		// The observer is stopped and cleared so that no file events arrive while paused.
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
		hideKeyboard();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MessagesActivity.stickersMenu.getVisibility() == View.VISIBLE) {
			loadStickerSets();
		}

		isLoading = false;

		if (StringUtils.isNotBlank(conversationId)) {
			isSecure = Session.isSecureConversation(conversationId);
		}

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("ARG_USEREXT")) {
				String addr = extras.getString("ARG_USEREXT");
				try {
					setConversationNumber(addr);
				} catch (IllegalArgumentException iae) {
					finishActivity();
				}

				// If the conversation is marked secure but no key exists, the whole secure state
				// is torn down. This keeps it from staying secure with no key to use. The teardown
				// is the same sequence as in DisableSecurityDialog.dismissDialog.
				if (isSecure && Session.getSecureKey(conversationId) == null) {
					Session.clearSecureSession(conversationId);
					Session.setSecureState(conversationId, false, true);
					Session.removeSecureKeys(conversationId);
					refreshScreen();
				}

				// This is read again after setConversationNumber and the possible teardown above,
				// so the earlier value is superseded.
				isSecure = Session.isSecureConversation(conversationId);

				setPendingFlag(true);
				if (Session.isSearchActive == false) {
					// Typing status is sent only if the setting is on, the conversation can be
					// written to, it is not an email, and no search is active.
					if (Settings2.getBoolean(SettingKey.SendTypingAndSeen) && (Session.isReadOnlyConversation(conversationId) == false) && ViewContactActivity.isNotEmail(conversationId)) {
						// A zero delay still posts the call to the looper, so the typing status is
						// sent after onResume returns.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								sendTypingStatus(instance, false, StringUtils.isNotEmpty(contactKey2));
							}
						}, 0);
					}
				}
			}

			if (extras.containsKey("ARG_SEARCH_STRING")) {
				String searchString = extras.getString("ARG_SEARCH_STRING");
				searchInput.setText(searchString);
				searchLayout.setVisibility(View.VISIBLE);
				floatingMenu.setVisibility(View.GONE);

			}

			if (extras.containsKey("ARG_MESSAGE")) {
				String message = extras.getString("ARG_MESSAGE");
				messageInput.setText(message);
			}
		}

		if (AppState.AppSettings.supports(MessageType.Text.getCode())) {
			optionMessageButton.setVisibility(View.VISIBLE);
		} else {
			optionMessageButton.setVisibility(View.GONE);
			if (AppState.AppSettings.supports(MessageType.Sms.getCode())) {
				smsCheckBox.setChecked(isUseSms(conversationId));
				inputButton.setEnabled(true);
			} else
				actionRow.setVisibility(View.GONE);
		}

		boolean isEmail = ViewContactActivity.isEmail(conversationId);
		// This local isGroup hides the static MessagesActivity.isGroup for the rest of onResume,
		// so the check near the end reads this local value. The static is set separately in the
		// branch below.
		boolean isGroup = ConversationRecord.isGroupConversation(conversationId);
		// secure messaging only for non-group and non-email conversations
		if (Settings2.getBoolean(SettingKey.AllowSecureMessaging) && AppState.AppSettings.supports(MessageType.Encrypted.getCode()) && !isEmail && !isGroup)
		{
			secureConversationButton.setVisibility(View.VISIBLE);
		} else {
			secureConversationButton.setVisibility(View.GONE);
		}

		if (isGroup && contactList.isEmpty())
			updateGroupMemberVisibility(inviteToGroupButton, inviteToGroupText);

		if (!AppState.AppSettings.supports(MessageType.VoiceMail.getCode()))
			optionVoicemailButton.setVisibility(View.GONE);
		// Picking an image needs both Jpeg and Png support, while the camera needs only Jpeg.
		if (!AppState.AppSettings.supports(MessageType.Jpeg.getCode()) || !AppState.AppSettings.supports(MessageType.Png.getCode()))
			optionGalleryButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.Jpeg.getCode()))
			optionCameraButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.Mp4.getCode())) {
			optionVideoButton.setVisibility(View.GONE);
			optionVideoGalleryButton.setVisibility(View.GONE);
		}
		// Sending files needs both FileName and Binary message types.
		if (!AppState.AppSettings.supports(MessageType.FileName.getCode()) || !AppState.AppSettings.supports(MessageType.Binary.getCode()))
			fileButton.setVisibility(View.GONE);
		if (!AppState.AppSettings.supports(MessageType.GpsCoords.getCode()))
			locationButton.setVisibility(View.GONE);

		if (isEmail == true)
			horizontalScroll.setVisibility(View.GONE);

		if (StringUtils.isEmpty(conversationId) == true) {
			contactFilter.setVisibility(View.VISIBLE);
			contactInfoLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
		} else {
			contactFilter.setVisibility(View.GONE);
			contactInfoLayout.setVisibility(View.VISIBLE);
		}

		if (AppState.AppSettings.supports(MessageType.Sticker.getCode())) {
			stickerLayout.setVisibility(View.VISIBLE);
			showStickersMenuButton.setVisibility(View.VISIBLE);
		} else {
			stickerLayout.setVisibility(View.GONE);
			showStickersMenuButton.setVisibility(View.GONE);
		}

		// Email conversations hide the show-menu button, stickers and self-destruct, and show the
		// subject border layout instead.
		if (ViewContactActivity.isEmail(conversationId)) {
			showMenuButton.setVisibility(View.GONE);
			showStickersMenuButton.setVisibility(View.GONE);
			showTimedMessageMenuFrame.setVisibility(View.GONE);
			subjectBorderLayout.setVisibility(View.VISIBLE);
			checkContactLayout.setVisibility(View.GONE);
		} else {
			showMenuButton.setVisibility(View.VISIBLE);
			subjectBorderLayout.setVisibility(View.GONE);
			checkContactLayout.setVisibility(View.GONE);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				loadConversation(currentNumber, UpdateReason.Updating_From_Within_Conversation);
			}
		}).run();

		String myBackground = getStyleBackground(conversationId);

		if (myBackground != null)
		{
			showWallpaper(myBackground);
		}

		// This block runs after the earlier SMS handling and decides the final state of
		// smsCheckBox and inputButton. Group conversations always end with SMS off and the input
		// button hidden.
		if (AppState.AppSettings.supports(MessageType.Sms.getCode()) && !ConversationRecord.isGroupConversation(conversationId)) {
			sendSmsLayout.setVisibility(View.GONE);
			smsCheckBox.setChecked(isUseSms(conversationId));
			inputButton.setEnabled(true);
			inputButton.setVisibility(View.VISIBLE);
		} else {
			sendSmsLayout.setVisibility(View.GONE);
			smsCheckBox.setChecked(false);
			inputButton.setEnabled(false);
			inputButton.setVisibility(View.GONE);
		}

		if (StringUtils.isNotEmpty(savedDraft) && !savedDraft.equalsIgnoreCase(defaultText))
			messageInput.setText(savedDraft);

		if (Settings2.getBoolean(SettingKey.AllowSelfDestructMessaging))
			showTimedMessageMenuFrame.setVisibility(View.VISIBLE);
		else
			showTimedMessageMenuFrame.setVisibility(View.GONE);

		// Phone numbers are formatted and then normalized, while email addresses are left as they
		// are. Every later step, including the group test, the prefix checks and clearing
		// notifications, sees the normalized form. Steps above this line saw the raw value.
		conversationId = ViewContactActivity.isEmail(conversationId) ? conversationId : AppState.NumberFormatter.formatNumber(conversationId);
		conversationId = ViewContactActivity.isEmail(conversationId) ? conversationId : AppState.NumberFormatter.normalizeNumber(conversationId);

		updateSendButtonStyle();

		if (ConversationRecord.isGroupConversation(conversationId)) {
			MessagesActivity.isGroup = true;
			optionTransfer.setVisibility(View.GONE);
			// strip off the leading "00"
			groupId = conversationId.startsWith("00") ? conversationId.replaceAll("^00", "") : conversationId;
			String contactKey = titleView != null ? titleView.getText().toString() : "";
			contactKey2 = contactKey;
			long myContactId = -1;
			Bitmap bitmap = null;
			String id = lookupContactId(this, conversationId);
			try {
				// A non-numeric contact id is logged and becomes -1, which is still passed to
				// loadContactPhoto below.
				myContactId = Long.parseLong(id);
			} catch (NumberFormatException nfe) {
				Session.logError(logTag, "Invalid Contact ID", nfe);
				myContactId = -1;
			}
			if (StringUtils.isNotEmpty(conversationId)) {
				try {
					bitmap = Session.getRoundedBitmap(Session.getContactPhoto(instance, Session.getContactId(conversationId)));
				} catch (Exception e) {
					Session.logWarning(logTag, "Error loading contacts picture for " + Session.getContactId(conversationId));
				}
			}
			int countryCode = Settings2.getInt(SettingKey.CountryCode);
			String service = "00" + countryCode + "9991767";
			String user = "00" + countryCode + "9991";
			// The service prefix must be tested before the user prefix, because every "009991767…"
			// number also starts with "009991". With country code 44 the local forms are
			// "00449991767" (service) and "00449991" (user).
			if (conversationId.startsWith("009991767") || conversationId.startsWith(service)) {
				// Default avatars are decoded once and kept in static fields, which are shared by
				// later instances.
				if (serviceAvatar == null)
					serviceAvatar = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.customer_service_avatar);
				setPhoto(serviceAvatar);
			} else if (conversationId.startsWith("009991") || conversationId.startsWith(user)) {
				if (defaultAvatar == null)
					defaultAvatar = Session.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.icon_app_user));
				setPhoto(defaultAvatar);
			} else {
				// Fallback order is the rounded contact photo, then loadContactPhoto, then the
				// shared default group avatar.
				if (bitmap == null)
					bitmap = Session.loadContactPhoto(this, myContactId, true, true);

				if (bitmap != null)
					setPhoto(bitmap);
				else {
					if (defaultGroupAvatar == null)
						defaultGroupAvatar = Session.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_group_avatar));
					setPhoto(defaultGroupAvatar);
				}
			}
		} else {
			if (AppState.AppSettings.creditTransferEnabled && AppState.AppSettings.supports(MessageType.CreditTransfer.getCode()) && !Session.isGuestAccount)
				optionTransfer.setVisibility(View.VISIBLE);
			else
				optionTransfer.setVisibility(View.GONE);
			MessagesActivity.isGroup = false;
			// Non-group conversations use groupId "-1" and an empty contactKey2. An empty
			// contactKey2 turns the last flag passed to sendTypingStatus to false.
			groupId = "-1";
			contactKey2 = "";
			long myContactId = -1;
			Bitmap bitmap = null;
			String id = lookupContactId(this, conversationId);
			try {
				myContactId = Long.parseLong(id);
			} catch (NumberFormatException nfe) {
				Session.logError(logTag, "Invalid Contact ID", nfe);
			}
			if (StringUtils.isNotEmpty(conversationId)) {
				try {
					bitmap = Session.getContactPhoto(this, Long.parseLong(conversationId));
				} catch (Exception e) {
					Session.logWarning(logTag, "Error loading contacts picture for " + Session.getContactId(conversationId));
				}
			}
			// If no photo is found, an initials avatar is built from the current title text.
			if (bitmap == null)
				bitmap = Session.loadContactPhoto(this, myContactId, true, true);

			if (bitmap != null)
				setPhoto(bitmap);
			else {
				contactBitmap = Session.createInitialsAvatar(titleView.getText().toString());
				setPhoto(contactBitmap);
			}
		}

		MessagesActivity.audioManager = (AudioManager) Session.getContext().getSystemService(Service.AUDIO_SERVICE);

		if (MessagesActivity.audioManager != null) {
			// On these devices the mode stays in call while the conversation is shown. onPause
			// sets it back to normal.
			if (DeviceQuirks.needsUnmutedMic()) {
				MessagesActivity.audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}

		setTopButtonState(MessagesActivity.audioManager.isSpeakerphoneOn());

		// Read-only conversations disable every input and show the placeholder text in place of
		// any draft.
		if (Session.isReadOnlyConversation(conversationId)) {
			MessagesActivity.composerPanel.setEnabled(false);
			MessagesActivity.attachLayout.setEnabled(false);
			MessagesActivity.messageInput.setEnabled(false);
			MessagesActivity.subjectInput.setEnabled(false);
			MessagesActivity.messageInput.setText(defaultText);
			MessagesActivity.detailScroll.setVisibility(View.GONE);

			MessagesActivity.subtitleView.setVisibility(View.GONE);
		} else {
			MessagesActivity.attachLayout.setEnabled(true);
			MessagesActivity.messageInput.setEnabled(true);
			MessagesActivity.subjectInput.setEnabled(true);
		}

		try {
			// The leading "00" is dropped for the number-keyed cancel, so "0044123" becomes
			// "44123". The id-based cancel below takes the full form.
			String trimmed = conversationId.startsWith("00") ? conversationId.replaceFirst("00", "") : conversationId;
			NotificationHelper.cancelForNumber(trimmed);
			NotificationHelper.cancel(this, NotificationHelper.MESSAGE, NotificationIds.fromNumber(conversationId));

		} catch (IllegalArgumentException e) {
			Session.logError(logTag, "Unable to clear notifications.", e);
		}

		if (pendingAction != ActionType.NONE && pendingAction != ActionType.VOICEMAIL)
			updateActionButtons();

		switch (takePendingAction()) {
		case NONE:
			if (Session.isSearchActive)
				showSmsComposer(false);
			break;
		case MESSAGE:
			if (Session.isSearchActive && !ViewContactActivity.isEmail(conversationId))
				showSmsComposer(false);
			else
				showComposer(true);
			break;
		case SMS:
			showSmsComposer(true);
			break;
		case SMS_INVITE:
			String inviteMessage = Session.formatText(getResources().getString(ResourceIds.StringRes.Text_SMSInvite)) + " " + getResources().getString(ResourceIds.StringRes.Text_SMSInvite_Url);
			messageInput.setText(inviteMessage);
			focusMessageInput();
			break;
		case VOICEMAIL:
			sendMessageAfterCheck(false);
			break;
		case TAKE_PICTURE:
			capturePhoto();
			showComposer(false);
			break;

		case TAKE_VIDEO:
			captureVideo();
			showComposer(false);
			break;
		case GET_LOCATION:
			startLocationSend(false);
			showComposer(true);
			break;
		case SELECT_PICTURE:
			pickImageWithTitle();
			showComposer(false);
			break;
		case SELECT_VIDEO:
			pickVideo();
			showComposer(false);
			break;
		case SELECT_FILE:
			pickFile();
			showComposer(false);
			break;
		case SHARED_MESSAGE:
			// A shared text arrives under ARG_FILENAME and is placed in the message input.
			if (extras != null && extras.containsKey("ARG_FILENAME")) {
				String myFileName = extras.getString("ARG_FILENAME");
				MessagesActivity.messageInput.setText(myFileName);
				showComposer(true);
			}
			break;
		case SHARED_FILE:
			String myFileName = null;
			if (extras != null && extras.containsKey("ARG_FILENAME")) {
				myFileName = extras.getString("ARG_FILENAME");
			}
			openMedia(this.getIntent(), myFileName);
			showComposer(false);
		default:
			if (Session.isSearchActive)
				showSmsComposer(false);
			break;
		}

		refreshView();
		refreshView();

		hideLimitedModeViews();
		loadConversationGif();
		hideKeyboard();

		boolean showTutorial = getResources().getBoolean(ResourceIds.BoolRes.Preference_Should_Show_Tutorial);
		boolean seenTutorial = Settings2.getBoolean(SettingKey.HasSeenSecureMessagingTutorial);

		// The tutorial shows only when both buttons it points at are visible. The flag is set
		// right away so it is shown once.
		if (showTutorial && !seenTutorial && secureConversationButton.getVisibility() == View.VISIBLE && callButton.getVisibility() == View.VISIBLE) {
			AppContext.tutorialOverlay.show();
			Settings2.setBoolean(SettingKey.HasSeenSecureMessagingTutorial, true);
		}

		// An empty member list triggers a membership check. This assumes the normalized
		// conversationId is numeric.
		if (isGroup && contactList.isEmpty()) {
			long myConversationId = Long.parseLong(conversationId);
			new GroupMembershipsCheckerTask(AppContext.getInstance(), myConversationId, contactKey2, true).Execute(new String[0]);
		}

		if (extras != null && extras.containsKey("POP_STICKERS")) {
			if (extras.getBoolean("POP_STICKERS") == true) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showStickersMenuButton.performClick();
					}
				}, 1500);
			}
			// The extra is removed so the sticker panel opens only on the first resume. Later
			// resumes of the same intent do not click it again.
			getIntent().removeExtra("POP_STICKERS");
		}

		if (noConnectionLayout.getVisibility() == View.VISIBLE && Settings2.getBoolean(SettingKey.AllowHighBandWidthContentOnMobileData)) {
			showGifsMenu(true);
		}
		// When the overlay was left open, it is closed and either the camera bar or the message
		// list comes back, depending on the camera tab.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			overlayLayout.setVisibility(View.GONE);
			if (giphyRandomImage.isSelected()) {
				randomGiphyLayout.setVisibility(View.VISIBLE);
			} else {
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
		updateNewItemBadges();
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The conversation id and the pending save file name are kept so a recreated activity can
        // restore them.
        outState.putString("EXTRA_CONTACT_USEREXT", conversationId);
        outState.putString("SAVE_FILENAME", saveFileName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On the quirk device the screen is always kept on. Otherwise it goes dark only while
        // playback is running and the sensor reads 0. Any failure is logged so the sensor callback
        // never throws.
        try {
            if (DeviceQuirks.isSghM919Device()) {
                setProximityScreenMode(true);
            } else {
                boolean isPlaying = audioPlayer != null && audioPlayer.isPlaying();
                if (!isPlaying) {
                    setProximityScreenMode(true);
                } else if (event.values[0] == 0) {
                    setProximityScreenMode(false);
                } else {
                    setProximityScreenMode(true);
                }
            }
        } catch (Exception e) {
            Session.logError(logTag, "Proximity Sensor Error.", e);
        }
    }

    @Override
    public void onStop() {
        onHide();
        // The adapter is detached only when a secure conversation is finishing. This drops the
        // list's hold on its message rows.
        if (isSecure && isFinishing()) {
            messageList.setAdapter(null);
        }
        super.onStop();
    }

    // Hides the message view while the phone is held to the ear during playback
    public void setProximityScreenMode(boolean screenOn) {
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            messagesLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            messagesLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected void onResumeCheck() {
        long currentTouchTime = System.currentTimeMillis();

        if (autoHideEnabled) {
            // Leaves search mode only if more than 1000 ms have passed since the last touch. With
            // lastTouchTime still 0, this is true on the first check.
            if (currentTouchTime - lastTouchTime > 1000) {
                setSearchMode(false);
            }
        }
    }

    protected void toggleNotifications() {
        // The flag is per conversation. For example, conversation "123" uses key
        // "NotificationsEnabled123". The toggled value is stored and mirrored on the bottom
        // button.
        String keyId = "NotificationsEnabled" + conversationId;
        boolean isEnabled = !Settings2.getFlag(keyId);
        Settings2.setFlag(keyId, isEnabled);
        setNotificationsOptionState(isEnabled);
    }

    protected void focusMessageInput() {
        showSmsComposer(true);

        // Keyboard and focus are requested only when the input does not already have focus.
        if (!messageInput.hasFocus()) {
            showKeyboard();
            messageInput.requestFocus();
        }
    }

    /**
     * Picks the layout by conversation kind, checked in this order: blocked, email, group, then
     * one-to-one. The first match wins. The secure and restricted-mode checks after the branches
     * override what the branches set.
     */
    protected void updateLayoutVisibility() {
        scrollView.setVisibility(View.VISIBLE);

        // The footer is hidden up front, and only the email branch shows it again.
        composerFooter.setVisibility(View.GONE);
        if (Session.isBlocked(conversationId)) {

            optionGroupOptions.setVisibility(View.GONE);
            optionSendGroupPicture.setVisibility(View.GONE);
            optionSendMyPicture.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.GONE);
            optionShowContact.setVisibility(View.GONE);
            callOptionLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            optionTransfer.setVisibility(View.GONE);
            blockedLayout.setVisibility(View.VISIBLE);
            optionExportConversation.setVisibility(View.GONE);

        } else if (ViewContactActivity.isEmail(conversationId)) {

            optionGroupOptions.setVisibility(View.GONE);
            optionSendGroupPicture.setVisibility(View.GONE);
            optionSendMyPicture.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.GONE);
            optionShowContact.setVisibility(View.GONE);
            callOptionLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            optionTransfer.setVisibility(View.GONE);
            composerFooter.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.GONE);
            optionExportConversation.setVisibility(View.VISIBLE);

        } else if (ConversationRecord.isGroupConversation(conversationId)) {

            // The group role lookup is keyed by contactKey2, not by conversationId.
            String groupUri = Session.getGroupUri(contactKey2);
            if (StringUtils.isNotEmpty(groupUri)) {

                Map<Long, Integer> statuses = GroupAction.getMemberRoles(groupUri);
                // If there is no group URI or no role map, optionSendGroupPicture keeps whatever visibility
                // it already had.
                if (statuses != null) {

                    try {
                        List<String> extList = CallerIdNumbers.getExtensions();
                        // The user's own extension is checked along with the caller ID extensions.
                        extList.add(String.valueOf(Settings2.getLong(SettingKey.UserExt)));

                        // Show the panel if any of the user's own numbers has the required group role
                        for (String ext : extList) {
                            try {
                                // A non-numeric entry makes Long.valueOf throw, so that entry
                                // hides the panel and the loop moves on. The first entry with the
                                // admin role leaves the panel visible and stops the loop.
                                if (RoleFlags.isAdmin(statuses.get(Long.valueOf(ext)))) {
                                    optionSendGroupPicture.setVisibility(View.VISIBLE);
                                    break;
                                } else {
                                    optionSendGroupPicture.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                optionSendGroupPicture.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        optionSendGroupPicture.setVisibility(View.GONE);
                    }
                }
            }

            optionExportConversation.setVisibility(View.VISIBLE);
            optionGroupOptions.setVisibility(View.VISIBLE);
            // The call button appears in a group only when conferencing is enabled. The call
            // options row is hidden either way.
            if (Settings2.isEnabled(SettingKey.ConferencingEnabled)) {
                callOptionLayout.setVisibility(View.GONE);
                callButton.setVisibility(View.VISIBLE);
            } else {
                callOptionLayout.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
            }

        } else {
            optionGroupOptions.setVisibility(View.GONE);
            optionSendGroupPicture.setVisibility(View.GONE);

            callOptionLayout.setVisibility(View.GONE);

            callButton.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.VISIBLE);

            optionExportConversation.setVisibility(View.VISIBLE);
            if (Session.isContact(instance, conversationId)) {
                addContactLayout.setVisibility(View.GONE);
                optionShowContact.setVisibility(View.VISIBLE);
            } else {
                addContactLayout.setVisibility(View.VISIBLE);
                optionShowContact.setVisibility(View.GONE);
            }
        }

        // Secure conversations never show attachments, whatever the branch above chose.
        if (isSecure) {
            optionExportConversation.setVisibility(View.GONE);
        }

        // Restricted mode hides these panels last, so it wins over every branch.
        if (Session.restrictedMode) {
            optionSendMyPicture.setVisibility(View.GONE);
            optionSendGroupPicture.setVisibility(View.GONE);
            optionTransfer.setVisibility(View.GONE);
            blockedLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            typingText.setVisibility(View.GONE);
        }

        // Reads the same per-conversation key that toggleNotifications writes.
        setNotificationsOptionState(Settings2.getFlag("NotificationsEnabled" + conversationId));
        hideKeyboard();
    }

    public void refreshView() {
        if (isScrollVisible()) {
            hideScrollView();
        } else {
            updateLayoutVisibility();
        }
    }

    public void updateCharCount() {
        String body = messageInput.getText().toString();
        // divideMessage splits the text into SMS parts. For example, 200 GSM characters show as
        // "200 (2)".
        int msgLimit = SmsManager.getDefault().divideMessage(body).size();
        charCountText.setText(body.length() + " (" + msgLimit + ")");
    }

    /**
     * Returns true only when the bar was opened. Closing it clears the search text.
     */
    public boolean toggleSearchBar() {
        boolean isVisible = false;
        if (searchLayout.getVisibility() == View.GONE) {
            searchLayout.setVisibility(View.VISIBLE);
            searchLayout.requestFocus();
            floatingMenu.setVisibility(View.GONE);
            showKeyboard();
            isVisible = true;
        } else {
            searchLayout.setVisibility(View.GONE);
            searchInput.setText("");
        }
        return isVisible;
    }

    public class ContactNumberTask extends ShareOnlineStatusTask {

        protected float fromDegrees = 0f;
        /**
         * Five full turns (1800 degrees) every 3000 ms, repeated indefinitely, pivoting on the
         * view centre.
         */
        protected float toDegrees = 360f * 5;
        protected long durationMs = 3000;
        protected RotateAnimation spinAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        public ContactNumberTask(Long... extensions) {
            super(extensions);

            spinAnimation.setDuration(durationMs);
            spinAnimation.setRepeatCount(Animation.INFINITE);
        }

        /**
         * Each positive entry marks both the "+"-prefixed number and the conversation number
         * online. A non-positive entry clears a status only if one already exists. The panel opens
         * if any entry was positive. A null result closes it.
         */
        protected void applyNumbers(long[] result) {

            super.onPostExecute(result);

            String localExt = String.valueOf(Settings2.getLong(SettingKey.UserExt));

            // conversationId must yield a numeric extension. Long.parseLong here sits outside the
            // try and throws on anything else.
            Long contactId = Long.parseLong(NumberFormatter.extractExtension(conversationId));
            String contactExt = String.valueOf(contactId);
            String callerId = null;

            try {
                callerId = NumberFormatter.formatNumber(String.valueOf(Session.lookupNumber(contactId)));
                if (callerId != null && callerId.startsWith("00")) {
                    callerId.replaceFirst("00", "");
                }
            } catch (NumberFormatException nfe) {
            }

            boolean createPanel = false;

            if (result != null) {
                for (int i = 0; i < result.length; i++) {

                    String mobileNumber = conversationId;
                    // For example, a result of 15551234 becomes "+15551234".
                    String landlineNumber = "+" + String.valueOf(result[i]);

                    if (result[i] > 0) {
                        Session.registerNumber(landlineNumber);
                        Session.setOnlineStatus(landlineNumber, 1);
                        showStoredDate(new String[]{landlineNumber});

                        Session.registerNumber(mobileNumber);
                        Session.setOnlineStatus(mobileNumber, 1);
                        showStoredDate(new String[]{mobileNumber});

                        createPanel = true;
                    } else {
                        if (Session.hasOnlineStatus(landlineNumber)) {
                            Session.setOnlineStatus(landlineNumber, 0);
                        }
                        if (Session.hasOnlineStatus(mobileNumber)) {
                            Session.setOnlineStatus(mobileNumber, 0);
                        }
                    }
                }
            }

            togglePanel(createPanel);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is expected to be a long[].
            applyNumbers((long[]) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    protected class CountdownHelper {

        protected int viewId;
        protected String text;
        protected int value;
        protected int seconds;
        protected int firstPosition;
        protected int lastPosition;

        public CountdownHelper(int viewId, String text, int value, int seconds) {
            this.viewId = viewId;
            this.text = text;
            this.value = value;
            this.seconds = seconds;
            // The visible range is captured once. Later updates target these positions even if the
            // list scrolls.
            this.firstPosition = messageList.getFirstVisiblePosition();
            this.lastPosition = messageList.getLastVisiblePosition();
        }


        public void scheduleHide() {

            // new Handler() binds to the calling thread's Looper, so this must run on a looper
            // thread. The 0 ms post shows the countdown after the current message. The second post
            // deletes the message and reloads after seconds * 1000 ms, for example 10 s gives
            // 10000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showCountdown(firstPosition, lastPosition);
                }

            }, 0);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Session.deleteTimedMessage(viewId);
                    loadMessages();
                }

            }, seconds * 1000);
        }

        public void showCountdown(int firstVisiblePosition, int lastVisiblePosition) {

            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

            viewProfiles.add(new ProgressCountdownProfile(R.id.progressBarCountdown, View.VISIBLE, value, seconds, viewId));

            ListViewHelper.DrawRow(
                    viewId,
                    MessagesActivity.messageList, firstVisiblePosition,
                    lastVisiblePosition, viewProfiles);
        }

    }


    protected class PlayVoicemailTask extends VoicemailPlayer {

        protected int progress = 0;
        protected boolean loudspeakerOn = false;
        /**
         * Field initializers run before the constructor body, so the range is fixed when the task
         * is created.
         */
        protected int firstPosition = messageList.getFirstVisiblePosition();
        protected int lastPosition = messageList.getLastVisiblePosition();
        protected String playTime;

        public PlayVoicemailTask(int resultId, int action, boolean repeat, int resetDelay, String path, boolean loudspeakerOn) {
            super(resultId, action, repeat, resetDelay, path);

            // The row for resultId is looked up within the captured visible range, and its text
            // becomes playTime.
            View view = ListViewHelper.GetRowView(resultId, messageList, firstPosition, lastPosition);
            TextView text = (TextView) view.findViewById(R.id.textViewMessage);
            playTime = text.getText().toString();

            this.loudspeakerOn = loudspeakerOn;
        }

        /**
         * Undoes onPreExecute: marks playback stopped, restores the idle row, releases audio focus
         * and restores the audio mode.
         */
        protected void onPlaybackFinished(Boolean result) {
            stopSession();
            showStoppedView();
            Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
            Session.restoreAudioMode(Session.audioManager);
        }

        protected void updateProgress(Integer... progress) {

            this.progress = progress[0];
            showPlayingView();
        }

        public boolean toggleLoudspeaker() {
            loudspeakerOn = !loudspeakerOn;
            return loudspeakerOn;
        }

        public void showPlayingView() {

            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, formatElapsedTime()));
            viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause));
            viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));

            if (loudspeakerOn) {
                viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
            } else {
                viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
            }

            ListViewHelper.DrawRow(volume, messageList, firstPosition, lastPosition, viewProfiles);
        }

        public void showStoppedView() {

            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, formatSeconds(durationSeconds)));
            viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
            viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));

            // resetDelay 0 hides the send button, and 3 or 4 shows it. Other values leave it
            // unchanged.
            if (delay == 0) {
                viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
            } else if (delay == 4 || delay == 3) {
                viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
            }

            ListViewHelper.DrawRow(volume, messageList, firstPosition, lastPosition, viewProfiles);
        }

        public void stopSession() {
            // The playing flag is cleared only for action 0 with repeat set.
            if (rate == 0 && repeat == true) {
                Session.setMessagePlaying(volume, false);
            }
        }

        /**
         * Formats elapsed time as mm:ss with minutes wrapping at 60. For example, 125000 ms gives
         * "02:05", and so does 3725000 ms.
         */
        protected String formatElapsedTime() {
            long time = System.currentTimeMillis() - startTime;
            int seconds = (int) (time / 1000) % 60;
            int minutes = (int) ((time / 1000 / 60) % 60);
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlaybackFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {

            // The AudioManager is created lazily on first playback and reused afterwards.
            if (Session.audioManager == null) {
                Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
            }

            // Asks for transient focus on the music stream. A refusal is only logged, and playback
            // still proceeds.
            int result = (int) Session.audioManager.requestAudioFocus(Session.audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Session.logWarning(logTag, "Failed to get audio focus.");
            }

            // Set after the focus request and restored in onPlaybackFinished.
            Session.prepareAudioMode(Session.audioManager);

        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

    }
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
        
        protected static class MessageMenuDialog extends MenuDialog {
            
            public MessageMenuDialog(Activity activity, String message, ArrayList<TopNavButton> options){
                super(activity, message, options);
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
        ImageView secureLockImage;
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

        protected MessageMenuDialog messageMenuDialog;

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
                                    launcher.setRecipient(conversationId);
                                    // For email conversations, the first line of the message body
                                    // is sent again as the subject.
                                    launcher.setSubject(message.split("\n")[0]);
                                }
                                launcher.start();
                            }
                        } else if (messageType == MessageType.Sms.getCode()) {
                            if (messageStatus == 4) {
                                refreshScreen();
                                
                                SmsMessageTask smsTask = new SmsMessageTask(activity, messageList, messageId, groupParticipant, message, "", 1);
                                smsTask.executeTask();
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
                                MessagesActivity.sendVoicemailFile(messageId, path, new VoicemailEntry(path, VoicemailType.OUTBOUND), dateMillis);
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

        public Spannable toSpannable(Context context, CharSequence source) {
            return spannableFactory.newSpannable(source);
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
		ImageView					avatarView;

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
			avatarView = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewContact);
			pictureButton = (ImageButton) current.findViewById(ResourceIds.IdRes.imageButtonPicture);
			gifView = (GifView) current.findViewById(ResourceIds.IdRes.gifViewImage);
			videoView = (VideoView) current.findViewById(ResourceIds.IdRes.videoViewVideo);
			bodyText = (TextView) current.findViewById(ResourceIds.IdRes.textViewPlayTime);
			attachmentImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewAttachment);
			locationImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewLocation);
			actionButton = (Button) current.findViewById(ResourceIds.IdRes.buttonLoudspeaker);
			circleProgress = (CircleProgressBar) current.findViewById(ResourceIds.IdRes.progressBarCountdown);
			headerLayout = (LinearLayout) current.findViewById(ResourceIds.IdRes.linearLayoutImageFrame);
			secureLockImage = (ImageView) current.findViewById(ResourceIds.IdRes.imageViewGoldenLock);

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
				bubbleDateString = MessagesActivity.formatTimestamp(headerId, bubbleTime);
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

				String supportPrefixLong = "00" + cc + "9991767";
				String supportPrefixShort = "00" + cc + "9991";

				// The longer prefix must be tested before the shorter one, because every ID that
				// starts with it also starts with the shorter one. With the branches swapped,
				// those chats would get the default avatar instead of the service avatar. For
				// example, country code 44 makes supportPrefixLong "00449991767" and
				// supportPrefixShort "00449991".
				if (conversationId.startsWith("009991767") || conversationId.startsWith(supportPrefixLong))
				{

					// Each decoded avatar is cached in a static field, so decoding happens only
					// once, on first use.
					if (serviceAvatar == null)
					{
						serviceAvatar = BitmapFactory.decodeResource(activity.getResources(), ResourceIds.DrawableRes.customer_service_avatar);
					}

					setThumbnail(serviceAvatar, -1L);

				}
				else if (conversationId.startsWith("009991") || conversationId.startsWith(supportPrefixShort))
				{
					if (defaultAvatar == null)
					{
						defaultAvatar = Session.toAvatar(BitmapFactory.decodeResource(activity.getResources(), ResourceIds.DrawableRes.icon_app_user));
					}

					setThumbnail(defaultAvatar, -1L);
				}

				avatarView.setVisibility(View.VISIBLE);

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
									contactPic = Session.loadContactPhoto(activity, Session.findContactId(reference2));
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

						avatarView.setVisibility(View.VISIBLE);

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

					avatarView.setVisibility(View.VISIBLE);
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
				avatarView.setVisibility(View.GONE);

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

				VoicemailType callDirection = VoicemailType.OUTBOUND;

				if (direction == 0)
				{
					callDirection = VoicemailType.INBOUND;
				}

				// The duration shown comes from the VoicemailEntry built from the stored reference,
				// with the bound reference as the fallback.
				String voicemailReference = Session.getMessageReference(rowId);

				if (voicemailReference == null)
				{
					voicemailReference = reference;
				}

				VoicemailEntry vmRecord = new VoicemailEntry(voicemailReference, callDirection);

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
					secureLockImage.setVisibility(View.VISIBLE);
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
					secureLockImage.setVisibility(View.VISIBLE);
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
						acceptGroupInvite(rowId);
					}
				});

				buttonRejectInvite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						rejectGroupInvite(rowId);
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

				avatarView.setVisibility(View.GONE);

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
        
        /**
         * Shows the given progress bar while the sticker read runs and hides it once the result
         * has been handled.
         */
        protected class ProgressTask extends StickerReadOne {
            
            protected ProgressBar progressBar;
            
            public ProgressTask(Activity activity, String messageId, ProgressBar progressBar, boolean isSent) {
                super(activity, messageId, isSent);
                this.progressBar = progressBar;
            }

            @Override
            protected void onResult(Integer retVal) {
                // The base handling runs before the bar is hidden, so the bar stays visible until
                // it finishes.
                super.onResult(retVal);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Object object) {
                onResult((Integer) object);
            }
            
            // Shows the progress bar while the task runs.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                
            }            
            
        }
             
        TextView headerText;
        
        TextView durationText;
        LinearLayout sendLayout;
        
        LinearLayout playLayout;
        
        ProgressBar progressBar;
        
        Button loudspeakerButton;
        
        protected void acceptGroupInvite(long groupId) {
            try {
            	new MessageEvent((byte) 2, (byte) 1);
                new CallInfoImpl(conversationId, 1, "", MessageType.GroupManagement.getCode(),
                        null, 255, false, null, null, Clock.now(), 0L, false, null,
                        MessagesActivity.timedMessageSeconds);
                Session.addGroupMembers(groupId, false);
            } catch (Exception error) {
                Session.logError("AlertDialogEntryInviteToGroup", "Error adding members", error);
            }
        }
        
        protected void showMessageMenu(final long rowId, final String messageBody, final boolean isNew, final byte messageType, final int inbound, final String contactNumber, final String contactText, final byte messageSecurity){
            
            final ArrayList<TopNavButton> options = new ArrayList<TopNavButton>();
            

            TopNavButton addContactButton = new TopNavButton(activity, MessagesActivity.labelAddContact);
            TopNavButton showContactButton = new TopNavButton(activity, MessagesActivity.labelShowContact);
            TopNavButton sendMessageButton = new TopNavButton(activity, Strings.labelSendMessage);
            TopNavButton sendVoicemailButton = new TopNavButton(activity, Strings.labelSendVoicemail);
            TopNavButton forwardButton = new TopNavButton(activity, MessagesActivity.labelForward); 
            TopNavButton deleteButton = new TopNavButton(activity, MessagesActivity.labelDelete); 
            TopNavButton copyButton = new TopNavButton(activity, MessagesActivity.defaultText); 
            
            int width =(int) activity.getResources().getDimension(Resources2.DimenRes.MenuButtonWidth);
            int height = (int)  activity.getResources().getDimension(Resources2.DimenRes.MenuButtonHeight);
            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(width, height);
            // Margins are in pixels. Each button has 3 px above it, and the dimension values are
            // truncated to whole pixels.
            lp.setMargins(0, 3, 0, 0);
            addContactButton.setLayoutParams(lp);

            showContactButton.setLayoutParams(lp);
            
            sendMessageButton.setLayoutParams(lp);
            
            sendVoicemailButton.setLayoutParams(lp);
            
            forwardButton.setLayoutParams(lp);
            deleteButton.setLayoutParams(lp);
            copyButton.setLayoutParams(lp);
            
            copyButton.setText(MessagesActivity.defaultText);
            

            forwardButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    forwardMessage(messageBody, messageType, contactText, inbound);
                    
                    messageMenuDialog.cancel();
                }
            });
            
            // The contact buttons get click actions only when the number is non-empty and its
            // contact id parses as a long. A NumberFormatException leaves both buttons without an
            // action, but they can still be added to the menu below.
            if (StringUtils.isNotEmpty(contactNumber)){

                try {
                    final long contactId = Session.getContactId(contactNumber);
    
    
                    addContactButton.setOnClickListener(new View.OnClickListener() {
                        
                         @Override
                        public void onClick(View view) {
                            addContact(String.valueOf(contactId), MessagesActivity.instance);
                            messageMenuDialog.cancel();
                        }
                    });
                    
                    showContactButton.setOnClickListener(new View.OnClickListener() {
                        
                         @Override
                        public void onClick(View view) {
                            openContact(contactNumber);
                            
                            messageMenuDialog.cancel();
                        }
                    });
                    
                } catch (NumberFormatException nfe){
                    
                    
                }
            
            }
            
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                	instance.finish();
                	// The current screen is finished before the new conversation opens. The number
                	// gets a leading "+" unless it already has one, so "123" becomes "+123".
                	AppContext.openConversation(contactNumber.startsWith("+") ? contactNumber : "+" + contactNumber, ActionType.MESSAGE, null, null);
                    messageMenuDialog.cancel();
                }
            });
            
            sendVoicemailButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                	// The row id is narrowed to int for this lookup.
                	final long messageId2 = Session.getMessageId((int)rowId);
                	
                	// The voicemail of this row is sent again.
                	MessagesActivity.sendVoicemail(messageId2);
                	
                    messageMenuDialog.cancel();
                }
            });
            
            deleteButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    handleMessageAction(rowId, isNew, messageType);
                    messageMenuDialog.cancel();
                }
            });
            copyButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    copyToClipboard(messageBody);

                    messageMenuDialog.cancel();
                }
            });
            
            
            
            // Forward is offered only for these content types. Other types get a menu without it.
            if (messageType == MessageType.Text.getCode() || messageType == MessageType.Sms.getCode() || messageType == MessageType.VoiceMail.getCode() || messageType == MessageType.Jpeg.getCode() || messageType == MessageType.Png.getCode() || messageType == MessageType.Mp4.getCode() || messageType == MessageType.Giphy.getCode()){
                options.add(forwardButton);
            }
            // Delete is the one option every message gets.
            options.add(deleteButton);
            
            if (MessagesActivity.isGroup && inbound == 0){
            	options.add(sendMessageButton);
            }
            
            // Voicemail reply needs inbound 1, a conversation id that is not an email and a
            // message that is not encrypted.
            if (inbound == 1 && ViewContactActivity.isNotEmail(conversationId) && messageSecurity != MessageType.Encrypted.getCode()){
            	options.add(sendVoicemailButton);
            }            
            
            // The view or add contact option appears only while contactKey2 is non-empty. Which
            // one appears depends on whether the number is already a contact.
            if (StringUtils.isNotEmpty(contactKey2)){
                if (Session.isContact(instance, contactNumber)) {
                    options.add(showContactButton);
                } else {
                    options.add(addContactButton);
                }
            }
            
            if (messageType == MessageType.Sms.getCode() || messageType == MessageType.Text.getCode()) {
                options.add(copyButton);
            }
            
            
            
            // A new dialog replaces the field each time, so every listener above cancels the
            // dialog that is currently showing.
            messageMenuDialog = new MessageMenuDialog(activity, "", options);
           
            messageMenuDialog.show2();
            
        }
        
        protected void handleMessageAction(long rowId, boolean isNew, int type) {
            if (type == MessageType.Advert.getCode()){
                Session.deleteAdvert(rowId);
            }

           // The Adverts row is removed first. The unread count and the screen change only when
           // the message row itself was deleted, and the count only for new messages.
           if (Session.deleteMessage(rowId)){
               if (isNew){
            	   Session.updateUnreadCount(currentGroupId, -1);
               }
               refreshScreen();
           } 
        }
        
        public void setThumbnail(Bitmap bitmap, Long photoId){
            String tag = "R" + new Random(System.currentTimeMillis());
            avatarView.setImageBitmap(bitmap);
            avatarView.setTag(tag);

            // photoId must be non-null because it is unboxed here. The loader runs only for a
            // positive id, so otherwise the given bitmap stays.
            if (photoId > 0){
                new ContactPhotoLoader(activity, avatarView).execute(photoId);
            }
        }
        
        
        protected void onRecordingClick(View view, final int messageId, final String messageId2, final int messageType, final int messageState, final int inbound, final boolean isNew) { 

            byte messageType2 =  (byte) messageType;

            // stopAudioIfPlaying() is checked first, so a click while audio plays only stops it.
            // Clicks during a call are ignored. Clicks less than 1000 ms apart on the monotonic
            // clock are dropped too: one at 5000 ms is taken, one at 5600 ms is ignored, and one
            // at 6000 ms is taken.
            if (!stopAudioIfPlaying() && !Session.isInCall() && SystemClock.elapsedRealtime() - this.lastClickTime >= 1000){
                this.lastClickTime = SystemClock.elapsedRealtime();
                
                final String fileName = Session.getMessageFileName(messageId);
                if (messageType2 == MessageType.VoiceMail.getCode() || messageType2 == MessageType.Advert.getCode()) {
                    String folder = "";
                    
                    // Only inbound values 1 and 0 choose a folder. Any other value leaves the path
                    // empty, so only the bare file name is passed to playVoicemail.
                    if (inbound == 1) {
                        folder = StoragePaths.getOutboxPath();

                        // In states 4 and 6 the file is handed to sendVoicemailFile instead of
                        // being played. The early return skips playback.
                        if (messageState == 4 || messageState == 6){
                            sendVoicemailFile(messageId, fileName, new VoicemailEntry(fileName, VoicemailType.OUTBOUND), Session.getMessageId(messageId));
                            return;
                        }
                        
                    } else if (inbound == 0) {
                        // The inbox folder depends on the activity-wide isSecure flag, not on
                        // anything stored with the message.
                        folder = StoragePaths.getInboxPath(MessagesActivity.isSecure);

                        if (isNew){
                        	Session.updateUnreadCount(currentGroupId, -1);
            			}
                    }
                    playVoicemail(activity, messageId, inbound, isNew, messageState, folder + fileName);
                
                }
            }
        }

        // Fills an advert row from the Adverts table and sets up its recording controls.
        @SuppressLint("NewApi")
        protected void bindAdvertView(final View itemView, final int messageId, final String extraText, final String messageText, final byte messageType, final int messageState, final int inbound, final boolean isNew, final String contactText, final String attachmentInfo, Spannable spannable, final byte messageSecurity) {
            headerText = (TextView) itemView.findViewById(Resources2.id.textViewMessage);
            durationText = (TextView) itemView.findViewById(Resources2.id.textViewPlayTime);
            playLayout = (LinearLayout) itemView.findViewById(Resources2.id.linearLayoutPlayMessage);
            sendLayout = (LinearLayout) itemView.findViewById(Resources2.id.linearLayoutSendMessage);
            progressBar = (ProgressBar) itemView.findViewById(Resources2.id.progressBarPlayback);
            loudspeakerButton = (Button) itemView.findViewById(Resources2.id.buttonLoudspeaker);
            SQLiteDatabase writableDatabase = MessagesActivity.databaseHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                // Rows come in descending CurrentBalance order and only the first is read, so the
                // advert with the highest current balance is used.
                cursor = writableDatabase.rawQuery("SELECT * FROM Adverts WHERE fMessageID=" + messageId
                        + " ORDER BY CurrentBalance DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    TextView advertMessageView = (TextView) itemView.findViewById(Resources2.id.textViewAdvertMessage);
                    TextView sponsorView = (TextView) itemView.findViewById(Resources2.id.textViewSponsor);
                    TextView unitsView = (TextView) itemView.findViewById(Resources2.id.textViewUnitsValue);
                    TextView expirationView = (TextView) itemView.findViewById(Resources2.id.textViewExpirationDate);
                    ImageView bannerView = (ImageView) itemView.findViewById(Resources2.id.imageViewBanner);
                    int advertIdIndex = cursor.getColumnIndex("AdvertID");
                    int durationIndex = cursor.getColumnIndex("Duration");
                    int totalBalanceIndex = cursor.getColumnIndex("TotalBalance");
                    int currentBalanceIndex = cursor.getColumnIndex("CurrentBalance");
                    int bannerIndex = cursor.getColumnIndex("AdvertBanner");
                    int expirationIndex = cursor.getColumnIndex("ExpirationDate");
                    cursor.getLong(advertIdIndex);
                    cursor.getInt(durationIndex);
                    int totalBalance = cursor.getInt(totalBalanceIndex);
                    int currentBalance = cursor.getInt(currentBalanceIndex);
                    String bannerPath = cursor.getString(bannerIndex);
                    String expirationDate = cursor.getString(expirationIndex);
                    // Balances are divided by 100 for display, so a current balance of 250 and a
                    // total of 1000 give "2.5/10.0".
                    String units = currentBalance / 100.0F + "/" + totalBalance / 100.0F;
                    File file = new File(bannerPath);
                    if (file.exists()) {
                        bannerView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                    advertMessageView.setVisibility(View.VISIBLE);
                    advertMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                    advertMessageView.setAutoLinkMask(11);
                    headerText.setVisibility(View.GONE);
                    sponsorView.setText("");
                    unitsView.setText(units);
                    advertMessageView.setText(spannable);
                    // Only the text before the first space is shown, so a value with a time part
                    // shows just its first word. A null value throws here and lands in the catch
                    // above.
                    expirationView.setText(expirationDate.split(" ")[0]);
                    advertMessageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRecordingClick(itemView, messageId, extraText, messageType, messageState, inbound, isNew);
                        }
                    });
                    bannerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRecordingClick(itemView, messageId, extraText, messageType, messageState, inbound, isNew);
                        }
                    });
                    advertMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showMessageMenu(messageId, messageText, isNew, messageType, inbound, "", contactText, messageSecurity);
                            // Returning false leaves the long press unconsumed, so the view's
                            // click listener still runs when the finger lifts. The contact number
                            // passed is empty, so the add and view contact buttons get no click
                            // action.
                            return false;
                        }
                    });
                    bannerView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showMessageMenu(messageId, messageText, isNew, messageType, inbound, "", contactText, messageSecurity);
                            return false;
                        }
                    });
                }
            } catch (Exception error) {
                Session.logError(logTag, "Error getting advert information", error);
            } finally {
                // Closed in finally so the cursor is released whether the query succeeds, finds
                // nothing or throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            LinearLayout layout = (LinearLayout) itemView.findViewById(Resources2.id.linearLayoutRecording);
            if (layout != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleAttachmentClick(view, messageId, extraText, messageText, messageType, messageState, inbound, isNew, attachmentInfo);
                    }
                });
            }
            // Only inbound 0 counts as INBOUND. Every other value is treated as OUTBOUND.
            VoicemailType direction = VoicemailType.OUTBOUND;
            if (inbound == 0) {
                direction = VoicemailType.INBOUND;
            }
            String fileName = Session.getMessageFileName(messageId);
            int duration;
            // A message with no file name shows a duration of 0.
            if (fileName != null) {
                duration = new VoicemailEntry(fileName, direction).getDuration();
            } else {
                duration = 0;
            }
            headerText.setVisibility(View.VISIBLE);
            durationText.setText(formatSeconds(duration));
            // The button image and the speakerphone both follow the value returned by
            // toggleSpeaker(). With no player active, a tap does nothing.
            loudspeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MessagesActivity.audioPlayer != null) {
                        if (MessagesActivity.audioPlayer.toggleLoudspeaker()) {
                            if (MessagesAdapter.this.loudspeakerButton != null) {
                                MessagesAdapter.this.loudspeakerButton.setBackgroundResource(Resources2.drawable.message_loudspeaker_on);
                            }
                            if (MessagesActivity.audioManager != null) {
                                MessagesActivity.audioManager.setSpeakerphoneOn(true);
                            }
                        } else {
                            if (MessagesAdapter.this.loudspeakerButton != null) {
                                MessagesAdapter.this.loudspeakerButton.setBackgroundResource(Resources2.drawable.message_loudspeaker_off);
                            }
                            if (MessagesActivity.audioManager != null) {
                                MessagesActivity.audioManager.setSpeakerphoneOn(false);
                            }
                        }
                    }
                }
            });
            // State 0 shows play but hides send. States 4 and 6 show both.
            if (messageState == 0) {
                layout.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(formatSeconds(duration));
                playLayout.setBackgroundResource(Resources2.drawable.play);
                playLayout.setVisibility(View.VISIBLE);
                sendLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loudspeakerButton.setVisibility(View.GONE);
            } else if (messageState != 1 && messageState != 2 && (messageState == 4 || messageState == 6)) {
                layout.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(formatSeconds(duration));
                playLayout.setBackgroundResource(Resources2.drawable.play);
                playLayout.setVisibility(View.VISIBLE);
                sendLayout.setBackgroundResource(Resources2.drawable.send);
                sendLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loudspeakerButton.setVisibility(View.GONE);
            }
        }

        /**
         * The three strings go out as the title, subject and body extras in that order.
         */
        protected void openEmail(View view, String title, String subject, String body){
            
            Intent intent = new Intent(view.getContext(), ViewEmailActivity.class);
            intent.putExtra("ExtraTitle", title);
            intent.putExtra("ExtraSubject", subject);
            intent.putExtra("ExtraBody", body);

            activity.startActivity(intent);
           
        }
        
        /**
         * The clipboard is read from the Session context rather than the activity. Its contents
         * are replaced with plain text.
         */
        protected void copyToClipboard(String string){
            
            ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(string);
        }

		protected void forwardMessage(String parsedText, int type, String file, int fileLocation){
			Intent intentEvent;

			intentEvent = new Intent(AppContext.currentActivity, QuickContactChooserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("ForwardMessage", true);

			// Text and SMS messages forward their parsed text; every other type forwards a file
			// reference.
			if ((type==MessageType.Text.getCode()) || (type==MessageType.Sms.getCode())){
				//Forward text
				bundle.putString("messageText", parsedText);

			} else {
				if ((type==MessageType.Jpeg.getCode()) || (type==MessageType.Png.getCode())){
					//Forward picture
					bundle.putString("quickType", "takePicture");
					bundle.putString("EXTRA_FILEPATH", file);
				} else {
					if (type==MessageType.Mp4.getCode()){
						//Forward video
						bundle.putString("quickType", "captureVideo");
						bundle.putString("EXTRA_FILEPATH", file);
					} else {
						if (type==MessageType.VoiceMail.getCode()){
							//Forward voice mail
							String fileLoc;
							// A fileLocation of 0 resolves against the path chosen by the current
							// secure flag. Any other value uses the root path.
							if (fileLocation==0){
								fileLoc = StoragePaths.getPath(MessagesActivity.isSecure);
							} else {
								fileLoc = StoragePaths.getRootPath();
							}
							// The file name is appended directly, with no separator added.
							fileLoc = fileLoc+file;

							bundle.putString("voicemailFile", fileLoc);
						} else {
							// A type matching none of these branches forwards only the
							// ForwardMessage flag.
							if (type==MessageType.Giphy.getCode()){
								//Forward giphy
								bundle.putString("quickType", "giphy");
								bundle.putString("giphyId", file);
							}
						}
					}
				}
			}

			//Load the next activity
			intentEvent.putExtras(bundle);
			AppContext.currentActivity.startActivity(intentEvent);
		}

		protected void rejectGroupInvite(long groupId){
			///////////////////////////////////////////////////////////////////
			//Add members to the conversation group
			///////////////////////////////////////////////////////////////////
			try{
				MessageEvent addMsg = new MessageEvent((byte)2,(byte)0);
				CallInfoImpl changeCallInfo = new CallInfoImpl(conversationId, 1, "",MessageType.GroupManagement.getCode(),null,0xFF,false,null,null,Clock.now(),0L,false,null, timedMessageSeconds);
				Session.refreshGroup(groupId, false);

			}catch (Exception e1){
				Session.logException("AlertDialogEntryInviteToGroup", "Error adding members", e1);
			}
		}

		protected void openFile(String file){
			try {
				File receivedFile = new File(file);
				// The text after the last dot becomes the extension, e.g. "clip.mp4" gives "mp4".
				// With no dot, lastIndexOf is -1, so the whole name is used.
				String extension = receivedFile.getName().substring(receivedFile.getName().lastIndexOf(".") + 1);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				// An unknown extension falls back to a wildcard type so any viewer can be offered.
				if(type == null)
					type = "*/*";

				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(receivedFile);

				intent.setDataAndType(data, type);
				activity.startActivity(intent);

			} catch (ActivityNotFoundException e) {
				Session.logException(MessagesActivity.logTag, "No activity to open the file.", e);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// This path has no parent available, so it passes null.
			bindMessageView(cursor, view, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows come from bindMessageView with the cursor positioned here, instead of the base
			// adapter's newView/bindView pairing.
			Cursor cursor = super.getCursor();
			cursor.moveToPosition(position);
			return bindMessageView(cursor, convertView, parent);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		class ImageLoadTask extends ExecutorCompatTask{
        	private final ImageButton button;
        	private final String position;
        	private final int size;
        	public ImageLoadTask(ImageButton button, int maxSize){
        		this.button = button;
        		// The tag must be non-null when the task is built. It records which item the
        		// button showed at that moment.
        		this.position = button.getTag().toString();
        		this.size = maxSize;
        	}

			protected Bitmap decodeBitmap(String... strings) {
        		// Only the first argument is used, as the file path. The size limit is the maxSize
        		// passed to the constructor.
        		return BitmapLoader.load(strings[0], size);
        	}

        	protected void showBitmap(Bitmap bp){

                // The button may have been recycled for another item while decoding ran. The
                // result is applied only if the tag still matches.
                if (button != null && button.getTag().toString().equalsIgnoreCase(position))
                {
                	// Skip a null result, a cancelled task, or a bitmap equal to the button's
                	// drawing cache.
                	if (bp != null && !bp.equals(button.getDrawingCache()) && !this.isCancelled()){
                		button.setScaleType(ImageView.ScaleType.CENTER);
                		button.setAdjustViewBounds(true);
                		button.setImageBitmap(bp);
                	}
                }            
        	}

			@Override
			protected Object doInBackground(Object[] params) {
				return decodeBitmap((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showBitmap((Bitmap) result);
			}

        }
    }
    
    protected class LeaveGroupDialog extends ConfirmDialog {
        final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                setPanelVisible(false);
                List<Long> ids = new ArrayList<Long>();
                ids.add(Settings2.getLong(SettingKey.UserExt));
                long userId = Settings2.getLong(SettingKey.UserExt);
                boolean foundSelf = false;
                boolean foundCreator = false;
                boolean isModerator = false;
                long creatorId = 0;
                for (int i = 0; i < contactList.size(); i ++) {
                    // The creator id is the first listed member who is not the current user. The
                    // moderator flag comes from the current user's own entry. The loop stops once
                    // both are found. With an empty list, creatorId stays 0 and isModerator stays
                    // false.
                    if (!foundCreator && Long.valueOf(contactList.get(i).getNumber()) != userId) {
                        foundCreator = true;
                        creatorId = Long.valueOf(contactList.get(i).getNumber());
                    }
                    if (!foundSelf && Long.valueOf(contactList.get(i).getNumber()) == userId) {
                        foundSelf = true;
                        isModerator = contactList.get(i).isOwner();
                    }
                    if (foundSelf && foundCreator) break;
                }
                if (groupMemberAdapter != null) groupMemberAdapter.changeGroupMembers(ids, groupId, isModerator, creatorId);
                ProgressDialog progressDialog = (ProgressDialog)message.obj;
                progressDialog.dismiss();
            }
        };
        
        public LeaveGroupDialog(Activity activity, String title, String message) {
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
            groupOptionsButton.performClick();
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
        protected AbbeyContactFilter contactFilter = (AbbeyContactFilter) view.findViewById(ResourceIds.id.viewAbbeyContactFilter);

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
                            request.setStatus(request.send());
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
                executorService.shutdown();

                request = future.get();
                // OK, KeepOpen and CloseSocket all count as success. Any other status records and
                // sends nothing.
                if (request.getStatus() == ReplyStatus.OK || request.getStatus() == ReplyStatus.KeepOpen || request.getStatus() == ReplyStatus.CloseSocket) {
                    String date = DateFormatter.format(Calendar.getInstance());
                    long timestamp = Clock.now();
                    // The group id for this record and for the task comes from getGroupId().
                    // That value must parse as a long, or Long.valueOf throws and the exception is
                    // only logged.
                    ConversationRecord messageRecord = new ConversationRecord(request.getGroupId(), 1, String.format(Strings.memberAddedFormat, Session.getDisplayName(userId, true)),
                            MessageType.GroupDetails.getCode(), date, date, 255, true, "", "", timestamp, 0L, false, null, timedMessageSeconds);
                    long messageId = Session.insertMessage(messageRecord, contactKey2, GroupAction.encode(request.getUserPermissions()), isSecure);
                    Map<Long, Integer> priority = request.getUserPermissions();
                    MessageTask messageTask = new MessageTask(instance, messageId, messageRecord, timestamp, Settings2.getLong(SettingKey.UserExt),
                            GroupAction.AddMember, priority, isSecure);
                    messageTask.setGroupId(Long.valueOf(request.getGroupId()));
                    messageTask.setContactKey(contactKey2);
                    messageTask.start();

                    Session.logDebug(logTag, "Member Added: " + request.toString());
                }
            } catch (Exception ex){
                Session.logError(logTag, "Error getting group members.", ex);
            }
        }
        
        @Override
        public void show2() {
            hideKeyboard();
            super.show2();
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
    protected static LinearLayout bottomBar1;  

	public static class GifGridAdapter extends BaseAdapter {

		private Context context;
		private Uri[] uris;
		private String[] paths;

		public GifGridAdapter(Context c, Uri[] images){
			context = c;
			uris = images;
		}

		public GifGridAdapter(Context c, String[] images){
			context = c;
			paths = images;
			uris = StoragePaths.toUris(images);
		}

		@Override
		public int getCount() {
			// The count comes from uris, and paths is read at the same index, so both arrays must
			// be at least this long.
			return uris.length;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			GifView view;
			boolean resize = false;
			final GifView clicked;

			// Only a newly created view gets sized below; a recycled view keeps the layout params
			// it was given when first created.
			if (convertView == null) {
				view = new GifView(context);
			}else{
				view = (GifView) convertView;
				resize = true;
			}

			// A null entry in uris falls back to the shared defaultUri.
			if (uris[index] != null){
				view.setGifImageUri(uris[index]);
			} else {
				view.setGifImageUri(defaultUri);
			}
			clicked = view;

			// Only the path-based constructor sets a tag. Views from the Uri-based constructor
			// have no tag, so clicking them never sends.
			if (paths != null){
				view.setTag(paths[index]);
			}

			// Size a newly created view to a third of the screen width
			if (!resize){

				view.setFillWidth(true);

				// Cell side is a third of the screen width less 16 px, rounded to nearest; e.g. a
				// 1080 px screen gives (1064 / 3) + 0.5 = 355.17, so 355 px square.
				int columnWidth = (int) ((AppContext.getAppState().getScreenWidth() - 16.0f)/3.0f + 0.5f);
				view.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null or empty tag is ignored, so only a cell with a real path sends a GIF.
					if ((clicked.getTag() != null) && (!clicked.getTag().equals(""))){
						sendGif(String.valueOf(clicked.getTag()));	
					}
				}
			});

			return view;

		}
	}

	public class StickerAdapter extends CursorAdapter {

		public StickerAdapter(Context context, Cursor c) {
			super(context, c, 0);

		}

		protected void selectSticker(final Sticker sticker){

			// Only a balance of exactly zero blocks sending while top-up is required. In that case
			// the screen closes and an empty message goes to the manager's handler.
			if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) && AppState.AppSettings.getBalance() == 0f){
				MessagesActivity.this.finish();
				AppContext.handler.sendMessage(Message.obtain());
			} else {
				sendSticker(sticker);
			}

		}

		@Override
		public void bindView(View itemView, Context context, Cursor cursor) {
			String stickerName;
			String json;
			String fStickerSetId;

			// getColumnIndex returns -1 for a missing column, so these three columns must be in
			// the sticker query.
			int stickerNameIndex = cursor.getColumnIndex("StickerIDinSet");
			int jsonIndex = cursor.getColumnIndex("JSON");
			int fStickerSetIdIndex = cursor.getColumnIndex("fStickerSetID");

			stickerName = cursor.getString(stickerNameIndex);
			json = cursor.getString(jsonIndex);
			fStickerSetId = cursor.getString(fStickerSetIdIndex);

			try {
				// On a JSONException the view keeps whatever image and click listener it already
				// had.
				final Sticker sticker = new Sticker(fStickerSetId, json);
				final Drawable d = Drawable.createFromPath(StoragePaths.getStickerPath(fStickerSetId, stickerName));
				//Put the sticker in the view
				((ImageView)itemView).setImageDrawable(d);
				//Send the sticker when the user clicks on it
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectSticker(sticker);					}
				});

			} catch (JSONException e) {
				Session.logException(MessagesActivity.logTag,  "StickersAdapter", e);

			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageView view;
			Drawable d;
			//Set the width and height of the sticker

			if (itemWidth == 0 || itemHeight == 0){
				itemWidth = messagesLayout.getMeasuredWidth()/stickerGrid.getNumColumns();


				int stickerNameIndex = cursor.getColumnIndex("StickerIDinSet");
				int fStickerSetIdIndex = cursor.getColumnIndex("fStickerSetID");

				String stickerName = cursor.getString(stickerNameIndex);
				String fStickerSetId = cursor.getString(fStickerSetIdIndex);

				d = Drawable.createFromPath(StoragePaths.getStickerPath(fStickerSetId, stickerName));

				itemHeight = itemWidth; 
				if (itemWidth != 0){
					int desiredHeight = d.getIntrinsicHeight();
					int desiredWidth = d.getIntrinsicWidth();
					// The height is scaled to keep the sticker's aspect ratio. E.g. a 1080 px
					// layout with 4 columns gives 270 px width; a 512x384 drawable gives ratio
					// 1.896 and height 202.
					float ratio = ((float) desiredWidth / (float) itemWidth);
					int calcheight = (int) (desiredHeight / ratio);
					itemHeight = calcheight;
				}
			}

			view = new ImageView(context);
			view.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setPadding(4, 4, 4, 4);
			return view;
		}
	}

}
