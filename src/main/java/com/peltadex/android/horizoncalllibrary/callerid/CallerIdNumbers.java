package com.peltadex.android.horizoncalllibrary.callerid;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers the user may show as caller id: the account's own extension and the numbers the
 * node lists in the account line of its replies (field 11, see AppSettings). The listed numbers
 * are kept in the UserDIDList setting, separated by ',', so they are known after a restart.
 */
public class CallerIdNumbers extends AppSettings
{
	private static final int CallerIdField = 11;

	public CallerIdNumbers(String[] line, MessageType instruction)
	{
		super(line, instruction);
		if (line.length > CallerIdField)
			Settings2.setString(SettingKey.UserDIDList, line[CallerIdField].trim());
	}

	/** The numbers the node listed, in its order. */
	public static List<String> getCallerIds()
	{
		List<String> ids = new ArrayList<String>();
		for (String id : Settings2.getString(SettingKey.UserDIDList).split(","))
		{
			if (id.trim().length() > 0)
				ids.add(id.trim());
		}
		return ids;
	}

	public static List<String> getNumbers()
	{
		return getCallerIds();
	}

	public static int getCount()
	{
		return getCallerIds().size();
	}

	/** The user's own extension, then the listed numbers. */
	public static List<String> getAll()
	{
		List<String> all = new ArrayList<String>();
		all.add(String.valueOf(Settings2.getLong(SettingKey.UserExt)));
		for (String id : getCallerIds())
		{
			if (!all.contains(id))
				all.add(id);
		}
		return all;
	}

	public static List<String> getExtensions()
	{
		return getAll();
	}
}
