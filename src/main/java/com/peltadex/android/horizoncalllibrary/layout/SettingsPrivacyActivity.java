/*
 * Shows four privacy toggles, each bound to one Settings2 boolean: a change writes its setting at
 * once, and onResume reloads all four so the screen matches the stored values, including first-run
 * defaults written by the main settings screen. The back button finishes the screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

public class SettingsPrivacyActivity extends StatisticsActivity {

  protected ToggleButton sendTypingToggle;
  protected ToggleButton captureSmsToggle;
  protected ToggleButton shareOnlineStatusToggle;
  protected ToggleButton showPreviewToggle;
  protected Button backButton;


  /**
   * Runs from onResume, after onCreate has found the toggles; setChecked fires the listeners
   * whenever a state changes, and they write the same value back.
   */
  protected void loadToggleStates() {
    this.shareOnlineStatusToggle.setChecked(Settings2.getBoolean(SettingKey.ShareOnlineStatus));
    this.sendTypingToggle.setChecked(Settings2.getBoolean(SettingKey.SendTypingAndSeen));
    this.captureSmsToggle.setChecked(Settings2.getBoolean(SettingKey.CaptureSMS));
    this.showPreviewToggle.setChecked(Settings2.getBoolean(SettingKey.ShowMessagePreview));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate so the base class already holds this screen's value while it
    // is being created.
    activityType = "M1";
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutRes.settings_privacy);

    this.backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);

    this.backButton.setOnClickListener(new OnClickListener() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void onClick(final View view) {
    	  SettingsPrivacyActivity.this.finish();
      }
    });

    this.shareOnlineStatusToggle = (ToggleButton) findViewById(ResourceIds.IdRes.toggleButtonShareOnlineStatus);
    this.sendTypingToggle = (ToggleButton) findViewById(ResourceIds.IdRes.toggleButtonSendTypingStatus);
    this.captureSmsToggle = (ToggleButton) findViewById(ResourceIds.IdRes.toggleButtonCaptureSMS);
    this.showPreviewToggle = (ToggleButton)findViewById(ResourceIds.IdRes.toggleButtonShowMessagePreview);


    // Each toggle writes only its own setting, passing the new checked state straight through.
    this.shareOnlineStatusToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        Settings2.setBoolean(SettingKey.ShareOnlineStatus, isChecked);
      }
    });

    this.sendTypingToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        Settings2.setBoolean(SettingKey.SendTypingAndSeen, isChecked);
      }
    });

    this.captureSmsToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        Settings2.setBoolean(SettingKey.CaptureSMS, isChecked);
      }
    });

    this.showPreviewToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        Settings2.setBoolean(SettingKey.ShowMessagePreview, isChecked);
      }
    });

  }

  @Override
  protected void onResume() {
    super.onResume();

    loadToggleStates();
  }
}
