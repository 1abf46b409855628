/*
 * Lists saved recording folders: onCreate finds the list, the empty-state layout and the back
 * controls, and onResume rescans the recordings folder on each return, either showing the empty
 * state or filling a RecordingAdapter with the folder names. The views and adapter live in static
 * fields, so onDestroy clears them only while they still belong to this instance. onPause hides
 * the keyboard through the dummy edit text's window token.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.RecordingAdapter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsRecordingActivity extends StatisticsActivity {

  static {
    // A static initializer can only assign a static field, so activityType is shared with the
    // other screens; it is set again before super.onCreate and super.onResume so the base class
    // sees this screen's value even after another screen changed it.
    activityType = "N1";
  }

  private static final String   logTag          = SettingsRecordingActivity.class.getName();
  protected LinearLayout      backLayout;
  protected LinearLayout      dummyFocusLayout;
  protected static EditText dummyEditText;
  protected File[] recordingFiles;
  protected final Handler uiHandler = new Handler();
  protected static Animation rotateAnimation;
  protected Button backButton;
  protected static ListView recordingsList;
  protected static RelativeLayout noRecordingsLayout;
  public static RecordingAdapter recordingsAdapter;

  /**
   * Throws when dummyEditText is null, for example after onDestroy cleared it or onCreate failed
   * early; onPause catches and logs that.
   */
  protected void hideKeyboard() {

    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(dummyEditText.getWindowToken(), 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Any exception during setup is logged, leaving the screen only partly built.
    try{
      activityType = "N1";
      super.onCreate(savedInstanceState);

      setContentView(ResourceIds.LayoutRes.settings_recordings);

      // load rotation animation
      SettingsRecordingActivity.rotateAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimRes.rotate);

      SettingsRecordingActivity.dummyEditText = (EditText)findViewById(ResourceIds.IdRes.editTextDummy);
      SettingsRecordingActivity.recordingsList = (ListView)findViewById(ResourceIds.IdRes.listViewRecordings);
      SettingsRecordingActivity.noRecordingsLayout = (RelativeLayout)findViewById(ResourceIds.IdRes.relativeLayoutNoRecordings);

      this.backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);

      this.backButton.setOnClickListener(new OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(final View view) {
          SettingsRecordingActivity.this.finish();
        }
      });

      this.dummyFocusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutDummyFocusAdvancedSettings);

      this.backLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutBack);

      this.backLayout.setOnClickListener(new OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(final View view) {
          SettingsRecordingActivity.this.finish();
  
        }
      });

      this.dummyFocusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutDummyFocusAdvancedSettings);
      
    }
    catch(Exception ex){
      Session.logException(SettingsRecordingActivity.logTag, "Error creating SettingsRecordingActivity.", ex);
    }
  }

  @Override
  protected void onPause() {
    // The keyboard is hidden before super.onPause runs.
    try{
      hideKeyboard();
    }
    catch(Exception ex){
      Session.logException(SettingsRecordingActivity.logTag, "Error Pausing Settings.", ex);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    activityType = "N1";
    super.onResume();
    String recPath = Environment.getExternalStorageDirectory().getPath();
    File f = new File(StoragePaths.recordingsPath);
    // A null result from listFiles, as for a missing folder, is treated the same as an empty
    // folder.
    this.recordingFiles = f.listFiles();

    if ((this.recordingFiles == null) || (this.recordingFiles.length == 0)) {
      SettingsRecordingActivity.noRecordingsLayout.setVisibility(View.VISIBLE);
      SettingsRecordingActivity.recordingsList.setVisibility(View.GONE);
    }
    else {
      SettingsRecordingActivity.noRecordingsLayout.setVisibility(View.GONE);
      SettingsRecordingActivity.recordingsList.setVisibility(View.VISIBLE);

      // A null filter accepts every name, so this lists the folder's entries again as bare names
      // for the adapter.
      String[] directories = f.list(null);

      // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the adapter's
      // list can then grow or shrink.
      List<String> listDir = new ArrayList<String>(Arrays.asList(directories));
      SettingsRecordingActivity.recordingsAdapter = new RecordingAdapter(this, ResourceIds.LayoutRes.recording_listitem, ResourceIds.IdRes.textViewId, listDir);
      SettingsRecordingActivity.recordingsList.setAdapter(SettingsRecordingActivity.recordingsAdapter);
    }
  }

  @Override
  protected void onDestroy() {
    // A newer instance may already have replaced these statics; comparing with this instance's own
    // list view keeps its older destroy from clearing views that belong to the newer screen.
    if (SettingsRecordingActivity.recordingsList == findViewById(ResourceIds.IdRes.listViewRecordings)) {
      SettingsRecordingActivity.dummyEditText = null;
      SettingsRecordingActivity.recordingsList = null;
      SettingsRecordingActivity.noRecordingsLayout = null;
      SettingsRecordingActivity.recordingsAdapter = null;
    }
    super.onDestroy();
  }
}
