package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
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
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;

/**
 * Screen for one conversation. Views, animations and conversation state are held in static fields,
 * so every instance shares them, and each call to CreateView replaces them with views from the
 * latest layout.
 */
public class MessagesActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener,
		OnGestureListener {

	private static final String logTag = MessagesActivity.class.getName();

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
			// The base confirm handling runs before the messages are cleared.
			super.Confirm();
			ClearMessages();
		}
	}

	/** Activity */
	protected static MessagesActivity activity;

	/** string resources used in the messages activity */
	protected static String Text_Delete;
	protected static String Text_Delete_Message;
	protected final static String from = "";

	/** GUI elements */
	protected static ListView listViewMessages;
	protected static EditText editTextFilter;
	protected static LinearLayout linearLayoutFilter;
	protected static Button buttonClearSearch;
	protected static ImageView imageViewMessageContact;
	protected static FrameLayout frameLayoutBackground;
	protected static ImageView imageViewBackground;
	protected static Button buttonShowMenu;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static EditTextWithDelete editTextMessage;
	protected static TextView textViewMessagesNumber;
	protected static Button buttonRefreshStatus;
	protected static TextView textViewCharge;

	/** SMS part of message string */
	protected static CheckBox checkBoxSendSMS;
	protected static TextView textViewSendSMSText;
	protected static TextView textViewSMSCount;
	protected static LinearLayout linearLayoutSendSMS;

	/**
	 * The userext of the contact who we are sending messages to
	 */
	protected static String ContactUserext = null;

	protected static AbbeyContactFilter abbeyContactFilter;
	protected static LinearLayout linearLayoutContactInfo;

	/** The id of this conversation */
	public static long ConversationId = -1;

	/**
	 * The current search constraint starts empty. PopulateList reuses it when the contact changes.
	 */
	protected static String constraint = "";

	/** Used for voicemail recording */
	protected static long newVoicemailRowId = -1;
	protected static String newVoicemailFilename = null;
	protected static boolean isAutoSend = true;

	/** GUI Elements */
	protected static LinearLayout linearLayoutMessages;
	protected static ScrollView linearLayoutMessagingOptions;
	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	protected static LinearLayout linearLayoutSendBar;
	protected static LinearLayout linearLayoutSendButton;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	protected static LinearLayout linearLayoutOptionDeleteMessages;
	protected static ImageView imageViewIconLoudspeaker;
	protected static TextView textViewOptionLoudspeaker;
	protected static LinearLayout linearLayoutGroupMenu;
	protected static PatchedExpandableListView expandableListGroupMembers;
	protected static EditText editTextFilterContact;
	protected static TextView textViewSendAttachment;
	protected static LinearLayout linearLayoutFloatingMenu;

	/** Animations used in the activity */
	protected static Animation AnimShowSearch;
	protected static Animation AnimHideSearch;
	protected static Animation AnimHideSearchUp;
	protected static Animation AnimShowUserOptions;
	protected static Animation AnimHideUserOptions;

	/** Drawables used for changing the loudspeaker button */
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;

	protected static Button buttonBack;
	protected static ImageButton imageButtonCall;
	protected static Button buttonMenu;
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;
	protected static TextView textViewLastSeen;
	protected static Button buttonGroupOptions;
	protected static LinearLayout linearLayoutInviteToGroup;

	protected static Button buttonInviteToGroup;

	protected static TextView textViewInviteToGroup;

	protected static Button buttonLeaveGroup;

	protected static RelativeLayout relativeLayoutBack;

	/**
	 * The refresh button rotates about its own centre, with the pivot at half its width and half
	 * its height.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM,
			ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);

	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionSendFile;

	protected ImageButton buttonOptionCamera;

	protected ImageButton buttonOptionVideo;

	protected ImageButton buttonOptionVideoGallery;

	protected ImageButton buttonOptionVoicemail;

	protected ImageButton buttonOptionMessage;

	protected ImageButton buttonOptionSMS;

	protected ImageButton buttonOptionAdd;

	/**
	 * Binds every view from the given root and attaches all listeners. It must run before any
	 * handler or static view field is used. NewApi is suppressed because
	 * setIndicatorBoundsRelative is only called on JELLY_BEAN_MR2 and later, behind the version
	 * check below.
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

		// This needs the views above to be bound, because it reads the send bar state. The message
		// text watcher calls it again on every edit.
		SetButtonIcon();

		/** Set the indicator bounds and empty view of the group member list */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// The expand indicator sits at the right edge of the list. For example, with widthPixels
		// of 1080, GetDipsFromPixel(15.0f) returning 45 and GetDipsFromPixel(0.0f) returning 0,
		// the indicator spans 1035 to 1080. Older platforms only have the absolute setter, and
		// newer ones use the layout-direction-aware one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			expandableListGroupMembers.setIndicatorBounds(width
					- GetDipsFromPixel(15.0f), width - GetDipsFromPixel(0.0f));
		} else {
			expandableListGroupMembers.setIndicatorBoundsRelative(width
					- GetDipsFromPixel(15.0f), width - GetDipsFromPixel(0.0f));
		}
		// Because inflate is given a root, it attaches the loading layout to the new LinearLayout
		// and returns that wrapper. The wrapper is what becomes the empty view. It shows while the
		// member list has no adapter or an empty one.
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout EmptyView = (LinearLayout) layoutInflater.inflate(
				R.layout.loading_group_members, new LinearLayout(this));
		expandableListGroupMembers.setEmptyView(EmptyView);
		

		/** Find variables for the GUI */
		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		linearLayoutFilter = (LinearLayout) view
				.findViewById(R.id.linearLayoutFilter);

		// Each messaging option runs its action first and then closes the options panel.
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
						// The dialog is tied to the activity held in the static activity field.
						// Confirming it clears the messages of the current conversation.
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
				// Returning false keeps the touch unconsumed, so the option's click listener still
				// fires after the colour change.
				OptionPressChangeColour(view, event);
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

		// This is looked up from the activity's own content view, and it replaces the reference
		// found from view above. The spin starts as soon as the screen is built.
		buttonRefreshStatus = (Button) findViewById(R.id.buttonRefreshStatus);
		buttonRefreshStatus.startAnimation(rotateAnimation);
		buttonRefreshStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ContactUserext is passed through RemoveInvalidLongDigits before parsing. Only
				// NumberFormatException is caught: a value that is not numeric or does not fit in
				// a long is logged, and no registration check runs.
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
		
		buttonShowMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The floating menu cannot be toggled during a call. Opening it hides the keyboard
				// so the menu is not covered.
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
		
		buttonGroupOptions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the group menu also hides the messaging options and drops the adapter.
				// The next time it opens, the loading empty view shows until GetGroupMembers
				// provides fresh members.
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
						// False is returned in every case, so the IME's default action still runs
						// after the search is toggled on DONE.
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
				// This runs on every keystroke. It also runs when the clear button empties the
				// field, so clearing the search refilters with empty text.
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

				// Every edit replaces ContactUserext with the typed text. The list is then rebuilt
				// with the stored search constraint, not with the typed text.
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

						// Each toggle reports the current unsent count to Session along with the
						// new SMS state for this conversation.
						int unsentMessages = GetUnsentMessagesCount();

						Session.UpdateChatUnsentMessages(ConversationId,
								unsentMessages, isChecked);
					}
				});

		editTextMessage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The options close only on ACTION_DOWN, once per touch. Returning false lets the
				// EditText still take focus and place the cursor.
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
				// The SMS count is only refreshed while SMS sending is checked. The send button
				// icon is refreshed after every edit.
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
					// While the message box has focus the soft keyboard is kept visible, and any
					// open menus are closed.
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					HideMessagingOptions();
					ShowMenu(false);
				}
			}
		});

		// This is a touch listener, not a click listener, and it returns true, so the send layout
		// consumes every touch it receives. In voicemail mode it sends nothing, because recordings
		// are sent from the voicemail button.
		linearLayoutSendButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (!IsSendVoicemail()) {
					SendMessage();
				}
				return true;
			}

		});

		// A long press first tries to cancel the current action. If something was cancelled the
		// press is not consumed and no recording starts. Otherwise, in voicemail mode and with no
		// call in progress, it starts a recording and sets isAutoSend so that the later ACTION_UP
		// sends it.
		buttonOptionVoicemail
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						boolean result = true;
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

		// Each touch first collapses the send options. On ACTION_DOWN isAutoSend is cleared, and
		// only the long-click handler sets it back to true, so a release sends a recording only
		// after a long press. DOWN is consumed when it cancels a running action, so that touch
		// starts nothing new. Otherwise DOWN returns false so the view's own handling, including
		// long-press detection, still runs. UP and every other action return true.
		buttonOptionVoicemail.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = true;
				MinimiseSendOptions();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isAutoSend = false;
					if (CancelCurrentOnTouch()) {
						result = true;
					} else {
						result = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (isAutoSend) {
						// Both the filename and the row id must be set before sending. They are
						// reset to null and -1 right after sending, so a later release cannot send
						// the same recording twice.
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

		buttonOptionVoicemail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MinimiseSendOptions();
				RecordVoicemail(false);
			}
		});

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

		// Tapping an attachment preview removes that pending attachment before sending.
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

		// The long press places a call. It returns false, so the event is not reported as
		// consumed.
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
				// Every touch on the list is logged. Returning false leaves scrolling and item
				// clicks unaffected.
				Session.logMessage(logTag, "onTouch: " + event);
				return false;
			}
		});

	}

}
