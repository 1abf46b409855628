/*
 * Runs a sticker store screen. On creation it requests the sticker list, then fills a banner
 * ViewFlipper, placed as the list header, and a list of sticker sets from which the user can
 * preview, buy or download a set. Network work goes through request subclasses whose parseResponse
 * overrides post view changes back with runOnUiThread. Set media downloads are tracked in
 * downloadingSetIds, guarded by synchronizing on that list, so rows drawn meanwhile show a
 * spinner. A purchase flows from PurchaseTask to SetDownloadTask, then to queueSetDownload, which
 * starts SetMediaTask.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.store.BannerImageRequest;
import com.peltadex.android.horizoncalllibrary.store.PreviewImageRequest;
import com.peltadex.android.horizoncalllibrary.store.SetMediaRequest;
import com.peltadex.android.horizoncalllibrary.store.SetPurchaseRequest;
import com.peltadex.android.horizoncalllibrary.store.StickerListRequest;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;
import com.peltadex.android.horizoncalllibrary.sticker.StickerBanner;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerStoreActivity extends StatisticsActivity {

	{
		// The instance initializer sets the inherited activityType after the superclass
		// constructor and before the rest of this class's construction runs.
		activityType = "J1";
	}

	private static final String TAG = StickerStoreActivity.class.getName();

	protected static DatabaseHelper databaseHelper = null;
	protected static SQLiteDatabase database = null;
	/**
	 * These views are static so the static PreviewImageTask can reach them; each onCreate
	 * overwrites them with the views of the newest instance.
	 */
	protected static ListView stickerSetList;
	protected static ImageView previewImage;
	protected static ScrollView previewLayout;
	protected static boolean loaded = false;

	/**
	 * Shared formats; formatDate resets their time zone to the device default on every call.
	 */
	protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	protected ViewFlipper bannerFlipper;
	protected RelativeLayout noStickersLayout;

	/**
	 * Banner size in pixels, derived once from the first decoded banner bitmap; zero in either
	 * value means it is not yet computed.
	 */
	protected int previewHeight = 0;
	protected int previewWidth = 0;

	protected StickerSetAdapter adapter;
	protected Button backButton;
	/**
	 * Shared by both touch listeners; each ACTION_DOWN overwrites it.
	 */
	protected float touchStartX;
	/**
	 * Assigned only on the UI thread when the list response arrives; loadStickerSets rebuilds the
	 * adapter from it.
	 */
	protected ArrayList<StickerSet> stickerSets;

	/**
	 * Ids for which getStickerView has already scheduled a delayed media download, so redrawing a
	 * row does not schedule it again.
	 */
	protected ArrayList<String> pendingSetIds = new ArrayList<String>();
	/**
	 * Banner image names from the latest list response; BannerImageTask adds a fetched image to
	 * the flipper only when its name is in here.
	 */
	protected ArrayList<String> loadedSetIds = new ArrayList<String>();
	/**
	 * Ids queued or running in SetMediaTask; scheduler threads and request callbacks both touch
	 * it, so every access synchronizes on the list itself.
	 */
	protected ArrayList<String> downloadingSetIds = new ArrayList<String>();

	@Override
  protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_store);

		stickerSetList = (ListView)findViewById(R.id.listViewStickerSets);
		noStickersLayout = (RelativeLayout)findViewById(R.id.relativeLayoutNoStickers);
		previewImage = (ImageView)findViewById(R.id.imageViewPreviewSet);
		previewLayout = (ScrollView)findViewById(R.id.PreviewLayout);
		backButton = (Button)findViewById(R.id.buttonBack);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				onBackPressed();
			}
		});

		//Creates banner view flipper and adds as a header to the list view
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because addHeaderView attaches it to the list.
		View bannerConvertView = inflater.inflate(R.layout.sticker_store_banner, null);
		bannerFlipper = (ViewFlipper)bannerConvertView.findViewById(R.id.viewFlipperBanners);
		// Passing false makes the banner header unselectable, and null means it carries no data
		// object.
		stickerSetList.addHeaderView(bannerConvertView, null, false);
		
		//Banner image touch and click listeners
		bannerFlipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_UP, an end X left of the start shows the next banner with the default
				// right-to-left slides. Any other release, including a tap with equal X, switches
				// to left-in and right-out slides for showPrevious. Example: down at 300 and up at
				// 120 calls showNext.
				switch (event.getAction()) {
				//Start touch event
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					break;
					//Release touch event
				case MotionEvent.ACTION_UP:
					float touchEndX = event.getX();
					if (touchStartX > touchEndX) {
						bannerFlipper.showNext();
					} else {
						bannerFlipper.setInAnimation(v.getContext(), R.anim.flipper_slide_in_left);
						bannerFlipper.setOutAnimation(v.getContext(), R.anim.flipper_slide_out_right);
						bannerFlipper.showPrevious();
					}
					break;
				default:
					break;
				}
				// Runs after every event, so the animations return to slide-in-right and
				// slide-out-left for the next showNext.
				bannerFlipper.setInAnimation(v.getContext(), R.anim.flipper_slide_in_right);
				bannerFlipper.setOutAnimation(v.getContext(), R.anim.flipper_slide_out_left);
				// Returning false lets the view's own touch handling run as well.
				return false;
			}

		});
		// Setting a click listener marks the flipper clickable, so it claims ACTION_DOWN and keeps
		// receiving the rest of the gesture, including the ACTION_UP the touch listener needs.
		bannerFlipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
			}
		});
		
		//Preview image change touch and click listeners
		previewLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				//Start touch event
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					break;
					//Release touch event
				case MotionEvent.ACTION_UP:
					float touchEndX = event.getX();
					// Goes back only when the finger moves right by more than half the list width.
					// Example: with a width of 1080 and a start at 100, the release must be past
					// 640.
					if (stickerSetList.getWidth() / 2 + touchStartX < touchEndX)
					{
						onBackPressed();
					}
					break;
				default:
					break;
				}
				return false;
			}
			
		});
		
		// Makes the preview layout clickable for the same reason as the banner flipper.
		previewLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// Requests the list with the endpoint "free" and a progress indicator;
		// StickerListTask.parseResponse handles the result.
		StickerListTask stickerListTask = new StickerListTask(StickerStoreActivity.this, "free", true);
		stickerListTask.Execute();

		
		
	}

	/**
	 * Today's dates show only the time, because the flags are replaced rather than OR'ed; other
	 * dates show date and time with an abbreviated month. The instant passed to formatDateTime is
	 * shifted by the default zone's offset at that instant. Any exception, such as a null date, is
	 * logged and leaves the empty string as the result.
	 */
	public String formatDate(Date date) {
		String datestr = "";
		TimeZone timeZone = TimeZone.getDefault();
		timeFormat.setTimeZone(timeZone);
		dateTimeFormat.setTimeZone(timeZone);    	  
		try {
			long when =  date.getTime();
			int flags = 0;
			flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
			flags |= android.text.format.DateUtils.FORMAT_SHOW_DATE;

			if (!MessagesActivity.isToday(date)) {
				flags |= android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
			}else
			{
				flags = android.text.format.DateUtils.FORMAT_SHOW_TIME;
			}
			datestr = android.text.format.DateUtils.formatDateTime(this,
					when + TimeZone.getDefault().getOffset(when), flags);  
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			int offset = calendar.get(Calendar.ZONE_OFFSET);
			int daylightOffset = calendar.get(Calendar.DST_OFFSET);
			int hours = (offset + daylightOffset)/(60 * 60 * 1000);
		} catch (Exception e) {
			Session.logDebug(TAG, "Bad Date");
		}

		return datestr;
	}

	/**
	 * True from queueSetDownload until SetMediaTask finishes, or until its fetch returns no data.
	 */
	private boolean isSetDownloading(String setId) {
		synchronized (downloadingSetIds) {
			return downloadingSetIds.contains(setId);
		}
	}

	/**
	 * Marks the id before the task starts, so rows drawn in between show the spinner. listPosition
	 * is used as a view id, because getStickerView sets each row's id to its set's index in items.
	 */
	protected void queueSetDownload(Activity activity, int listPosition, String setId) {
		synchronized (downloadingSetIds) {
			downloadingSetIds.add(setId);
		}
		SetMediaTask setMediaTask = new SetMediaTask(activity, listPosition, setId, false);
		setMediaTask.Execute();
	}

	/**
	 * Sends the purchase request; when it answers 200, SetDownloadTask goes on to queue the media
	 * download.
	 */
	protected void startSetDownload(Activity activity, int listPosition, String setId) 
	{
		SetDownloadTask setDownloadTask = new SetDownloadTask(activity, listPosition, setId, false);
		setDownloadTask.Execute();
	}

	/**
	 * Fetches the set's preview image; PreviewImageTask then swaps the list for the preview
	 * layout.
	 */
	protected static void downloadPreview(Activity activity, String setId) {
		PreviewImageTask previewImageTask = new PreviewImageTask(activity, setId, true);
		previewImageTask.Execute();
	}
	
	/**
	 * Back first closes an open preview and restores the list, and leaves the activity only when
	 * no preview is shown. The back button and the preview swipe both route through here.
	 */
	@Override
	public void onBackPressed() {
		if (previewLayout.isShown()) {
			previewLayout.setVisibility(View.GONE);
			stickerSetList.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Rebuilds the adapter from the stickerSets held in memory, so rows redraw and pick up newly
	 * saved image files. Called from onResume and after each banner image arrives. Right after
	 * onCreate, stickerSets is still null, so the no-stickers layout shows until the list response
	 * is handled. Errors are logged, not thrown.
	 */
	public void loadStickerSets() {
		try {
			databaseHelper = DatabaseHelper.getInstance();
			database =  databaseHelper.getWritableDatabase();
			String query = "SELECT * FROM StickerSet ORDER BY _id DESC";
			database.rawQuery(query, null).close();
			if (stickerSets != null && stickerSets.size() > 0)
			{
				noStickersLayout.setVisibility(View.GONE);
				adapter = new StickerSetAdapter(this, stickerSets);
				stickerSetList.setAdapter(adapter);
			} else {
				noStickersLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e)
		{
			Session.logError(TAG, "Sticker Table error!", e);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		loadStickerSets();
	}

	/**
	 * Builds each row afresh from a StickerSet; items is the same list handed to ArrayAdapter, so
	 * indexOf matches adapter positions.
	 */
	protected class StickerSetAdapter extends ArrayAdapter<StickerSet> implements Filterable
	{
		protected LayoutInflater inflater = null;
		protected ArrayList<StickerSet> items;
		protected Activity activity = null;

		public StickerSetAdapter(Activity act, ArrayList<StickerSet> values) {
			super(act, R.layout.sticker_store_listitem, values);
			activity = act;
			items = values;
			inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Purchase and download flags come from Session, where the value 1 means set. getPrice
		 * must hold a number string, because parseDouble throws otherwise. A price of zero or less
		 * counts as free.
		 */
		protected View getStickerView(StickerSet s, View convertView, ViewGroup parent)
		{
			final String setId = s.getId();
			final String json = s.getJson();
			final boolean purchased = Session.getStickerSetPurchased(setId) == 1;
			final boolean downloaded = Session.getStickerSetDownloaded(setId) == 1;
			final boolean free = !(Double.parseDouble(s.getPrice()) > 0);
			final boolean downloading = isSetDownloading(setId); //The download thread exists in the queue, but may not be active yet
			// The currency is followed directly by the price, with no space.
			final String priceText = "" + s.getCurrency() + s.getPrice();

			final int position;
			View view = inflater.inflate(R.layout.sticker_store_listitem, parent, false);
			// Later tasks call findViewById with this id, the set's index, to reach this row's
			// status image and spinner.
			view.setId(items.indexOf(s));
			position = view.getId();

			LinearLayout stickerCountLayout = (LinearLayout)view.findViewById(R.id.linearLayoutStickerCount);
			TextView textViewSetName = (TextView) view.findViewById(R.id.textViewSetName);
			TextView textViewStickerCount = (TextView) view.findViewById(R.id.textViewStickerCount);
			TextView textViewCountValue = (TextView) view.findViewById(R.id.textViewStickerCountValue);
			TextView textViewUnitsValue = (TextView) view.findViewById(R.id.textViewUnitsValue);
			TextView textViewDatePurchased = (TextView) view.findViewById(R.id.textViewDatePurchased);
			ImageView imageViewPreview = (ImageView) view.findViewById(R.id.imageViewPreview);
			ImageView imageViewStatus = (ImageView) view.findViewById(R.id.imageViewStatus);
			ProgressBar stickerProgressBar = (ProgressBar) view.findViewById(R.id.stickerProgressBar);

			// Used for the preview path when the JSON is empty or fails to parse.
			String previewName = "001";
			try {
				if (StringUtils.hasText(json)) {
					// The row text comes from a second StickerSet parsed from the stored JSON,
					// while the flags above come from the outer set and Session.
					StickerSet set = new StickerSet(new JSONObject(json));

					//Set name
					textViewSetName.setText(set.getName());

					//Status image or purchase price depending on if downloaded
					if (Double.parseDouble(set.getPrice()) <= 0)
					{
						textViewUnitsValue.setText(Strings.freeLabel);
					} else {
						textViewUnitsValue.setText(priceText);
						// Starts with the default drawable, then looks up one named
						// purchase_sticker_set_ plus the lowercased currency code. For a code
						// "EUR" that is purchase_sticker_set_eur, and getIdentifier returns 0 when
						// no such drawable exists, which keeps the default.
						if (!free && !downloaded)
						{
							//Purchase image default
							imageViewStatus.setImageResource(R.drawable.purchase_sticker_set_usd);
							//Purchase image by currency
							String curr = "purchase_sticker_set_" + set.getCurrencyCode().toLowerCase();
							int resid = getResources().getIdentifier(curr, "drawable", getPackageName());
							if (resid != 0) {
								imageViewStatus.setImageResource(resid);
							}
						}						
					}

					//Sticker count
					int stickerCount = set.getStickerCount();
					// A count of zero or less leaves the layout's default text.
					if (stickerCount > 0)
						textViewCountValue.setText(String.valueOf(stickerCount));

					//Date
					SimpleDateFormat isoFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
					Date date = null;
					try {
						date = isoFormat.parse(set.getDate());
						textViewDatePurchased.setText(formatDate(date));
					} catch (ParseException e) {
					}
					previewName = set.getPreviewName();

					// Precedence is a purchased tick, then a spinner while queued, and then, for a
					// downloaded set, a scheduled media download that runs only on Wi-Fi.
					if (purchased) {
						imageViewStatus.setImageResource(R.drawable.tick);
					} else if (downloading) {
						imageViewStatus.setVisibility(View.INVISIBLE);
						stickerProgressBar.setVisibility(View.VISIBLE);
					} else if (downloaded)
					{
						ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
						{
							if (!pendingSetIds.contains(setId))
							{
								// The delay is 200 ms times the set's index, so index 3 waits 600
								// ms. shutdown right after scheduling still lets the delayed task
								// run, under ScheduledThreadPoolExecutor defaults.
								ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
								ses.schedule(new Runnable() {
									@Override
									public void run() {
										queueSetDownload(activity, position, setId);
									}
								},200 * items.indexOf(s), TimeUnit.MILLISECONDS); //stagger downloads by at least 0.2 second intervals, rises linearly
								ses.shutdown();
								// Recorded so rows redrawn on scroll or after an adapter rebuild
								// do not schedule the same set again.
								pendingSetIds.add(setId);
							}
						}
					}
				}
			}catch (JSONException je) {
				Session.logError(TAG, "Sticker set json error!", je);
			}

			// createFromPath returns null when the file is missing or undecodable, and the row
			// then keeps the layout's image.
			Drawable previewBitmapDrawable = Drawable.createFromPath(StoragePaths.getFilePath(setId, previewName));
			if (previewBitmapDrawable != null)
			{
				imageViewPreview.setBackground(previewBitmapDrawable);
			}

			// Tapping anywhere on the row opens that set's preview.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadPreview(activity, setId);
				}
			});

			// For a purchased set this does nothing. A downloaded or free set queues its media
			// download directly. Any other set gets a confirm dialog with {price} replaced, and
			// the purchase starts from PurchaseTask.dismissDialog.
			imageViewStatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (purchased)
					{
						return;
					} else if (downloaded || free)
					{
						queueSetDownload(activity, position, setId);
					} else
					{
						String dialogMessage = Strings.purchaseQuestion.replace("{price}", priceText);
						StickerStoreActivity.PurchaseTask purchaseTask = new StickerStoreActivity.PurchaseTask(activity, position, setId, dialogMessage);
						purchaseTask.show3();
					}
				}
			});

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			StickerSet set = items.get(position);
			// A set named "Default Stickers", in any letter case, gets the dummy layout instead of
			// a sticker row.
			if (set.getName().equalsIgnoreCase("Default Stickers"))
			{
				return inflater.inflate(R.layout.dummy, parent, false);
			} else {
				return getStickerView(set, convertView, parent);
			}
		}
	}


	/**
	 * super.parseResponse fills banners and sets. Banner image names are collected into
	 * loadedSetIds before any view work is posted, so BannerImageTask can recognise banners when
	 * they arrive.
	 */
	protected class StickerListTask extends StickerListRequest {

		public StickerListTask(Activity act, String ep, boolean showProgress) {
			super(act, ep, showProgress);
		}

		@Override
		protected int parseResponse(JSONObject jo) throws JSONException {
			super.parseResponse(jo);
			int s = banners.length();
			for(int k = 0; k < s; k++) {
				JSONObject joo = (JSONObject)banners.get(k);
				StickerBanner setBanner = new StickerBanner(joo);
				loadedSetIds.add(setBanner.getImageName());
			}

			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// Each banner is decoded from its cached file. When that fails,
					// BannerImageTask requests it with an endpoint of set id and image name
					// joined, which it later splits with Sticker.getSuffix and
					// Sticker.getSetIdPrefix.
					for(int i = 0; i < banners.length(); i++) {						
						try {
							JSONObject object = (JSONObject)banners.get(i);
							StickerBanner setBanner = new StickerBanner(object);
							Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths.getFilePath(setBanner.getSetId(),setBanner.getImageName()));
							if (bitmap == null)
							{
								String setIdAndPicture = setBanner.getSetId() + setBanner.getImageName();
								BannerImageTask bannerImageTask = new BannerImageTask(activity, setIdAndPicture, false);
								bannerImageTask.Execute();
							}
							else
							{
								ImageView imageView = new ImageView(activity);
								imageView.setImageBitmap(bitmap);
								// Only the last three indices qualify; with 5 banners those are 2,
								// 3 and 4, and only the ones already cached are added here.
								if (i + 3 >= banners.length()) //Always load the most recent banners					
								{ //Don't add more than 3 banners to the flipper
									bannerFlipper.addView(imageView);
								}
								// The banner is scaled to the list width, once. Example: a width
								// of 1080 and a bitmap of 540x200 give a ratio of 2.0 and a height
								// of 400.
								if (previewHeight == 0 || previewWidth == 0)
								{
									previewWidth = StickerStoreActivity.stickerSetList.getWidth();
									float bitmapWidth = bitmap.getWidth();
									if (bitmapWidth != 0)
									{
										float ration = previewWidth / bitmapWidth;
										previewHeight = (int)(ration * bitmap.getHeight());
										bannerFlipper.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));
									}
								}
							}
						} catch (JSONException je) {
						}						
					}

					// Preview and thumbnail files missing from disk are fetched through
					// BannerImageTask too, using the same joined endpoint form.
					int setCount = sets.size();
					for (int i = 0; i < setCount; i++) {
						StickerSet set = sets.get(i);
						String setIdAndId = StoragePaths.getFilePath(set.getId(), set.getPreviewName());
						File file = new File(setIdAndId);
						if (!file.exists()) {
							String setIdAndPicture = set.getId() + set.getPreviewName();
							BannerImageTask bannerImageTask = new BannerImageTask(activity, setIdAndPicture, false);
							bannerImageTask.Execute();
						}
						String setIdAndThumbnail = StoragePaths.getFilePath(set.getId(), set.getThumbnailName());
						file = new File(setIdAndThumbnail);
						if (!file.exists()) {
							String setIdAndPicture = set.getId() + set.getThumbnailName();
							BannerImageTask bannerImageTask = new BannerImageTask(activity, setIdAndPicture, false);
							bannerImageTask.Execute();
						}
					}   

					// Sorting follows StickerSet's natural order. The sorted list replaces
					// stickerSets, so later calls to loadStickerSets reuse it.
					if (sets.size() > 0)
					{
						Collections.sort(sets);
						StickerStoreActivity.this.stickerSets = sets;
						noStickersLayout.setVisibility(View.GONE);
						adapter = new StickerSetAdapter(activity, sets);
						StickerStoreActivity.stickerSetList.setAdapter(adapter);
					} else {						
						noStickersLayout.setVisibility(View.VISIBLE);
					}
				}
			}
					);
			return 0;
		}
	}

	/**
	 * After super.parseResponse, the UI thread reloads the rows, so a new preview or thumbnail
	 * file appears. When the suffix is a banner name from loadedSetIds, the image also goes into
	 * the flipper. A NullPointerException is ignored, while running out of memory or any other
	 * exception shows a dialog.
	 */
	protected class BannerImageTask extends BannerImageRequest {

		public BannerImageTask(Activity act, String ep,	boolean showProgress) {
			super(act, ep, showProgress);
		}

		@Override
		protected int parseResponse(JSONObject jo) {
			try {
				super.parseResponse(jo);
				final String setIdAndEndPoint = endPoint;
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						loadStickerSets();
						String end = Sticker.getSuffix(setIdAndEndPoint);
						if (loadedSetIds.contains(end))
						{
							Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths.getFilePath(Sticker.getSetIdPrefix(setIdAndEndPoint),end));
							ImageView imageView = new ImageView(activity);
							imageView.setImageBitmap(bitmap);
							// With three or more children, the first one is removed before adding,
							// so the newest banners stay.
							if (bannerFlipper.getChildCount() < 3)
							{
								bannerFlipper.addView(imageView);
							}
							else
							{
								bannerFlipper.removeViewAt(0);
								bannerFlipper.addView(imageView);
							}
							// decodeFile returns null on failure, so sizing waits for a real
							// bitmap.
							if ((previewHeight == 0 || previewWidth == 0) && bitmap != null)
							{
								previewWidth = stickerSetList.getWidth();
								float bitmapWidth = bitmap.getWidth();
								if (bitmapWidth != 0)
								{
									float ration = previewWidth / bitmapWidth;
									previewHeight = (int)(ration * bitmap.getHeight());
									bannerFlipper.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));
								}
							}
						}
					}
				}
						);
			} catch(NullPointerException ne) {
			} 
			catch (OutOfMemoryError e) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						new OkDialog(activity,null,Strings.outOfMemoryMessage).show();
					}
				}
						);
			}
			catch(Exception e) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						new OkDialog(activity,null,Strings.errorMessage).show();
					}
				}
						);
			}
			return 0;
		}
	}

	/**
	 * The constructor runs on the caller's thread, here the UI thread from dismissDialog, and
	 * switches the row at viewId to its spinner right away.
	 */
	protected class SetDownloadTask extends SetPurchaseRequest {
		ProgressBar progressBar;
		int viewId;
		ImageView statusImage;

		public SetDownloadTask(Activity act, int vId, String ep, boolean showProgress) {
			super(act, ep, showProgress);
			viewId = vId;
			View view = findViewById(vId);
			statusImage = (ImageView) view.findViewById(R.id.imageViewStatus);
			progressBar = (ProgressBar) view.findViewById(R.id.stickerProgressBar);
			statusImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected int parseResponse(JSONObject jo) throws JSONException {
			// The spinner is cleared whatever the response code.
			super.parseResponse(jo);
			activity.runOnUiThread(new Runnable(){ //Update progress spinner state
				@Override
				public void run(){			
					if (statusImage != null)
					{
						statusImage.setVisibility(View.VISIBLE);
					}
					if (progressBar != null)
					{
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			}
					);	
			// A 200 response marks the set downloaded, shows the download icon and queues the
			// media download; any other code marks it not downloaded.
			if (responseCode == 200) {
				Session.setStickerSetDownloaded(setId, true);
				activity.runOnUiThread(new Runnable(){ // change image to download
					public void run(){ 
						if (statusImage != null)
						{
							statusImage.setImageResource(R.drawable.download_sticker_set);
						}
					} 
				}
						);
				queueSetDownload(activity, viewId, setId);
			}else {
				Session.setStickerSetDownloaded(setId, false);
			}
			// Stores the balance field filled by the purchase request, narrowed to float.
			AppState.AppSettings.setBalance((float)balance);

			return 0;
		}
	}

	protected class SetMediaTask extends SetMediaRequest {
		ProgressBar progressBar;
		ImageView statusImage;

		/**
		 * May be built on a scheduler thread, so the row lookup is posted to the UI thread. When
		 * no view has that id, statusImage stays null and every later view update is skipped.
		 */
		public SetMediaTask(Activity act, final int vId, final String ep, boolean showProgress) {
			super(act, ep, showProgress);
			try{
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){			
						View view = findViewById(vId);
						if (view == null) return;
						statusImage = (ImageView) view.findViewById(R.id.imageViewStatus);
						progressBar = (ProgressBar) view.findViewById(R.id.stickerProgressBar);
						statusImage.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
					} } );	
			} catch (Exception e)
			{
			}
		}	


		@Override
		protected int parseResponse(JSONObject jo) {
			try {
				super.parseResponse(jo);
				activity.runOnUiThread(new Runnable(){ // show the tick
					public void run(){ 				
						// A null statusImage means no row was found, so no tick is shown.
						if (statusImage == null) return;
						statusImage.setImageResource(R.drawable.tick);
						statusImage.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
					} }
						);
			} catch(NullPointerException ne) {
			} 
			catch (OutOfMemoryError e) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if (statusImage != null) {
							statusImage.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}
						new OkDialog(activity, null, Strings.outOfMemoryMessage).show();
					}
				}
						);
			}
			catch(Exception e) {
				try{
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							if (statusImage != null) {
								statusImage.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.INVISIBLE);
							}
							new OkDialog(activity, null, Strings.errorMessage).show();
						}
					}
							);
				} catch (Exception ee)
				{
				}
			}
			finally {
				// Clears the downloading mark on every outcome, so the row redraws without a
				// spinner.
				synchronized (downloadingSetIds) {
					downloadingSetIds.remove(setId);
				}
			}
			return 0;
		}

		@Override
		public String fetchUrl(String url) throws IOException {
			String data = null;
			URL url2 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			String lang = Locale.getDefault().toString();
			int deviceId = Settings2.getInt(SettingKey.DeviceID);
			long userExt = Settings2.getLong(SettingKey.UserExt);
			long userPin = Settings2.getLong(SettingKey.UserPIN);
			String ohgCustom = Session.clientInfo + ";" + deviceId + ";" + userExt + ";" + userPin;
			conn.setRequestProperty("Accept-Language", lang);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("OHG-Custom", ohgCustom);
			// The code is only logged. For error statuses getInputStream throws an IOException,
			// which the catch below logs, and null is returned.
			int responseCode = conn.getResponseCode();
			Session.logDebug(TAG, url);
			Session.logDebug(TAG, "Response Code: " + responseCode);

			BufferedReader reader = null;
			try {
				// read the output from the server
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer stringBuffer = new StringBuffer();
				String line = "";        
				while ((line = reader.readLine()) != null) {  
					stringBuffer.append(line);
				}      
				data = stringBuffer.toString();
			}
			catch (Exception exception) {
				Session.logError(TAG, "Media fetch error!", exception);
			}
			catch (OutOfMemoryError oome)
			{
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ioe) {
					}
				}
				conn.disconnect();
			}
			return data;
		}

		@Override
		protected int downloadMedia()	throws IOException, URISyntaxException, JSONException {
			String mediaServer = getResources().getString(R.string.media_server);
			String path = getPath();
			URI uri = new URI("http://" + mediaServer  + path);
			String data = fetchUrl(uri.toASCIIString());
			if (data == null) {
				synchronized (downloadingSetIds) {
					downloadingSetIds.remove(setId);
				}
				activity.runOnUiThread(new Runnable(){ // notify the user that the download failed
					@Override
					public void run(){			
						if (statusImage != null) {
							statusImage.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}
						new OkDialog(activity,null, Strings.errorMessage).show();
					} }
						);
			}
			return parseData(data);
		}
	}

	/**
	 * Static, so it reaches the views only through the static fields. imageBase64 is decoded into
	 * a bitmap and set as the preview background.
	 */
	protected static class PreviewImageTask extends  PreviewImageRequest {
		public PreviewImageTask(Activity act, String ep,	boolean showProgress) {
			super(act, ep, showProgress);
		}

		@Override
		protected int parseResponse(JSONObject jo) throws JSONException {
			super.parseResponse(jo);	
			byte[] imageData = Base64.decode(imageBase64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			final Drawable bitmapDrawable = new BitmapDrawable(bitmap);
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					previewImage.setBackground(bitmapDrawable);
					float imageWidth = bitmapDrawable.getIntrinsicWidth();
					float imageHeight = bitmapDrawable.getIntrinsicHeight();
					// The list width is read before the list is hidden, while it is still laid
					// out. Example: a width of 1080 with a 360x480 image gives a ratio of 3 and a
					// minimum height of 1440.
					float previewWidth = stickerSetList.getWidth();
					float ratio = previewWidth / imageWidth;
					int previewHeight = (int) (ratio * imageHeight);
					previewImage.setMinimumHeight(previewHeight);
					previewImage.requestLayout();
					previewLayout.setVisibility(View.VISIBLE);
					stickerSetList.setVisibility(View.GONE);
				}
			}
			);
			return 0;			
		}
	}

	/**
	 * A confirm dialog whose dismissDialog starts the purchase request for the stored set and row
	 * before returning the superclass result.
	 */
	protected class PurchaseTask extends ConfirmDialog {

		private final Activity activity;
		private String setId;
		private int position;

		public PurchaseTask(final Activity act, int pos, String ep, String question) {
			super(act, null, question);
			this.activity = act;
			this.setId = ep;
			this.position = pos;
		}

		@Override
		public boolean dismissDialog() {
			startSetDownload(activity, position, setId);
			return super.dismissDialog();
		}
	}
}
