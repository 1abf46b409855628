package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

/**
 * Registers the user's extension with the node. Entries: the device info, the push token (empty
 * when the node is to push over this socket) and the event that brought the registration. The
 * flag is set when the socket is to be kept open for pushes.
 */
public class RegisterMessage extends Message2
{
	public RegisterMessage(byte[] salt, long userExt, boolean keepSocket, AnalyticsEvent event)
	{
		super(salt, MessageType.Register, userExt, 0, (byte) 3,
				encode(ReplyParser.getDeviceInfo(), keepSocket ? "" : Settings2.getString(SettingKey.PushNotificationToken), event.name()),
				null, keepSocket);
	}
}
