package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.notifications.UserNotification;
import com.peltadex.android.horizoncall.support.PatchedExpandableListView;
import com.peltadex.android.horizoncall.support.RecentCallsAdapter;

/**
 * A fragment for displaying the user's recent calls.
 */
public class RecentsFragment extends Fragment {
	public static final int Tag = 10001;
	private final static String logTag = RecentsFragment.class.getName();
	private final static int maxEntries = 100;
	// Singleton for this class
	private static RecentsFragment recentsFragment;
	// The expandable listview for the recent calls
	private static PatchedExpandableListView expandableListViewRecents;
	// Adapter to handle the recent calls for the list view
	private static RecentCallsAdapter recentCallsAdapter;
	// Layout holding the filter
	protected static LinearLayout linearLayoutFilter;
	// Edit field for filtering
	protected static EditText editTextFilter;
	// Button to clear the filter
	protected static Button buttonClearSearch;
	// Cursor used to populate the expandable listview
	private static Cursor recentCallsByNumberCursor = null;
	// Call type constraint used when filtering recents call.  Blank by default
	protected static String CallTypeConstraint = "";
	public static Drawable defaultContact;

	// interface to allow anyone using this fragment to be able to call a refresh method
	public interface RefreshListener {
		public void Refresh();
	}

	protected RefreshListener refreshListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement RefreshListener. The cast failure is rethrown with
			// a message naming the activity.
			refreshListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RefreshListener");
		}
	}

	// conversion
	public int GetPixelsFromDips(float dips) {
		final float scale = getResources().getDisplayMetrics().density;
		// Multiplies by density and adds 0.5 so the int cast rounds to nearest. For example, 15 at
		// density 1.5 gives 22.5 + 0.5 = 23.
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		android.view.View theView = inflater.inflate(R.layout.recents,
				container, false);
		recentsFragment = this;
		Text_Delete_Recent_Call = getResources().getString(
				R.string.Text_Delete_Recent_Call);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Free = getResources().getString(R.string.Text_FREE);
		Text_Erase_Call_History = getResources().getString(
				R.string.Text_Erase_Call_History);
		expandableListViewRecents = (PatchedExpandableListView) theView
				.findViewById(R.id.expandableListViewRecents);

		// Indent x dips from the right edge to ensure the group indicator is
		// right-aligned
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		// setIndicatorBoundsRelative only exists from API 18. Both branches reserve the last 15
		// dips of the screen width for the group indicator.
		if (Build.VERSION.SDK_INT < 18) {
			expandableListViewRecents.setIndicatorBounds(screenWidth
					- GetPixelsFromDips(15), screenWidth - GetPixelsFromDips(0));
		} else {
			expandableListViewRecents.setIndicatorBoundsRelative(screenWidth
					- GetPixelsFromDips(15), screenWidth - GetPixelsFromDips(0));
		}

		MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(
				R.string.Text_Add_To_Contacts);
		MENU_ITEM_DELETE = getResources().getString(R.string.Text_Delete);

		defaultContact = getResources().getDrawable(R.drawable.default_avatar);

		linearLayoutFilter = (LinearLayout) theView
				.findViewById(R.id.linearLayoutFilter);
		// The filter bar hides itself whenever it loses focus.
		linearLayoutFilter
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							linearLayoutFilter.setVisibility(View.GONE);
						}
					}
				});
		editTextFilter = (EditText) theView.findViewById(R.id.editTextFilter);
		// Numeric keyboard. The signed flag also allows a leading minus sign.
		editTextFilter.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);

		// Method called when user enters a letter into the search
		editTextFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String filter = s.toString();
				// Every keystroke runs a new query and replaces the adapter.
				FilterRecents(filter);
			}
		});

		buttonClearSearch = (Button) theView
				.findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text goes through the TextWatcher, which reloads the list with an
				// empty number pattern.
				editTextFilter.setText("");
			}
		});
		return theView;
	}

	// Context menu options
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	public static String MENU_ITEM_DELETE;

	// Context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.expandableListViewRecents) {
			String[] menuItems = new String[] { MENU_ITEM_ADD_TO_CONTACTS,
					MENU_ITEM_DELETE };
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	// Responds to context item menu selections
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// Titles are matched by reference against the String objects given to menu.add in
		// onCreateContextMenu, so both sides must come from the MENU_ITEM_* fields set in
		// onCreateView.
		if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS) {
			// Add call to contact.
			View view = info.targetView;
			TextView textViewPhoneNumber = (TextView) view
					.findViewById(R.id.textViewPhoneNumber);
			String phoneNumber = textViewPhoneNumber.getText().toString();
			SaveContact(phoneNumber);
		} else if (item.getTitle() == MENU_ITEM_DELETE) {
			// Delete item
			Session.DeleteCallFromDb(String.valueOf(info.id));
			UpdateScreen();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Session.logMessage(logTag, "RecentsFragment onResume() called.");

		GetRecentsByType();
		UserNotification.ClearNotificationsByType(this.getActivity(), 10);
		UserNotification.ResetMissedCalls();
		// UpdateScreen calls GetRecentsByType again, so the query runs a second time here.
		UpdateScreen();
	}

	@Override
	public void onPause() {
		// Focus and keyboard are released, then the cursor and database are closed before
		// super.onPause. The adapter keeps the closed cursor until onResume queries again.
		editTextFilter.clearFocus();
		getActivity().getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		HideKeyboard();
		CloseDb();
		super.onPause();
	}

	// Filters recent calls with the search phrase by using the number
	protected void FilterRecents(String phrase) {
		GetRecentsByNumber(phrase);
	}

	public void SaveContact(String phoneNumber) {
		Session.contactsChanged = true;
		String label = "phone";
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(label, phoneNumber);
		startActivityForResult(intent, Session.PICK_CONTACT_CODE);
	}

	public static boolean IsSearchVisible() {
		// This is false until onCreateView has set the filter layout.
		return ((linearLayoutFilter != null) && (linearLayoutFilter
				.getVisibility() != View.GONE));
	}

	// Show the default soft keyboard
	protected static void ShowKeyboard() {
		if (editTextFilter != null) {
			// The keyboard service comes from MessageConversationsFragment.activity. Only
			// editTextFilter is null-checked.
			InputMethodManager imm = (InputMethodManager) MessageConversationsFragment.activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(
					editTextFilter.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);
		}
	}

	// Hides the soft keyboard
	protected static void HideKeyboard() {
		if (editTextFilter != null) {
			InputMethodManager imm = (InputMethodManager) MessageConversationsFragment.activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextFilter.getWindowToken(),
					0);
		}
	}

	// Shows the search
	public static void ToggleShowSearch() {
		if (!IsSearchVisible()) {
			MainActivity.HideDialpadIfVisible();
			MainActivity.HideIconsDuringSearch();
			if (MainActivity.IsUserOptionsVisible()) // Hide User Options if
														// visible
				MainActivity.HideUserOptions();

			linearLayoutFilter.startAnimation(MainActivity.AnimShowSearch);
			linearLayoutFilter.setVisibility(View.VISIBLE);
			editTextFilter.requestFocus();
			ShowKeyboard();
		} else {
			linearLayoutFilter.startAnimation(MainActivity.AnimHideSearch);
			linearLayoutFilter.setVisibility(View.GONE);
			// Like the clear button, this fires onTextChanged and reloads by number, dropping the
			// call type constraint until the next UpdateScreen.
			editTextFilter.setText("");
			HideKeyboard();
			MainActivity.ShowIconsAfterSearch();
		}
	}

	// checks login, call credit and country code before placing the call
	public void MakeCall(String numberDialed) {
		if (!Session.IsLoggedIn()) {
			MainActivity.ShowMessageError(this, MainActivity.Error_Login);
		} else {
			if (ServerHub.userInfo.IsOutOfCallCredit() == true) {
				MainActivity
						.ShowMessageError(AppStrings.Error_Out_Of_Credit);
			} else {
				// PromptForCountryCode returns true when it showed the prompt, so the call is only
				// placed directly when a country code is already stored.
				if (PromptForCountryCode(numberDialed) == false) {
					MainActivity.CreateCall(MainActivity.getInstance(),
							numberDialed, true);
				}
			}
		}
	}

	// asks for a country code if none is set; returns true if the user was prompted
	private static boolean PromptForCountryCode(String numberDialed) {
		boolean returnValue = true;
		int countryCode = Preferences.getInt(Preference.CountryCode);
		// A stored country code of 0 means none is set. The dialed number is stored on
		// ServerHub.callDetails before returning.
		if (countryCode == 0) {
			MainActivity.ShowMessageAskForCountryCode(
					MainActivity.getInstance(), 1);
			ServerHub.callDetails.SetPhoneNumber(numberDialed);
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	// creates a cursor containing the call type that's being viewed (all or missed)
	public static void GetRecentsByType() {
		try {
			// recentsFragment is only set in onCreateView, so before that this does nothing.
			if (recentsFragment != null) {
				// LIKE with % on both sides matches any Type containing the constraint, so the
				// blank default matches every row and "Missed" matches any type containing that
				// word.
				String[] args = new String[] { "%" + CallTypeConstraint + "%" };
				recentsFragment.CloseDb();
				db = new AppDb();
				recentCallsByNumberCursor = db
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM "
										+ "Recent_Calls"
										+ " WHERE Type LIKE ? "
										+ "ORDER BY Date DESC"
										+ " LIMIT "
										+ maxEntries, args);

				// Populate the list of recent calls using the call numbers
				recentCallsAdapter = new RecentCallsAdapter(recentsFragment,
						recentsFragment.getActivity(), recentCallsByNumberCursor);
				expandableListViewRecents.setAdapter(recentCallsAdapter);
				expandableListViewRecents
						.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							// Each listener keeps its own previousGroup, starting at -1, so
							// expanding a group collapses the one expanded before it and at most
							// one stays open.
							int previousGroup = -1;

							@Override
							public void onGroupExpand(int groupPosition) {
								if (previousGroup != groupPosition) {
									expandableListViewRecents
											.collapseGroup(previousGroup);
								}
								previousGroup = groupPosition;
							}
						});
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error contacting Db", ex);
		}
	}

	// creates a cursor containing the recent calls whose number matches the given number
	protected void GetRecentsByNumber(String number) {
		try {
			// The number goes in as a bound argument, but any % or _ typed into it still acts as a
			// LIKE wildcard. An empty filter becomes "%%" and matches every number. This query
			// ignores CallTypeConstraint.
			String[] args = new String[] { "%" + number + "%" };
			CloseDb();
			db = new AppDb();
			recentCallsByNumberCursor = db
					.getReadableDatabase()
					.rawQuery(
							"SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM "
									+ "Recent_Calls"
									+ " WHERE Number LIKE ? " + "ORDER BY Date DESC"
									+ " LIMIT " + maxEntries, args);

			// Populate the list of recent calls using the call numbers
			recentCallsAdapter = new RecentCallsAdapter(this, this.getActivity(),
					recentCallsByNumberCursor);
			expandableListViewRecents.setAdapter(recentCallsAdapter);
			expandableListViewRecents
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						int previousGroup = -1;

						@Override
						public void onGroupExpand(int groupPosition) {
							if (previousGroup != groupPosition) {
								expandableListViewRecents
										.collapseGroup(previousGroup);
							}
							previousGroup = groupPosition;
						}
					});
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error contacting Db", ex);
		}
	}

	private static AppDb db = null;

	public static void UpdateScreen() {
		try {
			// The null check skips the reload before the view exists. An exception from a missing
			// adapter is caught and logged.
			if (expandableListViewRecents != null) {
				GetRecentsByType();
				recentCallsAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	// Text for dialog interface
	public static String Text_Delete_Recent_Call;
	public static String Text_Cancel;
	public static String Text_Free;
	public static String Text_Erase_Call_History;

	public void ClearLogs(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Text_Erase_Call_History)
				.setPositiveButton(MainActivity.Text_Yes, clearLogClickListener)
				.setNegativeButton(MainActivity.Text_No, clearLogClickListener)
				.show();
	}

	// Dismiss dialog and perform action depending on the button pressed
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				CloseDb();
				db = new AppDb();
				// A null where clause deletes every row in Recent_Calls.
				db.getWritableDatabase().delete("Recent_Calls", null,
						null);
				GetRecentsByType();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	public void CloseDb() {
		if ((recentCallsByNumberCursor != null)
				&& !recentCallsByNumberCursor.isClosed()) {
			recentCallsByNumberCursor.close();
			// Both fields are nulled so a repeated CloseDb is a no-op.
			recentCallsByNumberCursor = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}

	// Show the missed calls
	public void ShowMissed() {
		// Matched as a substring of Type by the LIKE in GetRecentsByType.
		CallTypeConstraint = "Missed";
		UpdateScreen();
	}

	// Show all calls
	public void ShowAll() {
		// Blank matches every type.
		CallTypeConstraint = "";
		UpdateScreen();
	}
	
	public boolean ShowMessageWithOk(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// since the message can be long I will create a custom view TextView with gravity and apply this to the builder.
		// gravity can't be applied to any of the methods we use to show a message in a builder.

		TextView tv = new TextView(getActivity());
		tv.setText(message); // set the value of the TextView to the message
								// that was passed in

		tv.setGravity(Gravity.CENTER_HORIZONTAL); // set the gravity of text
													// within TextView
		builder.setView(tv); // set the TextView to the Builders view
		builder.setPositiveButton(MainActivity.Text_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Nothing to do; the dialog just closes
					}
				});
		builder.show();
		// This always returns true once the dialog is shown.
		return true;
	}

}
