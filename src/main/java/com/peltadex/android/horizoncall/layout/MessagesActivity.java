/*
 * Runs the conversation screen for one number or group. onCreate inflates the layout, and
 * CreateView stores every widget in a static field and attaches its listeners. onResume then
 * settles the contact number, reloads the rows through PopulateList and sets up the send bar for
 * the pending start type. Each outgoing text, attachment, location or voicemail is first written
 * to the Messages table through Session.WriteMessageToDb, and an uploader task is then started
 * with the new row id. MessagesAdapter draws each cursor row by Type and Direction and sends taps
 * back to static helpers such as PlayVoicemail, SendVoicemail and UpdateScreen. Views, database
 * handles, the player, the recorder and ContactUserext are static, so nested tasks reach them
 * without an instance and act on the latest activity's views.
 */
package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.Direction;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncall.support.GroupMembersAdapter;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncall.support.StartType;
import com.peltadex.android.horizoncall.uploader.AbstractUploader;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import java.util.ArrayList;
import java.util.List;
import android.annotation.SuppressLint;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListAdapter;
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Debug;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import java.io.File;
import java.net.URLConnection;
import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.DocumentsContract;
import android.view.Display;
import android.widget.Toast;
import com.peltadex.android.horizoncall.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncall.support.Convert;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import android.database.MergeCursor;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.notifications.BaseNotification;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.support.PhoneModel;
import android.hardware.SensorEvent;
import android.support.v4.content.Loader;
import com.peltadex.android.horizoncall.asynctaskmessaging.SMSUploaderMessaging;
import com.peltadex.android.horizoncall.asynctaskmessaging.VoicemailUploaderMessaging;
import com.peltadex.android.horizoncall.support.FileSystem;
import com.peltadex.android.horizoncall.support.UserLastSeen;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncall.voicemail.VoicemailType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;
import com.peltadex.android.horizoncall.asynctask.CheckIfRegisteredTask;
import com.peltadex.android.horizoncall.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncall.dialogs.AlertDialogMenu;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.text.ClipboardManager;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.webkit.MimeTypeMap;
import com.peltadex.android.horizoncall.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncall.asynctask.DownloadTask;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncall.support.ButtonMenuItem;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.ConfigureView;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncall.voicemail.VoicemailRecorder;

/**
 * Screen for one conversation. Views, animations and conversation state are held in static fields,
 * so every instance shares them, and each call to CreateView replaces them with views from the
 * latest layout.
 *
 * Conversation screen for one contact: it takes picture, video, file and location attachments and
 * writes each outgoing message to the database before its upload starts.
 *
 * Conversation screen for one contact or group. Nearly all of its state lives in static fields, so
 * it is shared by every instance and outlives a single activity. The static database helpers below
 * all reuse the same appDb and sqlDb fields, and each one opens and closes them itself.
 *
 * Activity that lists the messages of one conversation. The static fields below are shared with
 * the nested MessagesAdapter and are read each time a row is drawn.
 */
public class MessagesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener

{
	
	/**
	 * SetGroupMembers and DisplayGroupMembers use this reference, so it must be set before a group
	 * member update arrives.
	 *
     * Static, so it always refers to the most recently created instance. The views and texts below
     * are shared by every instance in the same way.
	 *
	 * Inside MessagesAdapter the name activity resolves to the adapter's own instance field, not
	 * to this static one.
	 */
	protected static MessagesActivity activity = null;
	private static final String logTag = MessagesActivity.class.getName();
	/**
	 * Assigned in onResume from the application context. ToggleLoudspeaker, PlayVoicemail and the
	 * loudspeaker buttons in message rows read its speakerphone state, and onPause switches its
	 * mode back on some phone models.
	 */
	protected static AudioManager audioManager = null;
	protected static Button buttonBack;
	protected static Button buttonShowMenu;
	protected static Button buttonClearSearch;
	/**
	 * Its text watcher passes every keystroke to SetContactUserext and then PopulateList, so
	 * typing in it changes the conversation shown. ChristenConversation and SendMessage treat an
	 * empty value as "no recipient chosen yet".
	 */
	protected static EditText editTextFilterContact = null;
	protected static Button buttonGroupOptions;
	protected static Button buttonLeaveGroup;
	protected static Button buttonInviteToGroup;
	protected static TextView textViewInviteToGroup;
	protected static TextView textViewMessagesNumber;
	/**
	 * SetLastSeen writes either a relative time or AppStrings.Text_Never here.
	 */
	protected static TextView textViewLastSeen = null;
	/**
	 * Starts a registration check for the contact when clicked.
	 * MessagesActivityCheckIfRegisteredTask spins it while the check runs, and ShowOnline or
	 * ShowOffline set its look afterwards.
	 */
	protected static Button buttonRefreshStatus = null;
	protected static Button buttonDownloadMessage;
	protected static Button buttonMenu;
	protected static LinearLayout linearLayoutGroupMenu;
	protected static LinearLayout linearLayoutInviteToGroup;
	protected static LinearLayout linearLayoutFloatingMenu;
	/**
	 * CreateView shows it through ShowSendMessage or ShowSendSMS. onResume disables it for numbers
	 * that cannot be replied to.
	 */
	protected static LinearLayout linearLayoutSendBar = null;
	/**
	 * Its touch listener sends on finger release. SetButtonIcon sets its background.
	 */
	protected static LinearLayout linearLayoutSendButton;
	/**
	 * A non-null tag holds the path of the video waiting to be sent. UploadVideo returns at once
	 * when the tag is null, and IsSendVoicemail counts a set tag as pending content.
	 */
	protected static ImageView imageViewSendVideo = null;
	/**
	 * A non-null tag holds the path of the picture waiting to be sent. SetUploadPicture sets it,
	 * UploadPicture reads it, and ClearUploadImage or a tap on the preview clears it.
	 */
	protected static ImageView imageViewSendPicture = null;
	protected static LinearLayout linearLayoutFilter;
	protected static ImageView imageViewIconLoudspeaker;
	protected static TextView textViewOptionLoudspeaker;

	/**
	 * Rebuilt by DisplayGroupMembers each time a member list arrives, from the static groupMembers
	 * list.
	 */
	protected static GroupMembersAdapter groupMembersAdapter;

	/**
	 * Its adapter is set to null when the group menu closes, so the list falls back to the loading
	 * empty view that CreateView set until members arrive again.
	 */
	protected static PatchedExpandableListView expandableListGroupMembers;
	/**
	 * PopulateList replaces it on every reload and closes the previous adapter's cursor first, so
	 * a cursor taken from an old adapter must not be used after a reload.
	 */
	protected static MessagesAdapter messagesAdapter;
	/**
	 * Besides showing rows, it is the queue the uploaders and the recorder post to, and the
	 * visible range the player and recorder use to find their row.
	 */
	protected static ListView listViewMessages = null;
	/**
	 * Its text is the outgoing message. onPause stores it in SavedMessage, SMS mode recounts parts
	 * on each change, and an empty box with no attachment turns the send action into voicemail
	 * recording.
	 */
	protected static EditTextWithDelete editTextMessage = null;
	
	/**
	 * Loaded in CreateView. SetLoudspeakerIcon puts one of the two drawables on the loudspeaker
	 * option icon.
	 */
	protected static Drawable drawableLoudspeakerOff;
	/** Drawables used for changing the loudspeaker button */
	protected static Drawable drawableLoudspeakerOn;
	protected static RelativeLayout relativeLayoutBack;
	protected static TextView textViewContactNumber;
	protected static TextView textViewContactName = null;
	protected static EditText editTextFilter;
	protected static FrameLayout frameLayoutBackground;
	protected static ImageView imageViewBackground;
	protected static LinearLayout linearLayoutContactInfo = null;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static LinearLayout linearLayoutMessages = null;
	protected static ScrollView linearLayoutMessagingOptions;
	protected static ImageButton imageButtonCall;
	protected static ImageView imageViewMessageContact = null;
	protected static LinearLayout linearLayoutOptionDeleteMessages;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionCall = null;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	/**
	 * onResume hides this row whatever the SMS support; only the checkbox state differs between
	 * the two cases.
	 */
	protected static LinearLayout linearLayoutSendSMS;
	/** SMS part of message string */
	protected static CheckBox checkBoxSendSMS = null;
	/**
	 * Shows the character count followed by the SMS part count in brackets, and is visible only in
	 * SMS mode.
	 */
	protected static TextView textViewSMSCount = null;
	protected static TextView textViewCharge;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static TextView textViewSendSMSText;
	/**
	 * A non-null tag holds the path of the file waiting to be sent, and the text shows its file
	 * name. UploadFile reads the path, and a tap on the view clears it.
	 */
	protected static TextView textViewSendAttachment = null;

	/**
	 * Draft kept across pauses. onPause stores the message box text here, and onResume puts it
	 * back unless it is empty or equal to Text_No_Reply, which is what the box shows for
	 * conversations that cannot be replied to.
	 */
	protected static String SavedMessage;

	/** Codes for calling other activities */
	protected static final int ACTION_TAKE_PICTURE = 11001;
	/**
	 * onActivityResult picks the branch to run by comparing the request code with these constants.
	 * A code that matches none of them is ignored.
	 */
	protected static final int ACTION_SELECT_PICTURE = 11002;
	protected static final int ACTION_GET_MAP_LOCATION = 11003;
	protected static final int ACTION_TAKE_VIDEO = 11004;
	protected static final int ACTION_SELECT_VIDEO = 11005;
	protected static final int ACTION_PICK_FILE = 11006;
	protected static final int ACTION_SELECT_BACKGROUND = 11007;

	/**
	 * Per-instance buttons of the floating send menu, bound in CreateView. Unlike most views here
	 * they are not static.
	 */
	protected ImageButton buttonOptionCamera;
	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionAdd;
	protected ImageButton buttonOptionVideo;
	protected ImageButton buttonOptionVideoGallery;
	protected ImageButton buttonOptionMessage;
	protected ImageButton buttonOptionSMS;
	protected ImageButton buttonOptionVoicemail;
	protected ImageButton buttonOptionSendFile;

	protected Uri capturedVideoURI;
	/**
	 * Built in onCreate with a listener whose callbacks all return false or do nothing.
	 */
	protected GestureDetector gestureDector;
	/**
	 * Looked up in onResume. onSensorChanged reads its maximum range and resolution to decide when
	 * the screen turns off.
	 */
	protected Sensor proximitySensor;
	/**
	 * onResume registers this activity with it for proximity events, and onPause unregisters it.
	 */
	protected SensorManager sensorManager;

	/** Maximum number of pixels before scaling a large image. */
	protected static final int MAX_IMAGE_PIXEL_WIDTH = 320;

	/** Maximum number of pixels to display for a large image preview in a message to send. */
	protected static final int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;

	/**
	 * Loaded from resources in onCreate. They are static so MessagesAdapter rows and dialogs can
	 * use them without an activity reference.
	 */
	protected static String Text_No_Reply;
	protected static String Text_Copy_Text;
	protected static String Text_Forward;
	protected static String Text_Delete;
	protected static String Text_Cancel;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Text_Select_File;
	protected static String Error_Not_Found;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Send_Credit_To;
	protected static String Text_Units;
	protected static String Text_Delete_Message;

	/**
	 * Resolved from colour resources in onCreate. ColourWhite starts at 0, so any use before
	 * onCreate gets that value.
	 */
	protected static int ColourBlack;
	protected static int ColourWhite = 0;
	protected static int ColourBlue;
	protected static int ColourLightBlue = 0;
	protected static int ColourLightGrey;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreenDark;
	protected static int ColourStatusGreyDark;
	
	/** Animations */
	protected static Animation AnimShowUserOptions;
	protected static Animation AnimHideUserOptions;
	protected static Animation AnimShowSearch;
	protected static Animation AnimHideSearch;
	protected static Animation AnimHideSearchUp;
	protected static final String from = "";
	protected static final String AdFrom = "Generic Advertiser";
	protected static final String AdText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Pellentesque porttitor libero ut leo tristique porttitor. Sed consequat at augue et laoreet. Nullam consequat posuere porttitor. Sed consectetur pulvinar risus nec pellentesque. Integer convallis convallis velit, ut porttitor arcu sagittis in. Fusce fermentum odio vel arcu mattis tincidunt vel id eros. Donec vitae ante tempus, volutpat ex eu, congue leo. Nulla blandit lacus vitae fermentum aliquet. Donec at ultricies leo. Nulla ut orci quis mauris aliquam tempus vel sit amet orci. Vestibulum elementum libero non ligula molestie tincidunt. Curabitur eu sagittis velit, eget ultrices nibh.";
	/**
	 * RecordVoicemail compares ContactUserext with this same value and sends recording to
	 * RecordAdvert. onResume leaves send enabled for it even though it begins with the no-reply
	 * prefix.
	 */
	public static final String AdvertNumber = "00999123";
	/**
	 * SetContactUserext turns this value into the empty string, which PopulateList and onResume
	 * treat as the anonymous conversation.
	 */
	protected static final String ANONYMOUS_CONVERSATION = "00";

	/**
	 * onSaveInstanceState writes under EXTRA_CONTACT_USEREXT and SAVE_FILENAME, and onCreate reads
	 * the same literal strings back.
	 */
	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	protected static final String SAVE_USEREXT = "SAVE_USEREXT";
	protected static final String SAVE_FILENAME = "SAVE_FILENAME";

	/**
	 * Intent extras read by onResume. onPause writes the current number back under ARG_USEREXT, so
	 * resuming the same intent reopens the same conversation.
	 */
	public static final String ARG_USEREXT = "ARG_USEREXT";
	public static final String ARG_FILENAME = "ARG_FILENAME";
	public static final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";
	
	/**
	 * Replaced as a whole by SetGroupMembers, then wrapped by a new GroupMembersAdapter in
	 * DisplayGroupMembers.
	 */
	protected static List<GroupMember> groupMembers = new ArrayList<GroupMember>();
	
	private boolean checkedUserext = false;

	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean IsHidden = false;

	/**
	 * Created by the GetGroupMembers task constructor, shown in its onPreExecute, and dismissed by
	 * SetGroupMembers when the matching member list arrives.
	 */
	protected static ProgressDialog showGroupProgressDialog = null;
	protected static AppDb db;

	protected static Cursor groupMembersCursor = null;
	/**
	 * The current search constraint starts empty. PopulateList reuses it when the contact changes.
	 *
	 * Message filter passed to PopulateList on every onResume. An empty value matches every
	 * message that has text.
	 */
	protected static String constraint = "";
	/**
	 * Set by SetStartType before the screen opens. onResume reads it once through
	 * GetAndResetStartType, so the start action runs on only one resume.
	 */
	protected static StartType startType = StartType.NONE;
	/**
	 * Context menu titles. onContextItemSelected compares item titles with these fields using ==,
	 * so an item matches only when it was added with the same String object. onCreate and onResume
	 * replace some of these with localised strings.
	 */
	protected static String MENU_ITEM_CALL = "Call";
	protected static String MENU_ITEM_ADD_TO_CONTACTS = "AddtoContacts";
	protected static String MENU_ITEM_EDIT_CONTACT = "EditContact";
	protected static String MENU_ITEM_SEARCH = "Search";
	protected static String MENU_ITEM_LOUDSPEAKER = "Loudspeaker On/Off";
	protected static String MENU_ITEM_SET_BACKGROUND = "SetBackground";
	protected static String MENU_ITEM_CLEAR_MESSAGES = "ClearMessages";
	/**
	 * Set in onResume from GroupTextMessage.IsGroupMessage. It makes UploadMessage and
	 * HandleAnonymousMessage write GroupTextMessage rows, and makes DrawView show sender names and
	 * pictures on incoming rows.
	 */
	protected static boolean isGroupMessage = false;
	/**
	 * Cleared by ChristenConversation and SendMessage once a recipient is chosen. onResume shows
	 * the contact filter instead of the contact header while it is set or the number is empty.
	 */
	protected static boolean isAnonymousConversation = false;
	/**
	 * Shown in place of the contact header while no recipient is set. ChristenConversation hides
	 * it once a name or number has been typed.
	 */
	protected static AbbeyContactFilter abbeyContactFilter = null;

	/** Rotation animation settings */
	protected float ROTATE_FROM = 0.0f;
	/**
	 * 5 × 360 = 1800 degrees, that is five full turns.
	 */
	protected float ROTATE_TO = 5.0f * 360.0f;
	protected long ANIMATION_DURATION = 1000; // ms
	/**
	 * Five full turns, from 0 to 1800 degrees, around the centre of the view.
	 *
	 * The refresh button rotates about its own centre, with the pivot at half its width and half
	 * its height.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * Retrieves the number which identifies the user with this contact
	 * 
	 * @return the contact's userext
	 */
	public static String GetContactUserext() {
		return ContactUserext;
	}

	public static void SetIsAnonymous(boolean value) {
		isAnonymousConversation = value;
	}

	public static void SetStartType(StartType type) {
		startType = type;
	}

	/** Returns the stored start type and resets it to NONE. */
	public static StartType GetAndResetStartType() {
		// Reading and clearing in one call means a later onResume sees NONE and takes the switch's
		// default branch.
		StartType storedType = startType;
		startType = StartType.NONE;
		return storedType;
	}

	/**
	 * The userext of the contact who we are sending messages to
	 *
	 * DrawView hands this number to every click handler as the conversation number, whoever sent
	 * the row.
	 */
	// Who we are talking to?
	protected static String ContactUserext = null;
	
	/**
	 * Normalises and stores the conversation number. An empty value or "00" both become the empty
	 * string, which marks the anonymous conversation. A single leading # becomes +, so "#4412" is
	 * stored as "+4412" before the dialling rules, while "##4412" keeps its hashes. A null
	 * argument throws instead of clearing the field.
	 */
	public static void SetContactUserext(String userext) throws IllegalArgumentException {
		if (userext == null) {
			throw new IllegalArgumentException("Userext cannot be null.");
		}
		
		if (userext.equalsIgnoreCase("") || userext.equals(ANONYMOUS_CONVERSATION)) {
			ContactUserext = "";
			
		} else {
			if (userext.startsWith("#") && !userext.startsWith("##")) {
				// replaceFirst takes a regular expression, but # has no special meaning in one, so
				// only the first # is replaced.
				userext = userext.replaceFirst("#", "+");
			}
			userext = ServerHub.callDetails.ApplyDiallingRules(userext);

			ContactUserext = userext;
		}
	}

	/**
	 * The id of this conversation
	 *
	 * Id of the Groups row for the open conversation. It stays -1 until PopulateList finds a
	 * matching group, and onPause reports unsent counts against it.
	 *
	 * -1 until a conversation is assigned; it is static and shared by every instance.
	 */
	public static long ConversationId = -1L;

	/**
	 * Shared by the static database helpers and by DisplayAdvert in the adapter. Each helper
	 * assigns a fresh AppDb and closes the handle in finally, so a handle taken from one helper
	 * must not be used once another helper has run.
	 */
	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;

	public static int unplayedVoicemails = -1;
	public static int newTextMessages = -1;

	/**
	 * At most one player and one recorder are tracked. CancelCurrentOnTouch stops whichever is
	 * running, and most user actions call it first, so a tap during playback or recording only
	 * stops it.
	 */
	protected static VoicemailPlayerMessaging player = null;
	protected static VoicemailRecorderMessaging recorder = null;

	/** The message row tapped last in MessagesAdapter, and its text. */
	protected static int openMessageId = -1;
	protected static String openMessageType = null;

	/** Used for voicemail recording */
	protected static long newVoicemailRowId = -1;
	protected static String newVoicemailFilename = null;

	/**
	 * Hold-to-record handshake. The voicemail button's ACTION_DOWN clears it, a long press that
	 * starts a recording sets it, and ACTION_UP sends the recording only while it is set. A plain
	 * tap therefore records without auto-sending.
	 */
	protected static boolean isAutoSend = true;
	/**
	 * Debounces the search box. Filter removes any pending FILTER_TEXT_CHANGED message and posts a
	 * new one after Session.TypingWait, so handleMessage runs once typing pauses. The no-argument
	 * Handler uses the looper of the thread that first loads this class.
	 */
	protected static final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Reads the box again instead of using the message payload, and stores the text as the
			// shared constraint so later UpdateScreen reloads keep the filter.
			constraint = editTextFilter.getText().toString();
			PopulateList(constraint);
		}
	};

	/**
	 * The text uploader created by UploadMessage. The runnable posted there reads this field when
	 * it runs, so it executes whatever uploader is stored at that moment.
	 */
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	protected LruCache<String, Bitmap> imageCache;
	
	/** Name to use when saving a new image from the camera. */
	String newImageSaveFileName = null;

	/** Clears the recent calls table when the positive button is pressed. */
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int response) {
			switch (response) {
			case DialogInterface.BUTTON_POSITIVE:
				appDb = new AppDb();
				appDb.getWritableDatabase().delete("Recent_Calls", null, null);
				PopulateList(constraint);
				break;
			default:
				break;
			}
		}
	};

    /**
     * toggleSoftInputFromWindow flips the keyboard state, so calling this while the keyboard is up
     * hides it. ShowSendMessage and ShowSendSMSWithKeyBoard call it only when the message box has
     * no focus. It also closes the options panel.
     */
    protected void ShowKeyboard()
    {
	   	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	   	imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		HideMessagingOptions();
    }

    protected void HideKeyboard()
    {
	  	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  	manager.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);      	
    }
    
    /**
     * Closes the top-most layer first. An open search bar is closed by ToggleShowSearch, which
     * returns false when closing, so that press does nothing else. Otherwise the options panel
     * closes, then the group menu, and only when neither is open does it hide the keyboard and
     * finish.
     */
    protected void BackPressed()
    {
    	if(linearLayoutFilter.getVisibility() != View.VISIBLE || ToggleShowSearch())
    	{
    		if(linearLayoutMessagingOptions.getVisibility()==View.VISIBLE)
    		{
    			linearLayoutMessagingOptions.setVisibility(View.GONE);
    		}
    		else
    		if(linearLayoutGroupMenu.getVisibility()==View.VISIBLE)
    		{
    			linearLayoutGroupMenu.setVisibility(View.GONE);
    		}
    		else
    		{
    			HideKeyboard();
    			finish();
    		}
    	}
 
    }
    
	@Override
	public void onBackPressed() {
    	BackPressed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs the event and leaves handling to the base class. The gesture overlay callbacks
		// below likewise only log.
		Session.logMessage(logTag, "onTouchEvent: " + event);
		return super.onTouchEvent(event);
	}
	

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureStarted: " + event);
		
	}
	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGesture: " + event);
		
	}
	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureEnded: " + event);
		
	}
	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		Session.logMessage(logTag, "onGestureCancelled: " + event);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the contact number and the pending camera file name survive recreation. Other state
		// lives in static fields and is not saved here.
		outState.putString(EXTRA_CONTACT_USEREXT, ContactUserext);
		outState.putString(SAVE_FILENAME, newImageSaveFileName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uploader for the group member request that shows a wait dialog while it runs. The dialog is
	 * kept in the static showGroupProgressDialog so SetGroupMembers can close it when the member
	 * list arrives.
	 */
	protected class GetGroupMembers extends DataMessageUploader
	{
		public GetGroupMembers(Activity activity, DbMessage dbMessage) {
			super(activity, dbMessage);
			
			// Created in the constructor but shown only in onPreExecute.
			showGroupProgressDialog = new ProgressDialog(activity);
			showGroupProgressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
			showGroupProgressDialog.setIndeterminate(true);
		
		}
		
		@Override
		protected void onPreExecute(){
			
			super.onPreExecute();
			if(showGroupProgressDialog != null)
				showGroupProgressDialog.show();
			
		}
	}
	
	/**
	 * Builds a GroupMessage with code 0x05 and no number list and attaches it to a
	 * GROUP_MANAGEMENT DbMessage for the current conversation. It then executes the uploader. The
	 * reply reaches the screen later through SetGroupMembers, and any exception here is logged and
	 * swallowed.
	 */
	protected void GetGroupMembers() {
		try {
			DbMessage getMembers;
			GetGroupMembers groupMembersgetter;
			GroupMessage groupMessage = new GroupMessage((byte) 0x05, null);

			getMembers = new DbMessage(ContactUserext, 1,
					"", MessageType.GROUP_MANAGEMENT, null, 255, false, null, null);
			groupMembersgetter = new GetGroupMembers(MessagesActivity.this, getMembers);
			groupMembersgetter.AttachGroupMessage(groupMessage);
			groupMembersgetter.Execute();
			
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}

	/**
	 * Checks if the given group number belongs to the current conversation
	 * and, if so, updates and displays the group member details
	 * 
	 * @param userext
	 * @param groupMembersUpdate
	 */
	public static void SetGroupMembers(String userext, List<GroupMember> groupMembersUpdate) {
		
		// Adds a "00" prefix to the incoming group number before comparing, so an update for
		// "1234" matches a conversation stored as "001234". Updates for other conversations are
		// ignored, and the dialog stays open for them.
		userext = "00"+userext;

		if (userext.equalsIgnoreCase(ContactUserext)) {
			// show group members;
			groupMembers = groupMembersUpdate;
			
			// The list change is posted to the activity's UI thread, so callers may be on a
			// background thread. The static activity must be set, which onCreate does.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DisplayGroupMembers();
				}				
			});
			
			if(showGroupProgressDialog != null)
			{
				if(showGroupProgressDialog.isShowing())
				{
					showGroupProgressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Only sets the text; no sizing is done.
	 */
	public static void AutoScaleTextViewTextToHeight(TextView textView, String text) {
		textView.setText(text);
	}

	/**
	 * Builds a new adapter from groupMembers each time, rather than updating the old one, and logs
	 * any failure instead of throwing.
	 */
	protected static void DisplayGroupMembers() {
		try
		{
			groupMembersAdapter = new GroupMembersAdapter(activity,groupMembers);
	
			expandableListGroupMembers.setAdapter(groupMembersAdapter);
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				
				// Stored in the listener: the group expanded last. Expanding a different group
				// collapses that one first, so at most one member stays open. It starts at -1.
				int previousGroup = -1;
				
				@Override
				public void onGroupExpand(int groupPosition) {
					if(previousGroup !=groupPosition)
					{
						expandableListGroupMembers.collapseGroup(previousGroup);
					}
					previousGroup = groupPosition;
				}
			});
			
			groupMembersAdapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members",ex);
		}

	}

	/**
	 * Rounds to nearest by adding 0.5 before truncating. For example, 15 dips at density 2.0 gives
	 * 30, and 1 dip at density 1.5 gives (int)2.0 = 2.
	 */
	public int GetPixelsFromDips(float dips)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int)(dips * scale + 0.5f);
	}

	/**
	 * AlertDialog to show if the user wishes to delete messages
	 */
	protected class AlertDialogDelete extends AlertDialogConfirmCancel {
		/**
		 * Constructor
		 * 
		 * @param activity
		 *            The activity which the dialog should be associated with
		 * @param title
		 *            The title of the dialog
		 * @param message
		 *            The main message text of the dialog
		 */
		public AlertDialogDelete(Activity activity, String title, String message) {
			super(activity, title, message);
		}

		/**
		 * On confirm, delete the messages
		 */
		@Override
		public void Confirm() {
			super.Confirm();
			// The base confirm runs first; ClearMessages then deletes the rows and reloads the
			// list.
			ClearMessages();
		}
	}

	/**
	 * Must run before onResume or any static helper that touches the views, because it fills the
	 * static view fields from the given root. Re-running it points every static field at the new
	 * layout. buttonRefreshStatus is the only view looked up again through the activity itself.
	 */
	@SuppressLint("NewApi")
	public void CreateView(View view) {

		/** Find GUI elements and store in variables */
		linearLayoutOptionTransfer = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionTransfer);
		linearLayoutMessagingOptions = (ScrollView) view
				.findViewById(R.id.linearLayoutMessagingOptions);
		linearLayoutOptionCall = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionCall);
		linearLayoutOptionAddContact = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionAddContact);
		linearLayoutOptionLoudspeaker = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionLoudspeaker);
		linearLayoutOptionSearch = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionSearch);
		linearLayoutOptionSetBackground = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionSetBackground);
		linearLayoutOptionRemoveBackground = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionRemoveBackground);
		linearLayoutOptionDeleteMessages = (LinearLayout) view
				.findViewById(R.id.linearLayoutOptionDeleteMessages);
		imageViewIconLoudspeaker = (ImageView) view
				.findViewById(R.id.imageViewIconLoudspeaker);
		textViewOptionLoudspeaker = (TextView) view
				.findViewById(R.id.textViewOptionLoudspeaker);
		linearLayoutMessages = (LinearLayout) view
				.findViewById(R.id.linearLayoutMessages);
		linearLayoutGroupMenu = (LinearLayout) view
				.findViewById(R.id.linearLayoutGroupMenu);
		expandableListGroupMembers = (PatchedExpandableListView) view
				.findViewById(R.id.expandableListGroupMembers);
		textViewContactName = (TextView) view
				.findViewById(R.id.textViewContactName);
		textViewContactNumber = (TextView) view
				.findViewById(R.id.textViewContactNumber);
		listViewMessages = (ListView) view.findViewById(R.id.listViewMessages);
		editTextMessage = (EditTextWithDelete) view
				.findViewById(R.id.editTextMessage);
		textViewMessagesNumber = (TextView) view
				.findViewById(R.id.textViewMessagesNumber);
		textViewCharge = (TextView) view.findViewById(R.id.textViewCharge);
		imageViewMessageContact = (ImageView) view
				.findViewById(R.id.imageViewMessageContact);
		frameLayoutBackground = (FrameLayout) view
				.findViewById(R.id.frameLayoutBackground);
		imageViewBackground = (ImageView) view
				.findViewById(R.id.imageViewBackground);
		buttonShowMenu = (Button) view.findViewById(R.id.buttonShowMenu);
		buttonGroupOptions = (Button) view.findViewById(R.id.buttonGroupOptions);
		relativeLayoutBack = (RelativeLayout) view.findViewById(R.id.relativeLayoutBack);
		relativeLayoutCheckContact = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutCheckContact);
		buttonBack = (Button) view.findViewById(R.id.buttonBack);
		imageButtonCall = (ImageButton) view.findViewById(R.id.imageButtonCall);
		buttonMenu = (Button) view.findViewById(R.id.buttonMenu);
		buttonRefreshStatus = (Button) view
				.findViewById(R.id.buttonRefreshStatus);
		textViewLastSeen = (TextView) view
				.findViewById(R.id.textViewLastSeen);
		buttonLeaveGroup = (Button) view
				.findViewById(R.id.buttonLeaveGroup);
		linearLayoutInviteToGroup = (LinearLayout) view
				.findViewById(R.id.linearLayoutInviteToGroup);
		buttonInviteToGroup = (Button) view
				.findViewById(R.id.buttonInviteToGroup);
		textViewInviteToGroup = (TextView) view
				.findViewById(R.id.textViewInviteToGroup);
		linearLayoutSendBar = (LinearLayout) view
				.findViewById(R.id.linearLayoutSendBar);
		linearLayoutSendButton = (LinearLayout) view
				.findViewById(R.id.linearLayoutSendButton);
		linearLayoutContactInfo = (LinearLayout) view
				.findViewById(R.id.linearLayoutContactInfo);
		abbeyContactFilter = (AbbeyContactFilter) view
				.findViewById(R.id.viewAbbeyContactFilter);
		editTextFilterContact = (EditText) view
				.findViewById(R.id.editTextFilterContact);
		imageViewSendPicture = (ImageView) view
				.findViewById(R.id.imageViewSendPicture);
		imageViewSendVideo = (ImageView) view
				.findViewById(R.id.imageViewSendVideo);
		textViewSendAttachment = (TextView) view
				.findViewById(R.id.textViewSendAttachment);
		linearLayoutFloatingMenu = (LinearLayout) view
				.findViewById(R.id.linearLayoutFloatingMenu);
		linearLayoutSendSMS = (LinearLayout) view
				.findViewById(R.id.linearLayoutSendSMS);
		checkBoxSendSMS = (CheckBox) view
				.findViewById(R.id.checkBoxSendSMS);
		textViewSendSMSText = (TextView) view
				.findViewById(R.id.textViewSendSMSText);
		textViewSMSCount = (TextView) view
				.findViewById(R.id.textViewSMSCount);
		buttonOptionMessage = (ImageButton) view
				.findViewById(R.id.buttonOptionMessage);
		buttonOptionSMS = (ImageButton) view
				.findViewById(R.id.buttonOptionSMS);
		buttonOptionVoicemail = (ImageButton) view
				.findViewById(R.id.buttonOptionVoicemail);
		buttonOptionCamera = (ImageButton) view
				.findViewById(R.id.buttonOptionCamera);
		buttonOptionVideo = (ImageButton) view
				.findViewById(R.id.buttonOptionVideo);
		buttonOptionGallery = (ImageButton) view
				.findViewById(R.id.buttonOptionGallery);
		buttonOptionVideoGallery = (ImageButton) view
				.findViewById(R.id.buttonOptionVideoGallery);
		buttonOptionLocation = (ImageButton) view
				.findViewById(R.id.buttonOptionLocation);
		buttonOptionSendFile = (ImageButton) view
				.findViewById(R.id.buttonOptionSendFile);
		buttonOptionAdd = (ImageButton) view
				.findViewById(R.id.buttonOptionAdd);

		// Sets the send button background once linearLayoutSendButton is bound. Text and
		// attachment changes call it again.
		SetButtonIcon();

		/** Set the indicator bounds and empty view of the group member list */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// The expand indicator sits at the right edge of the list. For example, with widthPixels
		// of 1080, GetPixelsFromDips(15.0f) returning 45 and GetPixelsFromDips(0.0f) returning 0,
		// the indicator spans 1035 to 1080. Older platforms only have the absolute setter, and
		// newer ones use the layout-direction-aware one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			expandableListGroupMembers.setIndicatorBounds(width
					- GetPixelsFromDips(15.0f), width - GetPixelsFromDips(0.0f));
		} else {
			expandableListGroupMembers.setIndicatorBoundsRelative(width
					- GetPixelsFromDips(15.0f), width - GetPixelsFromDips(0.0f));
		}
		// The loading layout is inflated into a throwaway LinearLayout and set as the list's empty
		// view, to show until member data fills the adapter.
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout EmptyView = (LinearLayout) layoutInflater.inflate(
				R.layout.loading_group_members, new LinearLayout(this));
		expandableListGroupMembers.setEmptyView(EmptyView);
		

		/** Find variables for the GUI */
		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		linearLayoutFilter = (LinearLayout) view
				.findViewById(R.id.linearLayoutFilter);

		// Each option in the panel acts and then closes the panel.
		linearLayoutOptionTransfer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendCredit();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CallContact(ContactUserext);
				HideMessagingOptions();
			}
		});

		linearLayoutOptionAddContact
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						SaveContact();
						HideMessagingOptions();
					}
				});

		linearLayoutOptionLoudspeaker
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ToggleLoudspeaker();
						HideMessagingOptions();
					}
				});

		linearLayoutOptionSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ToggleShowSearch();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionSetBackground
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						SetBackground();
						HideMessagingOptions();
					}
				});

		linearLayoutOptionRemoveBackground
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ClearBackground();
						imageViewBackground.setImageBitmap(null);
						HideMessagingOptions();
					}
				});

		linearLayoutOptionDeleteMessages
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog is owned by the static activity, the most recently created
						// instance.
						AlertDialogDelete dialogDelete = new AlertDialogDelete(
								activity, Text_Delete, Text_Delete_Message);
						dialogDelete.Show();
						HideMessagingOptions();
					}
				});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionCall.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				// Returning false leaves the event unconsumed, so the option's click listener
				// still runs after the colour change. The same holds for the other options' touch
				// listeners.
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionAddContact.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionLoudspeaker.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionSearch.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionSetBackground.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionRemoveBackground.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		/**
		 * Set this listener so that we can highlight differently if the user
		 * presses over it
		 */
		linearLayoutOptionDeleteMessages.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		buttonMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ToggleOptionsMenu();
			}
		});

		/** Load the animations */
		AnimShowSearch = AnimationUtils.loadAnimation(this,
				R.anim.show_search_up);
		AnimHideSearch = AnimationUtils.loadAnimation(this,
				R.anim.hide_search_down);
		AnimHideSearchUp = AnimationUtils.loadAnimation(this,
				R.anim.hide_search_up);
		AnimShowUserOptions = AnimationUtils.loadAnimation(this,
				R.anim.hide_user_options);
		AnimHideUserOptions = AnimationUtils.loadAnimation(this,
				R.anim.show_user_options);

		/** Load the drawables */
		drawableLoudspeakerOn = getResources().getDrawable(
				R.drawable.loudspeaker_on);
		drawableLoudspeakerOff = getResources().getDrawable(
				R.drawable.loudspeaker_off);

		// Replaces the value bound from the view argument above with a lookup in the activity's
		// own content, then starts it spinning at once.
		buttonRefreshStatus = (Button) findViewById(R.id.buttonRefreshStatus);
		buttonRefreshStatus.startAnimation(rotateAnimation);
		buttonRefreshStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Strips characters that would stop the number parsing as a Long. A value that
					// still fails, such as an empty result, is only logged and no check runs.
					String formattedUserext = Session
							.RemoveInvalidLongDigits(ContactUserext);
					Long userextLong = Long.valueOf(formattedUserext);
					MessagesActivityCheckIfRegisteredTask checkIsRegistered = new MessagesActivityCheckIfRegisteredTask(
							userextLong);
					checkIsRegistered.Execute();
				} catch (NumberFormatException ex) {
					Session.logMessage(logTag,
							"Userext was not a valid number", ex);
				}
			}
		});

		// A tap on the contact picture starts the same registration check as the refresh button.
		imageViewMessageContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String formattedUserext = Session
							.RemoveInvalidLongDigits(ContactUserext);
					Long userextLong = Long.valueOf(formattedUserext);
					MessagesActivityCheckIfRegisteredTask checkIsRegistered = new MessagesActivityCheckIfRegisteredTask(
							userextLong);
					checkIsRegistered.Execute();
				} catch (NumberFormatException ex) {
					Session.logMessage(logTag,
							"Userext was not a valid number", ex);
				}
			}
		});

		buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BackPressed();
			}
		});

		imageButtonCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CallContact(ContactUserext);
			}
		});

		relativeLayoutBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BackPressed();
			}
		});

		buttonLeaveGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowLeaveGroupDialog();
			}
		});
		
		// The invite row, its button and its label all open the same invite dialog.
		linearLayoutInviteToGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InviteToGroup();
			}
		});
		
		buttonInviteToGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InviteToGroup();
			}
		});
		
		textViewInviteToGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InviteToGroup();
			}
		});
		
		// Does nothing while a call is in progress. Otherwise it toggles the floating send menu
		// and hides the keyboard when the menu opens.
		buttonShowMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Session.IsCallInProgress()) {
					if (linearLayoutFloatingMenu.getVisibility() == View.VISIBLE) {
						linearLayoutFloatingMenu.setVisibility(View.GONE);
					} else {
						linearLayoutFloatingMenu.setVisibility(View.VISIBLE);
						HideKeyboard();
					}
				}
			}
		});
		
		// Closing also hides the options panel and drops the member adapter, so the list shows its
		// empty view the next time. Opening asks the server for the member list before showing the
		// menu.
		buttonGroupOptions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE) {
					linearLayoutGroupMenu.setVisibility(View.GONE);
					linearLayoutMessagingOptions.setVisibility(View.GONE);
					expandableListGroupMembers.setAdapter((ExpandableListAdapter) null);
				} else {
					GetGroupMembers();
					linearLayoutGroupMenu.setVisibility(View.VISIBLE);
				}
			}
		});

		editTextFilter
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Done closes the search bar. Returning false in both branches lets the
						// editor's default handling run too.
						switch (actionId) {
						case EditorInfo.IME_ACTION_DONE:
							ToggleShowSearch();
							return false;
						default:
							return false;
						}
					}
				});

		editTextFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {
				// Only schedules a delayed reload through messageHandler, so a burst of keystrokes
				// causes a single PopulateList.
				MessagesActivity.Filter();
			}
		});

		editTextFilterContact.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence newUserext, int arg1,
					int arg2, int arg3) {

				// Every keystroke re-targets the conversation. The typed text is normalised by
				// SetContactUserext and the list reloaded, so typing "00" turns into the empty
				// number and shows the anonymous conversation.
				String userext = newUserext.toString();
				SetContactUserext(userext);
				PopulateList(constraint);
			}
		});

		buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);

		buttonClearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editTextFilter.setText("");
			}
		});

		checkBoxSendSMS
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Re-counts unsent outgoing rows and stores them together with the new SMS
						// choice, keyed by the current ConversationId.
						int unsentMessages = GetUnsentMessagesCount();

						Session.UpdateChatUnsentMessages(ConversationId,
								unsentMessages, isChecked);
					}
				});

		editTextMessage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the initial press closes the panel and the floating menu. Returning false
				// lets the box still take focus and place the cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					HideMessagingOptions();
					ShowMenu(false);
				}
				return false;
			}
		});
		
		editTextMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The part count is refreshed only in SMS mode; in normal mode the count label is
				// hidden.
				if (checkBoxSendSMS.isChecked()) {
					SetSMSCount();
				}
				SetButtonIcon();
			}
		});

		editTextMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the keyboard visible while the box has focus; onPause sets the mode
					// back to hidden.
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					HideMessagingOptions();
					ShowMenu(false);
				}
			}
		});

		// This is a touch listener, not a click listener, and it returns true, so the send layout
		// consumes every touch it receives. Only the release (ACTION_UP) sends, so one tap sends
		// once. In voicemail mode it sends nothing, because recordings are sent from the voicemail
		// button.
		linearLayoutSendButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !IsSendVoicemail()) {
					SendMessage();
				}
				return true;
			}

		});

		// Returns false when the long press only stopped playback or recording. Otherwise, with an
		// empty box, no attachment and no call in progress, it starts a recording and sets
		// isAutoSend so that releasing the button sends it.
		buttonOptionVoicemail
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						boolean result = true;
						// The long press that stops something must not start a new recording in
						// the same gesture.
						if (CancelCurrentOnTouch()) {
							result = false;
						} else if (IsSendVoicemail()) {
							if (!Session.IsCallInProgress()) {
								RecordVoicemail(true);
								isAutoSend = true;
							}
						}

						return result;
					}
				});

		buttonOptionVoicemail.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = true;
				// Runs on every touch event, so any contact with the button collapses the floating
				// menu.
				MinimiseSendOptions();
				switch (event.getAction()) {
				// The return value is true only when this press stopped a running player or
				// recorder. That consumes the press, so no click or long click follows from it.
				case MotionEvent.ACTION_DOWN:
					isAutoSend = false;
					if (CancelCurrentOnTouch()) {
						result = true;
					} else {
						result = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Sends only a recording that the long press started in this gesture. The ids
					// are reset afterwards so a later release sends nothing twice.
					if (isAutoSend) {
						if ((newVoicemailFilename != null)
								&& (newVoicemailRowId != -1)) {
							CancelCurrentOnTouch();
							SendVoicemail(newVoicemailRowId);
							newVoicemailFilename = null;
							newVoicemailRowId = -1;
						}
					}
					break;
				default:
					break;
				}
				return result;
			}
		});

		buttonOptionMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MinimiseSendOptions();
				ShowKeyboard();
				ShowSendMessage(true);
			}
		});

		buttonOptionSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MinimiseSendOptions();
				ShowKeyboard();
				ShowSendSMSWithKeyBoard();
			}
		});

		// A short tap starts a recording without auto-send; it is sent later from the row's send
		// button.
		buttonOptionVoicemail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MinimiseSendOptions();
				RecordVoicemail(false);
			}
		});

		// The picker or capture screen is opened before the send bar is shown; results arrive in
		// onActivityResult.
		buttonOptionCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TakePicture();
				MinimiseSendOptions();
				ShowSendMessage(false);
			}
		});

		buttonOptionVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaptureVideo();
				MinimiseSendOptions();
				ShowSendMessage(false);
			}
		});

		buttonOptionGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectPicture();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});

		buttonOptionVideoGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectVideo();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});

		buttonOptionLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing true writes the location row and uploads it as soon as coordinates
				// arrive.
				SendLocation(true);
				ShowSendMessage(true);
				MinimiseSendOptions();
			}
		});

		buttonOptionSendFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PickFile();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});

		// Tapping a pending attachment preview removes it from the next send.
		imageViewSendPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClearUploadImage();
			}
		});

		imageViewSendVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClearUploadVideo();
			}
		});

		textViewSendAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClearUploadFile();
			}
		});

		// Returning false lets a long-click context menu still open if one is registered for this
		// view.
		linearLayoutContactInfo
				.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						CallContact(ContactUserext);
						return false;
					}
				});

		listViewMessages.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Session.logMessage(logTag, "onTouch: " + event);
				return false;
			}
		});

	}


	/**
	 * Static so the text watcher can call it. It only schedules work and does nothing before
	 * CreateView sets editTextFilter.
	 */
	public static void Filter() {

		try {
			if (editTextFilter != null) {
				// Restart the delayed filter so that it only runs once typing pauses
				Message msg = Message.obtain(messageHandler,
						Session.FILTER_TEXT_CHANGED, editTextFilter.getText()
						.toString());
				messageHandler.removeMessages(Session.FILTER_TEXT_CHANGED);
				messageHandler.sendMessageDelayed(msg,
						Session.TypingWait);
			}
		} catch (RuntimeException e) {
			// A RuntimeException here is logged as a call from a non-UI thread; any other
			// exception is logged separately.
			Session.logMessage(logTag,
					"Tried to filter the text and alter the view on a non-UI thread!",
					e);

		} catch (Exception e) {
			Session.logMessage(logTag, "Not the exception I was looking for...", e);
		}

	}

	/**
	 * Turns floating-menu options on from the user's data segment permissions: 3 or 4 for the
	 * camera, 5 for the gallery and 9 for files. If any of them was granted, it sets the menu's
	 * visibility and adds the location option. Nothing here turns an option off.
	 */
	protected void EnactPermissions(View view, FloatingMenu floatingMenu) {
		boolean dataPermission = false;
		if (ServerHub.userInfo.HasDataSegmentPermission(3)
				|| ServerHub.userInfo.HasDataSegmentPermission(4)) {
			floatingMenu.ShowCameraOption(true);
			dataPermission = true;
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(5)) {
			floatingMenu.ShowGalleryOption(true);
			dataPermission = true;
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(9)) {
			floatingMenu.ShowSendFileOption(true);
			dataPermission = true;
		}

		if (dataPermission) {
			floatingMenu.SetVisibility(view, false);
			floatingMenu.ShowLocationOption(true);
		}
	}

	/**
	 * ACTION_DOWN highlights the option and ACTION_UP restores white. Moves and cancels leave the
	 * colour as it is.
	 */
	protected void OptionPressChangeColour(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
			break;
		case MotionEvent.ACTION_UP:
			view.setBackgroundColor(Color.WHITE);
			break;
		default:
			break;
		}
	}

	public void ShowGroupMenu(boolean enabled) {
		if (enabled) {
			linearLayoutGroupMenu.setVisibility(View.VISIBLE);
		} else {
			linearLayoutGroupMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when it opened the bar. BackPressed relies on a false result meaning the
	 * press was spent on closing. Closing clears the filter text, and the text watcher then
	 * schedules a reload with an empty constraint. The animations come from MainActivity, not from
	 * this class's fields.
	 */
	public boolean ToggleShowSearch() {
		boolean opened = false;

		if (linearLayoutFilter.getVisibility() == View.GONE) {
			linearLayoutFilter.startAnimation(MainActivity.AnimShowSearch);
			linearLayoutFilter.setVisibility(View.VISIBLE);
			linearLayoutFilter.requestFocus();

			linearLayoutFloatingMenu.setVisibility(View.GONE);

			ShowKeyboard();

			opened = true;

		} else {
			linearLayoutFilter.startAnimation(MainActivity.AnimHideSearchUp);
			linearLayoutFilter.setVisibility(View.GONE);
			editTextFilter.setText("");

			linearLayoutFloatingMenu.setVisibility(View.VISIBLE);

		}

		return opened;
	}

	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean loudspeakerActive) {
		if (loudspeakerActive) {
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
			// API 16 added setBackground; older platforms use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOn);
			} else {
				imageViewIconLoudspeaker
				.setBackgroundDrawable(drawableLoudspeakerOn);
			}
		} else {
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_On);
			if (Build.VERSION.SDK_INT >= 16) {
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOff);
			} else {
				imageViewIconLoudspeaker
				.setBackgroundDrawable(drawableLoudspeakerOff);
			}

		}
	}

	/**
	 * Does nothing when audioManager has not been set. Otherwise it flips the speakerphone and the
	 * option icon together.
	 */
	protected void ToggleLoudspeaker() {
		if (audioManager != null) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
				SetLoudspeakerIcon(false);
			} else {
				audioManager.setSpeakerphoneOn(true);
				SetLoudspeakerIcon(true);
			}
		}

	}

	public static void HideGroupMenu() {
		linearLayoutGroupMenu.setVisibility(View.GONE);

	}

	protected static boolean IsMessagingOptionsVisible() {
		return linearLayoutMessagingOptions.getVisibility() == View.VISIBLE;
	}

	protected void ShowMessagingOptions() {
		linearLayoutMessagingOptions.setVisibility(View.VISIBLE);
		HideKeyboard();
	}

	protected static void HideMessagingOptions() {
		linearLayoutMessagingOptions.setVisibility(View.GONE);
	};

	public void ToggleOptionsMenu() {
		if (IsMessagingOptionsVisible()) {
			HideMessagingOptions();
		} else {
			ShowMessagingOptions();
		}

	}

	/**
	 * Counts characters and the parts SmsManager.divideMessage produces. For example, 200 GSM
	 * 7-bit characters split into 2 parts and show as "200 (2)".
	 */
	public void SetSMSCount() {
		String textMessage = editTextMessage.getText().toString();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> divisions = smsManager.divideMessage(textMessage);

		int parts = divisions.size();

		int characters = textMessage.length();

		textViewSMSCount.setText(characters + " (" + parts + ")");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Toggles the options panel in the layout instead of adding menu items, then returns the
		// base class result.
		ToggleOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_call) {
			CallContact(ContactUserext);
			handled = true;
		} else if (item.getItemId() == R.id.menu_addcontact) {
			SaveContact();
			handled = true;
		} else if (item.getItemId() == R.id.menu_loudspeaker) {
			// Flips the speakerphone state without changing the option icon.
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					audioManager.setSpeakerphoneOn(true);
				}
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_search) {
			ToggleShowSearch();
			handled = true;
		} else if (item.getItemId() == R.id.menu_setbackground) {
			SetBackground();
			handled = true;
		} else if (item.getItemId() == R.id.menu_removebackground) {
			ClearBackground();
			imageViewBackground.setImageBitmap(null);
			handled = true;
		} else if (item.getItemId() == R.id.menu_delete) {
			ClearMessages();
			handled = true;
		}

		// Returns false for ids not listed, without calling the base class.
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the contact info view gets items. Ids 0 to 3 follow the order of the titles.
		if (v.getId() == R.id.linearLayoutContactInfo) {

			int id = 0;

			String[] values = new String[] { MENU_ITEM_CALL,
					MENU_ITEM_ADD_TO_CONTACTS, MENU_ITEM_SEARCH,
					MENU_ITEM_CLEAR_MESSAGES };

			for (int i = 0; i < values.length; i++) {
				menu.add(Menu.NONE, id, i, values[i]);
				id++;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		if (item.getTitle() == MENU_ITEM_CALL) {
			CallContact(ContactUserext);
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS) {
			SaveContact();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_SEARCH) {
			ToggleShowSearch();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_SET_BACKGROUND) {
			SetBackground();
			handled = true;
		} else if (item.getTitle() == MENU_ITEM_CLEAR_MESSAGES) {
			ClearMessages();
			handled = true;
		}

		return handled;
	}

	/**
	 * The group menu is hidden and the keyboard dismissed while the dialog is up.
	 */
	protected void ShowLeaveGroupDialog() {
		AlertDialogLeaveGroup leaveGroup = new AlertDialogLeaveGroup(this, "",
				AppStrings.Text_Leave_Group);

		leaveGroup.SetCanCancel(true);

		leaveGroup.Show();

		ShowGroupMenu(false);
		HideKeyboard();
	}

	/**
	 * The keyboard is shown because the invite dialog takes a typed number.
	 */
	protected void InviteToGroup() {
		AlertDialogEntryInviteToGroup invite = new AlertDialogEntryInviteToGroup(
				this, "", AppStrings.Text_Invite_To_Group);

		invite.SetCanCancel(true);

		invite.Show();

		ShowGroupMenu(false);
		ShowKeyboard();
	}

	/**
	 * The dialog title is Text_Send_Credit_To followed by the contact's display name.
	 */
	public void SendCredit() {
		String displayName = Session.GetNameFromPhoneNumber(ContactUserext);

		AlertDialogEntryCreditTransfer transferCredit = new AlertDialogEntryCreditTransfer(
				this, "", Text_Send_Credit_To + displayName,
				ContactUserext);
		transferCredit.Show();

		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.toggleSoftInputFromWindow(
				editTextMessage.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Checks in order: logged in, call credit, then country code. PromptForCountryCode shows a
	 * prompt and returns true when no code is set, and in that case the call is not placed now.
	 */
	public void CallContact(String userext) {
		if (!Session.IsLoggedIn()) {
			MainActivity.ShowMessageError(MessagesActivity.this, MainActivity.Error_Login);
		} else if (ServerHub.userInfo.IsOutOfCallCredit()) {
			MainActivity.ShowMessageError(this, AppStrings.Error_Out_Of_Credit);
		} else {
			if (!PromptForCountryCode(userext)) {
				MainActivity.CreateCall(MessagesActivity.this,
						userext, true);
			}
		}

	}

	/**
	 * Opens the contact if one exists, or an insert form otherwise. The lookup first tries the
	 * stored number, then the number with its first "00" removed wherever it occurs; "0044100"
	 * becomes "44100".
	 */
	public void SaveContact() {
		Session.contactsChanged = true;

		Intent intent = null;
		long contactID = Session.GetContactIdFromPhoneNumber(ContactUserext);
		String ext = ContactUserext;

		// if we don't have this number try without the 00 at the start.
		if (contactID < 0) {
			ext = ext.replaceFirst("00", "");
			contactID = Session.GetContactIdFromPhoneNumber(ext);

		}

		if (contactID > -1) {
			intent = new Intent(Intent.ACTION_VIEW);
			Uri myContact = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI,
					String.valueOf(contactID));
			intent.setData(myContact);
		} else {
			intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.dir/contact");

			String insertExt = ContactUserext;
			// A leading 00 becomes + in the form, so "0044123" is offered as "+44123".
			if (ContactUserext.startsWith("00")) {
				insertExt = ContactUserext.replaceFirst("00", "+");
			}

			intent.putExtra(ContactsContract.Intents.Insert.PHONE, insertExt);
		}


		if (MainActivity.CanHandleIntent(intent)) {
			startActivity(intent);
		}

	}

	public static void SetMessageProfilePicture(Bitmap profileImage) {
		imageViewMessageContact.setImageBitmap(profileImage);
	}

	public void SetBackground() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Each picker stores the number in preferences before starting, so onActivityResult can
		// restore ContactUserext if the static field was lost meanwhile.
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Choose_Background);
			startActivityForResult(intentChooser, ACTION_SELECT_BACKGROUND);
		}
	}

	/**
	 * The login check runs after the id lookup; when logged out it returns without deleting, and
	 * finally still closes the handle. Otherwise every Messages row with that GroupID is removed,
	 * the new text and voicemail counters are zeroed, and the list reloads.
	 */
	public void ClearMessages() {
		try {
			long conversationID = Session
					.GetConversationId(ContactUserext);

			if (Session.IsLoggedIn() == false) {
				return;
			}

			appDb = new AppDb();
			sqlDb = appDb.getWritableDatabase();
			String sqlString = "DELETE FROM Messages WHERE GroupID="
					+ conversationID;

			sqlDb.execSQL(sqlString);

			Session.UpdateChatNewTextMessages(conversationID, 0);
			Session.UpdateChatNewVoicemails(conversationID, 0);

			UpdateScreen();
		} catch (Exception e) {
			Session.logMessage("Session", "DeleteChatFromDb Exception", e);
		} finally {
			if (sqlDb != null && sqlDb.isOpen()) {
				sqlDb.close();
			}
		}


	}

	public static boolean IsIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle the bare action with the default category.
		return list.size() > 0;
	}

	protected void TakePicture() {
		// The file name is kept in a field because the camera writes straight to DCIM under that
		// name, and onActivityResult needs it to find the picture.
		this.newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		if(newImageSaveFileName == null) {
			Session.logMessage(logTag, "null filename when creating file name!");
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
						newImageSaveFileName)));

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			startActivityForResult(intent, ACTION_TAKE_PICTURE);
		}
	}

	protected void SelectPicture() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Select_Image);
			startActivityForResult(intentChooser, ACTION_SELECT_PICTURE);
		}
	}

	protected void SelectVideo() {
		Intent intent = new Intent();

		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			Intent intentChooser = Intent.createChooser(intent,
					AppStrings.Text_Select_Video);
			startActivityForResult(intentChooser, ACTION_SELECT_VIDEO);
		}
	}

	/**
	 * Checks whether a buffer of the given size fits. It compares size plus the native heap in use
	 * plus a pad against Runtime.maxMemory. The pad is 10% of the maximum but at least 4 MiB.
	 */
	protected static boolean CheckArrayFitsInMemory(long size) {
		long heapAllocatedSize = Debug.getNativeHeapAllocatedSize();
		long runtimeMemorySize = Runtime.getRuntime().maxMemory();

		long pad = (long) Math.max(4194304, runtimeMemorySize * 0.10);

		// Example: maxMemory 67108864 gives a pad of 6710886. With a native heap of 20000000 and a
		// size of 5000000 the sum is 31710886, below the limit, so the check passes.
		if (size + heapAllocatedSize + pad >= runtimeMemorySize) {
			Session.logMessage(logTag, "!!! Out of Memory !!!");
			return false;
		} else {
			Session.logMessage(logTag, "HeapPad: " + pad + "   RequiredSize: " + size);
			Session.logMessage(logTag, "NativeHeap: " + heapAllocatedSize + "   MaxMemory: " + runtimeMemorySize);
			return true;
		}

	}

	protected void SendLocation(boolean sendNow) {
		MessagingFetchCoordinatesTask getLocationTask = new MessagingFetchCoordinatesTask(
				this, sendNow);
		getLocationTask.Execute(new String[0]);
	}

	/**
	 * Fetches coordinates and then acts on the result code: -1 asks the user to turn on location,
	 * 1 writes the location row, and 0 reports no data. Any other code does nothing.
	 */
	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask {

		protected boolean sendNow;

		public MessagingFetchCoordinatesTask(MessagesActivity msgActivity,
				boolean sendNow) {
			super(msgActivity);
			this.sendNow = sendNow;
		}

		@Override
		protected void onPostExecute(Integer result) {

			Cancel();

			if (result == -1) {
				// No providers active
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information,
						AppStrings.Text_Turn_On_GPS);
			} else if (result == 1) {
				// Success
				UploadGPSMessage(this.latitude, this.longitude, FetchCoordinatesTask.zoom,
						FetchCoordinatesTask.label, sendNow);

			} else if (result == 0) {
				// No data from GPS
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}

		}
	}

	protected void CaptureVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Asks the camera to stop at 512 × 1024 = 524288 bytes.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512 * 1024L);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent)) {
			startActivityForResult(intent, ACTION_TAKE_VIDEO);
		}
	}

	protected void PickFile() {
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("*/*");
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent)) {
			Intent chooseIntent = Intent.createChooser(pickIntent,
					AppStrings.Text_Select_File);

			startActivityForResult(chooseIntent, ACTION_PICK_FILE);
		}

	}

	/**
	 * Routes a shared file by the MIME type guessed from its name. JPEG and PNG files are decoded
	 * at 180 and previewed as a picture, MP4 as a video, and any other known type as a plain file.
	 * A name whose type cannot be guessed is ignored.
	 */
	protected void HandleSharedFile(String filename) {
		if (filename != null) {
			String mimeType = URLConnection.guessContentTypeFromName(filename);

			if (mimeType != null) {
				if (mimeType.equalsIgnoreCase("image/jpeg")) {
					Bitmap bitmap = DataMessageUploader.DecodeBitmap(filename,
							180);
					SetUploadPicture(bitmap, filename);
				} else if (mimeType.equalsIgnoreCase("image/png")) {
					Bitmap bitmap = DataMessageUploader.DecodeBitmap(filename,
							180);
					SetUploadPicture(bitmap, filename);
				} else if (mimeType.equalsIgnoreCase("video/mp4")) {
					// Video
					SetUploadVideo(filename);

				} else {
					SetUploadFile(filename);
				}
			}
		}
	}

	/**
	 * Returns the media store orientation of the named picture. It returns -2 when no name is
	 * given, the first positive orientation among matching rows, and -1 otherwise. It first blocks
	 * the calling thread for one second.
	 */
	protected int GetImageRotation(String fileName) {

		int rotate = 0;

		if (fileName == null) {
			rotate = -2;
			Session.logMessage(logTag, "No filename returned from the camera!");
			return rotate;
		} else {
			//try and wait a second so the image has saved.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Session.logMessage(logTag, "Sleep error", ex);
			}

		}

		// Got filename, look it up in the media store
		Cursor mediaCursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Images.ImageColumns.ORIENTATION,
						MediaStore.Images.ImageColumns.DISPLAY_NAME },
				MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
				new String[] { fileName },
				"date_added desc");

		// Rows are sorted newest first, and rows with orientation 0 are skipped, so an older entry
		// with a positive value can still be returned.
		if (mediaCursor != null && mediaCursor.getCount() != 0) {
			while (mediaCursor.moveToNext()) {
				rotate = mediaCursor.getInt(0);
				if (rotate > 0) {
					mediaCursor.close();
					return rotate;
				}
			}
		}
		if (mediaCursor != null) {
			mediaCursor.close();
		}
		// No positive orientation found
		rotate = -1;
		return rotate;
	}



    /**
     * Runs before onResume, so static fields may have been lost meanwhile. ContactUserext is
     * restored from the preference every picker stored before starting, and results are dropped
     * with an error when none was stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (ContactUserext == null) {
            String userext = Preferences.getString(Preference.ContactUserext);

            if (userext == null) {
                MainActivity.ShowMessageError(this, Error_Not_Found);
                return;
            }
            else {
                ContactUserext = userext;
            }
        }

        // Cancelled or failed results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            editTextMessage.setBackgroundColor(ColourWhite);

            // Take location
            if (requestCode == ACTION_GET_MAP_LOCATION) {
                editTextMessage.setText("LOCA");
            }
            // Capture image
            else if (requestCode == ACTION_TAKE_PICTURE) {

                if (newImageSaveFileName == null) {
                    Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The camera wrote to the EXTRA_OUTPUT file, so the saved name, not the result
                // intent, locates the picture.
                AddPictureToGallery(newImageSaveFileName);
            }
            // Select image
            else if (requestCode == ACTION_SELECT_PICTURE) {

                if (data != null) {
                    // The path is resolved in order: the content resolver lookup, then the raw URI
                    // path, then on KitKat and later a document id lookup that wins whenever it
                    // finds a path.
                    Uri selectedImageUri = data.getData();
                    String fileManagerString = selectedImageUri.getPath();
                    String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);

                    if (selectedImagePath == null)
                        selectedImagePath = fileManagerString;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)  {
                        String kitKatImagePath = GetKitKatPathFromURI(selectedImageUri);

                        if (kitKatImagePath != null)
                            selectedImagePath = kitKatImagePath;
                    }

                    Bitmap bitmap = DataMessageUploader.DecodeBitmap(selectedImagePath, 220);

                    SetUploadPicture(bitmap, selectedImagePath);
                }
            }
            // Capture video
            else if (requestCode == ACTION_TAKE_VIDEO) {
                if (data != null) {
                    Uri vid = data.getData();
                    String videoPath = Convert.GetFilePathFromURI(this, vid);

                    SetUploadVideo(videoPath);
                }
                else {
                    Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
                }
            }
            // Select video
            else if (requestCode == ACTION_SELECT_VIDEO) {
                Uri selectedVideoUri = data.getData();
                String fileManagerString = selectedVideoUri.getPath();
                String videoPath = Convert.GetFilePathFromURI(this, selectedVideoUri);

                if (videoPath == null)
                    videoPath = fileManagerString;

                SetUploadVideo(videoPath);
            }
            // Select file
            else if (requestCode == ACTION_PICK_FILE) {
                if (data != null) {
                    Uri file = data.getData();
                    String filePath = Convert.GetFilePathFromURI(this, file);

                    Session.logMessage(logTag, "FilePath: " + filePath);

                    // When no path can be resolved, the raw URI path is tried before a toast
                    // reports the name as invalid.
                    if (filePath != null) {
                        SetUploadFile(filePath);
                    }
                    else {
                        String alternateFilePath = data.getData().getPath();
                        Session.logMessage(logTag, "AlternateFilePath: " + alternateFilePath);

                        if (alternateFilePath != null) {
                            SetUploadFile(alternateFilePath);
                        }
                        else {
                            Session.logMessage(logTag, "Bad filepath.");
                            Toast.makeText(this,  "Invalid File Name", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, AppStrings.Error_Error + 1, Toast.LENGTH_SHORT).show();
                }
            }
            // Select conversation background
            else if (requestCode == ACTION_SELECT_BACKGROUND) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String fileManagerString = selectedImageUri.getPath();
                    String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);

                    if (selectedImagePath == null)
                        selectedImagePath = fileManagerString;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)  {
                        String kitKatImagePath = GetKitKatPathFromURI(selectedImageUri);

                        if (kitKatImagePath != null)
                            selectedImagePath = kitKatImagePath;
                    }

                    // Only stores the path as the conversation style. onResume reads it through
                    // GetBackground and applies it.
                    Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
                }
            }
        }
    }



    /**
     * The media scan broadcast adds the picture to the gallery. The picture is then previewed only
     * when the file size passes CheckArrayFitsInMemory, decoded at 180 and rotated upright.
     */
    public void AddPictureToGallery(String filename) {

        final String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/" + filename;

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        if (!CheckArrayFitsInMemory(f.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            Bitmap bitmap = DataMessageUploader.DecodeBitmap(filePath, 180);
            bitmap = CorrectRotatedBitmap(bitmap, filename);
            SetUploadPicture(bitmap, filePath);
        }
    }







    /**
     * Rotates the bitmap by a positive media store orientation and overwrites the DCIM file with a
     * quality 100 JPEG. A rotation of 90 turns a 180×120 bitmap into 120×180. Zero or negative
     * values return the bitmap unchanged.
     */
    protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename) {

        int rotation = GetImageRotation(filename);

        Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);

        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            final String filePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM) + "/" + filename;

            try {
                FileOutputStream out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception ex) {
                Session.logMessage(logTag, "Saving Bitmap Error", ex);
            }
        }

        return bitmap;
    }


    /**
     * Maps a document URI to a file path through the images table. A document id such as
     * "image:42" gives the row id "42". Non-document URIs, ids without a colon and missing rows
     * give null.
     */
    @TargetApi(19)
    public String GetKitKatPathFromURI(Uri uri) {
        String result = null;

        try {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
                cursor.close();
                return result;
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Loads the background image scaled down by a power of two. Scaling stops when either
     * dimension would fall below 320. It returns early when memory is short or the file cannot be
     * opened.
     */
    @SuppressLint("NewApi")
    protected void ApplyBackground(String filePath) {

        if(Build.VERSION.SDK_INT < 13) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
        }

        File source = new File(filePath);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, "Out of Memory");
            return;
        }

        int scale = 1;
        BitmapFactory.Options options;

        options = new BitmapFactory.Options();
        // The first decode only reads the image size.
        options.inJustDecodeBounds = true;

        try {
            FileInputStream boundsStream = new FileInputStream(filePath);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
        }
        catch (FileNotFoundException fnf) {
            return;
        }
        catch (IOException io) {
            Session.logMessage(logTag, "Close error", io);
        }

        // Example: 2000×1500 gives scale 2, then 4. Checking 2000/4/2 = 250 is below 320, so it
        // stops at 4 and decodes about 500×375.
        while (options.outWidth / scale / 2 >= 320 && options.outHeight / scale / 2 >= 320) {
            scale *= 2;
        }

        int imageWidth = options.outWidth / scale;
        int imageHeight = options.outHeight / scale;

        // A fresh Options object, so this second decode reads pixels with the chosen inSampleSize.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.outWidth = imageWidth;
        options.outHeight = imageHeight;

        Bitmap bitmap;

        bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

        if (bitmap != null)
            imageViewBackground.setImageBitmap(bitmap);
    }


    /********************************
     *  Upload Picture/Video/File   *
     ********************************/

    protected void SetUploadPicture(Bitmap bitmap, String path) {

        File source = new File(path);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            imageViewSendPicture.setVisibility(View.VISIBLE);
            imageViewSendPicture.setImageBitmap(bitmap);
            imageViewSendPicture.setTag(path);

            SetButtonIcon();
        }
    }

    /**
     * The preview is stretched to 240×240 whatever the video's aspect ratio.
     */
    protected void SetUploadVideo(String path) {
        File source = new File(path);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(videoPreview, 240, 240, false));
            imageViewSendVideo.setVisibility(View.VISIBLE);
            imageViewSendVideo.setTag(path);

            SetButtonIcon();
        }
    }

    /**
     * No memory check here; UploadFile checks the size when sending.
     */
    protected void SetUploadFile(String filePath) {
        File source = new File(filePath);

        textViewSendAttachment.setTag(filePath);
        textViewSendAttachment.setVisibility(View.VISIBLE);
        textViewSendAttachment.setText(source.getName());

        SetButtonIcon();
    }

    /**
     * Stores a location as a GPS_COORDS row whose reference is "latitude;longitude;zoom", for
     * example "51.5;-0.12;15", and whose text is the description. With sendNow the row gets status
     * 5 and is uploaded at once. Otherwise it gets status 4, which DrawView shows with a send
     * button.
     */
    protected void UploadGPSMessage(double gpsX, double gpsY, int zoom, String description, boolean sendNow) {

        Calendar calendar = Calendar.getInstance();
        String gmtTime    = Convert.GetGMTString(calendar);

        byte   messageType = MessageType.GPS_COORDS;
        String messageText = description;
        String path        = gpsX + ";" + gpsY + ";" + zoom;


        if (sendNow) {
            DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                    messageText, messageType, gmtTime, 5,
                    true, path, "");

            long rowid = Session.WriteMessageToDb(dbMessage);

            DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
            dataMessageUploaderMessaging.Execute();
        }
        else {
            DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                    messageText, messageType, gmtTime, 4,
                    true, path, "");

            Session.WriteMessageToDb(dbMessage);
        }

        HideKeyboard();
        UpdateScreen();
    }

    /**
     * Picks the message type from the text after the last dot: .jpg or .jpeg gives JPEG, .png
     * gives PNG, .mp4 gives MP4. Any other extension shows an error and keeps the attachment. A
     * path with no dot throws, and SendMessage's catch then skips the rest of that send.
     */
    protected void UploadPicture() {

        if (imageViewSendPicture == null || imageViewSendPicture.getTag() == null)
            return;

        String path = (String)imageViewSendPicture.getTag();
        String imgExtension = path.substring(path.lastIndexOf('.'));

        String  messageText = "";
        byte    messageType = 0;

        if (imgExtension.equalsIgnoreCase(".jpg") ||
                imgExtension.equalsIgnoreCase(".jpeg")) {
            messageType = MessageType.JPEG;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        }
        else if (imgExtension.equalsIgnoreCase(".png")) {
            messageType = MessageType.PNG;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        }
        else if (imgExtension.equalsIgnoreCase(".mp4")) {
            messageType = MessageType.MP4;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
        }
        else {
            MainActivity.ShowMessageError(this, AppStrings.Error_Not_Allowed);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        String gmtTime    = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        // The row is written and the list refreshed before the upload, so the new row is on screen
        // while the upload runs.
        long rowid = Session.WriteMessageToDb(dbMessage);

        UpdateScreen();
        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        ClearUploadImage();
    }

    /**
     * The size was checked when the video was attached, so none is done here.
     */
    protected void UploadVideo() {

        if (imageViewSendVideo == null || imageViewSendVideo.getTag() == null)
            return;

        String path = (String) imageViewSendVideo.getTag();
        byte messageType = MessageType.MP4;
        String messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);

        Calendar calendar = Calendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        long rowid = Session.WriteMessageToDb(dbMessage);

        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        UpdateScreen();

        ClearUploadVideo();
    }

    /**
     * A file that fails the memory check stays attached and nothing is written.
     */
    protected void UploadFile() {

        if (textViewSendAttachment == null || textViewSendAttachment.getTag() == null)
            return;

        String path = (String) textViewSendAttachment.getTag();

        File source = new File(path);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
            return;
        }

        byte messageType = MessageType.BINARY;
        String messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);

        Calendar calendar = Calendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        long rowid = Session.WriteMessageToDb(dbMessage);

        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        ClearUploadFile();
    }

    protected void ClearUploadImage() {
        imageViewSendPicture.setTag(null);
        imageViewSendPicture.setImageBitmap(null);
        imageViewSendPicture.setVisibility(View.GONE);
    }

    protected void ClearUploadVideo() {
        imageViewSendVideo.setTag(null);
        imageViewSendVideo.setImageBitmap(null);
        imageViewSendVideo.setVisibility(View.GONE);
    }

    protected void ClearUploadFile() {
        textViewSendAttachment.setTag(null);
        textViewSendAttachment.setText("");
        textViewSendAttachment.setVisibility(View.GONE);
    }



    /**************************
     *   Layout management    *
     **************************/



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before CreateView so static helpers and dialogs created during setup refer to this
        // instance.
        activity = this;

        setContentView(R.layout.messaging);
        // android.R.id.content is the parent that setContentView filled, so CreateView finds every
        // layout view under it.
        View rootView = findViewById(android.R.id.content);

        CreateView(rootView);

        gestureDector = new GestureDetector( this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });

        // Restores the contact number and the pending camera file name saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")) {
                String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
                SetContactUserext(userext);
            }

            if (savedInstanceState.containsKey("SAVE_FILENAME")) {
                newImageSaveFileName = savedInstanceState.getString("SAVE_FILENAME");
            }
        }

        // Make volume key change default to call and not music
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Resource strings are loaded after CreateView, because listeners only read them when they
        // fire.
        Text_Units = getResources().getString(R.string.Text_Units);
        Text_Delete_Message = getResources().getString(R.string.Text_Message_Options);
        Text_Delete = getResources().getString(R.string.Text_Delete);
        Text_Cancel = getResources().getString(R.string.Text_Cancel);
        Text_Copy_Text = getResources().getString(R.string.Text_Copy_Text);
        Text_Forward = getResources().getString(R.string.Text_Forward);
        Text_No_Reply = getResources().getString(R.string.Text_No_Reply);
        Text_Image = getResources().getString(R.string.Text_Image);
        Text_Video = getResources().getString(R.string.Text_Video);

        Error_Not_Found = getResources().getString(R.string.Error_Not_Found);

        Text_Select_File = getResources().getString(R.string.Text_Select_File);
        Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);
        Text_Turn_Loudspeaker_On = getResources().getString(R.string.Text_Turn_Loudspeaker_On);
        Text_Turn_Loudspeaker_Off = getResources().getString(R.string.Text_Turn_Loudspeaker_Off);

        ColourWhite             = getResources().getColor(R.color.White);
        ColourLightBlue         = getResources().getColor(R.color.LightBlue);
        ColourLightGrey         = getResources().getColor(R.color.LightGrey);
        ColourBlue              = getResources().getColor(R.color.SettingHeader);
        ColourBlack             = getResources().getColor(R.color.Black);
        ColourStatusGreen       = getResources().getColor(R.color.StatusGreen);
        ColourStatusGreenDark   = getResources().getColor(R.color.StatusGreenDark);
        ColourStatusGrey        = getResources().getColor(R.color.StatusGrey);
        ColourStatusGreyDark    = getResources().getColor(R.color.StatusGreyDark);

        // Replaces the default titles with localised ones. Menus are built from these fields, so
        // the == comparison in onContextItemSelected still matches.
        MENU_ITEM_ADD_TO_CONTACTS   = getResources().getString(R.string.Text_Add_To_Contacts);
        MENU_ITEM_CLEAR_MESSAGES    = getResources().getString(R.string.Text_Delete) + " " +
                getResources().getString(R.string.Text_Messages);

        editTextFilterContact.setTextSize(18);
        editTextFilterContact.setHint(getResources().getString(R.string.Text_Hint_Type_Name_Or_Number));
    }




    /****** Class Specific **********/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press clears the name shown in the contact filter.
        abbeyContactFilter.SetContactName("");

        return super.onKeyDown(keyCode, event);
    }
	private static int[] $SWITCH_TABLE$com$peltadex$android$horizoncall$support$StartType;

	@Override
	public void onResume() 
	{
		// Rebuilds the screen whenever it becomes visible. The intent's number is set first, and
		// the list, background and SMS choice are loaded for it. The number is then completed and
		// dialling rules applied before group detection, notifications, last-seen and the one-shot
		// start action use it.
		super.onResume();		

		MessagesActivity.IsHidden = false;

		// Look for get parameters
		Bundle bundle = getIntent().getExtras();

		// Who are we talking to?
		if (bundle != null) {
			// The number comes from the intent's extras. onPause writes the current number back
			// under the same key.
			if (bundle.containsKey("ARG_USEREXT"))
			{
				String userExt = bundle.getString("ARG_USEREXT");

				MessagesActivity.SetContactUserext(userExt);
			}

			// A search string opens the filter bar with the text already in it, and the text
			// watcher then schedules the filtered reload.
			if (bundle.containsKey("ARG_SEARCH_STRING"))
			{
				String searchString = bundle.getString("ARG_SEARCH_STRING");
				editTextFilter.setText(searchString);
				linearLayoutFilter.setVisibility(View.VISIBLE);
				linearLayoutFloatingMenu.setVisibility(View.GONE);
			}
		}

		// Load the messages (runs on the current thread).
		new Thread(new Runnable() {
            public void run() {
            	PopulateList(MessagesActivity.constraint);
            }
        }).run(); 

		// Look for background in database
		String filePath = GetBackground(MessagesActivity.ContactUserext);

		// A conversation with a stored background gets it applied on every resume.
		if (filePath != null)
		{
			ApplyBackground(filePath);
		}

		// Either way the SMS row is hidden. The branches differ only in whether the stored UseSMS
		// choice is restored or the box is unchecked.
		if (ServerHub.userInfo.SupportsSMS())
		{
			linearLayoutSendSMS.setVisibility(View.GONE);

			// Get use SMS from database
			checkBoxSendSMS.setChecked(MessagesActivity.GetUseSMS(MessagesActivity.ContactUserext));
		}
		else {

			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(false);
		}

		// SMS mode re-tints the send bar and shows the part count. Setting the checkbox has
		// already run its listener.
		if (checkBoxSendSMS.isChecked())
		{
			ShowSendSMS();
		}		

		// reinstate message
		if (SavedMessage != null) {
			// The no-reply text is not restored as a draft.
			if (!SavedMessage.equalsIgnoreCase("") && !SavedMessage.equalsIgnoreCase(Text_No_Reply))
			{
				editTextMessage.setText(SavedMessage);
			}
		}

		// Replace with full phone number
		MessagesActivity.ContactUserext = ServerHub.callDetails.CompleteInboundPhoneNumber(MessagesActivity.ContactUserext);
		ContactUserext = ServerHub.callDetails.ApplyDiallingRules(ContactUserext);

		if (GroupTextMessage.IsGroupMessage(MessagesActivity.ContactUserext))
		{
			MessagesActivity.isGroupMessage = true;

			// The lookup returns "-1" when no contact matches, which parses to -1, and
			// LoadContactPhoto then finds no photo and the default group avatar is shown.
			String ContactId = MessagesActivity.GetContactIdFromPhoneNumber(MessagesActivity.this, MessagesActivity.ContactUserext);
			long lContactId = -1;

			try 
			{
				lContactId = Long.parseLong(ContactId);
			}

			catch (NumberFormatException ex)
			{
				Session.logMessage(logTag, "Invalid Contact ID", ex);
			}

			Bitmap bitmap = Session.LoadContactPhoto(MessagesActivity.this, lContactId);

			if (bitmap != null)
			{
				SetMessageProfilePicture(bitmap);
			}

			else
			{
				SetMessageProfilePicture(BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar));
			}

			MessagesActivity.buttonMenu.setVisibility(View.GONE);
			MessagesActivity.buttonRefreshStatus.setVisibility(View.GONE);
			MessagesActivity.relativeLayoutCheckContact.setVisibility(View.INVISIBLE);
		}
		else
		{
			MessagesActivity.isGroupMessage = false;

			String ContactId = MessagesActivity.GetContactIdFromPhoneNumber(this, MessagesActivity.ContactUserext);

			long lContactId = -1;

			try 
			{
				lContactId = Long.parseLong(ContactId);
			}

			catch (NumberFormatException ex)
			{
				Session.logMessage(logTag, "Invalid Contact ID", ex);
			}

			Bitmap bitmap = Session.LoadContactPhoto(this, lContactId);

			if (bitmap != null)
			{
				SetMessageProfilePicture(bitmap);
			}

			else
			{
				SetMessageProfilePicture(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
			}

			MessagesActivity.buttonMenu.setVisibility(View.VISIBLE);
			MessagesActivity.buttonRefreshStatus.setVisibility(View.VISIBLE);
			MessagesActivity.relativeLayoutCheckContact.setVisibility(View.VISIBLE);
		}

		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) 
		{ 
			// Kept so onSensorChanged can read the sensor's range and resolution.
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		if (sensorManager != null) 
		{ 
			// The sensor is looked up again for registration; onPause unregisters it.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		else
		{
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");
		}

		audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null)
		{
			// On phone models that need it, audio is switched to in-call mode while this screen is
			// visible, and onPause restores MODE_NORMAL.
			if (PhoneModel.ChangeVoIPProfile())
			{
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}

		// Check if we are messaging a user or a group.
		if (isGroupMessage)
		{
			MessagesActivity.buttonGroupOptions.setVisibility(View.VISIBLE);

			// Group conversations show the conference call title in the call menu item.
			MENU_ITEM_CALL = getResources().getString(R.string.Text_Conference_Call);
		}

		else
		{
			MessagesActivity.buttonGroupOptions.setVisibility(View.GONE);

			MENU_ITEM_CALL = getResources().getString(R.string.Text_Call);
		}

		// Bluetooth is activated on resume and deactivated in onPause.
		Session.ActivateBluetooth(audioManager);
		SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());

		// Numbers that begin with "009991", except the advert number, cannot be replied to. Input
		// is disabled and the box shows Text_No_Reply.
		if (ContactUserext.startsWith("009991") && !ContactUserext.equalsIgnoreCase("00999123"))
		{
			linearLayoutSendBar.setEnabled(false);
			linearLayoutSendButton.setEnabled(false);
			editTextMessage.setEnabled(false);
			editTextMessage.setText(Text_No_Reply);
			MessagesActivity.textViewContactNumber.setVisibility(View.GONE);
			MessagesActivity.buttonGroupOptions.setVisibility(View.GONE);
		}
		else
		{
			linearLayoutSendButton.setEnabled(true);
			editTextMessage.setEnabled(true);
			MessagesActivity.textViewContactNumber.setVisibility(View.VISIBLE);
		}

		try
		{
			// Clear away any new messages notifications and icons.
			UserNotification.ResetNewMessages(ContactUserext);
			// The notification type is passed as the literal 20. A number that the notification
			// helpers reject is only logged.
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));
		}
		
		catch (IllegalArgumentException ex)
		{
			Session.logMessage(logTag, "Unable to clear notifications.", ex);
		}

		// Every start action except NONE and VOICEMAIL collapses the floating menu first.
		if (startType != StartType.NONE && startType != StartType.VOICEMAIL)
		{
			MinimiseSendOptions();
		}
		
		// Check for initial data
		String numbers[] = {ContactUserext};
		// The last-seen text and the refresh button reflect stored data; no server check is made
		// here.
		SetLastSeen(numbers);
		SetRefreshButtonLayout(AlreadySeenOnline(numbers));
		
		// Case labels are the StartType ordinal plus one.
		switch (GetAndResetStartType().ordinal() + 1)
		{
		// Case 14 fills the box with the SMS invite text and its link, then opens SMS mode with
		// the keyboard.
		case 14:
			String Text_SMS_Invite = Session.ReplaceAppName(MessagesActivity.this.getResources().getString(R.string.Text_SMSInvite));
			String Message = Text_SMS_Invite + " " + MessagesActivity.this.getResources().getString(R.string.Text_SMSInvite_Url);
			editTextMessage.setText(Message);

			ShowSendSMSWithKeyBoard();
			break;

		// Case 4 starts a recording that is not auto-sent.
		case 4:

			RecordVoicemail(false);
			break;

		case 3:

			ShowSendSMSWithKeyBoard();
			break;

		case 2:

			ShowSendMessage(true);		
			break;

		case 5:

			TakePicture();
			ShowSendMessage(false);
			break;

		case 8:

			SelectPicture();
			ShowSendMessage(false);
			break;

		case 9:

			SelectVideo();
			ShowSendMessage(false);
			break;

		// Case 7 writes the location row without uploading it (status 4), so the user sends it
		// from the row.
		case 7:

			SendLocation(false);
			ShowSendMessage(true);
			break;

		case 6:

			CaptureVideo();
			ShowSendMessage(false);
			break;

		case 10:

			PickFile();
			ShowSendMessage(false);
			break;

		// Case 11 puts the ARG_FILENAME value into the message box as text.
		case 11:

			// Got data on return?
			if (bundle != null) {
				if (bundle.containsKey("ARG_FILENAME")) {
					String filename  = bundle.getString("ARG_FILENAME");
					editTextMessage.setText(filename);
					ShowSendMessage(true);
				}
			}
			break;

		// Case 12 attaches ARG_FILENAME by its MIME type. A missing name leaves nothing attached,
		// and the send bar is still shown.
		case 12:

			String File = null;

			// Got data on return?
			if (bundle != null) {
				if (bundle.containsKey("ARG_FILENAME")) {
					File = bundle.getString("ARG_FILENAME");
				}
			}

			HandleSharedFile(File);

			ShowSendMessage(false);					
			break;

		default:

			break;
		}	

		// Show the contact details for a known, non-anonymous contact; otherwise show the contact filter.
		if (!ContactUserext.equals("") && !isAnonymousConversation) {

			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility(View.VISIBLE);
			linearLayoutOptionCall.setVisibility(View.VISIBLE);
		}

		else {

			abbeyContactFilter.setVisibility(View.VISIBLE);
			linearLayoutContactInfo.setVisibility(View.GONE);
			linearLayoutOptionCall.setVisibility(View.GONE);
		}
	}	

	public void ShowMenu(boolean Show)
	{
		SetVisibility(linearLayoutFloatingMenu, Show);
	}

	protected void SetVisibility(View v, boolean Show)
	{
		if (Show)
		{
			v.setVisibility(View.VISIBLE);
		}

		else
		{
			v.setVisibility(View.GONE);
		}
	}

	protected void SlideOutSendOptions()
	{
		AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		ShowMenu(false);
		buttonShowMenu.setVisibility(View.VISIBLE);
	}

	protected void MinimiseSendOptions()
	{
		ShowMenu(false);
		buttonShowMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the send drawable whatever the text or attachments are.
	 */
	protected void SetButtonIcon()
	{			
		linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}

	/**
	 * Example: 12 gives "12 " followed by Text_Secs. Zero or a negative value gives the empty
	 * string, so rows with no voicemail file show no duration.
	 */
	protected static String DisplayDuration(int Duration)
	{
		if (Duration > 0)
		{
			String Duration_text = Duration + " ";

			Duration_text += AppStrings.Text_Secs;

			return Duration_text;
		}

		else
		{
			return "";
		}
	}

	@Override
	public void onPause()
	{
		// The number is written into the intent so the next onResume of this intent reopens the
		// same conversation.
		IsHidden = true;

		String userExt = ContactUserext;

		getIntent().putExtra("ARG_USEREXT", userExt);

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	

		Session.DeactivateBluetooth(audioManager);

		if (PhoneModel.ChangeVoIPProfile())
		{
			// Restores the audio mode that onResume changed on these phone models.
			audioManager.setMode(AudioManager.MODE_NORMAL); 
		}

		if (sensorManager != null)
		{ 
			sensorManager.unregisterListener(this); 
		}

		else
		{
			Session.logMessage(logTag, "SensorManager was null when trying to unregister. The sensor still attached to disposed activity!");
		}

		// Playback and recording stop when the screen is left.
		ResetTasks();

		SavedMessage = editTextMessage.getText().toString();

		// The unsent count and SMS choice are stored for the conversation list, keyed by
		// ConversationId.
		int count = GetUnsentMessagesCount();

		Session.UpdateChatUnsentMessages(MessagesActivity.ConversationId, count, checkBoxSendSMS.isChecked());

		HideKeyboard();

		super.onPause();
	}

	/**
	 * Counts rows of the current conversation with Is_New=1 and Direction 1 or 3, the directions
	 * DrawView draws with outgoing layouts. It returns 0 on error. While ConversationId is still
	 * -1 it counts only rows stored with GroupID -1.
	 */
	protected int GetUnsentMessagesCount()
	{
		int count = 0;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			String queryGroups = "SELECT * FROM Messages WHERE GroupID=" + ConversationId
					+ " AND Is_New=1 AND (Direction=1 OR Direction=3)";

			Cursor unsentMessages = sqlDb.rawQuery(queryGroups, null);

			if (unsentMessages == null)
			{
				// Returning here still runs finally, which closes the handle.
				return count;
			}

			count = unsentMessages.getCount();
			unsentMessages.close();
		}

		catch (Exception ex)
		{
			Session.logMessage("Session", "SaveNumberToDb Exception", ex);
		}

		finally
		{
			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}

		}

		return count;
	}

	/**
	 * Stops only tasks that report running; finished tasks stay referenced.
	 */
	protected void ResetTasks()
	{
		if (player != null)
		{
			if (player.IsRunning())
			{
				player.Stop();
			}
		}

		if (recorder != null)
		{
			if (recorder.IsRunning())
			{
				recorder.Stop();
			}
		}

	}

	@Override
	public void onStop()
	{
		// Closes the shared handles that the static helpers may have left assigned.
		CloseDb();

		super.onStop();
	}

	protected Bitmap GetUserProfileImage()
	{
		return null;
	}

	/**
	 * Returns the _ID of the first PhoneLookup match as a string, or "-1" when nothing matches.
	 * Callers parse it back with Long.parseLong.
	 */
	protected static String GetContactIdFromPhoneNumber(Activity currentActivity, String phoneNumber) 
	{
		int phoneContactID = -1;
		Cursor contactLookupCursor = currentActivity.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber)),
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},null,null,null);

		try 
		{
			while(contactLookupCursor.moveToNext())
			{
				phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
				break;
			}
		} 

		finally 
		{
			if (contactLookupCursor != null && !contactLookupCursor.isClosed())
			{
				contactLookupCursor.close();
			}
		}

		return phoneContactID + "";
	}

	/**
	 * Removes the conversation's background by deleting the Style row that Chats.StyleID points
	 * to. The Chats row keeps its StyleID, so GetBackground then finds no Style row and returns
	 * null. A conversation with no Chats row is only logged.
	 */
	public static void ClearBackground()
	{
		Cursor cursor = null;
		String userExt = ContactUserext;

		long GroupId = Session.GetConversationId(userExt);

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);

			String queryStyle = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryStyle, null);

			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int StyleID = cursor.getInt(0);

				String queryBackground = "DELETE FROM Style WHERE Style._id=" + StyleID;

				sqlDb.execSQL(queryBackground);		
			}

			else
			{
				Session.logMessage(logTag, "This conversation has no style.");
			}
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}
	}

	/**
	 * Two-step lookup: the StyleID from the Chats row with the conversation id, then
	 * ConversationBackground from that Style row. It returns null when either row is missing or a
	 * query fails. The parameter hides the static ContactUserext.
	 */
	public static String GetBackground(String ContactUserext)
	{
		String filePath = null;

		long GroupId = Session.GetConversationId(ContactUserext);

		Cursor cursor = null;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);

			String queryStyle = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryStyle, null);

			// Make sure a style is set
			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int StyleID = cursor.getInt(0);			

				// Read style info
				String queryBackground = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + StyleID;

				// The first cursor is closed before the variable is reused, so finally has only
				// the second cursor left to close.
				cursor.close();
				cursor = sqlDb.rawQuery(queryBackground, null);

				if (cursor.moveToFirst())
				{
					filePath = cursor.getString(0);
				}
			}

			else
			{
				Session.logMessage(logTag, "This conversation has no style.");
			}				
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}

		return filePath;
	}

	/**
	 * Reads Chats.UseSMS for the conversation through Convert.IntToBoolean. A missing row or a
	 * failed query gives false.
	 */
	public static boolean GetUseSMS(String ContactUserext)
	{
		boolean bGetUseSMS = false;

		long GroupId = Session.GetConversationId(ContactUserext);

		Cursor cursor = null;

		try
		{
			appDb = new AppDb();

			sqlDb = appDb.getWritableDatabase();

			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);

			String queryUseSMS = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + GroupId;

			cursor = sqlDb.rawQuery(queryUseSMS, null);

			// Read UseSMS option
			if (cursor.moveToFirst())
			{
				// re-read id from db.
				int UseSMS = cursor.getInt(0);

				bGetUseSMS = Convert.IntToBoolean(UseSMS);
			}

			else
			{
				Session.logMessage(logTag, "GroupID not found");
			} 				
		}

		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}

		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}
		}

		return bGetUseSMS;
	}

	/**
	 * Loads the conversation's rows into a new MessagesAdapter. It sets the header number and
	 * name, then selects the group's messages whose text contains groupFilter, ignoring case. For
	 * a named conversation the rows of the "00" group follow them. ConversationId changes only
	 * when a group row is found; otherwise the list loses its adapter.
	 */
	public static void PopulateList(String groupFilter)
	{		
		try
		{
			appDb = new AppDb();
		
			sqlDb = appDb.getWritableDatabase();
		
			// Make sure number is in correct format for lookup
			ContactUserext = ContactUserext.replace("+", "00");
		
			// Look for group id
			String queryGroups = "SELECT _id FROM Groups WHERE Number=? OR (Number='00' AND ?='') ORDER BY Number='00'"; 
		
			// Every + in ContactUserext has already become 00, so "+4412" is looked up as
			// "004412". An empty number also matches the "00" group. ORDER BY Number='00' puts an
			// exact match (0) before that group (1), so moveToFirst takes the exact match when
			// both exist.
			Cursor groups = sqlDb.rawQuery(queryGroups, new String[] {ContactUserext, ContactUserext});
		
			// put + back in phone number
					String UserNumber = ContactUserext;
		
					if (UserNumber != null)
					{
						if (UserNumber.startsWith("00"))
						{
							// The header shows + again, so "004412" is displayed as "+4412".
							UserNumber = UserNumber.replaceFirst("00", "+");
						}
					}
		
					textViewContactNumber.setText(UserNumber);
		
					// The header name falls back to the contacts lookup when the stored sender
					// name is null or empty.
					String from = Session.GetConversationFrom(ContactUserext);
		
					if (from != null)
					{
						if (!from.equalsIgnoreCase(""))
						{
							AutoScaleTextViewTextToHeight(textViewContactName, from);
						}
		
						else
						{
							String fromPhoneNumber = Session.GetNameFromPhoneNumber(ContactUserext);
		
							AutoScaleTextViewTextToHeight(textViewContactName, fromPhoneNumber);
						}
					}
		
					else
					{
						String fromPhoneNumber = Session.GetNameFromPhoneNumber(ContactUserext);
		
						AutoScaleTextViewTextToHeight(textViewContactName, fromPhoneNumber);
					}
		
					String queryMessage;
					Cursor messages;
					queryMessage = null;

					// The filter is bound as a LIKE pattern rather than written into the SQL.
					String filterPattern = "%" + String.valueOf(groupFilter) + "%";
		
			// Check result
					if (groups.moveToFirst())
					{
						// re-read id from db.
						long GroupId = groups.getInt(0);				
		
						// Every reload, including those from UpdateScreen, sets the conversation's
						// new text counter back to zero.
						ConversationId = GroupId;
						groups.close();
		
						// Reset unread count to zero.
						Session.UpdateChatNewTextMessages(ConversationId, 0);
		
						// Select all messages for that group
						queryMessage = "SELECT * FROM Messages WHERE GroupID=" + GroupId + " AND " + 
								"lower(Message) LIKE lower(?)" +
								" ORDER BY Date ASC";
		
						// The filter is bound as a parameter; "%" + "abc" + "%" matches any row
						// whose text contains abc, whatever the case.
						messages = sqlDb.rawQuery(queryMessage, new String[] {filterPattern});
		
						// Also return anonymous messages (from groups)
						MergeCursor mergedCursor = null;
		
						// Rows of the "00" group are appended only for a named conversation.
						// IsAnonymousConversation also focuses the contact filter when the number
						// is "00".
						if (ContactUserext != null && !IsAnonymousConversation())
						{
							String queryGroupsAnonymous = "SELECT _id FROM Groups WHERE Number='00'";
		
							Cursor groupsAnonymous = sqlDb.rawQuery(queryGroupsAnonymous, null);
		
							// Select all messages for that group
							String queryAnonymousMessage = null;
		
							long GroupAnonymousId = -1;
		
							// When no "00" group exists, the id stays -1 and the second query
							// matches only rows stored with GroupID -1.
							if (groupsAnonymous.moveToFirst())
							{
								// re-read id from db.
								GroupAnonymousId  = groupsAnonymous.getInt(0);
							}
							groupsAnonymous.close();
		
							queryAnonymousMessage = "SELECT * FROM Messages WHERE GroupID=" + GroupAnonymousId + " AND " + 
									"lower(Message) LIKE lower(?)" +
									" ORDER BY Date ASC";		
		
							Cursor anonymousMessages =  sqlDb.rawQuery(queryAnonymousMessage, new String[] {filterPattern});
		
							// MergeCursor puts all anonymous rows after all conversation rows.
							// Each part is sorted by date on its own, so the combined list is not
							// in one date order.
							mergedCursor = new MergeCursor(new Cursor[] {messages, anonymousMessages});
						}
		
						else
						{
							mergedCursor = new MergeCursor(new Cursor[] {messages});
						}
		
						if (messagesAdapter != null && messagesAdapter.getCursor() != null)
						{
							// The old adapter's cursor is closed before it is replaced.
							messagesAdapter.getCursor().close();
						}
						messagesAdapter = new MessagesAdapter(activity, mergedCursor);
		
						listViewMessages.setAdapter(messagesAdapter);
					}
		
					// No messages for this conversation.
					else
					{
						// With no group row the list is emptied and ConversationId keeps its
						// previous value.
						Session.logMessage(logTag, "GroupID not found");
		
						groups.close();
						listViewMessages.setAdapter(null);
					}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}		
		finally
		{
			// Both the SQLiteDatabase and the AppDb helper are closed after every reload, whether
			// it succeeded or not.
			if (sqlDb != null && sqlDb.isOpen())
			{
				sqlDb.close();
			}

			if (appDb != null)
			{
				appDb.close();
			}
		}
	}

	/**
	 * Closes whatever handles the static helpers last assigned.
	 */
	public void CloseDb()
	{
		if (sqlDb != null && sqlDb.isOpen())
		{
			sqlDb.close();
		}

		if (appDb != null)
		{
			appDb.close();
		}
	}

	/**
	 * If playback or recording is running, the call only stops it and reloads. Otherwise it sends
	 * only when no call is active, a country code is set, a number exists and the conversation is
	 * not anonymous.
	 */
	public void SendMessage(View targetView) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {
			if (!Session.IsCallInProgress()) {

				// First check to see if the user has set a country code.

				if (!PromptForCountryCode(ContactUserext)) {
					if (ContactUserext != null) {
						if (!IsAnonymousConversation()) {
							SendMessage();
						}
					}
				}
			}
		}
	}

	/**
	 * Ensure that a country code has been specified.
	 * 
	 * @return true if the user was asked to select a country code
	 */
	private boolean PromptForCountryCode(String userext) {
		// A stored country code of 0 means none is set. The number is stored in
		// ServerHub.callDetails before the prompt opens, and the true result stops the caller.
		boolean mustSelectCountryCode = false;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if (countryCode == 0) {
			MainActivity.ShowMessageAskForCountryCode(this, 2);

			ServerHub.callDetails.SetPhoneNumber(userext);

			mustSelectCountryCode = true;
		}
		return mustSelectCountryCode;
	}

	/**
	 * Unchecking the SMS box fires its listener, which stores the unsent count with SMS turned
	 * off. The keyboard is toggled only when the box lacks focus, because the toggle would
	 * otherwise hide it.
	 */
	protected void ShowSendMessage(boolean autoSelectEditBox) {
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourWhite);
		editTextMessage.setBackgroundColor(ColourWhite);

		editTextMessage.setHint(R.string.Text_Hint_Message);

		checkBoxSendSMS.setChecked(false);
		textViewSMSCount.setVisibility(View.GONE);
		if (autoSelectEditBox) {
			if (!editTextMessage.hasFocus()) {
				ShowKeyboard();
				editTextMessage.requestFocus();
			}
		}
	}

	/**
	 * Checking the box fires its listener, which stores SMS mode for the conversation, and the
	 * count label is refreshed at once.
	 */
	protected void ShowSendSMS() {
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourLightBlue);
		editTextMessage.setBackgroundColor(ColourLightBlue);

		editTextMessage.setHint(R.string.Text_Hint_SMS);

		checkBoxSendSMS.setChecked(true);
		textViewSMSCount.setVisibility(View.VISIBLE);
		SetSMSCount();
	}

	protected void ShowSendSMSWithKeyBoard() {
		ShowSendSMS();

		// Show the keyboard.

		if (!editTextMessage.hasFocus()) {
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}

	/**
	 * Like RecordVoicemail, but the file name is built from the user's own number and the row has
	 * type 20, status 3 and the fixed sender and text shown here. The row is written before the
	 * recorder starts, so the recording has a row to draw into.
	 */
	protected void RecordAdvert(boolean autoRecord) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {

			// Generate a new audio filename based on the user's extension.

			newVoicemailFilename = RawDataMessageSegment
					.GenerateVoicemailFilename(String.valueOf(Preferences
							.getLong(Preference.UserExt)));

			// Timestamp the message with the current GMT time.

			Calendar timeNow = Calendar.getInstance();

			String gmtTimeNoZone = Convert.GetGMTString(timeNow);

			// Write the advert to the messaging DB.

			DbMessage newMessage = new DbMessage(ContactUserext,
					1,
					"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Pellentesque porttitor libero ut leo tristique porttitor. Sed consequat at augue et laoreet. Nullam consequat posuere porttitor. Sed consectetur pulvinar risus nec pellentesque. Integer convallis convallis velit, ut porttitor arcu sagittis in. Fusce fermentum odio vel arcu mattis tincidunt vel id eros. Donec vitae ante tempus, volutpat ex eu, congue leo. Nulla blandit lacus vitae fermentum aliquet. Donec at ultricies leo. Nulla ut orci quis mauris aliquam tempus vel sit amet orci. Vestibulum elementum libero non ligula molestie tincidunt. Curabitur eu sagittis velit, eget ultrices nibh.",
					(byte) 20,
					gmtTimeNoZone,
					3,
					false, newVoicemailFilename, "Generic Advertiser");

			newVoicemailRowId = Session.WriteMessageToDb(newMessage);
			RecordVoicemail(this, newVoicemailRowId, ContactUserext,
					newVoicemailFilename, autoRecord);
		}

	}

	/**
	 * Writes a voicemail row (type 1, status 3, empty text) for a new file name built from the
	 * contact number. It keeps the row id and name in the static fields and starts the recorder on
	 * them. If playback or recording is already running, the call only stops it.
	 */
	protected void RecordVoicemail(boolean autoRecord) {
		if (CancelCurrentOnTouch()) {
			UpdateScreen();
		} else {
			if (ContactUserext
					.equalsIgnoreCase("00999123")) {
				RecordAdvert(autoRecord);
			} else {

				// Generate a new audio filename based on the contact's userext.

				newVoicemailFilename = RawDataMessageSegment
						.GenerateVoicemailFilename(ContactUserext);

				// Timestamp the message with the current GMT time.

				Calendar timeNow = Calendar.getInstance();

				String gmtTimeNoZone = Convert.GetGMTString(timeNow);

				// Write voicemail to messaging DB.

				DbMessage newMessage = new DbMessage(ContactUserext,
						1, "",
						(byte) 1, gmtTimeNoZone,
						3,
						false, newVoicemailFilename, "");

				newVoicemailRowId = Session.WriteMessageToDb(newMessage);
				RecordVoicemail(this, newVoicemailRowId, ContactUserext,
						newVoicemailFilename, autoRecord);
			}
		}
	}

	/**
	 * True only when nothing is pending: no tag on the contact picture, the picture, video or file
	 * previews, and an empty box. For example, an empty box with a picture attached gives false,
	 * so sending uploads the picture.
	 */
	protected boolean IsSendVoicemail() {
		String messageText = editTextMessage.getText().toString();

		boolean test = imageViewMessageContact.getTag() == null
				&& imageViewSendPicture.getTag() == null
				&& textViewSendAttachment.getTag() == null
				&& imageViewSendVideo.getTag() == null;

		test = test
				&& (messageText == null || messageText.equalsIgnoreCase(""));

		return test;
	}

	/**
	 * Acts only while the contact filter is showing. An empty entry puts focus back on the filter.
	 * Otherwise it leaves anonymous mode, swaps the filter for the contact header and refreshes
	 * the last-seen state for ContactUserext, which the filter's watcher has already set.
	 */
	protected static void ChristenConversation() {
		if (abbeyContactFilter.getVisibility() != View.GONE) {

			// Require a unique conversation name.

			String name = editTextFilterContact.getText().toString();

			if (name.equalsIgnoreCase("")) {

				// Bring the keyboard back up if the user hit back
				// to get it back down.
				editTextFilterContact.requestFocus();
			} else {
				isAnonymousConversation = false;
				abbeyContactFilter.setVisibility(View.GONE);
				linearLayoutContactInfo.setVisibility(View.VISIBLE);
				linearLayoutOptionCall.setVisibility(View.VISIBLE);

				String[] to = { ContactUserext };

				SetLastSeen(to);
				boolean displayRefreshButton = AlreadySeenOnline(to);
				SetRefreshButtonLayout(displayRefreshButton);
			}
		}
	}

	/**
	 * With the contact filter open and empty, nothing is sent. With nothing typed or attached, the
	 * send action records a voicemail instead. Otherwise text, picture, video and file each return
	 * early when their input is empty, so one tap can send several rows.
	 */
	public void SendMessage() {
		try {
			if (!checkedUserext) {
				checkBoxSendSMS.isChecked();
			}

			if (abbeyContactFilter.getVisibility() != View.GONE
					&& editTextFilterContact.getText().toString().equalsIgnoreCase("")) {

				// Bring the keyboard back up if the user hit back
				// to get it back down.
				editTextFilterContact.requestFocus();
			} else {
				isAnonymousConversation = false;
				if (!IsSendVoicemail()) {

					ChristenConversation();

					// Upload a Message.

					UploadMessage();

					// Upload a Picture.

					UploadPicture();

					// Upload a Video.

					UploadVideo();

					// Upload a File.

					UploadFile();

					if (Preferences
							.getBoolean(Preference.HideKeyboardOnSendMessage)) {
						HideKeyboard();
					}
				} else {
					RecordVoicemail(false);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception during SendMessage: ", ex);
		}
	}

	/**
	 * Three paths. A group conversation writes a GroupTextMessage. SMS mode writes type 3 with
	 * subtype 2 and uses SMSUploaderMessaging with the part count. Any other conversation writes a
	 * type 1 DbMessage for DataMessageUploaderMessaging. An empty box does nothing.
	 */
	protected void UploadMessage() {
		String message = editTextMessage.getText().toString();

		if (!message.equalsIgnoreCase("")) {
			Calendar timeNow = Calendar.getInstance();

			String gmtTimeNoZone = Convert.GetGMTString(timeNow);

			int messageType = 1;
			byte subType = 0;

			DbMessage newMessage = null;
			GroupTextMessage newGroupMessage = null;

			long newRowId = -1;

			if (isGroupMessage) {
				newGroupMessage = new GroupTextMessage(ContactUserext,
						messageType, editTextMessage.getText().toString(),
						(byte) 0,
						gmtTimeNoZone,
						5,
						false, "", "", 0);

				newRowId = Session.WriteMessageToDb(newGroupMessage);

				UpdateScreen();

				uploader = new DataMessageUploaderMessaging(this,
						listViewMessages, newRowId,
						newGroupMessage.GetNumber(),
						newGroupMessage.GetFormattedMessage(), (byte) 0, null,
						"");
			} else {

				if (checkBoxSendSMS.isChecked()) {
					messageType = 3;
					subType = 2;
				}

				newMessage = new DbMessage(
						ContactUserext,
						messageType,
						editTextMessage.getText().toString(),
						subType,
						gmtTimeNoZone,
						5,
						true, "", "");

				newRowId = Session.WriteMessageToDb(newMessage);

				UpdateScreen();

				if (!checkBoxSendSMS.isChecked()) {
					uploader = new DataMessageUploaderMessaging(this,
							listViewMessages, newRowId,
							newMessage.GetNumber(), newMessage.GetMessage(),
							(byte) 0, null, "");
				} else {

					// Calculate the number of SMS parts so we can charge the
					// user correctly after we've sent a message.

					int parts = GetSMSPartsCount(editTextMessage.getText()
							.toString());

					uploader = new SMSUploaderMessaging(this, listViewMessages,
							newRowId, newMessage.GetNumber(),
							newMessage.GetMessage(), "", parts);
				}
			}

			// Posted so Execute runs on the UI thread after the refresh above. The uploader
			// already holds the text, so clearing the box next does not change what is sent.
			listViewMessages.post(new Runnable() {
				@Override
				public void run() {
					uploader.Execute();
				}
			});

			ClearMessageText();
		}
	}

	protected static int GetSMSPartsCount(String message) {
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> data = smsMgr.divideMessage(message);

		return data.size();
	}

	public static void ClearMessageText()
	{
		editTextMessage.setText("");
	}
	
	/**
	 * Returns true only for the exact number "00". In that case it also makes the contact filter
	 * focusable and focuses it, so calling it has a side effect on the view.
	 */
	protected static boolean IsAnonymousConversation() {
		boolean isAnonymousConversation = true;
		if (ContactUserext == null || ContactUserext.equalsIgnoreCase("00") == false) {
			isAnonymousConversation = false;
		} else {
			if (editTextFilterContact != null) {
				editTextFilterContact.setFocusableInTouchMode(true);
				editTextFilterContact.requestFocus();
			}
		}

		return isAnonymousConversation;
	}

	/**
	 * Waits one second on the calling thread, then reads the file name stored on the row and sends
	 * it as an OUTBOUND voicemail.
	 */
	public static void SendVoicemail(long rowId) {
		// Sleep for one second to let the system regain control
		// of the DB.

		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Session.logMessage(logTag, "Sleep error", ex);
		}

		String filename = Session.GetMessageReference(rowId);

		VoicemailEntry voicemailToSend = new VoicemailEntry(filename,
				VoicemailType.OUTBOUND);

		SendVoicemail(rowId, filename, voicemailToSend);
	}

	/**
	 * For an anonymous voicemail, "_00_" in the file name is replaced with the contact number as
	 * returned by Session.RemoveLeadingZeroes, and the row is rewritten by HandleAnonymousMessage.
	 * The cost comes from the original file's length. When credit suffices, the row is set to
	 * status 5 and one of two uploaders is chosen by the UseNewMessagingType preference.
	 */
	private static void SendVoicemail(long rowId, String filename,
			VoicemailEntry voicemailToSend) {

		try {
			if (CancelCurrentOnTouch()) {
				UpdateScreen();
			} else {

				if (!IsAnonymousConversation()) {
					String voicemail = voicemailToSend.getFilename();
					
					File file = new File(voicemail);

					if (voicemailToSend.IsAnonymousVoicemail()) {
						
						String target = "_00_";
						
						// Remove leading zeroes.

						String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";

						filename = filename.replace(target, replacement);

						// Create an entry for the anonymous message.

						VoicemailEntry anonymousOutboundEntry = new VoicemailEntry(filename,
								voicemailToSend.getType());

						// Replace the filename with the filename of this new vm entry.

						voicemailToSend = anonymousOutboundEntry;

						// Update the messaging table with the new anonymous
						// message.

						rowId = HandleAnonymousMessage(rowId, voicemail);
					}
					
					float cost = ServerHub.userInfo.GetSendVoicemailCost(file
							.length());

					if (ServerHub.userInfo.IsOutOfMessageCreditOutgoing(cost)) {
						MainActivity.ShowMessageError(activity,
								AppStrings.Error_Out_Of_Credit);
					} else {
					
						// Status 5 is set and the list refreshed before the upload, so the row
						// shows its sending progress bar at once.
						Session.UpdateMessageStatus(rowId, 5);
						UpdateScreen();
						
						if(Preferences.getBoolean(Preference.UseNewMessagingType))
						{
							String url = "";
							
							String path = FileSystem.GetUserVoicemailOutboxDir() + voicemail;

							DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowId, voicemailToSend.getTo(), AppStrings.Text_Voicemail, (byte) 1, path, url);
							uploader.Execute();
						}
						else
						{
							VoicemailUploaderMessaging voicemailUploader = new VoicemailUploaderMessaging(activity, listViewMessages, rowId, voicemailToSend, "");
							voicemailUploader.Execute();
						}

						ChristenConversation();
					}
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "SendVoicemail", ex);
		}
	}

	/**
	 * Replaces the row: it deletes the old one and writes a fresh voicemail row (type 1, subtype
	 * 1, status 5) that still references the old file name. It returns the new row id, which the
	 * caller then uploads against.
	 */
	protected static long HandleAnonymousMessage(long rowId,
			String oldVoicemail) {
		Calendar timeNow = Calendar.getInstance();
		String gmtTimeNoZone = Convert.GetGMTString(timeNow);

		int messageType = 1;
		byte subType = 1;

		long newRowId = -1;

		DbMessage newMessage = null;
		GroupTextMessage newGroupMessage = null;

		if (isGroupMessage) {
			newGroupMessage = new GroupTextMessage(ContactUserext,
					messageType, "", subType,
					gmtTimeNoZone,
					5,
					false, oldVoicemail, "", 0);
		} else {

			newMessage = new DbMessage(
					ContactUserext,
					messageType,
					"",
					subType,
					gmtTimeNoZone,
					5,
					true, oldVoicemail, "");
		}

		// Delete the old entry.

		Session.DeleteMessageFromDb(rowId);

		// Accept new entry as the new ID to start from.

		if (isGroupMessage) {
			newRowId = Session.WriteMessageToDb(newGroupMessage);
		} else
			newRowId = Session.WriteMessageToDb(newMessage);
		return newRowId;
	}

	/**
	 * Acts as a play/stop toggle. A running player or recorder is stopped; otherwise a player
	 * starts with the current speakerphone state. A null activity does nothing, and any failure
	 * shows a playback error.
	 */
	public static void PlayVoicemail(MessagesActivity activity, int rowId,
			int extorint, boolean playActiveVoicemail, int otherPartyStatus,
			String filepath) {
		try {

			// Override a play request so we can cancel voicemail playing. This
			// acts like pause.

			if (CancelCurrentOnTouch()) {
				UpdateScreen();
			} else {

				if (activity != null) {

					boolean useLoudSpeaker = audioManager.isSpeakerphoneOn();

					player = new VoicemailPlayerMessaging(activity, rowId,
							extorint, playActiveVoicemail, otherPartyStatus,
							filepath, useLoudSpeaker);

					player.Execute();
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	/**
	 * Creates the empty file in the voicemail outbox first. A failure shows an error and no
	 * recorder starts. The recorder is posted to the list so the visible range is read after the
	 * refresh above.
	 */
	public void RecordVoicemail(final MessagesActivity activity,
			final long rowId, final String destinationNumber,
			final String filename, final boolean recordOnVolumeDown) {
		try {

			UpdateScreen();

			// Override a play request so we can cancel voicemail recording.

			if (CancelCurrentOnTouch()) {

				// Voicemail was cancelled.
				return;
			}

			// Create the audio file in the user's voicemail directory.

			if (!FileSystem.CreateFile(FileSystem
					.GetUserVoicemailOutboxDir(), filename)) {
				MainActivity.ShowMessageError(this,
						AppStrings.Error_Recording_Voicemail);
				return;
			}
		} catch (Exception ex) {
			Session.logMessage(logTag,
					"Cannot write voicemail file to data dir.", ex);
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Recording_Voicemail);
			return;
		}

		try {
			listViewMessages.post(new Runnable() {

				@Override
				public void run() {

					int first = listViewMessages.getFirstVisiblePosition();
					int last = listViewMessages.getLastVisiblePosition();

					recorder = new VoicemailRecorderMessaging(activity, rowId,
							filename, recordOnVolumeDown);
					recorder.SetView(first, last);
					recorder.Execute();
				}
			});

		} catch (Exception ex) {
			Session.logMessage(logTag, "Recorder Error", ex);
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Recording_Voicemail);
		}
	}

	/**
	 * Does nothing before CreateView has bound textViewContactName. Otherwise it reloads with the
	 * last stored constraint.
	 */
	public static void UpdateScreen() {
		try {
			if (textViewContactName != null) {
				PopulateList(constraint);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	/**
	 * Stops the player if it is running, otherwise the recorder, never both in one call. It
	 * returns true when something was stopped, and callers use that to treat the tap as a stop
	 * only.
	 */
	public static boolean CancelCurrentOnTouch() {
		boolean over = true;

		if (player != null && player.IsRunning()) {
			player.Stop();
		} else if (recorder != null && recorder.IsRunning()) {
			recorder.Stop();
		} else {
			over = false;
		}

		return over;
	}

	/**
	 * Hiding the messages and going full screen while the phone is held to the ear keeps the list
	 * out of reach.
	 */
	public void ScreenOn(boolean on) {
		if (on) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.VISIBLE);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.INVISIBLE);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The screen stays on unless playback or recording is running. Then the proximity reading
	 * decides.
	 */
	public void onSensorChanged(SensorEvent event) {
		try {
			boolean recorderRunning = (recorder != null && recorder.IsRunning());
			boolean playerRunning = (player != null && player.IsRunning());

			// If neither player or recorder are running, keep the screen on.

			if (!recorderRunning && !playerRunning) {
				ScreenOn(true);
			} else {

				float distance = event.values[0];

				float maximumRange = proximitySensor.getMaximumRange();

				float resolution = proximitySensor.getResolution();

				if (PhoneModel.IsZTE()) {
					// Example: with a maximum range of 5 and resolution 1, readings below 3 turn
					// the screen off.
					if (distance < (maximumRange - (2 * resolution))) {
						ScreenOn(false);
					} else {
						ScreenOn(true);
					}
				} else if (PhoneModel.IsZTEU880()) {
					// This branch scales the reading by 100 before comparing it with the range
					// less one resolution step.
					if ((distance * 100.0) < (maximumRange - resolution)) {
						ScreenOn(false);
					} else {
						ScreenOn(true);
					}
				}

				else {

					// Any reading other than exactly the maximum range counts as near.
					if (distance == maximumRange) {
						ScreenOn(true);
					} else {
						ScreenOn(false);
					}
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	/**
	 * True only when a last-seen date exists and its status is 1, the value
	 * MessagesActivityCheckIfRegisteredTask stores for an online user.
	 */
	protected static boolean AlreadySeenOnline(String[] toItems) {
		boolean injectSpan = false;

		UserLastSeen lastSeen = Session.GetUserLastSeen(toItems);

		if (lastSeen.getDate() != null) {
			if (lastSeen.getStatus() == 1) {
				injectSpan = true;
			}
		}
		return injectSpan;
	}

	/**
	 * Formats the stored date as "yyyy-MM-dd HH-mm-ss" for Convert.GetRelativeShortTime. A parse
	 * failure leaves the label unchanged, and no date shows Text_Never.
	 */
	protected static void SetLastSeen(String[] toItems) {
		UserLastSeen lastSeen = Session.GetUserLastSeen(toItems);

		if (lastSeen.getDate() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String stringDate = dateFormat
					.format(lastSeen.getDate().getTime());

			String shortDate = "";

			try {
				shortDate = Convert.GetRelativeShortTime(stringDate);
			} catch (ParseException ex) {
				Session.logMessage(logTag, "Stored date was invalid", ex);
				return;
			}

			SetLastSeen(shortDate);
		} else {
			SetLastSeen(AppStrings.Text_Never);
		}
	}

	protected static void SetLastSeen(String time) {
		textViewLastSeen.setText(time);
	}

	protected static void SetRefreshButtonLayout(boolean displayRefreshButton) {
		if (displayRefreshButton) {
			ShowOnline();
		} else {
			ShowOffline();
		}
	}

	protected static void ShowOnline() {
		buttonRefreshStatus.setVisibility(View.VISIBLE);
		buttonRefreshStatus.setBackgroundResource(R.drawable.tick);
	}

	protected static void ShowOffline() {
		// INVISIBLE keeps the button's space, so the header layout does not shift.
		buttonRefreshStatus.setVisibility(View.INVISIBLE);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// No loader is created; the other two callbacks do nothing.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}
	
	public static void ShowToast(Activity activity, int textRef) {
		if (activity != null) {
			Toast message = Toast.makeText(activity, textRef,
					Toast.LENGTH_LONG);
			message.setDuration(Toast.LENGTH_LONG);
			message.show();
		}
	}

	/**
	 * Spins the refresh button 1800 degrees every 3000 ms, repeating until onPostExecute clears
	 * the animation.
	 */
	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask
	{
		protected float ROTATE_FROM = 0.0f;
		protected float ROTATE_TO = 1800.0f;
		protected long ANIMATION_DURATION = 3000L;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		public MessagesActivityCheckIfRegisteredTask(Long... contactNumbers)
		{
			super(contactNumbers);
			
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			buttonRefreshStatus.setBackgroundResource(R.drawable.refresh_white);
			buttonRefreshStatus.startAnimation(rotateAnimation);
		}

		@Override
		protected void onPostExecute(long[] result)
		{
			super.onPostExecute(result);
			
			boolean isOnline = false;
			// A positive result marks the checked number as an app user and stores status 1 for
			// ContactUserext. Otherwise a known app user gets status 0. The button then shows the
			// tick if any result was positive.
			for(int index = 0; index < result.length; index++)
			{
				String userext = ContactUserext;
				if(result[index] > 0)
				{
					Session.AddNumberToAppUsers("" + numbersToCheck[index]);
					isOnline = true;
					Session.UpdateUserLastSeen(userext, 1);
					SetLastSeen(new String[] { userext });
				}
				else if(Session.IsAppUser(userext))
				{
					Session.UpdateUserLastSeen(userext, 0);
				}
			}
			
			buttonRefreshStatus.clearAnimation();
			SetRefreshButtonLayout(isOnline);
		}
	}
	
	/**
	 * Invite dialog that reads a number from its own contact filter and sends an add-member
	 * request for the current group.
	 */
	public class AlertDialogEntryInviteToGroup extends AlertDialogEntry
	{
		protected AbbeyContactFilter abbeyContactFilter = null;
		
		public AlertDialogEntryInviteToGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);
			
			abbeyContactFilter = (AbbeyContactFilter) view.findViewById(R.id.viewAbbeyContactFilter);
			
			abbeyContactFilter.setVisibility(View.VISIBLE);
			abbeyContactFilter.SetTextColour(ColourBlack);
			
		}

		@Override
		protected int GetLayout()
		{
			return R.layout.abbey_dialog_group_invite;
		}
		
		@Override
		public void Confirm()
		{
			// An empty entry leaves the dialog open, since the base confirm is not called.
			String phoneNumber = abbeyContactFilter.GetText();
			if(phoneNumber != null && !phoneNumber.equalsIgnoreCase(""))
			{
				AddMember(phoneNumber);
				HideKeyboard();
			
				super.Confirm();
			}
		}
		
		@Override
		public void Cancel()
		{
			HideKeyboard();
			super.Cancel();
		}
		
		protected void ShowKeyboard()
		{
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(abbeyContactFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
		
		@Override
		protected void HideKeyboard()
		{
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(abbeyContactFilter.getWindowToken(), 0);
		}
		
		//Adds a member to an existing group thread
		protected void AddMember(String phoneNumber)
		{		
			try
			{
				// Invalid characters are replaced and stripped before parsing. A number that still
				// fails to parse is only logged.
				String digits = Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(phoneNumber));
				Long userext = Long.parseLong(digits);
				
				List<Long> numbers = new ArrayList<Long>(1);
				numbers.add(userext);

				// The add request is GroupMessage code 1 carrying the one number, sent with a type
				// 14 DbMessage.
				GroupMessage groupMessage = new GroupMessage((byte) 1, numbers);
				DbMessage dbMessage = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				
				DataMessageUploader uploader = new DataMessageUploader(weakActivity.get(), dbMessage );
				uploader.AttachGroupMessage(groupMessage);
				
				uploader.Execute();
			}
			catch(Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup","Error adding members", e);
			}
		}		
	}
	
	public class AlertDialogLeaveGroup extends AlertDialogConfirmCancel
	{
		public AlertDialogLeaveGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);
		}
		
		@Override
		public void Confirm()
		{
			LeaveGroup();
			
			super.Confirm();
		}
		
		protected void LeaveGroup()
		{
			try
			{
				long userext = Preferences.getLong(Preference.UserExt);
				
				List<Long> numbers = new ArrayList<Long>(1);
				numbers.add(userext);

				// The leave request is GroupMessage code 4 with no number list.
				GroupMessage groupMessage = new GroupMessage((byte) 4, null);

				DbMessage dbMessage = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);

				DataMessageUploader uploader = new DataMessageUploader(weakActivity.get(), dbMessage );
				uploader.AttachGroupMessage(groupMessage);

				uploader.Execute();
			}
			catch(Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup","Error adding members", e);
			}
		}
	}
	
	/**
	 * Cursor adapter that builds each message row and its click handlers from one cursor row.
	 *
	 * Binds message rows from a cursor and handles taps on rows and their action buttons.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{ 	
		protected static Bitmap profilePicture = null;
		/**
		 * Static colours resolved in the constructor and shared by every adapter instance.
		 */
		protected static int colourWhite = 0;
		protected static int colourTabConversations = 0;
		protected static int colourBlack = 0;
		protected AlertDialogMenuMessaging alertDialogMenuMessaging = null;

		/**
		 * Set for each row in DrawView: true for types 3, 4 and 5, which use the picture layouts.
		 */
		protected boolean isMediaType = false;
		/**
		 * Literal tokens in message text that DrawView turns into clickable spans opening app
		 * pages.
		 */
		private static String regexTopUp = "_TopUp_";
		private static String regexHelp = "_Help_";
		private static String regexMyAccount = "_MyAccount_";
		private static String regexRentNumber = "_RentNumber_";
		/**
		 * At least five characters: a leading digit, plus or hash, three or more middle
		 * characters, then a trailing digit. For example, "+44 20 7946" matches as "+44", " 20
		 * 794", "6".
		 *
		 * A match needs at least five characters and must end with a digit. For example, "0123 456
		 * 789" matches as a whole: "0123" from the first class, " 456 78" from the second and "9"
		 * as the final digit.
		 */
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
		/**
		 * Static and shared by every adapter. FormatDate sets their time zone to the device
		 * default on each call.
		 */
		final protected static SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
		final protected static SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
		protected LayoutInflater inflater = null;
		/**
		 * The constructor sets it, and inside the adapter it hides the outer class's static
		 * activity field.
		 */
		protected MessagesActivity activity = null;
		
		protected static class AlertDialogMenuMessaging extends AlertDialogMenu
		{
			public AlertDialogMenuMessaging(Activity activity,
					String message, ArrayList<TextView> menuEntries)
			{
				super(activity, message, menuEntries);
			}	
		}
		
		/**
		 * Views of the row being drawn, replaced on every DrawView call. Code that reads these
		 * fields later sees the most recently drawn row.
		 */
		LinearLayout linearLayoutMessage = null;
		ImageView imageViewContact = null;
		ImageView imageViewAttachment = null;		
		LinearLayout linearLayoutCharges = null;
		TextView textViewMessage = null;
		TextView textViewCost = null;
		TextView textViewDateTime = null;
		ImageButton imageButtonPicture = null;
		Button buttonLoudspeaker = null;
		MediaController mediaControllerVideo = null;
		VideoView videoViewVideo = null;
		LinearLayout linearLayoutInfo = null;
		LinearLayout linearLayoutPlayMessage = null;
		ProgressBar progressBarPlayback = null;
		LinearLayout linearLayoutSendMessage = null;
		ProgressBar progressBarSending = null;
		TextView textViewPlayTime = null;
		/**
		 * Milliseconds per frame of the recording animation.
		 */
		protected int animationTime = 300;

		
		public MessagesAdapter(MessagesActivity activity,MergeCursor messageCursor)
		{
				// Flags 0 turns off automatic requery, so new data appears only when PopulateList
				// builds a new adapter.
				super(activity,messageCursor, 0);
				this.activity = activity;
				this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				colourBlack = activity.getResources().getColor(R.color.Black);
				colourWhite = activity.getResources().getColor(R.color.White);
				colourTabConversations = activity.getResources().getColor(R.color.TabConversations);
		}
		
		public void SetSenderPicture(Bitmap profilePicture)
		{
			this.imageViewContact.setImageBitmap(profilePicture);
		}	
		
	    @Override
	    public void bindView(View view, Context context, Cursor cursor)
	    {
	       // getView below does not call super.getView, so bindView and newView are not reached
	       // from it.
	       DrawView(cursor, view, null);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent)
	    {
	    	return null;
	    }
		
		/**
		 * Moves the shared cursor to the index and builds the row with DrawView. An index outside
		 * the cursor yields an empty incoming text layout instead of an exception.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent)
		{
			View newView = null;
			MessagesAdapter messagesAdapter = this;

			Cursor c = super.getCursor();
			boolean isIndexInCursor = c.moveToPosition(index);
			
			if (!isIndexInCursor) 
			{
				Session.logMessage(MessagesActivity.logTag, "The requested index in the message cursor wasn't found. Returning an empty message...");
				LayoutInflater inflator = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = inflator.inflate(R.layout.message_from_listitem, parent, false);
				return newView;
			}
			else
			{
				newView = messagesAdapter.DrawView(c, view, parent);
			}

			return newView;
		}
		
		/**
		 * DrawView passes the row's Status as imageCode and its Type as messageCode. The parameter
		 * named type receives the number and dateTime receives the Reference column. Status 0
		 * shows play only, 3 the recording animation, 5 play and send with a sending bar, and 4 or
		 * 6 play and send. Other statuses leave the inflated layout unchanged.
		 */
		@SuppressLint("NewApi")
		protected void DisplayVoicemail(View convertView, final int messageId, String type, final String message, int messageCode, int imageCode, int direction, final boolean isNew, String dateTime, final String reference, Spannable span)
		{
			LinearLayout linearLayoutRecording = (LinearLayout)convertView.findViewById(R.id.linearLayoutRecording);
			linearLayoutRecording.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					// A tap on the recording area stops whatever is running and records the row as
					// the last one tapped.
					CancelCurrentOnTouch();
					openMessageId = messageId;
					openMessageType = message;
				}
			});

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			if (direction == Direction.INCOMING)
			{
				voicemailDirection = VoicemailType.INBOUND;
			}
			
			int duration = 0;
			// The duration comes from the stored voicemail file. No stored reference leaves 0,
			// which DisplayDuration shows as an empty string.
			String filename = Session.GetMessageReference(messageId);
			if(filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				duration = voicemailEntry.getDuration();
			}
			
			textViewMessage.setTextColor(colourWhite);
			textViewMessage.setVisibility(View.GONE);
			textViewPlayTime.setText(DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// The speakerphone state is inverted and applied, and the icon then shows the
					// new state.
					boolean isSpeakerPhoneOn = !audioManager.isSpeakerphoneOn();
					activity.ToggleLoudspeaker();
					
					if(isSpeakerPhoneOn)
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
					}
					else
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
					}
				}
			});
			
			if(imageCode == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if(imageCode == 3)
			{
				AnimationDrawable frameAnimationRecording = GetRecordingAnimation();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	            {
	            	linearLayoutRecording.setBackground(frameAnimationRecording);
				} 
	            else 
	            {
	            	linearLayoutRecording.setBackgroundDrawable(frameAnimationRecording);
				}
	            
	            					
				linearLayoutRecording.setVisibility(View.VISIBLE);
				textViewMessage.setVisibility(View.GONE);
				
				frameAnimationRecording.start();
			}
			else if(imageCode == 5)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
				progressBarSending.setVisibility(View.VISIBLE);
			}
			else if(imageCode == 4 || imageCode == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}

			textViewMessage.setText(span);
		}
		
		
		/**
		 * Fills an advert row from the Adverts row with the highest CurrentBalance for this
		 * message. Balances are stored in hundredths, so 250 of 1000 shows "2.5/10.0". DrawView
		 * passes 0 as imageCode, so the play-only branch below applies.
		 */
		@SuppressLint("NewApi")
		protected void DisplayAdvert(View convertView, final int messageId, String type, final String message, int messageCode,
				int imageCode, int direction, final boolean isNew, String dateTime, final String reference, Spannable span)
		{
			// Uses the shared appDb and closes this handle in finally, as the static helpers do.
			SQLiteDatabase database = MessagesActivity.appDb.getWritableDatabase();
			Cursor advertCursor = null;
			try
			{	
				String query = "SELECT * FROM Adverts WHERE fMessageID="+messageId+" ORDER BY CurrentBalance DESC";

				advertCursor = database.rawQuery(query,null);

				if(advertCursor.moveToFirst())
				{
					TextView textViewAdvertMessage = (TextView) convertView.findViewById(R.id.textViewAdvertMessage);
					TextView textViewSponsor = (TextView) convertView.findViewById(R.id.textViewSponsor);
					TextView textViewUnitsValue = (TextView) convertView.findViewById(R.id.textViewUnitsValue);
					TextView textViewExpirationDate = (TextView) convertView.findViewById(R.id.textViewExpirationDate);
					ImageView imageViewBanner = (ImageView) convertView.findViewById(R.id.imageViewBanner);

					Integer columnIndex = 0;

					columnIndex = advertCursor.getColumnIndex("AdvertID");
					advertCursor.getLong(columnIndex);
					
					columnIndex = advertCursor.getColumnIndex("Duration");
					advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("TotalBalance");
					int totalBalance = advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("CurrentBalance");
					int currentBalance = advertCursor.getInt(columnIndex);

					columnIndex = advertCursor.getColumnIndex("AdvertBanner");
					String bannerFilename = advertCursor.getString(columnIndex);

					columnIndex = advertCursor.getColumnIndex("ExpirationDate");
					String expirationDate = advertCursor.getString(columnIndex);

					float currentBalanceFloat = (float)currentBalance/100;
					float totalBalanceFloat = (float)totalBalance/100;
					
					String advertUnits = currentBalanceFloat+ "/" + totalBalanceFloat;

					
					File imageFile = new File(bannerFilename);
					
					if(imageFile.exists())
					{
						Bitmap bmImg = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						imageViewBanner.setImageBitmap(bmImg);
					}
					
					textViewAdvertMessage.setVisibility(View.VISIBLE);
					
					// enable the links in the textview
					textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());

					textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					textViewMessage.setVisibility(View.GONE);
					textViewSponsor.setText("");
					textViewUnitsValue.setText(advertUnits);
					textViewAdvertMessage.setText(span);

					
					
					// Only the part before the first space of the stored expiry is shown.
					String date[] = expirationDate.split(" ");
					String displayDate = date[0];
					textViewExpirationDate.setText(displayDate);
					
					textViewAdvertMessage.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							CancelCurrentOnTouch();
							openMessageId = messageId;
						}
					});
					
					imageViewBanner.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							CancelCurrentOnTouch();
							openMessageId = messageId;
						}
					});
					
					textViewAdvertMessage.setOnLongClickListener(new TextView.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v) 
						{
							// A long press deletes at once, without the options menu. messageCode
							// carries type 20, so the advert rows go too.
							DeleteMessage(messageId, isNew, messageCode);
							return true;
						}
					});
					
					imageViewBanner.setOnLongClickListener(new TextView.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v) 
						{
							DeleteMessage(messageId, isNew, messageCode);
							return true;
						}
					});
				}
				
			}
			catch(Exception ex)
			{
				String msg = "Error getting advert information";
				Session.logMessage(logTag, msg, ex);
			}
			finally
			{
				if (advertCursor != null && !advertCursor.isClosed())
				{
					advertCursor.close();
				}

				if (database != null && database.isOpen())
				{
					database.close();
				}
			}
			
			LinearLayout linearLayoutRecording = (LinearLayout)convertView.findViewById(R.id.linearLayoutRecording);
			linearLayoutRecording.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					CancelCurrentOnTouch();
					openMessageId = messageId;
					openMessageType = message;
				}
			});

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			if (direction == Direction.INCOMING)
			{
				voicemailDirection = VoicemailType.INBOUND;
			}
			
			String filename = Session.GetMessageReference(messageId);
			int duration = 0;
			if(filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				duration = voicemailEntry.getDuration();
			}
			
			textViewMessage.setVisibility(View.VISIBLE);
			textViewPlayTime.setText(DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					boolean isSpeakerPhoneOn = !audioManager.isSpeakerphoneOn();
					activity.ToggleLoudspeaker();
					
					if(isSpeakerPhoneOn)
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_on);
					}
					else
					{
						buttonLoudspeaker.setBackgroundResource(R.drawable.loudspeaker_off);
					}
				}
			});
			
			if(imageCode == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if(imageCode == 3)
			{
				AnimationDrawable frameAnimationRecording = GetRecordingAnimation();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	            {
	            	linearLayoutRecording.setBackground(frameAnimationRecording);
				} 
	            else 
	            {
	            	linearLayoutRecording.setBackgroundDrawable(frameAnimationRecording);
				}

				linearLayoutRecording.setVisibility(View.VISIBLE);
				textViewMessage.setVisibility(View.GONE);
				
				frameAnimationRecording.start();
			}
			else if(imageCode == 4 || imageCode == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}

			// New adverts get white text, which stands out against the row layout.
			if(isNew)
			{
				textViewMessage.setTextColor(colourWhite);
			}
		}

		/**
		 * Picks a layout from Direction and Type. Direction 0 and 1 use the "from" and "to"
		 * layouts, with picture layouts for types 3 to 5, voicemail for 1, advert for 20 and,
		 * incoming only, invite for 14. Directions 2 and 3 use the SMS layouts. It then binds the
		 * views, builds the clickable text and fills the parts for the type.
		 */
		protected View DrawView(Cursor cursor, View convertView, ViewGroup parent)
		{
			View returnView = convertView;
	
				final int idColumn = cursor.getColumnIndex("_id");
				final int directionColumn = cursor.getColumnIndex("Direction");
				final int messageColumn = cursor.getColumnIndex("Message");
				final int typeColumn = cursor.getColumnIndex("Type");
				final int dateColumn = cursor.getColumnIndex("Date");
				final int date2Column = cursor.getColumnIndex("Data2");
				final int statusColumn = cursor.getColumnIndex("Status");
				final int isNewColumn = cursor.getColumnIndex("Is_New");
				final int referenceColumn = cursor.getColumnIndex("Reference");
				final int costColumn = cursor.getColumnIndex("Cost");

				int reference2Column = -1;
				try
				{
					// Reference2 may be absent from the cursor. It then stays -1 and referenceRef
					// stays "", so no sender is shown.
					reference2Column = cursor.getColumnIndexOrThrow("Reference2");
				} catch (final IllegalArgumentException iae)
				{
				}

				final int id = cursor.getInt(idColumn);
				
				final int direction = cursor.getInt(directionColumn);
				final String message = cursor.getString(messageColumn);
				final int type = cursor.getInt(typeColumn);
				final String date = cursor.getString(dateColumn);
				final String date2 = cursor.getString(date2Column);
				final int status = cursor.getInt(statusColumn);
				final boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
				final String reference = cursor.getString(referenceColumn);
				float displayCost = 0.0f;
				
				try
				{
				final int costInt = cursor.getInt(costColumn);				
				// Cost is stored in hundredths: 125 shows as 1.25, and the charges row appears
				// only when the result is above 0. A failed read keeps 0.
				displayCost = ((float)costInt / (float)100.0);
				}
				catch (final Exception ex)
				{
					Session.logMessage(logTag, "Cost value was null.");
				}
				
				String referenceRef = "";

				if (reference2Column > -1)
					referenceRef = cursor.getString(reference2Column);

				switch(type)
				{
					case 3: //Image
							isMediaType = true;
							break;
							
					case 4:
							isMediaType = true;
							break;
					case 5: //Video
							isMediaType = true;
							break;
					default: //none
							isMediaType = false;
							break;
				}

				switch(direction)
				{
					case 0:
						if (isMediaType)
						{
							returnView = inflater.inflate(R.layout.message_picture_from_listitem,	parent, false);
						}
						else if (type == 1)
						{
							returnView = inflater.inflate(R.layout.voicemail_from_listitem, parent,	false);
						}
						else
						{
							if (type == 14) //Group IM invite
							{
								returnView = inflater.inflate(R.layout.message_invite_listitem, parent,	false);
							}
							else if (type == 20) //Text Advert
							{
								returnView = inflater.inflate(R.layout.advert_messaging, parent,	false);
								
							}
							else
							{
									returnView = inflater.inflate(R.layout.message_from_listitem,
													parent, false);
							}
						}
	
						break;
	
					case 1:
						if (isMediaType)
						{
							returnView = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
						}
						else if (type == 1)
						{
							returnView = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
						} else
						{
							if (type == 20) //Text Advert
							{
								returnView = inflater.inflate(R.layout.advert_messaging, parent,	false);
								
							}
							else
							{
								returnView = inflater.inflate(R.layout.message_to_listitem,	parent, false);
							}
						}
						break;
	
					case 2:
						returnView = inflater.inflate(R.layout.message_sms_from_listitem,
										parent, false);
						break;
	
					case 3:
						returnView = inflater.inflate(R.layout.message_sms_to_listitem,	parent, false);
						break;
	
					default:
						break;
	
				}
				
				linearLayoutMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutMessage);
				linearLayoutSendMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutSendMessage);
				linearLayoutPlayMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutPlayMessage);
				linearLayoutInfo = (LinearLayout) returnView.findViewById(R.id.linearLayoutInfo);
				textViewMessage = (TextView) returnView.findViewById(R.id.textViewMessage);
				progressBarSending = (ProgressBar) returnView.findViewById(R.id.progressBarSending);
				progressBarPlayback = (ProgressBar) returnView.findViewById(R.id.progressBarPlayback);
				textViewDateTime = (TextView) returnView.findViewById(R.id.textViewDateTime);
				
				textViewCost = (TextView) returnView.findViewById(R.id.textViewCost);
				linearLayoutCharges = (LinearLayout) returnView.findViewById(R.id.linearLayoutCharges);
				
				imageViewContact = (ImageView) returnView.findViewById(R.id.imageViewContact);

				imageButtonPicture = (ImageButton) returnView.findViewById(R.id.imageButtonPicture);
				videoViewVideo = (VideoView) returnView.findViewById(R.id.videoViewVideo);
				textViewPlayTime = (TextView) returnView.findViewById(R.id.textViewPlayTime);	
				imageViewAttachment = (ImageView) returnView.findViewById(R.id.imageViewAttachment);
				buttonLoudspeaker = (Button) returnView.findViewById(R.id.buttonLoudspeaker);
				
				progressBarPlayback.setMax(100);
				
				final String number = ContactUserext;

				progressBarSending.setVisibility(View.GONE);

				if (displayCost > 0)
				{
					linearLayoutCharges.setVisibility(View.VISIBLE);
					textViewCost.setText(String.valueOf(displayCost));
				}
				else
				{
					linearLayoutCharges.setVisibility(View.GONE);
				}
					
				String messageText = message;
				
				Spannable stringBuilder = null;
				
				if (messageText != null)
				{
		
					stringBuilder = new SpannableStringBuilder(message);
	
					Pattern topUpLink = Pattern.compile(regexTopUp);
				    Matcher topUpMatcher = topUpLink.matcher(message);
				    
				    while (topUpMatcher.find())
				    {
				        int matchStart = topUpMatcher.start();
				        int matchEnd = topUpMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(topUpMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	MainActivity.ShowTopUp(activity);
				            }
				        };
				        
				        // The matcher is not a span of the builder, so getSpanFlags returns 0 and
				        // each span is set with flags 0. The same holds for the loops below.
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
	
					Pattern helpLink = Pattern.compile(regexHelp);
				    Matcher helpMatcher = helpLink.matcher(message);
				    
				    while (helpMatcher.find())
				    {
				        int matchStart = helpMatcher.start();
				        int matchEnd = helpMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(helpMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	MainActivity.ShowTopUp(activity);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern myAccountLink = Pattern.compile(regexMyAccount);
				    Matcher myAccountMatcher = myAccountLink.matcher(message);
				    
				    while (myAccountMatcher.find())
				    {
				        int matchStart = myAccountMatcher.start();
				        int matchEnd = myAccountMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(myAccountMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	MainActivity.ShowMyAccount(activity);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern rentNumberLink = Pattern.compile(regexRentNumber);
				    Matcher rentNumberMatcher = rentNumberLink.matcher(message);
				    
				    while (rentNumberMatcher.find())
				    {
				        int matchStart = rentNumberMatcher.start();
				        int matchEnd = rentNumberMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(rentNumberMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	MainActivity.ShowRentNumberPage(activity);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern phoneNumberPattern = Pattern.compile(regexPhoneNumber);
				    Matcher phoneNumbermatcher = phoneNumberPattern.matcher(message);
				    
				    while (phoneNumbermatcher.find())
				    {
				        int matchStart = phoneNumbermatcher.start();
				        int matchEnd = phoneNumbermatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(phoneNumbermatcher);
				 
				        // Set the span
				        final String numberFound = message.substring(matchStart, matchEnd);
				        
				        // Each match keeps its own text, so every span dials the number it covers.
				        ClickableSpan clickToCall = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	activity.CallContact(numberFound);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToCall, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
					
			        textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());//this is to intercept clicks on links inside the Text-view
					
			        textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);//this is to link web addresses, e-mail addresses and map addresses
				}
				else
				{
					// A null message becomes an empty builder, so later setText calls still get a
					// value.
					stringBuilder = new SpannableStringBuilder("");
				}
				
				String formattedDate = FormatDate(date, date2);
				
				textViewDateTime.setText(formattedDate);	
				
				// Incoming rows in group conversations show the sender from Reference2 as "name -
				// date", with the contact's photo or the default avatar. In other conversations
				// the sender picture is hidden.
				if ((direction == Direction.INCOMING) || (direction == Direction.INCOMING_SMS))
				{
					if (isGroupMessage)
					{
						if ((referenceRef != null) && (!referenceRef.equalsIgnoreCase("")))
						{
						
							String nameString = Session.GetNameFromPhoneNumber(referenceRef);
							
							textViewDateTime.setText(nameString + " - " + FormatDate(date, date2));
							
							String contactIdString = GetContactIdFromPhoneNumber(activity, referenceRef);
							
							long contactIdLong = -1;
							
							try
							{
								contactIdLong = Long.parseLong(contactIdString);
							}
							catch(final NumberFormatException ex)
							{
								Session.logMessage(logTag, "Invalid Contact ID", ex);
							}
							
							final Bitmap bitmap = Session.LoadContactPhoto(activity, contactIdLong);
		
							if (bitmap != null)
							{
								SetSenderPicture(bitmap);
							}
							else
							{
								final Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.default_avatar);
								SetSenderPicture(defaultBitmap);
							}
							
							imageViewContact.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						//disable profile picture if it's not a group message
						imageViewContact.setVisibility(View.GONE);
					}
				}
	
				// Type 0 rows ignore taps while sending (status 5). Type 1 rows react only at
				// status 4 or 5, and other types always pass the tap on. OnRowClick itself acts
				// only for types 1 and 20.
				linearLayoutMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						if (type == 0)
						{
							if (status != 5)
							{
								OnRowClick(v, id, number, type, status, direction, isNew);
							}
						}
	
						else if (type == 1)
						{
							if (status == 4)
							{
								OnRowClick(v, id, number, type, status, direction, isNew);
							}
						
							else if (status == 5)
							{
								OnRowClick(v, id, number, type, status, direction, isNew);
							}
						}
						else
						{
							OnRowClick(v, id, number, type, status, direction, isNew);
						}
							
					}
				});
				
				// The send area and the message text both go to OnButtonClick, which resends
				// failed or waiting rows.
				linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						OnButtonClick(v, id, number, message, type, status, direction, isNew, reference);
							
					}
				});
				
				textViewMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						OnButtonClick(v, id, number, message, type, status, direction, isNew, reference);
							
					}
				});
				
				linearLayoutMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});
				
				textViewMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});
				
				linearLayoutSendMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});				
				
				// Incoming rows play through OnRowClick. Any other direction only clears Is_New.
				linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						if ((direction == Direction.INCOMING) || (direction == Direction.INCOMING_SMS))
						{
							OnRowClick(v, id, number, type, status, direction, isNew);
						}
						else
						{
							Session.UpdateMessageIsNew(id, false);
						}
						
					}
				});
				
				linearLayoutPlayMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});
				
				imageButtonPicture.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});
				
				videoViewVideo.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						ShowMessageOptions(id, message, isNew, type);
						return true;
					}
				});
				
				textViewMessage.setTextColor(colourBlack);
								
				imageViewAttachment.setVisibility(View.GONE);
				
				// Text rows show a sending bar at status 5, a send button at status 4 or 6, and
				// nothing otherwise.
				if ((type == 0) || (type == 2))
				{

					imageButtonPicture.setVisibility(View.GONE);
					videoViewVideo.setVisibility(View.GONE);
					linearLayoutSendMessage.setVisibility(View.GONE);
					linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
					
					textViewMessage.setText(stringBuilder);
					
					if (status == 5)
					{
						progressBarSending.setVisibility(View.VISIBLE);
					}

					else if ((status == 4) || (status == 6))
					{
						linearLayoutSendMessage.setVisibility(View.VISIBLE);
					}
					else
						{
	
						linearLayoutSendMessage.setVisibility(View.GONE);
					}
				}
				else if (type == 1)
				{
					DisplayVoicemail(returnView, id, number, messageText, type, status,	direction, isNew, reference,	referenceRef, stringBuilder);
				}
				else if ((type == 3) || (type == 4))
				{
					linearLayoutSendMessage.setVisibility(View.GONE);
					
					if (reference == null)
					{
						// Rows with no reference show the missing image text and no picture.
						textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
					}
					else
					{
						final File image = new File(reference);
						
						if (!image.exists())
						{
							textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
						}
						else
						{
							try
							{
								// read only the image size to scale the button
								BitmapFactory.Options boundOptions = new BitmapFactory.Options();
								boundOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(new FileInputStream(image), null, boundOptions);
								
								int scale = 1;
								// Example: 1280×960 gives scale 2 and a 640×480 button. At scale 4
								// the check 1280/4/2 = 160 is below 320, so it stops at 2.
								while ((boundOptions.outWidth / scale / 2 >= 320) && (boundOptions.outHeight / scale / 2 >= 320))
								{
									scale *= 2;
								}
								
								int imageWidth = boundOptions.outWidth / scale;
								int imageHeight = boundOptions.outHeight / scale;
								imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
							}
							catch (final FileNotFoundException fnfe)
							{
							}
							
							imageButtonPicture.setVisibility(View.VISIBLE);
							linearLayoutSendMessage.setVisibility(View.GONE);
							videoViewVideo.setVisibility(View.GONE);
							
							// The tag is "R" plus the text of a new Random object, which normally
							// differs for each bind. BitmapLoaderTask compares it when done, so a
							// result for an earlier bind of the same button is dropped.
							imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
							
							final BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
							imageLoader.Execute(new String[] { reference });
							
							imageButtonPicture.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									OpenAttachment(reference);
								}
							});
							
							linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
							
							if (status == 5)
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
							else
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
						}
					}
				}
				else
				{
					if (type == 5) //Video
					{
						linearLayoutSendMessage.setVisibility(View.GONE);
						
						if (reference == null)
						{
							textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
						}
						else if (!new File(reference).exists())
						{
							textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.GONE);
						}
						else
						{
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.VISIBLE);
							
							// The preview is sized with the same halving rule as pictures. At
							// status 0 the send area also opens the video.
							final Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(reference, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
							
							if (videoPreview != null)
							{
								int scale = 1;
								while ((videoPreview.getWidth() / scale / 2 >= 320) && (videoPreview.getHeight() / scale / 2 >= 320))
								{
									scale *= 2;
								}
								
								int imageWidth = videoPreview.getWidth() / scale;
								int imageHeight = videoPreview.getHeight() / scale;
								imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
								imageButtonPicture.setImageBitmap(videoPreview);
								
								imageButtonPicture.setOnClickListener(new View.OnClickListener()
								{	
									@Override
									public void onClick(View v)
									{
										OpenAttachment(reference);
									}
								});
							}
							
							linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
							
							if (status == 5)
							{
								progressBarSending.setVisibility(View.VISIBLE);
							}
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
							else if (status == 0)
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
								linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
								{	
									@Override
									public void onClick(View v)
									{
										OpenAttachment(reference);
									}
								});
							}
							else
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
						}
					}
					else if (type == 9) //File
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						// Existing files show an underlined name in blue, and the name and the
						// icon both open the file.
						final File binaryFile = new File(reference);
						
						if (!binaryFile.exists())
						{
							textViewMessage.setText(AppStrings.TEXT_FILE + " " +  reference + " " + Error_Not_Found);
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.GONE);
						}						
						else
						{
							imageViewAttachment.setVisibility(View.VISIBLE);
							
							imageViewAttachment.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									OpenAttachment(reference);									
								}
							});
							
							String filename = binaryFile.getName();
							
							final SpannableString underlinedLink = new SpannableString(filename);
							underlinedLink.setSpan(new UnderlineSpan(), 0, filename.length(), 0);
							textViewMessage.setText(underlinedLink);
							textViewMessage.setTextColor(ColourBlue);
							
							textViewMessage.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									OpenAttachment(reference);	
								}
							});
							
							if (status == 5)
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
	
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
						}
					}	
					else if (type == 19) //Map location
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
							
						}

						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
												
						textViewMessage.setText("Map: " + message);
						textViewMessage.setTextColor(ColourBlue);
						
						textViewMessage.setOnClickListener(new View.OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
					    	    // The reference written by UploadGPSMessage,
					    	    // "latitude;longitude;zoom", goes after "loc:" unchanged, and the
					    	    // message text goes in brackets as the label.
					    	    String geoUri = "http://maps.google.com/maps?q=loc:" + reference + " (" + message + ")";
		
					    	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
					    	    intent.setPackage("com.google.android.apps.maps"); 
					    	    activity.startActivity(intent);
							}
						});
					}
					else if (type == 14) //Group IM invite
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);						
						
						final LinearLayout linearLayoutButtons = (LinearLayout) returnView.findViewById(R.id.linearLayoutButtons);
						
						final Button buttonAcceptInvite = (Button) returnView.findViewById(R.id.buttonAcceptInvite);
						final Button buttonRejectInvite = (Button) returnView.findViewById(R.id.buttonRejectInvite);
						
						final TextView textViewReplySent = (TextView) returnView.findViewById(R.id.textViewReplySent);
						
						// A new invite shows accept and reject buttons. Once answered, Is_New is
						// cleared and only the reply-sent text shows.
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
								AcceptGroupInvite(id);								
							}
						});
						
						buttonRejectInvite.setOnClickListener(new View.OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
								RejectGroupInvite(id);								
							}
						});	
					}
					else if (type == 20)
					{
						// Advert rows always get status 0 here.
						int advertStatus = 0;
						DisplayAdvert(returnView, id, number, message, type, advertStatus, direction, isNew, reference, referenceRef, stringBuilder);
					}
					else //Unknown
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						textViewMessage.setText(AppStrings.TEXT_NOT_SUPPORTED);
						
						if (status == 5)
						{
							progressBarSending.setVisibility(View.VISIBLE);
						}
	
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
							{
	
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			 
			return returnView;
		}

		protected void OpenAttachment(String reference) {
			try {
				File file = new File(reference);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = map.getMimeTypeFromExtension(ext);
				if (type == null)
					type = "*/*";

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(file);

				intent.setDataAndType(data, type);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Session.logMessage(logTag, "No activity to open the file.", e);
			}
		}

		/**
		 * Four frames of animationTime ms each, looping, so one cycle takes 1200 ms with the
		 * default 300.
		 */
		protected AnimationDrawable GetRecordingAnimation() {
			final AnimationDrawable animation = new AnimationDrawable();
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_1), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_2), animationTime);
			animation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_3), animationTime);
			animation.setOneShot(false);
			return animation;
		}

		protected void ForwardMessage(final String message) {

			// Opens a new conversation with the text already filled in and anonymous mode on.
			MainActivity.ShowMessageActivity(null, StartType.MESSAGE, message, null, StartType.ANONYMOUS_ON);
		}

		/**
		 * Type 20 rows also remove their advert rows. The voicemail counter drops by one for any
		 * new row deleted, and the list reloads only when the row was deleted.
		 */
		protected void DeleteMessage(final long id, final boolean isNew, final int type) {
			if (type == 20) {
				Session.DeleteAdvertFromDb(id);
			}
			if (Session.DeleteMessageFromDb(id)) {
				if (isNew)
					Session.UpdateChatNewVoicemails(ConversationId, -1);
				UpdateScreen();
			}
		}

		protected void CopyMessageText(final String message) {

			ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(message);

		}

		/**
		 * Builds a menu with Delete, plus Copy text for types 0 and 2. The dialog is kept in a
		 * field so each item can dismiss it before acting.
		 */
		protected void ShowMessageOptions(final long id, final String message, final boolean isNew, final int type) {

			final ArrayList<TextView> options = new ArrayList<TextView>();

			final ButtonMenuItem optionForward = new ButtonMenuItem(activity, Text_Forward);
			final ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);

			final Button optionCopyText = new Button(activity);
			optionCopyText.setText(Text_Copy_Text);

			optionForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					ForwardMessage(message);
				}
			});

			optionDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					DeleteMessage(id, isNew, type);
				}
			});

			optionCopyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialogMenuMessaging.Dismiss();
					CopyMessageText(message);
				}
			});

			options.add(optionDelete);

			if (type == 2 || type == 0) {
				options.add(optionCopyText);
			}

			alertDialogMenuMessaging = new AlertDialogMenuMessaging(activity, "", options);
			alertDialogMenuMessaging.Show();
		}

		/**
		 * Each match of the pattern is covered by an image span of the drawable, and the same
		 * builder is returned.
		 */
		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder str, String pattern, int drawable) {
			Pattern patternSmiley = Pattern.compile(pattern);
			Matcher matcherSmiley = patternSmiley.matcher(str);

			while (matcherSmiley.find()) {
				int start = matcherSmiley.start();
				int end = matcherSmiley.end();
				int flags = str.getSpanFlags(matcherSmiley);
				ImageSpan imageSmiley = new ImageSpan(activity, drawable);
				str.setSpan(imageSmiley, start, end, flags);
			}

			return str;
		}

		/**
		 * Acts only for types 1 and 20, and not during a call or when the tap stopped a player or
		 * recorder. Status 4 or 6 sends the voicemail. Any other status plays it from the inbox or
		 * outbox, and a new incoming one lowers the voicemail counter.
		 */
		protected void OnRowClick(View view, final int id, final String number, final int type, final int status, final int direction, boolean isNew) {
			if (CancelCurrentOnTouch() || Session.IsCallInProgress()) return;

			String fileName = Session.GetMessageReference(id);

			if (type == 1 || type == 20) {
				// status 4 or 6: the voicemail still has to be sent
				if (status == 4 || status == 6) {
					VoicemailEntry voicemail = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
					SendVoicemail(id, fileName, voicemail);
				} else {
					String filepath = "";
					if (direction == Direction.INCOMING) {
						filepath = FileSystem.GetUserVoicemailInboxDir();
						if (isNew)
							Session.UpdateChatNewVoicemails(ConversationId, -1);
					} else if (direction == Direction.OUTGOING) {
						filepath = FileSystem.GetUserVoicemailOutboxDir();
					}

					PlayVoicemail(activity, id, direction, isNew, status, filepath + fileName);
				}
			}

		}

		/**
		 * Resends rows by type. Types 0 and 2 and media types 3, 4, 5, 9 and 19 resend only at
		 * status 4 or 6. Type 1 uploads the voicemail whatever the status, and type 20 plays it.
		 * During a call, or when the tap stopped playback, it does nothing.
		 */
		final void OnButtonClick(View view, final int id, final String number, final String message, final int type, final int status, final int direction, final boolean isNew, final String reference) {

			if (Session.IsCallInProgress())
				return;

			if (CancelCurrentOnTouch())
				return;

			if (type == 0) {

				if (status == 4 || status == 6) {
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) 0, null, "");
					uploader.Execute();
				}
			} else if (type == 2) {
				if (status == 4 || status == 6) {
					SMSUploaderMessaging uploader = new SMSUploaderMessaging(activity, listViewMessages, id, number, message, "");
					uploader.Execute();
				}

			} else if (type == 1) {

				CancelCurrentOnTouch();

				String fileName = Session.GetMessageReference(id);

				VoicemailEntry voicemail = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);

				if (Preferences.getBoolean(Preference.UseNewMessagingType)) {
					String filepath = FileSystem.GetUserVoicemailOutboxDir() + fileName;
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(MessagesActivity.activity, listViewMessages, id, voicemail.getTo(), message, (byte) type, filepath, "");
					uploader.Execute();
				} else {

					VoicemailUploaderMessaging voicemailUploader = new VoicemailUploaderMessaging(MessagesActivity.activity, listViewMessages, id, voicemail, "");
					voicemailUploader.Execute();
				}
			} else if (type == 20) {

				CancelCurrentOnTouch();

				String fileName = Session.GetMessageReference(id);

				String filepath = "";
				if (direction == Direction.INCOMING) {
					filepath = FileSystem.GetUserVoicemailInboxDir();
					if (isNew)
						Session.UpdateChatNewVoicemails(ConversationId, -1);
				} else if (direction == Direction.OUTGOING) {
					filepath = FileSystem.GetUserVoicemailOutboxDir();
				}

				PlayVoicemail(activity, id, direction, isNew, status, filepath + fileName);

			} else if (type == 3 || type == 4 || type == 5
					|| type == 9 || type == 19) {
				if (status == 4 || status == 6) {
					DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "");
					uploader.Execute();
				}
			}
		}

		/**
		 * Sends invite reply code 2 with 1 for accept (reject below sends 0), then clears Is_New
		 * so the row shows reply sent after the next reload.
		 */
		protected void AcceptGroupInvite(long id) {
			try {
				final GroupMessage groupMessage = new GroupMessageInvite((byte) 2, (byte) 1);
				DbMessage message = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				DataMessageUploader upload = new DataMessageUploader(activity, message);
				upload.AttachGroupMessage(groupMessage);
				upload.Execute(new Void[0]);
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		protected void RejectGroupInvite(long id) {
			try {
				final GroupMessage groupMessage = new GroupMessageInvite((byte) 2, (byte) 0);
				DbMessage message = new DbMessage(ContactUserext, 1, "", (byte) 14, null, 255, false, null, null);
				DataMessageUploader upload = new DataMessageUploader(activity, message);
				upload.AttachGroupMessage(groupMessage);
				upload.Execute(new Void[0]);
				Session.UpdateMessageIsNew(id, false);
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		/**
		 * Status 5 and unknown values return 0, and setBackgroundResource(0) then removes the
		 * background.
		 */
		public int SetIcon(int status, boolean isNew) {
			if (status == 0)
				return R.drawable.play;
			if (status == 1)
				return R.drawable.delete;
			if (status == 2)
				return R.drawable.recording;
			if (status == 3)
				return R.drawable.recording;
			if (status == 4)
				return R.drawable.send;
			if (status == 6)
				return R.drawable.send;
			return 0;
		}

		protected String FormatDate(String dbDate, String dbTransferTime) {

			TimeZone tz = TimeZone.getDefault();
			shortFormat.setTimeZone(tz);
			longFormat.setTimeZone(tz);
			String date = "";
			try {
				// Colons become hyphens so the stored time parses with one pattern. The parsed
				// time is read as device-local, and adding the default zone offset shifts it. For
				// example, at offset +1 hour a stored 10:00 is shown as 11:00.
				dbDate = dbDate.replace(":", "-");
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
				Date voicemailDate = parser.parse(dbDate);
				long ts = voicemailDate.getTime();

				int flags = 0;
				if (!isToday(voicemailDate)) {
					flags = flags | DateUtils.FORMAT_SHOW_DATE;
					flags = flags | DateUtils.FORMAT_ABBREV_MONTH;
					flags = flags | DateUtils.FORMAT_SHOW_TIME;
				} else {
					flags = flags | DateUtils.FORMAT_SHOW_TIME;
				}

				String transferTime = "";

				if (dbTransferTime != null && !dbTransferTime.equalsIgnoreCase("")) {
					dbTransferTime = dbTransferTime.replace(":", "-");
					SimpleDateFormat parser2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
					Date transferDate = parser2.parse(dbTransferTime);
					long ts2 = transferDate.getTime();
					if (isOneMinuteDiff(voicemailDate, transferDate)) {
						// The transfer time is added in brackets only when the message time is
						// more than 60 seconds after it.
						transferTime = " (" + DateUtils.formatDateTime(activity, ts2 + TimeZone.getDefault().getOffset(ts2), flags) + ")";
					}
				}

				date = DateUtils.formatDateTime(activity, ts + TimeZone.getDefault().getOffset(ts), flags);
				date += transferTime;

			} catch (Exception e) {
				Session.logMessage(logTag, "Bad Date");
				// On any parse failure the hyphenated stored string is shown as is.
				date = dbDate;
			}
			return date;
		}

		/**
		 * True only when date1 is more than 60 seconds after date2. A 90 second lead gives true;
		 * date2 being later gives false.
		 */
		protected boolean isOneMinuteDiff(Date date1, Date date2) {
			long diff = date1.getTime() - date2.getTime();
			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			return seconds > 60;
		}

		/**
		 * Compares era, year and day of year in the device's default calendar.
		 */
		protected boolean isToday(Date date) {
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTime(date);
			Calendar today = Calendar.getInstance();

			return calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) && calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
		}

		/**
		 * Prepaid users see the send cost with two decimals and Text_Units. Others see the size in
		 * kB using 1000 bytes per kB: 2500 bytes gives "2.5kB". Both use the default locale's
		 * decimal mark.
		 */
		protected String GetVoicemailUnitsDisplay(final int direction, final String filename) {
			String path = "";
			if (direction == Direction.INCOMING) {
				path = FileSystem.GetUserVoicemailInboxDir();
			} else if (direction == Direction.OUTGOING) {
				path = FileSystem.GetUserVoicemailOutboxDir();
			}
			File file = new File(path + filename);
			long bytes = file.length();
			String units = "";
			if (ServerHub.userInfo.isPrepaid) {
				units = String.format("%.2f", ServerHub.userInfo.GetSendVoicemailCost(bytes)) + " " + Text_Units;
			} else {
				units = String.format("%.1f", (bytes / 1000.0)) + "kB";
			}
			return units;
		}

		/**
		 * Decodes the picture at 320 off the UI thread and sets it on the button only if the
		 * button's tag has not changed meanwhile.
		 */
		class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> {
			private final ImageButton imageButtonPicture;
			private final String imageButtonId;

			public BitmapLoaderTask(ImageButton imageButtonPicture) {
				this.imageButtonPicture = imageButtonPicture;
				this.imageButtonId = imageButtonPicture.getTag().toString();
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = DataMessageUploader.DecodeBitmap(params[0], 320);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				// A cancelled task sets nothing on the button.
				if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(this.imageButtonId)) {
					if (isCancelled()) {
						bitmap = null;
					}
					if (bitmap != null) {
						imageButtonPicture.setImageBitmap(bitmap);
					}
				}
			}

			/**
			 * Returns the first PhoneLookup _ID as a long, or -1 when nothing matches.
			 */
			protected long GetContactIdFromPhoneNumber(String phoneNumber) {
				Cursor contactLookupCursor = MessagesAdapter.this.activity.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {
								ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID }, null, null, null);
				long id = -1;
				try {
					if (contactLookupCursor.moveToFirst()) {
						id = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					}
				} finally {
					if (contactLookupCursor != null && !contactLookupCursor.isClosed())
						contactLookupCursor.close();
				}
				return id;
			}

			/**
			 * Returns null for id -1, for a contact without a photo stream, or when loading fails.
			 */
			protected Bitmap LoadContactPhoto(long id) {
				Bitmap bitmap = null;
				if (id != -1) {
					try {
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(MessagesAdapter.this.activity.getContentResolver(), uri);
						if (input != null) {
							bitmap = BitmapFactory.decodeStream(input);
						}
					} catch (Exception e) {
						Session.logMessage(logTag, "Exception loading profile picture.", e);
					}
				}
				return bitmap;
			}
		}
		
	}

	protected class MessagingDownloadTask extends DownloadTask implements ListViewUpdater {

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
		}

		@Override
		protected void onPreExecute() {
			// Both the conversation list and this screen reload before and after the download.
			super.onPreExecute();

			MessageConversationsFragment.UpdateScreen();
			MessagesActivity.UpdateScreen();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			MessageConversationsFragment.UpdateScreen();
			MessagesActivity.UpdateScreen();

		}

		@Override
		public void UpdateMessage() {
		}

		@Override
		public void ResetRowView() {
		}
	}
	
	/**
	 * Prepares to play the Voicemail file and plays it.
	 * <p>
	 * This thread updates itself on the UI by receiving % updates to the progress bar while playing. 
	 * 
	 */
	protected static class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater
	{
				
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		protected Activity activity;
		/**
		 * The visible range is captured once in the constructor and passed to every ListViewHelper
		 * call.
		 */
		protected int firstVisibleIndex, lastVisibileIndex;
		protected String textValue;
		
		public VoicemailPlayerMessaging(Activity activity, int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn)
		{
			super(rowId, direction, isNew, status, filepath);
			
			this.activity = activity;
			
			firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
			lastVisibileIndex = listViewMessages.getLastVisiblePosition();
			
			// The row for rowId is looked up in the visible range, and its current text is kept in
			// textValue.
			View row = ListViewHelper.GetRowView(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex);
			
			TextView textView = (TextView)row.findViewById(R.id.textViewMessage);
			
			textValue = textView.getText().toString(); 
			
			this.loudspeakerOn = loudspeakerOn;
		}
		
		/**
		 * Only flips the flag; the icon changes on the next UpdateRowView.
		 */
		public boolean ToggleLoudspeaker()
		{
			if (loudspeakerOn)
			{
				loudspeakerOn = false;
			}
			else
			{
				loudspeakerOn = true;
			}
			return loudspeakerOn;
		}
		
		@Override 
		protected void onPostExecute(Boolean result)
		{
			// A failed playback shows a toast; the row is still marked read and reset.
			if (!result)
			{
				MainActivity.ShowToast(activity, R.string.Error_Audio_Error);
			}
			
			UpdateMessage();
			
			ResetRowView();
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{	
			progress = values[0];
			
			UpdateRowView();
		}
		
		/**
		 * Each progress update redraws the row with the pause icon, the elapsed time, the progress
		 * value and the loudspeaker icon for the current flag.
		 */
		public void UpdateRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
			
			if (loudspeakerOn)
			{
				viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
			}
			else
			{
				viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewsToTransform);
		}
		
		public void UpdateRowView(int firstVisible, int lastVisible)
		{
			
		}
		
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			// After playback, status 0 hides the send area and status 3 or 4 shows it with the
			// send icon. Other statuses leave it unchanged.
			viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
			viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
			viewsToTransform.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));
			
			if (status == 0)
			{
				viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if ((status == 4) || (status == 3))
			{
				viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewsToTransform);
		}
		
		public void UpdateMessage()
		{
			// Only new incoming voicemails are marked read after playing.
			if ((direction != Direction.INCOMING) || !isNew)	
			{
				return;
			}
			
			Session.UpdateMessageIsNew(rowId, false);	
		}
		
		protected String GetPlayTime()
		{
			String result = "";
			
			long now = System.currentTimeMillis();
			long diff = now - startTime;
			
			// Example: 75500 ms elapsed gives 1 minute and 15 seconds, shown as "01:15". Minutes
			// wrap at 60.
			int seconds = (int)(diff / 1000) % 60;
			int minutes = (int)((diff / 60000) % 60);
			
			result = result + String.format("%02d",minutes) + ":";
			result = result + String.format("%02d",seconds);
			
			return result;
		}
		
	}
	
	/**
	 * Responsible for recording the voicemail. 
	 * 
	 */
	protected static class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater 
	{
		
		protected String textValue;
		protected int animationTime = 300;
		
		/**
		 * With the defaults 0 and -1, GetRowView finds no row until SetView sets the visible
		 * range.
		 */
		protected int last = -1;
		protected int first = 0;
		
		protected Activity activity;
		
		public boolean isPushToTalk;
		
		public VoicemailRecorderMessaging(Activity activity, long rowId, String filename, boolean isPTT)
		{
			super(rowId, filename);
			
			this.activity = activity;
			
			isPushToTalk = isPTT;
		}
		
		
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			
			// The row's text is kept before the recording animation replaces the row's look.
			View row = GetRowView();

			if (row != null)
			{
				TextView textView = (TextView)row.findViewById(R.id.textViewMessage);
				
				textValue = textView.getText().toString(); 				
			}
			
			UpdateRowView(first, last);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			if (!result)
			{
				// A failed recording deletes its row and shows a toast. The row is then reset, set
				// to status 4 and the list reloaded.
				Session.DeleteMessageFromDb(rowId);
				MainActivity.ShowToast(activity, R.string.Error_Audio_Error);
			}
			
			ResetRowView();
						
			Session.UpdateMessageStatus(rowId, 4);
			
			MessagesActivity.UpdateScreen();
		}

		public void UpdateMessage()
		{			
			
		}
				
		/**
		 * Called by RecordVoicemail before Execute, so onPreExecute already searches the right
		 * range.
		 */
		public void SetView(int first, int last) 
		{
			this.first = first;
			this.last = last;
			
		}	
		
		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles)
		{
			// Rows scrolled out of the stored range are not found and are left unchanged.
			View view = GetRowView();
			
			if (view != null)
			{
				try 
				{
					// View changes will occur only if the rowid matches the one that we care about.
					ConfigureView configureView = new ConfigureView(view, viewProfiles);
					
					configureView.Run();
				}
				catch (IllegalArgumentException iae) 
				{
					Session.logMessage(logTag, "Tried to configure a null view...", iae);
				}
			}	
		}

		
		protected AnimationDrawable GetRecordingAnimation()
		{
			AnimationDrawable frameAnimation = new AnimationDrawable();
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_1), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_2), animationTime);
			frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.voicemail_3), animationTime);
			frameAnimation.setOneShot(false);
			
			return frameAnimation;
		}
		
		public void UpdateRowView(int firstVisible, int lastVisible)
		{
			AnimationDrawable frameAnimation = GetRecordingAnimation();
			
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.VISIBLE, frameAnimation));
            viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
            
            DrawRow(viewsToTransform);                               
		}
		
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewsToTransform = new ArrayList<BaseViewProfile>();
			
			viewsToTransform.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.GONE));
			viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
	        viewsToTransform.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
	        viewsToTransform.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE));
	        viewsToTransform.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
	        
	        DrawRow(viewsToTransform);
		}
		
		protected View GetRowView()
		{
			View result = null;
			for (int i = first; i <= last; i ++)
			{
				// getItemAtPosition gives the adapter's cursor moved to that position, and column
				// 0 is read as the row id. Child views are counted from the first visible
				// position, so the child index is i - first.
				long id = ((MergeCursor)listViewMessages.getItemAtPosition(i)).getLong(0);
				
				if (rowId == id)
				{	
					result = listViewMessages.getChildAt(i - first);
					break;
				}
			}
			
			return result;
		}
	}
	
}
