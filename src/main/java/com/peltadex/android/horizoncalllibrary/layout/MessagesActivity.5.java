package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyRandomRequest;
import com.peltadex.android.horizoncalllibrary.giphy.GiphySearchRequest;
import com.peltadex.android.horizoncalllibrary.giphy.GiphyTrendingRequest;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import java.util.Date;

/**
 * Conversation screen. Views and conversation state sit in static fields, so every instance shares
 * them and the most recent CreateView call determines what they point to.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {
	protected static PatchedExpandableListView groupMembersList;
	protected static TextView contactNameText;
	protected static TextView contactNumberText;
	protected static TextView typingText;
	protected static TextView sentText;
	protected static ListView messagesList;
	protected static GridView stickersGrid;
	protected static EditText filterEdit;
	protected static Button clearSearchButton;
	protected static LinearLayout filterLayout;
	protected static EditTextWithDelete messageEdit;
	protected static EditTextWithDelete subjectEdit;
	protected static LinearLayout subjectBorderLayout;
	protected static TextView messagesNumberText;
	protected static TextView chargeText;
	protected static ImageView contactImage;
	protected static FrameLayout backgroundFrame;
	protected static ImageView backgroundImage;
	protected static HorizontalScrollView typesScrollView;
	protected static TableRow textInputRow;
	protected static TableRow stickersGifsToggleRow;
	protected static LinearLayout gifsMenuLayout;
	protected static ToggleButton stickersGifsToggle;
	protected static RelativeLayout gifMenuLayout;
	protected static SearchView giphySearchView;
	protected static GridView gifsGrid;
	/**
	 * Listeners pass instance rather than this to dialogs, tasks and toasts, so it must refer to a
	 * live activity whenever they fire.
	 */
	public static MessagesActivity instance;
	protected static TextView stickerStoreBadge;
	protected static ImageView stickersMenuBadgeNew;
	protected static TextView stickersMenuBadge;
	protected static ImageView menuBadgeNew;
	protected static TextView menuBadge;
	protected static Button menuButton;
	protected static Button refreshStatusButton;
	protected static TextView lastSeenText;
	protected static LinearLayout timedMessageMenu;
	protected static FrameLayout showTimedMessageMenuFrame;
	protected static FrameLayout timedMessageOffFrame;
	protected static FrameLayout timedMessage1Frame;
	protected static FrameLayout timedMessage2Frame;
	protected static FrameLayout timedMessage3Frame;
	protected static FrameLayout timedMessage4Frame;
	protected static FrameLayout timedMessage5Frame;
	protected static FrameLayout timedMessage6Frame;
	protected static FrameLayout timedMessage7Frame;
	protected static Button showTimedMessageMenuButton;
	protected static Button timedMessageOffButton;
	protected static Button timedMessage1Button;
	protected static Button timedMessage2Button;
	protected static Button timedMessage3Button;
	protected static Button timedMessage4Button;
	protected static Button timedMessage5Button;
	protected static Button timedMessage6Button;
	protected static GifView randomGifView;
	protected static RelativeLayout randomGiphyLayout;
	protected static ImageView giphyTrendingImage;
	protected static ImageView giphyRandomImage;
	protected static ImageView giphySearchImage;
	protected static SwipeRefreshLayout gifsSwipeRefresh;
	protected static ImageView randomRefreshImage;
	protected static ImageView randomSendImage;
	protected static SwipeRefreshLayout randomGifSwipeRefresh;
	protected static RelativeLayout permissionDisabledLayout;
	protected static Button enableHighBandwidthButton;
	protected static RelativeLayout noConnectionLayout;
	protected static RelativeLayout giphySearchLayout;
	protected static Button showMenuButton;
	protected static Button showStickersMenuButton;
	protected static Button stickerStoreButton;
	protected static Button groupOptionsButton;
	protected static RelativeLayout backLayout;
	protected static Button backButton;
	protected static ImageButton callButton;
	protected static ImageView stickerStoreBadgeNew;
	protected static LinearLayout optionCall;
	protected static LinearLayout optionAddContact;
	protected static LinearLayout optionShowContact;
	protected static LinearLayout optionLoudspeaker;
	protected static LinearLayout optionSearch;
	protected static LinearLayout optionNotifications;
	protected static LinearLayout optionSetBackground;
	protected static LinearLayout optionRemoveBackground;
	protected static LinearLayout optionDeleteMessages;
	protected static ImageView loudspeakerIcon;
	protected static TextView loudspeakerText;
	protected static TextView notificationsText;
	protected static ImageView notificationsIcon;
	protected static Button timedMessage7Button;
	protected static TextView showTimedMessageText;
	protected static Button inviteToGroupButton;
	protected static Button leaveGroupButton;
	protected static Button secureConversationButton;
	protected static TextView inviteToGroupText;
	protected static RelativeLayout checkContactLayout;
	protected static LinearLayout sendBar;
	protected static LinearLayout seenBar;
	protected static ScrollView sendBarScrollView;
	protected static LinearLayout sendButtonLayout;
	protected static LinearLayout contactInfoLayout;
	protected static LinearLayout subjectDivider;
	protected static AbbeyContactFilter contactFilter;
	protected static EditText contactFilterEdit;
	protected static LinearLayout sendSmsLayout;
	protected static CheckBox sendSmsCheckBox;
	protected static TextView sendSmsText;
	protected static TextView smsCountText;
	protected static ImageView sendPictureImage;
	protected static ImageView sendVideoImage;
	protected static TextView sendAttachmentText;
	protected static LinearLayout floatingMenu;
	protected static LinearLayout stickersMenu;
	protected static LinearLayout stickerTabs;
	protected static String timedOffLabel;
	protected static String timed15sLabel;
	protected static String timed30sLabel;
	protected static String timed1mLabel;
	protected static String timed5mLabel;
	protected static String timed10mLabel;
	protected static String timed30mLabel;
	protected static String timed1hLabel;
	protected static String deleteTitle;
	protected static String deleteMessage;
	/**
	 * Any non-empty value is treated as a group conversation when typing notices are sent.
	 */
	public static String groupId;
	protected static Drawable noStickerDrawable;
	protected static Drawable loudspeakerOnDrawable;
	protected static Drawable loudspeakerOffDrawable;
	protected static Drawable notificationOnDrawable;
	protected static Drawable notificationOffDrawable;
	protected static Drawable showStickersDrawable;
	protected static Drawable hideStickersDrawable;
	protected static Drawable secureSelectedDrawable;
	protected static Drawable secureUnselectedDrawable;
	protected static Drawable phoneGoldDrawable;
	protected static Drawable phoneWhiteDrawable;
	protected static Uri noGifUri;
	protected static Uri gifPlaceholderUri;
	protected static int counter;
	protected static LinearLayout optionTransfer;
	protected static LinearLayout optionSendMyPicture;
	protected static LinearLayout optionSendGroupPicture;
	protected static LinearLayout optionGroupOptions;
	protected static LinearLayout optionExportConversation;
	protected static ScrollView messagingOptionsScrollView;
	protected static LinearLayout messagesLayout;
	public static LinearLayout groupMenu;
	private static final String TAG = MessagesActivity.class.getSimpleName();
	public static boolean isActive;
	protected static DatabaseHelper databaseHelper;
	protected static String contactFilterText;
	protected static String savedText;
	public static boolean isGroupConversation;
	/**
	 * Together with trendingClickCount, this drives the repeated-tap toggle on the trending icon.
	 */
	protected static long lastTrendingClickTime;
	protected static int trendingClickCount;
	protected static String contactNumber;
	public static long contactId;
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
	protected static boolean secureConversation;
	/**
	 * Reset to 0 for each submitted query, then advanced by GiphySearchRequest.limit on each pull
	 * to refresh of search results.
	 */
	protected static int giphyOffset;
	protected ImageButton optionMessageButton;
	protected ImageButton optionSmsButton;
	protected ImageButton optionVoicemailButton;
	protected ImageButton optionCameraButton;
	protected ImageButton optionVideoButton;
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
		textInputRow = (TableRow)view.findViewById(ResourceIds.IdRes.tableRowTextInput);
		messagingOptionsScrollView = (ScrollView)view.findViewById(ResourceIds.IdRes.linearLayoutMessagingOptions);
		messagesLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutMessages);
		groupMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutGroupMenu);
		optionNotifications = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionNotifications);
		groupMembersList = (PatchedExpandableListView)view.findViewById(ResourceIds.IdRes.expandableListGroupMembers);
		contactNameText = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactName);
		typingText = (TextView)view.findViewById(ResourceIds.IdRes.textViewTyping);
		contactNumberText = (TextView)view.findViewById(ResourceIds.IdRes.textViewContactNumber);
		messagesList = (ListView)view.findViewById(ResourceIds.IdRes.listViewMessages);
		stickersGrid = (GridView)view.findViewById(ResourceIds.IdRes.gridViewStickers);
		messageEdit = (EditTextWithDelete)view.findViewById(ResourceIds.IdRes.editTextMessage);
		subjectEdit = (EditTextWithDelete)view.findViewById(ResourceIds.IdRes.editSubjectMessage);
		subjectBorderLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutEditSubjectBorder);
		messagesNumberText = (TextView)view.findViewById(ResourceIds.IdRes.textViewMessagesNumber);
		chargeText = (TextView)view.findViewById(ResourceIds.IdRes.textViewCharge);
		contactImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewMessageContact);
		notificationsIcon = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewIconNotifications);
		optionCall = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionCall);
		optionAddContact = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionAddContact);
		optionShowContact = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionShowContact);
		optionLoudspeaker = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionLoudspeaker);
		optionSearch = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSearch);
		optionSetBackground = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionSetBackground);
		optionRemoveBackground = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionRemoveBackground);
		optionDeleteMessages = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutOptionDeleteMessages);
		loudspeakerIcon = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewIconLoudspeaker);
		loudspeakerText = (TextView)view.findViewById(ResourceIds.IdRes.textViewOptionLoudspeaker);
		notificationsText = (TextView)view.findViewById(ResourceIds.IdRes.textViewOptionNotifications);
		backgroundFrame = (FrameLayout)view.findViewById(ResourceIds.IdRes.frameLayoutBackground);
		backgroundImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewBackground);
		sentText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSent);
		typesScrollView = (HorizontalScrollView)view.findViewById(ResourceIds.IdRes.scrollViewTypes);
		showMenuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonShowMenu);
		showStickersMenuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenu);
		stickerStoreButton = (Button)view.findViewById(ResourceIds.IdRes.buttonStickerStore);
		groupOptionsButton = (Button)view.findViewById(ResourceIds.IdRes.buttonGroupOptions);
		backLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutBack);
		backButton = (Button)view.findViewById(ResourceIds.IdRes.buttonBack);
		callButton = (ImageButton)view.findViewById(ResourceIds.IdRes.imageButtonCall);
		stickerStoreBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonStickerStoreBadgeNew);
		stickerStoreBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonStickerStoreBadge);
		stickersMenuBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenuBadgeNew);
		stickersMenuBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonShowStickersMenuBadge);
		menuBadgeNew = (ImageView)view.findViewById(ResourceIds.IdRes.buttonMenuBadgeNew);
		menuBadge = (TextView)view.findViewById(ResourceIds.IdRes.buttonMenuBadge);
		menuButton = (Button)view.findViewById(ResourceIds.IdRes.buttonMenu);
		refreshStatusButton = (Button)view.findViewById(ResourceIds.IdRes.buttonRefreshStatus);
		lastSeenText = (TextView)view.findViewById(ResourceIds.IdRes.textViewLastSeen);
		inviteToGroupButton = (Button)view.findViewById(ResourceIds.IdRes.buttonInviteToGroup);
		inviteToGroupText = (TextView)view.findViewById(ResourceIds.IdRes.textViewInviteToGroup);
		leaveGroupButton = (Button)view.findViewById(ResourceIds.IdRes.buttonLeaveGroup);
		secureConversationButton = (Button)view.findViewById(ResourceIds.IdRes.buttonSecureConversation);
		checkContactLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutCheckContact);
		sendBar = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendBar);
		seenBar = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSeenBar);
		sendBarScrollView = (ScrollView)view.findViewById(ResourceIds.IdRes.scrollViewSendBar);
		sendButtonLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendButton);
		contactInfoLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutContactInfo);
		subjectDivider = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutEditSubjectDivider);
		contactFilter = (AbbeyContactFilter)view.findViewById(ResourceIds.IdRes.viewAbbeyContactFilter);
		contactFilterEdit = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilterContact);
		sendPictureImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewSendPicture);
		sendVideoImage = (ImageView)view.findViewById(ResourceIds.IdRes.imageViewSendVideo);
		sendAttachmentText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSendAttachment);
		floatingMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFloatingMenu);
		stickersMenu = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutStickersMenu);
		stickerTabs = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutStickerTabs);
		sendSmsLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutSendSMS);
		sendSmsCheckBox = (CheckBox)view.findViewById(ResourceIds.IdRes.checkBoxSendSMS);
		sendSmsText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSendSMSText);
		smsCountText = (TextView)view.findViewById(ResourceIds.IdRes.textViewSMSCount);
		optionMessageButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionMessage);
		optionSmsButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionSMS);
		optionVoicemailButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVoicemail);
		optionCameraButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionCamera);
		optionVideoButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVideo);
		optionGalleryButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionGallery);
		optionVideoGalleryButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionVideoGallery);
		optionLocationButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionLocation);
		optionSendFileButton = (ImageButton)view.findViewById(ResourceIds.IdRes.buttonOptionSendFile);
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
		stickersGifsToggleRow = (TableRow)view.findViewById(ResourceIds.IdRes.tableRowToggleStickersGifs);
		gifsMenuLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutGifsMenu);
		stickersGifsToggle = (ToggleButton)view.findViewById(ResourceIds.IdRes.toggleButtonStickersGifs);
		gifMenuLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.relativeLayoutGifMenu);
		giphySearchView = (SearchView) view.findViewById(ResourceIds.IdRes.searchViewGiphy);
		gifsGrid = (GridView)view.findViewById(ResourceIds.IdRes.gridViewGifs);
		randomGifView = (GifView)view.findViewById(ResourceIds.IdRes.gifViewRandomGif);
		randomGiphyLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.layoutRandomGiphy);
		permissionDisabledLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutPermissionDisabled);
		enableHighBandwidthButton = (Button) view.findViewById(ResourceIds.IdRes.buttonEnableHighBandwidthOverData);
		giphySearchLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutGiphySearch);
		giphyTrendingImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphyTrending);
		giphyRandomImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphyRandom);
		giphySearchImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewGiphySearch);
		gifsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(ResourceIds.IdRes.gifs_swipe_refresh_layout);
		gifsSwipeRefresh.setColorSchemeResources(ResourceIds.ColorRes.TopNavColor);
		randomRefreshImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewRandomRefresh);
		randomSendImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewRandomSend);
		randomGifSwipeRefresh = (SwipeRefreshLayout) view.findViewById(ResourceIds.IdRes.gif_random_swipe_refresh_layout);
		randomGifSwipeRefresh.setColorSchemeResources(ResourceIds.ColorRes.TopNavColor);
		noConnectionLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutNoConnection);

		// Blank text matches the empty label the off button passes to setTimedMessage.
		showTimedMessageText.setText("");
		timedMessageOffText.setText(timedOffLabel);
		timedMessage1Text.setText(timed15sLabel);
		timedMessage2Text.setText(timed30sLabel);
		timedMessage3Text.setText(timed1mLabel);
		timedMessage4Text.setText(timed5mLabel);
		timedMessage5Text.setText(timed10mLabel);
		timedMessage6Text.setText(timed30mLabel);
		timedMessage7Text.setText(timed1hLabel);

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

		filterEdit = (EditText)view.findViewById(ResourceIds.IdRes.editTextFilter);
		filterLayout = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutFilter);

		// Each option below performs its action and then closes the options menu with
		// hideScrollView.
		optionTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTransferDialog();

				hideScrollView();
			}
		});

		optionSendMyPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMyPicture();

				hideScrollView();
			}
		});

		optionSendGroupPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendGroupPicture();

				hideScrollView();
			}
		});

		optionGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group menu is reached by clicking groupOptionsButton, keeping its open and
				// close logic in one place. For one-to-one conversations this option only closes
				// the menu.
				if(ConversationRecord.isGroup(contactNumber))  {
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

		optionCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callNumber(contactNumber);

				hideScrollView();
			}
		});

		optionAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact();

				hideScrollView();
			}
		});

		optionShowContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContact();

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
				messagesList.setBackgroundColor(Color.TRANSPARENT);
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
				new DeleteMessagesDialog(instance, deleteTitle, deleteMessage).show();

				hideScrollView();
			}
		});

		updateSendButtonStyle();

		secureConversationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (secureConversation) {
					stopSecureConversation();
				} else {
					startSecureConversation();
				}
				updateSendButtonStyle();
				hideScrollView();
			}
		});

		// Returning false lets the view go on handling the touch, so the option's click listener
		// still fires. highlightOnTouch only adds feedback.
		optionCall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightOnTouch(v, event);
				return false;
			}
		});

		optionAddContact.setOnTouchListener(new View.OnTouchListener() {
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
				toggleOptionsMenu();
				if (groupMenu.getVisibility() == View.VISIBLE) {
					groupOptionsButton.performClick();
				}

				markBadgeSeen(21);
			}
		});

		// Returning true consumes the long press, so a long press never also counts as a click.
		// For a one-to-one conversation it does nothing.
		menuButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (ConversationRecord.isGroup(contactNumber))  {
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
					if (!isGroupConversation) {
						Long receivingUser = Long.valueOf(Session.getUserExt(contactNumber));
						ContactNumberTask task = new ContactNumberTask(receivingUser);
						task.Execute(new Void[0]);
					}
				}
				catch (NumberFormatException e) {
					Session.logError(TAG, "Userext was not a valid number", e);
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
				callNumber(contactNumber);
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
				inviteToGroup();
			}
		});

		inviteToGroupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteToGroup();
			}
		});

		leaveGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LeaveGroupDialog(instance, Strings.LeaveGroup, "").show();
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
						setGiphyMenu(false);
						showStickersMenu(false);
					}
					markBadgeSeen(20);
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
				setTimedMessage(0, "");
			}
		});

		timedMessage1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(15, timed15sLabel);
			}
		});

		timedMessage2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(30, timed30sLabel);
			}
		});

		timedMessage3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(60, timed1mLabel);
			}
		});

		timedMessage4Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(300, timed5mLabel);
			}
		});

		timedMessage5Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(600, timed10mLabel);
			}
		});

		timedMessage6Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(1800, timed30mLabel);
			}
		});

		timedMessage7Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimedMessage(3600, timed1hLabel);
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
					markBadgeSeen(19);
				}
			}
		});

		groupOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing also hides the options scroll view and drops the adapter. The member
				// list is empty until the menu is opened again.
				if (groupMenu.getVisibility() == View.VISIBLE) {
					groupMenu.setVisibility(View.GONE);
					messagingOptionsScrollView.setVisibility(View.GONE);
					groupMembersList.setAdapter((ExpandableListAdapter) null);
				} else {
					// fetch the group members if none are known yet
					if (StringUtils.isEmpty(Session.getGroupMembers(groupId))) {
						new GroupMembershipsCheckerTask(instance, Long.valueOf(getConversationId()).longValue(), groupId, false)
								.Execute(new String[0]);
					}
					// The invite button is updated before the menu becomes visible, so it never
					// shows a stale state.
					updateInviteButton(inviteToGroupButton, inviteToGroupText);
					groupMenu.setVisibility(View.VISIBLE);
				}
			}
		});

		filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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

		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering reruns on every keystroke, including changes made in code.
				filterMessages();
			}
		});

		messageEdit.addTextChangedListener(new TextWatcher() {
			// The throttle lives in this watcher instance. Each CreateView call makes a new
			// watcher, so the 6-second window starts over whenever the view is rebuilt.
			private long nextTypingTime = new Date().getTime();

			@Override
			public void afterTextChanged(Editable s) {
				if (sendSmsCheckBox.isChecked()) {
					updateSmsCount();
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
				if (!Session.suppressTyping && Settings2.getBoolean(SettingKey.SendTypingAndSeen) && canSendTypingStatus()
						&& !Session.isBlocked(contactNumber)
						&& StringUtils.isNotEmpty(messageEdit.getText().toString())
						&& time > nextTypingTime && ViewContactActivity.isPhoneNumber(contactNumber)) {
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

		contactFilterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The reload is given the stored contactFilterText, not s. It sees the new text
				// only if setContactFilter has updated that field first.
				setContactFilter(s.toString());
				reloadConversations(contactFilterText, UpdateReason.Updating_From_Conversation_List);
			}
		});

		clearSearchButton = (Button)view.findViewById(ResourceIds.IdRes.buttonClearSearch);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText fires the filter watcher above, so clearing also refilters the messages
				// with an empty filter.
				filterEdit.setText("");
			}
		});

		sendSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The SMS choice is stored per contact and message type. While SMS is on, the
				// timed-message button is hidden, so no timer can be picked for an SMS.
				int messageType = getMessageType();
				Session.setSendSms(contactId, messageType, isChecked);
				if (isChecked) {
					showTimedMessageMenuFrame.setVisibility(View.GONE);
				} else {
					showTimedMessageMenuFrame.setVisibility(View.VISIBLE);
				}
			}
		});

		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (sendSmsCheckBox.isChecked()) {
					updateSmsCount();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

		// Returns true for every event, so the layout's own click handling never runs.
		sendButtonLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!contactNumber.equals("00")) {
					sendMessage();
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
				if (stopVoicemailRecording()) {
					handled = false;
				} else if (!Session.isBusy()) {
					hideScrollView();
					recordVoicemail(true);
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
						handled = stopVoicemailRecording();
						break;
					case MotionEvent.ACTION_UP:
						// releasing after a long press sends the recorded voicemail
						if (voicemailLongPressed && voicemailPath != null && voicemailId != -1L) {
							closeSendOptions();
							stopVoicemailRecording();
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
				closeSendOptions();
				clearAttachment();
				showTextInput(true);
			}
		});

		optionSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSendOptions();
				clearAttachment();
				switchToSms();
			}
		});

		optionVoicemailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSendOptions();
				recordVoicemail(false);
			}
		});

		optionCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
				closeSendOptions();
				showTextInput(false);
			}
		});

		optionVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordVideo();
				closeSendOptions();
				showTextInput(false);
			}
		});

		optionGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromGallery();
				showTextInput(false);
				closeSendOptions();
			}
		});

		optionVideoGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickVideoFromGallery();
				showTextInput(false);
				closeSendOptions();
			}
		});

		optionLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Location keeps the text input visible; the other attachment options hide it.
				sendLocation(true);
				showTextInput(true);
				closeSendOptions();
			}
		});

		optionSendFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile();
				showTextInput(false);
				closeSendOptions();
			}
		});

		sendPictureImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPicture();
			}
		});

		sendVideoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendVideo();
			}
		});

		sendAttachmentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAttachment();
			}
		});

		contactInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!ConversationRecord.isGroup(contactNumber)
						&& ViewContactActivity.isPhoneNumber(contactNumber)) {
					String output_string = "";

					// startsWith guarantees the first "00" is the prefix, so only that is
					// replaced: "00441234" shows as "+441234". Other numbers are shown unchanged.
					if (contactNumber.startsWith("00")) {
						output_string = contactNumber.replaceFirst("00", "+");
					} else {
						output_string = contactNumber;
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
		notificationOnDrawable = getResources().getDrawable(ResourceIds.DrawableRes.notification_on);
		notificationOffDrawable = getResources().getDrawable(ResourceIds.DrawableRes.notification_off);
		showStickersDrawable = getResources().getDrawable(ResourceIds.DrawableRes.button_show_stickers);
		hideStickersDrawable = getResources().getDrawable(ResourceIds.DrawableRes.button_hide_stickers);
		secureSelectedDrawable = getResources().getDrawable(ResourceIds.DrawableRes.secure_selected);
		secureUnselectedDrawable = getResources().getDrawable(ResourceIds.DrawableRes.secure_unselected);
		phoneGoldDrawable = getResources().getDrawable(ResourceIds.DrawableRes.phone_gold);
		phoneWhiteDrawable = getResources().getDrawable(ResourceIds.DrawableRes.phone_white);
		noGifUri  =Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds.RawRes.no_gif);
		gifPlaceholderUri  =Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds.RawRes.gif_placeholder);

		stickersGifsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only GONE counts as closed. An INVISIBLE GIF menu is treated as open and gets
				// closed.
				setGiphyMenu(gifsMenuLayout.getVisibility() == View.GONE);
			}
		});

		giphySearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return false;
			}
		});

		giphySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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
				gifsGrid.setAdapter(new GifGridAdapter(instance, test));
				gifsSwipeRefresh.setEnabled(true);
				gifsSwipeRefresh.setRefreshing(true);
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
				// lastTrendingClickTime forward. So the gap is measured between consecutive taps,
				// not from the first. A value of -1 is treated as no previous tap. A counted tap
				// returns early and reloads nothing.
				if (giphyTrendingImage.isSelected() && lastTrendingClickTime != -1L && lastTrendingClickTime >= currentTime - 2000L) {
					// clicking as this is selected
					trendingClickCount++;
					lastTrendingClickTime = currentTime;
					// The first tap only selects trending and leaves the count at 0. Counted taps
					// 4 to 7 show a warning toast, tap 8 shows nothing, and tap 9 flips
					// GiphyAdultMode.
					if (trendingClickCount >= 9) {
						// toggle adult mode
						boolean adultMode = Settings2.getBoolean(SettingKey.GiphyAdultMode);
						Settings2.setBoolean(SettingKey.GiphyAdultMode, !adultMode);
						if (adultMode) {
							Toast.makeText(instance, "Ratings enabled, you sensible individual.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(instance, "Ratings disabled, you devil!", Toast.LENGTH_LONG).show();
						}
						trendingClickCount = 0;
						// Moving the last tap 30 s into the past makes the next tap fail the 2000
						// ms test. It then takes the normal path instead of starting a new streak
						// straight away.
						lastTrendingClickTime = currentTime - 30000L;
					} else if (trendingClickCount >= 4 && trendingClickCount < 8) {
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
				gifsSwipeRefresh.setRefreshing(false);
				gifsSwipeRefresh.setEnabled(true);
				randomGiphyLayout.setVisibility(View.GONE);
				randomGifSwipeRefresh.setRefreshing(false);
				if (permissionDisabledLayout.getVisibility() != View.VISIBLE) {
					setupAdapter();
					if (noConnectionLayout.getVisibility() != View.VISIBLE) {
						gifsSwipeRefresh.setVisibility(View.VISIBLE);
					}
				}
				trendingClickCount = 0;
				lastTrendingClickTime = currentTime;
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

				if (permissionDisabledLayout.getVisibility() != View.VISIBLE) {
					gifsSwipeRefresh.setVisibility(View.GONE);
					randomGiphyLayout.setVisibility(View.VISIBLE);

					// load a random gif only if none is shown yet
					if (randomGifView.getGifWidth() <= 0) {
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

				if (permissionDisabledLayout.getVisibility() != View.VISIBLE) {
					setSearchMode(true);
				}
			}
		});

		gifsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// load the next page of search results, or refresh trending
				if (giphySearchImage.isSelected() && giphySearchView.getQuery() != null
						&& !giphySearchView.getQuery().toString().equals("")) {
					// The offset is advanced before the request, so the first query fetches from 0
					// and each pull asks for the next page. With a limit of 25 the offsets run 0,
					// 25, 50.
					giphyOffset += GiphySearchRequest.limit;
					GiphySearchRequest search = new GiphySearchRequest(instance, String.valueOf(giphySearchView.getQuery()), giphyOffset);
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
				sendGif(String.valueOf(randomGifView.getTag()));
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
}
