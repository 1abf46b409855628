package com.peltadex.android.horizoncalllibrary.packets;

import android.os.Message;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.manager.AppState;

/**
 * A text command a node pushes on the registration socket (instruction 60), the same texts its
 * replies may start with: "CREDENTIALS;token;pin" gives the account new credentials,
 * "UPDATE;version;url" tells of a newer version of the app, "-26" that the node rejects the
 * account. Other texts are only logged.
 */
public class AdminCommand
{
	private static final String TAG = AdminCommand.class.getName();

	/**
	 * With registerNow the app registers again with new credentials at once; otherwise (from
	 * inside the registration) its next refresh uses them.
	 */
	public void execute(String command, boolean registerNow)
	{
		String[] fields = command.split(";");
		if (command.startsWith(Strings.CREDENTIALS_PREFIX) && fields.length > 2)
		{
			AppState.AppSettings.setToken(fields[1]);
			AppState.AppSettings.setPin(fields[2]);
			if (registerNow)
				AppContext.credentialsUpdateHandler.sendMessage(new Message());
			else
				Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
		}
		else if (command.startsWith(Strings.serverUpdatePrefix) && fields.length > 2)
		{
			AppState.AppSettings.setServerVersion(fields[1]);
			AppState.AppSettings.setServerUrl(fields[2]);
			AppContext.updateHandler.activity = AppContext.getCurrentActivity();
			AppContext.updateHandler.sendMessage(new Message());
		}
		else if (command.startsWith("-26"))
		{
			AppContext.rejectedHandler.sendMessage(new Message());
		}
		else
		{
			Session.logDebug(TAG, "Admin command not handled: " + command);
		}
	}
}
