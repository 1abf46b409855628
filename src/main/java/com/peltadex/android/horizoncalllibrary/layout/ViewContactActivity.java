/*
 * Shows one address-book contact: name, avatar, favourite star, last-seen text and a list of its
 * phone numbers and email addresses, with call, message, media, credit-transfer and invite actions
 * on the chosen entry. onCreate binds views, colours and button handlers once. onResume reloads
 * the contact from the intent extras and builds the entries list from the configured
 * system-contact records, the phone table and the email table, then refreshNumbersList puts a
 * ContactNumberAdapter on the list. The adapter and the activity share the entries' checked flags
 * and the selectedNumber field, which the action buttons read, falling back to getSelectedNumber.
 * ContactLookupTask fetches online status for the contact's numbers, then updates last-seen text,
 * clears selections and redraws the rows.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.account.AccountData;
import com.peltadex.android.horizoncalllibrary.dialog.CreditTransferDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MemberGetMemberDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.CalendarEntry;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.MenuItem2;
import com.peltadex.android.horizoncalllibrary.tasks.RebuildContactsTask;
import com.peltadex.android.horizoncalllibrary.tasks.ShareOnlineStatusTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewContactActivity extends StatisticsActivity
{
	/**
	 * Static, so every instance of the activity shares these; onCreate of the newest instance
	 * reassigns them, and the adapter reads floatingMenu from here when a checkbox changes.
	 */
	protected static LinearLayout floatingMenuLayout;
	protected static FloatingMenuLayout floatingMenu;
	protected static LinearLayout inviteLayout;
	protected static LinearLayout transferCreditLayout;
	protected static Button transferCreditButton, inviteButton;
	/**
	 * Resolved from resources in each onCreate; the adapter uses them for row backgrounds and
	 * type-label text.
	 */
	protected static int lightGreyColor, blackColor, statusGreenColor, statusPurpleColor, horizonUserColor, highlightColor, overlayColor;
	/**
	 * Round default avatar, decoded on the first onCreate only and reused by every later instance.
	 */
	private static Bitmap defaultAvatar = null;

	/**
	 * Set in onCreate so the static imageHandler can reach a live contactImage; it points at the
	 * most recently created instance.
	 */
	private static ViewContactActivity instance;

	protected RelativeLayout checkStatusLayout;
	protected LinearLayout refreshStatusLayout;
	protected Button refreshStatusButton;
	/**
	 * Mirror of the contact's STARRED column: 0 means not starred, anything else starred; loaded
	 * in onResume and flipped by toggleFavourite.
	 */
	protected int favourite;
	protected Button backButton, callButton, editButton, favouriteButton;
	protected TextView nameView, socialStatusView, lastSeenView, lastSeenLabelView;
	protected LinearLayout statusLayout;
	protected ListView numbersList;
	protected ImageView contactImage, profileBackground, profileOverlay;
	protected RelativeLayout viewContactLayout;

	protected String onlineText, offlineText, inviteText, smsInviteText, emailText;

	/**
	 * Static adapter read by refreshAdapter and getSelectedNumber; replaced each time
	 * refreshNumbersList runs.
	 */
	protected static ContactNumberAdapter adapter;
	/**
	 * Rows of the numbers list, phones first and then emails, each with a type code and value;
	 * null until onResume builds it, and getView may null out single slots.
	 */
	protected ArrayList<NumberEntry> entries = null;
	/**
	 * Taken from the ARG_CONTACT_ID and ARG_CONTACT_NAME extras in onResume; when the intent
	 * carries no extras the previous static values are kept.
	 */
	protected static String contactId = null;
	protected static String contactName = null;
	protected static String statusText = null;
	private static final String TAG = ViewContactActivity.class.getName();

	public static boolean isNotEmail(String emailAddress)
	{
		// Null counts as not an email without reaching the pattern.
		return (emailAddress == null) || (!isEmail(emailAddress));
	}

	public static boolean isEmail(String emailAddress)
	{
		boolean isEmailValid = false;

		try
		{
			Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
			Matcher matcher = pattern.matcher(emailAddress);
			isEmailValid = matcher.matches();
		}
		catch (Exception e)
		{
		}
		return isEmailValid;
	}

	protected void updateCreditLayout()
	{
		// In restricted mode with credit transfer enabled on the account, the status row gives way
		// to the transfer panel. Otherwise this method only hides the transfer panel (when the
		// session disables transfers) or shows the status row; it never makes the transfer panel
		// visible outside restricted mode.
		if (Session.restrictedMode && AccountData.account.isFeatureEnabled(MessageType.CreditTransfer.getCode()))
		{
			statusLayout.setVisibility(View.GONE);
			transferCreditLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			if (Session.transferDisabled)
			{
				transferCreditLayout.setVisibility(View.GONE);
			}
			else
			{
				statusLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void setRefreshing(boolean refreshing)
	{
		// Dispatches to showRefreshing or hideRefreshing, whose bodies are empty in this class, so
		// the visible effect comes only from a subclass override.
		if (refreshing)
		{
			showRefreshing();
		}
		else
		{
			hideRefreshing();
		}
	}

	protected void updateLastSeen(String[] numbers)
	{
		CalendarEntry lastOnlineEntry = Session.getLastOnline(numbers);
		if ((lastOnlineEntry != null) && (lastOnlineEntry.getCalendar() != null))
		{
			// The calendar is first printed in the fixed yyyy-MM-dd HH-mm-ss form, so
			// DateFormatter.toDisplayDate always receives the database-style string it converts.
			SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String onlineDate = databaseFormat.format(lastOnlineEntry.getCalendar().getTime());
			String formattedDate;
			try
			{
				formattedDate = DateFormatter.toDisplayDate(onlineDate);
			}
			catch (ParseException e)
			{
				// A parse failure returns before setLastSeen, so the label keeps whatever it
				// showed instead of switching to Never.
				Session.logError(TAG, "Stored date was invalid", e);
				return;
			}
			setLastSeen(formattedDate);
		}
		else
		{
			// No record, or a record without a calendar, means Never; setLastSeen decides whether
			// Never may overwrite the current text.
			setLastSeen(Strings.Text_Never);
		}
	}

	protected String getSelectedNumber()
	{
		String number = null;
		// The adapter is asked only when the list has rows; otherwise, or when no row is checked,
		// the user gets a toast and the result is the empty string, never null, so callers test
		// with isNullOrEmpty.
		if ((adapter != null) && (numbersList != null) && (numbersList.getCount() > 0))
		{
			number = adapter.getCheckedNumber();
		}
		if (number == null)
		{
			Toast.makeText(ViewContactActivity.this, Strings.Text_No_Number_Selected, Toast.LENGTH_LONG).show();
			number = "";
		}
		return number;
	}

	protected boolean isOnline(String[] numbers)
	{
		CalendarEntry lastOnlineEntry = Session.getLastOnline(numbers);
		// Online only when the last-online record exists, has a calendar and its index is exactly
		// 1; the same record drives updateLastSeen.
		if ((lastOnlineEntry != null) && (lastOnlineEntry.getCalendar() != null) && (lastOnlineEntry.getIndex() == 1))
		{
			return true;
		}
		return false;
	}

	protected int getStarred()
	{
		String[] queryProjection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED };
		// Only a contact in a visible group with this id counts; if no row matches, the result
		// stays 0, i.e. not starred.
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1' AND " + ContactsContract.Contacts._ID + "=" + contactId;

		Cursor contactCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, queryProjection, selection, null, null);
		int starred = 0;
		if (contactCursor != null)
		{
			if (contactCursor.moveToFirst())
			{
				// Column 1 is STARRED, by the order of queryProjection.
				starred = contactCursor.getInt(1);
			}
			contactCursor.close();
		}
		return starred;
	}

	/**
	 * Number the transfer and invite buttons act on before they fall back to the checked row; set
	 * by showCreditTransfer, showInvite and getView, and null until one of them runs.
	 */
	protected String selectedNumber = null;

	protected void showCreditTransfer(String number)
	{
		selectedNumber = number;
		boolean userCanTransferCredit = AccountData.account.isFeatureEnabled(MessageType.CreditTransfer.getCode());
		// All four must hold for the transfer panel: the account allows transfers, the feature is
		// on, the session has not disabled transfers, and isHorizonUser (Session.isSystemContact's
		// result for this contact) is false.
		if ((AccountData.account.transferEnabled) && (userCanTransferCredit) && (!Session.transferDisabled) && (!isHorizonUser))
		{
			transferCreditLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			transferCreditLayout.setVisibility(View.GONE);
		}
		// The invite panel is only ever hidden here, never shown.
		if (!Settings2.isEnabled(SettingKey.InvitesAllowed))
		{
			inviteLayout.setVisibility(View.GONE);
		}
	}

	protected void toggleFavourite()
	{
		// contactId must be numeric; Long.parseLong throws NumberFormatException for null or any
		// other text.
		long contactLongId = Long.parseLong(contactId);
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactLongId);
		ContentValues values = new ContentValues();
		if (favourite == 0)
		{
			favourite = 1;
		}
		else
		{
			favourite = 0;
		}
		// The icon switches before the provider write, so it already shows the new state while the
		// update runs.
		updateFavouriteIcon();
		values.put(ContactsContract.Contacts.STARRED, favourite);
		// Writes 0 or 1 into STARRED on the contact's row; the favourite button's handler then
		// refreshes the contacts search.
		getContentResolver().update(contactUri, values, null, null);
	}

	protected void showInvite(String number)
	{
		selectedNumber = number;
		// Invite and transfer are alternatives here: the transfer panel is always hidden first,
		// then the invite panel appears only if invites are allowed and the contact is not a
		// system contact.
		transferCreditLayout.setVisibility(View.GONE);
		if ((Settings2.isEnabled(SettingKey.InvitesAllowed)) && (!isHorizonUser))
		{
			inviteLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			inviteLayout.setVisibility(View.GONE);
		}
	}

	protected void updateFavouriteIcon()
	{
		if (favourite == 0)
		{
			favouriteButton.setBackgroundResource(ResourceIds.DrawableRes.favourite_unselected);
		}
		else
		{
			favouriteButton.setBackgroundResource(ResourceIds.DrawableRes.favourite_selected);
		}
	}

	protected void showTransferDialog(final String number)
	{
		// Text_Transfer_Text is filled with the user's own number and then the target number; the
		// target is also passed to the dialog on its own.
		CreditTransferDialog dialog = new CreditTransferDialog(ViewContactActivity.this, "", String.format(Strings.Text_Transfer_Text, AccountData.account.getUserNumber(), number), number);
		dialog.setCancelable(true);
		dialog.show3();
	}

	protected void showRefreshing()
	{

	}

	protected void showInviteDialog(final String number)
	{
		// smsInviteText is the Text_SMSInvite resource used as a format string, filled with the
		// target number.
		MemberGetMemberDialog dialog = new MemberGetMemberDialog(ViewContactActivity.this, "", String.format(smsInviteText, number), number);
		dialog.setCancelable(true);
		dialog.show3();
	}

	protected void hideRefreshing()
	{

	}

	protected void setLastSeen(String lastSeenString)
	{
		// A real date always replaces the label, but Never only replaces Never, so once a date is
		// shown a later Never from another number cannot erase it. E.g. label showing a date plus
		// new Never leaves the date; label Never plus a new date shows the date.
		if (lastSeenView.getText().equals(Strings.Text_Never) || (!lastSeenString.equals(Strings.Text_Never)))
		{
			lastSeenView.setText(lastSeenString);
		}
	}

	protected boolean hasHorizonUser()
	{
		// True as soon as any entry value passes Session.isHorizonUser; entries must already be
		// built by onResume.
		for (NumberEntry entry : entries)
		{
			if (Session.isHorizonUser(entry.getValue()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * One row of the list: type is the provider's type code as a string (or 1 to 3 for
	 * system-contact fields), value the number or address; checked is the only mutable part and
	 * marks the selected row.
	 */
	class NumberEntry
	{
		private final String type;
		private final String value;
		private boolean checked;

		public NumberEntry(String type, String value)
		{
			this.type = type;
			this.value = value;
			checked = false;
		}

		public String getType()
		{
			return type;
		}

		public void setChecked(boolean value)
		{
			this.checked = value;
		}

		public String getValue()
		{
			return value;
		}

		public boolean isChecked()
		{
			return checked;
		}
	};

	/**
	 * Renders entries as rows with a type label, value, checkbox, call and message buttons, and
	 * drives which entry is checked. The row widget fields are reassigned on every getView call,
	 * so outside getView they hold the widgets of the row built last.
	 */
	public class ContactNumberAdapter extends ArrayAdapter<NumberEntry>
	{
		protected TextView typeText;
		protected TextView numberText;
		protected CheckBox useNumberCheckBox;
		protected Button callButton, messageButton;
		protected LinearLayout rowLayout;
		protected ImageView userImage, contactImage;
		protected ArrayList<NumberEntry> items;
		protected int selectedPosition = -1;

		protected LinearLayout dividerLayout; // For email version
		protected ViewContactActivity activity;

		public ContactNumberAdapter(ViewContactActivity activity, int layoutResId, ArrayList<NumberEntry> specifiedEntries)
		{
			super(activity, layoutResId, specifiedEntries);
			this.activity = activity;
			setNotifyOnChange(true);
			// items is the same list object as the activity's entries, so checked flags and nulled
			// slots are seen on both sides.
			items = specifiedEntries;
		}

		private void updateMenuForEntry(NumberEntry entry)
		{
			// For an email address the floating actions that need a phone number are hidden, and
			// the row message button gets the email icon with the call button made invisible; for
			// a number they all come back. The row buttons touched are whatever the fields hold
			// from the last getView call.
			if (isEmail(entry.getValue()))
			{
				// Hide floating menu items
				floatingMenu.getSendFileButton().setVisibility(View.GONE);
				floatingMenu.getCameraButton().setVisibility(View.GONE);
				floatingMenu.getSmsButton().setVisibility(View.GONE);
				floatingMenu.getVideoButton().setVisibility(View.GONE);
				floatingMenu.getVoicemailButton().setVisibility(View.GONE);
				floatingMenu.getLocationButton().setVisibility(View.GONE);

				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_email);
				callButton.setVisibility(View.INVISIBLE);
				dividerLayout.setVisibility(View.GONE);
			}
			else
			{
				// Show floating menu items
				floatingMenu.getSendFileButton().setVisibility(View.VISIBLE);
				floatingMenu.getCameraButton().setVisibility(View.VISIBLE);
				floatingMenu.getSmsButton().setVisibility(View.VISIBLE);
				floatingMenu.getVideoButton().setVisibility(View.VISIBLE);
				floatingMenu.getVoicemailButton().setVisibility(View.VISIBLE);
				floatingMenu.getLocationButton().setVisibility(View.VISIBLE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_message);
				callButton.setVisibility(View.VISIBLE);
				dividerLayout.setVisibility(View.GONE);
			}
		}

		protected String getTypeLabel(String label, String number)
		{
			int entryType = 0;
			String typeString = "";
			try
			{
				// label holds the provider's numeric type, e.g. "2" gives the platform's label for
				// TYPE_MOBILE; a null or non-numeric label is caught and yields an empty label.
				entryType = Integer.parseInt(label);
				typeString = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), entryType, "");
			}
			catch (Exception e)
			{
				Session.logError("PhoneNumberEntry", "Exception parsing type string.", e);
				typeString = "";
			}
			return typeString;
		}

		/**
		 * Hook called from getView for non-system contacts with the row position and value; the
		 * body is empty in this class.
		 */
		protected void onNumberChanged(int number, String entryValue)
		{

		}

		protected void onRowClicked(View rowView, int clickedPosition)
		{
			// A manual click stops getView from later moving the selection onto a number
			// Session.isHorizonUser accepts.
			autoSelect = false;
			NumberEntry entry = items.get(clickedPosition);
			refreshAdapter();
			String number = entry.getValue();
			// A number opens the credit-transfer panel in restricted mode or when
			// Session.isHorizonUser accepts it, otherwise the invite panel; an email address
			// instead opens the message action and closes this screen.
			if (ViewContactActivity.isNotEmail(number))
			{
				if (Session.restrictedMode || Session.isHorizonUser(entry.getValue()))
				{
					showCreditTransfer(number);
				}
				else
				{
					showInvite(number);
				}
			}
			else if (isEmail(number))
			{
				AppContext.startAction(number, ActionType.MESSAGE, null, null);
				ViewContactActivity.this.finish();
			}
		}

		protected void callNumber(View selectedView, int pos, String selectedNumber)
		{
			boolean showMissedCallbackNotification = true;
			// Either AppContext handler can take the call over entirely; a true result from one
			// ends here without a normal call.
			if (AppContext.handleSpecialCall((Activity) activity, (Fragment) null, selectedNumber))
			{
				return;
			}
			else if (AppContext.handleRestrictedCall(activity, selectedNumber, 1))
			{
				return;
			}
			// The missed-callback notification is dropped when selectedFlags is null or its slot
			// for this position is set; it is only requested when the slot is false, which is how
			// onResume creates every slot.
			if (selectedFlags != null)
			{
				if (selectedFlags[pos])
				{
					showMissedCallbackNotification = false;
				}
			}
			else
			{
				showMissedCallbackNotification = false;
			}
			AppContext.placeCall(activity, selectedNumber, showMissedCallbackNotification);
		}

		protected void updateRow(NumberEntry entry)
		{
			// Acts only while nothing is checked: outside restricted mode a number
			// Session.isHorizonUser accepts is checked and painted green, anything else is
			// unchecked, painted purple and loses its user icon. Once one entry is checked, later
			// rows keep their state.
			if (hasCheckedEntry()) // An entry has already been checked
			{
				// Do nothing
			}
			else if (entry != null)
			{
				if (!Session.restrictedMode && Session.isHorizonUser(entry.getValue())) // Horizon user number, so auto-select this number
				{
					entry.setChecked(true);
					useNumberCheckBox.setChecked(true);
					rowLayout.setBackgroundColor(statusGreenColor);
				}
				else
				{
					entry.setChecked(false);
					useNumberCheckBox.setChecked(false);
					rowLayout.setBackgroundColor(statusPurpleColor);
					userImage.setVisibility(View.INVISIBLE); // This one is not a Horizon user
				}
			}
		}

		public boolean hasCheckedEntry()
		{
			for (NumberEntry entry : items)
			{
				if ((entry != null) && (entry.isChecked()))
				{
					return true;
				}
			}
			return false;
		}

		public String getCheckedNumber()
		{
			// Returns the first checked value in list order, skipping null slots, or null when
			// none is checked.
			for (NumberEntry entry : items)
			{
				if ((entry != null) && (entry.isChecked()))
				{
					return entry.getValue();
				}
			}
			return null;
		}

		protected void refreshAdapter()
		{
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call, so convertView is not reused and each row
			// gets its own listeners bound to its position.
			LayoutInflater inflater = (LayoutInflater) ViewContactActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View self = inflater.inflate(ResourceIds.LayoutRes.viewcontact_listitem, parent, false);

			// A slot nulled by the system-contact case below becomes a hidden row, so the list
			// keeps its count.
			if (items.get(position) == null)
			{
				self.setVisibility(View.GONE);
				return self;
			}

			rowLayout = (LinearLayout) self.findViewById(ResourceIds.IdRes.linearLayoutListRowHolder);
			typeText = (TextView) self.findViewById(ResourceIds.IdRes.textViewType);
			numberText = (TextView) self.findViewById(ResourceIds.IdRes.textViewNumber);
			useNumberCheckBox = (CheckBox) self.findViewById(ResourceIds.IdRes.checkBoxUseNumber);
			callButton = (Button) self.findViewById(ResourceIds.IdRes.buttonCall);

			dividerLayout = (LinearLayout) self.findViewById(ResourceIds.IdRes.linearLayoutDivider);

			messageButton = (Button) self.findViewById(ResourceIds.IdRes.buttonMessage);
			contactImage = (ImageView) self.findViewById(ResourceIds.IdRes.imageViewContact);
			userImage = (ImageView) self.findViewById(ResourceIds.IdRes.imageViewUser);

			// Returning false consumes nothing, so the checkbox still handles the touch itself.
			OnTouchListener No_Event = new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return false;
				}
			};
			useNumberCheckBox.setOnTouchListener(No_Event);
			useNumberCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton checkItem, boolean isChecked)
				{
					// The entry already has this state, so nothing needs to change.
					if (items.get(position).isChecked() == isChecked)
					{
						return;
					}
					// Select the item(s) clicked
					for (int i = 0; i < items.size(); i++)
					{
						if (items.get(i) != null)
						{
							items.get(i).setChecked(false); // Reset any selected number as only one can be used
						}
					}
					items.get(position).setChecked(isChecked); // Toggle current selection
					updateMenuForEntry(items.get(position));
					// Rebuilds every row so backgrounds, checkboxes and highlights follow the new
					// flags.
					notifyDataSetChanged();
				}
			});
			callButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// When top-up is required, the balance is exactly 0 and the session is
					// activated, the screen closes and the top-up handler gets an empty message
					// instead of a call.
					if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) && (AccountData.account.getBalance() == 0) && (Session.isActivated()))
					{
						ViewContactActivity.this.finish();
						AppContext.topUpHandler.sendMessage(Message.obtain());
					}
					else
					{
						NumberEntry entry = items.get(position);
						callNumber(v, position, entry.getValue());
					}
				}
			});
			messageButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing) && (AccountData.account.getBalance() == 0) && (Session.isActivated()))
					{
						ViewContactActivity.this.finish();
						AppContext.topUpHandler.sendMessage(Message.obtain());
					}
					else
					{
						String number = items.get(position).getValue();
						AppContext.startAction(number, ActionType.MESSAGE, null, null);
					}
				}
			});

			NumberEntry entry = items.get(position);

			// updateRow may check this entry before the checkbox state is settled below.
			updateRow(entry);

			numberText.setText(entry.getValue());

			// For a system contact the label comes from the record whose first field equals
			// contactName: field 2 equal to this value means call, field 3 means message. E.g.
			// record Help:5:6:6 gives entries 5, 6, 6; the first 6 reads Call/Message and the next
			// slot is nulled, so the duplicate 6 renders hidden. A value in field 2 only hides the
			// message button, one in field 3 only hides the call button.
			if (isHorizonUser)
			{
				String system_contacts = AppContext.instance.getResources().getString(ResourceIds.StringRes.System_Contacts);
				String[] system_entries = system_contacts.split(";");
				for (String system_entry : system_entries)
				{
					String[] system_entry_data = system_entry.split(":");
					if ((system_entry_data.length > 0) && (system_entry_data[0] != null) && (!system_entry_data[0].isEmpty()))
					{
						if (system_entry_data[0].equals(contactName))
						{
							if ((system_entry_data.length > 2) && (system_entry_data[2] != null) && (!system_entry_data[2].isEmpty()) && (system_entry_data[2].equals(entry.getValue())))
							{
								if ((system_entry_data.length > 3) && (system_entry_data[3] != null) && (!system_entry_data[3].isEmpty()) && (system_entry_data[3].equals(entry.getValue())))
								{
									typeText.setText(getResources().getString(ResourceIds.StringRes.Text_Call) + "/" + getResources().getString(ResourceIds.StringRes.Text_Message));
									items.set(position + 1, null);
								}
								else
								{
									typeText.setText(getResources().getString(ResourceIds.StringRes.Text_Call));
									messageButton.setVisibility(View.GONE);
								}
							}
							else if ((system_entry_data.length > 3) && (system_entry_data[3] != null) && (!system_entry_data[3].isEmpty()) && (system_entry_data[3].equals(entry.getValue())))
							{
								typeText.setText(getResources().getString(ResourceIds.StringRes.Text_Message));
								callButton.setVisibility(View.GONE);
							}
						}
					}
				}
			}

			// A one-entry list always shows its box ticked, and through the listener that also
			// checks the entry; otherwise the box follows the entry's flag.
			if (items.size() == 1)
			{
				useNumberCheckBox.setChecked(true);
			}
			else
			{
				if (entry.isChecked())
				{
					useNumberCheckBox.setChecked(true);
				}
				else
				{
					useNumberCheckBox.setChecked(false);
				}
			}

			// Non-system contacts get the provider's type label; for system contacts the label set
			// above stays unless a later step replaces it.
			if (!isHorizonUser)
			{
				String label = getTypeLabel(entry.getType(), entry.getValue());
				onNumberChanged(position, entry.getValue());
				typeText.setText(label);
			}
			// Row clicks are ignored while a call is in progress.
			self.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!Session.isCallActive())
					{
						onRowClicked(v, position);
					}
				}
			});

			// Email rows replace the type label with the email text and hide the call button;
			// number rows of non-system contacts get the call button and message icon back.
			if (isEmail(entry.getValue()))
			{
				callButton.setVisibility(View.INVISIBLE);
				dividerLayout.setVisibility(View.GONE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_email);
				typeText.setText(emailText);
			}
			else if (!isHorizonUser)
			{
				callButton.setVisibility(View.VISIBLE);
				dividerLayout.setVisibility(View.GONE);
				messageButton.setBackgroundResource(ResourceIds.DrawableRes.button_contact_details_message);
			}

			// Outside restricted mode, a number Session.isHorizonUser accepts is labelled with
			// Session.horizonUserLabel in its own colour and shows the user icon; this replaces
			// any label set above.
			if ((!Session.restrictedMode) && (Session.isHorizonUser(entry.getValue())))
			{
				typeText.setTextColor(horizonUserColor);
				typeText.setText(Session.horizonUserLabel);
				userImage.setVisibility(View.VISIBLE);
			}
			else
			{
				typeText.setTextColor(lightGreyColor);
				userImage.setVisibility(View.INVISIBLE);
			}

			// While selectedNumber is unset, the first row drawn takes it, so it usually lands on
			// the top row, which refreshNumbersList fills with numbers Session.isHorizonUser
			// accepts first.
			if (Session.isHorizonUser(entry.getValue()) && (selectedNumber == null))
			{
				entry.setChecked(true);
				selectedNumber = entry.getValue();
			}

			if (selectedNumber == null)
			{
				entry.setChecked(true);
				selectedNumber = entry.getValue();
			}

			// While autoSelect is true, a later row whose number Session.isHorizonUser accepts
			// takes over from a selected number it does not accept.
			if ((autoSelect) && (selectedNumber != null) && (!Session.isHorizonUser(selectedNumber)) && (Session.isHorizonUser(entry.getValue())))
			{
				entry.setChecked(true);
				selectedNumber = entry.getValue();
			}

			// The comparison ignores letter case, so an address differing only in case still gets
			// the highlight.
			if (entry.getValue().equalsIgnoreCase(selectedNumber))
			{
				rowLayout.setBackgroundColor(highlightColor);
			}

			return self;
		}
	};

	/**
	 * Country-coded digits of each phone row, in provider order, passed to ContactLookupTask;
	 * slots whose conversion fails stay null, and the order is independent of entries.
	 */
	protected Long[] phoneNumbers = null;
	/**
	 * One flag per phone row, all false when onResume creates it; callNumber reads it by list
	 * position.
	 */
	boolean[] selectedFlags = null;
	/**
	 * Holds Session.isSystemContact's result for contactId; set in onResume before the list is
	 * built and read throughout the adapter.
	 */
	protected boolean isHorizonUser = false;

	protected float fromAngle = 0f;
	protected float toAngle = 360f * 5f;
	protected long duration = 1000;
	/**
	 * Five full turns (1800 degrees) about the button's centre, started on the refresh button in
	 * onCreate.
	 */
	protected RotateAnimation spinAnimation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * True until the user clicks a row; while true, getView may move the selection.
	 */
	protected boolean autoSelect = true;

	/**
	 * Bound to the main looper, so a Bitmap posted in msg.obj from any thread is drawn into the
	 * contact image of the latest instance, which must already have run onCreate.
	 */
	public static final Handler imageHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bitmap retrievedBitmap = (Bitmap) msg.obj;
			instance.contactImage.setImageBitmap(retrievedBitmap);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIn)
	{
		super.onActivityResult(requestCode, resultCode, dataIn);
		// Both a save and a cancel from the editor started with request 20001 rebuild the contacts
		// data; other result codes and request codes do nothing.
		if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) // Catch save and cancel
		{
			switch (requestCode)
			{
			case 20001: // Contact edit request
				RebuildContactsTask Execute = new RebuildContactsTask(true, true);
				Execute.Execute();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the base class already sees it while it runs.
		activityType = "N";
		super.onCreate(savedInstanceState);
		// Published before any view exists; imageHandler must not fire until contactImage is bound
		// below.
		instance = this;
		setContentView(ResourceIds.LayoutRes.viewcontact);

		if (getResources().getBoolean(ResourceIds.BoolRes.portrait_only))
		{
			// A portrait_only resource lets a device configuration lock orientation without code
			// changes.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		lightGreyColor = getResources().getColor(ResourceIds.ColorRes.LightGreyText);
		blackColor = getResources().getColor(ResourceIds.ColorRes.Black);
		statusGreenColor = getResources().getColor(ResourceIds.ColorRes.StatusGreen);
		statusPurpleColor = getResources().getColor(ResourceIds.ColorRes.StatusPurple);
		horizonUserColor = getResources().getColor(ResourceIds.ColorRes.ContactViewHorizonUser);
		highlightColor = getResources().getColor(ResourceIds.ColorRes.ContactViewHighlight);
		overlayColor = getResources().getColor(ResourceIds.ColorRes.ContactOverlayColor);

		onlineText = getResources().getString(ResourceIds.StringRes.Text_Online);
		offlineText = getResources().getString(ResourceIds.StringRes.Text_Offline);
		inviteText = getResources().getString(ResourceIds.StringRes.Text_Invite);
		smsInviteText = getResources().getString(ResourceIds.StringRes.Text_SMSInvite);
		emailText = getResources().getString(ResourceIds.StringRes.Text_Email);

		checkStatusLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.relativeLayoutButtonCheckStatus);
		refreshStatusLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutRefreshStatus);
		refreshStatusButton = (Button) findViewById(ResourceIds.IdRes.buttonRefreshStatus);
		// Spins at once; ContactLookupTask later replaces this animation with its own and clears
		// it when results arrive.
		refreshStatusButton.startAnimation(spinAnimation);

		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		callButton = (Button) findViewById(ResourceIds.IdRes.buttonCall);
		editButton = (Button) findViewById(ResourceIds.IdRes.buttonEdit);
		favouriteButton = (Button) findViewById(ResourceIds.IdRes.buttonFavourite);
		nameView = (TextView) findViewById(ResourceIds.IdRes.textViewName);
		socialStatusView = (TextView) findViewById(ResourceIds.IdRes.textViewUserSocialStatus);
		lastSeenView = (TextView) findViewById(ResourceIds.IdRes.textViewLastSeen);
		lastSeenLabelView = (TextView) findViewById(ResourceIds.IdRes.textViewLastSeenLabel);
		statusLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutStatus);
		numbersList = (ListView) findViewById(ResourceIds.IdRes.listViewNumbers);

		if (defaultAvatar == null)
		{
			// Decoded and rounded only once for the whole process, then shared by every instance.
			defaultAvatar = Session.roundBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.default_avatar));
		}

		viewContactLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.relativeLayoutViewContact);
		contactImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewContact);
		profileBackground = (ImageView) findViewById(ResourceIds.IdRes.imageViewProfilePictureBackground);
		profileOverlay = (ImageView) findViewById(ResourceIds.IdRes.imageViewProfilePictureBackgroundOverlay);
		contactImage.setImageBitmap(defaultAvatar);

		floatingMenuLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutFloatingMenu);
		final View contentView = findViewById(android.R.id.content);

		floatingMenu = new FloatingMenuLayout(ViewContactActivity.this, contentView, floatingMenuLayout);

		floatingMenu.setButtonsVisible(true, true, true, true, true, false, false, true, false);
		floatingMenuLayout.setVisibility(View.GONE);

		inviteLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutInvite);
		transferCreditLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutTransferCredit);
		transferCreditButton = (Button) findViewById(ResourceIds.IdRes.buttonTransferCredit);
		inviteButton = (Button) findViewById(ResourceIds.IdRes.buttonInvite);

		// The transfer panel stays hidden unless the account allows transfers, the feature is on
		// and the session has not disabled them; onResume may change it again.
		if ((!AccountData.account.transferEnabled) || (!AccountData.account.isFeatureEnabled(MessageType.CreditTransfer.getCode())) || (Session.transferDisabled))
		{
			transferCreditLayout.setVisibility(View.GONE);
		}
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewContactActivity.this.finish();
			}
		});

		nameView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// Final copy so the anonymous listeners below can pass this activity to AppContext.
		final ViewContactActivity activity = ViewContactActivity.this;

		// Message is the one floating action that accepts an email address; each action below
		// rejects empty input and addresses with the same toast, and every successful action
		// finishes this screen.
		floatingMenu.getMessageButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.MESSAGE, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getSmsButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.SMS, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getVoicemailButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.VOICEMAIL, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getCameraButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.TAKE_PICTURE, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getVideoButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.TAKE_VIDEO, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getGalleryButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					List<MenuItem2> options = new ArrayList<MenuItem2>();
					options.add(new MenuItem2(Strings.Text_Camera, ResourceIds.DrawableRes.menu_camera));
					options.add(new MenuItem2(Strings.Text_Video, ResourceIds.DrawableRes.menu_video));
					OnItemClickListener listener = new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> menuParent, View menuView, int index, long menuId)
						{
							// Index 0 picks a picture and 1 a video; any choice hides the popup
							// and closes this screen.
							if (index == 0)
							{
								AppContext.startAction(number, ActionType.SELECT_PICTURE, null, null);
							}
							else if (index == 1)
							{
								AppContext.startAction(number, ActionType.SELECT_VIDEO, null, null);
							}
							floatingMenu.hidePopup();
							ViewContactActivity.this.finish();
						}
					};
					floatingMenu.togglePopup(ViewContactActivity.this, ResourceIds.IdRes.buttonOptionGallery, options, listener, 3);

				}
			}
		});
		floatingMenu.getLocationButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					AppContext.startAction(number, ActionType.GET_LOCATION, null, null);
					ViewContactActivity.this.finish();
				}
			}
		});
		floatingMenu.getSendFileButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String number = getSelectedNumber();
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					List<MenuItem2> options = new ArrayList<MenuItem2>();
					options.add(new MenuItem2(Strings.Text_Camera, ResourceIds.DrawableRes.menu_camera));
					options.add(new MenuItem2(Strings.Text_Video, ResourceIds.DrawableRes.menu_video));
					options.add(new MenuItem2(Strings.Text_File, ResourceIds.DrawableRes.menu_attach));
					options.add(new MenuItem2(Strings.Text_Location, ResourceIds.DrawableRes.menu_location));
					OnItemClickListener listener = new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> menuParent, View menuView, int index, long menuId)
						{
							// Indices follow the order options were added: 0 picture, 1 video, 2
							// file, 3 location.
							if (index == 0)
							{
								AppContext.startAction(number, ActionType.SELECT_PICTURE, null, null);
							}
							else if (index == 1)
							{
								AppContext.startAction(number, ActionType.SELECT_VIDEO, null, null);
							}
							else if (index == 2)
							{
								AppContext.startAction(number, ActionType.SELECT_FILE, null, null);
							}
							else if (index == 3)
							{
								AppContext.startAction(number, ActionType.GET_LOCATION, null, null);
							}
							floatingMenu.hidePopup();
							ViewContactActivity.this.finish();
						}
					};
					floatingMenu.togglePopup(ViewContactActivity.this, ResourceIds.IdRes.buttonOptionSendFile, options, listener, 4);
				}
			}
		});

		transferCreditButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String number;
				// The remembered selectedNumber wins over the checked row; getSelectedNumber is
				// only a fallback and may show its own toast before the one below.
				if (selectedNumber != null)
				{
					number = selectedNumber;
				}
				else
				{
					number = getSelectedNumber();
				}
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					showTransferDialog(number);
				}
			}
		});

		inviteButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String number;
				if (selectedNumber != null)
				{
					number = selectedNumber;
				}
				else
				{
					number = getSelectedNumber();
				}
				if (StringUtils.isNullOrEmpty(number) || isEmail(number))
				{
					AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
				}
				else
				{
					showInviteDialog(number);
				}
			}
		});

		if (!Settings2.isEnabled(SettingKey.InvitesAllowed))
		{
			inviteLayout.setVisibility(View.GONE);
		}

		// Setting a listener makes the content view clickable, so taps on empty space stop here.
		contentView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		checkStatusLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both status controls start a new lookup with the current phoneNumbers, which
				// onResume fills.
				ContactLookupTask Execute = new ContactLookupTask(phoneNumbers);
				Execute.Execute();
			}
		});

		refreshStatusButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ContactLookupTask Execute = new ContactLookupTask(phoneNumbers);
				Execute.Execute();
			}
		});

		favouriteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFavourite();
				ContactsFragment.refreshSearch();
			}
		});

		callButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the row buttons, this top-up branch leaves the screen open; a valid
				// number is called without the missed-callback notification.
				if ((Settings2.isEnabled(SettingKey.MustTopUpBeforeUsing)) && (AccountData.account.getBalance() == 0) && (Session.isActivated()))
				{
					AppContext.topUpHandler.sendMessage(Message.obtain());
				}
				else
				{
					String number = getSelectedNumber();
					if (StringUtils.isNullOrEmpty(number) || isEmail(number))
					{
						AppContext.showToast(activity, ResourceIds.StringRes.Text_Please_Select_A_Number);
					}
					else
					{
						AppContext.placeCall(activity, number, false);
						ViewContactActivity.this.finish();
					}
				}
			}
		});

		editButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long contactLongId = 0L;
				try
				{
					// A null or non-numeric id only logs and leaves the screen as it is.
					contactLongId = Long.parseLong(contactId);
				}
				catch (Exception e)
				{
					Session.logError(TAG, "Invalid contactId", e);
					return;
				}
				Intent contactIntent = new Intent(Intent.ACTION_EDIT);
				contactIntent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactLongId));
				if (AppContext.canHandleIntent(contactIntent))
				{
					// Request code 20001 is what onActivityResult matches to rebuild contacts
					// after editing.
					startActivityForResult(contactIntent, 20001);
				}
			}
		});

		FloatingMenuHelper.attach(contentView, floatingMenu, true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Extras are read on every resume, so a new intent delivered with extras switches the
		// contact shown.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String tempId = extras.getString("ARG_CONTACT_ID");
			String tempName = extras.getString("ARG_CONTACT_NAME");

			contactId = tempId;
			contactName = tempName;
		}

		favourite = getStarred();
		updateFavouriteIcon();

		nameView.setText(contactName);

		socialStatusView.setText("This is the social Status");

		if (statusText == null)
		{
			socialStatusView.setText(Session.getStatusText(contactId));
		}

		long longId = 0;
		try
		{
			// A missing or non-numeric id stops here, leaving the list and panels as they were.
			longId = Long.parseLong(contactId);
			isHorizonUser = Session.isSystemContact(Long.parseLong(contactId));
		}
		catch (NumberFormatException e)
		{
			Session.logError(TAG, "Invalid ContactID", e);
			return;
		}

		// Entries are rebuilt from scratch on every resume.
		entries = new ArrayList<NumberEntry>();
		boolean gotHorizonPicture = false;

		// System contacts get the customer_service_avatar drawable and a fixed label instead of
		// last seen; their entries come from the System_Contacts string, split into records on ';'
		// and fields on ':', with field 0 the name and fields 1 to 3 added as entries of type 1, 2
		// and 3 when non-empty.
		if (isHorizonUser)
		{
			Bitmap avatar = Session.roundBitmap(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.customer_service_avatar));
			contactImage.setImageBitmap(avatar);
			gotHorizonPicture = true;

			lastSeenLabelView.setText(getString(ResourceIds.StringRes.System_Contact_Online_String));

			lastSeenView.setVisibility(View.INVISIBLE);

			String system_contacts = AppContext.instance.getResources().getString(ResourceIds.StringRes.System_Contacts);
			String[] system_entries = system_contacts.split(";");
			for (String system_entry : system_entries)
			{
				String[] system_entry_data = system_entry.split(":");
				if ((system_entry_data.length > 0) && (system_entry_data[0] != null) && (!system_entry_data[0].isEmpty()))
				{
					if (system_entry_data[0].equals(contactName))
					{
						if ((system_entry_data.length > 1) && (system_entry_data[1] != null) && (!system_entry_data[1].isEmpty()))
						{
							entries.add(new NumberEntry(String.valueOf(1), system_entry_data[1]));
						}
						if ((system_entry_data.length > 2) && (system_entry_data[2] != null) && (!system_entry_data[2].isEmpty()))
						{
							entries.add(new NumberEntry(String.valueOf(2), system_entry_data[2]));
						}
						if ((system_entry_data.length > 3) && (system_entry_data[3] != null) && (!system_entry_data[3].isEmpty()))
						{
							entries.add(new NumberEntry(String.valueOf(3), system_entry_data[3]));
						}
					}
					// Checked after each non-empty record: when exactly one entry has been
					// collected, it is acted on at once and the screen finishes, type 2 placing a
					// call and types 1 and 3 opening the message action. E.g. record Help::6 for
					// contact Help yields only (2, "6") and calls 6.
					if (entries.size() == 1)
					{
						switch (Integer.valueOf(entries.get(0).getType()))
						{
						case 1:
							String phoneNumber = entries.get(0).getValue();
							AppContext.launchAction(AppContext.instance, phoneNumber, ActionType.MESSAGE, null, null);
							finish();
							return;
						case 2:
							phoneNumber = entries.get(0).getValue();
							AppContext.placeCall(this, phoneNumber, false);
							finish();
							return;
						case 3:
							phoneNumber = entries.get(0).getValue();
							AppContext.launchAction(AppContext.instance, phoneNumber, ActionType.MESSAGE, null, null);
							finish();
							return;
						default:
							break;
						}
					}
				}
			}
		}

		ContentResolver cr = getContentResolver();
		// Phone rows for this contact; the cursor count fixes the size of phoneNumbers.
		Cursor cursorNumbers = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
		int phoneCount = cursorNumbers == null ? 0 : cursorNumbers.getCount();
		if (phoneCount > 0)
		{
			phoneNumbers = new Long[cursorNumbers.getCount()];

			int i = 0;
			while ((cursorNumbers != null) && (cursorNumbers.moveToNext()))
			{
				String phoneType = cursorNumbers.getString(cursorNumbers.getColumnIndex(Phone.TYPE));
				String phoneNumber = cursorNumbers.getString(cursorNumbers.getColumnIndex(Phone.NUMBER));

				// Until a picture is found, each number is tried in turn: its digits as a
				// profile-picture id, then its normalized digits, then the contact photo keyed by
				// contact id and digits. Digits that fail to parse land in the catch and only log.
				if (!gotHorizonPicture && StringUtils.isNotEmpty(phoneNumber))
				{
					Bitmap avatar = null;
					try
					{
						long bId = Long.parseLong(Session.digitsOnly(phoneNumber));
						avatar = Session.loadProfilePicture(this, bId);

						if (avatar == null)
						{
							bId = Long.parseLong(Session.digitsOnly(Session.normalizeNumber(phoneNumber)));
							avatar = Session.loadProfilePicture(this, bId);
						}
						if (avatar == null)
						{
							bId = Long.parseLong(Session.digitsOnly(phoneNumber));
							avatar = Session.loadContactPicture(this, longId, false, false, bId);
						}
					}
					catch (Exception e)
					{
						Session.logDebug(TAG, "Error loading picture for " + Session.digitsOnly(phoneNumber));
					}
					if (avatar != null)
					{
						Bitmap roundedAvatar = Session.roundBitmap(avatar);
						contactImage.setImageBitmap(roundedAvatar);

						Bitmap blurredAvatar = Session.blurBitmap(this, avatar);
						profileBackground.setImageBitmap(blurredAvatar);

						if (Build.VERSION.SDK_INT < 19)
						{
							profileOverlay.setAlpha(0.85f);
						}
						else
						{
							profileOverlay.setAlpha(0.5f);
						}

						gotHorizonPicture = true;
					}
					else
					{
						// The letter avatar from the name is shown, but gotHorizonPicture stays
						// false, so a later number can still supply a real photo.
						contactImage.setImageBitmap(Session.createLetterAvatar(contactName));
					}
				}

				// A number is skipped when an existing entry contains it once spaces are removed,
				// system-contact values included; e.g. with +1 555 0100 stored as +15550100, a
				// later row 555 0100 is dropped.
				if (entries.size() > 0)
				{
					boolean addNumber = true;
					for (int i1 = 0; i1 < entries.size(); i1++)
					{
						if (entries.get(i1).getValue().contains(phoneNumber.replace(" ", "")))
						{
							addNumber = false;
						}
					}
					if (addNumber) // Number isn't already in the list
					{
						entries.add(new NumberEntry(phoneType, phoneNumber.replace(" ", "")));
					}
				}
				else
				{
					entries.add(new NumberEntry(phoneType, phoneNumber.replace(" ", "")));
				}

				try
				{
					// i advances only after a successful parse, so each failure leaves a null slot
					// at the end of phoneNumbers.
					String phoneNumberWithCountryCode = AccountData.numberFormat.addCountryCode(phoneNumber);
					Long phoneNumberInt = Long.parseLong(Session.digitsOnly(phoneNumberWithCountryCode));
					String phoneNumberString = String.valueOf(phoneNumberInt);

					long userId = Session.toUserId(phoneNumberInt);
					phoneNumberString = String.valueOf(userId);
					phoneNumberString = AccountData.numberFormat.format(phoneNumberString);
					if (phoneNumberString != null)
					{
						if (phoneNumberString.startsWith("00"))
						{
							phoneNumberString.replaceFirst("00", "");
						}
					}

					phoneNumbers[i++] = phoneNumberInt;
				}
				catch (Exception e)
				{
					Session.logError(TAG, "Number: " + phoneNumber, e);
				}
			}

			if (phoneNumbers.length > 0)
			{
				// Values of all entries so far, system-contact ones included, in list order.
				String[] numbers = new String[entries.size()];
				for (int i1 = 0; i1 < entries.size(); i1++) // So it can be passed to isOnline() and updateLastSeen()
				{
					numbers[i1] = entries.get(i1).getValue();
				}
				// Sized like phoneNumbers with every slot false, so callNumber requests the
				// missed-callback notification by default.
				selectedFlags = new boolean[phoneNumbers.length];
				updateLastSeen(numbers);
				boolean online = isOnline(numbers);
				setRefreshing(online);

				// With a number Session.isHorizonUser accepts, the transfer panel follows the
				// account's transfer flag; without one it is hidden. The invite panel follows
				// InvitesAllowed either way.
				if (hasHorizonUser())
				{
					if (AccountData.account.transferEnabled)
					{
						transferCreditLayout.setVisibility(View.VISIBLE);
					}
					if (!Settings2.isEnabled(SettingKey.InvitesAllowed))
					{
						inviteLayout.setVisibility(View.GONE);
					}
					else
					{
						inviteLayout.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					transferCreditLayout.setVisibility(View.GONE);
					if (!Settings2.isEnabled(SettingKey.InvitesAllowed))
					{
						inviteLayout.setVisibility(View.GONE);
					}
					else
					{
						inviteLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				transferCreditLayout.setVisibility(View.GONE);
				inviteLayout.setVisibility(View.GONE);
			}
		}
		// Closed only here, after every row has been read.
		if ((cursorNumbers != null) && (!cursorNumbers.isClosed()))
		{
			cursorNumbers.close();
		}

		int emailCount = 0;

		// Email rows are added only when the account has the EmailTo feature, after all phone
		// rows.
		if (AccountData.account.isFeatureEnabled(MessageType.EmailTo.getCode()))
		{
			Cursor cursorEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
			emailCount = cursorEmail == null ? 0 : cursorEmail.getCount();
			if (emailCount > 0)
			{
				while (cursorEmail.moveToNext())
				{
					try
					{
						String emailType = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						String emailAddress = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						entries.add(new NumberEntry(emailType, emailAddress));

						// The first address stands in for a missing photo: the blurred background
						// is hidden and a letter avatar is drawn from the address.
						if (!gotHorizonPicture)
						{
							profileBackground.setVisibility(View.GONE);
							contactImage.setImageBitmap(Session.createLetterAvatar(emailAddress));
							gotHorizonPicture = true;
						}
					}
					catch (Exception e)
					{
						Session.logError(TAG, "Error reading email address details", e);
					}
				}
			}
			if ((cursorEmail != null) && (!cursorEmail.isClosed()))
			{
				cursorEmail.close();
			}
		}

		// The status lookup starts on every resume, after phoneNumbers is set for this contact.
		ContactLookupTask Execute = new ContactLookupTask(phoneNumbers);
		Execute.Execute();

		// The list is rebuilt only when something was found; otherwise any earlier adapter stays
		// on the list.
		if ((phoneCount > 0) || (emailCount > 0) || isHorizonUser)
		{
			refreshNumbersList();
		}

		// Runs last so the restricted-mode rules override the panel visibility set above.
		updateCreditLayout();

		if (!Settings2.isEnabled(SettingKey.AllowHighBandwidthContent))
		{
			socialStatusView.setVisibility(View.INVISIBLE);
		}
	}

	public void clearSelection()
	{
		// Unchecks every entry, skipping null slots; entries must already be built.
		for (NumberEntry entry : entries)
		{
			if (entry != null)
			{
				entry.setChecked(false);
			}
		}
	}

	protected void refreshNumbersList()
	{
		if (entries != null)
		{
			int lastHorizonUserPosition = 0;

			// Swaps each number Session.isHorizonUser accepts to the front; e.g. [A, B*, C, D*]
			// becomes [B*, A, C, D*] and then [B*, D*, C, A], so the other entries may change
			// order.
			for (int i = 0; i < entries.size(); i++) // Move any Horizon users to the top of the list
			{
				if (Session.isHorizonUser(entries.get(i).getValue()))
				{
					NumberEntry temp = entries.get(i);
					entries.set(i, entries.get(lastHorizonUserPosition));
					entries.set(lastHorizonUserPosition, temp);
					lastHorizonUserPosition++;
				}
			}

			// A new adapter over the same entries list replaces the static one and is handed to
			// the list.
			adapter = new ContactNumberAdapter(ViewContactActivity.this, ResourceIds.LayoutRes.viewcontact, entries);
			numbersList.setAdapter(adapter);
		}
	}

	/**
	 * Online-status lookup for the contact's numbers on top of ShareOnlineStatusTask; spins the
	 * refresh button while running and applies the long[] it returns.
	 */
	public class ContactLookupTask extends ShareOnlineStatusTask
	{
		protected float fromAngle = 0f;
		protected float toAngle = 360f * 5f;
		/**
		 * Its own three-second spin, repeated until processResults clears it.
		 */
		protected long duration = 3000;
		protected RotateAnimation spinAnimation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		public ContactLookupTask(Long... phoneNumbers)
		{
			super(phoneNumbers);
			spinAnimation.setDuration(duration);
			spinAnimation.setRepeatCount(Animation.INFINITE);
		}

		protected void processResults(long[] results)
		{
			// The base class's onPostExecute still runs first with the results.
			super.onPostExecute(results);

			// Every check is dropped so the redraw at the end re-runs getView's auto-selection.
			clearSelection();

			boolean isOnline = false;
			if (results != null)
			{
				String userId = null;
				for (int i = 0; i < results.length; i++)
				{
					// Each result is read as a user id; a positive value marks both that id and
					// its formatted phone number online and refreshes last seen for each, while
					// zero or less sets offline only on the keys Session.isHorizonUser accepts.
					userId = String.valueOf(results[i]);

					String formattedPhoneNumber = AccountData.numberFormat.format(String.valueOf(Session.toPhoneNumber(results[i])));
					if (results[i] > 0)
					{
						Session.setOnlineStatus(userId, 1);
						updateLastSeen(new String[] { userId });
						Session.setOnlineStatus(formattedPhoneNumber, 1);
						updateLastSeen(new String[] { formattedPhoneNumber });
						isOnline = true;
					}
					else
					{
						if (Session.isHorizonUser(userId))
						{
							Session.setOnlineStatus(userId, 0);
						}
						if (Session.isHorizonUser(formattedPhoneNumber))
						{
							Session.setOnlineStatus(formattedPhoneNumber, 0);
						}
					}
					// Result i is paired with entries[i] purely by position to refresh that
					// entry's status.
					if ((entries != null) && (i < entries.size()) && (entries.get(i) != null))
					{
						Session.refreshStatus(entries.get(i).getValue());
					}
				}
			}
			// Stops the spin and passes on whether any result was positive.
			refreshStatusButton.clearAnimation();
			setRefreshing(isOnline);

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The task's result is expected to be a long[]; the cast sends it to processResults.
			processResults((long[]) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Replaces the activity's own spin on the button with this task's endless one.
			refreshStatusButton.startAnimation(spinAnimation);
		}
	};
}
