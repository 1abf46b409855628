package com.peltadex.android.horizoncalllibrary.notification;

import com.peltadex.android.horizoncall.notifications.BaseNotification;

/**
 * The number part of a notification id, as the app's notifications make it: the number's last
 * seven digits. NotificationHelper puts the two-digit type in front.
 */
public class NotificationIds
{
	public static int fromNumber(String number)
	{
		return BaseNotification.GetNumberId(number);
	}
}
