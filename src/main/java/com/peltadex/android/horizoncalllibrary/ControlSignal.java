package com.peltadex.android.horizoncalllibrary;

import android.app.Activity;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.layout.AppContext;

/**
 * Reaches the screen in front and the settings from code that holds neither: views are looked
 * up in the current activity's window, settings are stored through Settings2.
 */
public class ControlSignal
{
	public View findViewById(int id)
	{
		Activity activity = AppContext.getCurrentActivity();
		return activity == null ? null : activity.findViewById(id);
	}

	public void putSetting(SettingKey key, String value)
	{
		Settings2.setString(key, value);
	}
}
