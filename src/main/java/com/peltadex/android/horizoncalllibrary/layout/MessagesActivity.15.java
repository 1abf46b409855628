package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.call.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.messaging.MessageEvent;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;
import com.peltadex.android.horizoncalllibrary.sticker.StickerReadOne;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.ExecutorCompatTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener  {
	public static LinearLayout attachmentLayout3;
	private static final String logTag = MessagesActivity.class.getSimpleName();
	protected static LinearLayout messagesLayout;
	protected static LinearLayout bannerLayout;
	protected static Uri defaultUri;
	protected static FrameLayout overlayFrame;
	protected static GridView stickerGrid;
	protected static TableRow actionRow;
	protected static TextView selectedLabel;
	public static boolean isLoading;
	protected static int timedMessageSeconds;

	protected static String conversationId;
	protected static String lastNumber;
	protected static boolean isSecure;

	protected static ImageView avatarImage;
	protected static TextView titleView;

	protected static DatabaseHelper conversation;
	public static  MessagesActivity instance;
	
	protected int itemWidth = 0;
	protected int itemHeight = 0;

	public static class MessagesAdapter extends CursorAdapter implements Filterable{

		protected static Bitmap placeholderBitmap = null;
		protected static int colorInbound;
		protected static int colorBlack;

		LinearLayout contentLayout;
		LinearLayout footerLayout;
		ImageView avatarView2;
		protected boolean isSelected = false;
		
		protected MessagesActivity activity = null;

		protected void forwardMessage(String parsedText, int type, String file, int fileLocation){
			Intent intentEvent;

			intentEvent = new Intent(manager.currentActivity, QuickContactChooserActivity.class);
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
			manager.currentActivity.startActivity(intentEvent);
		}

		protected void addMembersToGroup2(long groupId){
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

		protected static class ContactListAdapter extends MenuDialog {

			public ContactListAdapter(	Activity activity, String title, ArrayList<TopNavButton> optionsArray) {
				super(activity, title, optionsArray);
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

		protected class ProgressTask extends StickerReadOne {

			protected ProgressBar progressBar; 
			public ProgressTask(Activity activity, String stickerUrl,ProgressBar progressBar, boolean force){
				super(activity,stickerUrl, force);
				this.progressBar = progressBar;

			}
			@Override
			protected void onResult(Integer result){
				super.onResult(result);
				// The bar is hidden after the base result handling. It is shown again on each
				// execution in onPreExecute.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(Object result) {
				this.onResult((Integer) result);
			}

			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	protected class SendResultTask extends LocationAwareTask {

		protected boolean forwardMode = false;

		public SendResultTask(MessagesActivity activity, boolean forwardMode) {

			super(activity);
			this.forwardMode = forwardMode;
		}


		@Override
		protected void handleResult(Integer result) {
			// Cleanup runs before any outcome is handled. Results other than -1, 1 and 0 show
			// nothing.
			cleanUp();

			if (result.intValue() == -1) {
				manager.showMessage(MessagesActivity.this,Strings.failureTitle, Strings.failureMessage);
			} else if (result.intValue() == 1){
				MessagesActivity.this.sendLocation(latitude, longitude, zoomLevel, mapsLabel, forwardMode);
			} else if (result.intValue() == 0) {
				manager.showError(MessagesActivity.this, Strings.noResultsMessage);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleResult((Integer) result);
		}
	}



	public class PictureSendTask extends BaseActivityTask {

		protected final String filePath;
		protected final boolean compressed;
		protected final boolean deleteAfter;
		protected final boolean deleteAfter2;
		protected long messageId;

		public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2){

			super(activity, false);

			this.filePath = filePath;
			this.compressed = compressed;
			this.messageId = -1;
			this.deleteAfter = deleteAfter;
			this.deleteAfter2 = deleteAfter2;
		}

		protected Integer sendPicture(String... params) {

			try{

				// Only a positive messageId takes the sendMediaFile path; otherwise sendImage
				// receives the id, which starts at -1.
				if (messageId > 0){
					sendMediaFile(this.filePath, compressed, deleteAfter, deleteAfter2);
				} else {
					sendImage(this.filePath, this.compressed, messageId, deleteAfter, deleteAfter2);
				}
			} catch (Exception e){
				Session.logException(MessagesActivity.logTag, "Error sending picture", e);
			}

			// Always returns 0; failures are only logged.
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendPicture((String[]) params);
		}
	}  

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
				int columnWidth = (int) ((manager.getAppState().getScreenWidth() - 16.0f)/3.0f + 0.5f);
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
				manager.handler.sendMessage(Message.obtain());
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

	protected class RefreshTask extends ConfirmDialog {

		public RefreshTask(Activity a, String title, String message){
			super(a, title, message);
			this.messageView.setText(MessagesActivity.headerTitle);
		}

		@Override
		public boolean dismissDialog(){
			// The chat is deleted from the database before the dialog is dismissed.
			MessagesActivity.this.deleteChatFromDb();

			return super.dismissDialog();
		}
	}

	public class ConferenceTask extends ConfirmDialog {

		public ConferenceTask(Activity a){
			super(a, dialogTitle, dialogMessage);
		}

		@Override
		public boolean dismissDialog(){
			/*
			 * Exit secure conversation
			 */

			isSecure = false;
			Session.clearSecureSession(conversationId);

			Session.setSecureMode(conversationId, false, true);

			Session.refreshConversation(conversationId);



			sendTypingStatus(instance, false, Session.isSecureConversation(conversationId));
			refreshScreen();
			return super.dismissDialog();
		}
	}



}
