package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.contacts.MemberRole;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.RoleFlags;
import com.peltadex.android.horizoncalllibrary.messaging.MessageListTask;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.model.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;
import com.peltadex.android.horizoncalllibrary.sticker.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GifView;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Conversation screen for direct and group chats. Most state, including views, is held in static
 * fields shared by every instance, and instance names the one in use.
 */
public class MessagesActivity
        extends StatisticsActivity
        implements LoaderManager.LoaderCallbacks, SensorEventListener {
    private static final String logTag = MessagesActivity.class.getSimpleName();
    public static boolean isLoading;
    protected static int timedMessageSeconds;
    /**
     * Dialogs and intents in this class use instance as their Context, so it must refer to a live
     * activity when they run.
     */
    public static MessagesActivity instance;
    public static boolean isGroup;
    public static String groupId;
    public static String contactKey2;

    protected static String conversationId;
    protected static boolean isSecure;
    protected static DatabaseHelper DatabaseHelper;
    protected static ListView messageList;
    protected static Button sendButton;
    protected static PlayVoicemailTask audioPlayer;
    protected static ImageView galleryIcon;
    protected static ImageView cameraIcon;
    protected static ImageView avatarImage;
    protected static String lastNumber;
    protected static GridView stickerGrid;
    protected static RelativeLayout bottomBar4;
    protected static RelativeLayout overlayLayout;
    protected static TextView counterText;
    protected static SearchView searchView;

    protected static RelativeLayout bottomBar3;
    protected static Button cancelButton2;
    protected static RelativeLayout backLayout;
    protected static LinearLayout bannerLayout;
    protected static EditTextWithDelete messageInput2;
    protected static ImageView arrowIcon;
    protected static RelativeLayout mediaPanel;
    protected static RelativeLayout contentPanel;
    protected static ScrollView detailScroll;
    protected static SwipeRefreshLayout refreshLayout;
    protected static SwipeRefreshLayout refreshLayout2;
    protected static FrameLayout backgroundFrame;
    protected static LinearLayout stickerLayout;
    protected static GifView gifView;
    protected static long lastTimestamp;
    protected static String[] pendingNumbers;
    protected static Uri defaultUri;
    protected static boolean autoHideEnabled;
    protected int searchRestoreHeight = 780;
    protected long lastTouchTime = 0L;
    /**
     * Empty means no sticker set is selected yet.
     */
    protected String selectedStickerSet = "";

    protected void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add-member controls only if one of our numbers is a group admin, then lists all
     * members with their roles.
     */
    protected void updateGroupMemberVisibility(Button addMemberButton, TextView addMemberText) {
        try {
            if (StringUtils.isNotEmpty(contactKey2)) {
                String gid = Session.getGroupMemberList(contactKey2);
                if (StringUtils.isNotEmpty(gid)) {
                    Map<Long, Integer> members = GroupAction.parseMembers(gid);
                    // Show the add-member controls only if one of our own numbers may manage the group
                    for (String myNumber : CallerIdNumbers.getAll()) {
                        try {
                            // Unboxing throws when this number is not in the group, and
                            // Long.valueOf throws when it is not numeric. The catch hides the
                            // controls in both cases and goes on to the next number. With no
                            // numbers of our own, the controls keep whatever visibility they had.
                            int myRoleId = members.get(Long.valueOf(myNumber));

                            // Stop at the first admin number so a later non-admin number cannot
                            // hide the controls again.
                            if (RoleFlags.isAdmin(myRoleId)) {
                                addMemberButton.setVisibility(View.VISIBLE);
                                addMemberText.setVisibility(View.VISIBLE);
                                break;
                            } else {
                                addMemberButton.setVisibility(View.GONE);
                                addMemberText.setVisibility(View.GONE);
                            }
                        } catch (Exception e2) {
                            addMemberButton.setVisibility(View.GONE);
                            addMemberText.setVisibility(View.GONE);
                        }
                    }
                    List<GroupMember> groupMembers = new ArrayList<>(members.keySet().size());
                    for (long memberId : members.keySet()) {
                        int roleId = (members.get(memberId));
                        // The creator flag is only checked when the admin flag is set, so a
                        // creator flag alone lists the member as a plain member.
                        if (RoleFlags.isAdmin(roleId)) {
                            if (RoleFlags.isCreator(roleId)) {
                                groupMembers.add(new GroupMember(String.valueOf(memberId), MemberRole.CREATOR));
                            } else {
                                groupMembers.add(new GroupMember(String.valueOf(memberId), MemberRole.ADMIN));
                            }
                        } else {
                            groupMembers.add(new GroupMember(String.valueOf(memberId)));
                        }
                    }
                    // The list is shown under the static groupId, while the members were looked up
                    // by contactKey2.
                    showGroupMembers(groupId, groupMembers);
                }
            }
        } catch (Exception e2) {
            // Any failure here, including malformed member data, is only logged and no member list
            // is shown.
            Session.logError(logTag, "Error getting group members.", e2);
        }
    }

    public void onLoadFinished2(Loader<Cursor> loader, Cursor cursor) {
    }

    public void recordVoicemail(final MessagesActivity activity, final long messageId, String conversationId, String mediaUrl, boolean alsoPost) {
        try {
            refreshScreen();
            // If stopAudioIfPlaying returns true, nothing is recorded on this call.
            if (stopAudioIfPlaying()) {
                return;
            }

            // Recording starts only when the target location is writable. This failure and any
            // exception both show the same message.
            if (!StoragePaths.isWritable(StoragePaths.getDataDir(), mediaUrl)) {
                AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
                return;
            }
        } catch (Exception e2) {
            Session.logError(logTag, "Cannot write voicemail file to data dir.", e2);
            AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
            return;
        }

        try {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    messageList.getFirstVisiblePosition();
                    messageList.getLastVisiblePosition();
                    AppContext.startVoiceRecording(instance, false);
                }
            };
            // Posting runs the recorder start on the UI thread through the list's queue, after
            // work already queued there.
            messageList.post(r);
        } catch (Exception e2) {
            Session.logError(logTag, "Recorder Error", e2);
            AppContext.showMessage(MessagesActivity.this, Strings.cannotRecordVoicemail);
        }
    }

    protected void sendSticker(Sticker sticker) {
        String mediaUrl = sticker.getMediaUrl();
        byte messageType = MessageType.Sticker.getCode();
        String fileName = sticker.getFileName();
        String directionArrow = "";
        String timeStamp = DateFormatter.format(GregorianCalendar.getInstance());
        long messageId = 0;
        if (isGroup) {
            ConversationRecord message = new ConversationRecord(conversationId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);
            // Saved first so the task is built with the stored id. Long.valueOf below throws if
            // groupId is not a number.
            messageId = Session.saveGroupMessage(message, contactKey2, isSecure);
            BitmapLoader messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setGroupId(Long.valueOf(groupId).longValue());
            messageListTask.setContactKey(contactKey2);
            messageListTask.setSticker(sticker);
            messageListTask.send();
        } else {
            CallInfo message = new CallInfoImpl(conversationId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);
            messageId = Session.saveMessage(message, isSecure);
            BitmapLoader messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setSticker(sticker);
            messageListTask.send();
        }

        // Refresh after sending so the newly saved message appears in the list.
        refreshScreen();
        clearImagePreview();
    }

    protected void sendVideo(final File video, String originalPath) {
        // Videos above the upload limit are not sent; the user is asked to pick another one
        int maxDataSizeLong = Settings2.getInt(SettingKey.MaxUploadMessageBytes);
        final long videoSize = video.length();

        // Strict comparison: a file exactly at the limit is still sent. The limit is read as an
        // int, so it can be at most Integer.MAX_VALUE bytes.
        if (videoSize > maxDataSizeLong) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            final View alert = instance.getLayoutInflater().inflate(ResourceIds.LayoutRes.abbey_dialog_confirm_cancel, null);
            builder.setView(alert);

            TextView message = (TextView) alert.findViewById(ResourceIds.IdRes.textViewMessage);
            Button ok = (Button) alert.findViewById(ResourceIds.IdRes.buttonConfirm);
            Button cancel = (Button) alert.findViewById(ResourceIds.IdRes.buttonCancel);

            message.setText(Strings.videoTooLarge);
            ok.setText(Strings.pickAnotherVideo);

            final AlertDialog dialog = builder.show();
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the picker again before closing this dialog.
                    MessagesActivity.this.pickVideo();
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // These extra keys must match what CaptionMediaActivity reads. openMedia sends the
            // same set for images, without MEDIA_PATH_ORIGINAL.
            Intent intent = new Intent(instance, CaptionMediaActivity.class);
            intent.putExtra("MEDIA_TYPE", "VIDEO");
            intent.putExtra("MEDIA_PATH", video.getPath());
            intent.putExtra("MEDIA_PATH_ORIGINAL", originalPath);
            intent.putExtra("GROUP", isGroup);
            intent.putExtra("SECURE", isSecure);
            intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
            instance.startActivity(intent);
        }
    }

    protected void addStickerTab(final String path, final StickerSet sticker) {
        Drawable d;
        if (sticker != null) {
            d = Drawable.createFromPath(StoragePaths.getFilePath(path, sticker.getIconName()));
        } else {
            // Without a sticker set, the fallback icon file is used. createFromPath returns null
            // if the file cannot be decoded, which leaves the tab without an icon.
            d = Drawable.createFromPath(StoragePaths.getFilePath(path, "fff"));
        }

        View layout = LayoutInflater.from(this).inflate(ResourceIds.LayoutRes.sticker_set_tab, null, false);
        final LinearLayout background = (LinearLayout) layout.findViewById(ResourceIds.IdRes.linearLayoutBackground);
        final ImageView imageView = (ImageView) layout.findViewById(ResourceIds.IdRes.imageViewTabIcon);
        // An empty selection means none yet, so the first tab added becomes the selected one.
        // Paths are compared ignoring case.
        if (selectedStickerSet.equalsIgnoreCase("")) {
            selectedStickerSet = path;
        }
        if (selectedStickerSet.equalsIgnoreCase(path)) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
        // setBackground exists only from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            imageView.setBackground(d);
        } else {
            imageView.setBackgroundDrawable(d);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before selectStickerTab so any tab added afterwards through addStickerTab is
                // marked as selected.
                MessagesActivity.this.selectedStickerSet = path;
                MessagesActivity.this.selectStickerTab(path, sticker, background);
            }
        });
        stickerLayout.addView(layout);
    }

    protected void selectStickerTab(final String stickerPath, StickerSet sticker, final LinearLayout background) {
        background.setVisibility(View.VISIBLE);
        loadStickerSets();
        loadStickers(stickerPath, sticker);
    }

    /**
     * Sends a JPEG or PNG. Other extensions are rejected with a message.
     */
    protected void sendImage(String mediaUrl, boolean actuallySend, long groupId, boolean alsoPost, boolean onMessageList) {
        // mediaUrl must contain a '.'; with none, lastIndexOf returns -1 and substring throws.
        // Matching ignores case, so "photo.JPG" gives ".JPG" and counts as JPEG.
        String ext = mediaUrl.substring(mediaUrl.lastIndexOf('.'));
        // Every image goes out as a MetaData message; the actual format travels separately in
        // mediaType.
        byte messageType = MessageType.MetaData.getCode();
        String fileName;
        byte mediaType;
        if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
            mediaType = MessageType.Jpeg.getCode();
            fileName = DateFormatter.timestampedName(Strings.imageFilePrefix);
        } else if (ext.equalsIgnoreCase(".png")) {
            mediaType = MessageType.Png.getCode();
            fileName = DateFormatter.timestampedName(Strings.imageFilePrefix);
        } else {
            final MessagesActivity activity = this;
            // Posted to the UI thread so the message shows even when this runs on another thread.
            // The image is not sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppContext.showMessage((Activity) activity, Strings.unsupportedImageType);
                }
            });

            return;
        }

        String directionArrow = "";
        String timeStamp = DateFormatter.format(GregorianCalendar.getInstance());
        // Stays 0: unlike sendSticker, the message is not saved before the task is built.
        long messageId = 0;
        // A positive id overrides the current conversation as recipient
        String toId = groupId > 0L ? String.valueOf(groupId) : conversationId;
        if (isGroup) {
            ConversationRecord message = new ConversationRecord(toId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);

            MessageListTask messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            // The task's group id comes from the static groupId, not the groupId parameter, which
            // only changes the message's recipient.
            messageListTask.setGroupId(Long.valueOf(MessagesActivity.groupId).longValue());
            messageListTask.setContactKey(contactKey2);
            messageListTask.setMediaType(mediaType);
            messageListTask.setShowOnMessageList(onMessageList);
            // Throws NumberFormatException if the conversation's number is not numeric, and
            // sendImage does not catch it.
            long number = Long.parseLong(Session.getNumberForConversation(getConversationId()));
            // When actuallySend is true, the conversation's number is the sender. Otherwise the
            // user's own extension is resolved.
            messageListTask.setSenderNumber(!actuallySend
                    ? Session.resolveNumber(Settings2.getLong(SettingKey.UserExt))
                    : number);
            messageListTask.send();

        } else {
            CallInfo message = new CallInfoImpl(toId, 1, fileName, messageType, timeStamp, 5, true, mediaUrl, directionArrow, Clock.now(), 0L, false, null, timedMessageSeconds);

            MessageListTask messageListTask = new MessageListTask(this, messageId, message, message.getType(), isSecure, timedMessageSeconds);
            messageListTask.setMediaType(mediaType);
            long number = Long.parseLong(Session.getNumberForConversation(getConversationId()));
            // Prefer the caller id picked for this number, and fall back to the user's extension
            // when the pick is not numeric.
            if (!actuallySend) {
                String check = new ReplyParser().pickCallerId(number);
                if (StringUtils.isNumber(check)) {
                    number = Long.valueOf(check);
                } else {
                    number = Settings2.getLong(SettingKey.UserExt);
                }
            }
            messageListTask.setSenderNumber(number);
            messageListTask.setShowOnMessageList(onMessageList);
            messageListTask.send();
        }
        // alsoPost only controls the refresh; the task has already been sent either way.
        if (alsoPost) {
            refreshScreen();
        }
    }

    protected void sendMediaFile(String mediaUrl, boolean actuallySend, boolean alsoPost, boolean onMessageList) {
        // -1 is not positive, so the current conversation stays the recipient.
        sendImage(mediaUrl, actuallySend, -1L, alsoPost, onMessageList);
    }

    protected void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            showKeyboard();
            messageList.setVisibility(View.GONE);
            detailScroll.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            backgroundFrame.setVisibility(View.GONE);
            galleryIcon.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.GONE);
            arrowIcon.setVisibility(View.GONE);
            mediaPanel.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.GONE);

            searchView.requestFocus();
            // Saved so leaving search mode restores this height. Before the first search, the
            // field's initial 780 is used.
            searchRestoreHeight = refreshLayout.getHeight();
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            // Layout params are in pixels, so this is 1000 px whatever the screen density.
            params.height = 1000;

            refreshLayout.setLayoutParams(params);
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
            bottomBar3.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            refreshLayout2.setRefreshing(false);
            // Looks up the platform SearchView text field by name so the old query can be selected
            // and typing replaces it. If the id is not found, the lookup returns 0, subMessageText
            // is null and selectAll throws.
            int id = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            EditText subMessageText = (EditText) searchView.findViewById(id);
            subMessageText.selectAll();
            autoHideEnabled = true;
            lastTouchTime = System.currentTimeMillis();
        } else {
            messageList.setVisibility(View.VISIBLE);
            detailScroll.setVisibility(View.VISIBLE);
            counterText.setVisibility(View.VISIBLE);
            backgroundFrame.setVisibility(View.VISIBLE);
            galleryIcon.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(View.VISIBLE);
            mediaPanel.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            params.height = searchRestoreHeight;

            refreshLayout.setLayoutParams(params);
            searchView.clearFocus();
            autoHideEnabled = false;
            // Only when the content panel is hidden: the camera icon's selection decides whether
            // the bottom bar or the list area shows.
            if (contentPanel.getVisibility() != View.VISIBLE) {
                if (cameraIcon.isSelected()) {
                    refreshLayout.setVisibility(View.GONE);
                    bottomBar3.setVisibility(View.VISIBLE);
                } else {
                    bottomBar3.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            // An empty query runs the gallery icon's own click handler, as if it were tapped.
            if (StringUtils.isEmpty(searchView.getQuery()
                    .toString())) {
                galleryIcon.performClick();
            }
        }
    }

    protected Uri[] createUriArray(int size) {
        // Every slot holds the same defaultUri reference. Size 0 gives an empty array, and a
        // negative size throws NegativeArraySizeException.
        Uri[] uriArray = new Uri[size];
        for (int i = 0; i < uriArray.length; i++) {
            uriArray[i] = defaultUri;
        }
        return uriArray;
    }

    protected void stopRecorderIfActive() {
        // Does nothing when there is no player or it is not playing.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlayback();
        }
    }

    protected void openMedia(Intent data, String mediaPath) {
        String type = "";
        // The type is guessed from the file name alone. With a null path or an unknown extension,
        // nothing happens.
        if (mediaPath != null) {
            type = URLConnection.guessContentTypeFromName(mediaPath);
            if (type != null) {
                if (type.equalsIgnoreCase("image/jpeg")) {
                    // Images are resized before the caption screen opens; JPEG and PNG take the
                    // same path.
                    BitmapLoader.resize(mediaPath, 180);
                    Intent intent = new Intent(instance, CaptionMediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "IMAGE");
                    intent.putExtra("MEDIA_PATH", mediaPath);
                    intent.putExtra("GROUP", isGroup);
                    intent.putExtra("SECURE", isSecure);
                    intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
                    instance.startActivity(intent);
                } else if (type.equalsIgnoreCase("image/png")) {
                    BitmapLoader.resize(mediaPath, 180);
                    Intent intent = new Intent(instance, CaptionMediaActivity.class);
                    intent.putExtra("MEDIA_TYPE", "IMAGE");
                    intent.putExtra("MEDIA_PATH", mediaPath);
                    intent.putExtra("GROUP", isGroup);
                    intent.putExtra("SECURE", isSecure);
                    intent.putExtra("TIMEDMESSAGE", timedMessageSeconds);
                    instance.startActivity(intent);
                } else if (type.equalsIgnoreCase("video/mp4")) {
                    try {
                        // Videos are compressed first instead of going straight to the caption
                        // screen. An IOException shows the cancel dialog.
                        compressAndSendVideo(data, mediaPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showCancelDialog();
                    }
                } else {
                    // Any other recognized type is shown as an attachment and is not sent from
                    // here.
                    showAttachment(mediaPath);
                }
            }
        }
    }

    protected void highlightOnTouch(View view, MotionEvent event) {
        // Only press and release change the color; other actions leave it unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.LightBlue));
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                break;
            default:
                break;
        }
    }

    protected class RefreshTask extends ConfirmDialog {
        public RefreshTask(Activity activity, String title, String message) {
            super(activity, title, message);
            titleView.setText(headerTitle);
        }

        @Override
        public boolean dismissDialog() {
            // Dismissing through dismissDialog deletes the chat before the base class closes the
            // dialog.
            MessagesActivity.this.deleteChatFromDb();
            return super.dismissDialog();
        }
    }

    protected class SendResultTask extends LocationAwareTask {
        protected boolean actuallySend;

        public SendResultTask(MessagesActivity activity, boolean actuallySend) {
            super(activity);
            this.actuallySend = actuallySend;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result must be a non-null Integer: the cast fails otherwise, and a null throws
            // at intValue.
            handleResult((Integer) result);
        }

        @Override
        protected void handleResult(Integer result) {
            // Cleanup runs before any outcome. -1 is a location error, 1 is a found location that
            // gets sent, and 0 is not found. Other values show nothing.
            cleanUp();
            if (result.intValue() == -1) {
                AppContext.showAlert(MessagesActivity.this, Strings.errorTitle, Strings.locationError);
            } else if (result.intValue() == 1) {
                MessagesActivity.this.sendLocation(latitude, longitude, LocationAwareTask.zoomLevel,
                        LocationAwareTask.mapsLabel, actuallySend);
            } else if (result.intValue() == 0) {
                AppContext.showMessage(MessagesActivity.this, Strings.locationNotFound);
            }
        }
    }

    public class ConferenceTask extends ConfirmDialog {

        public ConferenceTask(Activity activity) {
            super(activity, MessagesActivity.dialogTitle, MessagesActivity.dialogMessage);
        }

        @Override
        public boolean dismissDialog() {
            // Cleared first so the typing status and refresh below already see a non-secure
            // conversation.
            MessagesActivity.isSecure = false;
            Session.clearSecureMessages(MessagesActivity.conversationId);
            Session.updateBurnedMessages(MessagesActivity.conversationId, false, true);
            Session.refreshConversation(MessagesActivity.conversationId);
            // The last argument is true only when a conversation id is set.
            MessagesActivity.sendTypingStatus(MessagesActivity.instance, false,
                    StringUtils.isNotEmpty(MessagesActivity.conversationId));
            MessagesActivity.refreshScreen();
            return super.dismissDialog();
        }
    }
}
