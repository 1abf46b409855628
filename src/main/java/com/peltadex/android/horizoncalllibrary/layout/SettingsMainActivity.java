/*
 * Builds the main settings screen: onCreate inflates the layout, stores its rows, badges and
 * buttons in mostly static fields, and wires each row to open its sub-screen or action and then
 * clear that row's new-item badge through hideBadge. onResume then writes first-run defaults and
 * loads toggle states through loadAdvancedSettings, hides the synchronize row when the session
 * asks, and refreshes the badges, so onCreate must have filled the static views first. Tapping
 * synchronize marks the session as synchronizing, spins the button and starts the contact and
 * group tasks, and clearSyncAnimation stops the spin through a handler. A popup anchored on the
 * recordings label lists recording folders, and a tap mixes each folder's two PCM tracks and plays
 * them on a worker thread.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.RebuildContactsTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsMainActivity extends StatisticsActivity {

  {
    // Runs as each instance is made, so onCreate records this screen's own type.
    activityType = "K1";
  }

  private static final String   logTag          = SettingsMainActivity.class.getName();
  protected ToggleButton  showTutorialToggle;
  protected ToggleButton  highUsageToggle;
  protected LinearLayout      backLayout;
  protected LinearLayout      dummyFocusLayout;
  protected ToggleButton  hideKeyboardToggle;
  /**
   * Static view references are shared by every instance and point at the views of the most
   * recently created screen; the static methods below, such as updateAllBadges, work only through
   * these fields.
   */
  protected static EditText  dummyEditText;
  protected static LinearLayout callSettingsRow;
  protected static LinearLayout privacySettingsRow;
  protected static LinearLayout recordingsRow;
  protected static LinearLayout historyRow;
  protected static LinearLayout feedbackRow;
  protected static LinearLayout aboutRow;
  protected static LinearLayout checkUpdatesRow;
  protected static LinearLayout synchronizeRow;
  protected static LinearLayout hideKeyboardRow;
  protected static LinearLayout resetTutorialRow;
  protected static String loginErrorText;
  protected static String appNumber;
  /**
   * Folders found under the recordings path when the screen was created; a popup position indexes
   * straight into this array.
   */
  protected File[] recordingFiles;
  public ListPopupWindow recordingsPopup;
  protected static TextView recordingsLabel;
  protected final Handler uiHandler = new Handler();
  /**
   * Loaded in each onCreate and reused both by the synchronize tap and by onResume while a sync is
   * still running.
   */
  protected static Animation rotateAnimation;
  protected static Button synchronizeButton;
  protected Button backButton;
  protected static ImageView callSettingsBadgeNew;
  protected static TextView callSettingsBadge;
  protected static ImageView privacySettingsBadgeNew;
  protected static TextView privacySettingsBadge;
  protected static ImageView historyBadgeNew;
  protected static TextView historyBadge;
  protected static ImageView feedbackBadgeNew;
  protected static TextView feedbackBadge;
  protected static ImageView recordingsBadgeNew;
  protected static TextView recordingsBadge;
  protected static ImageView checkUpdatesBadgeNew;
  protected static TextView checkUpdatesBadge;
  protected static ImageView aboutBadgeNew;
  protected static TextView aboutBadge;
  protected static String purchaseDidPageText;

  /**
   * Posts an empty message instead of touching the view, so a caller on any thread can stop the
   * spin; the handler then clears the animation on its own looper thread.
   */
  public static void clearSyncAnimation() {
    animationHandler.sendMessage(new Message());
  }

  /**
   * Created when the class is initialised, so the no-argument constructor binds it to that
   * thread's looper; the null check covers a message that arrives before onCreate has found the
   * button.
   */
  static final Handler animationHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      if (synchronizeButton != null) {
        synchronizeButton.clearAnimation();
      }
    }
  };

  /**
   * Row ids 12 to 18 match the click handlers in onCreate (12 call settings, 13 privacy, 14
   * history, 15 feedback, 16 recordings, 17 check for updates, 18 about), and both the new image
   * and the count text of that row are hidden. An id outside that range hides no view but is still
   * passed to the session.
   */
  @SuppressLint("NewApi")
  private void hideBadge(int rowId) {

    switch (rowId) {
      case 12:
        callSettingsBadgeNew.setVisibility(View.GONE);
        callSettingsBadge.setVisibility(View.GONE);
        break;

      case 13:
        privacySettingsBadgeNew.setVisibility(View.GONE);
        privacySettingsBadge.setVisibility(View.GONE);
        break;

      case 14:
        historyBadgeNew.setVisibility(View.GONE);
        historyBadge.setVisibility(View.GONE);
        break;

      case 15:
        feedbackBadgeNew.setVisibility(View.GONE);
        feedbackBadge.setVisibility(View.GONE);
        break;

      case 16:
        recordingsBadgeNew.setVisibility(View.GONE);
        recordingsBadge.setVisibility(View.GONE);
        break;

      case 17:
        checkUpdatesBadgeNew.setVisibility(View.GONE);
        checkUpdatesBadge.setVisibility(View.GONE);
        break;

      case 18:
        aboutBadgeNew.setVisibility(View.GONE);
        aboutBadge.setVisibility(View.GONE);
        break;
    }

    // Records the cleared badge in the session as well, not only on the views hidden above.
    Session.clearNewItemBadge(rowId);
  }

  /**
   * Static so it can be called without an instance; it hands all fourteen static badge views, two
   * per row, to NavigationHelper, so it depends on onCreate having filled those fields.
   */
  static public void updateAllBadges() {
    NavigationHelper.UpdateNewItemBadges(callSettingsBadgeNew);
    NavigationHelper.UpdateNewItemBadges(callSettingsBadge);
    NavigationHelper.UpdateNewItemBadges(privacySettingsBadgeNew);
    NavigationHelper.UpdateNewItemBadges(privacySettingsBadge);
    NavigationHelper.UpdateNewItemBadges(historyBadgeNew);
    NavigationHelper.UpdateNewItemBadges(historyBadge);
    NavigationHelper.UpdateNewItemBadges(feedbackBadgeNew);
    NavigationHelper.UpdateNewItemBadges(feedbackBadge);
    NavigationHelper.UpdateNewItemBadges(recordingsBadgeNew);
    NavigationHelper.UpdateNewItemBadges(recordingsBadge);
    NavigationHelper.UpdateNewItemBadges(checkUpdatesBadgeNew);
    NavigationHelper.UpdateNewItemBadges(checkUpdatesBadge);
    NavigationHelper.UpdateNewItemBadges(aboutBadgeNew);
    NavigationHelper.UpdateNewItemBadges(aboutBadge);
  }

  public void CreditTopUp(View view) {

    Intent voucherTopUpActivity = new Intent(view.getContext(), VoucherTopUpActivity.class);
    startActivity(voucherTopUpActivity);
  }

  /**
   * The Show* methods are called by the row click handlers in onCreate, each followed by hideBadge
   * for its row, and start the target screen from the tapped view's context.
   */
  public void ShowCallSettings(View view) {

    Intent callSettingsActivity = new Intent(view.getContext(), SettingsCallActivity.class);
    startActivity(callSettingsActivity);
  }

  public void ShowPrivacySettings(View view) {

    Intent privacySettingsActivity = new Intent(view.getContext(), SettingsPrivacyActivity.class);
    startActivity(privacySettingsActivity);
  }

  public void ShowRecordingsSettings(View view) {

    Intent callSettingsActivity = new Intent(view.getContext(), SettingsRecordingActivity.class);
    startActivity(callSettingsActivity);
  }

  /**
   * Only ever hides: once gone, the row stays hidden on this view even if the session flag later
   * turns false.
   */
  protected void hideSynchronizeRow() {

    if (Session.synchronizeHidden) {
      SettingsMainActivity.synchronizeRow.setVisibility(View.GONE);
    }
  }

  /**
   * The dummy edit text's window token identifies this screen's window, so any open keyboard is
   * dismissed; if onCreate never found that view this throws, and onPause catches it.
   */
  protected void hideKeyboard() {

    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(dummyEditText.getWindowToken(), 0);
  }

  public void openHistory() {
    AppContext.showHistory(this);
  }

  public void openFeedback() {
    AppContext.showFeedback(this);
  }

  /**
   * Each *Set flag records that its default has been written once, so every default of true is
   * applied on the first run only and later user choices are kept. Example: with CaptureSMSSet
   * false, CaptureSMS becomes true and the flag is set; on the next resume both writes are
   * skipped.
   */
  @SuppressWarnings("synthetic-access")
  protected void loadAdvancedSettings() {
    try {
      if (!Settings2.getBoolean(SettingKey.CaptureSMSSet)) {
        Settings2.setBoolean(SettingKey.CaptureSMS, true);
        Settings2.setBoolean(SettingKey.CaptureSMSSet, true);
      }
      if (!Settings2.getBoolean(SettingKey.ShowMessagePreviewSet)) {
        Settings2.setBoolean(SettingKey.ShowMessagePreview, true);
        Settings2.setBoolean(SettingKey.ShowMessagePreviewSet, true);
      }
      if(!Settings2.getBoolean(SettingKey.SendTypingAndSeenSet))
      {
        Settings2.setBoolean(SettingKey.SendTypingAndSeen, true);
        Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
      }
      
      if(!Settings2.getBoolean(SettingKey.ShareOnlineStatusSet))
      {
        Settings2.setBoolean(SettingKey.ShareOnlineStatus, true);
        Settings2.setBoolean(SettingKey.ShareOnlineStatusSet, true);
      }

      // setChecked fires checkedListener, attached in onCreate, whenever the state changes, and it
      // writes the same value straight back to Settings2.
      hideKeyboardToggle.setChecked(Settings2.getBoolean(SettingKey.HideKeyboardOnSendMessage));
      highUsageToggle.setChecked(Settings2.getBoolean(SettingKey.AllowHighBandWidthContentOnMobileData));
    }
    catch (Exception ex) {
      Session.logException(SettingsMainActivity.logTag, "Exception loading advanced settings", ex);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // All setup sits in one try, so an exception part way through is only logged and the views and
    // listeners after that point stay unset.
    try {
      super.onCreate(savedInstanceState);

      setContentView(ResourceIds.LayoutRes.settings_main);

      // load rotation animation
      SettingsMainActivity.rotateAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.rotate);

      this.hideKeyboardToggle = (ToggleButton)findViewById(ResourceIds.IdRes.toggleButtonHideKeyboardOnSendMessage);
      this.showTutorialToggle = (ToggleButton)findViewById(ResourceIds.IdRes.toggleButtonShowTutorial);
      this.highUsageToggle = (ToggleButton)findViewById(ResourceIds.IdRes.toggleButtonHighUsageOnMobileData);

      // The dummy edit text supplies the window token that hideKeyboard needs.
      SettingsMainActivity.dummyEditText = (EditText)findViewById(ResourceIds.IdRes.editTextDummy);

      SettingsMainActivity.callSettingsRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowCallSettings);

      SettingsMainActivity.privacySettingsRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowPrivacySettings);

      SettingsMainActivity.historyRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowHistory);

      SettingsMainActivity.feedbackRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowFeedback);

      SettingsMainActivity.aboutRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowAbout);

      SettingsMainActivity.checkUpdatesRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowCheckForUpdates);

      SettingsMainActivity.hideKeyboardRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowHideKeyboardOnSendMessage);

      SettingsMainActivity.resetTutorialRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowResetTutorial);

      SettingsMainActivity.synchronizeRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowSynchronize);

      SettingsMainActivity.recordingsRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowRecordings);

      SettingsMainActivity.recordingsLabel = (TextView)findViewById(ResourceIds.IdRes.textViewRecordings);

      SettingsMainActivity.callSettingsBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowCallSettingsBadgeNew);
      SettingsMainActivity.callSettingsBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowCallSettingsBadge);

      SettingsMainActivity.privacySettingsBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowPrivacySettingsBadgeNew);
      SettingsMainActivity.privacySettingsBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowPrivacySettingsBadge);

      SettingsMainActivity.historyBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowHistoryBadgeNew);
      SettingsMainActivity.historyBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowHistoryBadge);

      SettingsMainActivity.feedbackBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowFeedbackBadgeNew);
      SettingsMainActivity.feedbackBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowFeedbackBadge);

      SettingsMainActivity.recordingsBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowRecordingsBadgeNew);
      SettingsMainActivity.recordingsBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowRecordingsBadge);

      SettingsMainActivity.checkUpdatesBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowCheckForUpdatesBadgeNew);
      SettingsMainActivity.checkUpdatesBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowCheckForUpdatesBadge);

      SettingsMainActivity.aboutBadgeNew = (ImageView)findViewById(ResourceIds.IdRes.tableRowAboutBadgeNew);
      SettingsMainActivity.aboutBadge = (TextView)findViewById(ResourceIds.IdRes.tableRowAboutBadge);

      // The listener and popup are built even when recording is off; only the row's visibility
      // depends on RecordingEnabled.
      if (recordingsRow != null) {
        if (Settings2.getBoolean(SettingKey.RecordingEnabled)) {
          recordingsRow.setVisibility(View.VISIBLE);
        }
        else {
          recordingsRow.setVisibility(View.GONE);
        }

        recordingsRow.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(final View view) {
            ShowRecordingsSettings(view);
            hideBadge(16);
          }
        });

        final String recordingsPath = Environment.getExternalStorageDirectory().getPath();
        File f = new File(StoragePaths.recordingsPath);
        // listFiles returns null when the folder is missing or cannot be listed, and then no popup
        // is built.
        this.recordingFiles = f.listFiles();

        if (this.recordingFiles != null) {

          // Names are copied in the same order as recordingFiles, so a popup position maps back to
          // its folder.
          String[] fileNames = new String[this.recordingFiles.length];

          for (int i = 0; i < this.recordingFiles.length; i++) {
            fileNames[i] = this.recordingFiles[i].getName();
          }

          this.recordingsPopup = new ListPopupWindow(this);

          this.recordingsPopup.setAdapter(new ArrayAdapter<String>(
              this,
              android.R.layout.simple_list_item_1,
              fileNames));

          this.recordingsPopup.setAnchorView(recordingsLabel);

          this.recordingsPopup.setModal(true);

          this.recordingsPopup.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parentView, final View childView, final int position, final long id) {

              // Each recording is a folder holding record_player.pcm and record_mic.pcm, which are
              // read and mixed below.
              final File recordingFile = recordingFiles[position];

              AudioManager audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
              // Speakerphone is switched on so the mixed call plays through the loudspeaker.
              audioManager.setSpeakerphoneOn(true);

              // A fresh single-thread executor per tap keeps file reading and blocking playback
              // off the UI thread; shutdown right after execute lets its thread end once the task
              // finishes, and taps in quick succession each get their own thread.
              ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();
              playbackExecutor.execute(new Runnable() {

                @Override
                public void run() {

                  // Paths are joined by plain concatenation, so StoragePaths.recordingsPath must
                  // end with a separator. A missing file gives length 0 here and then a
                  // FileNotFoundException when opened, which the catch below logs.
                  String recPlayer = StoragePaths.recordingsPath + recordingFile.getName() + "/record_player.pcm";
                  File filePlayer = new File(recPlayer);
                  int playerPcmSize = (int)filePlayer.length();
                  // Buffers are sized to the whole file so the loops read every byte; readByte
                  // throws EOFException if a file has become shorter meanwhile.
                  byte[] pcmDataPlayer = new byte[playerPcmSize];
                  DataInputStream inputPlayer = null;

                  String recMic = StoragePaths.recordingsPath + recordingFile.getName() + "/record_mic.pcm";
                  File fileMic = new File(recMic);
                  int micPcmSize = (int)fileMic.length();
                  byte[] pcmDataMic = new byte[micPcmSize];
                  DataInputStream inputMic = null;

                  try {
                    FileInputStream fstream = new FileInputStream(recPlayer);
                    BufferedInputStream buffer = new BufferedInputStream(fstream);
                    inputPlayer = new DataInputStream(buffer);

                    for (int i = 0; i < playerPcmSize; i++) {
                      pcmDataPlayer[i] = inputPlayer.readByte();
                    }

                    inputPlayer.close();

                    fstream = new FileInputStream(recMic);
                    buffer = new BufferedInputStream(fstream);
                    inputMic = new DataInputStream(buffer);

                    for (int i = 0; i < micPcmSize; i++) {
                      pcmDataMic[i] = inputMic.readByte();
                    }

                    inputMic.close();

                    byte[] input1;
                    byte[] input2;
                    byte[] combinedData;

                    int size;

                    // input1 is the shorter track and size its length, so the mix stops where
                    // either track ends; with equal lengths the mic data becomes input1. Example:
                    // 16000 player bytes and 12000 mic bytes take the else branch, giving size
                    // 12000, that is 6000 samples or 0.75 s at 8000 Hz.
                    if (pcmDataPlayer.length < pcmDataMic.length) {
                      input1 = pcmDataPlayer;
                      input2 = pcmDataMic;
                      size = pcmDataPlayer.length;
                      combinedData = new byte[size];
                    }
                    else {
                      input2 = pcmDataPlayer;
                      input1 = pcmDataMic;
                      size = pcmDataMic.length;
                      combinedData = new byte[size];
                    }

                    // Steps two bytes at a time because each sample is a signed 16-bit
                    // little-endian value, and both tracks are read at the same offset x.
                    for (int x = 0; x < size; x += 2) {
                      byte[] shortInput1 = new byte[2];
                      shortInput1[0] = input1[x];
                      shortInput1[1] = input1[x + 1];

                      byte[] shortInput2 = new byte[2];

                      shortInput2[0] = input2[x];
                      shortInput2[1] = input2[x + 1];

                      ByteBuffer buf1 = ByteBuffer.wrap(shortInput1);
                      buf1 = buf1.order(ByteOrder.LITTLE_ENDIAN);

                      ByteBuffer buf2 = ByteBuffer.wrap(shortInput2);
                      buf2 = buf2.order(ByteOrder.LITTLE_ENDIAN);

                      // Dividing by 32768 maps each sample into the range -1 to just under 1.
                      float fSample1 = buf1.getShort() / 32768.0f;
                      float fSample2 = buf2.getShort() / 32768.0f;

                      // A plain sum of two tracks can exceed full scale, so it is scaled by 0.8
                      // and then clamped. Example: two samples of 16384 give 0.5 + 0.5, times 0.8
                      // is 0.8, which becomes 26214 after scaling back; two samples of 32767 give
                      // about 1.6, clamped to 1.0.
                      float mixed = (float)(0.8 * (fSample1 + fSample2));

                      if (mixed > 1.0f) {
                        mixed = 1.0f;
                      }
                      if (mixed < -1.0f) {
                        mixed = -1.0f;
                      }

                      // keep a full-scale positive sample inside the 16-bit range
                      short outputSample = (short)Math.min(32767.0f, mixed * 32768.0f);

                      // Written low byte first to keep little-endian order: 26214 (0x6666) gives
                      // 0x66 and 0x66, and -1 gives 0xFF twice, since the shift keeps the sign and
                      // the mask drops it.
                      byte outByte1 = (byte)(outputSample & 0xff);
                      byte outByte2 = (byte)((outputSample >> 8) & 0xff);

                      combinedData[x] = outByte1;
                      combinedData[x + 1] = outByte2;
                    }

                    // Plays 8000 Hz mono 16-bit PCM in stream mode with a buffer as large as the
                    // mixed data, so the recordings must be in that format to play at the right
                    // speed.
                    AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                    // Marker positions count frames and a 16-bit mono frame is 2 bytes, so size /
                    // 2 marks the end of the data; reaching it releases the track.
                    at.setNotificationMarkerPosition(size / 2);
                    at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                      @Override
                      public void onMarkerReached(final AudioTrack track) {
                        track.release();
                      }

                      @Override
                      public void onPeriodicNotification(final AudioTrack track) {
                      }
                    });
                    // play is called before write; in stream mode write blocks this worker thread
                    // until all the mixed data has been queued.
                    at.play();
                    at.write(combinedData, 0, size);
                  }
                  catch (Exception ex) {
                    Session.logException(SettingsMainActivity.logTag, "Error playing back mixed conversation", ex);
                  }
                }
              });
              playbackExecutor.shutdown();
            }

          });
        }
      }

      Resources res = this.getResources();
      SettingsMainActivity.purchaseDidPageText = res.getString(ResourceIds.StringRes.purchase_did_page);
      SettingsMainActivity.loginErrorText = getString(ResourceIds.StringRes.Error_Login);

      // One listener serves the toggles and dispatches on the view id; an id it does not list
      // changes nothing.
      OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

          int Id = buttonView.getId();

          if (Id == ResourceIds.IdRes.toggleButtonHideKeyboardOnSendMessage) {
            Settings2.setBoolean(SettingKey.HideKeyboardOnSendMessage, isChecked);
          }
          else if (Id == ResourceIds.IdRes.toggleButtonShowSponsors) {
            Settings2.setBoolean(SettingKey.ShowSponsorOffers, isChecked);
          }
          else if(Id == ResourceIds.IdRes.toggleButtonShowTutorial){
            // The tutorial choice is stored inverted: checking the toggle marks the main, gift
            // centre and secure messaging tutorials as not yet seen.
            Settings2.setBoolean(SettingKey.HasSeenMainTutorial, !isChecked);
            Settings2.setBoolean(SettingKey.HasSeenGiftCentreTutorial, !isChecked);
            Settings2.setBoolean(SettingKey.HasSeenSecureMessagingTutorial, !isChecked);
          }
          else if(Id == ResourceIds.IdRes.toggleButtonHighUsageOnMobileData){
            Settings2.setBoolean(SettingKey.AllowHighBandWidthContentOnMobileData, isChecked);
          }
        }
      };

      this.backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);

      backButton.setOnClickListener(new OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(final View view) {
          SettingsMainActivity.this.finish();
        }
      });

      SettingsMainActivity.synchronizeButton = (Button)findViewById(ResourceIds.IdRes.buttonSynchronize);

      SettingsMainActivity.synchronizeButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(final View view) {

          // The session flag stops a second tap from starting duplicate tasks while a sync is
          // running, and it is set before the tasks start.
          if (!Session.isSynchronizing()) {
            Session.setSynchronizing(true);

            // The spin lasts until clearSyncAnimation clears it.
            SettingsMainActivity.synchronizeButton.startAnimation(SettingsMainActivity.rotateAnimation);

            new RebuildContactsTask(true, true).Execute();

            new GroupMembershipsCheckerTask(SettingsMainActivity.this, false).Execute();
          }
        }
      });

      // Each row opens its target first and then clears its own badge with the id that hideBadge
      // expects.
      callSettingsRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          ShowCallSettings(view);
          hideBadge(12);
        }
      });

      privacySettingsRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          ShowPrivacySettings(view);
          hideBadge(13);
        }
      });

      historyRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          openHistory();
          hideBadge(14);
        }
      });

      feedbackRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          openFeedback();
          hideBadge(15);
        }
      });

      aboutRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          AppContext.showAbout(SettingsMainActivity.this);
          hideBadge(18);
        }
      });

      checkUpdatesRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          AppContext.checkForUpdates(SettingsMainActivity.this);
          hideBadge(17);
        }
      });

      // Attaching the listeners here means the setChecked calls made later in onResume also pass
      // through checkedListener.
      this.hideKeyboardToggle.setOnCheckedChangeListener(checkedListener);
      this.showTutorialToggle.setOnCheckedChangeListener(checkedListener);
      this.highUsageToggle.setOnCheckedChangeListener(checkedListener);

      this.dummyFocusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutDummyFocusAdvancedSettings);

      this.backLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutBack);

      // When the tutorial preference resource is false the reset tutorial row is hidden.
      if (!getResources().getBoolean(ResourceIds.BoolRes.Preference_Should_Show_Tutorial)) {
        SettingsMainActivity.resetTutorialRow.setVisibility(View.GONE);
      }


      SettingsMainActivity.appNumber = res.getString(ResourceIds.StringRes.Text_App_Number);
      SettingsMainActivity.appNumber = Session.formatText(SettingsMainActivity.appNumber);

      // The back layout and the back button both just finish this screen.
      this.backLayout.setOnClickListener(new OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(final View view) {
          SettingsMainActivity.this.finish();

        }
      });

      this.dummyFocusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutDummyFocusAdvancedSettings);

    }
    catch (Exception ex) {
      Session.logException(SettingsMainActivity.logTag, "Error creating SettingsMainActivity.", ex);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // super.onPause runs first; a failure while hiding the keyboard is logged and does not stop
    // the pause.
    try {
      hideKeyboard();
    }
    catch (Exception ex) {
      Session.logException(SettingsMainActivity.logTag, "Error Pausing Settings.", ex);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A button on a newly created screen starts without the animation, so the spin is restarted
    // when a sync begun earlier is still running.
    if (Session.isSynchronizing()) {
      SettingsMainActivity.synchronizeButton.startAnimation(SettingsMainActivity.rotateAnimation);
    }
    // Defaults, toggle states, the sync row and the badges are refreshed on every return to this
    // screen, not only on creation.
    loadAdvancedSettings();

    hideSynchronizeRow();

    updateAllBadges();
  }
}
