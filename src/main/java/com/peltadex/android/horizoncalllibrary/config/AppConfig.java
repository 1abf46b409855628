package com.peltadex.android.horizoncalllibrary.config;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration handed down with the account: settings.bannedSmsNumbers holds the extensions no SMS
 * may go to (the BannedSmsNumbers setting, comma separated), read each time it is asked.
 */
public class AppConfig {
	public static final AppConfig settings = new AppConfig();

	public final List<Long> bannedSmsNumbers = new ArrayList<Long>() {
		@Override
		public boolean contains(Object ext) {
			for (String number : Settings2.getString(SettingKey.BannedSmsNumbers).split(","))
				if (number.trim().equals(String.valueOf(ext)))
					return true;
			return false;
		}
	};
}
