/*
 * Shows one contact's phone numbers and email addresses from the system contacts provider, the
 * matching call-history rows from the app's local database, a favourite star, and actions reached
 * through a floating menu. onCreate loads colours, labels and views and wires every listener;
 * onResume then reads the intent extras, binds the history cursor to HistoryAdapter, fills
 * contactNumbers and contactIds, starts LoadContactsTask and installs a fresh NumberAdapter. The
 * task marks each number online or offline in Session and redraws the rows. Selection lives in
 * each ContactNumber's flag, and the floating-menu actions read it through getSelectedNumber.
 * Several fields are static, so onDestroy releases them only while they still point at its own
 * views.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MemberGetMemberDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.tasks.ShareOnlineStatusTask;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.CalendarEntry;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.MenuItem2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contact detail screen built on ContactView; the instance initializer below sets the inherited
 * activityType before onCreate runs.
 */
public class ContactHistoryActivity extends ContactView {
	
	/**
	 * Read from resources in every onCreate and shared by all instances, so the most recently
	 * created screen decides the colours the row adapters paint with.
	 */
	protected static int lightGreyColor;
	protected static int blackColor;
	protected static int greenColor;
	protected static int purpleColor;
	protected static int appUserColor;
	protected static int highlightColor;
	protected static int overlayColor;
	
	/**
	 * Filled in onCreate; emailLabel stands in for an empty email type label, and smsInviteLabel
	 * is used as a format string that receives the selected number.
	 */
	protected String onlineLabel;
	protected String offlineLabel;
	protected String inviteLabel;
	protected String smsInviteLabel;
	protected String emailLabel;
	
	protected RelativeLayout checkStatusLayout;
	protected LinearLayout refreshStatusLayout;
	protected Button refreshButton;
	protected Button backButton;
	protected Button callButton;
	protected Button editButton;
	protected Button favouriteButton;
	protected TextView nameView;
	protected TextView lastSeenView;
	protected TextView lastSeenLabelView;
	protected LinearLayout statusLayout;
	protected ListView numbersList;
	protected ListView historyList;
	protected ImageView contactImage;
	protected ImageView contactImageBackground;
	protected RelativeLayout contactBackgroundLayout;
	/**
	 * Static and assigned in onCreate, so NumberAdapter and the task can reach them; onDestroy
	 * nulls them only when floatingMenuLayout is still this instance's own view.
	 */
	protected static LinearLayout floatingMenuLayout;
	protected static FloatingMenuLayout floatingMenu;
	protected static Button transferCreditButton;
	protected static Button inviteButton;

	/**
	 * Decoded and shaped once per process on the first onCreate, then reused by every later
	 * instance as the placeholder photo.
	 */
	private static Bitmap defaultAvatar = null;
	
	/**
	 * numberAdapter is replaced by each refreshNumbers call; NumberAdapter.notifyChange and the
	 * task's redraw both go through this static reference, not through the adapter instance they
	 * belong to.
	 */
	protected static HistoryAdapter historyAdapter;
	protected static NumberAdapter numberAdapter;
	private static final String TAG = ContactHistoryActivity.class.getName();
	
	// Date Format
	protected final TimeZone timeZone = TimeZone.getDefault();
    protected final Locale locale = Locale.getDefault();
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", locale);
    protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	/**
	 * Assigned in onResume from DatabaseHelper.getInstance() and used only to run the history
	 * query there.
	 */
	private static DatabaseHelper dbHelper = null;
    
	/**
	 * Phone rows come first in provider order, then emails, and the list is rebuilt on each
	 * resume; it is the same list object the NumberAdapter displays, so its selection flags are
	 * shared.
	 */
	protected ArrayList<ContactNumber> contactNumbers = null;
	/**
	 * One slot per phone row, filled with the normalised number parsed as a long, or left null
	 * when parsing fails; it is passed to every LoadContactsTask.
	 */
	protected Long[] contactIds = null;
	/**
	 * Allocated in onResume with every entry false; onCallClick sends the negation of an entry as
	 * the prefix flag, so a false entry asks for the prefix.
	 */
	boolean[] checkedStates = null;
	/**
	 * Static copies of the ARG_CONTACT_ID and ARG_CONTACT_NAME extras; when a resume has no
	 * extras, they keep the values from the previous resume.
	 */
	protected static String contactId = null;
	protected static String contactName = null;
	/**
	 * Set by showTransferCredit or showInviteButton when a row is tapped. The transfer and invite
	 * buttons use it before the adapter's selection, and getView highlights the row whose number
	 * matches it.
	 */
	protected String selectedNumber = null;
	
	/**
	 * Mirrors the provider's STARRED column as 0 or 1; toggleFavourite flips it and writes it
	 * back.
	 */
	protected int isFavourite;
	
	protected float startAngle = 0;
	protected float endAngle = 360*5;
	protected long animationDuration = 1000;
	/**
	 * Spins from 0 to 360*5 = 1800 degrees, five full turns around the view's centre (pivot 0.5 of
	 * its own width and height); onCreate starts it on the refresh button.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    {
		// Runs as each instance is made, so onCreate records this screen's own type.
		activityType = "F1";
    }

    // Gaussian blur filter
	@SuppressLint("NewApi")
	private Bitmap blurBitmap(Bitmap bitmap){
		// Returns a blurred copy on KitKat and later; on older releases the input is returned
		// unchanged, and on newer ones a null input gives null.
		Bitmap outBitmap = null;

		// ScriptIntrinsicBlur and these Allocation calls need API 19 here, which is also why the
		// method carries the NewApi suppression.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= android.os.Build.VERSION_CODES.KITKAT) {
			if (bitmap != null) {
				//Let's create an empty bitmap with the same size of the bitmap we want to blur
				outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				
				//Instantiate a new Renderscript
				RenderScript rs = RenderScript.create(this);
				
				//Create an Intrinsic Blur Script using the Renderscript
				ScriptIntrinsicBlur gaussianBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				
				//Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
				Allocation allIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
				// The output allocation is backed by outBitmap, which has the same size and config
				// as the input, so copyTo below fills it pixel for pixel.
				Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);
				
				//Set the radius of the blur
				gaussianBlur.setRadius(1f);
				
				//Perform the Renderscript
				gaussianBlur.setInput(allIn);
				// Runs the blur over every output cell, reading from the input allocation given by
				// setInput.
				gaussianBlur.forEach(allOut);
				
				//Copy the final bitmap created by the out Allocation to the outBitmap
				allOut.copyTo(outBitmap);
			   
				//After finishing everything, we destroy the Renderscript.
				rs.destroy();
			}
			// On KitKat and later the result replaces the input even when it is still null because
			// no bitmap was passed in.
			bitmap = outBitmap;
		}
		return bitmap;
	}

	/**
	 * Exact negation of isEmail, so null or any text the pattern rejects counts as not an email;
	 * for example "+441234" gives true.
	 */
	public static boolean isNotEmail(String number) {
		return !isEmail(number);
	}
	
	/**
	 * Returns false both when the text fails the pattern and when matching throws; a null argument
	 * makes matcher throw, so it is caught and gives false.
	 */
	public static boolean isEmail(String inputString) {
	     boolean valid = false;
	     try {
	       String EMAIL_REGEX = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
	       Pattern pattern = Pattern.compile(EMAIL_REGEX);
	       Matcher matcher = pattern.matcher(inputString);
	       // matches() must consume the whole string, so leading or trailing spaces make it fail.
	       valid = matcher.matches();
	     } catch (Exception ex) {
	     }
	     
	     return valid;
	}

	/**
	 * Asks the adapter only when the list has rows. When nothing is selected it shows a toast and
	 * returns "" rather than null, so callers that test isNullOrEmpty reject it; those callers
	 * then show their own toast as well.
	 */
	protected String getSelectedNumber() {
		String number = null;
		if (numberAdapter != null && numbersList != null && numbersList.getCount() > 0) {
			number = numberAdapter.getSelectedNumber();
		}
		if (number == null) {
			Toast.makeText(this, Strings.noNumberSelected, Toast.LENGTH_LONG).show();
			number = "";
		}
		return number;
	}

	/**
	 * Adapter for the numbers list. getView inflates a new row on each call and stores that row's
	 * views in the fields below, so updateActions and updateSelection always act on the row built
	 * most recently.
	 */
	public class NumberAdapter extends ArrayAdapter<ContactNumber> {

		protected ArrayList<ContactNumber> numbers;
		protected ContactHistoryActivity	activity;
		protected LinearLayout	rowHolder;
		protected TextView	typeView;
		protected TextView	numberView;
		protected CheckBox	numberCheckBox;
		protected Button	callButton;
		protected LinearLayout	divider;
		protected Button	messageButton;
		protected ImageView avatarView;
		protected ImageView userIcon;
		
		protected int position = -1;

		/**
		 * The list is handed to ArrayAdapter and kept as numbers, so both refer to the activity's
		 * contactNumbers list and selection changes made here are seen by clearSelection and
		 * hasOnlineNumber.
		 */
		public NumberAdapter(ContactHistoryActivity a, int textViewResourceId,	ArrayList<ContactNumber> items) {
			super(a, textViewResourceId, items);
			activity = a;
			setNotifyOnChange(true);
			numbers = items;
		}
		
		/**
		 * Shows or hides six floating-menu actions depending on whether the selected entry is an
		 * email address, and swaps the message button's drawable; the divider is hidden in both
		 * branches.
		 */
		private void updateActions(ContactNumber contact) {

			if (isEmail(contact.getNumber())) {
				floatingMenu.getSendFileButton().setVisibility(View.GONE);
				floatingMenu.getCameraButton().setVisibility(View.GONE);
				floatingMenu.getSmsButton().setVisibility(View.GONE);
				floatingMenu.getVideoButton().setVisibility(View.GONE);
				floatingMenu.getVoicemailButton().setVisibility(View.GONE);
				floatingMenu.getLocationButton().setVisibility(View.GONE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_email);
				callButton.setVisibility(View.INVISIBLE);
				divider.setVisibility(View.GONE);
			} else {
				floatingMenu.getSendFileButton().setVisibility(View.VISIBLE);
				floatingMenu.getCameraButton().setVisibility(View.VISIBLE);
				floatingMenu.getSmsButton().setVisibility(View.VISIBLE);
				floatingMenu.getVideoButton().setVisibility(View.VISIBLE);
				floatingMenu.getVoicemailButton().setVisibility(View.VISIBLE);
				floatingMenu.getLocationButton().setVisibility(View.VISIBLE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_message);
				callButton.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
			}
		}

		/**
		 * The type column holds the provider's numeric type as text. It is parsed and looked up as
		 * an email or phone label with "" as the custom label; a parse failure, including a null
		 * type, is logged and gives "".
		 */
		protected String getTypeLabel(String type, String number) {
			String label = "";
			try {
				label = isEmail(number)
						? (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getContext().getResources(),
				                                          Integer.parseInt(type),
				                                          "")
						: (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(),
				                                          Integer.parseInt(type),
				                                          "");
			}
			catch (Exception ex) {
				Session.logError("PhoneNumberEntry", "Exception parsing type string.", ex);
				label = "";
			}
			return label;
		}

		/**
		 * notifyChange redraws every row. For a phone number that is an app user, the
		 * transfer-credit button is shown; for any other phone number, the invite button is shown.
		 * An email address opens a message and closes the screen; the two tests are exact
		 * opposites, so exactly one branch runs.
		 */
		protected void onNumberClick(View view, int position) {
			
			ContactNumber contact = numbers.get(position);
			notifyChange();
			String targetNumber = contact.getNumber();
			if (isNotEmail(targetNumber)) {
				if (Session.isAppUser(contact.getNumber())) {
					showTransferCredit(targetNumber);
				} else {
					showInviteButton(targetNumber);
				}
			} else if (isEmail(targetNumber)) {
				AppContext.startAction(targetNumber, ActionType.MESSAGE, null, null);
				finish();
			}
		}
				
		/**
		 * placeCall runs only if neither the special-call nor the restricted-call handler claims
		 * the number; both receive the raw row number.
		 */
		protected void onCallClick(View view, int position, String number) {
			
			if (!AppContext.handleSpecialCall((Activity)activity, (Fragment) null, number) && !AppContext.handleRestrictedCall(activity, number, 1)) {
				boolean addPrefix = false;
				// When checkedStates has not been allocated, the call is placed without a prefix.
				if ((checkedStates != null)) {
					addPrefix = !checkedStates[position];
				}
				AppContext.placeCall(activity, number, addPrefix);
			}
		}

		/**
		 * Acts only while no entry is selected. Because getView calls it row by row, the first
		 * app-user row becomes the selection; for rows [non-user, user A, user B], A turns green
		 * and selected, and B is then skipped because hasSelection is true.
		 */
		protected void updateSelection(ContactNumber contact) {
			if (!hasSelection()) {
				if (Session.isAppUser(contact.getNumber())) {
					contact.setSelected(true);
					numberCheckBox.setChecked(true);
					rowHolder.setBackgroundColor(greenColor);
				} else {
					contact.setSelected(false);
					numberCheckBox.setChecked(false);
					rowHolder.setBackgroundColor(purpleColor);
					userIcon.setVisibility(View.INVISIBLE);
				}
 			}
			
		}
		
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(ResourceIds.LayoutRes.viewcontact_listitem, parent, false);
			rowHolder = (LinearLayout)rowView.findViewById(ResourceIds.IdRes.linearLayoutListRowHolder);
			typeView = (TextView) rowView.findViewById(ResourceIds.IdRes.textViewType);
			numberView = (TextView) rowView.findViewById(ResourceIds.IdRes.textViewNumber);
			
			numberCheckBox = (CheckBox)rowView.findViewById(ResourceIds.IdRes.checkBoxUseNumber);
			callButton = (Button)rowView.findViewById(ResourceIds.IdRes.buttonCall);
			divider = (LinearLayout)rowView.findViewById(ResourceIds.IdRes.linearLayoutDivider);
			messageButton = (Button)rowView.findViewById(ResourceIds.IdRes.buttonMessage);
			avatarView = (ImageView)rowView.findViewById(ResourceIds.IdRes.imageViewContact);
			userIcon = (ImageView)rowView.findViewById(ResourceIds.IdRes.imageViewUser);

			// Listeners for the row's checkbox and buttons
			numberCheckBox.setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning false leaves the touch unconsumed, so the checkbox still toggles
					// and fires the listener below.
					return false;
				}
			});

			// Attached before the setChecked calls later in getView and in updateSelection, so
			// those programmatic changes also arrive here whenever the checked state actually
			// changes.
			numberCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The model already matches this state, so nothing needs to change.
					if (numbers.get(position).isSelected() == isChecked) {
						return;
					}
					// Clear any checks
					for (int i = 0; i < numbers.size(); i++) {
						numbers.get(i).setSelected(false);
					}
					// Clearing every flag first allows at most one selected entry; unchecking the
					// selected row leaves none selected.
					numbers.get(position).setSelected(isChecked);
					updateActions(numbers.get(position));
					// Rebuilds every row, so the other checkboxes show their cleared flags and the
					// single-number auto-check below runs again.
					notifyDataSetChanged();
				}
			});

			callButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// position is the final parameter captured by this listener, so the click acts
					// on the entry this row was built for.
					ContactNumber contact = numbers.get(position);
					onCallClick(view, position, contact.getNumber());
				}
			});
			
			messageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ContactNumber contact = numbers.get(position);
					// Opens a message to the row's number or address without closing this screen,
					// unlike the floating-menu actions.
					AppContext.startAction(contact.getNumber(), ActionType.MESSAGE, null, null);
				}
			});
			
			final ContactNumber contact = numbers.get(position);
			// Runs before the checkbox is set below, so an auto-selected app-user row already has
			// its flag set and the listener returns early.
			updateSelection(contact);
			
			numberView.setText(contact.getNumber());
			
			// Check the only number automatically, or check the currently selected one.
			if (numbers.size() == 1) {
				numberCheckBox.setChecked(true);
			} else {
				if (contact.isSelected()) {
					numberCheckBox.setChecked(true);
				} else {
					numberCheckBox.setChecked(false);
				}
			}
			
			// Computed once and reused, both as the row text and to decide whether an email row
			// falls back to emailLabel.
			final String typeString = getTypeLabel(contact.getType(), contact.getNumber());
			typeView.setText(typeString);

			rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (!Session.isBusy()) {
						onNumberClick(view, position);
					}
				}
			});
			
			if (isEmail(contact.getNumber())) {
				callButton.setVisibility(View.INVISIBLE);
				divider.setVisibility(View.GONE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_email);
				// An email address with no readable type would show blank, so the generic email
				// label is used instead.
				if (typeString.equalsIgnoreCase("")) {
					typeView.setText(emailLabel);
				}
			} else {
				callButton.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_message);
			}
			
			// App users get the app-user label in place of any type text set above, including the
			// email fallback.
			if (Session.isAppUser(contact.getNumber())) {
				typeView.setTextColor(appUserColor);
				typeView.setText(Session.appUserLabel);
				userIcon.setVisibility(View.VISIBLE);
			} else {
				typeView.setTextColor(lightGreyColor);
				userIcon.setVisibility(View.INVISIBLE);
			}
			
			// The tapped row takes the highlight colour over the green or purple set earlier; when
			// no row has been tapped, selectedNumber is null and equalsIgnoreCase returns false.
			if (contact.getNumber().equalsIgnoreCase(selectedNumber)) {
				rowHolder.setBackgroundColor(highlightColor);
			}
			
			return rowView;
		}

		/**
		 * True as soon as any entry's flag is set; false for an empty list.
		 */
		public boolean hasSelection() {
			boolean selected = false;
			for (ContactNumber number : numbers) {
				if (number.isSelected()) {selected = true; break;}
			}
			return selected;
		}
		
		/**
		 * Returns the first selected entry's number or address, or null when none is selected or
		 * the list is empty.
		 */
		public String getSelectedNumber() {
			String selectedNumber = null;
			for (ContactNumber number : numbers) {
				if (number.isSelected()) {selectedNumber = number.getNumber(); break;}
			}
			return selectedNumber;			
		}		
		
		/**
		 * Goes through the static numberAdapter, which refreshNumbers last installed, so it can be
		 * a different object from this adapter.
		 */
		protected void notifyChange() {
			if (numberAdapter != null) {
				numberAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds rows of the history query; the flags value 0 means it neither requeries nor watches
	 * the cursor, so onResume swaps in a new cursor itself.
	 */
	public class HistoryAdapter extends CursorAdapter {

		protected LinearLayout	dateCell;
		protected Button	callButton;
		protected LinearLayout	divider;
		protected TextView	timeView;
		protected TextView	durationView;
		protected TextView	unitsView;
		protected TextView	dataUsedView;
		
		protected int lastPosition = -1;
		
		Calendar startCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();

		public HistoryAdapter(Context activity, Cursor cursor) {
			super(activity, cursor, 0);
		}
		
		/**
		 * Splits seconds into zero-padded hours, minutes and seconds; for example 3725 gives 1 h,
		 * 125 s left, 2 min and 5 s, so "01:02:05". Hours of 100 or more simply show more digits.
		 */
		public String formatDuration(int duration) {
			int hr = duration / 3600;
			int left = duration % 3600;
			int min = left / 60;
			left = left % 60;
			int sec = left;
			
			String hour = "" + hr;
			String minutes = "" + min;
			String seconds = "" + sec;
			
			if (hr < 10) {hour = "0" + hr;}
			if (min < 10) {minutes = "0" + min;}
			if (sec < 10) {seconds = "0" + sec;}
						
			return hour + ":" + minutes + ":" + seconds;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Looked up on each bind because CursorAdapter reuses views; the fields only hold the
			// row currently being bound.
			dateCell = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutListRowHolder);
			callButton = (Button)view.findViewById(ResourceIds.IdRes.buttonCall);
			divider = (LinearLayout)view.findViewById(ResourceIds.IdRes.linearLayoutDivider);
			timeView = (TextView)view.findViewById(ResourceIds.IdRes.textViewTime);
			durationView = (TextView)view.findViewById(ResourceIds.IdRes.textViewDuration);
			unitsView = (TextView)view.findViewById(ResourceIds.IdRes.textViewUnits);
			dataUsedView = (TextView)view.findViewById(ResourceIds.IdRes.textViewDataUsed);

			@SuppressWarnings("unused")
			String number = cursor.getString(1);
			// Column indexes follow the SELECT order in onResume: 0 _id, 1 Number, 2 Duration, 3
			// Units, 4 Data_Used, 5 Type, 6 Date.
			int duration = cursor.getInt(2);
			int units = cursor.getInt(3);
			int dataUsed = cursor.getInt(4);
			@SuppressWarnings("unused")
			String type = cursor.getString(5);
			// The stored date text is shown as it is, with no reformatting.
			String date = cursor.getString(6);
						
			String dateFormatted = date;
			String durationFormatted = formatDuration(duration);
			// Units are stored in hundredths, so 250 shows as 2.5.
			double unitsFloat = (double)units / 100;
			// Integer division, so 1999 shows as 1 kB and anything under 1000 shows as 0 kB.
			int dataUsedFormatted = dataUsed / 1000;
			
			timeView.setText(dateFormatted);
			
			// Units are shown only when credit is enabled; zero or negative values use the fixed
			// zero-units text.
			if (AppState.AppSettings.creditEnabled) {
				unitsView.setVisibility(View.VISIBLE);

				if (unitsFloat > 0) {
					unitsView.setText("" + unitsFloat + " " + Strings.unitsSuffix);
				} else {
					unitsView.setText(Strings.zeroUnitsText);
				}
				
			} else {
				unitsView.setVisibility(View.GONE);
			}
			
			dataUsedView.setText("" + dataUsedFormatted + "kB");
			durationView.setText(durationFormatted);
		}

		/**
		 * Only inflates the row; bindView fills it for every cursor position, whether the view is
		 * new or reused.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(ResourceIds.LayoutRes.contact_history_listitem, parent, false);
		}
	}
	
	/**
	 * Formats the last-seen calendar as "yyyy-MM-dd HH-mm-ss" text, which DateFormatter then turns
	 * into display text. A parse failure is logged and the current text is left as it is. Each
	 * call overwrites the label, so the last call made wins.
	 */
	protected void loadLastSeen(String[] numbers) {

		CalendarEntry se = Session.getLastSeen(numbers);
		
		if ((se != null) && (se.getCalendar() != null)) {
			// Format date
			String dateString = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(se.getCalendar().getTime());
			
			try {
				dateString = DateFormatter.toLastSeenText(dateString);
			} catch (ParseException e) {
				Session.logError(TAG, "Stored date was invalid", e);
				return;
			}
			setLastSeenText(dateString);
		} else { 
			setLastSeenText(Strings.lastSeenUnknown);
		}
	}
	
	/**
	 * Looks up the static contactId among visible contacts; when no row matches, it returns 0,
	 * which shows the unstarred button.
	 */
	protected int getContactStarred() {
		String[] contactNumberProjection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED };
		int starred = 0;
		
		String select = ContactsContract.Data.IN_VISIBLE_GROUP + "='1' AND " + ContactsContract.Contacts._ID + "=?";
		String[] selectArgs = new String[] { String.valueOf(contactId) };
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, contactNumberProjection, select, selectArgs, null);
		if (cursor.moveToFirst()) {
			starred = cursor.getInt(1);
		}
		cursor.close();
		
		return starred;
	}
		
	/**
	 * Online means Session has a last-seen entry with a calendar and an index of exactly 1.
	 */
	protected boolean isOnline(String[] numbers) {
		CalendarEntry entry = Session.getLastSeen(numbers);
		
		return ((entry != null) && (entry.getCalendar() != null) && (entry.getIndex() == 1));
	}
	
	/**
	 * Needs contactId to be numeric text. The field is flipped and the button redrawn before the
	 * provider update, so the button changes even if the write has no effect.
	 */
	protected void toggleFavourite() {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
		ContentValues values = new ContentValues();
		
		isFavourite = (isFavourite == 0) ? 1 : 0;
		updateFavouriteButton();
		values.put(ContactsContract.Contacts.STARRED, isFavourite);
		
		getContentResolver().update(uri, values, null, null);
	}

	protected void updateFavouriteButton() {
		
		if (isFavourite == 0) {
			favouriteButton.setBackgroundResource(ResourceIds.DrawableRes.favourite_unselected);
		} else {
			favouriteButton.setBackgroundResource(ResourceIds.DrawableRes.favourite_selected);
		}
		
	}
	
	/**
	 * The prompt is formatted with the current credit balance and the target number, and the
	 * number is also handed to the dialog.
	 */
	protected void showTransferDialog(String number) {
		final CreditTransferDialog dlgTransfer = new CreditTransferDialog(this, "", String.format(Strings.creditTransferPrompt, AppState.AppSettings.getCreditBalance(), number), number);
		dlgTransfer.setCancelable(true);
		dlgTransfer.show3();		
	}

	/**
	 * smsInviteLabel must contain a format slot that receives the number.
	 */
	protected void showInviteDialog(String number) {
		final MemberGetMemberDialog dlgInvite = new MemberGetMemberDialog(this, "", String.format(smsInviteLabel, number), number);
		dlgInvite.setCancelable(true);
		dlgInvite.show3();		
	}

	/**
	 * Records the tapped number for the transfer button. Transfer is shown only while credit is
	 * enabled, and invite is always hidden.
	 */
	protected void showTransferCredit(String selectedNumber) {
		this.selectedNumber = selectedNumber;
		if (AppState.AppSettings.creditEnabled) {
			transferCreditButton.setVisibility(View.VISIBLE);
		}
		inviteButton.setVisibility(View.GONE);
		
	}

	protected void showInviteButton(String selectedNumber) {
		this.selectedNumber = selectedNumber;
		transferCreditButton.setVisibility(View.GONE);
		inviteButton.setVisibility(View.VISIBLE);		
	}

	
	/**
	 * Both branches call methods that are empty here, so this has an effect only when a subclass
	 * overrides them.
	 */
	protected void showInviteOptions(boolean isOnline) {

		if (isOnline) {
			onOnlineStatus();
		} else {
			onOfflineStatus();
		}
	}
	
	protected void onOnlineStatus() {
	}

	protected void onOfflineStatus() {
	}

	protected void setLastSeenText(String text) {
		lastSeenView.setText(text);
	}

	/**
	 * Scans every entry, emails included, against Session's app-user set; an empty list gives
	 * false.
	 */
	protected boolean hasOnlineNumber() {
		boolean b = false;
		for(ContactNumber number : contactNumbers) {
			if (Session.isAppUser(number.getNumber())) {b = true;break;}
		}
		return b;
	}
	
	
	/**
	 * Refresh task: the base class receives the ids, and this subclass spins the refresh button
	 * while it runs and applies the returned ids to Session afterwards.
	 */
	public class LoadContactsTask extends ShareOnlineStatusTask {
		
		protected float startAngle = 0;
		protected float endAngle = 360*5;
		/**
		 * One full spin of 1800 degrees every 3000 ms, repeated until onContactsLoaded clears it.
		 */
		protected long duration = 3000;
		protected RotateAnimation spinAnimation = new RotateAnimation(startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		public LoadContactsTask(Long...contactId) {
			super(contactId);
			spinAnimation.setDuration(duration);
			spinAnimation.setRepeatCount(Animation.INFINITE);
		}
		
		@Override
		protected void onPreExecute() {
			// Start a rotating animation
			super.onPreExecute();
			refreshButton.startAnimation(spinAnimation);
			
		}
		
		/**
		 * The base result is expected to be a long[] of the same length and order as the ids
		 * passed in; the base onPostExecute is reached through onContactsLoaded.
		 */
		@Override
		protected void onPostExecute(Object contactIds)
		{
			onContactsLoaded((long[]) contactIds);
		}
				
		protected void onContactsLoaded(long[] contactIds)
		{
			super.onPostExecute(contactIds);
			boolean bFound = false;
			// Clears every flag so that rows rebuilt after the redraw can select the first app
			// user again; contactNumbers must not be null here.
			clearSelection();
			
			if (contactIds != null) {
				for (int i = 0; i < contactIds.length; i++) {
					// A positive result marks both the id's decimal text and the formatted
					// resolved number as online app users and refreshes last-seen for each. A
					// non-positive result only marks offline the forms already known as app users.
					String number = "" + contactIds[i];
					String number2 = AppState.NumberFormatter.formatNumber("" + Session.resolveNumber(contactIds[i]));
					if (contactIds[i] > 0) {
						bFound = true;
						Session.addAppUser(number);
						Session.setOnlineStatus(number, 1);
						loadLastSeen(new String[] { number });
						
						Session.addAppUser(number2);
						Session.setOnlineStatus(number2, 1);
						loadLastSeen(new String[] { number2 });

					} else {
						if (Session.isAppUser(number)) {
							Session.setOnlineStatus(number, 0);
						}
						if (Session.isAppUser(number2)) {
							Session.setOnlineStatus(number2, 0);
						}
					}
					// Index i relies on phone rows coming first in contactNumbers, so the i-th
					// result names the i-th phone; this needs at least as many entries as results.
					String number3 = contactNumbers.get(i).getNumber();
					Session.refreshContact(number3);
				}
			}
			// Stops the infinite spin started in onPreExecute, whether or not any id was found.
			refreshButton.clearAnimation();
			showInviteOptions(bFound);
			if (numberAdapter != null) {
				numberAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds a new adapter over the shared contactNumbers list each time, replacing the static
	 * one; it does nothing before onResume has filled the list.
	 */
	protected void refreshNumbers() {
		if (contactNumbers != null) {
			numberAdapter = new NumberAdapter(this, ResourceIds.LayoutRes.viewcontact, contactNumbers);
	        numbersList.setAdapter(numberAdapter);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, because every view field comes
        // from it.
        setContentView(ResourceIds.LayoutRes.contact_history);
        if (getResources().getBoolean(ResourceIds.BoolRes.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // These static colours are rewritten on every onCreate from this instance's resources.
        lightGreyColor = getResources().getColor(ResourceIds.ColorRes.LightGreyText);
        blackColor = getResources().getColor(ResourceIds.ColorRes.Black);
        greenColor = getResources().getColor(ResourceIds.ColorRes.StatusGreen);
        purpleColor = getResources().getColor(ResourceIds.ColorRes.StatusPurple);
        appUserColor = getResources().getColor(ResourceIds.ColorRes.ContactViewHorizonUser);
        highlightColor = getResources().getColor(ResourceIds.ColorRes.ContactViewHighlight);
        overlayColor = getResources().getColor(ResourceIds.ColorRes.ContactOverlayColor);
        
		onlineLabel = getResources().getString(ResourceIds.StringRes.Text_Online);
		offlineLabel = getResources().getString(ResourceIds.StringRes.Text_Offline);
		inviteLabel = getResources().getString(ResourceIds.StringRes.Text_Invite);
		smsInviteLabel = getResources().getString(ResourceIds.StringRes.Text_SMSInvite);
		emailLabel = getResources().getString(ResourceIds.StringRes.Text_Email);

		checkStatusLayout  = (RelativeLayout)findViewById(ResourceIds.IdRes.relativeLayoutButtonCheckStatus);
		refreshStatusLayout  = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutRefreshStatus);
		refreshButton = (Button)findViewById(ResourceIds.IdRes.buttonRefreshStatus);
		// Starts the five-turn spin from the field initializer as soon as the button is found.
		refreshButton.startAnimation(rotateAnimation);
		backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);
		callButton = (Button)findViewById(ResourceIds.IdRes.buttonCall);
		editButton = (Button)findViewById(ResourceIds.IdRes.buttonEdit);
		favouriteButton = (Button)findViewById(ResourceIds.IdRes.buttonFavourite);
        nameView = (TextView)findViewById(ResourceIds.IdRes.textViewName);
        lastSeenView = (TextView)findViewById(ResourceIds.IdRes.textViewLastSeen);
        lastSeenLabelView = (TextView)findViewById(ResourceIds.IdRes.textViewLastSeenLabel);
        statusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutStatus);
        numbersList = (ListView)findViewById(ResourceIds.IdRes.listViewNumbers);
        historyList = (ListView)findViewById(ResourceIds.IdRes.listViewHistory);

		// Only the first instance in a process pays for decoding; later screens reuse the shaped
		// bitmap.
		if(defaultAvatar == null)
		{
			defaultAvatar = Session.toAvatarBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_avatar));
		}
		
		contactBackgroundLayout = (RelativeLayout)findViewById(ResourceIds.IdRes.relativeLayoutViewContact);
		contactImage = (ImageView)findViewById(ResourceIds.IdRes.imageViewContact);
		contactImageBackground = (ImageView)findViewById(ResourceIds.IdRes.imageViewContactBackground);
		contactImage.setImageBitmap(defaultAvatar );
		floatingMenuLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutFloatingMenu);
		View content = findViewById(android.R.id.content);
		// The menu is tied to the content root and its own layout; that layout starts hidden, and
		// FloatingMenuHelper.attach at the end of onCreate wires it to the content.
		floatingMenu = new FloatingMenuLayout(this, content, floatingMenuLayout);
		floatingMenu.setButtonsVisible(true, true, true, true, true, false, false, true, false);
		floatingMenuLayout.setVisibility(View.GONE);
		transferCreditButton = (Button)findViewById(ResourceIds.IdRes.buttonTransferCredit);
		inviteButton = (Button)findViewById(ResourceIds.IdRes.buttonInvite);
		// Transfer stays hidden for this screen when credit is off or the server does not support
		// the credit-transfer message type.
		if (!(AppState.AppSettings.creditEnabled) ||
				!AppState.AppSettings.isMessageTypeSupported(MessageType.CreditTransfer.getCode())) {
			transferCreditButton.setVisibility(View.GONE);
		}
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		nameView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		// Kept so the anonymous listeners can pass the activity to helpers that take a Context or
		// Activity.
		final ContactHistoryActivity activity = this;
		
		// The message action accepts email addresses, unlike the actions below, which reject them
		// with the same toast.
		floatingMenu.getMessageButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();
		
				if (StringUtils.isNullOrEmpty(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.MESSAGE, null, null);
					finish();
				}
			}
		});
		
		floatingMenu.getSmsButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();

				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.SMS, null, null);
					finish();
				}
			}
		});
		
		floatingMenu.getVoicemailButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();
				
				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.VOICEMAIL, null, null);
					finish();
				}
			}
		});
		
		floatingMenu.getCameraButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();
				
				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.TAKE_PICTURE, null, null);
					finish();
				}
			}
		});
		
		floatingMenu.getVideoButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();

				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.TAKE_VIDEO, null, null);
					finish();
				}
			}
		});

		// Popup positions map as 0 picture and 1 video; any choice hides the popup and closes the
		// screen.
		floatingMenu.getGalleryButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();

				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					List<MenuItem2> options = new ArrayList<MenuItem2>();
					
					options.add(new MenuItem2(Strings.optionPicture,  ResourceIds.DrawableRes.menu_camera));
					options.add(new MenuItem2(Strings.optionVideo,  ResourceIds.DrawableRes.menu_video));
					
					AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (position == 0) {
								AppContext.startAction(targetNumber, ActionType.SELECT_PICTURE, null,	null);
							} else if (position == 1) {
								AppContext.startAction(targetNumber, ActionType.SELECT_VIDEO, null,	null);
							}
							floatingMenu.hidePopup();
							finish();
						}
					};
					
					floatingMenu.togglePopup(activity, ResourceIds.IdRes.buttonOptionGallery, options, l, 3);
				}
			}
		});

		floatingMenu.getLocationButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();
				
				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					AppContext.startAction(targetNumber, ActionType.GET_LOCATION, null, null);
					finish();
				}
			}
		});

		// Popup positions map as 0 picture, 1 video, 2 file and 3 location, in the order the
		// options were added.
		floatingMenu.getSendFileButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String targetNumber = getSelectedNumber();
				
				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					List<MenuItem2> options = new ArrayList<MenuItem2>();
					
					options.add(new MenuItem2(Strings.optionPicture,  ResourceIds.DrawableRes.menu_camera));
					options.add(new MenuItem2(Strings.optionVideo,  ResourceIds.DrawableRes.menu_video));
					options.add(new MenuItem2(Strings.optionFile, ResourceIds.DrawableRes.menu_attach));
					options.add(new MenuItem2(Strings.optionLocation, ResourceIds.DrawableRes.menu_location));
					
					AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (position == 0) {
								AppContext.startAction(targetNumber, ActionType.SELECT_PICTURE, null,	null);
							} else if (position == 1) {
								AppContext.startAction(targetNumber, ActionType.SELECT_VIDEO, null,	null);
							} else if (position == 2) {
								AppContext.startAction(targetNumber, ActionType.SELECT_FILE, null, null);
							} else if (position == 3) {
									AppContext.startAction(targetNumber, ActionType.GET_LOCATION, null,	null);
							}
							
							floatingMenu.hidePopup();
							finish();
						}
					};
					
					floatingMenu.togglePopup(activity, ResourceIds.IdRes.buttonOptionSendFile, options, l, 4);
				}
			}
		});

		transferCreditButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String selectedNumber;
				if (ContactHistoryActivity.this.selectedNumber != null) {
					selectedNumber = ContactHistoryActivity.this.selectedNumber;
				} else {
					selectedNumber = getSelectedNumber();
				}
				
				// The dialog opens only when a row tap has set the activity field, so a selection
				// made only through the checkbox ends at the toast.
				if ((ContactHistoryActivity.this.selectedNumber != null) && (!StringUtils.isNullOrEmpty(selectedNumber)) && !isEmail(selectedNumber)) {
					showTransferDialog(selectedNumber);
				} else {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
			}
		});
		
		inviteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String selectedNumber;
				if (ContactHistoryActivity.this.selectedNumber != null) {
					selectedNumber = ContactHistoryActivity.this.selectedNumber;
				} else {
					selectedNumber = getSelectedNumber();
				}
				
				// Either source of the number is accepted here, as long as it is not empty and not
				// an email address.
				if(!(StringUtils.isNullOrEmpty(selectedNumber)) && !isEmail(selectedNumber)) {
					showInviteDialog(selectedNumber);
				} else {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
			}
		});
			
		
		// Applied after the listeners are set, so a disabled invite feature hides the button even
		// though its listener is installed.
		if (!Settings2.isEnabled(SettingKey.InvitesAllowed)) {
			inviteButton.setVisibility(View.GONE);
		}
		
		content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		// Each tap starts a new task over the ids from the latest resume; taps made while a task
		// is running start further tasks.
		checkStatusLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				(new LoadContactsTask(contactIds)).Execute();
			}
		});
		
		refreshButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				(new LoadContactsTask(contactIds)).Execute();
			}
		});
		

		favouriteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				toggleFavourite();
				// Lets the contacts search list pick up the changed star.
				ContactsFragment.refreshSearch();
			}
		});
		
		callButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				final String targetNumber = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(targetNumber) || isEmail(targetNumber)) {
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				} else {
					// Placed without a prefix and without the special-call or restricted-call
					// checks that the row call button makes.
					AppContext.placeCall(ContactHistoryActivity.this, targetNumber, false);
					finish();
				}
			}
		});
		
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				long id = 0;
				try {
					// A non-numeric id is logged and the edit is skipped.
					id = Long.parseLong(contactId);
				} catch (Exception ex) {
					Session.logError(TAG, "Invalid contactId", ex);
					return;
				}
				
	            Intent intent = new Intent(Intent.ACTION_EDIT);
	            intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
	            // The editor is started only if some app can handle ACTION_EDIT for this contact
	            // URI.
	            if (AppContext.canHandleIntent(intent)) {
	            	startActivityForResult(intent, 20001);
	            }
			}
		});
				
		FloatingMenuHelper.attach(content, floatingMenu, true);
    }
	
	@SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
    	String historyNumber = null;
    	String historyType = null;
    	String historyDate = null;
        
        // When the intent has no extras, the history arguments stay null and the static contactId
        // and contactName keep their earlier values.
        Bundle extras = this.getIntent().getExtras();
         
        if (extras != null) {
        	String arg_history_number = "ARG_HISTORY_NUMBER";
        	String arg_history_type = "ARG_HISTORY_TYPE";
        	String arg_history_date = "ARG_HISTORY_DATE";
        	String arg_contact_id = "ARG_CONTACT_ID";
        	String arg_contact_name = "ARG_CONTACT_NAME";

        	String check_contact_id = extras.getString(arg_contact_id);
        	String check_contact_name = extras.getString(arg_contact_name);
        	historyNumber = extras.getString(arg_history_number);
        	historyType = extras.getString(arg_history_type);
        	historyDate = extras.getString(arg_history_date);
            contactId = check_contact_id;
            contactName = check_contact_name;
        }

        // The number is wrapped for a substring LIKE match, and the date is passed twice to form a
        // window.
        String[] historyWhereArgs = new String[] { "%" + historyNumber + "%", historyType, String.valueOf(historyDate), String.valueOf(historyDate) };
        dbHelper = DatabaseHelper.getInstance();
        // Selects calls of one type whose number contains the given text, dated no later than the
        // given date and no earlier than one hour before it; a call at exactly one hour before is
        // included.
        String sql = "SELECT _id, Number, Duration, Units, Data_Used, Type, Date FROM Recent_Calls WHERE Number LIKE ? AND Type = ? AND Date <= ? AND Date >= datetime(?, '-1 hour')";
        
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, historyWhereArgs);     
        
        // changeCursor closes the previous history cursor before the new adapter takes over, so
        // repeated resumes do not leave old cursors open.
        if (historyList.getAdapter() instanceof CursorAdapter) {
        	((CursorAdapter) historyList.getAdapter()).changeCursor(null);
        }
        historyAdapter = new HistoryAdapter(this, cursor);
        historyList.setAdapter(historyAdapter);

		// Update favourite button
		isFavourite = getContactStarred();
		// Reads the star state each resume, so changes made in the contact editor are reflected.
		updateFavouriteButton();
		   
		nameView.setText(contactName);
				
		long id = 0;
		try {
			// An unparseable id ends the resume here, so no numbers are loaded, no task is started
			// and the number list keeps its previous adapter.
			id = Long.parseLong(contactId);
		} catch (NumberFormatException ex) {
			Session.logError(TAG, "Invalid ContactID", ex);
			return;
		}
			
		// contactId is concatenated into the selection; the parse just above has confirmed it is
		// numeric.
		Cursor contacts = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
		
        // Replaced on each resume, so rows from an earlier resume do not carry over.
        contactNumbers = new ArrayList<ContactNumber>();
        
        int count = 0;
        if (contacts == null) {
        	count = 0;
        } else {
        	count = contacts.getCount();
        }

        if (count > 0) {
        	// Sized to the phone rows. i advances with every row, so a row whose number fails to
        	// parse leaves a null in its own slot. For example, with three rows where the middle
        	// one fails, the array is [first, null, third].
        	contactIds = new Long[contacts.getCount()];
        	
        	int i = 0;
        	String number = "";
        	String number2 = "";
        	// Pictures are tried for each non-empty number until one loads: first the app's user
        	// picture, then the contact photo. Each miss sets the overlay colour, and the first
        	// hit sets the avatar and the blurred background and stops the search.
        	boolean getPic = true;
        	while (contacts.moveToNext()) {
    			String type = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        		number = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
        		
        		if (getPic && StringUtils.isNotEmpty(number)) {
        			Bitmap profilePic = null;
        			try {
        				profilePic = Session.loadUserPicture(this, Long.parseLong(Session.toUserId(number)));
        			} catch (Exception ex) {
        				Session.logWarning(TAG, "Error loading contacts picture for " + Session.toUserId(number));
        			}
        			if (profilePic == null) {
        				profilePic = Session.loadContactPhoto(this, id, true, false);
        			}
        			if (profilePic != null) {
        				contactImage.setImageBitmap(Session.toAvatarBitmap(profilePic));
        			    
        			    getPic = false;
        				contactImageBackground.setVisibility(View.VISIBLE);
        			    contactImageBackground.setImageBitmap(blurBitmap(profilePic));
        			} else {
        				contactBackgroundLayout.setBackgroundColor(overlayColor);
        				contactImageBackground.setVisibility(View.GONE);
        			}
        		}
        		
        		// Added before the number is parsed, so a row whose number fails to parse still
        		// appears in the list.
        		contactNumbers.add(new ContactNumber(type, number));
        		try {
                	// A normalised number that is not a plain long throws here, so its contactIds
                	// slot is left null.
                	number2 = AppState.NumberFormatter.normalizeNumber(number);
        			Long num = Long.parseLong(number2);
        			number2 = ("" + num);
        			String number3 = ("" + Session.convertNumber(num));
        			number3 = AppState.NumberFormatter.formatNumber(number3);
                	if ((number3 != null) && number3.startsWith("00")) {
                		number3 = number3.replaceFirst("00", "");
                	}
        			contactIds[i] = num;
        		} catch (Exception ex) {
        			Session.logError(TAG, "Number: " + number, ex);
        		}
        		i++;
        	}
        
        	if (contactIds.length > 0) {
	        	// Holds only phone numbers, because the email rows are appended later.
	        	String[] numbers = new String[contactNumbers.size()];
	        	for (int j = 0; j < contactNumbers.size(); j++) {
	        		numbers[j] = contactNumbers.get(j).getNumber();
	        	}
	        	
	            checkedStates = new boolean[contactIds.length];
	            
        		loadLastSeen(numbers);
        		
        		showInviteOptions(isOnline(numbers));
        		
        		// Uses Session's app-user set as it stands before the task below refreshes it, so
        		// the buttons reflect earlier results.
        		if (hasOnlineNumber()) {
					if (AppState.AppSettings.creditEnabled) {
						transferCreditButton.setVisibility(View.VISIBLE);
					}
    				inviteButton.setVisibility(View.GONE);
        		} else {
					transferCreditButton.setVisibility(View.GONE);
    				inviteButton.setVisibility(View.VISIBLE);
        		}
        	} else {
				transferCreditButton.setVisibility(View.GONE);
				inviteButton.setVisibility(View.GONE);
        	}
	        	
        }
        // Closed here because the cursor is only read inside this method.
        if (contacts != null && !contacts.isClosed()) {
        	contacts.close();
        }

		Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);

        int emailCount = 0;
        if (emails == null) {
        	emailCount = 0;
        } else {
        	emailCount = emails.getCount();
        }	        

        if (emailCount > 0) {
        	// A row that fails to read is logged and skipped, and the loop continues with the next
        	// one.
        	while (emails.moveToNext()) {
        		try {
        			String type = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        			String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        		
        			contactNumbers.add(new ContactNumber(type, email));
        		}
        		catch (Exception ex) {
        			Session.logError(TAG, "Error reading email address details", ex);
        		}
        	}
        	
        }
        if (emails != null && !emails.isClosed()) {
        	emails.close();
        }
        	
        (new LoadContactsTask(this.contactIds)).Execute();
        
        // With no phones and no emails, the list keeps whatever adapter it already had.
        if (count > 0 || emailCount > 0) {
        	refreshNumbers();
        }
    }
	
	@Override
	public void onDestroy() {
		// Detaching with a null cursor closes the history cursor.
		if (historyList.getAdapter() instanceof CursorAdapter) {
			((CursorAdapter) historyList.getAdapter()).changeCursor(null);
		}
		// Only release the shared fields when they still belong to this instance.
		if (floatingMenuLayout != null && floatingMenuLayout == findViewById(ResourceIds.IdRes.linearLayoutFloatingMenu)) {
			floatingMenuLayout = null;
			floatingMenu = null;
			transferCreditButton = null;
			inviteButton = null;
			historyAdapter = null;
			numberAdapter = null;
		}
		// The superclass teardown runs last, after the shared fields are released.
		super.onDestroy();
	}

	/**
	 * Requires contactNumbers to be filled, which onResume does before starting the task that
	 * calls this.
	 */
	public void clearSelection() {
		for (ContactNumber number : contactNumbers) {
			number.setSelected(false);
		}
	}

	/**
	 * One entry for each phone or email row, with the provider's type text, the number or address,
	 * and a mutable selection flag shared by the adapter and the activity.
	 */
	class ContactNumber {
		private final String type;
		private final String number;
		private boolean selected;
		
		public ContactNumber(String type, String number) {
			super();
			this.type = type;
			this.number = number;
			this.selected = false;
		}

		public String getType() {
			return type;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getNumber() {
			return number;
		}

		public boolean isSelected() {
			return selected;
		}
	}
}
