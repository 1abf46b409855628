/*
 * Shows a contact chooser while it prepares a media attachment described by the launching intent's
 * extras. onCreate reads "quickType" and an optional "EXTRA_FILEPATH". With a path, it records an
 * image path or giphy id in the extras, or starts transcoding a video into a temporary file.
 * Without a path, it launches the camera, and onActivityResult writes the captured result back
 * into the same extras bundle. openMoreContacts copies that bundle into the intent for the full
 * chooser, so values added later do not reach it. The static instance and compressionFuture let
 * other classes reach the latest screen and cancel the latest transcode.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.ResourceIds.AnimRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.ProgressDialog2;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.storage.EncryptedSegment;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.MediaFormatConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class QuickContactChooserActivity extends StatisticsActivity implements OnClickListener
{
	private final static String TAG = QuickContactChooserActivity.class.getName();
	// Static so that the video compression can be cancelled from outside; only the most recently started
	// compression is tracked.
	private static Future<Void> compressionFuture;

	protected Animation slideDownAnim;
	protected Animation slideDownAwayAnim;
	protected Animation slideInLeftAnim;
	protected Animation slideInRightAnim;
	protected Animation fadeInAnim;
	protected Animation fadeOutAnim;

	protected ContactsFragment.ContactsAdapter contactAdapter;
	protected LinearLayout recentContactsLayout;
	protected Button cancelButton;
	protected LinearLayout moreContactsLayout;
	protected Bundle extras;

	/**
	 * Set to the most recently created chooser in onCreate; openMoreContacts reads its extras and
	 * starts the next activity from it.
	 */
	public static QuickContactChooserActivity instance;

	protected String imageFileName;

	ProgressDialog2 progressDialog = null;

	{
		activityType = "F";
	}

	/**
	 * Cancels the stored transcode with thread interruption, then finishes the given activity;
	 * compressVideo is expected to have stored a future before this is called.
	 */
	public static void cancelCompression(Activity activity){
		Session.logDebug(TAG, "Cancelling video compression.");

		compressionFuture.cancel(true);
		activity.finish();
	}

	public static void openMoreContacts()
	{
		// The current instance's extras (attachment path, giphy id, message text) are copied into
		// this intent when the call runs.
		Intent i = new Intent(AppContext.context, QuickAllContactsChooserActivity.class);

		i.putExtras(instance.getExtras2());
		instance.startActivity(i);
	}

	protected Bitmap rotateImage(Bitmap imageBitmap, String imageFileName)
	{
		// Only a positive media-store orientation such as 90 triggers rotation; -2, -1 and 0
		// return the bitmap unchanged.
		int rotationValue = getImageRotation(imageFileName);

    	Session.logDebug("MessagesActivity", "Rotation Value: " + rotationValue);

    	if (rotationValue > 0)
    	{
            Matrix matrix = new Matrix();

            matrix.postRotate(rotationValue);
            // A 90 degree turn swaps the dimensions, so a 4000x3000 bitmap becomes 3000x4000; the
            // last argument enables filtering.
            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

         	// The rotated image is written back over the DCIM file as quality-100 JPEG, so the
         	// stored file matches the returned bitmap; a failed write is only logged and the
         	// rotated bitmap is still returned.
         	String fileLoc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + imageFileName;

            FileOutputStream fOut;

         	try
         	{
         		fOut = new FileOutputStream(fileLoc);
         		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
         		fOut.close();
         	}
         	catch (Exception e)
         	{
				Session.logError(TAG, "Saving Bitmap Error", e);
         	}
    	}

    	return imageBitmap;
	}

	/**
	 * Logs close failures instead of throwing, so the transcode callbacks that call it still go on
	 * to dismiss the dialog and finish.
	 */
	private static void closeStream(FileInputStream in)
	{
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Close error", e);
		}
	}

	public Bundle getExtras2()
	{
		return extras;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		instance = this;
		// The launching intent is expected to carry extras; this bundle is later extended with the
		// media keys that openMoreContacts forwards.
		extras = getIntent().getExtras();
		imageFileName = "";
		String quickType = "";
		
		if (extras.containsKey("quickType"))
		{
			quickType = extras.getString("quickType");
		}

		String filepath = null;
		if(extras.containsKey("EXTRA_FILEPATH")){
			filepath = extras.getString("EXTRA_FILEPATH");
		}
		
		if(extras.containsKey("ForwardMessage"))
		{
			boolean forward = extras.getBoolean("ForwardMessage");
			extras.putBoolean("ForwardMessage",forward);
		}

		setContentView(LayoutRes.quick_contact_chooser);

		slideDownAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_down);
		slideDownAwayAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_slide_down_away);
		slideInLeftAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_contact_slide_in_left);
		slideInRightAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_contact_slide_in_right);
		fadeInAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, AnimRes.quick_message_fade_out);

		contactAdapter = new ContactsFragment.ContactsAdapter(this, null);

		recentContactsLayout = (LinearLayout) findViewById(IdRes.linearLayoutRecentContacts);
		cancelButton = (Button) findViewById(IdRes.buttonCancelContactChooser);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		moreContactsLayout = (LinearLayout) findViewById(IdRes.linearLayoutMoreContacts);
		moreContactsLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMoreContacts();
				finish();
			}
		});

		// Both views slide in after a 200 ms delay, one from each side.
		animateViewInLeft(recentContactsLayout, 200);
		animateViewInRight(cancelButton, 200);
        
        // A supplied path means the media already exists: a picture path is stored as is, a video
        // is compressed first, and for giphy the value is stored as the giphy id. Without a path,
        // the picture and video types open the camera; any other type only shows the chooser.
        if (StringUtils.isNotEmpty(filepath))
    	{
    		if (quickType.equals("takePicture"))
    		{
    			extras.putString("newImageSaveFileName", filepath);
    		}
    		else if (quickType.equals("captureVideo"))
    		{
    			try
    			{
					compressVideo(filepath);
    			}
    			catch
					(IOException e)
    			{
    				// Reached when, for example, the temporary file cannot be created; the error
    				// is shown but the chooser stays open.
    				e.printStackTrace();
					AppContext.showVideoCompressionError();
    			}
    		}
    		else if (quickType.equals("giphy"))
    		{
    			extras.putString("giphyId", filepath);
    		}
    	}
    	else if (quickType.equals("takePicture"))
    	{
        	launchImageCapture();
    	}
    	else if (quickType.equals("captureVideo"))
    	{
    		launchVideoCapture();
    	}
	}

	/**
	 * Builds the DCIM path from the bare file name and broadcasts a media scan for it. This lets
	 * the media store list the file, which getImageRotation then queries by display name. If
	 * MessagesActivity reports too little memory for the file's size, it shows a message and
	 * finishes. Otherwise it loads and rotates the image.
	 */
	public void onImageCaptured(String imageFile)
	{
		String fileLoc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + imageFile;

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileLoc);
        Uri contentUri = Uri.fromFile( f );

        mediaScanIntent.setData(contentUri);

        this.sendBroadcast(mediaScanIntent);
        if(!MessagesActivity.hasMemoryFor(f.length()))
    	{
			AppContext.showMessage(this, Strings.insufficientStorageMessage);
        	finish();
    	}
    	else
    	{
    		// if the orientation was bad, perform a transform to rotate the image.
    		Bitmap bitmap = BitmapLoader.load(fileLoc, 180);
    		bitmap = rotateImage(bitmap, imageFile);

			// Stores the full DCIM path, whereas the file-path branch in onCreate stores whatever
			// path it was given.
			extras.putString("newImageSaveFileName", fileLoc);
		}
	}

	/**
	 * Looks up the orientation of the named image in the media store.
	 * Returns -2 when no name is given and -1 when no positive orientation is found.
	 */
	protected int getImageRotation(String fullFilePath)
    {
		if (fullFilePath == null)
		{
			Session.logDebug(TAG, "No filename returned from the camera!");
			return -2;
		}
		else
		{
			int orientationColumnIndex = -1;

			try
			{
				// Blocks the calling thread for one second before the query; when reached through
				// onActivityResult, that is the UI thread.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				Session.logError(TAG, "Sleep error", e);
			}
			// Matches rows whose DISPLAY_NAME equals the argument, newest first; column 0 of each
			// row is ORIENTATION.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					                                   new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DISPLAY_NAME },
					                                   MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
					                                   new String[] { fullFilePath },
					                                   MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

			if(cursor != null && cursor.getCount() != 0)
			{
				// Returns the first positive orientation, so rows 0 then 90 give 90; if every row
				// is 0, or no row matches, the method falls through to -1.
				while(cursor.moveToNext())
				{
					orientationColumnIndex = cursor.getInt(0);

					if(orientationColumnIndex > 0)
					{
						cursor.close();
						return orientationColumnIndex;
					}
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return -1;
    }

	protected void animateViewInLeft(View v, long startDelay)
	{
		// The start offset is set on a shared Animation object, so every view using it takes the
		// latest offset.
		slideInLeftAnim.setStartOffset(startDelay);
		v.setAnimation(slideInLeftAnim);
		v.animate().setStartDelay(startDelay).start();
	}

	protected void animateViewInRight(View v, long startDelay)
	{
		slideInRightAnim.setStartOffset(startDelay);
		v.setAnimation(slideInRightAnim);
		v.animate().setStartDelay(startDelay).start();
	}

	protected void launchImageCapture()
    {
		// Only a bare name is created here; it is placed in DCIM below and kept in the field so
		// onActivityResult can pass it on after the camera returns.
		imageFileName = EncryptedSegment.createFileName(".jpeg");

		if (imageFileName == null)
		{
			Session.logDebug(TAG, "null filename when creating file name!");
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imageFileName)));

		// If no app handles the capture intent, nothing starts and the screen stays as a plain
		// chooser.
		if (AppContext.isIntentAvailable(intent))
		{
			// This request code must match the check in onActivityResult.
			startActivityForResult(intent, 11001);
		}
    }

	/**
	 * Creates a temporary mp4 in the app's external files directory and records its path in the
	 * extras before any work starts. It then opens the source once to get a descriptor, which the
	 * metadata read and the transcoder share. Next it picks an encoding strategy from the
	 * resolution and shows a progress dialog. The input stream stays open until one of the
	 * listener callbacks closes it.
	 */
	protected void compressVideo(String filePath) throws IOException
	{
		final File srcVideo = new File(filePath);
		final File tempVideo = File.createTempFile("tempCompressedVideo", ".mp4", getExternalFilesDir(null));
		tempVideo.deleteOnExit();

		// Stored as the temporary path and the original path joined by a semicolon, so both are
		// available to whoever reads this key.
		extras.putString("newVideoSaveFileName", tempVideo.getPath()+";"+ filePath);

		FileDescriptor fD;
		final FileInputStream fIn;

		try
		{
			fIn = new FileInputStream(srcVideo);

			fD = fIn.getFD();

			String srcVideoSize;

			try
			{
				// Channel size is in bytes, so 5,242,880 bytes is logged as "5120"; a failed size
				// read logs "null".
				srcVideoSize = String.valueOf(fIn.getChannel().size() / (1024));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				srcVideoSize = "null";
			}

			Session.logDebug(TAG, "Original file size: " + srcVideoSize + " KB");
		}
		catch (FileNotFoundException e)
		{
			// A missing source shows a message, removes the empty temporary file and finishes
			// before any dialog or transcode is created.
			Session.logError(TAG, "Could not open '" + filePath + "'", e);
			Toast.makeText(this,  Strings.videoOpenFailedMessage, Toast.LENGTH_LONG).show();
			tempVideo.delete();
			finish();
			return;
		}

		progressDialog = new ProgressDialog2(this, null, Strings.compressingVideoMessage);
		// Progress is scaled to 0..1000, so a reported fraction of 0.4235 sets the bar to 424.
		progressDialog.alertProgressBar.setMax(1000);

		final long startTime = SystemClock.uptimeMillis();
		final Activity activity = this;
		// Target bitrate of 1,500,000, passed to whichever strategy is chosen below.
		int bitrate = 1500 * 1000;

		// On completion, the compressed size is checked against MaxUploadMessageBytes; an
		// oversized file finishes the screen and shows an error. A file within the limit leaves
		// the chooser open with its path already in the extras. Cancel and failure also close the
		// stream and finish.
		class CompressionListener implements net.ypresto.androidtranscoder.MediaTranscoder.Listener {
			@Override
			public void onTranscodeCompleted() {
				Session.logDebug(TAG, "transcoding took " + (SystemClock.uptimeMillis() - startTime) + "ms");
				Session.logDebug(TAG, "Compressed file size: " + tempVideo.length() / 1024 + " KB");

				progressDialog.dismiss();
				closeStream(fIn);

				if(tempVideo.length() > Settings2.getInt(SettingKey.MaxUploadMessageBytes)){
					activity.finish();
					AppContext.showVideoTooLargeError();
				}
			}

			@Override
			public void onTranscodeCanceled() {
				progressDialog.dismiss();
				closeStream(fIn);
				activity.finish();
			}

			@Override
			public void onTranscodeProgress(double v) {
				if (progressDialog != null){
					// A negative value marks progress as unknown, so the bar switches to
					// indeterminate until a real fraction arrives.
					if (v < 0) {
						progressDialog.alertProgressBar.setIndeterminate(true);
					} else {
						progressDialog.alertProgressBar.setIndeterminate(false);
						progressDialog.alertProgressBar.setProgress((int) Math.round(v * 1000));
					}
				}
			}

			@Override
			public void onTranscodeFailed(Exception e) {
				progressDialog.dismiss();
				closeStream(fIn);
				Session.logDebug(TAG, "Failed to transcode video. " + e);
				AppContext.showVideoCompressionError();
				activity.finish();
			}
		};
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(fD);
		String hight = retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String width = retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		retriever.release();
		// The check needs height above 720 and width above 1280: 1920x1080 qualifies, exactly
		// 1280x720 does not, and portrait metadata of width 1080 and height 1920 does not. Missing
		// metadata also selects MediaFormatConfig.
		boolean is720pOrBigger = hight != null && width != null && Integer.parseInt(hight) > 720 && Integer.parseInt(width) > 1280;
		if(is720pOrBigger){
			// The returned future replaces any earlier one, so cancelCompression only reaches this
			// transcode.
			compressionFuture = net.ypresto.androidtranscoder.MediaTranscoder.getInstance().transcodeVideo(fD, tempVideo.getAbsolutePath(), net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets.createAndroid720pStrategy(bitrate), new CompressionListener());
		} else {
			MediaFormatConfig medFormatConfig = new MediaFormatConfig(bitrate);
			compressionFuture = net.ypresto.androidtranscoder.MediaTranscoder.getInstance().transcodeVideo(fD, tempVideo.getAbsolutePath(), medFormatConfig , new CompressionListener());
		}
		progressDialog.show3();
	}

	protected void launchVideoCapture()
    {
		// A negative limit adds no duration extra, so the camera app's own limit applies.
		int maxRecordTime = Settings2.getInt(SettingKey.VideoRecordingTimeLimit);

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if(maxRecordTime >= 0)
		{
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxRecordTime);
		}

		Settings2.put(SettingKey.ContactUserext, MessagesActivity.conversationId);

		if (AppContext.isIntentAvailable(intent))
		{
			startActivityForResult(intent, 11004);
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled, so a cancelled capture leaves the chooser open with no media
		// recorded.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			if (requestCode == 11001)
			{
				if(imageFileName == null){
					Toast.makeText(this, Strings.captureFailedMessage, Toast.LENGTH_SHORT).show();
				}
				onImageCaptured(imageFileName);
			}
			else if (requestCode == 11004)
			{
				if (data != null)
				{
					// The returned content URI is turned into a file path and stored as the video
					// file name; this path is not run through compressVideo.
					String videoPath = DateFormatter.getPath(this, data.getData());

					extras.putString("newVideoSaveFileName", videoPath);
				}
				else
				{
					Toast.makeText(this, Strings.captureFailedMessage, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Of the two ids checked, only buttonNext2 has an effect; it closes the screen.
		final int id = v.getId();

		if(id == IdRes.buttonSendQuickMessage){}
		else if(id == IdRes.buttonNext2)
		{
			finish();
		}
	}
}
