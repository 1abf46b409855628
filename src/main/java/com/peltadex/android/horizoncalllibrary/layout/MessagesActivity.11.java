package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.conversation.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.group.GroupRoles;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;
import com.peltadex.android.horizoncalllibrary.support.DeviceQuirks;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.tasks.ShareOnlineStatusTask;
import com.peltadex.android.horizoncalllibrary.viewprofile.AbstractViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ImageViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressCountdownProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.views.ListItemUpdater;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conversation screen. Views and conversation state live in static fields shared with the inner
 * tasks and dialogs, and instance points at the current activity.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener {

    protected static TextView subtitleView;
    protected static TextView counterText;
    protected static ListView messageList;
    protected static EditText messageInput;
    protected static Button sendButton;
    protected static LinearLayout attachmentLayout;
    protected static EditTextWithDelete messageInput2;
    protected static ImageView avatarImage;
    protected static HorizontalScrollView horizontalScroll;
    protected static TableRow actionRow;
    protected long lastTouchTime = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The conversation id and the pending save file name are kept so a recreated activity can
        // restore them.
        outState.putString("EXTRA_CONTACT_USEREXT", conversationId);
        outState.putString("SAVE_FILENAME", saveFileName);
        super.onSaveInstanceState(outState);
    }

    public static MessagesActivity instance;
    protected static TextView headerText;
    protected static RelativeLayout bottomBar3;
    protected static ImageView cameraIcon;
    protected static String[] pendingNumbers;
    protected static ImageButton callButton;
    protected static LinearLayout callOptionLayout;
    protected static LinearLayout addContactLayout;
    protected static LinearLayout removeContactLayout;
    protected static LinearLayout blockedLayout;
    protected static LinearLayout composerFooter;
    protected static TextView charCountText;
    protected static LinearLayout emojiPanel;
    protected static String headerTitle;
    protected static String dialogTitle;
    protected static String dialogMessage;
    public static String contactKey2;
    protected static int timedMessageSeconds;
    protected static LinearLayout actionPanel;
    protected static LinearLayout bannerLayout;
    protected static LinearLayout bottomPanel;
    protected static LinearLayout bottomBar5;
    protected static LinearLayout attachmentLayout2;
    protected static ScrollView scrollView;
    protected static LinearLayout messagesLayout;

    public static LinearLayout attachmentLayout3;
    private static final String logTag = MessagesActivity.class.getSimpleName();
    public static boolean isLoading = false;

    protected static com.peltadex.android.horizoncalllibrary.database.DatabaseHelper conversation;

    protected static String lastNumber;
    protected static String playbackFile;
    protected static String lastMessage;
    String saveFileName = null;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On the quirk device the screen is always kept on. Otherwise it goes dark only while
        // playback is running and the sensor reads 0. Any failure is logged so the sensor callback
        // never throws.
        try {
            if (DeviceQuirks.isSghM919Device()) {
                setProximityScreenMode(true);
            } else {
                boolean isPlaying = audioPlayer != null && audioPlayer.isPlaying();
                if (!isPlaying) {
                    setProximityScreenMode(true);
                } else if (event.values[0] == 0) {
                    setProximityScreenMode(false);
                } else {
                    setProximityScreenMode(true);
                }
            }
        } catch (Exception e) {
            Session.logError(logTag, "Proximity Sensor Error.", e);
        }
    }

    public static boolean isGroup = false;
    protected static String conversationId;

    protected static PlayVoicemailTask audioPlayer;
    protected static boolean isSecure;
    protected static boolean autoHideEnabled;

    @Override
    public void onStop() {
        onHide();
        // The adapter is detached only when a secure conversation is finishing. This drops the
        // list's hold on its message rows.
        if (isSecure && isFinishing()) {
            messageList.setAdapter(null);
        }
        super.onStop();
    }

    // Hides the message view while the phone is held to the ear during playback
    public void setProximityScreenMode(boolean screenOn) {
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            messagesLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            messagesLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected void onResumeCheck() {
        long currentTouchTime = System.currentTimeMillis();

        if (autoHideEnabled) {
            // Leaves search mode only if more than 1000 ms have passed since the last touch. With
            // lastTouchTime still 0, this is true on the first check.
            if (currentTouchTime - lastTouchTime > 1000) {
                setSearchMode(false);
            }
        }
    }

    protected void toggleNotifications() {
        // The flag is per conversation. For example, conversation "123" uses key
        // "NotificationsEnabled123". The toggled value is stored and mirrored on the bottom
        // button.
        String keyId = "NotificationsEnabled" + conversationId;
        boolean isEnabled = !Settings2.getFlag(keyId);
        Settings2.setFlag(keyId, isEnabled);
        setBottomButtonState(isEnabled);
    }

    protected void focusMessageInput() {
        showSearchBar(true);

        // Keyboard and focus are requested only when the input does not already have focus.
        if (!messageInput2.hasFocus()) {
            showKeyboard();
            messageInput2.requestFocus();
        }
    }

    protected class RefreshTask extends ConfirmDialog {

        public RefreshTask(Activity parent, String title, String message) {
            super(parent, title, message);

            // The dialog shows headerTitle in place of the message passed in.
            messageView.setText(headerTitle);
        }

        @Override
        public boolean onConfirm() {
            deleteChatFromDb();
            return super.onConfirm();
        }

    }

    /**
     * Picks the layout by conversation kind, checked in this order: blocked, email, group, then
     * one-to-one. The first match wins. The secure and restricted-mode checks after the branches
     * override what the branches set.
     */
    protected void updateLayoutVisibility() {
        scrollView.setVisibility(View.VISIBLE);

        // The footer is hidden up front, and only the email branch shows it again.
        composerFooter.setVisibility(View.GONE);
        if (Session.isBlocked(conversationId)) {

            bottomBar5.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.GONE);
            removeContactLayout.setVisibility(View.GONE);
            callOptionLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
            blockedLayout.setVisibility(View.VISIBLE);
            attachmentLayout2.setVisibility(View.GONE);

        } else if (ViewContactActivity.isEmail(conversationId)) {

            bottomBar5.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.GONE);
            removeContactLayout.setVisibility(View.GONE);
            callOptionLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
            composerFooter.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.GONE);
            attachmentLayout2.setVisibility(View.VISIBLE);

        } else if (ConversationRecord.isGroupConversation(conversationId)) {

            // The group role lookup is keyed by contactKey2, not by conversationId.
            String groupUri = Session.getGroupUri(contactKey2);
            if (StringUtils.isNotEmpty(groupUri)) {

                Map<Long, Integer> statuses = GroupAction.getMemberRoles(groupUri);
                // If there is no group URI or no role map, bottomPanel keeps whatever visibility
                // it already had.
                if (statuses != null) {

                    try {
                        List<String> extList = CallerIdNumbers.getExtensions();
                        // The user's own extension is checked along with the caller ID extensions.
                        extList.add(String.valueOf(Settings2.getLong(SettingKey.UserExt)));

                        // Show the panel if any of the user's own numbers has the required group role
                        for (String ext : extList) {
                            try {
                                // A non-numeric entry makes Long.valueOf throw, so that entry
                                // hides the panel and the loop moves on. The first entry with the
                                // admin role leaves the panel visible and stops the loop.
                                if (GroupRoles.hasAdminRole(statuses.get(Long.valueOf(ext)))) {
                                    bottomPanel.setVisibility(View.VISIBLE);
                                    break;
                                } else {
                                    bottomPanel.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                bottomPanel.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        bottomPanel.setVisibility(View.GONE);
                    }
                }
            }

            attachmentLayout2.setVisibility(View.VISIBLE);
            bottomBar5.setVisibility(View.VISIBLE);
            // The call button appears in a group only when conferencing is enabled. The call
            // options row is hidden either way.
            if (Settings2.isEnabled(SettingKey.ConferencingEnabled)) {
                callOptionLayout.setVisibility(View.GONE);
                callButton.setVisibility(View.VISIBLE);
            } else {
                callOptionLayout.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
            }

        } else {
            bottomBar5.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);

            callOptionLayout.setVisibility(View.GONE);

            callButton.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.VISIBLE);

            attachmentLayout2.setVisibility(View.VISIBLE);
            if (Session.isContact(instance, conversationId)) {
                addContactLayout.setVisibility(View.GONE);
                removeContactLayout.setVisibility(View.VISIBLE);
            } else {
                addContactLayout.setVisibility(View.VISIBLE);
                removeContactLayout.setVisibility(View.GONE);
            }
        }

        // Secure conversations never show attachments, whatever the branch above chose.
        if (isSecure) {
            attachmentLayout2.setVisibility(View.GONE);
        }

        // Restricted mode hides these panels last, so it wins over every branch.
        if (Session.restrictedMode) {
            bannerLayout.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
            blockedLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
        }

        // Reads the same per-conversation key that toggleNotifications writes.
        setBottomButtonState(Settings2.getFlag("NotificationsEnabled" + conversationId));
        hideKeyboard();
    }

    public void refreshView() {
        if (isScrollVisible()) {
            hideScrollView();
        } else {
            updateLayoutVisibility();
        }
    }

    public void updateCharCount() {
        String body = messageInput2.getText().toString();
        // divideMessage splits the text into SMS parts. For example, 200 GSM characters show as
        // "200 (2)".
        int msgLimit = SmsManager.getDefault().divideMessage(body).size();
        charCountText.setText(body.length() + " (" + msgLimit + ")");
    }

    /**
     * Returns true only when the bar was opened. Closing it clears the search text.
     */
    public boolean toggleSearchBar() {
        boolean isVisible = false;
        if (attachmentLayout.getVisibility() == View.GONE) {
            attachmentLayout.setVisibility(View.VISIBLE);
            attachmentLayout.requestFocus();
            emojiPanel.setVisibility(View.GONE);
            showKeyboard();
            isVisible = true;
        } else {
            attachmentLayout.setVisibility(View.GONE);
            messageInput.setText("");
        }
        return isVisible;
    }

    public class ContactNumberTask extends ShareOnlineStatusTask {

        protected float fromDegrees = 0f;
        /**
         * Five full turns (1800 degrees) every 3000 ms, repeated indefinitely, pivoting on the
         * view centre.
         */
        protected float toDegrees = 360f * 5;
        protected long durationMs = 3000;
        protected RotateAnimation spinAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        public ContactNumberTask(Long... extensions) {
            super(extensions);

            spinAnimation.setDuration(durationMs);
            spinAnimation.setRepeatCount(Animation.INFINITE);
        }

        /**
         * Each positive entry marks both the "+"-prefixed number and the conversation number
         * online. A non-positive entry clears a status only if one already exists. The panel opens
         * if any entry was positive. A null result closes it.
         */
        protected void applyNumbers(long[] result) {

            super.onPostExecute(result);

            String localExt = String.valueOf(Settings2.getLong(SettingKey.UserExt));

            // conversationId must yield a numeric extension. Long.parseLong here sits outside the
            // try and throws on anything else.
            Long contactId = Long.parseLong(NumberFormatter.extractExtension(conversationId));
            String contactExt = String.valueOf(contactId);
            String callerId = null;

            try {
                callerId = NumberFormatter.formatNumber(String.valueOf(Session.lookupNumber(contactId)));
                if (callerId != null && callerId.startsWith("00")) {
                    callerId.replaceFirst("00", "");
                }
            } catch (NumberFormatException nfe) {
            }

            boolean createPanel = false;

            if (result != null) {
                for (int i = 0; i < result.length; i++) {

                    String mobileNumber = conversationId;
                    // For example, a result of 15551234 becomes "+15551234".
                    String landlineNumber = "+" + String.valueOf(result[i]);

                    if (result[i] > 0) {
                        Session.registerNumber(landlineNumber);
                        Session.setOnlineStatus(landlineNumber, 1);
                        showStoredDate(new String[]{landlineNumber});

                        Session.registerNumber(mobileNumber);
                        Session.setOnlineStatus(mobileNumber, 1);
                        showStoredDate(new String[]{mobileNumber});

                        createPanel = true;
                    } else {
                        if (Session.hasOnlineStatus(landlineNumber)) {
                            Session.setOnlineStatus(landlineNumber, 0);
                        }
                        if (Session.hasOnlineStatus(mobileNumber)) {
                            Session.setOnlineStatus(mobileNumber, 0);
                        }
                    }
                }
            }

            togglePanel(createPanel);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is expected to be a long[].
            applyNumbers((long[]) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    public class ConferenceTask extends ConfirmDialog {

        public ConferenceTask(Activity parent) {
            super(parent, dialogTitle, dialogMessage);
        }

        @Override
        public boolean onConfirm() {
            // Secure mode is cleared before the conversation is cleared and refreshed, so the
            // refreshed screen is built as non-secure.
            isSecure = false;
            Session.clearConversation(conversationId);
            Session.updateConversation(conversationId, false, true);
            Session.refreshConversation(conversationId);
            sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));
            refreshScreen();
            return super.onConfirm();
        }

    }


    public class PictureSendTask extends BaseActivityTask {

        protected final String filePath;
        protected final boolean compressed;
        protected long messageId;
        protected final boolean deleteAfter;
        protected final boolean deleteAfter2;

        public PictureSendTask(MessagesActivity parent, String source, boolean compressed, boolean deleteAfter, boolean deleteAfter2) {
            super(parent, false);

            this.filePath = source;
            this.compressed = compressed;
            this.messageId = -1;
            this.deleteAfter = deleteAfter;
            this.deleteAfter2 = deleteAfter2;
        }


        protected Integer sendPicture(String... source) {

            try {
                // messageId starts at -1, so sendImage runs unless messageId has been set above 0.
                // Errors are logged and the result is 0 either way.
                if (messageId > 0) {
                    sendMediaFile(filePath, compressed, deleteAfter, deleteAfter2);
                } else {
                    sendImage(filePath, compressed, messageId, deleteAfter, deleteAfter2);
                }
            } catch (Exception e) {

                Session.logError(logTag, "Error sending picture", e);

            }

            return 0;

        }


        @Override
        protected Object doInBackground(Object[] params) {
            return sendPicture((String[]) params);
        }
    }

    protected class SendResultTask extends LocationAwareTask {

        protected boolean forwardMode;

        public SendResultTask(MessagesActivity parent, boolean forwardMode) {
            super(parent);
            this.forwardMode = forwardMode;
        }

        @Override
        protected void handleResult(Integer result) {
            // cleanUp runs before any result is handled.
            cleanUp();

            // Result codes: -1 shows an error, 1 sends the found location, 0 shows a notice. Any
            // other value does nothing.
            if (result == -1) {
                manager.showError(MessagesActivity.this, Strings.errorTitle, Strings.errorMessage);
            } else if (result == 1) {
                sendLocation(latitude, longitude, zoomLevel, mapsLabel, forwardMode);
            } else if (result == 0) {
                manager.showNotice(MessagesActivity.this, Strings.noResultMessage);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer) result);
        }
    }

    protected class CountdownHelper {

        protected int viewId;
        protected String text;
        protected int value;
        protected int seconds;
        protected int firstPosition;
        protected int lastPosition;

        public CountdownHelper(int viewId, String text, int value, int seconds) {
            this.viewId = viewId;
            this.text = text;
            this.value = value;
            this.seconds = seconds;
            // The visible range is captured once. Later updates target these positions even if the
            // list scrolls.
            this.firstPosition = messageList.getFirstVisiblePosition();
            this.lastPosition = messageList.getLastVisiblePosition();
        }


        public void scheduleHide() {

            // new Handler() binds to the calling thread's Looper, so this must run on a looper
            // thread. The 0 ms post shows the countdown after the current message. The second post
            // deletes the message and reloads after seconds * 1000 ms, for example 10 s gives
            // 10000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showCountdown(firstPosition, lastPosition);
                }

            }, 0);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Session.deleteTimedMessage(viewId);
                    loadMessages();
                }

            }, seconds * 1000);
        }

        public void showCountdown(int firstVisiblePosition, int lastVisiblePosition) {

            ArrayList<AbstractViewProfile> viewProfiles = new ArrayList<AbstractViewProfile>();

            viewProfiles.add(new ProgressCountdownProfile(R.id.progressBarCountdown, View.VISIBLE, value, seconds, viewId));

            ListItemUpdater.applyProfiles(
                    viewId,
                    MessagesActivity.messageList, firstVisiblePosition,
                    lastVisiblePosition, viewProfiles);
        }

    }


    protected class PlayVoicemailTask extends VoicemailPlayer {

        protected int progress = 0;
        protected boolean loudspeakerOn = false;
        /**
         * Field initializers run before the constructor body, so the range is fixed when the task
         * is created.
         */
        protected int firstPosition = messageList.getFirstVisiblePosition();
        protected int lastPosition = messageList.getLastVisiblePosition();
        protected String playTime;

        public PlayVoicemailTask(int resultId, int action, boolean repeat, int resetDelay, String path, boolean loudspeakerOn) {
            super(resultId, action, repeat, resetDelay, path);

            // The row for resultId is looked up within the captured visible range, and its text
            // becomes playTime.
            View view = ListItemUpdater.findItemView(resultId, messageList, firstPosition, lastPosition);
            TextView text = (TextView) view.findViewById(R.id.textViewMessage);
            playTime = text.getText().toString();

            this.loudspeakerOn = loudspeakerOn;
        }

        /**
         * Undoes onPreExecute: marks playback stopped, restores the idle row, releases audio focus
         * and restores the audio mode.
         */
        protected void onPlaybackFinished(Boolean result) {
            stopSession();
            showStoppedView();
            Session.audioManager.abandonAudioFocus(Session.audioFocusListener);
            Session.restoreAudioMode(Session.audioManager);
        }

        protected void updateProgress(Integer... progress) {

            this.progress = progress[0];
            showPlayingView();
        }

        public boolean toggleLoudspeaker() {
            loudspeakerOn = !loudspeakerOn;
            return loudspeakerOn;
        }

        public void showPlayingView() {

            ArrayList<AbstractViewProfile> viewProfiles = new ArrayList<AbstractViewProfile>();

            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, formatElapsedTime()));
            viewProfiles.add(new ButtonViewProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause));
            viewProfiles.add(new ButtonViewProfile(R.id.linearLayoutSendMessage, View.GONE));
            viewProfiles.add(new ProgressBarViewProfile(R.id.progressBarPlayback, View.VISIBLE, progress));

            if (loudspeakerOn) {
                viewProfiles.add(new ImageViewProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
            } else {
                viewProfiles.add(new ImageViewProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
            }

            ListItemUpdater.applyProfiles(item, messageList, firstPosition, lastPosition, viewProfiles);
        }

        public void showStoppedView() {

            ArrayList<AbstractViewProfile> viewProfiles = new ArrayList<AbstractViewProfile>();

            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, formatSeconds(durationSeconds)));
            viewProfiles.add(new ButtonViewProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
            viewProfiles.add(new ProgressBarViewProfile(R.id.progressBarPlayback, View.VISIBLE));
            viewProfiles.add(new ImageViewProfile(R.id.buttonLoudspeaker, View.GONE));

            // resetDelay 0 hides the send button, and 3 or 4 shows it. Other values leave it
            // unchanged.
            if (resetDelay == 0) {
                viewProfiles.add(new ButtonViewProfile(R.id.linearLayoutSendMessage, View.GONE));
            } else if (resetDelay == 4 || resetDelay == 3) {
                viewProfiles.add(new ButtonViewProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
            }

            ListItemUpdater.applyProfiles(item, messageList, firstPosition, lastPosition, viewProfiles);
        }

        public void stopSession() {
            // The playing flag is cleared only for action 0 with repeat set.
            if (action == 0 && repeat == true) {
                Session.setMessagePlaying(item, false);
            }
        }

        /**
         * Formats elapsed time as mm:ss with minutes wrapping at 60. For example, 125000 ms gives
         * "02:05", and so does 3725000 ms.
         */
        protected String formatElapsedTime() {
            long time = System.currentTimeMillis() - startTime;
            int seconds = (int) (time / 1000) % 60;
            int minutes = (int) ((time / 1000 / 60) % 60);
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlaybackFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {

            // The AudioManager is created lazily on first playback and reused afterwards.
            if (Session.audioManager == null) {
                Session.audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
            }

            // Asks for transient focus on the music stream. A refusal is only logged, and playback
            // still proceeds.
            int result = (int) Session.audioManager.requestAudioFocus(Session.audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Session.logWarning(logTag, "Failed to get audio focus.");
            }

            // Set after the focus request and restored in onPlaybackFinished.
            Session.prepareAudioMode(Session.audioManager);

        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

    }
}
