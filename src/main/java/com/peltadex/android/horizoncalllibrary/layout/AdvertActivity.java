/*
 * Lists stored advert messages whose balance is still above zero, and lets the user sort them,
 * play their audio, open each advert or return to the call. loadAdverts joins the Messages and
 * Adverts tables, ordered by the static sortOrder, and gives the cursor to a new
 * AdvertListAdapter. Each row binding fills in the sponsor, units, expiry and banner, and wires
 * the row's clicks to playVoicemail, showAdvertPopup or startShowAdvert. Views and the running
 * PlaybackTask sit in static fields shared with PlaybackTask, so onCreate must assign them before
 * any playback starts. onPause and onBackPressed stop playback, and the proximity listener blanks
 * the screen while audio plays.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.AdvertDialog;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.voicemail.PlaybackTaskParams;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncall.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;

import java.io.File;
import java.util.ArrayList;

public class AdvertActivity extends StatisticsListActivity implements
		SensorEventListener {

	/**
	 * Cycles Credit, Expiry, Received, then back to Credit; the sort button advances it and
	 * loadAdverts turns it into an ORDER BY clause.
	 */
	public enum SortOrder {
		Credit, Expiry, Received {
			@Override
			public SortOrder next() {
				return Credit;
			}
		};

		/**
		 * Returns the constant after this one, e.g. Credit (ordinal 0) gives values()[1], which is
		 * Expiry; Received overrides this to wrap around, so the index never passes the last
		 * constant.
		 */
		public SortOrder next() {
			// Order of 'values()' is the same as order of instances.
			return values()[ordinal() + 1];
		}
	}

	/**
	 * Set in onResume; being static, they hold the values of the activity instance that resumed
	 * most recently.
	 */
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	private static final String className = AdvertActivity.class.getName();

	/**
	 * Assigned in onCreate; PlaybackTask and loadAdverts read these static views, so they refer to
	 * the most recently created activity.
	 */
	protected static LinearLayout layoutScreen;
	protected static ListView listView;
	protected static Button backButton;
	protected static String phonePattern = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
	/**
	 * Static, so the chosen order outlives the activity within the process; onResume reloads with
	 * it.
	 */
	public static SortOrder sortOrder = SortOrder.Credit;
	protected static Button skipButton, sortButton;
	/**
	 * Holds at most one player; playVoicemail creates a new one only when this is null or no
	 * longer playing.
	 */
	protected static PlaybackTask playbackTask = null;
	protected static AudioManager audioManager;
	/**
	 * Cursor behind the installed adapter; loadAdverts closes it once a new cursor replaces it.
	 */
	private Cursor advertsCursor;

	static {
		// Runs once when the class loads and sets the inherited activityType for statistics.
		activityType = "W";
	}

	/**
	 * Inflates a fresh row on every getView call and binds it from the cursor row at that
	 * position; each loadAdverts call builds a new adapter.
	 */
	public static class AdvertListAdapter extends CursorAdapter implements
			Filterable {

		public AdvertListAdapter(AdvertActivity activity, Cursor c) {
			super(activity, c, 0);
			this.activity = activity;

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Overwritten on each bind, so these refer only to the row bound last.
		 */
		RelativeLayout headerLayout;
		TextView sponsorView;
		TextView unitsView;
		TextView messageView;
		TextView expirationView;
		ImageView bannerView;

		protected LayoutInflater inflater = null;
		protected View.OnClickListener emptyClickListener = new View.OnClickListener() {

			public void onClick(View v) {
			}
		};
		protected AdvertActivity activity;
		/**
		 * One-shot flags for the automatic advert opening; they live per adapter, so each reload
		 * can open an advert again.
		 */
		private boolean firstAdvertShown = false;
		private boolean popupShown = false;

		/**
		 * Reads every column of the current cursor row, inflates a new row view, may open the
		 * advert automatically, and attaches click handlers that capture the row's values as
		 * finals.
		 */
		protected View bindItemView(Cursor cursor, View view, ViewGroup parent) {

			int idColumnIndex = cursor.getColumnIndex("_id");
			int msgDirColumnIndex = cursor.getColumnIndex("Direction");
			int messageColumnIndex = cursor.getColumnIndex("Message");
			int msgTypeColumnIndex = cursor.getColumnIndex("Type");
			int dateColumnIndex = cursor.getColumnIndex("Date");
			int data2ColumnIndex = cursor.getColumnIndex("Data2");
			int statusColumnIndex = cursor.getColumnIndex("Status");
			int isNewColumnIndex = cursor.getColumnIndex("Is_New");
			int referenceColumnIndex = cursor
					.getColumnIndex("Reference");
			int advertIDColumnIndex = cursor.getColumnIndex("AdvertID");
			int durationColumnIndex = cursor.getColumnIndex("Duration");
			int totalBalanceColumnIndex = cursor.getColumnIndex("TotalBalance");
			int currentBalanceColumnIndex = cursor.getColumnIndex("CurrentBalance");
			int advertBannerColumnIndex = cursor.getColumnIndex("AdvertBanner");
			int expirationDateColumnIndex = cursor.getColumnIndex("ExpirationDate");
			int largeAdvertImageColumnIndex = cursor.getColumnIndex("LargeAdvertImage");
			// Reference2 is optional; when the column is missing, getColumnIndexOrThrow throws
			// IllegalArgumentException, the index stays -1 and the sponsor text stays empty.
			int reference2ColumnIndex = -1;
			try {
				reference2ColumnIndex = cursor
						.getColumnIndexOrThrow("Reference2");
			} catch (IllegalArgumentException e) {
				// doesn't exist
			}

			final int id = cursor.getInt(idColumnIndex);
			final int msgDirection = cursor.getInt(msgDirColumnIndex);
			final String message = cursor.getString(messageColumnIndex);
			cursor.getInt(msgTypeColumnIndex);
			cursor.getString(dateColumnIndex);
			cursor.getString(data2ColumnIndex);
			final int status = cursor.getInt(statusColumnIndex);
			final boolean isNew = DateFormatter.toBoolean(cursor.getInt(isNewColumnIndex));
			final String reference = cursor.getString(referenceColumnIndex);
			final long advertID = cursor.getLong(advertIDColumnIndex);
			final int duration = cursor.getInt(durationColumnIndex);
			final int totalBalance = cursor.getInt(totalBalanceColumnIndex);
			final int currentBalance = cursor.getInt(currentBalanceColumnIndex);
			final String advertBanner = cursor.getString(advertBannerColumnIndex);
			final String expirationDate = cursor.getString(expirationDateColumnIndex);
			final String largeAdvertImage = cursor.getString(largeAdvertImageColumnIndex);

			String reference2 = "";

			if (reference2ColumnIndex > -1) {
				reference2 = cursor.getString(reference2ColumnIndex);
			}
			// Final copy so the anonymous banner listener can use it.
			final String fReference2 = reference2;

			// The passed view is never reused; a new row is always inflated.
			view = inflater.inflate(
					ResourceIds.LayoutRes.advert_listitem,
					parent, false);

			// While the volume is muted, the first time row 0 is bound its advert opens at once: a
			// popup when there is no large image, otherwise ShowAdvertActivity, after which this
			// activity finishes.
			if (AdvertActivity.isMuted() && cursor.getPosition() == 0 && !firstAdvertShown) {
				firstAdvertShown = true;
				if(largeAdvertImage == null) {
					AdvertActivity.showAdvertPopup(activity, id, advertID, msgDirection,
							isNew, status, reference, reference2, message, duration,
							totalBalance, currentBalance, advertBanner, expirationDate);
				} else {					
					AdvertActivity.startShowAdvert(activity, id, advertID, totalBalance, currentBalance, largeAdvertImage, expirationDate);
					
					// finish the Advert activity	
					if(activity != null && !activity.isFinishing()) {
						activity.finish();
					}
				}
			}

			headerLayout = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutHeader);
			sponsorView = (TextView) view.findViewById(ResourceIds.IdRes.textViewSponsor);
			unitsView = (TextView) view.findViewById(ResourceIds.IdRes.textViewUnitsValue);
			messageView = (TextView) view.findViewById(ResourceIds.IdRes.textViewMessage);
			expirationView = (TextView) view.findViewById(ResourceIds.IdRes.textViewExpirationDate);
			bannerView = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewBanner);

			// Tapping the header plays the message audio; playVoicemail ignores the tap while
			// another playback runs.
			headerLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playVoicemail(activity, id, msgDirection, isNew, status, reference);
				}
			});

			// Same choice as the automatic opening: popup without a large image, full advert
			// screen (finishing this list) with one.
			bannerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(largeAdvertImage == null) {
						AdvertActivity.showAdvertPopup(activity, id, advertID, msgDirection,
								isNew, status, reference, fReference2, message, duration,
								totalBalance, currentBalance, advertBanner, expirationDate);
					} else {
						AdvertActivity.startShowAdvert(activity, id, advertID, totalBalance, currentBalance, largeAdvertImage, expirationDate);
						
						// finish the Advert activity
						if(AdvertActivity.AdvertListAdapter.this.activity != null && !AdvertActivity.AdvertListAdapter.this.activity.isFinishing()) {
							AdvertActivity.AdvertListAdapter.this.activity.finish();
						}
					}
				}
			});

			// A long press marks the message through Session.
			headerLayout
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {

							// Returns true, so the long press is consumed after the message
							// is marked.
							Session.markMessage(id);
							return true;
						}
					});

			// Balances are stored in hundredths, e.g. currentBalance 250 and totalBalance 1000
			// give "2.5/10.0" (float formatting keeps the ".0").
			String units = new StringBuilder().append((float) currentBalance / 100).append("/").append((float) totalBalance / 100).toString();
			// Keeps only the text before the first space, dropping any time part; expirationDate
			// must not be null here.
			String expirationDateStr = expirationDate.split(" ")[0];

			sponsorView.setText(reference2);
			unitsView.setText(units);
			expirationView.setText(expirationDateStr);
			// The banner is decoded only when its file exists; otherwise the ImageView keeps what
			// the layout gives it.
			File bannerFile = new File(advertBanner);
			if (bannerFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
				bannerView.setImageBitmap(myBitmap);
			}

			// Checked on every bind, but only the first row bound while this holds opens a popup.
			if(!popupShown && AppState.AppSettings.checkThreshold(0.0F) && Session.getAdvertDisplayMode() == 1) {
				popupShown = true;
				// Unlike the muted case, this always opens the popup, even when the row has a
				// large image.
				AdvertActivity.showAdvertPopup(activity, id, advertID, msgDirection,
						isNew, status, reference, reference2, message, duration,
						totalBalance, currentBalance, advertBanner, expirationDate);
			}			

			return view;

		}

		/**
		 * getView below binds rows itself and never calls this.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindItemView(cursor, view, null);
		}

		/**
		 * Moves the shared cursor to the position and binds it; if the move fails, it logs a
		 * warning and returns an unbound row layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;

			Cursor c = super.getCursor();
			if (c.moveToPosition(position)) {
				v = bindItemView(c, convertView, parent);
			} else {
				// The requested Index isn't in the cursor.
				// We'll just return an empty view
				Session.logWarning(className,
						"The requested index in the message cursor wasn't found. Returning an empty message...");
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(
						com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes.advert_listitem,
						parent, false);
			}

			return v;
		}

	}

	/**
	 * Player that mirrors its state onto the list row of the message being played. Field
	 * initializers run after super() and before the constructor body, so the visible range is
	 * captured from listView before GetRowView uses it.
	 */
	protected static class PlaybackTask extends VoicemailPlayer {

		protected String messageText;
		protected int firstVisiblePosition = listView
				.getFirstVisiblePosition();
		protected int lastVisiblePosition = listView.getLastVisiblePosition();
		protected int progress = 0;
		protected boolean loudspeakerOn = false;

		public PlaybackTask(int id, int conversationID, boolean isNew,
				int status, String reference, boolean loudspeakerOn) {
			super(id, conversationID, isNew, status, reference);

			// Finds the row for this id within the visible range; when the row is off screen,
			// messageText stays null.
			View view = ListViewHelper.GetRowView(id, listView,
					firstVisiblePosition, lastVisiblePosition);
			if (view != null) {
				TextView messageView = (TextView) view
						.findViewById(ResourceIds.IdRes.textViewMessage);
				messageText = (messageView == null) ? "" : messageView
						.getText().toString();
			}

			this.loudspeakerOn = loudspeakerOn;
		}

		/**
		 * Reached from onPostExecute once playback ends: clears the new flag where the rules
		 * allow, then redraws the row as stopped.
		 */
		protected void finishPlayback(Boolean result) {
			markAsRead();
			showStopped();
		}

		protected void updateProgress(Integer... values) {
			// Only the first progress value is used.
			progress = values[0];
			showPlaying();
		}

		/**
		 * Builds view profiles for the playing state (elapsed time, pause icon, hidden send area,
		 * progress, stop button, loudspeaker icon matching loudspeakerOn), and DrawRow applies
		 * them to the row of volume within the captured visible range.
		 */
		public void showPlaying() {
			ArrayList<BaseViewProfile> vps = new ArrayList<BaseViewProfile>();
			vps.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime,
					View.VISIBLE, formatElapsedTime()));
			vps.add(new LinearLayoutProfile(
					ResourceIds.IdRes.linearLayoutPlayMessage,
					View.VISIBLE, ResourceIds.DrawableRes.pause));
			vps.add(new LinearLayoutProfile(ResourceIds.IdRes.linearLayoutSendMessage,
					View.GONE));
			vps.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback,
					View.VISIBLE, progress));
			vps.add(new ButtonProfile(ResourceIds.IdRes.buttonStop, View.VISIBLE,
					ResourceIds.DrawableRes.cancel));

			if (loudspeakerOn) {
				vps.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker,
						View.VISIBLE, ResourceIds.DrawableRes.message_loudspeaker_on));
			} else {
				vps.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker,
						View.VISIBLE, ResourceIds.DrawableRes.message_loudspeaker_off));
			}

			ListViewHelper.DrawRow(volume, listView,
					firstVisiblePosition, lastVisiblePosition, vps);
		}

		/**
		 * Profiles for the stopped state: duration text, play icon, empty progress, hidden
		 * loudspeaker, invisible stop. The send area is hidden for rate 0, shown for rates 3 and
		 * 4, and left as it was for any other rate.
		 */
		public void showStopped() {
			ArrayList<BaseViewProfile> vps = new ArrayList<BaseViewProfile>();
			vps.add(new TextViewProfile(ResourceIds.IdRes.textViewPlayTime,
					View.VISIBLE, formatCount(durationSeconds)));
			vps.add(new LinearLayoutProfile(
					ResourceIds.IdRes.linearLayoutPlayMessage, View.VISIBLE,
					ResourceIds.DrawableRes.play));
			vps.add(new ProgressBarProfile(ResourceIds.IdRes.progressBarPlayback,
					View.VISIBLE));
			vps.add(new ButtonProfile(ResourceIds.IdRes.buttonLoudspeaker,
					View.GONE));
			vps.add(new ButtonProfile(ResourceIds.IdRes.buttonStop,
					View.INVISIBLE));
			if (rate == 0) {
				// Hide 'Send' button
				vps.add(new LinearLayoutProfile(
						ResourceIds.IdRes.linearLayoutSendMessage,
						View.GONE));
			} else if (rate == 4 || rate == 3) {
				// Show 'Send' button
				vps.add(new LinearLayoutProfile(
						ResourceIds.IdRes.linearLayoutSendMessage,
						View.VISIBLE, ResourceIds.DrawableRes.send));
			}

			ListViewHelper.DrawRow(volume, listView,
					firstVisiblePosition, lastVisiblePosition, vps);
		}

		/**
		 * Clears the new flag only when rate is 0 and repeat is set.
		 */
		public void markAsRead() {
			if (rate == 0 && repeat) {
				Session.setMessageNew(volume, false);
			}
		}

		/**
		 * Formats time since startTime as mm:ss, e.g. 125000 ms gives seconds 125 % 60 = 5 and
		 * minutes 2, so "02:05"; minutes wrap at 60, so hours are dropped.
		 */
		protected String formatElapsedTime() {
			long elapsedTime = System.currentTimeMillis() - startTime;
			int elapsedSec = (int) (elapsedTime / 1000) % 60;
			return String.format("%02d", (int) ((elapsedTime / (60 * 1000) % 60)))
					+ ":" + String.format("%02d", elapsedSec);
		}

		/**
		 * AsyncTask-style callbacks passed on to the typed handlers above.
		 */
		@Override
		protected void onPostExecute(Object result) {
			finishPlayback((Boolean) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Integer[]) values);
		}

	}

	/**
	 * E.g. 30 gives "30 " plus the suffix; zero or negative gives an empty string.
	 */
	protected static String formatCount(int count) {
		return (count > 0) ? count + " " + Strings.countSuffix : "";
	}

	/**
	 * Starts playback only when nothing is playing and activity is non-null. messageType 0 reads
	 * from the outgoing path, 1 from the incoming path, and any other value uses the reference as
	 * the whole path. Any exception, including one from an unset audioManager, is logged and shown
	 * as a playback error.
	 */
	public static void playVoicemail(AdvertActivity activity, final int id,
			final int messageType, boolean isNew, final int newStatus,
			String messageReference) {
		try {
			if (!(playbackTask != null && playbackTask.isPlaying()) && activity != null) {

				// Captured so the row's loudspeaker icon matches the current speaker state.
				boolean loudspeakerOn = audioManager.isSpeakerphoneOn();

				String path = (messageType == 0) ? 
						StoragePaths.getOutgoingPath(false) :
						(messageType == 1) ?
						StoragePaths.getIncomingPath() :
						"";
				String file = path + messageReference;
				playbackTask = new PlaybackTask(id, messageType, isNew, newStatus,
						file, loudspeakerOn);
				// Empty params; the task takes everything from its constructor.
				playbackTask.Execute(new PlaybackTaskParams[0]);
			}
		} catch (Exception e) {
			Session.logError(className, "PlayVoicemail Exception", e);
			AppContext.showMessage(activity, Strings.playbackErrorText);
		}
	}
	
	/**
	 * Packs the advert's balances, image, expiry and ids into extras with showCallKey set, and
	 * passes this activity's ExtraAppCall flag on so the next screen sees the same value.
	 */
	public static void startShowAdvert(AdvertActivity activity, final int messageId, final long advertID,
			int totalBalance, int currentBalance, String imageFile, String expirationDate) {
		
		Intent intent = new Intent(activity, ShowAdvertActivity.class);
		
		intent.putExtra(ShowAdvertActivity.startingUnitsKey, totalBalance);
		intent.putExtra(ShowAdvertActivity.currentUnitsKey, currentBalance);
		intent.putExtra(ShowAdvertActivity.imageFileKey, imageFile);
		intent.putExtra(ShowAdvertActivity.expirationKey, expirationDate);
		intent.putExtra(ShowAdvertActivity.messageIdKey, messageId);
		intent.putExtra(ShowAdvertActivity.advertIdKey, advertID);
		intent.putExtra(ShowAdvertActivity.showCallKey, true);
		intent.putExtra("ExtraAppCall", activity.getIntent().getBooleanExtra("ExtraAppCall", false));
		
		activity.startActivity(intent);
	}

	/**
	 * The call an advert sponsors when the app showed it (MainActivity.ShowAdverts): placed on the
	 * app's call screen. False for the library's own adverts, whose call the caller places.
	 */
	public static boolean placeAppCall(Activity activity, int messageId, long advertId) {
		// Without the flag it returns false and changes nothing.
		if (!activity.getIntent().getBooleanExtra("ExtraAppCall", false))
			return false;
		// The sponsored call is recorded and createCall is set before CallActivity starts, with
		// the current phone number and transmutation flag.
		ServerHub.callDetails.SetSponsoredCall(messageId, advertId);
		com.peltadex.android.horizoncall.layout.CallActivity.createCall = true;
		activity.startActivity(new Intent(activity, com.peltadex.android.horizoncall.layout.CallActivity.class)
				.putExtra("PhoneNumber", AppState.NumberFormatter.getPhoneNumber()).putExtra("AllowTransmutation", CallActivity.allowTransmutation));
		return true;
	}

	/**
	 * AdvertDialog takes its arguments in a different order from this method: reference2 comes
	 * before message, and reference comes after duration.
	 */
	public static void showAdvertPopup(AdvertActivity activity, final int id, final long advertID,
			final int messageType, boolean isNew, final int status,
			String reference, String reference2, String message, int duration,
			int totalBalance, int currentBalance, String advertBanner, String expirationDate) {
		// Create custom dialog object
		AdvertDialog dialog = new AdvertDialog(activity, id, advertID, messageType,
				isNew, status, reference2, message, duration, reference, totalBalance, currentBalance, advertBanner, expirationDate);

		// Set dialog properties and show
		dialog.show3();	
	}

	/**
	 * Any level at or below 1e-8 counts as muted, which absorbs float rounding near zero.
	 */
	public static boolean isMuted() {
		return AppState.AppSettings.getVolumeLevel() <= 0.00000001f;
	}

	/**
	 * Does nothing when no playback is running.
	 */
	protected static void stopPlayback() {
		if (playbackTask != null && playbackTask.isPlaying()) {
			playbackTask.stopPlayback();
		}
	}

	/**
	 * Starts CallActivity with createCallExtra set and the call marked pending, then finishes this
	 * list.
	 */
	public void returnToCall() {
		Intent intent = null;

		intent = new Intent(this, CallActivity.class);

		intent.putExtra("PhoneNumber", AppState.NumberFormatter.getPhoneNumber());
		intent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		CallActivity.createCallExtra = true;
		Session.setCallPending(true);

		startActivity(intent);
		finish();
	}
	
	/**
	 * Builds a join of Messages and Adverts limited to advert-type messages with CurrentBalance
	 * above zero, sorted descending by the chosen key, e.g. Expiry gives " ORDER BY ExpirationDate
	 * DESC". Any exception is logged and leaves the current adapter in place.
	 */
	public void loadAdverts(final SortOrder sortOrder) {
		try {
			try {				
				String order = "";								
				
				if(sortOrder == SortOrder.Credit) {
					order = " ORDER BY " + "CurrentBalance DESC";
				} else if(sortOrder == SortOrder.Expiry) {
					order = " ORDER BY " + "ExpirationDate DESC";
				} else {
					order = " ORDER BY " + "Date DESC";
				}
				
				// The app (MainActivity.ShowAdverts) shows the adverts it stored (Session.WriteAdvertToDb),
				// its one image as the full advert
				boolean appCall = getIntent().getBooleanExtra("ExtraAppCall", false);
				// App-call adverts come from the app's own database and alias AdvertBanner as
				// LargeAdvertImage, so each of those rows has a large image and opens the full
				// advert screen.
				SQLiteDatabase db = appCall ? new AppDb().getReadableDatabase() : DatabaseHelper.getInstance()
						.getWritableDatabase();
				Cursor cursor = db.rawQuery( "SELECT *" + (appCall ? ", AdvertBanner AS LargeAdvertImage " : " ")
						+ "FROM " + "Messages" + ", " + "Adverts" + " "
								+ "WHERE "
								+ DatabaseHelper.joinNames("Messages", "Type") + "=" + (int) MessageType.Advert.getCode() + " AND "
								+ DatabaseHelper.joinNames("Messages", "_id") + "=" + DatabaseHelper.joinNames("Adverts", "fMessageID") + " AND "
								+ DatabaseHelper.joinNames("Adverts", "CurrentBalance") + " > 0 "
								+ " AND lower(" + "Message" + ") LIKE lower('%%')"
								+ order, null);
				
				// Runs on every load, so visibility here depends only on whether the volume is
				// muted.
				if (isMuted()) {
					skipButton.setVisibility(View.GONE);
				} else {
					skipButton.setVisibility(View.VISIBLE);
				}								

				// A new adapter also resets the one-shot automatic-open flags.
				AdvertListAdapter listAdapter = new AdvertListAdapter(this, cursor);
				setListAdapter(listAdapter);
				// The old cursor is closed only after the new adapter is set, so the list never
				// holds a closed cursor.
				if (advertsCursor != null && advertsCursor != cursor) {
					advertsCursor.close();
				}
				advertsCursor = cursor;
			} catch (Exception e) {
				Session.logError(className, "Error getting Adverts from Db", e);				
			}
		} finally {
		
		}
	}

	/**
	 * false (face near the sensor) switches to fullscreen and hides the layout; true restores the
	 * status bar and shows it.
	 */
	public void setProximityState(boolean screenOn) {
		if (screenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layoutScreen.setVisibility(View.VISIBLE);
			if (playbackTask != null && playbackTask.isPlaying()) {
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			layoutScreen.setVisibility(View.INVISIBLE);
			if (playbackTask != null && playbackTask.isPlaying()) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Stops audio before the activity leaves.
		stopPlayback();
		super.onBackPressed();
	}

	/**
	 * Assigns the static views that loadAdverts, PlaybackTask and the sensor handler rely on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.LayoutRes.adverts);

		layoutScreen = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutScreen);
		listView = (ListView) findViewById(android.R.id.list);
		backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		skipButton = (Button) findViewById(ResourceIds.IdRes.buttonSkip);
		sortButton = (Button) findViewById(ResourceIds.IdRes.buttonSort);
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				 AdvertActivity.this.finish();
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				returnToCall();
			}
		});	
		

		sortButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Advances the order and requeries at once.
				sortOrder = sortOrder.next();
				loadAdverts(sortOrder);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Turns the speaker back off on the way out.
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(false);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops playback, unregisters the sensor and turns the speaker off while the screen is not
		// in front.
		stopPlayback();

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(false);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Bundle extras = this.getIntent().getExtras();
		// Only when extras exist: copies PhoneNumber, and sets AllowTransmutation from the extra
		// or to true when it is absent; with no extras both stay unchanged.
		if (extras != null) {
			if (this.getIntent().hasExtra("PhoneNumber")) {
				String phoneNumber = extras.getString("PhoneNumber");
				AppState.NumberFormatter.setPhoneNumber(phoneNumber);
			}
			if (this.getIntent().hasExtra("AllowTransmutation")) {
				CallActivity.allowTransmutation = extras.getBoolean("AllowTransmutation");
			} else {
				CallActivity.allowTransmutation =true;
			}
		}
		
		Session.resumeSession();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Volume keys control the voice-call stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Register proximity sensor listener
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sensorManager != null) {
			// Registers at UI rate; onPause unregisters the listener.
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_UI);
		}

		// loadAdverts, called just below, sets the skip button's visibility again from isMuted.
		if(!AppState.AppSettings.isSkipDisabled()) {
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.GONE);
		}
		
		loadAdverts(sortOrder);
		
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Stub: Required by SensorEventListener
	}

	/**
	 * On devices matched by DeviceQuirks.isSghM919Device the screen always stays on. Elsewhere,
	 * while audio plays, a reading of 0 blanks the screen and any other value restores it; with no
	 * playback the screen stays on.
	 */
	public void onSensorChanged(SensorEvent event) {
		try {
			if (DeviceQuirks.isSghM919Device()) {
				setProximityState(true);
			} else {
				if (playbackTask != null && playbackTask.isPlaying()) {
					// Proximity sensor is required
					if (event.values[0] == 0) {
						setProximityState(false);
					} else {
						setProximityState(true);
					}
				} else {
					setProximityState(true);
				}
			}
		} catch (Exception e) {
			Session.logError(className, "Proximity Sensor Error.", e);
		}
	}
}
