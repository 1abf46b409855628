package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.reply.RegisterRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

/**
 * Registers the user with their node. Without push notifications the node keeps the socket
 * (KeepOpen) and it becomes the registration task's polling socket; forcing a registration asks
 * for that too. The reason is sent only with a refresh.
 */
public class Registrar
{
	public static ReplyStatus register(long userExt, boolean refresh, boolean force, AnalyticsEvent reason)
	{
		boolean tcpOnly = !Settings2.getBoolean(SettingKey.UsingPushNotifications);
		return new RegisterRequest(userExt, tcpOnly, force, refresh ? reason : AnalyticsEvent.None).send();
	}
}
