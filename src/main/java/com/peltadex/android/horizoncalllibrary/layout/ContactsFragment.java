/*
 * Shows the contacts stored in the app's local Contacts table as a searchable list, with system
 * contacts first under their own header, then alphabetical sections with headers and a clickable
 * letter index at the side. A CursorLoader on the platform contacts provider is used as a trigger:
 * each load it delivers runs filterContacts, which queries the local table and builds a fresh
 * ContactsAdapter over the result. Typing in the filter field is debounced through searchHandler
 * before the same query runs again. Views, colours and search state live in static fields shared
 * by the fragment, the adapter and the load task, so onCreateView must have run before the methods
 * that touch views. A swipe-down runs ContactsLoadTask, which rebuilds the contacts and then stops
 * the refresh spinner.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.DeleteContactDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;
import com.peltadex.android.horizoncalllibrary.tasks.RebuildContactsTask;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = ContactsFragment.class.getName();

	/**
	 * Read from resources in onCreateView; painted on a side index entry when it is touched and on
	 * the entry of the section at the top of the list while scrolling.
	 */
	protected static int highlightColor;

	/**
	 * Background that resetSideIndexColors paints on every side index entry before the current
	 * section is highlighted again.
	 */
	protected static int rowBackgroundColor;
	/**
	 * Bound to the same layout view as sideIndex in onCreateView, so buildSideIndex falling back
	 * to it when there are no sections keeps the same container.
	 */
	protected static LinearLayout sideIndexContainer;
	protected static LinearLayout sideIndex;

	/**
	 * Static so the adapter's click handlers, scroll listener and filterContacts can reach the
	 * list; it stays null until the first onCreateView.
	 */
	protected static ListView contactList;
	protected static RelativeLayout noContactsLayout;
	/**
	 * May be null until the contacts view is created, which is why ContactsLoadTask checks it
	 * before stopping the spinner.
	 */
	protected static SwipeRefreshLayout swipeRefreshLayout;

	protected static ToggleButton searchToggle;

	protected static ToggleButton appFriendToggle;

	protected static Button addContactButton;

	protected static Button searchButton;

	protected static Button showConversationsButton;
	protected static TextView badgeTextView;
	/** The view to show the search filter. */
	protected static View searchFilterView;
	/**
	 * Decoded and prepared once in onCreate and then shared by every row that newView inflates.
	 */
	protected static Bitmap defaultAvatar;
	/**
	 * Set to true before text is changed by code (view creation, onPause), so the next
	 * onTextChanged call only clears the flag instead of scheduling a search.
	 */
	protected static boolean ignoreNextTextChange = true;
	/**
	 * Set to true by user typing and to false by refreshSearch; searchHandler passes it to
	 * filterContacts as the force-refresh argument.
	 */
	protected static boolean searchTextChanged = false;
	protected static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Rebuilt in onCreateLoader as the single LIKE argument, "%" + filterText + "%", which matches
	 * any display name containing the search text.
	 */
	protected static String[] selectionArgs = null;

	protected static Locale locale = Locale.getDefault();

	// These are the Contacts rows that we will retrieve.
	private static final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME };

	private static boolean paused = false;
	/**
	 * Replaced as a whole by loadAppToAppContacts once its scan is complete, rather than being
	 * filled in place.
	 */
	private static List<String> appToAppContactIds = new ArrayList<String>();

	/** Number of system contacts listed at the top of the list. */
	protected static int systemContactCount = 0;

	/**
	 * Row kinds a ViewHolder can record; bindView treats a HEADER_ITEM holder as a header row and
	 * any other as a contact row.
	 */
	public static enum ViewType {
		LIST_ITEM, HEADER_ITEM
	}

	/**
	 * Stored as the tag of each contact row view by newView, so bindView can fill the row without
	 * looking its children up again.
	 */
	public static class ViewHolder {
		public ViewType viewType;
		public RelativeLayout rowLayout;
		public TextView nameView;
		public TextView idView;
		public ImageView photoView;
		public ImageView userBadge;
	}

	/**
	 * Lays out list positions as: an optional system contacts header at 0, then the system contact
	 * rows, then for each non-empty letter section a header followed by its rows. The extra header
	 * positions are not in the cursor, so every position-based method converts between list
	 * positions and cursor rows through the section tables built by initSections.
	 */
	public static class ContactsAdapter extends CursorAdapter implements SectionIndexer {

		private final String logTag = ContactsAdapter.class.getName();
		/**
		 * Indexes of the non-empty indexer sections in ascending order; its length is the number
		 * of letter headers added to the list.
		 */
		private int[] sectionKeys;
		/**
		 * For each non-empty section, the number of header rows placed above its own header: one
		 * per earlier non-empty section, plus one for the system contacts header.
		 */
		private SparseIntArray sectionOffsets;
		/**
		 * Section index to list position of that section's header, once initSections has added the
		 * offsets; before that step it holds the first cursor row of the section.
		 */
		private Map<Integer, Integer> sectionPositionMap;
		/**
		 * Maps sort names to the 27 sections "#" and A to Z; its section indexes are the keys used
		 * by all the tables above.
		 */
		private AlphabetIndexer indexer;
		/**
		 * Set by getView the first time a contact row is requested.
		 */
		boolean inItemView = false;
		/** Manages View usage and setting contents **/
		protected boolean viewCreated = false;
		protected LayoutInflater inflater;

		/**
		 * With a null cursor the inflater and section tables stay unset; getCount still works
		 * because super.getCount() is zero and the section table is never read.
		 */
		public ContactsAdapter(Context context, Cursor c) {
			super(context, c, 0);

			if (c != null) {
				inflater = LayoutInflater.from(context);
				initSections(c);
			}
		}

		/**
		 * Open contact view Activity
		 * 
		 * @param contactId
		 * @param contactName
		 */
		private void openContact(String contactId, String contactName) {
			// Passes the id and display name as the ARG_CONTACT_ID and ARG_CONTACT_NAME extras;
			// any failure to start the activity is logged and the click does nothing.
			try {
				Bundle extras = new Bundle();
				extras.putString("ARG_CONTACT_ID", contactId);
				extras.putString("ARG_CONTACT_NAME", contactName);
				Intent contactIntent = new Intent(AppContext.getActivity(),
						ViewContactActivity.class);
				contactIntent.putExtras(extras);
				AppContext.activity.startActivity(contactIntent);
			} catch (Exception e) {
				Session.logException(logTag, "Error Selecting Contact", e);
			}
		}

		public void refreshUi() {
			// Posts the change notification to the UI thread, so refreshUi may be called from a
			// background thread.
			AppContext.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					notifyDataSetChanged();
				}
			});
		}

		/**
		 * Build side index.
		 */
		protected void buildSideIndex() {
			// Removes the entries of any earlier adapter before new ones are added, so repeated
			// builds do not stack entries.
			if (sideIndex != null) {
				sideIndex.removeAllViews();
			}
			Object[] sectionsObjects = indexer.getSections();

			// No non-empty sections: no entries are added and sideIndex points back at its
			// container.
			if (sectionKeys.length == 0) {
				sideIndex = sideIndexContainer;
			} else {
				// One entry is added per indexer section, empty ones included, so child i of
				// sideIndex is always section i; the scroll listener relies on this to highlight a
				// section by index.
				for (int i = 0; i < indexer.getSections().length; i++) {

					Integer tag = sectionPositionMap.get(i);
					TextView indexText = (TextView) inflater.inflate(
							Resources2.LayoutRes.side_index_item, null);
					String label = sectionsObjects[i].toString();

					// The tag is the list position of the section header, or null when the section
					// has no contacts.
					indexText.setTag(tag);
					indexText.setText(label);
					indexText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Jumps the list to the section header stored in the tag; empty
							// sections have a null tag but are hidden, so they cannot be clicked.
							int position = (Integer) ((TextView) v).getTag();
							contactList.setSelection(position);
						}

					});
					indexText.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundColor(highlightColor);
							}
							// Returning false leaves the touch unconsumed, so the click listener
							// still runs after the highlight is painted.
							return false;
						}
					});

					if (sideIndex != null) {
						sideIndex.addView(indexText);
						// Empty sections keep a hidden entry so that the child indexes still line
						// up with section indexes.
						if (tag == null) {
							indexText.setVisibility(View.GONE);
						}
					}

				}
			}
		}

		/**
		 * Tells ListView to ask isEnabled for each position, which is how header rows become
		 * unclickable.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			// A view without a holder gets a freshly inflated one from newView, using v as the
			// parent, and the holder of that new view is filled.
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				View view = newView(context, c, (ViewGroup) v);
				holder = (ViewHolder) view.getTag();
			}

			// Columns are looked up by name in the local Contacts table rows that filterContacts
			// selects with SELECT *.
			int columnIndexId = c.getColumnIndex("ContactID");
			int columnIndexDisplayName = c.getColumnIndex("DisplayName");
			int columnIndexSortName = c.getColumnIndex("SortName");
			int columnIndexIsAppUser = c.getColumnIndex("IsAppUser");
			int columnIndexIsSystemContact = c.getColumnIndex("IsSystemContact");

			long contactId = c.getLong(columnIndexId);
			final String displayName = c.getString(columnIndexDisplayName);
			String sortName = c.getString(columnIndexSortName);
			int isAppUser = c.getInt(columnIndexIsAppUser);
			int isSystemContact = c.getInt(columnIndexIsSystemContact);
			boolean isAppUserBool = (isAppUser == 0) ? false : true;
			boolean isSystemContactBool = (isSystemContact == 0) ? false : true;
			final String contactIdStr = String.valueOf(contactId);

			if (holder.viewType == ViewType.HEADER_ITEM) {

				TextView listTitleTextView = ((TextView) v
						.findViewById(Resources2.IdRes.textViewHeaderText));
				listTitleTextView.setText(displayName);
			} else {

				// A generated avatar based on the display name is shown at once;
				// ContactPhotoLoader then runs asynchronously with the contact id for the photo
				// view.
				Bitmap photo = Session.createNameAvatar(displayName);
				holder.photoView.setImageBitmap(photo);
				holder.photoView.setTag("R" + new Random(System.currentTimeMillis()));

				// In both branches the badge is visible only for app users and the photo loader is
				// started; only the order of the two steps differs.
				if (inItemView) {
					new ContactPhotoLoader(AppContext.getActivity(), holder.photoView)
							.execute(contactId);

					if (isAppUserBool) {
						holder.userBadge.setVisibility(View.VISIBLE);
					} else {
						holder.userBadge.setVisibility(View.INVISIBLE);
					}

				} else {
					if (isAppUserBool) {
						holder.userBadge.setVisibility(View.VISIBLE);
					} else {
						holder.userBadge.setVisibility(View.INVISIBLE);
					}
					new ContactPhotoLoader(AppContext.getActivity(), holder.photoView)
							.execute(contactId);

				}

				// System contacts override the earlier image with the fixed customer service
				// avatar and never show the app user badge.
				if (isSystemContactBool) {
					holder.photoView.setImageBitmap(BitmapFactory.decodeResource(
							context.getResources(), Resources2.DrawableRes.customer_service_avatar));
					holder.userBadge.setVisibility(View.INVISIBLE);
				}

				holder.nameView.setText(displayName);
				holder.idView.setText(contactIdStr);

				// The listeners capture this row's id and name, so each rebind replaces them with
				// the current contact's values.
				holder.rowLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openContact(contactIdStr, displayName);
					}
				});

				// A long press asks to delete the contact through DeleteContactDialog and consumes
				// the event so no click follows.
				holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						new DeleteContactDialog(AppContext.getActivity(), "",
								Strings.DeleteContactMessage, contactIdStr).show3();

						return true;
					}
				});
			}
		}

		@Override
		public int getCount() {
			// Adds one row per non-empty section header and one for the system contacts header.
			// Example: 10 cursor rows, 2 system contacts and sections A and C give 10 + 2 + 1 =
			// 13. An empty cursor gives 0, with no headers at all.
			return super.getCount() != 0 ? super.getCount() + sectionKeys.length
					+ (systemContactCount > 0 ? 1 : 0) : 0;
		}

		/** Maps a contact row's list position to its cursor row. */
		private int cursorPosition(int position) {
			// System rows sit right after the header at position 0, so list position 1 is cursor
			// row 0.
			if (position <= systemContactCount) {
				return position - 1;
			}
			// Subtracts the headers above the row's section plus the section's own header. Example
			// with 2 system contacts, A in cursor rows 2 to 4 and C in rows 5 to 9: list position
			// 8 is in C, whose offset is 2, giving cursor row 8 - 2 - 1 = 5.
			return position - sectionOffsets.get(getSectionForPosition(position)) - 1;
		}

		@Override
		public Object getItem(int position) {
			// Header positions have no cursor row, so they yield null instead of a contact.
			if (getItemViewType(position) != 0) { // Header
				return null;
			}
			return super.getItem(cursorPosition(position));
		}

		@SuppressWarnings("null")
		@Override
		public int getItemViewType(int position) {

			// Type 0 is a contact row and type 1 a header. A position is a header when it is 0, or
			// when it is outside the system rows and equals the header position of its own
			// section. In the example with headers at 0, 3 and 7, positions 3 and 7 give 1 and
			// positions 4 and 8 give 0.
			return ((position > 0 && position <= systemContactCount) || (position != 0 && position != getPositionForSection(getSectionForPosition(position)))) ? 0
					: 1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.SectionIndexer#getPositionForSection(int)
		 */
		@Override
		public int getPositionForSection(int section) {
			// A section with no offset has no contacts, so the position of the next non-empty
			// section's header is returned instead.
			if (sectionOffsets.get(section, -1) == -1) { // This section has no
															// item
				int i = 0, len = sectionKeys.length;
				while (i < len && section > sectionKeys[i]) {
					i++;
				}

				// Past the last non-empty section getCount() is returned, one past the end.
				// Example: empty section B with keys [A, C] yields C's header position, 7.
				return i == len ? getCount() : indexer.getPositionForSection(sectionKeys[i])
						+ sectionOffsets.get(sectionKeys[i]);
			} else { // This is a section with an item
				// First cursor row of the section plus the headers above it, which is the
				// section's header position; in the example C gives 5 + 2 = 7.
				return indexer.getPositionForSection(section) + sectionOffsets.get(section);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.SectionIndexer#getSectionForPosition(int)
		 */
		@Override
		public int getSectionForPosition(int position) {
			// Walks the sorted keys while the position is at or past each section's header and
			// returns the last one passed. Positions before the first header, such as system rows,
			// map to the first non-empty section; with no sections the result is 0.
			int i = 0, len = sectionKeys.length;
			if (len > 0) {
				while (i < len && position >= sectionPositionMap.get(sectionKeys[i])) {
					i++;
				}

				return sectionKeys[i == 0 ? 0 : i - 1];
			} else {
				return 0;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.SectionIndexer#getSections()
		 */
		@Override
		public Object[] getSections() {
			// The full list of 27 indexer labels, empty sections included; section indexes from
			// the methods above index straight into it.
			return indexer.getSections();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Headers are inflated fresh on every call, and contact rows are built with a null
			// convertView, so no row view is reused between positions.
			View itemView;
			// The row after the system contacts and their header is drawn as the header of the
			// first alphabetic section, so the list there shows the section label.
			if (position == systemContactCount + (systemContactCount > 0 ? 1 : 0)) {

				itemView = inflater.inflate(Resources2.LayoutRes.contact_list_header, parent, false);
				TextView listTitleTextView = ((TextView) itemView
						.findViewById(Resources2.IdRes.textViewHeaderText));
				listTitleTextView.setText((String) getSections()[getSectionForPosition(position)]);

			} else if (getItemViewType(position) == 1) { // Header

				itemView = inflater.inflate(Resources2.LayoutRes.contact_list_header, parent, false);
				// Position 0 carries the system contacts label only when there are system
				// contacts; otherwise it is the first letter header.
				if (position == 0 && systemContactCount > 0) {
					TextView listTitleTextView = ((TextView) itemView
							.findViewById(Resources2.IdRes.textViewHeaderText));
					listTitleTextView.setText(parent.getResources().getString(
							Resources2.StringRes.System_Contacts_Header));
				} else {
					TextView listTitleTextView = ((TextView) itemView
							.findViewById(Resources2.IdRes.textViewHeaderText));
					listTitleTextView.setText((String) getSections()[getSectionForPosition(position)]);
				}

			} else {
				inItemView = true;
				// The list position is turned into a cursor row before the CursorAdapter moves its
				// cursor there and calls newView and bindView.
				itemView = super.getView(cursorPosition(position), null, parent);
			}

			return itemView;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two values getItemViewType returns.
			return 2;
		}

		/**
		 * Init sections for the side index.
		 * 
		 * @param c
		 */
		protected void initSections(Cursor c) {
			try {
				// Sections are computed from the SortName column, the same column the query sorts
				// by.
				indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("SortName"),
						"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

				// Build a list mapping section to cursor positions
				sectionPositionMap = new TreeMap<Integer, Integer>();
				sectionOffsets = new SparseIntArray();
				// Walks backwards from the last row down to the first non-system row, so the value
				// left for each section is its lowest cursor row. System rows are skipped and
				// never create a section.
				for (int i = super.getCount() - 1; i >= systemContactCount; i--) {

					sectionPositionMap.put(indexer.getSectionForPosition(i), i);
				}

				// sectionKeys lists the non-empty sections in ascending order, because TreeMap
				// iterates its keys sorted. sectionOffsets gives each section the number of
				// headers inserted above its own header: one per earlier non-empty section, plus
				// the system contacts header when there is one.
				sectionKeys = new int[sectionPositionMap.keySet().size()];
				int section = 0;
				for (Integer key : sectionPositionMap.keySet()) {
					sectionOffsets.put(key, section + (systemContactCount > 0 ? 1 : 0));
					sectionKeys[section] = key;
					section++;
				}

				// Have to sum in another loop, otherwise it'll be a dependency
				// loop
				for (Integer key : sectionPositionMap.keySet()) {

					// Turns each first cursor row into the header position. Example: A at row 2
					// with offset 1 becomes position 3, and C at row 5 with offset 2 becomes
					// position 7.
					sectionPositionMap.put(key,
							sectionPositionMap.get(key) + sectionOffsets.get(key));

				}

				// The side index is rebuilt as soon as the section tables are ready;
				// filterContacts builds it once more after attaching the adapter.
				buildSideIndex();
				if (contactList != null) {
					// Each scroll clears all side index highlights, then highlights the entry of
					// the section holding the first visible row; errors are logged so scrolling
					// continues.
					contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {

							try {
								// Reset current section
								resetSideIndexColors();
								// Highlight active section
								int section = getSectionForPosition(firstVisibleItem);
								View indexText = sideIndex.getChildAt(section);
								if (indexText != null) {
									indexText.setBackgroundColor(highlightColor);
								}
							} catch (Exception e) {
								Session.logException(logTag, "Error onScroll()", e);
							}
						}

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}
					});
				}
			} catch (Exception e) {
				// On failure the section tables may stay unset, and the error is only logged.
				Session.logError(logTag, "Failed to create contacts list. " + e);
			}

		}

		@Override
		public boolean isEnabled(int position) {
			// Headers are disabled so they ignore clicks and selection.
			return getItemViewType(position) == 1 ? false : true;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Every new row starts as a contact row with the shared default avatar and a hidden
			// badge until bindView fills it.
			viewCreated = true;
			int position = c.getPosition();
			ViewHolder holder = new ViewHolder();
			long rowId = c.getLong(0);

			View view = null;

			view = inflater.inflate(Resources2.LayoutRes.contacts_list_item, parent, false);

			holder.viewType = ViewType.LIST_ITEM;
			holder.rowLayout = (RelativeLayout) view
					.findViewById(Resources2.IdRes.linearLayoutContact);
			holder.nameView = (TextView) view.findViewById(Resources2.IdRes.textViewContactDisplayName);
			holder.idView = (TextView) view.findViewById(Resources2.IdRes.textViewContactId);
			holder.photoView = (ImageView) view.findViewById(Resources2.IdRes.imageViewContact);
			holder.userBadge = (ImageView) view.findViewById(Resources2.IdRes.imageViewUser);
			holder.photoView.setImageBitmap(defaultAvatar);

			holder.userBadge.setVisibility(View.INVISIBLE);

			view.setTag(holder);

			return view;

		}

	}

	/**
	 * Reloads the contacts and stops the refresh indicator when done.
	 * */
	protected static class ContactsLoadTask extends RebuildContactsTask {

		/**
		 * Constructor
		 */
		public ContactsLoadTask() {
			// The constructor arguments are passed through to RebuildContactsTask unchanged.
			super(true, true);
		}

		@Override
		protected void finishRebuild(Boolean result) {
			super.finishRebuild(result);
			// The refresh spinner is stopped only after the superclass has finished its own
			// rebuild step. Until the contacts tab is first shown there is no spinner.
			if (swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(false);
		}

		/**
		 * Finish the rebuild when the task completes.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			// The task result is expected to be a Boolean and is handed to finishRebuild, which
			// also stops the spinner.
			finishRebuild((Boolean) result);
		}
	}

	/**
	 * Filter the contact list.
	 * 
	 * @throws BadHanyuPinyinOutputFormatCombination
	 */
	protected static void filterContacts(String display, boolean withNumbersOnly, boolean forceRefresh) throws BadHanyuPinyinOutputFormatCombination {

		// Needs the host activity for the adapter and its row views, so without one nothing is
		// queried.
		if (AppContext.getActivity() == null) {
			Session.logError(TAG, "Activity was null");
			return;
		}

		// When the contacts database is marked unavailable, the empty-state layout is shown and
		// the current list is left as it is.
		if (noContactsLayout != null) {
			if (!Settings2.getBoolean(SettingKey.IsContactDbAvailable)) {
				noContactsLayout.setVisibility(View.VISIBLE);
				return;
			} else {
				noContactsLayout.setVisibility(View.GONE);
			}
		}

		// Upper-casing and then matching against lower(?) still finds names in any case, because
		// SQLite's LIKE ignores case for ASCII letters.
		String displayName = display.toUpperCase(Locale.getDefault());
		String whereClause = isAppFriendFilterOn() ? " AND IsAppUser=1 " : "";

		Cursor pCur = null;
		try {
			DatabaseHelper readerDb = DatabaseHelper.getInstance();
			SQLiteDatabase mydb = readerDb.getWritableDatabase();
			// The pattern matches the text anywhere in the sort name or the display name; an empty
			// search gives "%%", which matches every row.
			String pattern = "%" + displayName + "%";
			// System contacts are sorted first so they fill the top rows, which the adapter's
			// position math expects; the rest use the localized collation ordered by SortName.
			pCur = mydb.rawQuery("SELECT * FROM Contacts WHERE (SortName"
					+ " LIKE lower(?) OR DisplayName"
					+ " LIKE lower(?)" + ")" + whereClause + " ORDER BY "
					+ "IsSystemContact DESC, SortName"
					+ " COLLATE LOCALIZED ASC;", new String[] { pattern, pattern });

			// Must be counted before the adapter is built, because its constructor runs
			// initSections, which reads systemContactCount.
			systemContactCount = 0;
			if (pCur.moveToFirst()) {
				do {
					int isSystemContactColumnIndex = pCur
							.getColumnIndex("IsSystemContact");
					if (pCur.getInt(isSystemContactColumnIndex) == 1) {
						systemContactCount++;
					}
				} while (pCur.moveToNext());
			}
			// The old cursor is closed only after the new adapter exists, so the list never holds
			// a closed cursor.
			Cursor oldCursor = AppContext.contactsAdapter != null ? AppContext.contactsAdapter
					.getCursor() : null;
			AppContext.contactsAdapter = new ContactsAdapter(AppContext.getActivity(), pCur);
			// The adapter now owns the cursor; clearing the local keeps the catch block from
			// closing a cursor that is in use.
			pCur = null;
			if (oldCursor != null && !oldCursor.isClosed()) {
				oldCursor.close();
			}

			// This block assumes swipeRefreshLayout is set whenever contactList is, as both are
			// bound in onCreateView.
			if (contactList != null) {

				contactList.setAdapter(AppContext.contactsAdapter);
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						reloadContacts();
					}
				});

				((ContactsAdapter) AppContext.contactsAdapter).buildSideIndex();
				// Restores the row and pixel offset that onPause saved, so reloading the list
				// keeps the scroll place.
				contactList.setSelectionFromTop(AppContext.getSavedPosition(),
						AppContext.getSavedOffset());

			}

		} catch (Exception e) {
			// On any error the cursor is closed unless the adapter already took it.
			Session.logError(TAG, "Error getting contacts");
			if (pCur != null && !pCur.isClosed()) {
				pCur.close();
			}
		}

	}

	/**
	 * Hide the keyboard.
	 */
	protected static void hideKeyboard() {
		// Does nothing unless both the filter field and the activity exist; the keyboard state
		// change is then reported to AppContext.
		if (filterEditText != null) {
			if (AppContext.getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) AppContext.getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
				AppContext.onKeyboardHidden();
			}
		}
	}

	/**
	 * Show the keyboard.
	 */
	protected static void showKeyboard() {
		if (filterEditText != null) {
			if (AppContext.getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) AppContext.getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, such as by
				// hideKeyboard when the field loses focus.
				imm.toggleSoftInputFromWindow(filterEditText.getApplicationWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
				AppContext.onKeyboardShown();
			}
		}
	}

	/**
	 * Show/hide the contact search.
	 */
	public static void toggleSearch() {

		// Focusing the filter field triggers its focus listener, which is what opens the keyboard.
		if (!isSearchShowing()) {
			titleLayout.setVisibility(View.GONE);
			searchFilterView.setVisibility(View.VISIBLE);
			filterEditText.requestFocus();
		} else {
			hideKeyboard();
			AppContext.onKeyboardHidden();
			titleLayout.setVisibility(View.VISIBLE);
			searchFilterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Run the search again without marking the text as changed.
	 */
	public static void refreshSearch() {
		searchTextChanged = false;
		scheduleSearch();
	}

	/**
	 * Schedule a search, replacing any search that is still pending.
	 */
	protected static void scheduleSearch() {
		// A fixed message code and a 333 ms delay: removing pending messages with that code before
		// sending restarts the delay. Example: keystrokes 100 ms apart run one search, 333 ms
		// after the last one.
		Message message = Message.obtain(searchHandler, 30001, "");
		// The new message is not queued yet, so this removes only earlier pending searches.
		searchHandler.removeMessages(30001);
		searchHandler.sendMessageDelayed(message, 333L);
	}

	/** The contacts changed: the search is run again on the contacts now stored, showing the list again. */
	public static void resetAndSearch() {
		refreshSearch();
	}

	protected static void reloadContacts() {
		// Runs ContactsLoadTask, whose completion stops the refresh spinner.
		new ContactsLoadTask().Execute(new Void[0]);
	}

	/**
	 * True when any phone number of the contact, normalized and formatted, is in numbers. It stops
	 * at the first match and returns false when there is no activity, the query returns null or an
	 * error occurs; the phone cursor is closed in every case.
	 */
	private static boolean hasAppNumber(long contactId, List<String> numbers) {
		if (AppContext.activity != null) {
			Cursor phones = null;
			boolean isAppUser = false;
			try {
				phones = AppContext.activity.getContentResolver().query(Phone.CONTENT_URI, null,
						Phone.CONTACT_ID + " = " + contactId, null, null);
				if (phones == null) {
					return isAppUser;
				}
				while (phones.moveToNext()) {
					int phoneNumberColumnIndex = phones.getColumnIndex(Phone.NUMBER);
					String phoneNumber = Session.normalizeNumber(phones.getString(phoneNumberColumnIndex));
					// Each stored number goes through the same normalize-then-format steps before
					// the lookup, so numbers must be kept in that formatted form to match.
					if (numbers.contains(AppState.NumberFormatter.format(phoneNumber))) {
						isAppUser = true;
						break;
					}
				}
				return isAppUser;

			} catch (Exception e) {
				Session.logException(TAG, "Failed to get contact numbers.", e);
				return isAppUser;

			} finally {
				if (phones != null && !phones.isClosed()) {
					phones.close();
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Called from onResume, so a change to Session.hideAppFriendToggle takes effect the next time
	 * the fragment resumes.
	 */
	protected void updateAppFriendToggle() {
		if (Session.hideAppFriendToggle) {
			appFriendToggle.setVisibility(View.GONE);
		} else {
			appFriendToggle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Return the state of the "show app users" toggle button.
	 * 
	 * @return The state of the toggle button.
	 */
	protected static boolean isAppFriendFilterOn() {
		// False before onCreateView binds the toggle, so early queries are not limited to app
		// users.
		return appFriendToggle != null ? appFriendToggle.isChecked() : false;
	}

	/**
	 * Are contacts being searched and filtered?
	 * 
	 * @return true if filter is showing.
	 */
	public static boolean isSearchShowing() {
		// Requires searchFilterView to be bound by onCreateView.
		return searchFilterView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Change the color for the indexes in the side index list.
	 */
	protected static void resetSideIndexColors() {

		// Clears every entry, hidden ones included, before the scroll listener highlights one.
		for (int i = 0; i < sideIndex.getChildCount(); i++) {
			sideIndex.getChildAt(i).setBackgroundColor(rowBackgroundColor);
		}
	}

	/**
	 * Collect the ids of the contacts that have a number of an app user.
	 */
	protected static void loadAppToAppContacts() {
		// Scans every visible contact and checks its numbers against the app user list, which
		// costs one phone query per contact.
		List<String> numbers = Session.getAppUserNumbers();
		List<String> appToAppContacts = new ArrayList<String>();
		// Without an activity the previous list is kept unchanged.
		if (AppContext.activity == null) {
			return;
		}
		// With no app user numbers the scan is skipped and the list becomes empty.
		if (numbers != null && numbers.size() > 0) {

			ContentResolver cr = AppContext.activity.getContentResolver();
			String selectionClause = ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1'" + " AND "
					+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// Ensures a wildcard search
			String[] selectionArgs = { "%%" };
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";

			// Reuses PROJECTION, whose first column is the contact _ID read below; the local
			// selectionArgs shadows the static field, which is not changed here.
			Cursor cursor = cr
					.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, selectionClause, selectionArgs,
							sortOrder);

			if (cursor == null) {
				return;
			}

			int idColumnNum = 0;
			while (cursor.moveToNext()) {

				String contactIdStr = cursor.getString(idColumnNum);
				long contactId = Long.parseLong(contactIdStr);
				boolean isAppUser = hasAppNumber(contactId, numbers);
				if (isAppUser) {
					appToAppContacts.add(contactIdStr);
				}

			}
			cursor.close();
		}
		// Swapping in the finished list means readers see either the old result or the new one,
		// never a list being filled.
		appToAppContactIds = appToAppContacts;
	}

	protected static LinearLayout filterLayout;
	protected static EditText filterEditText;
	/** Clear search text button. */
	protected static Button clearSearchButton;
	/** Cancel search button. */
	protected static Button cancelSearchButton;
	/**
	 * Last search text; static, so it survives view recreation, and onCreateLoader puts it back
	 * into the filter field.
	 */
	protected static String filterText = "";
	/** Title bar of the contacts screen. */
	protected static RelativeLayout titleLayout;

	/**
	 * Does the deferred searching of contact database.
	 */
	protected static final Handler searchHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			// Runs on the main looper, so it may read the field and rebuild the adapter directly.
			// The text is read when the delayed message runs, not when it was scheduled.
			if (filterEditText != null) {
				filterText = filterEditText.getText().toString();
			}
			try {
				filterContacts(filterText, true, searchTextChanged);
			} catch (BadHanyuPinyinOutputFormatCombination e) {

			}

		};
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts or reconnects loader 0; each cursor it delivers arrives in onLoadFinished and
		// re-runs the query of the local table.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		paused = false;

		// Runs once: after the post-activation flag is set, later creations skip these defaults.
		if (!Settings2.getBoolean(SettingKey.AllowedUploadContactsPostAcivationSet)) {
			Settings2.setBoolean(SettingKey.AllowedUploadContacts, true);
			Settings2.setBoolean(SettingKey.AllowedUploadContactsSet, true);
			Settings2.setBoolean(SettingKey.AllowedUploadContactsPostAcivationSet, true);
		}

		// Initialize the default contact photo
		if (defaultAvatar == null) {
			// Static, so the decode and preparation happen once even when the fragment is created
			// again.
			defaultAvatar = BitmapFactory.decodeResource(getResources(), Resources2.DrawableRes.default_avatar);
			defaultAvatar = Session.prepareAvatar(defaultAvatar);
		}
	}

	/**
	 * Reload the contact list from the contacts database when the loader has finished.
	 */
	public void onContactsLoaded(Loader<Cursor> loader, Cursor cursor) {
		try {
			// The loader's cursor is not read; its arrival only triggers a new query of the local
			// contacts table with the current search text.
			filterContacts(filterText, true, false);
		} catch (BadHanyuPinyinOutputFormatCombination e) {

		}
	}

	/**
	 * Create a loader for the visible contacts matching the search text.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// ignoreNextTextChange is still true from onCreateView, so this restore does not schedule
		// a search.
		filterEditText.setText(filterText);
		ContactsFragment.selectionArgs = new String[] { "%" + filterText + "%" };

		// Visible platform contacts whose display name matches the search text, sorted by name
		// without regard to case.
		return new CursorLoader(getActivity(),
				CONTACTS_URI, PROJECTION,

				ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1'" + " AND "
						+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", selectionArgs,

				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
	}

	/**
	 * Get the View object for the fragment and set up its views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(Resources2.LayoutRes.contacts, container, false);
		paused = false;

		// Set before any text change so the first programmatic change of the filter field is
		// ignored.
		ignoreNextTextChange = true;

		// Locate the list view of contacts.
		contactList = (ListView) view.findViewById(Resources2.IdRes.listViewContacts);
		contactList.setTextFilterEnabled(true);
		contactList.requestFocus();
		contactList.setFastScrollEnabled(false);
		contactList.setFastScrollAlwaysVisible(false);
		contactList.setDivider(null);
		contactList.setDividerHeight(0);

		// Locate the side index view container.
		sideIndexContainer = (LinearLayout) view.findViewById(Resources2.IdRes.linearLayoutSideIndex);
		sideIndex = (LinearLayout) view.findViewById(Resources2.IdRes.linearLayoutSideIndex);

		// Locate filter view and text field.
		filterLayout = (LinearLayout) view.findViewById(Resources2.IdRes.linearLayoutFilter);
		filterEditText = (EditText) view.findViewById(Resources2.IdRes.editTextFilter);
		// Locate the title view.
		titleLayout = (RelativeLayout) view.findViewById(Resources2.IdRes.relativeLayoutTitleMain);
		appFriendToggle = (ToggleButton) view.findViewById(Resources2.IdRes.toggleButtonAppFriend);
		addContactButton = (Button) view.findViewById(Resources2.IdRes.addContact);
		searchButton = (Button) view.findViewById(Resources2.IdRes.searchContacts);

		searchFilterView = (View) view.findViewById(Resources2.IdRes.searchFilterContacts);

		searchToggle = (ToggleButton) view.findViewById(Resources2.IdRes.toggleButtonSearch);
		showConversationsButton = (Button) view.findViewById(Resources2.IdRes.buttonShowConversations);
		// Both hidden buttons keep their listeners but cannot be tapped while gone.
		showConversationsButton.setVisibility(View.GONE);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(Resources2.IdRes.contacts_swipe_refresh_layout);

		swipeRefreshLayout.setColorSchemeResources(Resources2.ColorRes.Color_Notification_Orange);

		noContactsLayout = (RelativeLayout) view.findViewById(Resources2.IdRes.relativeLayoutNoContacts);

		searchToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});
		showConversationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.showConversations();
			}
		});
		// Toggling the app user filter re-runs the query right away instead of through the
		// debounce delay.
		appFriendToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					filterContacts(filterText, false, true);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					Session.logException(TAG, "Pinyin exception", e);
				}
			}
		});
		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION,
							ContactsContract.Contacts.CONTENT_URI);
					ContactsFragment.this.startActivity(contactIntent);
				} catch (Exception e) {
					Session.logException(TAG, "Exception opening native contact screen.", e);
				}
			}
		});
		// Focus drives the keyboard: gaining focus shows it and losing focus, for example through
		// clearFocus in onPause, hides it.
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					showKeyboard();
				} else {
					hideKeyboard();
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});

		highlightColor = getResources().getColor(Resources2.ColorRes.IndexerHighlight);
		rowBackgroundColor = getResources().getColor(Resources2.ColorRes.ListViewRowBackground);

		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Typing marks the search as changed, shows the clear button only when there is
				// text, and restarts the debounced search.
				if (!ignoreNextTextChange) {
					ContactsFragment.searchTextChanged = true;

					if (s.toString().length() == 0) {
						clearSearchButton.setVisibility(View.GONE);
					} else {
						clearSearchButton.setVisibility(View.VISIBLE);
					}

					ContactsFragment.scheduleSearch();

				} else {
					ignoreNextTextChange = false;
				}
			}
		});

		// Bound after the watcher is added, but the watcher reads the static field only when the
		// text changes, by which time it is set.
		clearSearchButton = (Button) view.findViewById(Resources2.IdRes.buttonClearSearch);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterEditText.setText("");
			}
		});

		cancelSearchButton = (Button) view.findViewById(Resources2.IdRes.buttonCancelSearch);
		cancelSearchButton.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Initialize the contacts cursor adapter when the cursor load has completed.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object cursor) {

		// The loader is untyped, so the result is cast to the cursor that onContactsLoaded
		// expects.
		onContactsLoaded(loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Clear the data in the adapter.
		if (AppContext.contactsAdapter != null) {
			// Detaches the adapter from its cursor when the loader data is no longer available.
			AppContext.contactsAdapter.swapCursor(null);
		}
	}

	@Override
	public void onPause() {
		// Clearing the field here must not schedule a search, so the change is marked to be
		// ignored first.
		ignoreNextTextChange = true;

		filterEditText.setText("");
		filterEditText.clearFocus();
		paused = false;
		// Saves the first visible row and its top offset relative to the list padding;
		// filterContacts restores them with setSelectionFromTop.
		int position = contactList.getFirstVisiblePosition();
		View v = contactList.getChildAt(0);

		AppContext.saveScrollPosition(position, (v == null) ? 0 : (v.getTop() - contactList.getPaddingTop()));

		// Ensure that the keyboard will be hidden regardless of whether this
		// fragment is the active
		// fragment in the activity or not.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Closes the app user only toggle button if it is currently toggled.
		if (appFriendToggle.isChecked()) {
			// performClick unchecks the toggle and runs its listener, which queries again without
			// the app user filter.
			appFriendToggle.performClick();
		}

		super.onPause();

	}

	@Override
	public void onRefresh() {
		// Same action as the refresh listener that filterContacts installs on the swipe layout.
		reloadContacts();
	}

	@Override
	public void onResume() {

		super.onResume();

		paused = false;
		// The badge view is looked up again on each resume because it belongs to the current
		// fragment view.
		updateAppFriendToggle();

		badgeTextView = (TextView) getView().findViewById(Resources2.IdRes.textViewBadge);
		badgeTextView.setVisibility(View.GONE);

	}
}
