/*
 * Previews an image or video passed in through intent extras, lets the user add a caption, and on
 * send stores a message and starts its upload. onCreate reads the extras and wires the buttons,
 * and sendMedia routes by MEDIA_TYPE to sendImage or sendVideo. Both senders build a
 * ConversationRecord for group chats or a CallInfoImpl otherwise, save it through Session, and
 * hand the returned row id to a BitmapLoader that uploads it. They then refresh MessagesActivity.
 * The conversation id, contact key and group id are read from static fields on MessagesActivity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.util.GregorianCalendar;

public class CaptionMediaActivity extends StatisticsActivity {

	private ImageButton cancelButton;
	private ImageButton playButton;
	private ImageButton sendButton;
	private VideoView videoView;
	private FrameLayout videoContainer;
	private EditText captionInput;
	private ImageView previewImage;
	private String mediaPath;
	private String originalMediaPath;
	private String mediaType;
	private String fileName;
	private boolean isGroup = false;
	private boolean isSecure = false;

	/**
	 * Hides the play button for the length of playback; the completion listener shows it again.
	 */
	private void playVideo() {
		playButton.setVisibility(View.GONE);
		videoView.start();
	}

	/**
	 * Pausing and then seeking to 100 ms leaves the view resting on an early frame instead of
	 * playing.
	 */
	private void pauseVideo() {
		videoView.pause();
		videoView.seekTo(100);
	}

	/**
	 * Any other media type sends nothing, though the send button still closes the screen.
	 */
	private void sendMedia() {
		if (mediaType.equals("IMAGE")) {
			sendImage();
		} else if (mediaType.equals("VIDEO")) {
			sendVideo();
		}
	}

	private void sendImage() {
		// The extension is the text from the last dot, e.g. "/sd/pic.JPG" gives ".JPG", matched
		// case-insensitively; a path with no dot yields an empty extension.
		String fileExtension = mediaPath.lastIndexOf('.') < 0 ? "" : mediaPath.substring(
				mediaPath.lastIndexOf('.'));
		String messageContent = DateFormatter.resolveText(Strings.IMAGE_CAPTION);
		byte messageType = 0;

		if (fileExtension.equalsIgnoreCase(".jpg")
				|| (fileExtension.equalsIgnoreCase(".jpeg"))) {
			messageType = MessageType.Jpeg.getCode();
		} else if (fileExtension.equalsIgnoreCase(".png")) {
			messageType = MessageType.Png.getCode();
		} else {
			// Unsupported types show an error and return before anything is saved or uploaded.
			AppContext.showError(this, Strings.UNSUPPORTED_IMAGE_TYPE);
			return;
		}

		// An empty caption keeps the default text resolved above.
		if (!captionInput.getText().toString().isEmpty()) {
			messageContent = captionInput.getText().toString();
		}

		String currentDatetime = DateFormatter.formatDateTime(GregorianCalendar
				.getInstance());

		// Images choose between group and direct by the GROUP extra.
		if (isGroup) {
			ConversationRecord message = new ConversationRecord(
					MessagesActivity.conversationId,
					1,
					messageContent,
					messageType,
					currentDatetime,
					5,
					true,
					mediaPath,
					"",
					Clock.now(),
					0,
					false,
					null, timedMessage);

			// The row id returned by the save ties the uploader to the stored record.
			long dbRowId = Session.saveGroupMessage(message,
					MessagesActivity.contactKey2, isSecure);

			BitmapLoader uploader = new BitmapLoader(
					this, dbRowId, message,
					message.getMessageId(), isSecure, timedMessage);
			// Group uploads also carry the group id and name taken from MessagesActivity.
			uploader.setGroupId(Long
					.valueOf(MessagesActivity.currentGroupId));
			uploader
					.setGroupName(MessagesActivity.contactKey2);

			uploader.start();

		} else {
			CallInfo message = new CallInfoImpl(
					MessagesActivity.conversationId,
					1,
					messageContent,
					messageType,
					currentDatetime,
					5, true, mediaPath,
					"", Clock.now(), 0,
					false, null, timedMessage);
			long dbRowId = Session.saveMessage(message, isSecure);
			BitmapLoader uploader = new BitmapLoader(
					this, dbRowId, message,
					message.getMessageId(), isSecure, timedMessage);
			uploader.start();

		}

		// Runs right after the upload is started, not after it finishes.
		MessagesActivity.refreshScreen();
	}

	private void sendVideo() {
		String messageContent = DateFormatter.resolveText(Strings.VIDEO_CAPTION);

		if (!captionInput.getText().toString().isEmpty()) {
			messageContent = captionInput.getText().toString();
		}

		// Video messages store both paths joined by ';', e.g. "clip.mp4;orig.mp4".
		String data = mediaPath + ";" + originalMediaPath;
		String currentDatetime = DateFormatter.formatDateTime(GregorianCalendar
				.getInstance());
		// For video the group choice comes from MessagesActivity.isGroup, not the
		// GROUP extra.
		if (MessagesActivity.isGroup) {
			ConversationRecord message = new ConversationRecord(
					MessagesActivity.conversationId,
					1,
					messageContent,
					MessageType.Mp4.getCode(),
					currentDatetime,
					5,
					true,
					data,
					"",
					Clock.now(),
					0,
					false,
					null, timedMessage);

			long dbRowId = Session.saveGroupMessage(message,
					MessagesActivity.contactKey2, isSecure);

			BitmapLoader uploader = new BitmapLoader(
					this, dbRowId, message,
					message.getMessageId(), isSecure, timedMessage);
			uploader.setGroupId(Long
					.valueOf(MessagesActivity.currentGroupId));
			uploader
					.setGroupName(MessagesActivity.contactKey2);

			uploader.start();

		} else {
			CallInfo message = new CallInfoImpl(
					MessagesActivity.conversationId,
					1,
					messageContent,
					MessageType.Mp4.getCode(),
					currentDatetime,
					5, true, data, "",
					Clock.now(), 0, false, null, timedMessage);
			long dbRowId = Session.saveMessage(message, isSecure);
			BitmapLoader uploader = new BitmapLoader(
					this, dbRowId, message,
					message.getMessageId(), isSecure, timedMessage);
			uploader.start();

		}

		MessagesActivity.refreshScreen();
	}

	/**
	 * Read from the TIMEDMESSAGE extra (default 0) and passed unchanged to every record and
	 * uploader.
	 */
	private int timedMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that the base class's onCreate sees this screen's
		// code.
		activityType = "Z";
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.caption_media);
		Intent intent = getIntent();
		mediaType = intent.getStringExtra("MEDIA_TYPE");
		mediaPath = intent.getStringExtra("MEDIA_PATH");
		originalMediaPath = intent
				.getStringExtra("MEDIA_PATH_ORIGINAL");
		fileName = intent.getStringExtra("FILE_NAME");
		// The GROUP extra is consulted only by sendImage.
		isGroup = intent.getBooleanExtra("GROUP", false);
		isSecure = intent.getBooleanExtra("SECURE", false);
		timedMessage = intent.getIntExtra("TIMEDMESSAGE", 0);

		cancelButton = (ImageButton) findViewById(ResourceIds.IdRes.imageButtonCancelCaptioining);
		previewImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewPreviewMedia);
		videoView = (VideoView) findViewById(ResourceIds.IdRes.videoViewPreviewMedia);
		videoContainer = (FrameLayout) findViewById(ResourceIds.IdRes.frameLayoutVideoPreview);
		playButton = (ImageButton) findViewById(ResourceIds.IdRes.imageButtonPlayMedia);
		sendButton = (ImageButton) findViewById(ResourceIds.IdRes.imageButtonSendMedia);
		captionInput = (EditText) findViewById(ResourceIds.IdRes.editTextMediaCaption);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playVideo();
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!videoView.isPlaying()) {
					playVideo();
				}
				// Returning false leaves the touch unconsumed, so the VideoView still handles it.
				return false;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				playButton.setVisibility(View.VISIBLE);
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish runs even when sendImage rejected the file, so the screen closes after
				// the error is shown.
				sendMedia();
				finish();
			}
		});

		// MEDIA_TYPE is dereferenced without a null check, so the extra is required; only IMAGE
		// and VIDEO show a preview.
		if (mediaType.equals("IMAGE")) {
			Bitmap previewBitmap = BitmapLoader.load(mediaPath, 220);
			previewImage.setImageBitmap(previewBitmap);
			previewImage.setVisibility(View.VISIBLE);

		} else if (mediaType.equals("VIDEO")) {
			videoContainer.setVisibility(View.VISIBLE);
			videoView.setVideoPath(mediaPath);
			pauseVideo();
		}
	}

	@Override
	protected void onDestroy() {
		MessagesActivity.hideKeyboard();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the paused preview frame on each resume whenever the video view is marked
		// visible.
		if (videoView.getVisibility() == View.VISIBLE)
			pauseVideo();
	}
}
